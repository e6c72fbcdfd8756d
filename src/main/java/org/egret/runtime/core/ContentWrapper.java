/*
 * A frame layout that stacks the game's views: the render view at the bottom, with the overlay
 * raised to the top. It forwards each system UI visibility change to a callback, which the tests
 * show putting the full screen flags back, and release drops that listener.
 */
package org.egret.runtime.core;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the render view with the overlay above it, and reports system UI changes.
 */
public class ContentWrapper extends FrameLayout {

    interface Callback {
        /** The system UI visibility changed. */
        void onSystemUiChange();
    }

    ContentWrapper(Context ctx, final Callback callback) {
        super(ctx);
        setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                callback.onSystemUiChange();
            }
        });
    }

    /** Index 0 puts the render view under every other child. */
    void setRenderView(View view) {
        addView(view, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    void setOverlay(View overlay) {
        // bringChildToFront moves only a view that is already a child, to the end of the child
        // list, where it is drawn over the others. The overlay has to be added first.
        bringChildToFront(overlay);
    }

    void release() {
        setOnSystemUiVisibilityChangeListener(null);
    }
}
