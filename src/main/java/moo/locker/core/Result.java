/*
 * Carries the outcome of a background or HTTP call: an Error, or null on success, plus a result
 * object, an optional error message and an argument Bundle that is never null. Callers check
 * isSuccess, then read getResult or getErrorMessage, which falls back to a localized text for the
 * error kind.
 */
package moo.locker.core;

import android.os.Bundle;

import moo.locker.util.ResourcesUtil;

public class Result {

    private Error mError;
    private String mErrorMessage;
    private Object mResult;
    private Bundle mArgs;

    private int mErrorId;

    public Result(Error error) {
        this(error, null, null);
    }

    /**
     * Sorts the second argument by type. A Bundle becomes the args, a String with a non-null error
     * becomes the message, and anything else becomes the result. So Result(NETWORK, "timeout")
     * reports "timeout", while Result(null, "{}") returns "{}" from getResult.
     */
    public Result(Error error, Object result) {
        this(error, null, null);

        if (result instanceof Bundle) {
            mArgs = (Bundle) result;
        } else if (error != null && result instanceof String) {
            mErrorMessage = (String) result;
        } else {
            mResult = result;
        }
    }

    public Result(Error error, Object result, Bundle args) {
        mError = error;
        mResult = result;
        mArgs = args == null ? new Bundle() : args;
    }

    /**
     * Error values other than NETWORK, DATA and OFFLINE map to an empty string.
     */
    public static String getErrorMessage(Error error) {
        String message = "";

        switch (error) {
            case NETWORK:
                message = ResourcesUtil.getString(common.R.string.connection_problem);
                break;
            case DATA:
                message = ResourcesUtil.getString(common.R.string.data_problem);
                break;
            case OFFLINE:
                message = ResourcesUtil.getString(common.R.string.no_internet_connection);
                break;
        }

        return message;
    }

    public Bundle getArgs() {
        return mArgs;
    }

    public Error getError() {
        return mError;
    }

    public Object getResult() {
        return mResult;
    }

    public boolean isSuccess() {
        return mError == null;
    }

    public void setErrorMessage(String message) {
        mErrorMessage = message;
    }

    public String getErrorMessage() {
        if (mErrorMessage != null) {
            return mErrorMessage;
        }

        return getErrorMessage(mError);
    }
}
