/*
 * Base for preference items that confirm an action through a popup: onAction builds an OK/Cancel
 * dialog from the subclass's title and message and passes it to showDialog, and only OK calls
 * doAction.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talbeza.android.nflifebrowser.lite.R;

public abstract class PopupItem extends DialogItem {

	public static final int  LAYOUT_ID = R.layout.preference_item_popup;

	/**
	 * Package-private, so only classes in this package can subclass it.
	 */
	PopupItem(String key, Context context, PreferenceDialogState dialogState) {
		super(key, context, dialogState);
	}

	/**
	 * @see com.talbeza.android.nflifebrowser.app.nfbrowser.DialogItem#getLayoutId()
	 */
	@Override
	public int getLayoutId() {
		return LAYOUT_ID;
	}

	/**
	 * @see com.talbeza.android.nflifebrowser.app.nfbrowser.DialogItem#onAction()
	 */
	@Override
	public final void onAction() {
		// onAction is final, so every subclass gets the same confirmation flow and customizes only
		// the title, the message and the action.
		Dialog dialog = new AlertDialog.Builder(getContext()).setTitle(getTitle()).setMessage(getMessage())
				.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
					/**
					 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
					 */
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Cancel does nothing, so the action runs only on an explicit OK.
						doAction();
					}
				}).setNegativeButton(R.string.common_button_cancel, new DialogInterface.OnClickListener() {
					/**
					 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
					 */
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Nothing
					}
				}).create();
		showDialog(dialog);
	}

	protected abstract String getTitle();

	protected abstract String getMessage();

	protected abstract void doAction();

}
