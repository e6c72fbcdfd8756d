/*
 * Checks how the player's game container treats a display cutout. Each test first sets the
 * display, SDK level, manufacturer or a secure setting, then builds a container through Host.show
 * with notch support on or off. It then reads the window's cutout mode and system UI flags, the
 * container's top padding, and the notch the engine handle was told. show stores the activity and
 * the newest main engine handle for the helpers, so it must run before cutoutMode or any engine
 * check.
 */
package org.egret.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.WindowManager;

import org.egret.runtime.component.device.NotchUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import enginestub.ShadowJNIShell;

/** Full screen and notch handling, through a GameContainer built as the player builds it. */
@RunWith(RobolectricTestRunner.class)
public class NotchTest {

    /**
     * Read when the test instance is built, before any test changes it, so restoreSdk can put back
     * the runner's own value.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private Activity activity;
    private ShadowJNIShell.Engine engine;

    @After
    public void restoreSdk() {
        // SDK_INT is a static field, so without this the level 27 set by the vendor test would
        // stay in force for whatever runs after it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static void cutout() {
        // A top cutout 80 pixels deep whose bounding rect spans x 100 to 300, so a container that
        // reports it sends width 300 - 100 = 200 and height 80, as in "true 200 80".
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(new DisplayCutout(
                Insets.of(0, 80, 0, 0), null, new Rect(100, 0, 300, 80), null, null));
    }

    private GameContainer show(boolean notchSupport) {
        GameContainer game = Host.show(false, null, notchSupport);
        activity = (Activity) game.getContext();
        // Read after Host.show, so it is the main handle created while this container was built.
        engine = ShadowJNIShell.latest();
        return game;
    }

    private int cutoutMode() {
        return activity.getWindow().getAttributes().layoutInDisplayCutoutMode;
    }

    @Test
    public void fullScreenWithNotchSupportUsesTheCutoutAndSendsTheNotch() {
        cutout();
        show(true);
        assertEquals(5894, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                cutoutMode());
        assertEquals("true 200 80", engine.notch);
    }

    @Test
    public void withoutNotchSupportTheCutoutIsAvoidedAndNoNotchIsSent() {
        cutout();
        show(false);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER, cutoutMode());
        // The cutout is still on the display, yet the engine is told false with a zero size.
        assertEquals("false 0 0", engine.notch);
    }

    @Test
    public void aVendorNotchOnApi27PadsTheTopInPortrait() {
        ShadowBuild.setManufacturer("OPPO");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        // Notch support is off here, yet the vendor notch still pads the top; its height comes
        // from NotchUtils, so the test fixes only that the padding matches it and is positive.
        GameContainer game = show(false);
        // The same container height that PlayerTest sees reported as the 320x470 screen.
        assertEquals(470, game.getHeight());
        assertEquals(NotchUtils.getNotchHeight(activity), game.getPaddingTop());
        assertTrue(game.getPaddingTop() > 0);
    }

    @Test
    public void huaweiWithItsNotchSettingOffDoesNotUseTheCutout() {
        ShadowBuild.setManufacturer("HUAWEI");
        // Written before show, so the setting is in place when the container is built; with the
        // manufacturer set above, value 1 turns the cutout off even though notch support is on.
        Settings.Secure.putInt(
                RuntimeEnvironment.getApplication().getContentResolver(), "display_notch_status", 1);
        cutout();
        show(true);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER, cutoutMode());
        assertEquals("false 0 0", engine.notch);
    }
}
