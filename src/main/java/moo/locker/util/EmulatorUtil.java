package moo.locker.util;

import android.os.Build;

/**
 * The last field of Utils.getPhoneInformation: "Emulator" or "Device", then the build fingerprint,
 * model and hardware the decision rests on, e.g. "Device|google/walleye/...|Pixel 2|walleye".
 */
public class EmulatorUtil {

    private static boolean isEmulator() {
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

    public static String getFingerprint() {
        return (isEmulator() ? "Emulator" : "Device") + "|" + Build.FINGERPRINT + "|" + Build.MODEL + "|" + Build.HARDWARE;
    }
}
