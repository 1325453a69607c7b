package com.talbeza.android.nflifebrowser.browser;

/**
 * Receiver for one value of type T.
 */
public abstract class BrowserValueCallback<T> {

    /**
     * 指定した型の値を受け取る
     * @param value 指定した型の値
     */
    public abstract void onReceiveValue(T value);
}
