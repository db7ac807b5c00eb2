/*
 * Stand-in for Google Play billing (the TrivialDrive sample's com.android.trivialdrivesample.util, not available).
 * Setup succeeds, the inventory holds no purchase, consuming succeeds, and a purchase flow answers unpaid: the user
 * cancelled (-1005) with no Purchase. Only a test's own call, payNextPurchaseForTest(), makes the next purchase flow
 * answer paid, with a Purchase for the sku and developer payload it was given; billingUnavailableForTest() makes the
 * next setup fail, as on a device without Google Play.
 * Like the real helper's asynchronous calls, each listener is called later, on the main thread.
 */
package com.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class IabHelper {

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int IABHELPER_USER_CANCELLED = -1005;

    private static boolean payNext = false;
    private static boolean unavailableNext = false;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mRequestCode = -1;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /* the key that Google Play's signatures would be checked with; the stand-in's purchases are not signed by Google */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    /** For tests only: the next purchase flow answers paid (once). */
    public static void payNextPurchaseForTest() {
        payNext = true;
    }

    /** For tests only: the next setup finds billing unavailable (once). */
    public static void billingUnavailableForTest() {
        unavailableNext = true;
    }

    /**
     * A second call sets up again, unlike the TrivialDrive helper, which throws
     * IllegalStateException when it is already set up.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        final IabResult result = unavailableNext
                ? new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.")
                : new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        unavailableNext = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                        new Inventory());
            }
        });
    }

    /**
     * Answers without checking that setup finished, and act is ignored. The TrivialDrive helper
     * throws IllegalStateException before setup and calls the listener only from
     * handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        mRequestCode = requestCode;
        final IabResult result;
        Purchase purchase = null;
        if (payNext) {
            payNext = false;
            try {
                purchase = newPurchase(sku, extraData);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        } else {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        }
        final Purchase info = purchase;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, info);
            }
        });
    }

    /* the stand-in's purchase flow opens no Google Play screen; a result for its request code is its own */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == mRequestCode;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase,
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }

    /* ends the helper: listeners not yet called are dropped */
    public void dispose() {
        mHandler.removeCallbacksAndMessages(null);
    }

    private Purchase newPurchase(String sku, String payload) throws JSONException {
        long now = System.currentTimeMillis();
        String json = new JSONObject()
                .put("orderId", "GPA.STANDIN-" + now)
                .put("packageName", mContext.getPackageName())
                .put("productId", sku)
                .put("purchaseTime", now)
                .put("purchaseState", 0)
                .put("developerPayload", payload)
                .put("purchaseToken", UUID.randomUUID().toString())
                .toString();
        return new Purchase(json, signature(json));
    }

    /* not Google's RSA signature (its private key can't be had): the Base64 of the JSON's SHA-1 */
    private static String signature(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
