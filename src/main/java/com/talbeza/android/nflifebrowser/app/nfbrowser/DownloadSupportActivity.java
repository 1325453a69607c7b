/*
 * Shows one download dialog chosen by the launching intent's action and finishes when that dialog
 * is dismissed. DownloadManager starts it with the error action, passing a title resource id and a
 * message. The cancel action asks for confirmation and on yes tells DownloadManager to cancel the
 * download with the given id. Any other action finishes at once.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.talbeza.android.nflifebrowser.lite.R;

public class DownloadSupportActivity extends Activity {
  public final static String ACTION_CANCEL_DIALOG = DownloadSupportActivity.class.getName() + ".action.cancel_dialog";
  public final static String EXTRA_CANCEL_DIALOG_TITILE = DownloadSupportActivity.class.getName() + ".extra.cancel_dialog_title";
  public final static String EXTRA_CANCEL_DIALOG_TEXT = DownloadSupportActivity.class.getName() + ".extra.cancel_dialog_text";
  public final static String EXTRA_CANCEL_DIALOG_ID = DownloadSupportActivity.class.getName() + ".extra.cancel_dialog_id";

  public final static String ACTION_ERROR_DIALOG = DownloadSupportActivity.class.getName() + ".action.error_dialog";
  public final static String EXTRA_ERROR_TITLE = DownloadSupportActivity.class.getName() + ".extra.error_title";
  public final static String EXTRA_ERROR_TEXT = DownloadSupportActivity.class.getName() + ".extra.error_text";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Intent intent = getIntent();
    final String action = intent.getAction();
    if( ACTION_CANCEL_DIALOG.equals(action) ){
      // A missing id extra gives -1.
      final int id = intent.getIntExtra(EXTRA_CANCEL_DIALOG_ID, -1);
      showCancelDialog(id);
    }else if( ACTION_ERROR_DIALOG.equals(action) ){
      // The title is a string resource id; without the extra it is -1.
      final int title = intent.getIntExtra(EXTRA_ERROR_TITLE, -1);
      final String text = intent.getStringExtra(EXTRA_ERROR_TEXT);
      showErrorDialog(title, text);
    }else{
      // With an unknown or missing action nothing is shown.
      this.finish();
    }
  }

  /**
   * ダウンロードキャンセルダイアログを出す。<br>
   * 承認されるとidに該当するダウンロードをキャンセルする。
   * @param id ダウンロードアイテムのID
   */
  private void showCancelDialog(final int id){
    // However the dialog closes, by a button or back, this runs and ends the activity.
    final DialogInterface.OnDismissListener onCancel =  new DialogInterface.OnDismissListener(){
      public void onDismiss(DialogInterface dialog){
        finish();
      }
    };
    final AlertDialog dialog = new AlertDialog.Builder(this)
      .setTitle(R.string.common_dialog_title_confirmation)
      .setMessage(R.string.download_confirmation_cancel_message)
      .setPositiveButton(R.string.common_button_yes, new DialogInterface.OnClickListener(){
      public void onClick(DialogInterface dialog, int which) {
        // DownloadManager must already be initialized in this process.
        final DownloadManager dl = DownloadManager.getInstance();
        dl.clearDownload(id);
      }
      })
      .setNegativeButton(R.string.common_button_no, null)
      .create();
    DialogManager.showDialog(this, dialog, onCancel);
  }

  /**
   * ダウンロードエラーを表示する。
   * @param title タイトル文
   * @param message  メッセージ文
   */
  private final void showErrorDialog(int title, String message){
    final DialogInterface.OnDismissListener onCancel =  new DialogInterface.OnDismissListener(){
      public void onDismiss(DialogInterface dialog){
        finish();
      }
    };
    final AlertDialog dialog = new AlertDialog.Builder(this)
    .setTitle(title)
    .setMessage(message)
    .setIcon(android.R.drawable.ic_dialog_alert)
    .setPositiveButton(R.string.common_button_ok, null)
    .create();
    // No OK handler is needed; closing the dialog runs the listener, which finishes the activity.
    DialogManager.showDialog(this, dialog, onCancel);
}

}
