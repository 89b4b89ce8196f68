/*
 * Robolectric tests that open the help and share screens from the main screen's options menu and
 * check what they show and which intents they start. Each test gets a fresh game from GameDriver
 * in setUp and ends it in tearDown. open() clicks a menu item, checks that the recorded intent
 * targets the expected class, then builds that activity from the same intent, so it receives
 * whatever extras the main screen put there.
 */
package com.rensario.android.candylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The help and share screens, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  private GameDriver game;

  @Before
  public void setUp() {
    game = GameDriver.start();
  }

  @After
  public void tearDown() {
    game.finish();
  }

  /**
   * Robolectric does not launch a started activity; it only records the intent, and
   * getNextStartedActivity takes it off that record. If the item starts nothing, the intent is
   * null and the class check fails with a NullPointerException rather than an assertion message.
   */
  private <T extends Activity> T open(int menuItem, Class<T> screen) {
    shadowOf(game.activity).clickMenuItem(menuItem);
    Intent intent = shadowOf(game.activity).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    // setup() takes the new screen through create, start and resume, so its views exist when the
    // test looks them up.
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  @Test
  public void helpShowsTheTextWithEachImageSized() {
    Help help = open(2, Help.class);
    TextView text = help.findViewById(R.id.help_text);
    assertTrue(text.getText().toString().contains("How to play"));
    // The cast to Spanned fails if the help text was set as a plain string, so this also checks
    // that the text carries markup.
    ImageSpan[] images = ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class);
    assertEquals(3, images.length);
    for (ImageSpan image : images) {
      Drawable drawable = image.getDrawable();
      // A drawable whose bounds were never set has width 0 and would draw nothing, so each image
      // must have been sized; the source string names the failing image.
      assertTrue(image.getSource(), drawable.getBounds().width() > 0 && drawable.getBounds().height() > 0);
    }
  }

  @Test
  public void shareShowsTheScoreAndSendsItToTwitterWhenInstalled() {
    // The score is a static set before open(), because the share screen's text already shows it
    // when the screen is built.
    JapanLib.savedScore = 4321;
    MessageActivity share = open(4, MessageActivity.class);
    String text = ((TextView) share.findViewById(R.id.message_text)).getText().toString();
    assertEquals("Candy Dig / Score: 4321\n", text);

    // Robolectric's package manager starts with no apps, and a PackageInfo holding only the
    // package name is enough for the screen to find the app installed.
    PackageInfo twitter = new PackageInfo();
    twitter.packageName = "com.twitter.android";
    shadowOf(share.getPackageManager()).installPackage(twitter);
    share.findViewById(R.id.share_twitter).performClick();
    Intent sent = shadowOf(share).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("com.twitter.android", sent.getPackage());
    assertEquals("text/plain", sent.getType());
    // The shared extra must match the shown text exactly, including the trailing newline.
    assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void eachMissingAppShowsTheDialogWhoseYesOpensItsStorePage() {
    // No app is installed in this test, so every option takes the missing-app path.
    MessageActivity share = open(4, MessageActivity.class);
    // buttons[i] and apps[i] are paired by index: option i must open the store page of apps[i].
    int[] buttons = {R.id.share_option1, R.id.share_option2, R.id.share_option3,
        R.id.share_option4, R.id.share_option5, R.id.share_option6, R.id.share_option7};
    String[] apps = {"com.facebook.katana", "jp.naver.line.android", "com.google.android.gm",
        "com.google.android.apps.messaging", "com.whatsapp", "org.telegram.messenger",
        "com.google.android.keep"};
    for (int option = 0; option < 7; option++) {
      share.findViewById(buttons[option]).performClick();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(dialog.isShowing());
      assertEquals(share.getString(R.string.share_not_installed_title),
          shadowOf(dialog).getTitle().toString());
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // The dialog's button dismisses it through a message posted to the main looper, so the
      // looper must run before isShowing() turns false.
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(dialog.isShowing());
      Intent store = shadowOf(share).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, store.getAction());
      assertEquals("market://details?id=" + apps[option], store.getDataString());
    }
  }

  @Test
  public void noClosesTheDialogAndCloseEndsTheScreen() {
    MessageActivity share = open(4, MessageActivity.class);
    share.findViewById(R.id.share_option1).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    // Null here means "No" started nothing, so no store page opened.
    assertNull(shadowOf(share).getNextStartedActivity());
    assertFalse(share.isFinishing());

    share.findViewById(R.id.share_close).performClick();
    // Close only finishes the share screen; nothing else is checked, and tearDown ends the game.
    assertTrue(share.isFinishing());
  }
}
