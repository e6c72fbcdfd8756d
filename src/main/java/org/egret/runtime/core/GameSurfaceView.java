/*
 * A GLSurfaceView that builds its own GameRenderer and routes lifecycle, surface and touch
 * callbacks into it, ignoring resume and pause once a destroy has been requested.
 */
package org.egret.runtime.core;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * OpenGL view driven by a GameRenderer.
 */
class GameSurfaceView extends GLSurfaceView implements RenderSurface {

    public GameSurfaceView(NativeEngine engine, Context ctx, boolean transparent) {
        super(ctx);
        if (transparent) {
            // A transparent surface uses a translucent pixel format and is drawn above the window.
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            setZOrderOnTop(true);
        }
        renderer = new GameRenderer(engine, this);
    }

    @Override
    public GameRenderer getRenderer() {
        return renderer;
    }

    @Override
    public void runOnGlThread(Runnable task) {
        renderer.runOnGlThread(task);
    }

    @Override
    public void onResume() {
        if (!renderer.isDestroyRequested()) {
            super.onResume();
            renderer.resume();
        }
    }

    @Override
    public void onPause() {
        if (!renderer.isDestroyRequested()) {
            // GLSurfaceView.onPause is not called, so the GL thread keeps running; pausing relies
            // on the renderer's flag, render mode and queued pause event.
            renderer.pause();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // While the base class releases the surface, frames skip drawing and stop pacing.
        renderer.setAwaitingSurface(true);
        super.surfaceDestroyed(holder);
        renderer.setAwaitingSurface(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event is consumed and forwarded to the engine on the UI thread.
        renderer.onTouch(ev);
        return true;
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
        // The redraw flag stays set for the duration of the base call, so the frame drawn for it
        // skips pacing.
        renderer.setRenderRequested(true);
        super.surfaceRedrawNeeded(holder);
        renderer.setRenderRequested(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
    private final GameRenderer renderer;

}
