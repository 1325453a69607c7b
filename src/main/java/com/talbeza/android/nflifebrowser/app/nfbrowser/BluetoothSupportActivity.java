/*
 * Turns the launching Intent into at most one dialog and finishes the activity when that dialog is
 * dismissed. onCreate matches the action against Intent.ACTION_SEND and the four ACTION_
 * constants, checks the extras each one needs, and either calls one show method or finishes at
 * once. Each show method builds an AlertDialog, passes it to DialogManager.showDialog with a
 * dismiss listener that calls finish(), and forwards the user's choice to the BluetoothManager
 * singleton: send, receive, cancel, pick a device or rescan.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.DialogResult;

/**
 * Bluetooth送受信に関するダイアログを表示するActivity。
 * 受けとったIntentのaction文字列に対応するダイアログを表示し、ダイアログが閉じられたら終了する。
 * 各アクションの必須extraは以下を参照。
 * @see #showIntentMenu
 * @see #showCancelDialog
 * @see #showSelectDialog
 * @see #showErrorDialog
 */
public class BluetoothSupportActivity extends Activity {

	/**
	 * スクラップ送信用アクション文字列
	 * 必須extraキー
	 * EXTRA_SCRAPBOOK_ID:int 送信するスクラップのID。
	 */
	public static final String ACTION_SHARE_SCRAPBOOK = BluetoothSupportActivity.class.getName() + ".action.share_scrapbook";
	/**
	 * Read with getIntExtra and a default of -1, so -1 means no id and the activity finishes; any
	 * other int, negative ones included, is passed on.
	 */
	public static final String EXTRA_SCRAPBOOK_ID = BluetoothSupportActivity.class.getName() + ".extra_scrapbook_id";
	/**
	 * ユーザにキャンセルの確認をするアクション文字列
	 * 必須extraキー
	 * EXTRA_CANCEL_CONFIRM_TEXT:String ダイアログの表示する文章。
	 */
	public static final String ACTION_CANCEL_CONFIRM = BluetoothSupportActivity.class.getName() + ".action.cancel_confirm";
	public static final String EXTRA_CANCEL_CONFIRM_TITILE = BluetoothSupportActivity.class.getName() + ".extra.cancel_confirm_title";
	/**
	 * onCreate checks only this key for the cancel action; the dialog title comes from a string
	 * resource.
	 */
	public static final String EXTRA_CANCEL_CONFIRM_TEXT = BluetoothSupportActivity.class.getName() + ".extra.cancel_confirm_text";
	/**
	 * ユーザに接続先デバイスを選択させるアクション文字列
	 * 必須extraキー
	 * <p>EXTRA_DEVICES:BluetoothDeviceの配列 ユーザに選択させるデバイスのリスト。
	 * </p>
	 */
	public static final String ACTION_SELECT_DEVICE = BluetoothSupportActivity.class.getName() + ".action.select";
	/**
	 * The value must be an array whose elements are all BluetoothDevice, because onCreate casts
	 * each element and any other type throws ClassCastException.
	 */
	public static final String EXTRA_DEVICES = BluetoothSupportActivity.class.getName() + ".extra.devices";
	/**
	 * ユーザにエラーメッセージを表示させるアクション文字列
	 * 必須extraキー
	 * EXTRA_ERROR_TITLE:String エラーダイアログのタイトル。
	 * EXTRA_ERROR_TEXT:String エラーダイアログの本文。
	 */
	public static final String ACTION_ERROR_DIALOG = BluetoothSupportActivity.class.getName() + ".action.error_dialog";
	/**
	 * Title and text are both required; if either is missing the error dialog is not shown.
	 */
	public static final String EXTRA_ERROR_TITLE = BluetoothSupportActivity.class.getName() + ".extra.error_title";
	public static final String EXTRA_ERROR_TEXT = BluetoothSupportActivity.class.getName() + ".extra.error_text";

