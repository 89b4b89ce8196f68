/*
 * Stand-in for the device's display, not part of the app: a Robolectric shadow of SurfaceView.
 * Robolectric never creates a surface, so this one keeps the holder's callbacks in order, creates
 * and sizes the surface while the window shows, and lets lockCanvas() draw into a bitmap of the
 * view's size. Like a real surface it
 * shows a frame once it is posted: getScreen() is the last posted frame, which a run can save.
 */
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
  @RealObject private SurfaceView realView;
  private final DisplayHolder holder = new DisplayHolder();

  @Implementation
  @Override
  protected SurfaceHolder getHolder() {
    return holder;
  }

  /**
   * As on a device, the surface lives while the window shows: it is created (posted, so that it
   * gets the size that layout gives the view) when the window becomes visible, and destroyed when
   * the window is hidden or the view is detached.
   */
  @Implementation
  protected void onWindowVisibilityChanged(int visibility) {
    if (visibility == View.VISIBLE) {
      realView.post(() -> holder.create(realView.getWidth(), realView.getHeight()));
    } else {
      holder.destroy();
    }
    reflector(SurfaceViewReflector.class, realView).onWindowVisibilityChanged(visibility);
  }

  /** The last frame posted to the surface, or null before it is created. */
  public Bitmap getScreen() {
    return holder.screen;
  }

  @ForType(SurfaceView.class)
  interface SurfaceViewReflector {
    @Direct
    void onWindowVisibilityChanged(int visibility);
  }

  static final class DisplayHolder implements SurfaceHolder {
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private volatile Bitmap screen;
    private Bitmap back;
    private volatile boolean created;

    void create(int width, int height) {
      if (created) {
        return;
      }
      screen = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
      back = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
      created = true;
      for (Callback callback : callbacks) {
        callback.surfaceCreated(this);
      }
      for (Callback callback : callbacks) {
        callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
      }
    }

    void destroy() {
      if (!created) {
        return;
      }
      created = false;
      for (Callback callback : callbacks) {
        callback.surfaceDestroyed(this);
      }
    }

    @Override public void addCallback(Callback callback) { callbacks.add(callback); }
    @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
    /**
     * Always false here, while a device's holder returns true during the surfaceCreated and
     * surfaceChanged callbacks.
     */
    @Override public boolean isCreating() { return false; }
    @Override public void setType(int type) {}
    /**
     * Ignored here; on a device it sets the surface's buffer size.
     */
    @Override public void setFixedSize(int width, int height) {}
    @Override public void setSizeFromLayout() {}
    @Override public void setFormat(int format) {}
    @Override public void setKeepScreenOn(boolean screenOn) {}
    @Override public Canvas lockCanvas() { return lockCanvas(null); }

    @Override
    public synchronized Canvas lockCanvas(Rect dirty) {
      // The dirty rectangle is ignored, and the whole back bitmap is given to draw on.
      return created ? new Canvas(back) : null;
    }

    /** Shows the drawn frame; the one it replaces is drawn over next. */
    @Override
    public synchronized void unlockCanvasAndPost(Canvas canvas) {
      Bitmap shown = screen;
      screen = back;
      back = shown;
    }

    @Override
    public Rect getSurfaceFrame() {
      Bitmap bitmap = screen;
      return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Null here, while a device's holder returns the view's Surface object.
     */
    @Override public Surface getSurface() { return null; }
  }
}
