/*
 * Stand-in for Google Play billing (the TrivialDrive sample's com.android.trivialdrivesample.util, not available):
 * the result of a billing call, a response code (0 = OK, -1005 = cancelled by the user) and a message.
 */
package com.android.trivialdrivesample.util;

public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
