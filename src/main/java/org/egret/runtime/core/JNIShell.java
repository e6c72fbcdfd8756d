/*
 * Declares the native engine's entry points as static methods over long handles, and loads the
 * runtime library when the class is first used. A handle from create is passed to every later call
 * until destroy, and a render handle is created with its main handle as parent.
 */
package org.egret.runtime.core;

import android.content.res.AssetManager;

/**
 * The native engine's JNI calls. Methods prefixed with g take the render handle.
 */
class JNIShell {

    static {
        // A missing library throws UnsatisfiedLinkError here, which fails the first use of the
        // class.
        System.loadLibrary("runtime");
    }

    /** @param parent 0 for the main handle, else the main handle a render handle belongs to */
    static native long create(long parent);

    static native void destroy(long handle);

    static native void setOption(long handle, String key, String value);

    /**
     * ids, x and y are parallel arrays with one entry per pointer. The tests expect an event at
     * 1500 ms to arrive with ts 1.5.
     */
    static native void onTouch(long handle, int type, int[] ids, float[] x, float[] y, double ts);

    static native void setJNIContext(
            long handle, AndroidNativePlayer player, AssetManager asset, String tips);

    static native void setScreenSize(long handle, int w, int h);

    static native void setNotchInfo(long handle, boolean hasNotch, int width, int height);

    static native void call(long handle, int id, int a, int b, String str);

    static native void gInitOrResize(long handle, int w, int h, int rotation, float density);

    static native boolean gRender(long handle);

    static native void gPause(long handle);

    static native void gResume(long handle);

    static native void gDestroy(long handle);

    static native void gCallFast(long handle, String type, String path);
}
