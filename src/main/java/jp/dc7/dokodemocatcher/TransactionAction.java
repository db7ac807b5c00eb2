/*
 * Single-method callback that receives an API call's result as an untyped object.
 */
package jp.dc7.dokodemocatcher;

/**
 * API通信の結果を受け取る処理
 */
public interface TransactionAction {
    void perform(Object args);
}
