/*
 * Callback receiving a single boolean telling whether an API call succeeded.
 */
package jp.co.bradavio.AIBeaconSDK;

/**
 * API結果の成否を返すコールバック
 */
interface AICallbackReturnBoolean {

    void callback(boolean result);

}
