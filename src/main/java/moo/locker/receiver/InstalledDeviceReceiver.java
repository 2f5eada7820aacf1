/*
 * On any broadcast it receives, and only when Utils.hasPermission passes, it rebuilds the
 * installed-app list through SearchBackend.getInstalledApps(true), after App.init has set up the
 * app instance.
 */
package moo.locker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import moo.locker.backend.SearchBackend;
import moo.locker.core.App;
import moo.locker.util.Utils;

public class InstalledDeviceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        App.init(context);
        if(!Utils.hasPermission(context))
            return;
        SearchBackend searchBackend = new SearchBackend(context);
        searchBackend.getInstalledApps(true);
    }

}