	/**
	 * アクションに対応したダイアログを出す。必須extraがなければ終了する。
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		Intent i = getIntent();
		String action = i.getAction();
		// A share from another app's menu: the URL arrives in EXTRA_TEXT and the page title, which
		// may be absent, in EXTRA_SUBJECT.
		if(Intent.ACTION_SEND.equals(action)){
			//送信するURLを選択して「共有」してきた場合
			String url = i.getStringExtra(Intent.EXTRA_TEXT);
			String title = i.getStringExtra(Intent.EXTRA_SUBJECT);
			// Only the URL is required; a null title is passed on unchanged.
			if(url != null) {
				showIntentMenu(url, title);
			} else {
				finish();
			}
		} else if(ACTION_SHARE_SCRAPBOOK.equals(action)) {
			//スクラップを送信するためユーザが選択した場合
			int id = i.getIntExtra(EXTRA_SCRAPBOOK_ID, -1);
			if(id != -1){
				showIntentMenu(id);
			} else {
				finish();
			}
		} else if(ACTION_CANCEL_CONFIRM.equals(action)){
			//ユーザにキャンセルの確認をするためにダイアログを表示する
			String text = i.getStringExtra(EXTRA_CANCEL_CONFIRM_TEXT);
			if (text != null) {
				showCancelDialog(text);
			} else {
				finish();
			}
		} else if(ACTION_SELECT_DEVICE.equals(action)) {
			//ユーザにBluetoothデバイスを選択させるダイアログを出す
			Parcelable[] tmp = i.getParcelableArrayExtra(EXTRA_DEVICES);
			if(tmp != null) {
				// getParcelableArrayExtra returns a Parcelable[] whose runtime type cannot be cast
				// to BluetoothDevice[] as a whole, so the elements are copied one by one.
				BluetoothDevice[] devices = new BluetoothDevice[tmp.length];
				for(int count = 0; count < tmp.length; count++) {
					devices[count] = (BluetoothDevice)tmp[count];
				}
				// An empty array still shows the dialog, with no device rows and only the rescan
				// button.
				showSelectDialog(devices);
			} else {
				finish();
			}
		} else if(ACTION_ERROR_DIALOG.equals(action)) {
			//エラーが起こったときにその旨ユーザに表示させる
			String title = i.getStringExtra(EXTRA_ERROR_TITLE);
			String text = i.getStringExtra(EXTRA_ERROR_TEXT);
			if(title != null && text != null) {
				showErrorDialog(title, text);
			} else {
				finish();
			}
		} else {
			//不正なアクションが来たら終了する
			finish();
		}
	}
	/**
	 Intent.ACTION_SENDを受けとったときに出現させるダイアログ(送信or受信)
	 送信するURL文字列と、あればそのページのタイトルを受けとる
	 */
	private void showIntentMenu(final String url, final String title) {
		// The order of R.array.transport_menu must match the switch below: index 0 starts a send,
		// index 1 starts a receive.
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.share_page_title)
		.setItems(R.array.transport_menu, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				switch(which) {
				case 0:
					BluetoothManager.getInstance().startSendURL(url, title);
					break;
				case 1:
					BluetoothManager.getInstance().startReceive();
					break;
				default:
					assert(false);
					
				}
			}
		}).create();
		
		// Dismiss fires after an item click as well as after Back, so the activity finishes either
		// way.
		DialogManager.showDialog(this, dialog, new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
	}
	/**
	 BluetoothSupportActivity.ACTION_SHARE_SCRAPBOOKを受けとったときに出現させるダイアログ(送信or受信)
	 必要なextra :
	 EXTRA_SCRAPBOOK_ID:送信するスクラップのID、なければ終了する。
	 */
	private void showIntentMenu(final int id) {
		// Same menu as the URL variant, but index 0 sends the scrapbook whose id onCreate has
		// already checked is not -1.
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.share_scrap_title)
		.setItems(R.array.transport_menu, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case 0:
					BluetoothManager.getInstance().startSendScrapbook(id);
					break;
				case 1:
					BluetoothManager.getInstance().startReceive();
					break;
				default:
					assert(false);
					
				}
			}
		}).create();
		DialogManager.showDialog(this, dialog, new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
	}
	/**
	 BluetoothSupportActivity.ACTION_CANCEL_CONFIRMを受けとったときに出現させるダイアログ。
	 OKを押すとBluetoothManager.cancel()を呼び出す。
	 必須extra:
	 EXTRA_CANCEL_CONFIRM_TEXT:ダイアログの表示する文章。なければ終了する。
	 */
	private void showCancelDialog(String text) {
		// Cancel has a null listener and only dismisses, so BluetoothManager.cancel() runs only
		// when OK is pressed.
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.common_dialog_title_confirmation)
		.setMessage(text)
		.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				BluetoothManager bm = BluetoothManager.getInstance();
				bm.cancel();
			}
		})
		.setNegativeButton(R.string.common_button_cancel, null)
		.create();
		DialogManager.showDialog(this, dialog, new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
	}
	/**
	 BluetoothSupportActivity.ACTION_SELECT_DEVICEに対応するダイアログを表示する
	 デバイスも再スキャンも選ばれずに閉じられたときはBluetoothManager.cancel()を呼び出す
	 必須extra :
	 EXTRA_DEVICES:ペアリングするデバイス候補のパーセルの配列。なければ終了する。
	 */
	private final void showSelectDialog(final BluetoothDevice[] devices) {
		// items runs parallel to devices, so the index a click reports maps straight back to
		// devices[which].
		final String[] items = new String[devices.length];
		
		for(int i=0; i<devices.length; i++){
			items[i] = devices[i].getName();
			// BluetoothDevice.getName() can return null when the name is not known; an empty
			// string keeps the row blank instead.
			if(items[i] == null)
				items[i] = "";
		}
		// Records whether the user chose a device or rescan; it starts false and is read in the
		// dismiss listener.
		final DialogResult result = new DialogResult(false);
		
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.transport_bluetooth_select_device_title)
		.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BluetoothManager.getInstance().selectPair(devices[which]);
				// Click listeners run before the dismiss listener, so the flag is already true
				// when onDismiss checks it.
				result.set(true);
			}
		})
		.setPositiveButton(R.string.transport_buletooth_select_device_btn_rescan, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				BluetoothManager.getInstance().rescan();
				result.set(true);
			}
		}).create();
		
		DialogManager.showDialog(this, dialog, new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Example: pressing Back leaves the flag false, so BluetoothManager.cancel() is
				// called; tapping a device or rescan sets it true, so nothing is cancelled.
				if(!result.get())
					BluetoothManager.getInstance().cancel();
				finish();
			}
		});
	}
	/**
	 BluetoothSupportActivity.ACTION_ERROR_DIALOGに対応するダイアログを表示する
	 必須extra :
	 EXTRA_ERROR_TITLE:ダイアログのタイトル文字列。これがnullならすぐに終了する。
	 EXTRA_ERROR_TEXT:ダイアログの内容文字列。これがnullならすぐに終了する。
	 */
	private final void showErrorDialog(String title, String text) {

		// The OK button has no listener of its own and just dismisses, which ends the activity
		// through the listener below.
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(text)
		.setPositiveButton(R.string.common_button_ok, null)
		.create();
		DialogManager.showDialog(this, dialog, new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
	}
	
}
