package torvito.util;

import android.os.Build;

/**
 * Tells an emulator from a device by the build properties emulators are known to carry.
 */
public class EmulatorUtil {

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }

    /**
     * The last field of Utils.getDeviceInfo: "Emulator" or "Device".
     */
    public static String getEmulatorInfo() {
        return isEmulator() ? "Emulator" : "Device";
    }
}
