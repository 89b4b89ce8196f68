package com.rensario.android.candylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

/** The main screen: start, play, game over, stage clear, give up and the sound effects. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
  private GameDriver game;

  @Before
  public void setUp() {
    game = GameDriver.start();
  }

  @After
  public void tearDown() {
    game.finish();
  }

  @Test
  public void startLoadsTheBoardShowsStageOneAndEndsTheLoadingDisplay() {
    GameDriver.waitUntil(() -> game.<Integer>get("messageTimer") > 0, "the stage intro");
    assertEquals(game.activity.getString(R.string.stage_intro_01), game.get("messageLine1"));
    assertEquals(game.activity.getString(R.string.stage_goal_01), game.get("messageLine2"));
    assertEquals(View.VISIBLE, JapanLib.hintView.getVisibility());
    assertEquals(View.INVISIBLE, JapanLib.controlsView.getVisibility());
    assertEquals(View.VISIBLE, JapanLib.progressBar.getVisibility());
    assertEquals(87, JapanLib.progressBar.getProgress());
    Bitmap screen = game.screen();
    assertNotEquals("the board is drawn over the fill", screen.getPixel(1, 1),
        screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(View.GONE, JapanLib.progressBar.getVisibility());
  }

  @Test
  public void slotAndBoardTapsDigWalkAndFallAndAPickupScores() {
    game.waitIdle();
    ShadowSoundPool sounds = shadowOf(JapanLib.soundPool);
    int column = game.get("playerColumn");

    game.tapSlot(1, () -> game.state() != 0, "dig left");
    assertEquals(View.INVISIBLE, JapanLib.hintView.getVisibility());
    assertEquals(View.VISIBLE, JapanLib.controlsView.getVisibility());
    game.waitIdle();
    assertEquals(column - 1, (int) game.get("playerColumn"));
    assertTrue(sounds.wasResourcePlayed(R.raw.sound_dig));

    game.tap(300, 185, () -> game.state() != 0, "walk right");
    game.waitIdle();
    assertEquals(column, (int) game.get("playerColumn"));

    int[] depthDigit = digits(491, 158);
    game.setCell(6, column, 0x520);
    game.tapSlot(0, () -> game.state() != 0, "dig down");
    game.waitIdle();
    assertEquals(6, (int) game.get("playerRow"));
    int score = game.get("score");
    assertTrue("a pink candy gives 10 to 15, got " + score, score >= 10 && score <= 15);
    assertTrue(sounds.wasResourcePlayed(R.raw.sound_pickup));
    assertFalse("the depth digit is redrawn", Arrays.equals(depthDigit, digits(491, 158)));
  }

  @Test
  public void theSpreadingCellEndsTheGameAndATapRestartsTheStage() {
    game.waitIdle();
    int column = game.get("playerColumn");
    game.setCell(5, column - 2, 48);
    game.tapSlot(1, () -> game.state() != 0, "dig left beside the purple cell");
    GameDriver.waitUntil(() -> game.state() == 7, "game over");
    assertEquals(0x30, game.cell(5, column - 1) & 0xF0);

    game.tap(200, 300, () -> game.state() != 7, "restart");
    assertEquals(column, (int) game.get("playerColumn"));
    assertEquals(0x20, game.cell(5, column - 1) & 0xF0);
    assertEquals(0, JapanLib.stage);
  }

  @Test
  public void reachingTheDepthClearsTheStageAndATapStartsTheNext() {
    game.waitIdle();
    game.set("playerRow", 69);
    game.tapSlot(0, () -> game.state() != 0, "dig down");
    GameDriver.waitUntil(() -> game.state() == 7, "stage clear");
    assertEquals(1, JapanLib.stage);

    game.tap(200, 300, () -> game.state() != 7, "next stage");
    assertEquals(80, (int) game.get("boardHeight"));
    assertEquals(5, (int) game.get("playerRow"));
    GameDriver.waitUntil(() -> game.activity.getString(R.string.stage_intro_02)
        .equals(game.get("messageLine1")), "stage 2's intro");
  }

  @Test
  public void aRunOfBigCandiesWiderThanANarrowStageStaysOnTheBoard() {
    game.waitIdle();
    JapanLib.stage = 26;
    shadowOf(game.activity).clickMenuItem(5);
    GameDriver.waitUntil(() -> game.state() == 7, "give up");
    game.tap(200, 300, () -> game.state() != 7, "restart on stage 27");
    assertEquals(15, (int) game.get("boardWidth"));
    game.waitIdle();
    int column = game.get("playerColumn");
    game.set("playerRow", 86);
    game.setCell(6, column, 32);
    game.setCell(7, column, 32);
    game.tapSlot(0, () -> game.state() != 0, "dig down to depth 91");
    game.waitIdle();
    assertEquals(87, (int) game.get("playerRow"));
  }

  @Test
  public void clearingTheLastStageShowsTheAllClearMessage() {
    game.waitIdle();
    JapanLib.stage = 36;
    game.set("playerRow", 69);
    game.tapSlot(0, () -> game.state() != 0, "dig down");
    GameDriver.waitUntil(() -> game.state() == 11, "all clear");
    assertEquals(36, JapanLib.stage);
    assertEquals(game.activity.getString(R.string.all_clear_1), game.get("messageLine1"));
    assertEquals(game.activity.getString(R.string.all_clear_2), game.get("messageLine2"));
  }

  @Test
  public void giveUpFromTheMenuStopsTheRunUntilATapRestartsTheStage() {
    game.waitIdle();
    game.tapSlot(0, () -> game.state() != 0, "dig down");
    game.waitIdle();
    assertEquals(6, (int) game.get("playerRow"));

    shadowOf(game.activity).clickMenuItem(5);
    GameDriver.waitUntil(() -> game.state() == 7, "give up");
    game.tap(200, 300, () -> game.state() != 7, "restart");
    assertEquals(5, (int) game.get("playerRow"));
  }

  @Test
  public void theGameStopsWhileAnotherScreenCoversItAndRunsAgainWhenItComesBack() {
    game.waitIdle();
    game.leave();
    assertTrue(JapanLib.paused);
    assertEquals(null, game.get("gameThread"));

    game.comeBack();
    game.tapSlot(0, () -> game.state() != 0, "dig down after coming back");
    game.waitIdle();
    assertEquals(6, (int) game.get("playerRow"));
  }

  @Test
  public void theFiveSoundsPlayOnlyWhileSoundIsOn() throws Exception {
    Method play = CandyBoardView.class.getDeclaredMethod("playSound", int.class);
    play.setAccessible(true);
    int[] resources = {R.raw.sound_clear, R.raw.sound_spread, R.raw.sound_bonus,
        R.raw.sound_pickup, R.raw.sound_dig};
    ShadowSoundPool sounds = shadowOf(JapanLib.soundPool);
    JapanLib.soundEnabled = 0;
    for (int id = 0; id < 5; id++) {
      play.invoke(null, id);
      assertFalse(sounds.wasResourcePlayed(resources[id]));
    }
    JapanLib.soundEnabled = 1;
    for (int id = 0; id < 5; id++) {
      play.invoke(null, id);
      assertTrue(sounds.wasResourcePlayed(resources[id]));
    }
  }

  /** The pixels of one 18 x 18 digit cell of the board's backing bitmap. */
  private int[] digits(int x, int y) {
    int[] pixels = new int[18 * 18];
    game.<Bitmap>get("levelBitmap").getPixels(pixels, 0, 18, x, y, 18, 18);
    return pixels;
  }
}
