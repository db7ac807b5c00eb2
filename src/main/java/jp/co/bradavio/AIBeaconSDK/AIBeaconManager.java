/*
 * Runs one process-wide singleton that holds the SDK settings and does several jobs: it fetches
 * and stores the beacon UUID, tracks BLE beacons, registers the device for push, shows rich
 * notifications, and runs ad and Wi-Fi timers. init must run first, or restore, which rebuilds
 * init's arguments from SharedPreferences; it sets context, which isInitialized tests and most
 * other methods rely on. Scan callbacks feed bleScanResult, which parses iBeacon frames into
 * insideBeacons, managementUnits and exitCountUp. A timer calls aiBeaconDetection on the same lock
 * to age beacons out, and both report to the listener through a Handler and to the server through
 * AIBeaconAPI. Settings that must survive a service restart are written to the default
 * SharedPreferences as they are set.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Wi-Fi、AIBeacon の検出、プッシュ通知、アクティブユーザ数監視を行う高機能コレクション。
 * <p>Wi-Fi、AIBeacon の検出、リッチプッシュ通知、アクティブユーザ数監視を行います。</p>
 */
public class AIBeaconManager {

    // region Variables
    //---------------------------------------------------------------------------------------
    // Variables
    //---------------------------------------------------------------------------------------

    private static final String TAG = AIBeaconManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads; init and restore only fill in its fields, and
     * isInitialized reports whether that has happened.
     */
    private static AIBeaconManager instance = new AIBeaconManager();
    /**
     * Fires aiBeaconDetection every rangingInterval seconds while detection runs; set back to null
     * when detection stops.
     */
    private Timer aiBeaconDetectionTimer;
    /**
     * Scan callback for API levels below 21, used with BluetoothAdapter.startLeScan; the same
     * object must be handed to stopLeScan to end that scan.
     */
    private BluetoothAdapter.LeScanCallback bleLeScanCallback;
    /**
     * Scan callback for API level 21 and above, used with BluetoothLeScanner; stopBleScan passes
     * this same instance to stopScan.
     */
    private ScanCallback bleScanCallback;
    private ScanSettings bleScanSettings;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private BluetoothManager bluetoothManager;
    /**
     * Set only by init; a non-null value is all isInitialized checks, so it must not be reset to
     * null while the SDK is in use.
     */
    private Context context = null;
    /**
     * Per unitId count of timer ticks since that beacon was last heard; bleScanResult resets it to
     * 0 on each hit and aiBeaconDetection adds 1 per tick.
     */
    private Map<String, Integer> exitCountUp;
    private String gcmSenderId = "";
    /**
     * Created in init on the calling thread, so every listener callback posted through it runs on
     * that thread's looper, not on the scan or timer thread.
     */
    private Handler handler;
    /**
     * Beacons currently treated as in range, one raw HashMap each with keys such as unitId, major,
     * proximity, lastProximity, rssi, enteredTime and stayedTime. Scan callbacks and the timer
     * both touch it, and they do so only inside synchronized methods.
     */
    private ArrayList<HashMap> insideBeacons;
    private AIBeaconListener listener = null;
    /**
     * unitIds (major hex followed by minor hex) seen and not yet exited; membership decides
     * whether a scan hit is a new entry or an update of an existing one.
     */
    private ArrayList<String> managementUnits;
    private Timer requestAdTimer;
    private Intent serviceIntent = null;
    private String userAgent;
    /**
     * Non-null only while the Wi-Fi scan timer runs; startWifiScan and stopWifiScan use it as
     * their started flag.
     */
    private Timer wifiScanTimer = null;
    /**
     * Period of the Wi-Fi scan timer in milliseconds.
     */
    private long wifiScanTimerInterval = 10000L;
    /**
     * Major values that count as this group's beacons, built by genMajorPatterns; only beacons
     * whose major is in this list reach enterRegion, ranging and exitRegion.
     */
    private ArrayList<Integer> mMajorPatterns = null;
    /**
     * Guards startAiBeaconDetection and stopAiBeaconDetection against a double start or stop.
     */
    private boolean startedAIBeaconDetection = false;
    /**
     * Persisted by setNotificationSmallIconId and read back by restore.
     */
    int notificationSmallIconId = 0;
    /**
     * Fully qualified class name passed to Class.forName by showNotificationDialog; empty means
     * the notification is shown without opening an app activity first.
     */
    String notificationOpenActivityName = "";

    /**
     * rangingイベントでの計測間隔
     */
    public double rangingInterval = 1.0;

    /**
     * AppID
     */
    private String appId = "";

    /**
     * GroupID
     */
    private String groupId = "";

    /**
     * APIKey
     */
    private String apiKey = "";

    /**
     * Left empty, so the scan on API level 21 and above reports every advertiser and bleScanResult
     * does all filtering.
     */
    private List<ScanFilter> bleScanFilters = new ArrayList<>();

    //AIBeacon UUID用
    private String aibeaconUUID = "";

    //広告SDK用
    /**
     * MediaID
     */
    public String adMediaId = "";
    /**
     * Target for ad HTML from requestAd; while null, fetched ads are dropped.
     */
    private AIAdView adView = null;
    /**
     * True while requestAdTimer is scheduled.
     */
    private boolean startedRequestAdSchedule = false;

    /**
     * Set to true by registerDevice(String) once registration is either skipped as unchanged or
     * answered by the server.
     */
    private boolean pushNotificationEnabled = false;

    // endregion
    //---------------------------------------------------------------------------------------

    // region Constructor
    //---------------------------------------------------------------------------------------
    // Constructor
    //---------------------------------------------------------------------------------------

    /**
     * Constructor.
     */
    private AIBeaconManager() {

        // 標準Constructor
        // Constructor of default.

        AIDefines.logD(TAG + "#constructor");

    }

    // endregion
    //---------------------------------------------------------------------------------------

    // region Utility
    //---------------------------------------------------------------------------------------
    // Utility
    //---------------------------------------------------------------------------------------

    /**
     * アクティブユーザ数監視情報を送信します。
     */
    private void activeUserMonitoring() {

        // Calls the active-user API at most once per 604800 seconds (7 days), measured from the
        // last successful call stored in SharedPreferences. A failed call stores nothing, so the
        // next registerDevice tries again. Example: a last success at 1000 gives a next allowed
        // time of 605800; a call at 605799 is skipped, and one at 605800 is sent.
        AIDefines.logD(TAG + "#activeUserMonitoring");

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // 最終リクエスト日時を取得
        long lastRequestTime = preferences.getLong("LastRequestTimeOfActiveUserMonitoringApi", 0);
        AIDefines.logD(TAG + "#activeUserMonitoring: lastRequestTime = " + lastRequestTime);

        // リクエスト日時取得
        final long requestTime = AIUtils.getUnixTime();
        AIDefines.logD(TAG + "#activeUserMonitoring: requestTime = " + requestTime);

        // 次回利用可能な日時を計算
        // 60 [sec] * 60 [min] * 24 [hour] * 7 [day] = 604800
        long nextRequestTime = lastRequestTime + 604800;
        AIDefines.logD(TAG + "#activeUserMonitoring: nextRequestTime = " + nextRequestTime);

        // API利用間隔（7日以上か）でAPIコールを制御
        if (requestTime < nextRequestTime) {

            // 待ってね
            AIDefines.logW(TAG + "#activeUserMonitoring: wait for next time (" +
                    (nextRequestTime - requestTime) + ")");

        } else {

            // 通信して
            AIBeaconAPI.activeUserMonitoringApi(new AICallbackReturnBoolean() {

                @Override
                public void callback(boolean result) {

                    AIDefines.logD(TAG + "#activeUserMonitoring: result = " + result);

                    // Only a true result records requestTime. That is the time taken before the
                    // request was sent, not when the reply arrived.
                    if (result) {

                        // リクエスト時刻保存
                        preferences.edit()
                                .putLong("LastRequestTimeOfActiveUserMonitoringApi", requestTime)
                                .commit();

                    } else {

                        // リクエスト失敗は、リクエスト時刻は残しておかない

                    }

                }

            });

        }

    }

