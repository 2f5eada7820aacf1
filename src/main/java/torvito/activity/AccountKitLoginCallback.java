/*
 * Receives the result of an Account Kit account lookup and turns it into a backend login through
 * LoginActivity. On failure it reports the error to analytics and shows a red snackbar. On success
 * it builds the same identity bundle keys that LoginActivity uses elsewhere. It stores that bundle
 * as the activity's userInfo and queues the "login_backend.login" task, whose result comes back in
 * LoginActivity.onTaskCompleted.
 */
package torvito.activity;

import android.os.Bundle;

import torvito.core.Analytics;
import torvito.util.Utils;

import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.PhoneNumber;
import com.moo.booster.thor.R;

/**
 * Holds the access token given at construction so it can be forwarded with the account fields once
 * the lookup succeeds.
 */
class AccountKitLoginCallback implements AccountKitCallback<Account> {
    final LoginActivity activity;
    final String accessToken;

    AccountKitLoginCallback(LoginActivity activity, String accessToken) {
        this.activity = activity;
        this.accessToken = accessToken;
    }

    @Override
    public void onError(final AccountKitError error) {
        Analytics.sendErrorEvent("Log", "account_kit_error_getAccountInformation", error.getUserFacingMessage());
        Utils.showSnackbarWithColor("Account Kit:" + error.getUserFacingMessage(), activity, R.color.red);
    }

    @Override
    public void onSuccess(final Account account) {
        String id = account.getId();

        PhoneNumber phoneNumber = account.getPhoneNumber();
        String phoneNumberStr = phoneNumber.getRawPhoneNumber();
        String emailAddress = account.getEmail();

        Bundle bundle = new Bundle();
        bundle.putString("from", "accountkit");
        bundle.putString("id", id);
        // The raw phone number fills both "name" and "phone_number". A non-null "phone_number"
        // later makes onTaskCompleted send an email-prompted user to registration instead of a
        // repeated login.
        bundle.putString("name", phoneNumberStr);
        bundle.putString("phone_number", phoneNumberStr);
        // The email is added only when it is non-empty, so registerUser sees a missing email
        // rather than a blank one.
        if (emailAddress != null && !emailAddress.isEmpty()) {
            bundle.putString("email", emailAddress);
        }
        bundle.putString("access_token", accessToken);

        // The bundle is assigned to the activity before the task is queued, because the follow-up
        // steps (email dialog, registerUser) read activity.userInfo rather than the task's own
        // bundle.
        activity.userInfo = bundle;
        activity.showProgress();
        activity.backgroundWorker.replaceTask("login_backend.login", activity.userInfo, activity);
    }
}
