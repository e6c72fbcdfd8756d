/*
 * Walks a context's chain of wrappers down to the activity that holds it.
 */
package org.egret.runtime.component.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public final class ActivityUtils {

    private ActivityUtils() {
    }

    /** @return the activity behind ctx, through any ContextWrapper, or null */
    public static Activity getActivity(Context ctx) {
        while (ctx instanceof ContextWrapper) {
            // Activity is itself a ContextWrapper, so it is tested inside the loop. An application
            // context unwraps to a plain Context and gives null.
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }
}
