/*
 * Pairs a numeric error code with a message; toString renders code 3 with message "No fill" as
 * "[3] No fill".
 */
package com.torvito;

public class AdErrorCode {

  private int mErrorCode = -1;
  private String mErrorMsg = "";

  public AdErrorCode(int errorCode, String errorMsg) {
    mErrorCode = errorCode;
    mErrorMsg = errorMsg;
  }

  public int getErrorCode() {
    return mErrorCode;
  }

  public String getErrorMessage() {
    return mErrorMsg;
  }

  @Override
  public String toString() {
    return "[" + mErrorCode + "] " + mErrorMsg;
  }
}
