/*
 * Callback receiving an untyped API result, which callers cast to the type they expect.
 */
package jp.co.bradavio.AIBeaconSDK;

/**
 * API応答（解析済みのHashMap、通信失敗時はnull）を返すコールバック
 */
interface AICallbackReturnObject {

    void callback(Object object);

}
