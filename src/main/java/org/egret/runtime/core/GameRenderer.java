/*
 * Drives per-frame rendering on the GL thread and paces it to a target frame interval, while the
 * UI thread feeds it lifecycle changes, size changes, touches and tasks. One lock guards the state
 * shared between threads: the pause, surface and destroy flags and the pending task list. A notify
 * on that lock wakes a frame that is waiting out its interval. Pause, resume and destroy are each
 * queued as events for the GL thread and mirrored in flags that onDrawFrame checks before drawing.
 * Work from other threads arrives through runOnGlThread and runs between frames through a pair of
 * swapped lists.
 */
package org.egret.runtime.core;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import org.egret.runtime.component.device.ScreenInfo;
import org.egret.runtime.component.overlay.OverlayView;

/**
 * GL renderer that paces frames and forwards lifecycle, size and touch events
 * to the engine.
 */
class GameRenderer implements GLSurfaceView.Renderer {

    /**
     * Guards the request flags and pendingTasks; a notify on it cuts short the wait in
     * onDrawFrame.
     */
    private final Object lock = new Object();
    private boolean pauseRequested = false;
    /**
     * Set and cleared only on the GL thread by the queued pause and resume events, so it is read
     * there without the lock.
     */
    private boolean surfacePaused = false;
    private boolean destroyRequested = false;
    /**
     * Set only by destroyGl on the GL thread; afterwards render, size, pause and resume calls no
     * longer reach the engine.
     */
    private boolean destroyed = false;
    private boolean awaitingSurface = false;
    private final AtomicBoolean renderRequested = new AtomicBoolean();
    /**
     * The default interval is 1/60 s in nanoseconds; setFrameRate replaces it.
     */
    private long frameIntervalNanos = 16666666L;
    private final float density;
    private Thread glThread;
    private final NativeEngine engine;
    /**
     * The two lists form a double buffer: other threads append to pendingTasks, and drainTasks
     * swaps it with runningTasks so the tasks run outside the lock.
     */
    private List<Runnable> pendingTasks = new ArrayList<Runnable>();
    private List<Runnable> runningTasks = new ArrayList<Runnable>();
    private long lastFrameTime;
    private final RenderSurface renderSurface;
    private final View view;
    private OverlayView overlayView;

