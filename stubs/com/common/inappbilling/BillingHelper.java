// Stand-in for the Google Play in-app billing helper (billing service): it opens no purchase
// screen, so no activity result is billing's and every one is passed on (true).
package com.common.inappbilling;

import android.content.Intent;

public class BillingHelper {
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return true;
    }
}
