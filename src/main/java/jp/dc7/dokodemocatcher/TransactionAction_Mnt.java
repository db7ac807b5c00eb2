/*
 * Same shape as TransactionAction but a separate type, so neither can be passed where the other is
 * expected.
 */
package jp.dc7.dokodemocatcher;

/**
 * メンテナンス確認APIの結果を受け取る処理
 */
public interface TransactionAction_Mnt {
    void perform(Object args);
}
