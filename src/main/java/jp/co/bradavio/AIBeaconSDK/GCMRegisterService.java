/*
 * Runs on the IntentService worker thread, so the blocking network call stays off the UI thread.
 * It requests a GCM registration id for the sender id held by the shared AIBeaconManager, then
 * passes that id to the manager's registerDevice. An IOException is only logged, so no id is sent
 * and nothing here retries.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * GCMの登録IDを取得し、AIBeaconManager.registerDevice(String) でサーバーへ登録するサービス
 */
public class GCMRegisterService extends IntentService {

    private static final String TAG = GCMRegisterService.class.getSimpleName();

    public GCMRegisterService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        AIBeaconManager manager = AIBeaconManager.sharedInstance();

        try {

            // GCMの登録ID取得（通信するのでワーカースレッドで）
            String registrationId = GoogleCloudMessaging.getInstance(this).register(manager.getGCMSenderId());
            AIDefines.logD(TAG + "#onHandleIntent: registrationId = " + registrationId);

            // Reached only when register returned an id without throwing.
            manager.registerDevice(registrationId);

        } catch (IOException e) {

            AIDefines.logW(TAG + "#onHandleIntent: GCM registration failed: " + e.getMessage());

        }

    }

}
