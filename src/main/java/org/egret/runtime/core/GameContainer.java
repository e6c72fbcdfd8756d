/*
 * Builds and owns the view tree for a running game: a content wrapper holding the GL render
 * surface, an overlay and a floating debug view, with a touch handler bound to the wrapper and the
 * engine. The constructor wires these pieces together, then runs a first display-cutout pass. That
 * pass reports notch geometry to the engine and may pad the container away from a notch. Each
 * later size change posts the pass again, and it uses the stored last width and height. The host
 * drives resume, pause and release, and the system UI flags are re-applied on resume, on window
 * focus and when the wrapper reports a system UI change.
 */
package org.egret.runtime.core;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

import org.egret.runtime.component.device.DeviceInfo;
import org.egret.runtime.component.device.NotchUtils;
import org.egret.runtime.component.device.ScreenInfo;
import org.egret.runtime.component.floating.FloatingView;
import org.egret.runtime.component.input.TouchHandler;
import org.egret.runtime.component.overlay.OverlayView;
import org.egret.runtime.component.util.ActivityUtils;

/**
 * Root container hosting the GL surface, the touch handler and the overlay view.
 */
class GameContainer extends FrameLayout {

    private final NativeEngine engine;

    private final ContentWrapper contentWrapper;
    private final TouchHandler touchHandler;
    private final RenderSurface renderSurface;
    private final OverlayView overlay;
    private FloatingView floatingView;

