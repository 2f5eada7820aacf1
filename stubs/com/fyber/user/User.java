// Stand-in for the Fyber SDK (ad network; replaced here by a stand-in that fills only when a test asks): the
// consent it is given has no use here.
package com.fyber.user;

import android.content.Context;

public class User {
    public static void setGdprConsent(boolean consent, Context context) {
    }
}
