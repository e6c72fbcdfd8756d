/*
 * Drives GameContainer under Robolectric, where no GL surface exists. It builds and shows a game
 * the way the player does, makes the renderer's surface callbacks and draws frames by hand, and
 * waits for the GL thread to run its queued events. Tests call show first, then surface or frames
 * on the container it returns.
 */
package org.egret.runtime.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Plays the host's part for the start and the tests: no GL surface is ever created under
 * Robolectric, so the surface's callbacks are made here, on the calling thread.
 */
final class Host {

    private Host() {
    }

    static void surface(GameContainer game, int width, int height, int frames) {
        GameRenderer renderer = game.getRenderSurface().getRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        // Creation, then size, then frames: the tests show that a size given before creation
        // yields no frame.
        frames(game, frames);
    }

    static void frames(GameContainer game, int frames) {
        for (int i = 0; i < frames; i++) {
            // Robolectric's clock stands still: a frame interval passes before each frame.
            ShadowSystemClock.advanceBy(Duration.ofMillis(17));
            game.getRenderSurface().getRenderer().onDrawFrame(null);
        }
    }

    /** A full screen game view, built as the player builds it, shown in a new activity. */
    static GameContainer show(boolean debugWindow, String iconUrl, boolean notchSupport) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No transparent surface, a fresh engine, a 96 pixel icon and full screen, as the tests
        // expect.
        GameContainer game = new GameContainer(
                activity, false, new NativeEngine(), debugWindow, 96, iconUrl, true, notchSupport);
        activity.setContentView(game);
        // Idling the main looper runs the pending layout, so the views have their sizes when show
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    /** Waits until the GL thread has run the events queued to it. */
    static void glIdle(GameContainer game) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The latch counts down only when the GL thread runs this event; the test fails if that
        // takes more than 5 seconds.
        game.getRenderSurface().queueEvent(done::countDown);
        assertTrue("GL thread idle", done.await(5, TimeUnit.SECONDS));
    }
}
