/*
 * Handles the Google Play install-referrer broadcast only the first time: a preference flag blocks
 * later runs, the referrer text is decoded and saved to preferences, and the same intent is then
 * passed directly to every other receiver in this app that declares the same action. Forwarding
 * calls onReceive synchronously on a fresh instance built from each receiver's no-argument
 * constructor, so those receivers see the decoded referrer that was added as an extra.
 */
package com.torvito;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class TorvitoAdBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "[TorviTo]TorvitoAdBroadcastReceiver";

    public static final String INSTALL_REFERRER_KEY = "install_referrer";

    public static final String INSTALL_REFERRER_FILE = "TorvitoInstallReferrer";

    public static final String RECEIVER_KEY = "referrer";

    public static final String RECEIVER_FILE = "TorvitoAdFile";


    /**
     * URLDecoder turns + into a space, so pluses are escaped first to survive: a+b%20c becomes
     * a%2Bb%20c and decodes to a+b c. On UnsupportedEncodingException the raw text is returned.
     */
    private String fixReferrer(String referrer) {
        String decodedReferrer = null;
        try {
            decodedReferrer = URLDecoder.decode(referrer.replace("+", "%2B"), "UTF-8").replace("%2B", "+");
        } catch (UnsupportedEncodingException e) {
            decodedReferrer = referrer;
            e.printStackTrace();
        }
        return decodedReferrer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
            return;

        SharedPreferences mShared = context.getSharedPreferences(INSTALL_REFERRER_FILE, context.MODE_PRIVATE);
        // The flag is written before any other work, so a failure later in this method still
        // prevents a second run.
        boolean wasCalled = mShared.getBoolean(INSTALL_REFERRER_KEY, false);
        if (wasCalled)
            return;

        //mark the install referrer as handled
        SharedPreferences.Editor editor = mShared.edit();
        editor.putBoolean(INSTALL_REFERRER_KEY, true);
        editor.commit();

        //storing referrer into file
        String referrer = intent.getStringExtra("referrer");
        Log.d(TAG, "referrer from getStringExtra: " + referrer);
        // With no referrer extra nothing is stored, but the forwarding below still happens.
        if (referrer != null) {

            SharedPreferences sharedPreferences = context.getSharedPreferences(RECEIVER_FILE, context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            //prefer the path of the intent data when present
            Uri referrerUri = intent.getData();
            // The data URI's path replaces the extra only when the extra is present.
            if (referrerUri != null) {
                String uriPath = referrerUri.getPath();
                if (uriPath != null) {
                    referrer = uriPath;
                    Log.d(TAG, "referrer from intent.data.path:" + referrer);
                }
            }

            referrer = fixReferrer(referrer);

            // Added to the intent so the forwarded receivers get the decoded value under the
            // TorvitoAdFile key.
            intent.putExtra(RECEIVER_FILE, referrer);

            sharedPreferencesEditor.putString(RECEIVER_KEY, referrer);
            sharedPreferencesEditor.commit();

        }

        //intent to find the other install referrer receivers
        Intent forwardIntent = new Intent("com.android.vending.INSTALL_REFERRER");
        //restrict to receivers of this app
        forwardIntent.setPackage(context.getApplicationContext().getPackageName());

        //get all receivers
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> infos = manager.queryBroadcastReceivers(forwardIntent, PackageManager.GET_INTENT_FILTERS);

        //find all receivers except itself and forward the referrer info
        for (ResolveInfo info : infos) {
            try {
                Class<?> clazz = Class.forName(info.activityInfo.name);
                //except current clazz
                if (!getClass().equals(clazz)) {

                    // Class lookup and construction failures are printed, and the loop moves on to
                    // the next receiver.
                    BroadcastReceiver receiver = (BroadcastReceiver) clazz.newInstance();
                    if (receiver != null) {
                        //forward the original intent
                        receiver.onReceive(context, intent);
                    }
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

}
