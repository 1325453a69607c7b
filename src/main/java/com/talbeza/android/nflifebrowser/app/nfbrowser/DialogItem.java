/*
 * A preference item that shows at most one dialog at a time through its PreferenceDialogState:
 * showDialog() does nothing while the recorded dialog is still showing, and dismissing the dialog
 * clears the record.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public abstract class DialogItem extends AbstractItem {
    private final PreferenceDialogState state_;

	public DialogItem(String key, Context context, PreferenceDialogState state) {
		super(key, context);
		state_ = state;
	}
	
	public void showDialog(Dialog dialog) {
		if ((state_.getCurrent() != null) && (state_.getCurrent().isShowing())) {
			return;
		}
		state_.setCurrent(dialog);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				state_.setCurrent(null);
			}});
		dialog.show();
	}
}
