// Stand-in for Facebook Login's callback interface (sign-in is replaced by a stand-in here).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
