package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Dialog;

/**
 * 環境設定画面が表示しているダイアログを保持する.
 * One instance is shared by all DialogItems of a screen, so at most one of their dialogs shows at
 * a time (DialogItem.showDialog). null means no dialog is showing.
 */
public class PreferenceDialogState {

	private Dialog current_ = null;

	public Dialog getCurrent() {
		return current_;
	}

	public void setCurrent(Dialog dialog) {
		current_ = dialog;
	}
}
