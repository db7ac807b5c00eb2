/*
 * Stand-in for Google Play billing (the TrivialDrive sample's com.android.trivialdrivesample.util, not available):
 * a purchase, read from its original JSON (orderId, packageName, productId, purchaseTime, purchaseState,
 * developerPayload, purchaseToken) with the signature string that comes with it.
 */
package com.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String mSku;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:inapp):" + mOriginalJson;
    }
}
