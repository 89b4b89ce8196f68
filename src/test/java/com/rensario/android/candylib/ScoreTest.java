package com.rensario.android.candylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import scoreserver.ScoreServer;

/** Sending the score from the main screen's menu to the score server. */
@RunWith(RobolectricTestRunner.class)
public class ScoreTest {
  private GameDriver game;
  private ScoreServer server;

  @Before
  public void setUp() throws Exception {
    server = new ScoreServer(0);
    game = GameDriver.start();
    JapanLib.savedScore = 4321;
  }

  @After
  public void tearDown() {
    game.finish();
    server.stop();
  }

  private ActivityController<Score> openScore(String address) {
    PreferenceManager.getDefaultSharedPreferences(game.activity).edit()
        .putString("score_server", address).commit();
    shadowOf(game.activity).clickMenuItem(3);
    ShadowActivity.IntentForResult request = shadowOf(game.activity).getNextStartedActivityForResult();
    assertEquals(Score.class.getName(), request.intent.getComponent().getClassName());
    return Robolectric.buildActivity(Score.class, request.intent).setup();
  }

  private static void click(Activity screen, String tag) {
    screen.getWindow().getDecorView().findViewWithTag(tag).performClick();
  }

  private static EditText field(Activity screen, int index) {
    return screen.getWindow().getDecorView().findViewWithTag(String.valueOf(8 + index));
  }

  /**
   * Presses Send, sees the progress dialog until the server's answer comes back, and hands Score's
   * result back to the main screen, as the system does.
   */
  private void send(ActivityController<Score> score) {
    click(score.get(), "100");
    assertTrue("sending waits off the main thread", ShadowDialog.getLatestDialog().isShowing());
    GameDriver.waitUntil(() -> score.get().isFinishing(), "the server's answer");
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    ShadowActivity shadow = shadowOf(score.get());
    shadowOf(game.activity).receiveResult(new Intent(game.activity, Score.class),
        shadow.getResultCode(), shadow.getResultIntent());
    score.pause().stop().destroy();
  }

  @Test
  public void initialsFromButtonsAndTypingGoWithTheScoreAndTheServersAnswerIsShown() {
    ActivityController<Score> score = openScore("http://localhost:" + server.port() + "/score");
    click(score.get(), "0");
    click(score.get(), "0");
    click(score.get(), "17");
    field(score.get(), 2).setText("Z");
    send(score);
    assertEquals(Activity.RESULT_OK, shadowOf(score.get()).getResultCode());
    assertEquals("0+Z_____ 4321: rank 1 of 1", ShadowToast.getTextOfLatestToast());
    assertEquals("0+Z_____", JapanLib.initials);
  }

  @Test
  public void withNoServerListeningTheErrorTextComesBack() {
    int closed = server.port();
    server.stop();
    ActivityController<Score> score = openScore("http://localhost:" + closed + "/score");
    send(score);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(score.get()).getResultCode());
    assertEquals(game.activity.getString(R.string.score_error), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aBlankInitialIsReadAsTheDefaultCharacter() {
    JapanLib.initials = "ABCDEFGH";
    ActivityController<Score> score = openScore("http://localhost:" + server.port() + "/score");
    assertEquals("A", field(score.get(), 0).getText().toString());
    field(score.get(), 3).setText(" ");
    assertEquals("", field(score.get(), 3).getText().toString());
    score.pause().stop().destroy();
    assertEquals("ABC_EFGH", JapanLib.initials);
  }
}
