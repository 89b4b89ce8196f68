/*
 * Robolectric tests that change settings from menu item 1 and check that the running game follows
 * them, along with rotation and the side scroll controls. The game and these tests share state
 * through static fields on JapanLib (stage, difficultyLevel, followRotation, orientation fields,
 * views), which the tests set and read directly. GameDriver.get reads named values from the game.
 * After a settings change, the tests poll with waitUntil instead of asserting at once, because the
 * game applies the change some time later.
 */
package com.rensario.android.candylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Settings, follow rotation and the scroll controls, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
  private GameDriver game;

  @Before
  public void setUp() {
    game = GameDriver.start();
    game.waitIdle();
  }

  @After
  public void tearDown() {
    game.finish();
  }

  /**
   * Returns the controller rather than the activity, so a test can close the settings screen with
   * pause, stop and destroy once it has made its changes.
   */
  private ActivityController<Setting> openSettings() {
    shadowOf(game.activity).clickMenuItem(1);
    Intent intent = shadowOf(game.activity).getNextStartedActivity();
    assertEquals(Setting.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(Setting.class, intent).setup();
  }

  @Test
  public void choosingGameThreeAndSoundOffRestartsTheRunOnDifficultyThreeWithoutSound() {
    game.tapSlot(0, () -> game.state() != 0, "dig down");
    game.waitIdle();
    // Setting a stage that is not 0 makes the later check for 0 prove that the run restarted.
    JapanLib.stage = 4;

    ActivityController<Setting> settings = openSettings();
    ListPreference game3 = (ListPreference) settings.get().findPreference("game_preference");
    // setValue does not call the change listener, so the test calls it directly and requires true
    // (change accepted) before storing the value.
    assertTrue(game3.getOnPreferenceChangeListener().onPreferenceChange(game3, "game03"));
    game3.setValue("game03");
    assertEquals("Hard", game3.getSummary().toString());
    ((CheckBoxPreference) settings.get().findPreference("toggle_preference")).setChecked(false);
    // The test closes settings completely before waiting on the game for the new difficulty.
    settings.pause().stop().destroy();

    // Row 5 is where a restarted run places the player, so together with difficulty 3 this shows a
    // new run on the new setting.
    GameDriver.waitUntil(() -> game.<Integer>get("difficulty") == 3
        && game.<Integer>get("playerRow") == 5, "the run to restart");
    assertEquals(0, JapanLib.stage);
    assertEquals(3, JapanLib.difficultyLevel);
    game.waitIdle();
    // Clears earlier playbacks so only the dig below can add one; with sound off the list must
    // stay empty.
    shadowOf(JapanLib.soundPool).clearPlayed();
    game.tapSlot(0, () -> game.state() != 0, "dig down");
    game.waitIdle();
    assertTrue(shadowOf(JapanLib.soundPool).getResourcePlaybacks(R.raw.sound_dig).isEmpty());
  }

  @Test
  public void turningTheDeviceSwitchesTheBoardAndTapsStillHitTheirCell() {
    // Taken before turning, so the later inequality proves the layout changed.
    float upright = game.get("displayScale");
    game.activity.orientationListener.onOrientationChanged(90);
    GameDriver.waitUntil(() -> JapanLib.orientationChanged == 0, "the rotated layout");
    assertEquals(1, JapanLib.currentOrientation);
    // After turning, displayScale must equal altScale, and the previous assertion shows that
    // differs from the upright scale.
    assertEquals((float) game.get("altScale"), (float) game.get("displayScale"), 0f);
    assertTrue(upright != (float) game.get("displayScale"));

    game.tapSlot(0, () -> game.state() == 3, "dig down on the rotated board");
    game.waitIdle();
    // One dig moves the player from the start row 5 to 6, so the tap reached the intended cell on
    // the rotated board.
    assertEquals(6, (int) game.get("playerRow"));
  }

  @Test
  public void withFollowRotationOffTurningChangesNothingUntilItIsTurnedOn() {
    ActivityController<Setting> settings = openSettings();
    ((CheckBoxPreference) settings.get().findPreference("toggle_preference2")).setChecked(false);
    settings.pause().stop().destroy();
    // Unchecking the box must set the static to 0 by the time settings are destroyed, with no
    // wait.
    assertEquals(0, JapanLib.followRotation);

    // At 270 degrees the device orientation is recorded as 1, but with following off the board
    // stays at 0 and no change is pending.
    game.activity.orientationListener.onOrientationChanged(270);
    assertEquals(1, JapanLib.deviceOrientation);
    assertEquals(0, JapanLib.currentOrientation);
    assertEquals(0, JapanLib.orientationChanged);

    // Turning following back on applies the stored orientation with no new sensor event; the test
    // waits for that.
    settings = openSettings();
    ((CheckBoxPreference) settings.get().findPreference("toggle_preference2")).setChecked(true);
    settings.pause().stop().destroy();
    GameDriver.waitUntil(() -> JapanLib.orientationChanged == 0
        && (float) game.get("displayScale") == (float) game.get("altScale"), "the rotated layout");
    assertEquals(1, JapanLib.currentOrientation);
  }

  @Test
  public void onANarrowScreenTheSideControlsMoveTheCameraAndTheMiddleOneBringsItBack() {
    int centre = game.get("cameraX");
    int left = game.get("targetCameraMinX");
    int right = game.get("targetCameraMaxX");
    // The test needs a board wider than the screen; on a wider screen it fails here with this
    // message, not later in the scroll waits.
    assertTrue("the board is wider than the screen", left > centre && centre > right);
    ViewGroup controls = (ViewGroup) JapanLib.controlsView;

    // Child 0 scrolls to targetCameraMinX, child 2 to targetCameraMaxX, and child 1 brings the
    // camera back to the centre.
    controls.getChildAt(0).performClick();
    GameDriver.waitUntil(() -> game.<Integer>get("cameraX") == left, "the left end");
    controls.getChildAt(2).performClick();
    GameDriver.waitUntil(() -> game.<Integer>get("cameraX") == right, "the right end");
    controls.getChildAt(1).performClick();
    GameDriver.waitUntil(() -> game.<Integer>get("cameraX") == centre, "the centre");
    assertEquals(2, JapanLib.scrollMode);
  }
}
