/*
 * Launch entry point that initializes the logging, debug, id and diagnosis helpers, then gates the
 * app behind an EULA before forwarding to BrowserActivity. onCreate runs doCheckVersion, which
 * opens the private preferences, sets up the Diagnosis singleton and starts LaunchSucceededFlow.
 * The flow loads the locale-specific EULA asset and compares its embedded version with the version
 * stored in preferences. It then either shows the agreement dialog or goes straight to
 * sendDiagIfNeeded. Accepting a new EULA records its version and runs a background migration of
 * two databases before the same send-and-forward step; declining finishes the activity.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.DebugChecker;
import com.talbeza.android.nflifebrowser.util.Log;
import com.talbeza.android.nflifebrowser.util.Uuid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NFLifeBrowserActivity extends Activity {
    private static final String LOGTAG = "nfb";

    private static final String EULA_ASSET_FILE_NAME_JA = "eula_ja.html";
    private static final String EULA_ASSET_FILE_NAME_DEFAULT = "eula.html";

    /**
     * Preference file that holds the accepted EULA version; the same SharedPreferences object is
     * also handed to Diagnosis.initialize, so both use one file.
     */
    private static final String SHARED_PREFERENCE_NAME = "com.talbeza.android." + "nflifebrowser_diagnosis_preferences";

    /**
     * Stores the EULA version the user agreed to; when absent, the read default is -1, which never
     * counts as accepted.
     */
    private static final String KEY_EULA_ACCEPTED_VERSION = "eula_accepted_version";

    private SharedPreferences preferences_;

    /**
     * Static so it outlives this activity instance: while a migration runs, a new launch of this
     * activity sees true and finishes instead of showing the EULA or starting a second migration.
     */
    private static boolean isImporting_ = false;

    private Diagnosis diagnosis_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helpers are initialized before doCheckVersion because the flow it starts logs
        // through Log right away.
        super.onCreate(savedInstanceState);

        // Logクラスを初期化する
        Log.initialize(this);
        // DebugCheckerクラスを初期化する
        DebugChecker.initialize(this);
        // Uuidクラスを初期化する
        Uuid.initialize(this);

        // バージョンチェック処理
        doCheckVersion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with Diagnosis.initialize in doCheckVersion; the singleton is released whenever
        // this activity is destroyed, including after the finish that forwards to BrowserActivity.
        Diagnosis.release();
    }

    /**
     * バージョンチェック処理
     */
    private void doCheckVersion() {
        // シェアドプリファレンスの生成
        preferences_ = NFLifeBrowserActivity.this.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // DiagnosisクラスをInit
        Diagnosis.initialize(NFLifeBrowserActivity.this, preferences_);
        // DiagnosisクラスインスタンスをGet
        diagnosis_ = Diagnosis.getInstance();
        // 起動成功時フロー
        new LaunchSucceededFlow().start();
    }

    /**
     * 送信の必要が有るか
     */
    private boolean isNeedToSendDiag() {
        // Only a checkNeedToSend result of exactly 1 means no send; any other value, such as 0 or
        // -1, is treated as a send being needed.
        boolean result;
        // 送信の必要があるかをチェックする
        int checkResult = diagnosis_.checkNeedToSend();

        if (checkResult == 1) { // 送信\不要
            result = false;
        }
        else{ // 送信要
            result = true;
        }

        return result;
    }


    /**
     * 送信開始
     */
    private void startSendDiag() {
        // 送信スレッドを開始する
        diagnosis_.startSend();
    }

    /**
     * 終了
     */
    private void exitApplication() {
        // Used by the decline and import-in-progress paths; it only finishes this activity, so no
        // BrowserActivity is started on those paths.
        finish();
    }

    /**
     * 起動成功時フロー
     */
    private class LaunchSucceededFlow {
        /**
         * Raw EULA HTML, loaded once in showEulaDialogIfNeeded, or the empty string if the asset
         * could not be read; every later version check parses this same text.
         */
        private String eulaText_;

        public void start() {
            showEulaDialogIfNeeded();
        }

        /**
         * EULAダイアログ表示(必要時)
         */
        private void showEulaDialogIfNeeded() {
            // The text must be loaded before the branches below because isEulaAccepted and
            // setEulaAccepted read the version from it.
            eulaText_ = loadEulaText();
            // インポート中
            if(isImporting_) {
                exitApplication();
            }
            // EULAに同意していない
            else if (!isEulaAccepted()) {
                // EULAダイアログを表示
                showEulaDialog();
            }
            // EULAに同意済み
            else {
                // 送信\が必要か
                sendDiagIfNeeded();
            }
        }

        /**
         * EULAダイアログを表示
         */
        private void showEulaDialog() {
            assert(eulaText_ != null);

            TextView eulaTextView = new TextView(NFLifeBrowserActivity.this);
            eulaTextView.setMovementMethod(LinkMovementMethod.getInstance());
            eulaTextView.setTextColor(eulaTextView.getCurrentTextColor());
            // The asset is HTML, so Html.fromHtml turns it into styled text, and the
            // LinkMovementMethod set above makes its links tappable.
            CharSequence eulaText = Html.fromHtml(eulaText_);
            eulaTextView.setText(eulaText);

            // EULAのフォーマット設定追加
            ScrollView eulaTextScrollView = new ScrollView(NFLifeBrowserActivity.this);
            // The TextView sits in a vertical LinearLayout inside a ScrollView so a long EULA
            // scrolls within the dialog; the margins set below are 3 pixels on each side.
            LinearLayout eulaTextLayout = new LinearLayout(NFLifeBrowserActivity.this);
            eulaTextLayout.setOrientation(LinearLayout.VERTICAL);
            // 親View(LinearLayout)のWidth/Hight
            LinearLayout.LayoutParams eulaTextLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 子View(TextView)のマージン設定
            eulaTextLayoutParams.setMargins(3, 3, 3, 3);
            // Add EULA TextView
            eulaTextLayout.addView(eulaTextView, eulaTextLayoutParams);
            // 孫ViewのExpandable設定
            FrameLayout.LayoutParams eulaTextScrollViewParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            // Scroll設定
            eulaTextScrollView.addView(eulaTextLayout, eulaTextScrollViewParams);

            // EULAダイアログ設定
            new AlertDialog.Builder(NFLifeBrowserActivity.this).setTitle(R.string.eula_title)
                    .setView(eulaTextScrollView).setPositiveButton(R.string.eula_button_agree, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Checked again at click time because another launch may have started
                            // a migration since the dialog appeared. If the EULA is still
                            // unaccepted, its version is saved before migrateData, and
                            // sendDiagIfNeeded runs only after the migration finishes; if it was
                            // accepted in the meantime, migration is skipped.
                            if(isImporting_) {
                                exitApplication();
                            }
                            // EULA未同意
                            else if (!isEulaAccepted()) {
                                // EULA同意
                                setEulaAccepted();
                                // ファイルマイグレーション
                                migrateData();
                            }
                            else {
                                // 送信\が必要か
                                sendDiagIfNeeded();
                            }
                        }
                    }).setNegativeButton(R.string.eula_button_disagree, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining leaves the stored version unchanged, so the dialog appears
                            // again on the next launch.
                            exitApplication();
                        }
                    }).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
                        /**
                         * EULA表示中に検索キーが押下された場合は処理を行わない
                         */
                        @Override
                        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                            // Returning true consumes only the search key; every other key gets
                            // normal handling, and setCancelable(false) keeps back from dismissing
                            // the dialog.
                            boolean result = false;
                            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                                result = true;
                            }
                            return result;
                        }
                    }).show();
        }

        /**
         * EULAを読み込む
         *
         * @return eulaText
         */
        private String loadEulaText() {

            String eulaFileName;
            // Compares language codes only, so any Japanese locale, whatever its country, gets
            // eula_ja.html and all other locales get eula.html.
            if (Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage())) {
                eulaFileName = EULA_ASSET_FILE_NAME_JA;
            } else {
                eulaFileName = EULA_ASSET_FILE_NAME_DEFAULT;
            }

            String eulaText = "";
            try {
                InputStream inputStream = getResources().getAssets().open(eulaFileName);
                // The asset is decoded as UTF-8 regardless of the platform default.
                eulaText = readTextFile(inputStream, "UTF-8");
                inputStream.close();
            }
            // テキスト読み込みでエラーが発生した場合は動作を継続する
            catch (IOException e) {
                // On failure the empty string is returned; it has no version marker, so
                // getEulaVersionNumber yields 0 and the EULA never counts as accepted.
                Log.w(LOGTAG, "Failed to load eula text: " + e);
                // EULAテキストは空として扱う
            }

            return eulaText;
        }

        /**
         * EULAのバージョン番号を取得
         *
         * @param eulaText EULAテキスト
         * @return EULAのバージョン
         */
        private int getEulaVersionNumber(String eulaText) {
            int version = 0;
            // 正規表現でバージョン番号を取得
            Pattern eulaVersionPattern = Pattern.compile("<!--\\s*version:\\s*(\\d+)");
            // Matches the first comment of the form <!-- version: N, with whitespace around
            // "version:" optional; for example "<!--version:12" gives 12.
            Matcher m = eulaVersionPattern.matcher(eulaText);
            if (m.find()) {
                String versionText = m.group(1);
                try {
                    // Digits beyond the int range, such as 99999999999, throw here and leave the
                    // version at 0.
                    version = Integer.parseInt(versionText);
                }
                catch (NumberFormatException e) {
                    Log.w(LOGTAG, "Failed to parse eula version number: " + e);
                }
            } else {
                Log.w(LOGTAG, "Failed to get eula version number");
            }
            // 0 means no usable version; isEulaAccepted never treats it as accepted, so such a
            // EULA is shown on every launch.
            return version;
        }

        /**
         * EULAに同意済みか
         */
        private boolean isEulaAccepted() {

            int thisVersion = getEulaVersionNumber(eulaText_);
            // -1 is the default when nothing has been stored yet. Example: stored 3 and asset
            // version 3 gives true, while stored 3 and asset version 4 gives false, so a revised
            // EULA is shown again.
            int acceptedVersion = preferences_.getInt(KEY_EULA_ACCEPTED_VERSION, -1);

            // 保存済みの承認バージョンが正の値で、現在のEULAバージョンと一致する場合に承認済みとみなす
            return (acceptedVersion > 0 && thisVersion == acceptedVersion);
        }

        /**
         * EULA承認状態を記録
         *
         * isEulaAccepted()も参照のこと
         */
        private void setEulaAccepted() {
            assert(eulaText_ != null);

            SharedPreferences.Editor editor = preferences_.edit();
            int thisVersion = getEulaVersionNumber(eulaText_);
            // Stores the version parsed from the text the user saw, even 0, which isEulaAccepted
            // rejects.
            editor.putInt(KEY_EULA_ACCEPTED_VERSION, thisVersion);

            // commit writes synchronously, so the value is saved before the migration starts.
            editor.commit();
        }

        /**
         * 送信\が必要な場合
         */
        private void sendDiagIfNeeded() {
            // 送信の必要が有るか
            if (isNeedToSendDiag()) {
                // 送信開始
                startSendDiag();
            }

            // Forwarding happens whether or not a send was started.
            startBrowserActivity();
        }

        /**
         * BrowserActivity起動
         */
        private void startBrowserActivity() {

            // Reuses the intent that launched this activity, keeping its action, data and extras,
            // and only retargets it to BrowserActivity.
            Intent intent = getIntent();
            intent.setClass(NFLifeBrowserActivity.this, BrowserActivity.class);
            NFLifeBrowserActivity.this.startActivity(intent);
            // Finishing removes this activity from the back stack, so back from the browser does
            // not return here; it also leads to onDestroy and Diagnosis.release.
            NFLifeBrowserActivity.this.finish();
        }


        private void migrateData() {
            final ProgressDialog dialog = new ProgressDialog(NFLifeBrowserActivity.this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(NFLifeBrowserActivity.this.getString(R.string.migrate_data));
            // The dialog cannot be cancelled and the search key is consumed, so the spinner stays
            // until the migration completes.
            dialog.setCancelable(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                /**
                 * インポート処理中に検索キーが押下された場合は処理を行わない
                 */
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                    boolean result = false;
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        result = true;
                    }
                    return result;
                }
            });

            // onPreExecute and onPostExecute run on the UI thread around doInBackground on a
            // worker thread, so isImporting_ is set before the work starts and cleared before
            // sendDiagIfNeeded runs.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    isImporting_ = true;
                    dialog.show();
                }

                @Override
                protected Void doInBackground(Void... arg0) {
                    // Runs off the UI thread; the two databases are migrated one after the other,
                    // bookmark.db first.
                    MigrateUtils.migrateData(NFLifeBrowserActivity.this, "bookmark.db");
                    MigrateUtils.migrateData(NFLifeBrowserActivity.this, "scrap.db");

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    isImporting_ = false;
                    dialog.dismiss();

                    // 送信\が必要か
                    sendDiagIfNeeded();
                }
            };

            // AsyncTask.execute must be called on the UI thread; here it runs from the dialog's
            // click handler.
            task.execute();
        }
    }

    /**
     * テキストファイル読み込み処理
     *
     * @return ファイルの文字列
     */
    private static String readTextFile(InputStream inputStream, String encoding) throws IOException {
        StringBuilder builder = new StringBuilder();
        // Each line gets '\n' appended, so CRLF endings become '\n' and non-empty output always
        // ends with a newline.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, encoding)); // ファイル文字列読み込み
        String line;

        while ((line = reader.readLine()) != null) {
            builder.append(line);
            builder.append('\n');
        }
        // Closing the reader also closes the passed-in stream.
        reader.close();

        return builder.toString();
    }
}
