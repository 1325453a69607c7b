/*
 * Single callback for reporting that a custom view shown through IBrowserApp.onShowCustomView was
 * hidden.
 */
package com.talbeza.android.nflifebrowser.browser;

/**
 * プラグインに関するイベントハンドリングのための、ActivityとWebViewのやりとりのためのインターフェース
 *
 */
public interface ICustomViewCallback {
    public void onCustomViewHidden();
}
