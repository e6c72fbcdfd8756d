/*
 * Installs itself as the wrapper's touch listener and answers every touch as handled. A
 * FrameLayout's own listener sees only the touches its children let through, so those touches stop
 * at the wrapper. release removes the listener.
 */
package org.egret.runtime.component.input;

import android.view.MotionEvent;
import android.view.View;

import org.egret.runtime.core.ContentWrapper;
import org.egret.runtime.core.NativeEngine;

/** Takes the touches that no view of the game took, so none reach the launcher's views. */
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
