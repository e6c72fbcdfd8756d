/*
 * An empty view over the game. Its onTouch hides the soft keyboard from the window it is attached
 * to, and its release detaches it from whatever parent holds it.
 */
package org.egret.runtime.component.overlay;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import org.egret.runtime.core.NativeEngine;

/**
 * The transparent layer over the game. It takes no touches, so they reach the render view below.
 */
public class OverlayView extends View {

    public OverlayView(Context ctx, NativeEngine engine) {
        super(ctx);
    }

    /** Called on every touch of the game: the game takes the input, so the soft keyboard goes. */
    public void onTouch() {
        InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags of 0 hide the keyboard however it was shown; the tests check it is gone after the
        // game's first touches.
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    public void release() {
        ViewGroup parent = (ViewGroup) getParent();
        // A view that was never added, or was already removed, leaves nothing to do.
        if (parent != null) {
            parent.removeView(this);
        }
    }
}
