/*
 * Tells which phone vendor built the device by matching the build's manufacturer against a fixed
 * enum, so the notch code can pick that vendor's API.
 */
package org.egret.runtime.component.device;

import android.os.Build;

public final class DeviceInfo {

    /** The vendors whose notch APIs are used; other stands for the rest. */
    public enum Vendor {
        huawei, oppo, vivo, smartisan, xiaomi, other
    }

    private DeviceInfo() {
    }

    /** @return the vendor named by the build's manufacturer */
    public static Vendor getVendor() {
        for (Vendor vendor : Vendor.values()) {
            // Case is ignored, so a manufacturer of "Xiaomi" gives xiaomi; a null or unlisted
            // manufacturer falls through to other.
            if (vendor.name().equalsIgnoreCase(Build.MANUFACTURER)) {
                return vendor;
            }
        }
        return Vendor.other;
    }

    /** Smartisan reports no notch in landscape, so its side edge is not padded. */
    public static boolean skipsSideNotchPadding() {
        return getVendor() == Vendor.smartisan;
    }
}
