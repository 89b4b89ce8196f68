/*
 * Runs the program once on a 360 x 640 dp xxhdpi display (3x, so 1080 x 1920 px) and reports what
 * it shows instead of asserting. It waits for the stage intro, notes the loading bar's state at
 * that moment, saves a screenshot, then advances the main looper 5 s and prints a summary.
 */
package com.rensario.android.candylib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts JapanLib as the launcher would, on the display stand-in,
 * lets it load, saves the screen to target/screen.png and prints what it shows. The display is a
 * common phone's, 1080 x 1920.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartProgram {
  @Test
  public void start() throws Exception {
    GameDriver game = GameDriver.start();
    GameDriver.waitUntil(() -> game.<Integer>get("messageTimer") > 0, "the stage intro");
    // Read before the looper advances, so the output can compare the bar before and after.
    int progress = JapanLib.progressBar.getProgress();
    boolean loadingShown = JapanLib.progressBar.getVisibility() == View.VISIBLE;
    // Waits in real time, which the looper's clock does not count.
    Thread.sleep(600);
    save(game, "target/screen.png");
    // Runs every main-looper task due within the next 5 s of Robolectric's clock.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    System.out.println("== " + game.activity.getTitle() + " started ==");
    System.out.println("screen " + game.board.getWidth() + " x " + game.board.getHeight()
        + " saved to target/screen.png");
    System.out.println("loading bar: " + progress + "% " + (loadingShown ? "shown" : "hidden")
        + ", after the 5 s start task: "
        + (JapanLib.progressBar.getVisibility() == View.VISIBLE ? "shown" : "gone"));
    System.out.println("stage " + (JapanLib.stage + 1) + " intro: \"" + game.get("messageLine1")
        + "\" / \"" + game.get("messageLine2") + "\"");
    System.out.println("difficulty " + JapanLib.difficultyLevel + ", score " + game.get("score")
        + ", depth " + game.<Integer>get("playerRow") * 6);
    System.out.println("hint: \"" + ((TextView) JapanLib.hintView).getText() + "\"");
    System.out.println("controls: " + (JapanLib.controlsView.getVisibility() == View.VISIBLE
        ? "shown" : "hidden until the first touch"));
    game.finish();
  }

  /** The window as a person sees it: the surface under the board, the other views over it. */
  private static void save(GameDriver game, String path) throws Exception {
    // Drawing the decor view leaves out the surface's content, so the last posted frame is drawn
    // at the board's window position afterwards. The visible overlays are drawn again on top so
    // they are not hidden under it.
    View root = game.activity.getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(shot);
    root.draw(canvas);
    int[] at = new int[2];
    game.board.getLocationInWindow(at);
    canvas.drawBitmap(game.screen(), at[0], at[1], null);
    for (View view : new View[] {JapanLib.progressBar, JapanLib.hintView, JapanLib.controlsView}) {
      if (view.getVisibility() == View.VISIBLE) {
        view.getLocationInWindow(at);
        canvas.save();
        // view.draw paints at the view's own origin, so the canvas is moved to its window
        // position; restore undoes the move for the next view.
        canvas.translate(at[0], at[1]);
        view.draw(canvas);
        canvas.restore();
      }
    }
    try (FileOutputStream out = new FileOutputStream(path)) {
      // PNG is lossless, so the quality argument of 100 has no effect.
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
