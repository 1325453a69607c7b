/*
 * Saves a report of an uncaught crash as an XML file in the app's files directory and, on a later
 * launch, offers to send it to a server. When the process crashes, uncaughtException has
 * writeReportData write device and build fields, the app version and package, a UUID, every stack
 * trace in the cause chain, the last browser URLs and a snapshot of browser settings, then hands
 * the throwable to the handler that was the default when this object was built. From an Activity,
 * showBugReportDialog checks for the file and asks the user; declining deletes it, and accepting
 * opens a second dialog for an email and a comment. Either choice in that second dialog starts a
 * background thread that logs in through SecureHttpClient, posts the file with Base64 headers and
 * then deletes the file. Each branch shown here ends by running nextProcess.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.net.ParseException;
import android.os.Build;
import android.util.Base64;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.DialogResult;
import com.talbeza.android.nflifebrowser.util.Log;
import com.talbeza.android.nflifebrowser.util.SecureHttpClient;
import com.talbeza.android.nflifebrowser.util.Uuid;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlSerializer;

/**
 * 
 * クラッシュしたときにクラッシュに関する情報をファイルに書き出し、
 * 次回起動時に送信を促すcrash reporter
 *
 */
class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	//===========================================================================
	// private static final 定数
	//===========================================================================
    
    private static final String         LOGTAG                  = "ExceptionReporter";
    
    /** POST先のpath */
    private static final String POST_PATH_CRASHREPORT    = "browser_failures";
    
    /** ファイル保存パス */
    private static final String BUG_REPORT_FILE_NAME        = "crashreport.xml";
    
    //===========================================================================
    // private メンバ変数
    //===========================================================================
    
    /** デフォルトのハンドラ */
    private final Thread.UncaughtExceptionHandler defaultHandler_;

    /** Application */
    private final Application application_;
    
    //===========================================================================
    // コンストラクタ
    //===========================================================================

    /**
     * コンストラクタ
     * @param application Application
     */
    ExceptionReporter(Application application) {
        this.application_ = application;
        // Captured once, at construction, so the crash is passed on to whatever handler was the
        // default at that moment rather than to one installed later.
        this.defaultHandler_ = Thread.getDefaultUncaughtExceptionHandler();
    }
    
    //===========================================================================
    // overridden メソッド
    //===========================================================================
    
    /**
     * {@inheritDoc}
     */    
    public void uncaughtException(Thread thread, Throwable ex) {
        // FileOutputStream(File) truncates an existing file, so only the most recent crash report
        // is kept; an older report that was never sent is overwritten.
        try {
            PrintWriter writer = new PrintWriter(
                    new FileOutputStream(getReportFile(application_)));
            writeReportData(writer, ex);
            writer.close();
        } catch (FileNotFoundException e) {
            Log.e(LOGTAG,e.toString());
        }
        Log.d(LOGTAG, ex.toString());
        // Passing the throwable on keeps the platform's normal crash handling; this handler only
        // adds the report file in front of it.
        defaultHandler_.uncaughtException(thread, ex);
    }
    
    //===========================================================================
    // public static メソッド
    //===========================================================================
    
    /**
     * クラッシュレポート送信促しダイアログを表示する
     * @param context DialogManager.showDialog()呼び出し時に使われるcontext
     * @param nextProcess クラッシュレポート送信処理終了時の実行処理
     */
    static void showBugReportDialog(final Activity context,
            final Runnable nextProcess) {
        // getReportFile builds the same path the crash writer used, so the file found here is the
        // one written by uncaughtException.
        final File file = getReportFile(context.getApplication());
        if (file == null || !file.exists()) {
            // バグレポートファイルが無い場合はそのまま次の処理へ
            nextProcess.run();
            return;
        }
        // The flag starts false and only the positive button sets it to true. The negative button
        // has no listener and the back key only dismisses, so both count as declining.
        final DialogResult result = new DialogResult(false);
        AlertDialog dialog = new AlertDialog.Builder(context)
        .setTitle(R.string.crashreport_title)
        .setMessage(R.string.crashreport_message)
        .setPositiveButton(R.string.crashreport_button_proceed,
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface arg0, int arg1) {
                        result.set(true);
                    }
        })
        .setNegativeButton(R.string.crashreport_button_cancel, null).create();
        // The decision is made in the dismiss listener rather than in the click listener, so every
        // way of closing the dialog passes through exactly one of the two branches below.
        DialogManager.showDialog(context, dialog,
                new DialogInterface.OnDismissListener(){
            public void onDismiss(DialogInterface arg0) {
                if (result.get()) {
                    showInputDialog(context, file, nextProcess);
                } else {
                    // バグレポート削除
                    file.delete();
                    // Runs whether or not the delete succeeded; the caller's flow continues either
                    // way.
                    nextProcess.run();
                }
            }
        });
    }

    /**
     * 詳細入力ダイアログの処理
     */
    private static void showInputDialog(final Activity context, 
            final File file, final Runnable nextProcess) {
        // The inflated layout must contain the EditTexts crashreport_email and
        // crashreport_comment, because the dismiss listener looks them up by those ids on the
        // dialog.
        View view = LayoutInflater.from(context).inflate(R.layout.crashrepot_input, null);
        final DialogResult result = new DialogResult(false);
        AlertDialog dialog = new AlertDialog.Builder(context)
        .setTitle(R.string.crashreport_input_title)
        .setView(view)
        .setPositiveButton(R.string.crashreport_input_button_proceed,
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        result.set(true);
                }
        })
        .setNegativeButton(R.string.crashreport_input_button_cancel, null).create();
        DialogManager.showDialog(context, dialog,
                new DialogInterface.OnDismissListener(){
            public void onDismiss(DialogInterface dialog) {
                if (result.get()) {
                    // The views are found through the dialog because the inflated view is attached
                    // to it with setView; they are read only after confirmation.
                    AlertDialog cDialog = (AlertDialog)dialog;
                    EditText email = 
                            (EditText)cDialog.findViewById(R.id.crashreport_email);
                    EditText edit = 
                            (EditText)cDialog.findViewById(R.id.crashreport_comment);
                    String from = email.getText().toString();
                    String comment = edit.getText().toString();
                    // The texts are passed through as typed. An empty email or comment makes
                    // postBugReport leave out the matching header.
                    postBugReportInBackground(file, from, comment);
                } else {
                    // Cancel here still uploads the report, just with no email and no comment;
                    // both strings being empty makes postBugReport send no extra headers.
                    postBugReportInBackground(file, "", "");
                }
                // The upload runs on its own thread, so the next step starts at once without
                // waiting for the network.
                nextProcess.run();
            }
        });
    }
    
    /**
     * 指定したApplicationのgetFilesDir()のpathを基点としたバグレポートファイルのFileオブジェクトを返す
     * @param application Application
     * @return バグレポートファイルのFileオブジェクト
     */
    private static File getReportFile(Application application) {
        // The path is fixed as crashreport.xml directly under getFilesDir(), so writer and reader
        // agree without any shared state. The result is never null, but the file may not exist.
        return new File(application.getFilesDir(), BUG_REPORT_FILE_NAME);
    }
    
    /**
     * バックグラウンドで、サーバへのバグレポートのポストを開始し、終了後にはバグレポートファイルを削除する 
     * @param file バグレポートファイル 
     * @param from mail
     * @param comment
     */
    private static void postBugReportInBackground(final File file, 
            final String from, final String comment) {
        // Network I/O runs on a new thread so the dialog's UI thread is not blocked.
        Thread bgThread = new Thread(new Runnable(){
            public void run() {
                postBugReport(file, from, comment);
                // Runs after postBugReport returns, whether the login failed, the post threw, or
                // the server answered. Each report therefore gets a single upload attempt before
                // the file is removed.
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
        });
        bgThread.start();
    }    
    
    /**
     * サーバへのバグレポートのポストをブロッキングで実行する
     * @param file バグレポートファイル
     * @param from mail
     * @param comment
     * @return なし
     */
    private static void postBugReport(File file, 
            String from, String comment) {
        
        // A fresh client is created per post, and its connection manager is shut down on every
        // exit: after a failed login below and in the finally block.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        SecureHttpClient client = 
                new SecureHttpClient(httpClient);
        // Nothing is posted unless login succeeds; returning early still lets the caller delete
        // the file.
        if (!client.login()) {
            httpClient.getConnectionManager().shutdown();
            return;
        }
        
        // The base URL comes from the system property nflife.url.reports, with a built-in default
        // when it is unset, and the path browser_failures is appended to it.
        HttpPost method = new HttpPost(System.getProperty("nflife.url.reports", "https://reports.example/ad/") + POST_PATH_CRASHREPORT);
        try {
            //Header 
            if (from.length() > 0) {
                byte[] fromEncode = from.getBytes();
                String fromStr = Base64.encodeToString(fromEncode, Base64.NO_WRAP);
                method.setHeader("X-From", fromStr);
            }
            if (comment.length() > 0) {
                byte[] commentEncode = comment.getBytes();
                String commentStr = Base64.encodeToString(commentEncode, Base64.NO_WRAP);
                method.setHeader("X-Comment", commentStr);
            }
            
            // ボディ
            method.setEntity(new FileEntity(file, "application/xml"));
            HttpResponse response = client.execute(method);
            // Only the status line is logged; the response code is not otherwise checked, so a
            // server error looks the same to the caller as success.
            Log.i(LOGTAG, "Response : " + response.getStatusLine());
        } catch (ClientProtocolException e) {
            Log.e(LOGTAG, e.toString());
        } catch (IOException e) {
            Log.e(LOGTAG, e.toString());
        } catch (ParseException e) {
            Log.e(LOGTAG, e.toString());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
    
    /**
     * レポートを作成して、Writerに書き出す
     * @param writer バグレポートファイルのWriter
     * @param ex UncaughtExceptionから飛んできたThrowableインスタンス
     * @return なし
     */
    private void writeReportData(Writer writer, Throwable ex) {
        try {
            // The report is one bugreport root element whose children are written in a fixed
            // order. Each child uses the empty namespace and is built with startTag, text and
            // endTag, so the tag pairs must stay balanced when fields are added.
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writer);
            // Writes an XML declaration with UTF-8 encoding and standalone set to true.
            serializer.startDocument("UTF-8", true);
            
            // 各種エラー情報取得
            serializer.startTag("", "bugreport");

            // 端末モデル
            serializer.startTag("", "model");
            serializer.text(Build.MODEL);
            serializer.endTag("", "model");

            // バージョン(SDK)
            serializer.startTag("", "sdk");
            serializer.text(String.valueOf(Build.VERSION.SDK_INT));
            serializer.endTag("", "sdk");
            
            // CPUアーキテクチャ
            serializer.startTag("", "cpuabi");
            serializer.text(Build.CPU_ABI);
            serializer.endTag("", "cpuabi");
            
            // インクリメンタルバージョン
            serializer.startTag("", "incremental");
            serializer.text(Build.VERSION.INCREMENTAL);
            serializer.endTag("", "incremental");
            
            //ビルド番号
            serializer.startTag("", "id");
            serializer.text(Build.ID);
            serializer.endTag("", "id");
            
            // モバイルビルドバージョン
            serializer.startTag("", "modversion");
            // The mod version and the app version name come from Diagnosis.
            serializer.text(Diagnosis.getModVersion());
            serializer.endTag("", "modversion");
            
            // appバージョン
            serializer.startTag("", "appversion");
            serializer.text(Diagnosis.getVersionName(application_));
            serializer.endTag("", "appversion");
            
            // パッケージ名
            serializer.startTag("", "package");
            serializer.text(application_.getPackageName());
            serializer.endTag("", "package");
            
            // UUID
            serializer.startTag("", "uuid");
            serializer.text(Uuid.getInstance().getUuid());
            serializer.endTag("", "uuid");
            
            // スタックトレース
            for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
                serializer.startTag("", "stacktrace");
                // The exception attribute is the throwable's toString, meaning its class name plus
                // any message.
                serializer.attribute("", "exception", cause.toString());
                StackTraceElement[] trace = cause.getStackTrace();
                for (int i = 0; i < trace.length; i++) {
                    StackTraceElement traceElement = trace[i];
                    serializer.startTag("", "at");
                    serializer.attribute("", "class", traceElement.getClassName());
                    serializer.attribute("", "method", traceElement.getMethodName());
                    // Each frame becomes an at element. The line attribute is whatever
                    // getLineNumber returns, which is negative when the line is unknown or the
                    // frame is native.
                    serializer.attribute("", "line", String.valueOf(traceElement.getLineNumber()));
                    serializer.endTag("", "at");
                }
                serializer.endTag("", "stacktrace");
            }
            
            // 直前のlastUrl_
            serializer.startTag("", "lasturl");
            // Reads BrowserActivity's static fields directly, so the report holds the URLs as they
            // stood at the moment of the crash.
            serializer.text(BrowserActivity.lastUrl_);
            serializer.endTag("", "lasturl");
            
            // 直前のrequestUrl_
            serializer.startTag("", "requesturl");
            serializer.text(BrowserActivity.requestUrl_);
            serializer.endTag("", "requesturl");
            
            // 設定値
            BrowserSettings settings = BrowserSettings.getInstance();
            serializer.startTag("", "settings");
            
            serializer.startTag("", "settingitem");
            serializer.attribute("", "name", "AcceptCookies");
            serializer.attribute("", "value", String.valueOf(settings.getAcceptCookies()));
            serializer.endTag("", "settingitem");
            
            serializer.startTag("", "settingitem");
            serializer.attribute("", "name", "BlockPopupWindows");
            serializer.attribute("", "value", String.valueOf(settings.getBlockPopupWindows()));
            serializer.endTag("", "settingitem");

            serializer.startTag("", "settingitem");
            serializer.attribute("", "name", "CrossBookmark");
            serializer.attribute("", "value", String.valueOf(settings.getCrossBookmark()));
            serializer.endTag("", "settingitem");

            serializer.startTag("", "settingitem");
            serializer.attribute("", "name", "DefaultZoom");
            serializer.attribute("", "value", String.valueOf(settings.getDefaultZoom()));
            serializer.endTag("", "settingitem");

            serializer.startTag("", "settingitem");
            serializer.attribute("", "name", "DiagonalDisplay");
            serializer.attribute("", "value", String.valueOf(settings.getDiagonalDisplay()));
            serializer.endTag("", "settingitem");
            
            serializer.startTag("", "settingitem");
            serializer.attribute("", "name", "GeoLocationEnabled");
            serializer.attribute("", "value", String.valueOf(settings.getGeoLocationEnabled()));
            serializer.endTag("", "settingitem");
            
            serializer.startTag("", "settingitem");
            serializer.attribute("", "name", "JavaScriptEnabled");
            serializer.attribute("", "value", String.valueOf(settings.getJavaScriptEnabled()));
            serializer.endTag("", "settingitem");
            
            serializer.startTag("", "settingitem");
            serializer.attribute("", "name", "LoadPageInOverviewMode");
            serializer.attribute("", "value", String.valueOf(settings.getLoadPageInOverviewMode()));
            serializer.endTag("", "settingitem");
            
            serializer.startTag("", "settingitem");
            serializer.attribute("", "name", "LoadsImagesAutomatically");
            serializer.attribute("", "value", String.valueOf(settings.getLoadsImagesAutomatically()));
            serializer.endTag("", "settingitem");
            
            serializer.startTag("", "settingitem");
            serializer.attribute("", "name", "PluginsEnabled");
            serializer.attribute("", "value", String.valueOf(settings.getPluginsEnabled()));
            serializer.endTag("", "settingitem");

            serializer.startTag("", "settingitem");
            serializer.attribute("", "name", "RememberPasswords");
            serializer.attribute("", "value", String.valueOf(settings.getRememberPasswords()));
            serializer.endTag("", "settingitem");

            serializer.startTag("", "settingitem");
            serializer.attribute("", "name", "SaveFormData");
            serializer.attribute("", "value", String.valueOf(settings.getSaveFormData()));
            serializer.endTag("", "settingitem");
            
            serializer.startTag("", "settingitem");
            serializer.attribute("", "name", "ShowSecurityWarnings");
            serializer.attribute("", "value", String.valueOf(settings.getShowSecurityWarnings()));
            serializer.endTag("", "settingitem");
            
            serializer.endTag("", "settings");

            
            // end
            serializer.endTag("", "bugreport");
            
            // endDocument closes any tags still open. Both the serializer and the writer are
            // flushed so the bytes reach the file before uncaughtException closes it.
            serializer.endDocument();
            serializer.flush();
            writer.flush();
        } catch (IllegalArgumentException e) {
            Log.e(LOGTAG,e.toString());
        } catch (IllegalStateException e) {
            Log.e(LOGTAG,e.toString());
        } catch (IOException e) {
            Log.e(LOGTAG,e.toString());
        }
    }
}
