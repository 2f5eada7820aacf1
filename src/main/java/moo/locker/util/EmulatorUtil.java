package moo.locker.util;

import android.os.Build;

/**
 * The last field of Utils.getPhoneInformation: "Emulator" or "Device", then the build fingerprint,
 * model and hardware the decision rests on, e.g. "Device|google/walleye/...|Pixel 2|walleye".
 */
public class EmulatorUtil {

    public static String getFingerprint() {
        return torvito.util.EmulatorUtil.getEmulatorInfo() + "|" + Build.FINGERPRINT + "|" + Build.MODEL + "|" + Build.HARDWARE;
    }
}
