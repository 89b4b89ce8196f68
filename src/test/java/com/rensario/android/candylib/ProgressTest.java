package com.rensario.android.candylib;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Progress kept across restarts of the main screen, with its check values. */
@RunWith(RobolectricTestRunner.class)
public class ProgressTest {
  @Test
  public void aClearedStageAndItsScoreComeBackAfterARestart() {
    GameDriver game = GameDriver.start();
    game.waitIdle();
    game.set("playerRow", 69);
    game.setCell(6, game.get("playerColumn"), 0x620);
    game.tapSlot(0, () -> game.state() != 0, "dig down");
    GameDriver.waitUntil(() -> game.state() == 7, "stage clear");
    assertEquals(1000, JapanLib.savedScore);
    game.finish();
    JapanLib.stage = 0;
    JapanLib.savedScore = 0;

    GameDriver again = GameDriver.start();
    try {
      assertEquals(1, JapanLib.stage);
      assertEquals(1000, JapanLib.savedScore);
      assertEquals(1000, (int) again.get("score"));
      assertEquals(80, (int) again.get("boardHeight"));
    } finally {
      again.finish();
    }
  }

  @Test
  public void aSavedScoreWhoseCheckNoLongerMatchesIsResetWithTheReserve() {
    RuntimeEnvironment.getApplication().getSharedPreferences("progress", Context.MODE_PRIVATE).edit()
        .putInt("savedScore", 99999).putInt("savedScoreCheck", JapanLib.checksum(5000))
        .putInt("stage", 3).putInt("stageCheck", JapanLib.checksum(3))
        .putInt("tally", 0).putInt("tallyCheck", JapanLib.checksum(0))
        .putInt("reservePoints", 700000).putInt("reservePointsCheck", JapanLib.checksum(700000))
        .commit();
    GameDriver game = GameDriver.start();
    try {
      assertEquals(0, JapanLib.savedScore);
      assertEquals(500000, JapanLib.reservePoints);
      assertEquals(3, JapanLib.stage);
      assertEquals(JapanLib.checksum(0), JapanLib.savedScoreCheck);
    } finally {
      game.finish();
    }
  }
}
