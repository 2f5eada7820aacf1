/*
 * Carries the outcome of an Http request: a null error means success, and the payload or url holds
 * what came back. getMessage returns the url when one is set, otherwise a localized text for the
 * error.
 */
package torvito.core;

import android.os.Bundle;

import moo.locker.util.ResourcesUtil;

import com.moo.booster.thor.R;

public class Result {
    private Error error;
    private Object payload;
    private String url;
    private Bundle extras;

    /**
     * NETWORK, OFFLINE and DATA map to string resources; any other value gives an empty string.
     */
    public static String getErrorMessage(Error error) {
        switch (error) {
            case NETWORK:
                return ResourcesUtil.getString(R.string.connection_problem);
            case OFFLINE:
                return ResourcesUtil.getString(R.string.no_internet_connection);
            case DATA:
                return ResourcesUtil.getString(R.string.data_problem);
            default:
                return "";
        }
    }

    public Object getPayload() {
        return payload;
    }

    public Result(Error error, Object payload, Bundle extras) {
        this.error = error;
        this.payload = payload;
        // Extras are never null after construction.
        if (extras == null) {
            extras = new Bundle();
        }
        this.extras = extras;
    }

    /**
     * Routes payload by type: a Bundle becomes extras, and a String with a non-null error becomes
     * url, which getMessage then returns. Anything else, including a String on success, becomes
     * the payload.
     */
    public Result(Error error, Object payload) {
        this(error, null, null);
        if (payload instanceof Bundle) {
            extras = (Bundle) payload;
        } else if (error != null && payload instanceof String) {
            url = (String) payload;
        } else {
            this.payload = payload;
        }
    }

    public Result(Error error) {
        this(error, null, null);
    }

    public Error getError() {
        return error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public String getMessage() {
        if (url != null) {
            return url;
        } else {
            return Result.getErrorMessage(error);
        }
    }
}
