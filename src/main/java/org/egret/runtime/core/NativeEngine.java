/*
 * Holds two native handles: an engine handle created at construction, and a render handle created
 * lazily from it on the first size report and cleared when rendering is destroyed. Each call
 * passes the matching handle to JNIShell. Size, render, pause, resume and destroy calls on the
 * render handle come from the renderer on the GL thread.
 */
package org.egret.runtime.core;

import android.content.res.AssetManager;

/**
 * Java owner of the engine-native handle plus the current viewport size; it
 * exposes the native "shell" JNI calls.
 */
public class NativeEngine {

    private int width = 0;

    private int height = 0;

    public NativeEngine() {
        nativeHandle = JNIShell.create(0L);
        renderHandle = 0L;
    }

    synchronized void destroy() {
        // The handle is zeroed after destroy, so a second call does nothing.
        if (nativeHandle != 0) {
            JNIShell.destroy(nativeHandle);
            nativeHandle = 0;
        }
    }

    void setOption(String key, String val) {
        JNIShell.setOption(nativeHandle, key, val);
    }

    void onTouch(int type, int[] ids, float[] x, float[] y, double ts) {
        JNIShell.onTouch(nativeHandle, type, ids, x, y, ts);
    }

    void setJniContext(AndroidNativePlayer player, AssetManager asset, String tips) {
        JNIShell.setJNIContext(nativeHandle, player, asset, tips);
    }

    public void setScreenSize(int w, int h) {
        JNIShell.setScreenSize(nativeHandle, w, h);
    }

    public void setNotchInfo(boolean hasNotch, int notchWidth, int notchHeight) {
        JNIShell.setNotchInfo(nativeHandle, hasNotch, notchWidth, notchHeight);
    }

    public void invokeWithInts(int id, int a) {
        // Unused arguments are sent as 0 and null.
        invoke(id, a, 0, null);
    }

    public void invokeWithString(int id, String s) {
        invoke(id, 0, 0, s);
    }

    public synchronized void invoke(int id, int a, int b, String str) {
        JNIShell.call(nativeHandle, id, a, b, str);
    }

    private synchronized void ensureRenderHandle() {
        if (renderHandle == 0L) {
            // The render handle is created from the engine handle.
            renderHandle = JNIShell.create(nativeHandle);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    void initOrResize(int w, int h, int rotation, float density) {
        if (renderHandle == 0L) {
            ensureRenderHandle();
        }
        // The stored size is what getWidth and getHeight report.
        width = w;
        height = h;
        JNIShell.gInitOrResize(renderHandle, w, h, rotation, density);
    }

    boolean render() {
        return JNIShell.gRender(renderHandle);
    }

    void pause() {
        JNIShell.gPause(renderHandle);
    }

    void resume() {
        JNIShell.gResume(renderHandle);
    }

    void destroyRender() {
        JNIShell.gDestroy(renderHandle);
        // Cleared so the next initOrResize creates a fresh render handle.
        renderHandle = 0L;
    }

    void callFast(String type, String path) {
        // Skipped while no render handle exists.
        if (renderHandle != 0L) {
            JNIShell.gCallFast(renderHandle, type, path);
        }
    }
    private long nativeHandle;
    private long renderHandle;

}
