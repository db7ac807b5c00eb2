/*
 * No-argument callback, run when an operation finishes with nothing to report.
 */
package jp.co.bradavio.AIBeaconSDK;

/**
 * 結果を持たないコールバック
 */
interface AICallback {

    void callback();

}
