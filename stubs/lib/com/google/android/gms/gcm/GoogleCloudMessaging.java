/*
 * Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms:play-services-gcm), which can't be
 * had here (and Google has shut GCM down). Only register(String...) is here: it issues a registration id for this app
 * install and these sender ids, kept in the app's preferences so repeated calls return the same id, as the real one does.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public synchronized String register(String... senderIds) throws IOException {
        String senders = TextUtils.join(",", senderIds);
        if (senders.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        SharedPreferences preferences = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
        String key = "registrationId." + senders;
        String registrationId = preferences.getString(key, null);
        if (registrationId == null) {
            registrationId = "APA91b" + UUID.randomUUID().toString().replace("-", "") + ":" + context.getPackageName();
            preferences.edit().putString(key, registrationId).commit();
        }
        return registrationId;
    }
}
