// Stand-in for Facebook Account Kit (phone sign-in service, shut down): a code is "sent" to a phone
// number, and confirming it succeeds only with the code a test gave (setVerificationCode).
package com.facebook.accountkit;

import android.os.Handler;
import android.os.Looper;

public class AccountKit {
    private static String verificationCode;
    private static PhoneNumber pendingPhoneNumber;
    private static Account currentAccount;

    /** For tests only: the code that the next SMS carries. Without one, no code is accepted. */
    public static void setVerificationCode(String code) {
        verificationCode = code;
    }

    public static void sendCode(final PhoneNumber phoneNumber, final AccountKitCallback<PhoneNumber> callback) {
        pendingPhoneNumber = phoneNumber;
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(phoneNumber));
    }

    public static void confirmCode(String code, final AccountKitCallback<Account> callback) {
        final PhoneNumber phoneNumber = pendingPhoneNumber;
        final boolean accepted = phoneNumber != null && verificationCode != null && verificationCode.equals(code);
        if (accepted) {
            currentAccount = new Account(phoneNumber.toString(), phoneNumber, null);
            pendingPhoneNumber = null;
        }
        final Account account = currentAccount;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (accepted) {
                callback.onSuccess(account);
            } else {
                callback.onError(new AccountKitError(phoneNumber == null
                        ? "No code was sent." : "The code is not correct."));
            }
        });
    }

    public static void logOut() {
        currentAccount = null;
        pendingPhoneNumber = null;
    }
}