    /**
     * @param engine native engine
     * @param view render surface
     * @param <GLViewC> view that also implements RenderSurface
     */
    <GLViewC extends View & RenderSurface> GameRenderer(
            NativeEngine engine,
            GLViewC view) {

        density = view.getContext().getApplicationContext().getResources()
                .getDisplayMetrics().density;

        this.engine = engine;
        this.renderSurface = view;
        this.view = view;
        renderSurface.setEGLContextClientVersion(2);
        view.setFocusableInTouchMode(true);
        // Requests 8-bit RGBA with a 16-bit depth buffer and an 8-bit stencil buffer.
        renderSurface.setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        renderSurface.setEGLContextFactory(
            new GLSurfaceView.EGLContextFactory() {
                @Override
                public EGLContext createContext(EGL10 egl,
                    EGLDisplay display,
                    EGLConfig config) {
                    // The attribute list asks for an OpenGL ES 2 context and ends with EGL_NONE.
                    int[] ctxAttrs = {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2
                        , EGL10.EGL_NONE
                    };

                    return egl.eglCreateContext(display,
                        config,
                        EGL10.EGL_NO_CONTEXT,
                        ctxAttrs);
                }

                @Override
                public void destroyContext(EGL10 egl, EGLDisplay display,
                                           EGLContext context) {
                    // Native render state is torn down before its context is destroyed; destroyGl
                    // does nothing if the queued destroy event already ran.
                    destroyGl();
                    if (!egl.eglDestroyContext(display, context)) {
                        Log.e("EgretNative",
                            "GLView.eglDestroyContext failed");
                    }
                }
            }
            );

        pauseRequested = false;
        // Frames are skipped until onSurfaceCreated clears this.
        awaitingSurface = true;
        lastFrameTime = System.nanoTime();
        // GLSurfaceView needs the client version, config chooser and context factory set before
        // setRenderer, and the render mode set after it.
        renderSurface.setRenderer(this);
        renderSurface.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    void requestDestroy() {
        synchronized (lock) {
            // Both flags are set so onDrawFrame stops drawing at once. destroyGl then runs as a
            // GL-thread event, and the notify wakes a frame waiting out its interval so that event
            // is reached.
            destroyRequested = true;
            pauseRequested = true;
        }
        renderSurface.queueEvent(
            new Runnable() {
                @Override
                public void run() {
                    destroyGl();
                }
            }
            );
        synchronized (lock) {
            lock.notify();
        }
    }

    void setOverlay(OverlayView overlay) {
        overlayView = overlay;
    }

    void resume() {
        // Continuous drawing is restored and the resume event queued before pauseRequested is
        // cleared.
        renderSurface.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        renderSurface.queueEvent(
            new Runnable() {
                @Override
                public void run() {
                    onResumeGl();
                }
            }
            );
        synchronized (lock) {
            pauseRequested = false;
            lock.notify();
        }
    }

    void pause() {
        synchronized (lock) {
            pauseRequested = true;
        }
        // On-demand mode stops the continuous redraw loop; the notify lets a waiting frame see
        // pauseRequested and return so the queued pause event can run.
        renderSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        renderSurface.queueEvent(
            new Runnable() {
                @Override
                public void run() {
                    onPauseGl();
                }
            }
            );
        synchronized (lock) {
            lock.notify();
        }
    }

    boolean isDestroyRequested() {
        synchronized (lock) {
            return destroyRequested;
        }
    }

    void setAwaitingSurface(boolean waiting) {
        synchronized (lock) {
            awaitingSurface = waiting;
        }
    }

    void setRenderRequested(boolean requested) {
        // While this is set, onDrawFrame returns right after drawing instead of waiting out the
        // interval; setting it also wakes a waiting frame.
        renderRequested.set(requested);
        if (requested) {
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    void onTouch(MotionEvent event) {
        dispatchTouch(event);
        if (overlayView != null) {
            overlayView.onTouch();
        }
    }

    void runOnGlThread(Runnable task) {
        // On the GL thread the task runs at once. From any other thread, or before the surface
        // exists while glThread is still null, it is queued for the next drain.
        if (Thread.currentThread() == glThread) {
            task.run();
        } else {
            synchronized (lock) {
                pendingTasks.add(task);
                lock.notify();
            }
        }
    }

    private void drainTasks() {
        // If tasks are pending, the filled list becomes runningTasks and the emptied one becomes
        // pendingTasks, so tasks queued meanwhile land in the fresh list. Example: with pending
        // [a, b] and running empty, a and b run, then that list is cleared and becomes the spare
        // for the next swap.
        List<Runnable> spare = runningTasks;
        synchronized (lock) {
            if (!pendingTasks.isEmpty()) {
                runningTasks = pendingTasks;
                pendingTasks = spare;
                spare = runningTasks;
            }
        }
        if (!spare.isEmpty()) {
            for (Runnable task : spare) {
                task.run();
            }
            spare.clear();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Records the GL thread so runOnGlThread can run tasks inline when called from it.
        glThread = Thread.currentThread();
        synchronized (lock) {
            awaitingSurface = false;
            lock.notify();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        dispatchSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // destroyed and surfacePaused belong to the GL thread; the remaining flags are read under
        // the lock.
        if (destroyed || surfacePaused) {
            return;
        }
        synchronized (lock) {
            if (pauseRequested || awaitingSurface || destroyRequested) {
                return;
            }
        }

        // Queued tasks run both before and after the frame, so work posted during rendering is not
        // held back a whole interval.
        drainTasks();
        boolean rendered = renderFrame();
        drainTasks();

        // Wait out the rest of the frame interval while running queued tasks.
        while (!renderRequested.get()) {
            // This loop is skipped entirely while a redraw is requested. While more than 1 ms of
            // the interval is left, it sleeps in whole milliseconds and runs tasks after each
            // wake; with 1 ms or less left, it loops again without sleeping.
            while (true) {
                long elapsed = System.nanoTime() - lastFrameTime;
                // Once the interval has passed, the next frame is timed from now. If the engine
                // returned false for the first frame, one more render is tried; if drawing may go
                // on, the outer loop waits out another interval, otherwise the call returns.
                if (elapsed >= frameIntervalNanos) {
                    lastFrameTime = System.nanoTime();
                    drainTasks();
                    if (!rendered) {
                        rendered = renderFrame();
                        drainTasks();
                        synchronized (lock) {
                            if (!pauseRequested && !awaitingSurface) {
                                break;
                            }
                            return;
                        }
                    }
                    return;
                }

                // Example: at the default interval of 16,666,666 ns with 5 ms elapsed, waitNs is
                // 11,666,666 and the wait lasts 11 ms.
                long waitNs = frameIntervalNanos - elapsed;
                if (waitNs > 1000000L) {
                    try {
                        synchronized (lock) {
                            lock.wait(waitNs / 1000000L);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    drainTasks();
                    synchronized (lock) {
                        if (!pauseRequested && !awaitingSurface) {
                            continue;
                        }
                        // On a pause request or a lost surface the frame returns early, restarting
                        // the frame timer.
                        lastFrameTime = System.nanoTime();
                        return;
                    }
                }
            }
        }
    }

    void setFrameRate(int fps) {
        // The rate is clamped to 1..60. Example: 30 fps gives 1/30 * 1e9 = 33,333,333 ns.
        if (fps < 1) {
            fps = 1;
        } else if (fps > 60) {
            fps = 60;
        }
        frameIntervalNanos = (long) (1.0D / fps * 1.0E9D);
    }

    private void dispatchSize(int w, int h) {
        if (!destroyed) {
            // Each surface change sends the new size, the current rotation and the display
            // density; the first call also creates the engine's render handle.
            engine.initOrResize(
                    w,
                    h,
                    ScreenInfo.getRotation(view.getContext()),
                    density);
        }
    }

    private boolean renderFrame() {
        // When destroyed, the frame is reported as drawn so the pacing loop does not retry.
        return destroyed ? true : engine.render();
    }

    private void onPauseGl() {
        surfacePaused = true;
        if (!destroyed) {
            engine.pause();
        }
    }

    private void onResumeGl() {
        if (!destroyed) {
            engine.resume();
        }
        surfacePaused = false;
    }

    private void destroyGl() {
        if (!destroyed) {
            destroyed = true;
            engine.destroyRender();
        }
    }

    private void dispatchTouch(MotionEvent ev) {
        int action = ev.getActionMasked();
        int count = ev.getPointerCount();
        if (count >= 0) {
            int[] ids;
            float[] xs;
            float[] ys;
            switch (action) {
            case MotionEvent.ACTION_MOVE:
            // Move and cancel carry every active pointer.
            case MotionEvent.ACTION_CANCEL:
                ids = new int[count];
                xs = new float[count];
                ys = new float[count];

                for (int i = 0; i < count; i++) {
                    ids[i] = ev.getPointerId(i);
                    xs[i] = ev.getX(i);
                    ys[i] = ev.getY(i);
                }
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Down and up events carry only the pointer at the action index.
                ids = new int[1];
                xs = new float[1];
                ys = new float[1];

                int pi = ev.getActionIndex();
                ids[0] = ev.getPointerId(pi);
                xs[0] = ev.getX(pi);
                ys[0] = ev.getY(pi);
                break;
            default:
                // Other masked actions, such as hover, are not forwarded.
                return;
            }

            // Event time is in milliseconds and is sent in seconds.
            double ts = ev.getEventTime() / 1000.0D;
            // action % 5 folds the pointer actions onto the primary ones: ACTION_POINTER_DOWN (5)
            // becomes 0 like ACTION_DOWN and ACTION_POINTER_UP (6) becomes 1 like ACTION_UP, while
            // MOVE stays 2 and CANCEL stays 3.
            engine.onTouch(action % 5, ids, xs, ys, ts);
        }
    }
}
