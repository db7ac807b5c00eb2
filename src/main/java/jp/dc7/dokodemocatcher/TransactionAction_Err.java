/*
 * Callback receiving an API error code and message as strings; compare the code with Const's int
 * codes only after parsing it.
 */
package jp.dc7.dokodemocatcher;

/**
 * APIがエラーを返した時の処理
 */
public interface TransactionAction_Err {
    void perform(String error_code, String error_message);
}