    /**
     * Decides both the immersive flags and whether cutout use is attempted; after construction
     * only setFullScreen changes it.
     */
    private boolean fullScreen = false;
    private boolean notchSupport = false;
    /**
     * Notch height in pixels measured on the path that keeps content clear of the notch; -1 means
     * nothing is recorded yet, so detection is retried on each cutout pass until a height is
     * stored.
     */
    private int notchHeight = -1;
    /**
     * Last size seen in onSizeChanged; it stays zero until the first layout, which keeps the
     * padding step from running during construction.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;

    GameContainer(
            Context ctx,
            boolean transparentSurface,
            NativeEngine engine,
            boolean enableDebugWindow,
            int debugIconSize,
            String debugIconUrl,
            boolean fullScreen,
            boolean notchSupport) {
        super(ctx);

        this.engine = engine;
        this.fullScreen = fullScreen;
        this.notchSupport = notchSupport;

        // The wrapper calls back on every system UI change so the immersive flags can be
        // re-applied.
        contentWrapper = new ContentWrapper(ctx, new ContentWrapper.Callback() {
            @Override
            public void onSystemUiChange() {
                refreshSystemUi(getContext());
            }
        });

        touchHandler = new TouchHandler(contentWrapper, engine);

        renderSurface = new GameSurfaceView(engine, ctx, transparentSurface);
        contentWrapper.setRenderView((View) renderSurface);

        overlay = new OverlayView(ctx, engine);
        contentWrapper.addView(overlay);
        contentWrapper.setOverlay(overlay);
        // The renderer keeps the overlay so each touch it forwards to the engine also notifies the
        // overlay.
        renderSurface.getRenderer().setOverlay(overlay);

        floatingView = new FloatingView(
                ctx, contentWrapper, debugIconSize, debugIconUrl, enableDebugWindow);

        ScreenInfo.get(ctx, engine);
        // No size is known yet, so this first pass only sets cutout modes and reports notch info;
        // padding waits for onSizeChanged.
        applyDisplayCutout();

        contentWrapper.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(contentWrapper);
    }

    TouchHandler getTouchHandler() {
        return touchHandler;
    }

    OverlayView getOverlayView() {
        return overlay;
    }

    ContentWrapper getContentWrapper() {
        return contentWrapper;
    }

    RenderSurface getRenderSurface() {
        return renderSurface;
    }

    void resume() {
        // Immersive flags are re-applied on every resume, not only when focus returns.
        refreshSystemUi(getContext());
        renderSurface.onResume();
    }

    void pause() {
        renderSurface.onPause();
    }

    void release() {
        // The renderer is stopped first: drawing halts and native render teardown is queued on the
        // GL thread before the views it reports to are released.
        renderSurface.getRenderer().requestDestroy();
        touchHandler.release();
        contentWrapper.release();
        if (floatingView != null) {
            floatingView.release();
            // Nulled so getFloatingView returns null after release and a second release skips it.
            floatingView = null;
        }
        overlay.release();
    }

    FloatingView getFloatingView() {
        return floatingView;
    }

    private void applyDisplayCutout() {
        Context ctx = getContext();
        refreshSystemUi(ctx);

        int sdk = Build.VERSION.SDK_INT;
        DeviceInfo.Vendor vendor = DeviceInfo.getVendor();
        // Cutout use is attempted only with both notch support and full screen; otherwise the
        // content is kept clear of the notch.
        boolean usesCutout = notchSupport && fullScreen;

        // On API 28 and later, one vendor is excluded unless its own notch setting is enabled, and
        // it then falls back to keeping clear of the notch.
        if (usesCutout && sdk >= 28 && vendor == DeviceInfo.Vendor.huawei
                && !NotchUtils.isHuaweiNotchEnabled(ctx)) {
            usesCutout = false;
        }

        // API 26 and 27 have no platform cutout API, so vendor-specific checks measure the notch
        // height instead; this only runs while no height is recorded.
        if (!usesCutout && notchHeight < 0) {
            if (sdk == 26 || sdk == 27) {
                if (vendor == DeviceInfo.Vendor.oppo) {
                    if (NotchUtils.hasOppoNotch(ctx)) {
                        notchHeight = NotchUtils.getNotchHeight(ctx);
                    }
                } else if (vendor == DeviceInfo.Vendor.vivo) {
                    if (NotchUtils.hasVivoNotch(ctx)) {
                        notchHeight = NotchUtils.getNotchHeight(ctx);
                    }
                } else if (vendor == DeviceInfo.Vendor.smartisan) {
                    if (NotchUtils.hasSmartisanNotch(ctx)) {
                        notchHeight = NotchUtils.getSmartisanNotchHeight();
                    }
                }
            } else if (sdk >= 28 && NotchUtils.hasDisplayCutout(ctx)) {
                NotchUtils.avoidDisplayCutout(ctx);
            }
        }

        // Padding needs both a measured notch and a known size. Example: in portrait with
        // notchHeight 80 and lastHeight equal to the screen's long side of 2340, the result is
        // setPadding(0, 80, 0, 0).
        if (notchHeight > 0 && lastHeight > 0) {
            ScreenInfo size = ScreenInfo.get(ctx, engine);
            int padLeft = 0;
            int padTop = 0;
            if (ScreenInfo.isPortrait(ctx)) {
                // Portrait: indent the top edge when the view spans the full screen height.
                if (lastHeight == size.longSide) {
                    padTop = notchHeight;
                }
            } else if (lastWidth == size.longSide) {
                // Landscape: indent the left edge when the view spans the full screen width.
                if (!DeviceInfo.skipsSideNotchPadding()) {
                    padLeft = notchHeight;
                }
            }
            setPadding(padLeft, padTop, 0, 0);
        }

        // With cutout use on, the code opts into drawing into the cutout through a vendor call on
        // API 26/27 or the platform call on API 28 and later, then reports the notch size to the
        // engine.
        if (usesCutout) {
            if (sdk == 26 || sdk == 27) {
                if (vendor == DeviceInfo.Vendor.xiaomi) {
                    if (NotchUtils.supportsXiaomiNotch() && NotchUtils.hasXiaomiNotch(ctx)) {
                        NotchUtils.useXiaomiNotch(ctx);
                    }
                } else if (vendor == DeviceInfo.Vendor.huawei
                        && NotchUtils.hasHuaweiNotch(ctx) && NotchUtils.isHuaweiNotchEnabled(ctx)) {
                    NotchUtils.useHuaweiNotch(ctx);
                }
            } else if (sdk >= 28) {
                NotchUtils.useDisplayCutout(ctx);
            }

            // One vendor's notch is reported only in portrait; in landscape the engine is told
            // there is none.
            if (vendor != DeviceInfo.Vendor.smartisan || ScreenInfo.isPortrait(ctx)) {
                if (!NotchUtils.hasNotch(ctx)) {
                    engine.setNotchInfo(false, 0, 0);
                } else {
                    // The two returned values are passed to the engine as the notch width and
                    // height.
                    int[] insets = NotchUtils.getNotchSize(ctx);
                    engine.setNotchInfo(true, insets[0], insets[1]);
                }
            } else {
                engine.setNotchInfo(false, 0, 0);
            }
        } else {
            // Without cutout use the engine always sees no notch, even when padding was applied.
            engine.setNotchInfo(false, 0, 0);
        }
    }

    void setFullScreen(boolean enabled) {
        // Only a real change forces an update, so turning full screen off clears the flags that
        // were set for it.
        if (fullScreen != enabled) {
            fullScreen = enabled;
            updateSystemUi(getContext(), true);
        }
    }

    private void refreshSystemUi(Context ctx) {
        updateSystemUi(ctx, false);
    }

    private void updateSystemUi(Context ctx, boolean force) {
        // Immersive sticky mode needs API 19; older versions leave the flags untouched.
        if (Build.VERSION.SDK_INT >= 19) {
            View decor = ActivityUtils.getActivity(ctx).getWindow().getDecorView();
            if (fullScreen) {
                // Immersive sticky full screen with hidden navigation.
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else if (force) {
                // The flags are cleared to 0 only when forced; ordinary refreshes outside full
                // screen keep whatever flags are already set.
                decor.setSystemUiVisibility(0);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Regaining focus is one of the three points where the immersive flags are re-applied.
            refreshSystemUi(getContext());
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldW, int oldH) {
        // Repeated reports of the same size are ignored, and the super call is skipped with them.
        if (w != lastWidth || h != lastHeight) {
            lastWidth = w;
            lastHeight = h;
            // Posting runs the cutout pass after the current layout pass, so its setPadding does
            // not change layout while that pass is in progress.
            post(new Runnable() {
                @Override
                public void run() {
                    applyDisplayCutout();
                }
            });
            super.onSizeChanged(w, h, oldW, oldH);
        }
    }
}
