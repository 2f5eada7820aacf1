/*
 * Reacts to package broadcasts carrying a package URI: after Link's delay it refreshes the
 * installed-app list, and for a removal it also deletes that package's search history. Broadcasts
 * about this app's own package are ignored.
 */
package moo.locker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import moo.locker.backend.Link;
import moo.locker.backend.SearchBackend;
import moo.locker.core.App;
import moo.locker.util.Utils;

public class StatusAppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if(intent == null)
            return;
        if(!Utils.hasPermission(context))
            return;
        Handler handler = new Handler();
        App.init(context);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The data URI has the form "package:a.b.c", and its encoded scheme-specific part
                // is the bare package name "a.b.c".
                String packageName = intent.getData().getEncodedSchemeSpecificPart();

                if(packageName.equals(context.getPackageName())){
                    return;
                }
                SearchBackend backend = new SearchBackend(context);
                backend.getInstalledApps(true);
                // The list is refreshed for every package action, but history is removed only when
                // a package is removed.
                if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
                    backend.removeHistory(packageName);

            }
        },Link.getLockscreenDelaySecond());

    }

}
