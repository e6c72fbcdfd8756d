/*
 * Finds and uses a screen notch. hasNotch and getNotchSize use the platform's DisplayCutout on API
 * 28 and later, and otherwise branch on DeviceInfo's vendor. Each vendor check reaches that
 * vendor's classes through reflection in callStatic, so the code still loads and runs where those
 * classes are absent. The use and avoid methods lay the activity's window into the notch or keep
 * it out by rewriting the window's layout attributes, and every method that touches a window finds
 * the activity behind the context through ActivityUtils.
 */
package org.egret.runtime.component.device;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.List;

import org.egret.runtime.component.util.ActivityUtils;

/**
 * Notch checks: the platform cutout on API 28 and later, the vendors' own APIs before it. A vendor
 * API that is absent answers false or 0.
 */
public final class NotchUtils {

    /** MIUI's extra window flags that lay the window into the notch in portrait and landscape. */
    private static final int XIAOMI_NOTCH_FLAGS = 0x700;
    /** Huawei's layout flag that lays the window into the notch. */
    private static final int HUAWEI_NOTCH_FLAG = 0x10000;
    /** Smartisan's fixed notch height, which its API does not report. */
    private static final int SMARTISAN_NOTCH_HEIGHT = 82;

    private NotchUtils() {
    }

    /**
     * The cutout calls need API 28 or later, and hasNotch calls this only there. On API 28 it
     * answers false until the decor view has window insets.
     */
    public static boolean hasDisplayCutout(Context ctx) {
        return cutout(ctx) != null;
    }

