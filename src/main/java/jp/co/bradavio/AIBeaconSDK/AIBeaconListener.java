package jp.co.bradavio.AIBeaconSDK;

import java.util.HashMap;

/**
 * ホストアプリが実装する AIBeaconManager のイベント通知（UIスレッドで呼ばれる）
 */
public interface AIBeaconListener {

    /**
     * ビーコンの領域に入った
     * @param data proximityUUID, major, minor, unitId, proximity, lastProximity, accuracy, rssi, enteredTime, exitedTime, stayedTime
     */
    void enterRegion(HashMap<String, Object> data);

    /**
     * ビーコンの領域から出た
     * @param data unitId, proximity, rssi
     */
    void exitRegion(HashMap<String, Object> data);

    /**
     * 計測間隔ごとの検出結果
     * @param data beacons（検出中のビーコン一覧）
     */
    void ranging(HashMap<String, Object> data);

    void registerDeviceSucceeded();

    void registerDeviceFailed(String message);

}
