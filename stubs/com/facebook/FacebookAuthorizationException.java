// Stand-in for Facebook Login's authorization error (sign-in is replaced by a stand-in here).
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
