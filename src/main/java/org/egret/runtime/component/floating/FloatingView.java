/*
 * Shows a square debug icon over the game, filled first with a placeholder color, and swaps in an
 * image fetched from a URL on a background thread. The loaded bitmap is posted to the icon's own
 * UI queue, and release takes the icon out of its parent. When the view is not enabled nothing is
 * added, and release does nothing.
 */
package org.egret.runtime.component.floating;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.egret.runtime.core.ContentWrapper;

/**
 * The debug icon that floats over the game while the debug window is enabled.
 */
public class FloatingView {

    /** Shown until the icon's image has loaded, and when it can't load. */
    static final int PLACEHOLDER_COLOR = 0xFFFF9800;

    private final ContentWrapper parent;
    private ImageView icon;

    public FloatingView(Context ctx, ContentWrapper parent, int iconSize, final String iconUrl,
            boolean enabled) {
        this.parent = parent;
        if (enabled) {
            icon = new ImageView(ctx);
            icon.setImageDrawable(new ColorDrawable(PLACEHOLDER_COLOR));
            parent.addView(icon, new FrameLayout.LayoutParams(iconSize, iconSize));
            // The thread gets its own final reference, because release may null the field while
            // the download runs.
            final ImageView target = icon;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    load(target, iconUrl);
                }
            }).start();
        }
    }

    /** Runs off the UI thread; the image is set on it. */
    private static void load(final ImageView target, String iconUrl) {
        // Any URL that java.net.URL can open works, a file URL included. A stream that is not a
        // decodable image gives a null bitmap, and the placeholder stays.
        try (InputStream in = new URL(iconUrl).openStream()) {
            final Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                // A view may only be changed on its UI thread, so the bitmap is posted to the icon
                // rather than set here.
                target.post(new Runnable() {
                    @Override
                    public void run() {
                        target.setImageBitmap(bitmap);
                    }
                });
            }
        } catch (IOException e) {
            // The placeholder stays.
        }
    }

    public void release() {
        if (icon != null) {
            parent.removeView(icon);
            icon = null;
        }
    }
}
