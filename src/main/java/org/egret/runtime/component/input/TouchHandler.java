package org.egret.runtime.component.input;

import android.view.MotionEvent;
import android.view.View;

import org.egret.runtime.core.ContentWrapper;
import org.egret.runtime.core.NativeEngine;

/**
 * Takes the touches on the game that no view of it took, so that they do not fall through to the
 * launcher's views beneath the game.
 */
public class TouchHandler implements View.OnTouchListener {

    private final ContentWrapper wrapper;

    public TouchHandler(ContentWrapper wrapper, NativeEngine engine) {
        this.wrapper = wrapper;
        wrapper.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return true;
    }

    public void release() {
        wrapper.setOnTouchListener(null);
    }
}
