// Stand-in for Facebook Account Kit (phone sign-in service, shut down).
package com.facebook.accountkit;

public class AccountKitError {
    private final String userFacingMessage;

    AccountKitError(String userFacingMessage) {
        this.userFacingMessage = userFacingMessage;
    }

    public String getUserFacingMessage() {
        return userFacingMessage;
    }
}