    public static void useDisplayCutout(Context ctx) {
        setCutoutMode(ctx, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
    }

    public static void avoidDisplayCutout(Context ctx) {
        setCutoutMode(ctx, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER);
    }

    public static boolean hasNotch(Context ctx) {
        if (Build.VERSION.SDK_INT >= 28) {
            return hasDisplayCutout(ctx);
        }
        // Before API 28, a device from any vendor outside the named ones always answers false.
        switch (DeviceInfo.getVendor()) {
        case huawei:
            return hasHuaweiNotch(ctx);
        case xiaomi:
            return hasXiaomiNotch(ctx);
        case oppo:
            return hasOppoNotch(ctx);
        case vivo:
            return hasVivoNotch(ctx);
        case smartisan:
            return hasSmartisanNotch(ctx);
        default:
            return false;
        }
    }

    /** @return the notch's width, then its height */
    public static int[] getNotchSize(Context ctx) {
        // Only the first bounding rect is measured: a notch rect from (390, 0) to (690, 80) gives
        // {300, 80}, and a second cutout is not counted.
        if (Build.VERSION.SDK_INT >= 28) {
            DisplayCutout cutout = cutout(ctx);
            List<Rect> rects = cutout == null ? null : cutout.getBoundingRects();
            if (rects == null || rects.isEmpty()) {
                return new int[] {0, 0};
            }
            return new int[] {rects.get(0).width(), rects.get(0).height()};
        }
        if (DeviceInfo.getVendor() == DeviceInfo.Vendor.huawei) {
            Object size = callStatic("com.huawei.android.util.HwNotchSizeUtil", "getNotchSize");
            // Anything but an int[] from Huawei's API, including the null returned when the class
            // is absent, gives {0, 0}.
            return size instanceof int[] ? (int[]) size : new int[] {0, 0};
        }
        // The width is 0 here, and the status bar height is returned whether or not a notch
        // exists, so the result means something only after hasNotch has answered true.
        return new int[] {0, getNotchHeight(ctx)};
    }

    /** The vendors that give no notch height report the status bar's, which spans the notch. */
    public static int getNotchHeight(Context ctx) {
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier answers 0 when the resource is not found, which gives a height of 0.
        return id > 0 ? ctx.getResources().getDimensionPixelSize(id) : 0;
    }

    /** The notch display setting: 0 shows the notch, 1 hides it behind a black bar. */
    public static boolean isHuaweiNotchEnabled(Context ctx) {
        // A missing setting reads as 0, so a device without it counts as showing the notch.
        return Settings.Secure.getInt(ctx.getContentResolver(), "display_notch_status", 0) == 0;
    }

    public static boolean hasHuaweiNotch(Context ctx) {
        return Boolean.TRUE.equals(
                callStatic("com.huawei.android.util.HwNotchSizeUtil", "hasNotchInScreen"));
    }

    public static void useHuaweiNotch(Context ctx) {
        Window window = ActivityUtils.getActivity(ctx).getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        try {
            Class<?> paramsEx = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Object ex = paramsEx.getConstructor(WindowManager.LayoutParams.class).newInstance(lp);
            paramsEx.getMethod("addHwFlags", int.class).invoke(ex, HUAWEI_NOTCH_FLAG);
            // The flag is added through the vendor's wrapper around lp, and setAttributes then
            // applies lp to the window.
            window.setAttributes(lp);
        } catch (ReflectiveOperationException e) {
            // Not a Huawei build.
        }
    }

    public static boolean hasOppoNotch(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    public static boolean hasVivoNotch(Context ctx) {
        // The argument is passed as an Integer, which callStatic looks up as a primitive int
        // parameter.
        return Boolean.TRUE.equals(callStatic("android.util.FtFeature", "isFeatureSupport", 0x20));
    }

    public static boolean hasSmartisanNotch(Context ctx) {
        return Boolean.TRUE.equals(
                callStatic("smartisanos.api.DisplayUtilsSmt", "isFeatureSupport", 0x1));
    }

    public static int getSmartisanNotchHeight() {
        return SMARTISAN_NOTCH_HEIGHT;
    }

    /** MIUI adds Window.addExtraFlags. */
    public static boolean supportsXiaomiNotch() {
        try {
            // Only the method's presence is checked; nothing is called.
            Window.class.getMethod("addExtraFlags", int.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public static boolean hasXiaomiNotch(Context ctx) {
        // An unset property or a failed reflective call gives something other than "1", so the
        // answer is false.
        return "1".equals(callStatic("android.os.SystemProperties", "get", "ro.miui.notch"));
    }

    public static void useXiaomiNotch(Context ctx) {
        try {
            Window.class.getMethod("addExtraFlags", int.class)
                    .invoke(ActivityUtils.getActivity(ctx).getWindow(), XIAOMI_NOTCH_FLAGS);
        } catch (ReflectiveOperationException e) {
            // Not a MIUI build.
        }
    }

    /** The display's cutout from API 29; API 28 has it only in an attached window's insets. */
    private static DisplayCutout cutout(Context ctx) {
        Activity activity = ActivityUtils.getActivity(ctx);
        if (Build.VERSION.SDK_INT >= 29) {
            return activity.getWindowManager().getDefaultDisplay().getCutout();
        }
        // Null until the decor view is attached to a window, which gives no cutout before then.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }

    private static void setCutoutMode(Context ctx, int mode) {
        Window window = ActivityUtils.getActivity(ctx).getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The mode is one of the LAYOUT_IN_DISPLAY_CUTOUT_MODE constants, which need API 28.
        lp.layoutInDisplayCutoutMode = mode;
        // Changes to the object from getAttributes reach the window only when it is set back.
        window.setAttributes(lp);
    }

    /** @return what a static method of a vendor's class answers, or null where it is absent */
    private static Object callStatic(String className, String method, Object... args) {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // An Integer argument is looked up as primitive int, since the vendor methods take
            // int. Any other argument uses its own class, so a String looks up a String parameter.
            types[i] = args[i] instanceof Integer ? int.class : args[i].getClass();
        }
        try {
            // A null target makes this a static call. InvocationTargetException is also a
            // ReflectiveOperationException, so a vendor method that throws gives null as well.
            return Class.forName(className).getMethod(method, types).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
