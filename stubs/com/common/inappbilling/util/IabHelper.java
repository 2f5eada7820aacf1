// Stand-in for the Google Play in-app billing helper (billing service).
package com.common.inappbilling.util;

public class IabHelper {
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
