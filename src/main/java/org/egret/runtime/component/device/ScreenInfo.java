/*
 * Measures the device's full display and hands the engine its width and height. get reports the
 * size and keeps the longer side, while isPortrait and getRotation read the current orientation
 * from the configuration and the default display.
 */
package org.egret.runtime.component.device;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import org.egret.runtime.core.NativeEngine;

/**
 * The real screen's size, as the engine is told of it.
 */
public final class ScreenInfo {

    public final int longSide;

    private ScreenInfo(int longSide) {
        this.longSide = longSide;
    }

    /** Measures the real screen, system bars included, and reports its size to the engine. */
    public static ScreenInfo get(Context ctx, NativeEngine engine) {
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics counts the system bars, unlike getMetrics, so the panel's whole size is
        // measured even while the bars show.
        display(ctx).getRealMetrics(dm);
        engine.setScreenSize(dm.widthPixels, dm.heightPixels);
        // Every call reports to the engine again. A 1080 by 2340 screen gives a longSide of 2340
        // in either orientation.
        return new ScreenInfo(Math.max(dm.widthPixels, dm.heightPixels));
    }

    public static boolean isPortrait(Context ctx) {
        return ctx.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    /** @return the display's rotation, one of Surface.ROTATION_0 to ROTATION_270 */
    public static int getRotation(Context ctx) {
        return display(ctx).getRotation();
    }

    private static Display display(Context ctx) {
        return ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
}