    /**
     * 一定間隔で実行される検出結果の反映処理（検出コールバックと同時に走らないよう同期）
     */
    private synchronized void aiBeaconDetection() {

        // Runs once per timer tick; with nothing in range it posts no ranging event at all.
        if (insideBeacons.size() > 0) {

            // Collects this tick's remaining beacons whose major is in mMajorPatterns; it is
            // handed to the listener as the beacons list.
            final ArrayList<HashMap> beacons = new ArrayList<>();

            // size is kept in a local and decremented together with i on removal, because remove
            // shifts every later entry down one index.
            int size = insideBeacons.size();

            for (int i = 0; i < size; i++) {

                //取得結果を個別に取り出す
                final HashMap beacon = insideBeacons.get(i);

                //Beaconの識別情報値を取得・生成
                int major = AIUtils.objectToInt(beacon.get("major"), -1);

                //IDとしてUnitIDの値を取得
                final String unitId = AIUtils.objectToString(beacon.get("unitId"), "");

                //対象Beaconの飛ばなかった回数を集計
                int existCount = AIUtils.objectToInt(exitCountUp.get(unitId), 0);

                //Beaconの電波飛ばなかった回数のチェック用変数をrangingの間隔とEntering/Leavingを検知する秒数で作成
                int exitcountBase = (int)Math.floor(5 / this.rangingInterval);

                //取得したBeaconが自社のmajorPatternか判定
                boolean ispattern = mMajorPatterns.contains(new Integer(major));

                // A beacon exits after floor(5 / rangingInterval) ticks without a hit, about five
                // seconds. With rangingInterval 1.0 the threshold is 5; with 0.5 it is 10. A
                // rangingInterval above 5 makes the threshold 0, so any counted beacon exits on
                // its next tick.
                if (existCount >= exitcountBase){

                    //Beaconの電波飛ばなかった回数が規定回数を超えたかのチェック
                    //5秒したゾ

                    //対象Beaconを取得結果リストから除外
                    insideBeacons.remove(i);

                    //自アプリ・自社のBeacon管理対象のUnitIDリストから除外
                    managementUnits.remove(unitId);

                    //Exit情報をサーバへ送信
                    AIBeaconAPI.sendContactInfoApi(new HashMap<String, Object>() {{
                        // The exit report sends the last proximity, rssi and stayedTime stored by
                        // bleScanResult, not values measured now.
                        put("unitId", unitId);
                        put("proximity", AIUtils.objectToInt(beacon.get("proximity"), 0));
                        put("rssi", AIUtils.objectToInt(beacon.get("rssi"), 0));
                        //提案サービス用に滞在時間を送信
                        put("stayedTime", AIUtils.objectToLong(beacon.get("stayedTime"), 0));
                    }}, null);

                    //自社のBeaconに関してだけ、exitRegionが通知イベントを送る
                    if (ispattern) {

                        //exitRegionを実装クラスへ通知
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // exitRegion receives only the unitId, with proximity and rssi set
                                // to 0.
                                HashMap<String, Object> data = new HashMap<>();
                                data.put("unitId", unitId);
                                data.put("proximity", 0);
                                data.put("rssi", 0);

                                if (listener != null)
                                    listener.exitRegion(data);

                            }
                        });
                    }

                    //配列から要素を削除しているので、配列数の要素も調整をとる
                    size--;
                    // Stepping i back makes the next iteration read the element that moved into
                    // the removed slot.
                    --i;

                } else {

                    //一旦、exitとみなされる飛ばなかった回数をインクリメント
                    exitCountUp.put(unitId, existCount+1);

                    // Every remaining beacon has its missed-tick count raised, but only pattern
                    // matches go into the ranging list.
                    if (ispattern){

                        //自社Beaconのみ、rangingの通知イベントを上げるため、beaconsへ追加
                        beacons.add(beacon);

                    }

                }

            }

            //rangingを実装クラスへ通知
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The list built on the timer thread is handed as is to the handler thread; it
                    // may be empty when every beacon in range is foreign or has just exited.
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("beacons", beacons);

                    if (listener != null)
                        listener.ranging(data);

                }
            });

        }

    }

    /**
     * BLEアンテナの検出実行時に呼び出される実装
     * @param device 検出したデバイス
     * @param rssi 受信信号強度
     * @param rawdata スキャンレコードの生データ
     */
    private synchronized void bleScanResult(BluetoothDevice device, int rssi, byte[] rawdata) {

        // Parses one advertisement as an iBeacon frame whose prefix starts at byte 5 of the scan
        // record; only frames whose UUID equals aibeaconUUID are tracked. A first hit of a unitId
        // adds it to insideBeacons and managementUnits, reports it to the server and, for pattern
        // majors, posts enterRegion. Later hits update the stored proximity, rssi and stayedTime,
        // and report only when the proximity level changes. Each accepted hit resets that beacon's
        // missed-tick count.
        final String FUNCNAME = TAG + "#bleScanResult";

        byte[] data = rawdata;
        int startByte = 5;

        //iBeaconのビーコンか判定
        boolean patternFound = false;
        // Bytes 5 to 8 must be the iBeacon prefix 0x4C 0x00 0x02 0x15; any mismatch leaves
        // patternFound false and the record is ignored.
        if (data[startByte] != 0x4c) {

            //iBeaconのフレーム以外

        } else if (data[startByte + 1] != 0x00) {

            //iBeaconのフレーム以外

        } else if (data[startByte + 2] != 0x02) {

            //iBeaconのフレーム以外

        } else if (data[startByte + 3] != 0x15) {

            //iBeaconのフレーム以外

        } else {

            //iBeacon検出時の処理

            //パターン検出状態にする。
            patternFound = true;

        }

        // The highest index read below is 29 (startByte + 24). UUID bytes at indexes 9 to 24 are
        // formatted as 8-4-4-4-12 hex groups, so aibeaconUUID must match that grouping and the
        // letter case int2twoDigitHex produces. Major and minor are big-endian 16-bit values at
        // indexes 25-26 and 27-28.
        if (data.length > 30 && patternFound){

            //UUID（iBeacon用コード＋AIBeacon用UUID）を取得
            String uuid = AIUtils.int2twoDigitHex(data[startByte + 4] & 0xFF) + AIUtils.int2twoDigitHex(data[startByte + 5] & 0xFF) + AIUtils.int2twoDigitHex(data[startByte + 6] & 0xFF) + AIUtils.int2twoDigitHex(data[startByte + 7] & 0xFF) + "-"
                    + AIUtils.int2twoDigitHex(data[startByte + 8] & 0xFF) + AIUtils.int2twoDigitHex(data[startByte + 9] & 0xFF) + "-"
                    + AIUtils.int2twoDigitHex(data[startByte + 10] & 0xFF) + AIUtils.int2twoDigitHex(data[startByte + 11] & 0xFF) + "-"
                    + AIUtils.int2twoDigitHex(data[startByte + 12] & 0xFF) + AIUtils.int2twoDigitHex(data[startByte + 13] & 0xFF) + "-"
                    + AIUtils.int2twoDigitHex(data[startByte + 14] & 0xFF) + AIUtils.int2twoDigitHex(data[startByte + 15] & 0xFF)
                    + AIUtils.int2twoDigitHex(data[startByte + 16] & 0xFF) + AIUtils.int2twoDigitHex(data[startByte + 17] & 0xFF)
                    + AIUtils.int2twoDigitHex(data[startByte + 18] & 0xFF) + AIUtils.int2twoDigitHex(data[startByte + 19] & 0xFF);

            //AIBeacon用UUIDのパターンと合致するか判定
            if (uuid.equals(this.aibeaconUUID)) {

                //UUIDのパターンが合致（"AIBeacon"というビーコンであることの識別できた）

                //Major値を取得（取得したデータは2進数）
                int intmajorValue = ((data[startByte + 20] & 0xFF) << 8) | (data[startByte + 21] & 0xFF);

                //Major値を取得（取得したデータは16進数）
                String major = AIUtils.int2twoDigitHex(data[startByte + 20] & 0xFF) + AIUtils.int2twoDigitHex(data[startByte + 21] & 0xFF);

                //Minor値を取得（取得したデータは2進数）
                int intminorValue = ((data[startByte + 22] & 0xFF) << 8) | (data[startByte + 23] & 0xFF);

                //Minor値を取得（取得したデータは16進数）
                String minor = AIUtils.int2twoDigitHex(data[startByte + 22] & 0xFF) + AIUtils.int2twoDigitHex(data[startByte + 23] & 0xFF);

                //取得したBeaconが自社のmajorPatternか判定
                boolean ispattern = mMajorPatterns.contains(new Integer(intmajorValue));

                //対象Beaconとの距離レベルの計算
                int proximity = 0;
                // The measured-power byte is read unsigned and then 256 is subtracted, which for
                // bytes 0x80 and above gives its signed dBm value. Distance is 10^((txPower -
                // rssi) / 20). Example: txPower -59 and rssi -65 give 10^0.3, about 1.995, which
                // is under 2, so proximity is 2.
                double power = (double) (((data[startByte + 24] & 0xFF) - 256 - rssi)) / 20;
                double distance = Math.pow(10, power);
                // Levels: below 1 gives 1, from 1 up to 2 gives 2, 2 and over gives 3. Example
                // with txPower -59: rssi -55 gives 10^-0.2, about 0.63, level 1; rssi -70 gives
                // 10^0.55, about 3.5, level 3.
                if (distance > 0 && distance < 1) {
                    proximity = 1;
                } else if (distance < 2) {
                    proximity = 2;
                } else if (distance >= 2) {
                    proximity = 3;
                }
                // Copied to a final local so the anonymous HashMap initializers below can capture
                // it. unitId is the four hex digits of major followed by the four of minor; for
                // example major 0x0061 and minor 0x0002 give 00610002.
                final int currentProximity = proximity;

                //対象Beaconの識別子として、Major値とMinor値を連結した16進数で生成
                final String unitId = major + minor;

                //過去取得、もしくは取得済みのBeaconか判定（管理対象のBeacon or 過去取得Beacon）
                boolean contains = managementUnits.contains(unitId);

                //新しく取得したBeaconか判定
                if (contains) {

                    //過去取得済みのBeacon
                    for (int i = 0; i < insideBeacons.size(); i++) {

                        //取得済みBeaconリストから対象Beaconだけ取得
                        HashMap beacon = insideBeacons.get(i);
                        // Linear search by unitId; entries whose unitId is not a String are
                        // skipped.
                        Object unitIdBeacon = beacon.get("unitId");
                        if (unitIdBeacon instanceof String) {

                            //既に同じ識別子のBeacon取得履歴があるか判定
                            if (unitId.equals(unitIdBeacon)) {

                                //Beaconの距離感を前回値、及び今回値に分けて取得
                                int lastProximity = AIUtils.objectToInt(beacon.get("proximity"), 0);
                                // A stored proximity of 0 falls back to the earlier level kept in
                                // lastProximity.
                                if (lastProximity == 0) {
                                    lastProximity = AIUtils.objectToInt(beacon.get("lastProximity"), 0);
                                }

                                //現在のUNIX時間を取得
                                long now = AIUtils.getUnixTime();

                                //Event発生時からの経過時間秒数（滞在時間）を取得
                                long start = AIUtils.objectToLong(beacon.get("enteredTime"), 0);
                                long detla = 0;
                                // stayedTime stays 0 when either time is missing or not positive;
                                // otherwise it is now minus enteredTime in getUnixTime units, for
                                // example entered 100 and now 130 give 30.
                                if (now > 0 && start > 0) {
                                    detla = now - start;
                                }

                                //新しいBeacon情報を取得済みのBeaconリスト情報へ反映
                                beacon.put("proximity", new Integer(proximity));
                                beacon.put("lastProximity", new Integer(lastProximity));
                                beacon.put("accuracy", new Double(0));
                                beacon.put("rssi", new Integer(rssi));
                                beacon.put("stayedTime", new Long(detla));
                                // beacon is the same object already held at index i, so this set
                                // writes the slot back with itself.
                                insideBeacons.set(i, beacon);

                                //滞在時間を送信
                                final long stayedTime = detla;

                                //Beaconのアクセス状態が変わったかで文字列出力
                                if (lastProximity != 0 && proximity != 0 && lastProximity != proximity) {

                                    // A lower level means nearer, so a change from 3 to 2 logs
                                    // approaching and a change from 1 to 3 logs departing.
                                    if (lastProximity > proximity) {

                                        //Beacon近づいている
                                        AIDefines.logD(FUNCNAME + ": approaching ...");

                                    } else if (lastProximity < proximity) {

                                        //Beacon遠ざかっている
                                        AIDefines.logD(FUNCNAME + ": departing ...");

                                    }

                                    AIDefines.logD(FUNCNAME + ": unitId = " + unitIdBeacon + ", " + lastProximity + " -> " + proximity + ", rssi = " + rssi);

                                    //サーバーへ送信
                                    AIBeaconAPI.sendContactInfoApi(new HashMap<String, Object>() {{
                                        put("unitId", unitId);
                                        put("proximity", currentProximity);
                                        put("rssi", rssi);
                                        //提案サービス用に滞在時間を送信
                                        put("stayedTime", new Long(stayedTime));
                                    }}, null);
                                }

                                // A unitId is added to insideBeacons only when it is absent from
                                // managementUnits, so the search can stop at the first match.
                                break;


                            }
                        }
                    }
                } else {

                    //新しく取得した（アプリ実行中に）Beacon

                    //取得したBeacon情報を配列にセットする
                    final HashMap beaconData = new HashMap();
                    // A new entry starts with lastProximity, exitedTime and stayedTime at 0;
                    // enteredTime is the base for every later stayedTime.
                    beaconData.put("proximityUUID", uuid);
                    beaconData.put("major", new Integer(intmajorValue));
                    beaconData.put("minor", new Integer(intminorValue));
                    beaconData.put("unitId", unitId);
                    beaconData.put("proximity", new Integer(proximity));
                    beaconData.put("lastProximity", new Integer(0));
                    beaconData.put("accuracy", new Double(0));
                    beaconData.put("rssi", new Integer(rssi));
                    beaconData.put("enteredTime", new Long(AIUtils.getUnixTime()));
                    beaconData.put("exitedTime", new Long(0));
                    beaconData.put("stayedTime", new Long(0));

                    //取得済みBeaconリスト情報に追加
                    insideBeacons.add(beaconData);

                    //管理対象のBeaconリストにunitIdを登録
                    managementUnits.add(unitId);

                    //サーバーに送信
                    AIBeaconAPI.sendContactInfoApi(new HashMap<String, Object>() {{
                        put("unitId", unitId);
                        put("proximity", currentProximity);
                        put("rssi", rssi);
                        //提案サービス用に滞在時間を送信
                        put("stayedTime", new Long(0));
                    }}, null);

                    // Every beacon with the matching UUID is reported to the server, but only
                    // majors in mMajorPatterns reach the listener.
                    if (ispattern) {

                        //該当するMajor値リストに対して合致するので、対象Beaconとして決定
                        //enterRegion実装へBeacon検出を通知
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (listener != null) {
                                    listener.enterRegion(beaconData);
                                }

                            }
                        });

                    }

                }

                //飛ばなかった要素を取得するリストの該当ビーコンを飛ぶようにリセット
                exitCountUp.put(unitId, 0);

            }
        }

    }

    /**
     * Major値のパターン一覧を生成します。
     * @return Major値のパターン一覧を返却します（不正な時はNull）
     */
    private ArrayList<Integer> genMajorPatterns() {

        //本関数のログプリフィックス
        final String FUNCNAME = TAG + "#genMajorPatterns";

        //戻り値変数
        ArrayList<Integer> result = null;

        //Group IDから識別番号をセット
        if (AIUtils.isEmpty(groupId)) {

            AIDefines.logE(FUNCNAME + ": groupId is empty");
            return null;

        }

        // -1 is the fallback when groupId cannot be read as a number, and the range check below
        // rejects it.
        int group = AIUtils.objectToInt(this.groupId, -1);

        // Eleven bits of group plus five bits of sequence fit in the 16-bit major: the largest
        // value, 2047 << 5 | 20, is 65524.
        if (group < 0 || group > 2047) {

            AIDefines.logE(FUNCNAME + ": groupId is out of range [0 - 2047] (" + group + ")");
            return null;

        }

        result = new ArrayList<Integer>();

        // The loop yields sequence numbers 1 to 20, so a valid group always produces 20 majors.
        // Example: group 3 gives 96 | 1 through 96 | 20, which is 97 to 116.
        for (short i = 0x1; (i < 0x15) && (i < 0x1F); i++) {

            // Group IDを上位ビット、連番を下位5ビットとしたmajor値
            int major = (group << 5) | i;

            result.add(new Integer(major));

        }

        return result;

    }

    // endregion
    //---------------------------------------------------------------------------------------

    // region Singleton
    //---------------------------------------------------------------------------------------
    // Singleton
    //---------------------------------------------------------------------------------------

    /**
     * シングルトンインスタンスを作成（もしくは再利用）します。
     * <p>インスタンスを作成したり、最初にこのメソッドを呼び出すことによって
     * Wi-Fi、AIBeaconの監視やリッチプッシュ通知を行えるようになります。</p>
     * @param context Contextのアクティビティ
     * @param appId AppID
     * @param groupId GroupID
     * @param apiKey APIKey
     * @return 当クラス。
     */
    public static AIBeaconManager init(Context context, String appId, String groupId, String apiKey) {

        final String FUNCNAME = TAG + "#init";

        // Only the first call, made while context is still null, stores its arguments; later calls
        // return the same instance and ignore their appId, groupId and apiKey.
        final AIBeaconManager target = AIBeaconManager.instance;

        if (AIBeaconManager.isInitialized() == false) {

            AIDefines.logD(FUNCNAME + ": Android API Level = " + Build.VERSION.SDK_INT);
            AIDefines.logD(FUNCNAME + ": context = " + context + ", " + "appId = " + appId + ", " + "groupId = " + groupId + ", " + "apiKey = " + (AIUtils.isEmpty(apiKey) ? "" : "****"));

            // context is assigned first, which makes isInitialized true for the rest of init. The
            // Handler created just below binds to the calling thread's looper, so init must run on
            // a thread that has one, such as the main thread.
            target.context = context;

            target.appId = appId;

            //サービス起動時にGroup IDを保存しておく
            //major値の生成自体はBLEを検知できる場合のみで実行するので、ここではGroup IDを保存しておくだけ
            target.groupId = groupId;

            target.apiKey = apiKey;

            //ハンドラの初期化
            target.handler = new Handler();

            //サービスの再起動用にAppIDを保存
            AIDefines.logD(FUNCNAME + ": save AIBeaconManager info");

            // Saved so restore can repeat this init call after the process or service is restarted
            // without the host calling init.
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString("AIBeaconManager.info.appId", appId)
                    .putString("AIBeaconManager.info.groupId", groupId)
                    .putString("AIBeaconManager.info.apiKey", apiKey)
                    .commit();

            //UserAgent値の取得
            target.userAgent = new WebView(context).getSettings().getUserAgentString();
            AIDefines.logD(FUNCNAME + ": userAgent = " + target.userAgent);

            //検索サービスを一回起動
            startAIBeaconService(context);

            AIDefines.logD(FUNCNAME + ": AIBeaconManager initialization finished");

        } else {

            AIDefines.logD(FUNCNAME + ": AIBeaconManager is initialized");

        }

        AIDefines.logD(FUNCNAME + ": instance = " + target);
        return target;

    }

    private void initAiBeacon() {

        final String FUNCNAME = TAG + "#initAiBeacon";

        // API level 23 (M) and above return here with no BLE setup at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            AIDefines.logW(FUNCNAME + ": workaround: temporarily Android 6.0 or higher is ignored");
            return;

        }

        // Below M this branch only logs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            // Android 5.x 以下の場合
            AIDefines.logD(FUNCNAME + ": Wi-Fi only");

        } else {

            // Android 6.0 以上の場合
            AIDefines.logD(FUNCNAME + ": use iBeacon");

            //Major値の生成
            mMajorPatterns = this.genMajorPatterns();
            AIDefines.logD(FUNCNAME + ": majorPatterns = " + mMajorPatterns);

            // API level 18(Android 4.3)以上か判定
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                // BluetoothManager生成
                this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

                // BluetoothAdapter取得
                this.bluetoothAdapter = this.bluetoothManager.getAdapter();
                // A disabled adapter is only logged; setup continues.
                if (this.bluetoothAdapter.isEnabled() == true) {
                    AIDefines.logI(FUNCNAME + ": Bluetooth is enabled");
                } else {
                    AIDefines.logW(FUNCNAME + ": Bluetooth is disabled");
                }

                // BLE有効化確認
                if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == true) {
                    AIDefines.logI(FUNCNAME + ": BLE available");

                    // API level 21 and above use BluetoothLeScanner with ScanCallback, and older
                    // levels use BluetoothAdapter.LeScanCallback. startBleScan and stopBleScan
                    // branch on the same level check, so they find the matching fields set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // API level 21(Android 5.0)以上か判定

                        AIDefines.logD(FUNCNAME + ": API level 21 Android 5.0+");
                        this.bluetoothLeScanner = this.bluetoothAdapter.getBluetoothLeScanner();
                        AIDefines.logD(FUNCNAME + ": bluetoothLeScanner = " + this.bluetoothLeScanner);
                        // getBluetoothLeScanner returns null while Bluetooth is off; setup ends
                        // here, before the UUID is loaded or detection starts.
                        if (this.bluetoothLeScanner == null) {

                            // BluetoothLeScanner取得失敗
                            AIDefines.logW(FUNCNAME + ": bluetoothLeScanner is null");
                            return;

                        }

                        // BluetoothLeScanner用ScanSettings生成
                        ScanSettings.Builder builder = new ScanSettings.Builder();
                        // Low-latency mode scans at the highest duty cycle the platform offers.
                        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                        this.bleScanSettings = builder.build();

                        // BLEデバイス検出コールバック
                        this.bleScanCallback = new ScanCallback() {

                            @Override
                            public void onScanResult(int callbackType, ScanResult result) {
                                super.onScanResult(callbackType, result);
                                BluetoothDevice device = result.getDevice();
                                int rssi = result.getRssi();
                                // The raw advertisement bytes that bleScanResult indexes from byte
                                // 5.
                                byte[] scanRecord = result.getScanRecord().getBytes();
                                bleScanResult(device, rssi, scanRecord);

                            }

                        };

                    } else {

                        AIDefines.logD(FUNCNAME + ": API level 19 Android 4.4-");

                        // BLEデバイス検出コールバック
                        this.bleLeScanCallback = new BluetoothAdapter.LeScanCallback() {

                            @Override
                            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                                bleScanResult(device, rssi, scanRecord);
                            }

                        };

                    }

                    //暗号化して保存されたUUIDを復号して取得
                    aibeaconUUID = AIUtils.decryptString(PreferenceManager.getDefaultSharedPreferences(context).getString("0120AIBeaconUUIDStore161207", ""), "YOUR_UUID_STORE_KEY");
                    // The stored value is the encrypted string written by updateAIBeaconUUID; it
                    // is trimmed so that whitespace around it cannot spoil the equals check in
                    // bleScanResult.
                    aibeaconUUID = aibeaconUUID.trim();
                    AIDefines.logD(FUNCNAME + ": AIBeacon UUID = " + aibeaconUUID);

                    //AIBeacon検出の間隔ループを開始
                    startAiBeaconDetection();

                } else {
                    AIDefines.logW(FUNCNAME + ": BLE unavailable");
                }

            } else {
                AIDefines.logW(FUNCNAME + ": BLE require API level 18 Android 4.3+ (API level " + Build.VERSION.SDK_INT + ")");
            }

        }

    }

    /**
     * シングルトンインスタンスが既に作成&初期化されているかを示す論理値を取得します。
     * @return 初期化しているか。
     */
    public static boolean isInitialized() {

        // Initialized is judged only by context being non-null, which init sets.
        return (AIBeaconManager.instance.context != null);

    }

    /**
     * Fetches the beacon UUID, stores it through updateAIBeaconUUID and then runs callback. The
     * callback runs whether or not the request succeeded, and a reply without a uuid passes null.
     */
    private void requestGetUUID(final AICallback callback) {

        final String FUNCNAME = TAG + "#requestGetUUID";

        AIBeaconAPI.getUuidApi(new HashMap<String, Object>() {{
        }}, new AICallbackReturnObject() {

            @Override
            public void callback(Object object) {

                final String CALLBACK_FUNCNAME = FUNCNAME + ": AICallbackReturnObject#callback";

                // A reply that is not a HashMap becomes an empty map, so uuid falls back to null.
                HashMap data = AIUtils.objectToHashMap(object, new HashMap());

                boolean result = AIUtils.objectToBoolean(data.get("result"), false);
                String message = AIUtils.objectToString(data.get("message"), "");
                String uuid = AIUtils.objectToString(data.get("uuid"), null);

                // Stored before callback runs, so initAiBeacon, reached through
                // startAiBeaconMonitoring, reads the updated value from preferences.
                updateAIBeaconUUID(uuid);

                if (callback != null) {
                    callback.callback();
                }

            }

        });

    }

    /**
     * シングルトンインスタンスを復元します。
     * <p>保存しているAppIDなどの情報を元に初期化し、GCM送信ID・通知アイコンID・通知時に起動するアクティビティ名の設定を復元します。</p>
     * @param context Contextのアクティビティ
     * @return 当クラス。
     */
    public static AIBeaconManager restore(Context context) {

        // Rebuilds the singleton from values saved by init and the setters, for a process
        // restarted without the host calling init; if already initialized it only returns the
        // instance.
        final String FUNCNAME = TAG + "#restore";

        final AIBeaconManager target = AIBeaconManager.instance;

        if (AIBeaconManager.isInitialized() == false) {

            // Missing keys default to empty strings and icon 0. init is then called with them, and
            // the setters that follow write the same values back.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            String appId = preferences.getString("AIBeaconManager.info.appId", "");
            AIDefines.logD(FUNCNAME + ": appId = " + appId);
            String groupId = preferences.getString("AIBeaconManager.info.groupId", "");
            AIDefines.logD(FUNCNAME + ": groupId = " + groupId);
            String apiKey = preferences.getString("AIBeaconManager.info.apiKey", "");
            AIDefines.logD(FUNCNAME + ": apiKey = " + (AIUtils.isEmpty(apiKey) ? "" : "****"));
            String senderId = preferences.getString("AIBeaconManager.info.gcmSenderId", "");
            AIDefines.logD(FUNCNAME + ": gcmSenderId = " + senderId);
            int iconId = preferences.getInt("AIBeaconManager.info.notificationSmallIconId", 0);
            AIDefines.logD(FUNCNAME + ": notificationSmallIconId = " + iconId);
            String name = preferences.getString("AIBeaconManager.info.notificationOpenActivityName", "");
            AIDefines.logD(FUNCNAME + ": notificationOpenActivityName = " + name);

            //初期化
            target.init(context, appId, groupId, apiKey);

            //前処理RegisterDeviceRequestでGCMへの登録に必要
            target.setGCMSenderId(senderId);

            // プッシュ通知に必要なアイコンIDを設定
            target.setNotificationSmallIconId(iconId);

            //プッシュ表示時のアプリ起動処理の設定
            target.setNotificationOpenActivityName(name);

            AIDefines.logD(FUNCNAME + ": AIBeaconManager restoration finished");

        } else {

            AIDefines.logD(FUNCNAME + ": AIBeaconManager is initialized");

        }

        AIDefines.logD(FUNCNAME + ": instance = " + target);
        return target;

    }

    /**
     * シングルトンインスタンスを取得します。
     * @return 当クラス。
     */
    public static AIBeaconManager sharedInstance() {

        // Returns the instance even before init, when its context is still null.
        return AIBeaconManager.instance;
    }

    /**
     * Shows the rich notification activity that AINotificationWindow builds from data. When
     * notificationOpenActivityName is set and the app is in the background, that activity is
     * launched first and the notification 100 ms later; otherwise the notification starts at once.
     */
    private void showNotificationDialog(Bundle data) {

        AIDefines.logD(TAG + "#showNotificationDialog: data = " + data);

        final Intent intent = AINotificationWindow.createIntent(context, data);

        //起動時強制実行の設定がある場合
        if (!AIUtils.isEmpty(this.notificationOpenActivityName)) {

            AIDefines.logD(TAG + "#showNotificationDialog: open " + this.notificationOpenActivityName);

            // BACKGROUND is the default, so when the Application is not an AIBeaconApplication the
            // cast fails and the app is treated as being in the background.
            AIBeaconApplication.AppStatus appStatus = AIBeaconApplication.AppStatus.BACKGROUND;
            try {
                appStatus = ((AIBeaconApplication) context.getApplicationContext()).getAppStatus();
            } catch (ClassCastException e) {
                AIDefines.logE(TAG + "#showNotificationDialog: ClassCastException: " + e.getMessage());
            }

            AIDefines.logD(TAG + "#showNotificationDialog: appStatus = " + appStatus);

            if (appStatus == AIBeaconApplication.AppStatus.BACKGROUND) {

                Class activityClass = null;
                try {
                    // A name that does not resolve leaves activityClass null, and the code falls
                    // through to showing the notification alone.
                    activityClass = Class.forName(this.notificationOpenActivityName);
                } catch (ClassNotFoundException e) {
                    AIDefines.logE(TAG + "#showNotificationDialog: ClassNotFoundException: " + e.getMessage());
                }

                if (activityClass != null) {

                    //アプリ起動が必要なので起動させる
                    final Intent openIntent = new Intent(context, activityClass);
                    // NEW_TASK is needed to start an activity from a non-Activity context;
                    // CLEAR_TOP brings an existing instance of that activity to the top.
                    openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(openIntent);

                    // The notification intent is posted 100 ms after the app activity's start
                    // request, through a new Handler on the current thread.
                    AIDefines.logD(TAG + "#showNotificationDialog: delayed");

                    //遅延させてIntent実行する
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            AIDefines.logD(TAG + "#showNotificationDialog: postDelayed#run");

                            context.startActivity(intent);
                        }
                    }, 100);

                    // Returns so the notification is not started a second time below.
                    return;

                }

            } else {
                AIDefines.logD(TAG + "#showNotificationDialog: is foreground");
            }

        } else {
            AIDefines.logW(TAG + "#showNotificationDialog: notificationOpenActivityName is empty");
        }


        //インタントでリッチプッシュを表示
        context.startActivity(intent);

    }

    /**
     * サービスを起動
     * @param context アプリケーションContext
     */
    static void startAIBeaconService(Context context) {

        AIDefines.logD(TAG + "#startAIBeaconService");

        final AIBeaconManager target = AIBeaconManager.instance;

        // The Intent is kept in serviceIntent on the singleton, not on any new object.
        target.serviceIntent = new Intent(context, AIBeaconService.class);
        context.startService(target.serviceIntent);

    }

    /**
     * Rebuilds managementUnits, exitCountUp and insideBeacons, schedules aiBeaconDetection from
     * now on, then starts the BLE scan; a second call while started only logs.
     */
    private void startAiBeaconDetection() {

        final String FUNCNAME = TAG + "#startAiBeaconDetection";

        if (!startedAIBeaconDetection) {

            AIDefines.logD(FUNCNAME + ": starting");

            //enterRegionやexitRegionの通知対象とするiBeaconの管理リストを作成
            managementUnits = new ArrayList<>();

            //飛んでるか確認するためのリストを作成
            exitCountUp = new HashMap<>();

            startedAIBeaconDetection = true;

            //取得したiBeacon情報を一時的にとどめるメモリを初期化
            insideBeacons = new ArrayList<>();

            //ミリ秒に変換
            final long interval = (long) Math.floor(rangingInterval * 1000.0);

            //Beacon検出結果の反映を一定間隔で繰り返す
            aiBeaconDetectionTimer = new Timer(true);
            // The period is floor(rangingInterval * 1000) ms, 1000 for the default 1.0, so a
            // rangingInterval below 0.001 gives 0, which Timer rejects. rangingInterval is read
            // once here; changing it later alters only the exit threshold until detection
            // restarts. A daemon timer does not keep the process alive.
            aiBeaconDetectionTimer.schedule(new TimerTask() {

                @Override
                public void run() {

                    final String TASK_FUNCNAME = FUNCNAME + ": TimerTask#run";

                    //アンテナ検出結果を該当するBeacon情報か判別を行う
                    aiBeaconDetection();

                }
            }, 0, interval);

            //BLEスキャンを開始（アンテナの検出をBLEに対して実行し始める）
            startBleScan();

        } else {
            AIDefines.logW(FUNCNAME + ": already started");
        }

    }

    /**
     * Requires initAiBeacon to have set the scanner, settings and callback that match this API
     * level.
     */
    private void startBleScan() {

        final String FUNCNAME = TAG + "#startBleScan";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // API level 21(Android 5.0)以上か判定
            AIDefines.logD(FUNCNAME + ": bluetoothLeScanner.startScan()");

            //全アンテナの検出を実行する
            this.bluetoothLeScanner.startScan(this.bleScanFilters, this.bleScanSettings, this.bleScanCallback);

        } else {

            //旧バージョンのAndroidでの処理
            AIDefines.logD(FUNCNAME + ": bluetoothAdapter.startLeScan()");

            //全アンテナの検出を実行する(旧OS版)
            this.bluetoothAdapter.startLeScan(this.bleLeScanCallback);

        }

    }

    /**
     * 広告のリクエストスケジュールを開始します。
     * @param interval リクエスト間隔（秒）
     */
    private void startRequestAdSchedule(final long interval) {

        // Starts a daemon timer that calls requestAd now and then every interval seconds; values
        // below 1 become 5. Example: 3 gives a 3000 ms period and 0 gives 5000 ms, so the period
        // handed to Timer is always positive.
        AIDefines.logD(TAG + "#startRequestAdSchedule: starting");

        if (startedRequestAdSchedule == false) {

            long i = interval;

            if (i < 1) {

                //1秒未満の指定時は5秒間隔とする
                i = 5;

            }

            i = i * 1000;

            startedRequestAdSchedule = true;

            requestAdTimer = new Timer(true);
            requestAdTimer.schedule(new TimerTask() {

                @Override
                public void run() {

                    AIDefines.logD(TAG + "#startRequestAdSchedule: TimerTask#run");

                    requestAd();

                }
            }, 0, i);

        } else {
            AIDefines.logW(TAG + "#startRequestAdSchedule: already started");
        }

    }

    /**
     * Cancels the tick timer and the scan but keeps insideBeacons and managementUnits, so
     * getAIBeaconDataListCount still counts them until a restart rebuilds the lists.
     */
    private void stopAiBeaconDetection() {

        final String FUNCNAME = TAG + "#stopAiBeaconDetection";

        if (startedAIBeaconDetection) {

            AIDefines.logD(FUNCNAME + ": stopping");

            aiBeaconDetectionTimer.cancel();
            // Cleared because a cancelled Timer cannot be scheduled again; startAiBeaconDetection
            // creates a new one.
            aiBeaconDetectionTimer = null;
            startedAIBeaconDetection = false;

            stopBleScan();

        } else {
            AIDefines.logW(FUNCNAME + ": not started");
        }

    }

    private void stopBleScan() {

        final String FUNCNAME = TAG + "#stopBleScan";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // API level 21(Android 5.0)以上か判定
            AIDefines.logD(FUNCNAME + ": bluetoothLeScanner.stopScan()");
            // Must pass the same callback object that startScan received.
            this.bluetoothLeScanner.stopScan(this.bleScanCallback);

        } else {

            // 旧バージョンのAndroidでの処理
            AIDefines.logD(FUNCNAME + ": bluetoothAdapter.stopLeScan()");
            this.bluetoothAdapter.stopLeScan(this.bleLeScanCallback);

        }

    }

    /**
     * Persists a server UUID in encrypted form. On first use an empty value stores an encrypted
     * placeholder so the key exists; an empty value after that changes nothing. A non-empty value
     * is saved and applied to aibeaconUUID only when its encrypted form differs from the stored
     * string.
     */
    private void updateAIBeaconUUID(String newUUID) {

        final String FUNCNAME = TAG + "#updateAIBeaconUUID";

        AIDefines.logD(FUNCNAME + ": uuid = " + newUUID);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The key counts as initialized once any string, even an empty one, is stored under it.
        boolean initialized = (preferences.getString("0120AIBeaconUUIDStore161207", null) != null);

        AIDefines.logD(FUNCNAME + ": initialized = " + initialized);

        //APIの引数UUIDをSharePreferenceに保管
        if (AIUtils.isEmpty(newUUID) && !initialized) {

            AIDefines.logD(FUNCNAME + ": initialize UUID");

            //SharedPreferencesに未保存もしくは空文字で保存されても未設定状態で読み込み時にでるため、初期値を設定
            preferences.edit().putString("0120AIBeaconUUIDStore161207", AIUtils.encryptString("00000000-0000-0000-0000-000000000000", "YOUR_UUID_STORE_KEY")).commit();

        } else {

            if (!AIUtils.isEmpty(newUUID)) {

                String curtUUID = preferences.getString("0120AIBeaconUUIDStore161207", "").trim();
                AIDefines.logD(FUNCNAME + ": curtUUID = " + curtUUID);
                String newRawUUID = AIUtils.encryptString(newUUID, "YOUR_UUID_STORE_KEY").trim();
                AIDefines.logD(FUNCNAME + ": newUUID = " + newRawUUID);

                // Compares encrypted strings; when they match, both the preference and the
                // in-memory aibeaconUUID are left as they are.
                if (!curtUUID.equals(newRawUUID)) {

                    AIDefines.logD(FUNCNAME + ": update UUID");

                    preferences.edit().putString("0120AIBeaconUUIDStore161207", newRawUUID).commit();
                    // The in-memory copy holds the plain UUID, the form bleScanResult compares
                    // against.
                    aibeaconUUID = newUUID;

                    return;

                }

                AIDefines.logD(FUNCNAME + ": UUID no changed");

            }

            AIDefines.logD(FUNCNAME + ": UUID no update");

        }

    }

    // endregion
    //---------------------------------------------------------------------------------------

    // region Public methods
    //---------------------------------------------------------------------------------------
    // Public methods
    //---------------------------------------------------------------------------------------

    /**
     * 管理対象のビーコン数を取得します。
     * <p>ビーコン検出が行われていない場合は0を返します。</p>
     * @return ビーコン数。
     */
    public int getAIBeaconDataListCount() {

        // managementUnits is null until detection first starts, hence 0.
        int count = (this.managementUnits != null) ? this.managementUnits.size() : 0;

        AIDefines.logD(TAG + ": getAIBeaconDataListCount: count = " + count);

        return count;

    }

    /**
     * ビーコン検出時のプッシュ通知の有効状態を取得します。
     * @return 全体として有効状態。
     */
    public boolean getAIBeaconPushNotificationEnabled() {

        boolean enabled;

        if (AIBeaconManager.isInitialized()) {

            // Defaults to true when never set, and is false before init.
            enabled = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("AIBeaconPushNotificationEnabled", true);

            AIDefines.logD(TAG + "#getAIBeaconPushNotificationEnabled: enabled = " + enabled);

        } else {

            AIDefines.logW(TAG + "#getAIBeaconPushNotificationEnabled: AIBeaconManager is not initialized");

            enabled = false;

        }

        return enabled;

    }

    /**
     * ビーコン検出型のプッシュ通知のフラグを取得します。
     * @return バイナリ形式で返すフラグ。
     */
    public int getAIBeaconPushNotificationFlags() {

        int flags;

        if (AIBeaconManager.isInitialized()) {

            // Defaults to 0xFF, all eight low bits set, when never set, and is 0 before init.
            flags = PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt("AIBeaconPushNotificationFlags", 0xFF);

            AIDefines.logD(TAG + "#getAIBeaconPushNotificationFlags: flags = " + flags);

        } else {

            AIDefines.logW(TAG + "#getAIBeaconPushNotificationFlags: AIBeaconManager is not initialized");

            flags = 0x00;

        }

        return flags;

    }

    /**
     * 当SDKで使用するMediaIDを取得します。
     *
     * @return MediaID(SDK).
     */
    public String getAdMediaId() {

        return this.adMediaId;

    }

    /**
     * 提案の描画先（View）を取得します。
     *
     * @return View.
     */
    public AIAdView getAdView() {

        return this.adView;

    }

    /**
     * 当SDKで使用されている ApiKeyを取得します。
     * @return APIKey。
     */
    public String getApiKey() {

        return apiKey;

    }

    /**
     * 当SDKで使用されている AppIDを取得します。
     * @return AppID。
     */
    public String getAppId() {

        return appId;
    }

    /**
     * 現在のContextを取得します。
     * @return Context.
     */
    public Context getContext() {

        return this.context;

    }

    /**
     * Returns an empty string before init.
     */
    public String getGCMSenderId() {

        String senderId;

        if (AIBeaconManager.isInitialized()) {

            senderId = gcmSenderId;

            AIDefines.logD(TAG + "#getGCMSenderId: senderId = " + senderId);

        } else {

            AIDefines.logW(TAG + "#getGCMSenderId: AIBeaconManager is not initialized");

            senderId = "";

        }

        return senderId;

    }

    public String getGroupId() {

        return groupId;

    }

    /**
     * Fetches notification content for placeId and num and shows it with showNotificationDialog
     * only on a true result; missing fields reach putToBundle as null.
     */
    void getNotificationDetail(final String placeId, final int num) {

        final String FUNCNAME = TAG + "#getNotificationDetail";

        AIDefines.logD(FUNCNAME + ": placeId = " + placeId + ", num = " + num);

        AIBeaconAPI.getNotificationDetailApi(new HashMap<String, Object>() {{
            put("placeId", placeId);
            put("num", new Integer(num));
        }}, new AICallbackReturnObject() {

            @Override
            public void callback(Object object) {

                final String CALLBACK_FUNCNAME = FUNCNAME + ": AICallbackReturnObject#callback";

                HashMap reply = AIUtils.objectToHashMap(object, new HashMap());

                boolean result = AIUtils.objectToBoolean(reply.get("result"), false);
                String message = AIUtils.objectToString(reply.get("message"), "");
                HashMap detail = AIUtils.objectToHashMap(reply.get("response"), new HashMap());

                if (result) {

                    // プッシュ通知情報をセット
                    Bundle data = new Bundle();
                    AIUtils.putToBundle(data, "title", detail.get("title"));
                    AIUtils.putToBundle(data, "message", detail.get("message"));
                    AIUtils.putToBundle(data, "type", detail.get("type"));
                    AIUtils.putToBundle(data, "url", detail.get("url"));

                    // プッシュ通知
                    showNotificationDialog(data);

                }

            }

        });

    }

    /**
     * Stays false until registerDevice(String) has run through on an API level below 23.
     */
    public boolean getPushNotificationEnabled() {

        AIDefines.logD(TAG + "#getPushNotificationEnabled: " + pushNotificationEnabled);

        return pushNotificationEnabled;

    }

    public boolean getStartedAIBeaconDetection() {
        return startedAIBeaconDetection;
    }

    public boolean getStartedRequestAdSchedule() {

        return startedRequestAdSchedule;

    }

    public String moduleName() {

        return "AIBeaconSDK";

    }

    /**
     * Starts GCMRegisterService through context, so init must have run first.
     */
    public void registerDevice() {

        AIDefines.logD(TAG + "#registerDevice");

        Intent intent = new Intent(context, GCMRegisterService.class);
        context.startService(intent);

    }

    /**
     * Decides whether to call the device registration API. A request is sent when the stored OS
     * level, SDK version string or registration ID differs from the current one, or when all match
     * but 86400 seconds (24 hours) have passed since the last successful call. requestSuccess true
     * means no request is needed; the active-user check runs either way.
     */
    public void registerDevice(final String registrationId) {

        final String FUNCNAME = TAG + "#registerDevice";

        // On API level 23 and above nothing is checked or sent, and pushNotificationEnabled is
        // left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            AIDefines.logW(FUNCNAME + ": workaround: temporarily Android 6.0 or higher is ignored");
            return;

        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // リクエストチェックの初期値
        boolean requestSuccess = true;

        // 旧OSバージョンを取得
        int oldOsVersion = preferences.getInt("OldOsVersion", 0);
        AIDefines.logD(FUNCNAME + ": oldOsVersion = " + oldOsVersion);

        // 旧SDKバージョンを取得
        String oldSdkVersion = preferences.getString("OldSdkVersion", "");
        AIDefines.logD(FUNCNAME + ": oldSdkVersion = " + oldSdkVersion);

        // 旧DeviceTokenを取得
        String oldRegistrationId = preferences.getString("OldRegistrationId", "");
        AIDefines.logD(FUNCNAME + ": oldRegistrationId = " + oldRegistrationId);

        // DeviceTokenを取得
        AIDefines.logD(FUNCNAME + ": registrationId = " + registrationId);

        // OSのバージョンが変わったか判断
        // ・0 = 未送信なので送る
        // ・その他 = OSのバージョンが異なるなら送る、同じなら送らない
        if ((oldOsVersion == 0) || (oldOsVersion != Build.VERSION.SDK_INT)) {

            // 未送信の場合と、思ってたOSバージョンと異なる場合は送る
            requestSuccess = false;

        } else {

            // いつものOSじゃないか
            AIDefines.logD(FUNCNAME + ": osVersion is not changed");

        }

        // SDKのバージョンが変更されたか判断
        // ・NULLもしくは空 = 未送信なので送る
        // ・その他 = SDKのバージョンが異なるなら送る、同じなら送らない
        if (AIUtils.isEmpty(oldSdkVersion) == true || (oldSdkVersion.equals("1.0.2") == false)) {

            // 未送信の場合と、思ってたSDKバージョンと異なる場合は送る
            requestSuccess = false;

        } else {

            // いつものSDKバージョンか
            AIDefines.logD(FUNCNAME + ": sdkVersion is not changed");

        }

        // DeviceTokenが変更されたか判断
        // ・NULLもしくは空 = 未送信なので送る
        // ・その他 = DeviceTokenが異なるなら送る、同じなら送らない
        if (AIUtils.isEmpty(oldRegistrationId) == true || (oldRegistrationId.equals(registrationId) == false)) {

            // 未送信の場合と、思ってたDeviceTokenが異なる場合は送る
            requestSuccess = false;

        } else {

            // いつものDeviceTokenか
            AIDefines.logD(FUNCNAME + ": deviceToken is not changed");

        }

        // Taken before the request and stored on success as LastRequestTimeOfRegisterDeviceApi.
        final long requestTime = AIUtils.getUnixTime();
        AIDefines.logD(FUNCNAME + ": requestTime = " + requestTime);

        // デバイス登録APIを呼ぶための判定をする。リクエストに必用な値が変わっているかを判定して変わっていないことがわかれば次の判定に移る。
        if (requestSuccess == true) {

            // 最終リクエスト日時を取得
            long lastRequestTime = preferences.getLong("LastRequestTimeOfRegisterDeviceApi", 0);
            AIDefines.logD(FUNCNAME + ": lastRequestTime = " + lastRequestTime);

            // 次回利用可能な日時を計算
            // 60 [sec] * 60 [min] * 24 [hour] = 86400
            long nextRequestTime = lastRequestTime + 86400;
            // Example: a last success at 5000 gives a next time of 91400; a call at 91399 keeps
            // requestSuccess true and sends nothing.
            AIDefines.logD(FUNCNAME + ": nextRequestTime = " + nextRequestTime);

            // 待ってね
            if (requestTime < nextRequestTime) {

                AIDefines.logW(FUNCNAME + ": wait for next time (" + (nextRequestTime - requestTime) + ")");

            } else {

                // 前回の時刻と今回の時刻を比較し、24時間経っていれば再送する
                requestSuccess = false;

            }

        }

        // アクティブユーザ数監視情報を送信
        activeUserMonitoring();

        // true here means nothing changed and the 24-hour wait has not yet passed.
        if (requestSuccess == true) {

            AIDefines.logD(FUNCNAME + ": no update");

            // プッシュ通知が受け取れる状態
            pushNotificationEnabled = true;

        } else {

            AIDefines.logD(FUNCNAME + ": update");

            // デバイス登録通信開始
            // いくつかの初回起動or変更時のAPIコールを制御
            final AIBeaconManager beaconManager = this;
            // The request carries only registrationId; the stored comparison values are updated
            // only after a successful reply.
            AIBeaconAPI.registerDeviceApi(new HashMap<String, Object>() {{
                put("registrationId", registrationId);
            }}, new AICallbackReturnObject() {

                @Override
                public void callback(Object object) {

                    final String CALLBACK_FUNCNAME = FUNCNAME + ": AICallbackReturnObject#callback";

                    HashMap data = AIUtils.objectToHashMap(object, new HashMap());

                    boolean result = AIUtils.objectToBoolean(data.get("result"), false);
                    String message = AIUtils.objectToString(data.get("message"), "");
                    String deviceUUID = AIUtils.objectToString(data.get("response"), "");

                    // プッシュ通知が受け取れる状態
                    beaconManager.pushNotificationEnabled = true;

                    // Success needs both a true result and a non-empty device UUID in response;
                    // pushNotificationEnabled has already been set to true either way.
                    if (result && !AIUtils.isEmpty(deviceUUID)) {

                        // oldDeviceUUID comes from the reply's aiBeaconDeviceUUID field, not from
                        // preferences, and a mismatch is only logged.
                        String oldDeviceUUID = AIUtils.objectToString(data.get("aiBeaconDeviceUUID"), "");

                        // OldOsVersion, OldSdkVersion and OldRegistrationId written here are what
                        // the next registerDevice call compares against.
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AIBeaconManager.this.context);

                        // OSバージョンを保存(リクエスト完了したのでOSバージョンを更新)
                        preferences.edit().putInt("OldOsVersion", Build.VERSION.SDK_INT).commit();

                        // SDKバージョンを保存(リクエスト完了したのでSDKバージョンを更新)
                        preferences.edit().putString("OldSdkVersion", "1.0.2").commit();

                        // DeviceTokenを保存(リクエスト完了したのでDeviceTokenを更新)
                        preferences.edit().putString("OldRegistrationId", registrationId).commit();

                        // リクエスト時刻を保存
                        preferences.edit().putLong("LastRequestTimeOfRegisterDeviceApi", requestTime).commit();

                        // デバイスのUUIDを保存
                        preferences.edit().putString("AIBeaconDeviceUUID", deviceUUID).commit();
                        AIDefines.logD(CALLBACK_FUNCNAME + ": deviceUUID = " + deviceUUID);
                        if (deviceUUID.equals(oldDeviceUUID)) {

                            AIDefines.logD(CALLBACK_FUNCNAME + ": deviceUUID is matched");

                        } else {

                            AIDefines.logW(CALLBACK_FUNCNAME + ": deviceUUID does not match");

                        }

                        // ホストが実装しているAIBeaconListener.registerDeviceSucceededを呼ぶ
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                if (listener != null)
                                    listener.registerDeviceSucceeded();

                            }

                        });

                    } else {

                        // ホストが実装しているAIBeaconListener.registerDeviceFailedを呼ぶ
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                if (listener != null)
                                    listener.registerDeviceFailed(message);

                            }

                        });

                    }

                }

            });

        }

    }

    /**
     * Runnables already posted read the field when they run, so they find null and deliver
     * nothing.
     */
    public void removeListener() {

        listener = null;

    }

    /**
     * 広告を取得します。
     */
    public void requestAd() {

        final String FUNCNAME = TAG + "#requestAd";

        // Sends no parameters; the reply's html is pushed into adView only on a true result.
        AIBeaconAPI.requestApiGetAd(null, new AICallbackReturnObject() {

            @Override
            public void callback(Object object) {

                final String CALLBACK_FUNCNAME = FUNCNAME + ": AICallbackReturnObject#callback";

                HashMap data = AIUtils.objectToHashMap(object, new HashMap());
                boolean result = AIUtils.objectToBoolean(data.get("result"), false);
                String message = AIUtils.objectToString(data.get("message"), "");

                if (result) {

                    // html取得
                    String html = AIUtils.objectToString(data.get("html"), "");

                    // adView is read when the reply arrives, so a view set or cleared in the
                    // meantime is the one used.
                    if (adView != null) {
                        adView.setAdContents(html);
                    }

                }

            }

        });

    }

    /**
     * The same literal that registerDevice stores and compares as OldSdkVersion.
     */
    public String sdkVersion() {

        return "1.0.2";

    }

    /**
     * Writes only after init; before that the value is dropped with a warning.
     */
    public void setAIBeaconPushNotificationEnabled(boolean enabled) {

        AIDefines.logD(TAG + "#setAIBeaconPushNotificationEnabled: enabled = " + enabled);

        if (AIBeaconManager.isInitialized()) {

            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean("AIBeaconPushNotificationEnabled", enabled)
                    .commit();

        } else {

            AIDefines.logW(TAG + "#setAIBeaconPushNotificationEnabled: AIBeaconManager is not initialized");

        }

    }

    public void setAIBeaconPushNotificationFlags(int flags) {

        AIDefines.logD(TAG + "#setAIBeaconPushNotificationFlags: flags = " + flags);

        if (AIBeaconManager.isInitialized()) {

            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putInt("AIBeaconPushNotificationFlags", flags)
                    .commit();

        } else {

            AIDefines.logW(TAG + "#setAIBeaconPushNotificationFlags: AIBeaconManager is not initialized");

        }

    }

    /**
     * 広告取得時に使用するメディアIDと描画先を指定します。
     *
     * @param mediaId string.
     * @param view    AIView.
     */
    public void setAdMedia(String mediaId, AIAdView view) {

        setAdMediaId(mediaId);
        setAdView(view);

    }

    /**
     * 広告取得時に使用するMediaIDを設定します。
     *
     * @param mediaId Media ID
     */
    public void setAdMediaId(String mediaId) {

        this.adMediaId = mediaId;

    }

    /**
     * 提案の描画先を設定します。
     *
     * @param view AIAdView.
     */
    public void setAdView(AIAdView view) {

        this.adView = view;

    }

    /**
     * Kept in memory and saved so restore can reapply it; ignored before init.
     */
    public void setGCMSenderId(String senderId) {

        AIDefines.logD(TAG + "#setGCMSenderId: senderId = " + senderId);

        if (AIBeaconManager.isInitialized()) {

            gcmSenderId = senderId;

            // サービスの再起動用にGCM送信IDを保存
            AIDefines.logD(TAG + "#setGCMSenderId: save AIBeaconManager info");
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString("AIBeaconManager.info.gcmSenderId", senderId)
                    .commit();

        } else {

            AIDefines.logW(TAG + "#setGCMSenderId: AIBeaconManager is not initialized");

        }

    }

    /**
     * Replaces any earlier listener; each posted Runnable reads this field when it runs, not when
     * it was posted.
     */
    public void setListener(AIBeaconListener listener) {

        this.listener = listener;

    }

    /**
     * Has no init check; context must already be set because the preferences write goes through
     * it.
     */
    public void setNotificationOpenActivityName(String name) {

        this.notificationOpenActivityName = name;

        // サービスの再起動用にプッシュ表示時のアプリ起動処理の設定を保存
        AIDefines.logD(TAG + "#setNotificationOpenActivityName: save AIBeaconManager info");
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("AIBeaconManager.info.notificationOpenActivityName", name)
                .commit();

    }

    /**
     * As with the activity name, context must already be set for the preferences write.
     */
    public void setNotificationSmallIconId(int iconId) {

        this.notificationSmallIconId = iconId;

        // サービスの再起動用にアイコンIDを保存
        AIDefines.logD(TAG + "#setNotificationSmallIconId: save AIBeaconManager info");

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt("AIBeaconManager.info.notificationSmallIconId", iconId)
                .commit();

    }

    /**
     * Fetches the UUID first and runs initAiBeacon only from the fetch callback, so setup reads
     * the value the fetch just stored.
     */
    public void startAiBeaconMonitoring() {

        requestGetUUID(new AICallback() {

            @Override
            public void callback() {

                initAiBeacon();

            }

        });

    }

    /**
     * 広告取得の定期リクエストを開始します。
     * <p>デフォルトのリクエスト間隔は５秒</p>
     */
    public void startRequestAdSchedule() {

        // リクエスト間隔、デフォルト５秒
        startRequestAdSchedule(5);

    }

    /**
     * Scans Wi-Fi every wifiScanTimerInterval ms, starting now; each result is only logged as
     * present or absent.
     */
    void startWifiScan() {

        AIDefines.logD(TAG + "#startWifiScan");

        if (wifiScanTimer == null) {

            wifiScanTimer = new Timer(true);
            wifiScanTimer.schedule(new TimerTask() {

                @Override
                public void run() {

                    // Wi-Fiスキャン結果を取得
                    if (AIUtils.scanWifi(context) != null) {

                        AIDefines.logD(TAG + "#startWifiScan: wifiScanTimer#run: scanned");

                    } else {

                        AIDefines.logE(TAG + "#startWifiScan: wifiScanTimer#run: Wi-Fi is disabled");

                        // Wi-Fi無効

                    }

                }
            }, 0, wifiScanTimerInterval);

        } else {

            AIDefines.logW(TAG + "#startWifiScan: already started");

        }

    }

    public void stopAiBeaconMonitoring() {

        stopAiBeaconDetection();

    }

    /**
     * 広告の定期リクエストを停止します。
     * <p>実行中のリクエストには影響しません。</p>
     */
    public void stopRequestAdSchedule() {

        AIDefines.logD(TAG + "#stopRequestAdSchedule: stopping");

        if (startedRequestAdSchedule) {

            // cancel stops future runs; a requestAd already in flight still delivers its reply to
            // adView.
            requestAdTimer.cancel();
            requestAdTimer = null;
            startedRequestAdSchedule = false;

        } else {

            AIDefines.logW(TAG + "#stopRequestAdSchedule: not started");

        }

    }

    void stopWifiScan() {

        AIDefines.logD(TAG + "#stopWifiScan");

        if (wifiScanTimer != null) {

            // Clearing the field lets startWifiScan create a fresh timer, since a cancelled Timer
            // cannot be scheduled again.
            wifiScanTimer.cancel();
            wifiScanTimer = null;

        } else {

            AIDefines.logW(TAG + "#stopWifiScan: already stoped");

        }

    }

    // endregion
    //---------------------------------------------------------------------------------------


}
