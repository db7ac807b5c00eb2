/*
 * A started service that calls AIBeaconManager.restore with the application context and starts
 * Wi-Fi scanning on the manager it returns. It stops that scan when destroyed and does not allow
 * binding.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * AIBeaconManager.init が起動する検索サービス
 * <p>プロセスが再起動された時は保存された情報から AIBeaconManager を復元し、Wi-Fiスキャンを行います。</p>
 */
public class AIBeaconService extends Service {

    private static final String TAG = AIBeaconService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        AIDefines.logD(TAG + "#onStartCommand");

        AIBeaconManager.restore(getApplicationContext()).startWifiScan();

        // START_STICKY asks the system to recreate the service after its process is killed. The
        // redelivered intent may then be null, but this method never reads it.
        return START_STICKY;

    }

    @Override
    public void onDestroy() {

        AIDefines.logD(TAG + "#onDestroy");

        AIBeaconManager.sharedInstance().stopWifiScan();
        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
