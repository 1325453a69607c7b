package com.talbeza.android.nflifebrowser.util;

/**
 * The value stays mutable after the dialog closes, so each get() returns the latest set().
 */
public class DialogResult {
    private boolean result_;

    /**
     * Wrapper class for passing result of a dialog box back to the caller.
     * The caller can obtain the user's answer via a call to get().
     * @param initialValue you will get this value when you call get() before set() is called.
     */
    public DialogResult(boolean initialValue) {
        result_ = initialValue;
    }

    public void set(boolean result) {
        result_ = result;
    }

    public boolean get() {
        return result_;
    }
}
