/*
 * A CallbackEvent whose reply() does nothing, so answering it has no effect, though the window is
 * still passed up to the superclass.
 */
package com.talbeza.android.nflifebrowser.browser;

class NullCallbackEvent extends CallbackEvent {
    //************************************************************
    // コンストラクタ
    //************************************************************
    public NullCallbackEvent(AbstractBrowserWindow browserWindow) {
        super(browserWindow);
    }
    
    public void reply() {}
};
