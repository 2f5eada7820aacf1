package torvito.receiver;

import android.content.Context;
import android.content.Intent;

import torvito.activity.LoginActivity;
import torvito.activity.ProfileActivity;
import torvito.backend.ProfileBackend;
import torvito.backend.model.PushResponse;
import torvito.core.App;
import torvito.core.Logger;
import torvito.util.SharedPreferencesUtil;

import com.google.gson.JsonSyntaxException;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

/**
 * Opens the app on the page a tapped push names: its data's "page" and "link" become
 * ProfileActivity's "page" and "other_url" extras, which ProfileActivity routes. A member who is
 * not logged in gets the login screen. A cashout proof (cashout_image ...) is kept where
 * ProfileFragment.showCashoutDialog reads it, a promotion type where ProfileActivity opens its card.
 */
public class PushNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
    private final Context context;

    public PushNotificationOpenedHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        JSONObject data = result.notification.payload.additionalData;
        PushResponse push = null;
        if (data != null) {
            try {
                push = App.getGson().fromJson(data.toString(), PushResponse.class);
            } catch (JsonSyntaxException e) {
                Logger.logMessage("push data:" + e.getMessage());
            }
        }

        SharedPreferencesUtil prefs = new SharedPreferencesUtil(context);
        if (push != null && push.cashout_image != null) {
            prefs.putString("cashback_image", push.cashout_image);
            prefs.putString("cashback_url", push.cashout_share);
            prefs.putString("cashout_name", push.cashout_name);
            prefs.putString("cashout_coins", push.cashout_coins);
            prefs.putString("cashout_gem", push.cashout_gem);
        }
        if (push != null && push.promote_type != null) {
            prefs.putString("promotion", push.promote_type);
        }

        Intent intent;
        if (ProfileBackend.isLoggedIn()) {
            intent = new Intent(context, ProfileActivity.class);
            if (push != null && push.page != null) {
                intent.putExtra("page", push.page);
            }
            if (push != null && push.link != null) {
                intent.putExtra("other_url", push.link);
            }
        } else {
            intent = new Intent(context, LoginActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
