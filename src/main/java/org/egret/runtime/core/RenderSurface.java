package org.egret.runtime.core;

import android.opengl.GLSurfaceView;

/**
 * Contract for GL render surfaces.
 */
interface RenderSurface {

    /** @return the renderer driving this surface */
    GameRenderer getRenderer();

    /** @param task runnable executed on the GL thread */
    void runOnGlThread(Runnable task);

    /**
     * In GameSurfaceView this does nothing once the renderer has a destroy request pending.
     */
    void onResume();

    /**
     * Same as onResume: it does nothing after a destroy request, and GLSurfaceView.onPause is not
     * called.
     */
    void onPause();

    /** @param run event processed on the GL thread */
    void queueEvent(Runnable run);

    /** @param version EGL context client version */
    void setEGLContextClientVersion(int version);

    /**
     * @param red red size
     * @param green green size
     * @param blue blue size
     * @param alpha alpha size
     * @param depth depth size
     * @param stencil stencil size
     */
    void setEGLConfigChooser(
            int red,
            int green,
            int blue,
            int alpha,
            int depth,
            int stencil);

    /** @param factory EGL context factory */
    void setEGLContextFactory(GLSurfaceView.EGLContextFactory factory);

    /** @param mode render mode */
    void setRenderMode(int mode);

    /** @param renderer renderer implementation */
    void setRenderer(GLSurfaceView.Renderer renderer);
}
