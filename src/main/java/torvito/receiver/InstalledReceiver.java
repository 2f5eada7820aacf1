package torvito.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import torvito.backend.InstalledBackend;
import torvito.database.SyncTable;

/**
 * Reports the install or removal of an offer's app. ProfileActivity registers it at runtime from
 * API 26, where the manifest entry no longer receives these broadcasts. Only apps with a SyncTable
 * row (offers the member opened) are queued; InstalledBackend ignores any other package.
 */
public class InstalledReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getData() == null || intent.getAction() == null) {
            return;
        }
        // For a "package:com.example.app" URI this yields "com.example.app".
        String packageName = intent.getData().getEncodedSchemeSpecificPart();
        if (packageName == null || packageName.equals(context.getPackageName())) {
            return;
        }

        switch (intent.getAction()) {
            case Intent.ACTION_PACKAGE_ADDED:
            case Intent.ACTION_INSTALL_PACKAGE:
                InstalledBackend.queueAppById(context, packageName, SyncTable.STATUS_INSTALLED);
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                // An update sends REMOVED with EXTRA_REPLACING before ADDED: the app stays.
                if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    InstalledBackend.queueAppById(context, packageName, SyncTable.STATUS_REMOVED);
                }
                break;
        }
    }
}
