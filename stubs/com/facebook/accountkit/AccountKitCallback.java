// Stand-in for Facebook Account Kit (phone sign-in service, shut down).
package com.facebook.accountkit;

public interface AccountKitCallback<T> {
    void onSuccess(T result);

    void onError(AccountKitError error);
}
