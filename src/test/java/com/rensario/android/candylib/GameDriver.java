package com.rensario.android.candylib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import device.ShadowDisplaySurfaceView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** Starts JapanLib as the launcher does and plays it through the board view, as a finger would. */
final class GameDriver {
  final ActivityController<JapanLib> controller;
  final JapanLib activity;
  final CandyBoardView board;

  private GameDriver() {
    controller = Robolectric.buildActivity(JapanLib.class).setup();
    activity = controller.get();
    board = activity.boardView;
    waitUntil(() -> this.<Integer>get("loadState") == 1 && !JapanLib.paused, "the board to load");
  }

  static GameDriver start() {
    return new GameDriver();
  }

  /** Waits in real time for the game thread, running what it posts to the main thread. */
  static void waitUntil(BooleanSupplier condition, String what) {
    long deadline = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        fail("timed out waiting for " + what);
      }
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  <T> T get(String name) {
    try {
      Field field = CandyBoardView.class.getDeclaredField(name);
      field.setAccessible(true);
      return (T) field.get(board);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  void set(String name, Object value) {
    try {
      Field field = CandyBoardView.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(board, value);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  int state() {
    return get("gameState");
  }

  int cell(int row, int column) {
    return this.<int[][]>get("tileGrid")[row][column];
  }

  void setCell(int row, int column, int value) {
    this.<int[][]>get("tileGrid")[row][column] = value;
  }

  /** Presses the screen point over board point (x, y) until the game shows the tap's effect. */
  void tap(int x, int y, BooleanSupplier effect, String what) {
    int percent = (int) (100.0F * this.<Float>get("displayScale"));
    int cameraX = get("cameraX");
    int cameraY = get("cameraY");
    float rawX = cameraX + x * percent / 100f;
    float rawY = cameraY + y * percent / 100f;
    if (JapanLib.currentOrientation != JapanLib.defaultOrientation) {
      rawY = cameraX + x * percent / 100f;
      rawX = this.<Integer>get("viewHeight") - cameraY - y * percent / 100f;
    }
    touch(MotionEvent.ACTION_DOWN, rawX, rawY);
    waitUntil(effect, what);
    touch(MotionEvent.ACTION_UP, rawX, rawY);
  }

  /** Taps side-panel slot 0 to 7. */
  void tapSlot(int slot, BooleanSupplier effect, String what) {
    tap(451, 37 + 46 * slot, effect, what);
  }

  private void touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    board.dispatchTouchEvent(event);
    event.recycle();
  }

  /** Waits until the board is idle again (state 0 with nothing pending). */
  void waitIdle() {
    waitUntil(() -> state() == 0 && this.<Integer>get("stateTimer") == 0, "the board to be idle");
  }

  Bitmap screen() {
    return ((ShadowDisplaySurfaceView) Shadow.extract(board)).getScreen();
  }

  /**
   * Another screen covers the main screen. The system hides a stopped activity's window, which
   * Robolectric leaves to the caller; hiding it destroys the surface.
   */
  void leave() {
    controller.pause().stop();
    activity.getWindow().getDecorView().setVisibility(View.INVISIBLE);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The main screen comes back and its window shows again, with a new surface. */
  void comeBack() {
    controller.restart();
    activity.getWindow().getDecorView().setVisibility(View.VISIBLE);
    controller.resume();
    shadowOf(Looper.getMainLooper()).idle();
  }

  void finish() {
    controller.pause().stop().destroy();
  }
}
