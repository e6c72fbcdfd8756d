/*
 * Robolectric tests of the game view built by Host.show, checked against the stub engine that
 * ShadowJNIShell records calls into. They cover touch forwarding and keyboard hiding, the full
 * screen flags after a system UI change, and the debug icon's size, image and removal. They also
 * check the renderer's rules: frames only after the surface is created and not while paused or
 * destroyed, GL tasks run on the next frame, and a clamped frame rate.
 */
package org.egret.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import enginestub.ShadowJNIShell;

/** The game view's parts and the renderer's rules. */
@RunWith(RobolectricTestRunner.class)
public class GameViewTest {

    private Activity activity;
    private ShadowJNIShell.Engine engine;

    private GameContainer show(boolean debugWindow, String iconUrl) {
        GameContainer game = Host.show(debugWindow, iconUrl, false);
        activity = (Activity) game.getContext();
        // The engine made by this show, read before any later show replaces it.
        engine = ShadowJNIShell.latest();
        return game;
    }

    private static MotionEvent touch(long time, int action, int pointers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Ids go up by 3, giving 0 and 3, so the test can tell pointer ids from pointer
            // indices.
            props[i].id = i * 3;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer i sits at (10 + 20i, 20 + 20i), which gives (10, 20) and (30, 40).
            coords[i].x = 10 + 20 * i;
            coords[i].y = 20 + 20 * i;
        }
        // Down time 0, the event time as given, x and y precision 1, and every other field 0.
        return MotionEvent.obtain(0, time, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheEngineAndTheOverlayIsTold() {
        GameContainer game = show(false, null);
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first, so the test can see the touches hide it.
        imm.showSoftInput(game, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        game.dispatchTouchEvent(touch(1000, MotionEvent.ACTION_DOWN, 1));
        // The action's index bits name pointer 1, the one with id 3, as the pointer going down.
        game.dispatchTouchEvent(touch(1500, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2));
        game.dispatchTouchEvent(touch(2250, MotionEvent.ACTION_MOVE, 2));
        // Each recorded touch reads type, ids, x, y and time. The first down and the second
        // pointer's down each carry only the pointer that went down, the move carries both
        // pointers, and 1000, 1500 and 2250 ms arrive as 1.0, 1.5 and 2.25.
        assertEquals("[0 [0] [10.0] [20.0] 1.0, 0 [3] [30.0] [40.0] 1.5,"
                + " 2 [0, 3] [10.0, 30.0] [20.0, 40.0] 2.25]", engine.touches.toString());
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void aSystemUiChangePutsTheFullScreenFlagsBack() {
        GameContainer game = show(false, null);
        View decor = activity.getWindow().getDecorView();
        // The flags are cleared, and the change is then dispatched as the system would dispatch it
        // on showing its bars.
        decor.setSystemUiVisibility(0);
        game.getContentWrapper().dispatchSystemUiVisibilityChanged(0);
        // Host.show builds the game full screen, so the callback must set the full screen flags
        // back.
        assertEquals(5894, decor.getSystemUiVisibility());
    }

    @Test
    public void theDebugIconShowsAtItsSizeWithItsImageOnlyWhenEnabled() throws Exception {
        // Without the debug window the wrapper holds two children; when enabled, the icon is a
        // third child at index 2.
        assertEquals(2, show(false, null).getContentWrapper().getChildCount());

        File file = File.createTempFile("icon", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 4 by 4 PNG, so decodeStream returns a bitmap and the icon leaves its
            // placeholder.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GameContainer game = show(true, file.toURI().toString());
        ImageView icon = (ImageView) game.getContentWrapper().getChildAt(2);
        assertEquals(96, icon.getWidth());
        assertEquals(96, icon.getHeight());
        // The download runs on its own thread and the bitmap is posted to the main looper, so the
        // test idles the looper every 100 ms for up to 5 seconds.
        for (int i = 0; i < 50 && !(icon.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);
        game.release();
        assertNull(icon.getParent());
    }

    @Test
    public void noFrameWhileAwaitingASurfacePausedOrDestroyed() throws Exception {
        GameContainer game = show(false, null);
        GameRenderer renderer = game.getRenderSurface().getRenderer();
        // A size is given before any surface exists, so the next frame must not reach the engine.
        renderer.onSurfaceChanged(null, 64, 64);
        Host.frames(game, 1);
        assertEquals(0, engine.render.frames);
        renderer.onSurfaceCreated(null, null);
        Host.frames(game, 1);
        assertEquals(1, engine.render.frames);
        renderer.pause();
        Host.frames(game, 1);
        // After resume and after requestDestroy the test waits on the GL thread before drawing, so
        // any work those calls queued has already run.
        renderer.resume();
        Host.glIdle(game);
        Host.frames(game, 1);
        assertEquals(2, engine.render.frames);
        renderer.requestDestroy();
        Host.glIdle(game);
        Host.frames(game, 1);
        // After requestDestroy no frame reaches the engine, although a surface was created.
        assertEquals(2, engine.render.frames);
    }

    @Test
    public void glTasksRunOnTheNextFrameAndTheFrameRateIsClamped() throws Exception {
        GameContainer game = show(false, null);
        Host.surface(game, 64, 64, 1);
        final GameRenderer renderer = game.getRenderSurface().getRenderer();
        final AtomicInteger ran = new AtomicInteger();
        // A task queued from a thread other than the GL thread must wait for a frame rather than
        // run at once.
        Thread other = new Thread(() -> renderer.runOnGlThread(ran::incrementAndGet));
        other.start();
        other.join();
        assertEquals(0, ran.get());
        Host.frames(game, 1);
        assertEquals(1, ran.get());

        renderer.setFrameRate(0);
        // A rate of 0 is raised to one frame a second, an interval of 1,000,000,000 ns.
        assertEquals(1000000000L, (long) ReflectionHelpers.getField(renderer, "frameIntervalNanos"));
        renderer.setFrameRate(240);
        // 240 is lowered to 60 frames a second: 1,000,000,000 / 60 gives 16,666,666 ns after
        // integer division.
        assertEquals(16666666L, (long) ReflectionHelpers.getField(renderer, "frameIntervalNanos"));
    }
}
