/*
 * Tracks one showing Dialog per Context in a static map, so other code can ask whether a Context
 * has a dialog up or dismiss it. showDialog() records the dialog only if show() actually made it
 * visible. Its dismiss listener runs the caller's listener first and then removes the entry.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.HashMap;

/**
 * Context単位で表示中のDialogを管理する。
 */
public class DialogManager {
    /**
     * Each Context is held until its dialog is dismissed; a second dialog shown for the same
     * Context replaces the first entry.
     */
    private static HashMap<Context,Dialog> map_ = new HashMap<Context, Dialog>();

    /**
     * Contextに関連付けられたDialogが表示中か判定する。
     * @param baseContext Contextに関連付けられたDialogの表示状態を確認する
     * @return Contextに関連付けられたDialogが表示中か否か
     */
	public static boolean isShowing(Context baseContext){
		Dialog dialog = map_.get(baseContext);
		if(dialog != null && dialog.isShowing()){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Contextに関連付けてDialogを表示する。
	 * @param baseContext 関連付けるContext
	 * @param dialog 表示するDialog
	 * @param dismissListener Dialogが閉じられたときの処理
	 * @return 表示時処理に成功するとtrue
	 */
	public static boolean showDialog(final Context baseContext, Dialog dialog,
			final DialogInterface.OnDismissListener dismissListener) {
		dialog.show();
		if (dialog.isShowing()) {
			// Replaces any dismiss listener already set on the dialog, which is why the caller's
			// listener is passed in and chained here.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (dismissListener != null) {
						dismissListener.onDismiss(dialog);
					}
					map_.remove(baseContext);
				}
			});
			map_.put(baseContext, dialog);
		}
		return dialog.isShowing();
	}
	
	/**
	 * baseContextに関連付けられたダイアログを閉じる。
	 * @param baseContext baseContextに関連付けられたダイアログが閉じられる
	 */
	public static void dismissDialog(Context baseContext) {
		Dialog dialog = map_.get(baseContext);
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
	
	private DialogManager(){}
}
