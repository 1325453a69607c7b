/*
 * Runs one HTTP download on a worker thread, writes the response body to a file and shows its
 * progress in a status-bar notification. run first prepares the request. A fresh download goes
 * through readyNormalDownload, which creates the file and registers it with insertDownloadDb. A
 * resumed one goes through readyResumeDownload, which sends a Range request and falls back to a
 * fresh download unless the server answers 206. The read loop runs only while the shared
 * DownloadInfo stays DOWNLOADING, so any code that changes that state stops it; downloadData sets
 * COMPLETE or CANCEL at end of stream. The finally block then shows the completion notification or
 * removes the request, notification and DB record and marks the info CANCELED.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.widget.RemoteViews;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * ダウンロードスレッドのクラス.
 *
 */
public class DownloadThread extends Thread {
    /** 書き込みバッファ内のストリーム出力サイズ */
    private final static int BUFFER_SIZE = 1024;
    /** デバッグ用タグ */
    private static final String LOGTAG = "download";
    /** ダウンロード中のデータ保持 */
    private byte[] data_ = new byte[BUFFER_SIZE];
    /** 通信リクエスト */
    private HttpGet request_;
    /** ダウンロード状態を保持オブジェクト */
    private DownloadInfo info_;
    /** コンテキストオブジェクト */
    private Context context_;
    /** 保存先ファイル */
    private File saveFile_;
    /** ノーティフィケーション表示に利用するためのオブジェクト */
    private NotificationManager notificationManager_;
    /** 保留分のレジュームダウンロード用の状態管理 */
    private boolean isResume_;

    /**
     * コンストラクタ
     *
     * @param info ダウンロード情報
     * @param context コンテキスト
     */
    public DownloadThread(final DownloadInfo info, final Context context) {
        info_ = info;
        context_ = context;
        notificationManager_ = (NotificationManager)context_.getSystemService(Context.NOTIFICATION_SERVICE);
        // A plain start gives a fresh download; setResume must be called before the thread starts,
        // because run reads this flag once at its beginning.
        isResume_ = false;
    }

    @Override
    public void run() {
        // Background priority keeps the network and file work from competing with the UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        HttpClient client = new DefaultHttpClient();
        InputStream in = null;
        FileOutputStream out = null;
        try {
            HttpResponse response;
            if (isResume_) {
                response = readyResumeDownload(client);
            } else {
                // The known content length is passed through; -1 means unknown, and
                // readyNormalDownload then reads the Content-Length header.
                response = readyNormalDownload(client, info_.getContentLength());
            }
            // Both ready methods either return an executed response or throw, so this holds; it is
            // checked only when assertions are enabled.
            assert (response != null);

            // ダウンロード実行
            in = response.getEntity().getContent();
            // Append mode follows isResume_, so resumed bytes go after the part already on disk.
            // If the resume fell back to a fresh download, isResume_ is false by now and the file
            // is opened for overwrite.
            out = new FileOutputStream(saveFile_, isResume_);
            // Only a READY download starts reading. Any other state here skips the loop, and the
            // finally block treats it as not complete.
            if (info_.getState() == DownloadInfo.State.READY) {
                info_.transState(DownloadInfo.State.DOWNLOADING);
                int i = 0;
                while (info_.getState() == DownloadInfo.State.DOWNLOADING) {
                    downloadData(in, out);
                    // Progress is posted on the first pass and then every 100 reads; with a
                    // 1024-byte buffer that is at most 102,400 bytes between updates.
                    if (i % 100 == 0) {
                        updateNotification(info_.getId(), info_.getWhen(), saveFile_, info_.getMimetype(), info_.getCurrentLength(), info_.getContentLength());
                    }
                    i++;
                }
            }
        } catch (IllegalArgumentException e) {
            // Each caught failure marks the download CANCEL and calls showErrorDialog; the finally
            // block below then does the cleanup.
            info_.transState(DownloadInfo.State.CANCEL);
            DownloadManager.getInstance().showErrorDialog();
        } catch (IOException e) {
            info_.transState(DownloadInfo.State.CANCEL);
            DownloadManager.getInstance().showErrorDialog();
        } catch (SQLException e) {
            info_.transState(DownloadInfo.State.CANCEL);
            DownloadManager.getInstance().showErrorDialog();
        } catch (HttpException e) {
            info_.transState(DownloadInfo.State.CANCEL);
            DownloadManager.getInstance().showErrorDialog();
        } catch (RuntimeException e) {
            info_.transState(DownloadInfo.State.CANCEL);
            DownloadManager.getInstance().showErrorDialog();
        } finally {
            // ストリームのクローズとノーティフィケーションの更新
            closeStream(in, out);
            // Any state other than COMPLETE, including one set from another thread, leads to the
            // cancel cleanup.
            if (info_.getState() == DownloadInfo.State.COMPLETE) {
                completeNotification(info_.getId(), saveFile_, info_.getMimetype());
            } else {
                cancelDownloading();
                // CANCELED is set only after cancelDownloading has used the id to remove the
                // notification and the DB record.
                info_.transState(DownloadInfo.State.CANCELED);
            }
        }
    }

    /**
     * ダウンロード用ファイルの生成とダウンロード情報の登録
     *
     * @param etag eTagの文字列
     * @param length ファイルの容量
     * @return ダウンロードID
     * @throws IOException ファイルの生成失敗
     * @throws SQLException ダウンロードファイルのDB登録失敗
     */
    private int createDownloadFile(final String etag, final long length) throws IOException, SQLException {
        try {
            // createNewFile returns false when the file already exists, so a download never writes
            // into a file it did not create itself.
            boolean isCreateFile = saveFile_.createNewFile();
            if (!isCreateFile) {
                // すでに同じ名前のファイルが存在する場合
                saveFile_ = null;
                throw new IOException("prevent multiple downloading: ");
            }

            // The id returned by insertDownloadDb becomes the download id; it is also used as the
            // notification id.
            return DownloadManager.getInstance().insertDownloadDb(saveFile_.getName(), info_.getMimetype(), info_.getUrl(), length, etag);
        } catch (IOException e) {
            // The IOException is rethrown unchanged, so only a DB failure deletes the file.
            throw e;
        } catch (SQLException e) {
            // DB登録に失敗した場合は生成したファイルを削除する
            if (saveFile_.exists()) {
                // Deleting the new file keeps a failed registration from leaving a file behind
                // that would make the next createNewFile on this path fail.
                saveFile_.delete();
            }
            throw new SQLException("insert db error: ");
        }
    }

    /**
     * 通常ダウンロードの準備
     *
     * @param client HTTPクライアント
     * @param length ダウンロードするデータ量（不明な場合は-1）
     * @return HTTPレスポンス
     * @throws RuntimeException 保存ディレクトリへのアクセス失敗
     * @throws HttpException レスポンスエラー
     * @throws IOException ファイルの作成失敗
     * @throws SQLException ファイルのDBへの登録失敗
     */
    private HttpResponse readyNormalDownload(final HttpClient client, final long length) throws RuntimeException, HttpException,
            IOException, ClientProtocolException, SQLException {
        // 通信リクエスト準備
        request_ = new HttpGet(info_.getUrl());

        // ダウンロードファイル名の決定と生成
        createSaveFile();

        // ダウンロード実行
        HttpResponse response = client.execute(request_);
        // Only 200 is accepted here; any other status, 206 included, throws HttpException, and run
        // cancels the download.
        int responseCode = response.getStatusLine().getStatusCode();
        if (responseCode != HttpStatus.SC_OK) {
            // 再接続エラー
            throw new HttpException("request error: ");
        }

        // May be null; it is stored so a later resume can send If-Match.
        String eTagValue = checkEtagHeader(response);
        long contentLength = length;
        if (contentLength == -1) {
            // データ量が不明な場合はContent-Lengthヘッダから取得する
            Header header = response.getFirstHeader("Content-Length");
            if (header != null) {
                // Example: with length -1 and a header of "2048", contentLength becomes 2048. With
                // no header it stays -1, which shows as an indeterminate progress bar. A malformed
                // value throws NumberFormatException, which run catches as a RuntimeException.
                contentLength = Long.parseLong(header.getValue());
            }
        }

        // MEMO ダウンロード準備
        checkMimeType(response);
        // checkMimeType must run first because it may replace saveFile_ with a path rebuilt from
        // the newly learned mime type; the file is then created at that final path.
        int id = createDownloadFile(eTagValue, contentLength);
        // Stores the id, ETag and length that a later resume reads.
        info_.setId(id, eTagValue, contentLength);

        return response;
    }

    /**
     * レジュームダウンロードの準備
     *
     * @param client HTTPクライアント
     * @return HTTPレスポンス
     * @throws RuntimeException 保存ディレクトリへのアクセス失敗
     * @throws HttpException レスポンスエラー
     * @throws IOException ファイルの作成失敗
     */
    private HttpResponse readyResumeDownload(final HttpClient client) throws RuntimeException, HttpException,
    ClientProtocolException, IOException {
        // 通信リクエスト準備
        request_ = new HttpGet(info_.getUrl());

        // ダウンロードファイル名の決定と生成
        createSaveFile();

        // ダウンロードリクエストのレンジ設定
        prepareRangeRequest();

        // The request already has Range and, when known, If-Match headers from
        // prepareRangeRequest.
        HttpResponse response = client.execute(request_);

        // レンジリクエストしたのに対しサーバー側が206以外で返してきた時は通常ダウンロードをやり直す
        int responseCode = response.getStatusLine().getStatusCode();
        if (responseCode != HttpStatus.SC_PARTIAL_CONTENT) {
            // The unread answer still holds the client's connection; it is released first.
            request_.abort();
            // On fallback the partial download's DB record is removed and the progress is reset to
            // zero. isResume_ is cleared so run opens the file without append. The download is
            // then retried as new with an unknown length.
            DownloadManager.getInstance().removeDownloadFile(info_.getId());
            info_.resetId();
            info_.setCurrentLength(0);
            isResume_ = false;
            response = readyNormalDownload(client, -1);
        }

        return response;
    }

    /**
     * ダウンロードを resume した場合の準備
     */
    public void setResume() {
        isResume_ = true;
    }

    /**
     * eTagがフィールドにあるか否か確認する.
     *
     * @param response HttpResponseオブジェクト
     * @return eTag文字列（見つからない場合はnull）
     */
    private String checkEtagHeader(final HttpResponse response) {
        String eTagValue = null;
        Header header = response.getFirstHeader("Etag");
        if (header != null) {
            eTagValue = header.getValue();
        }
        return eTagValue;
    }

    /**
     * mimeTypeが通信開始前にわからなかった場合の対処.
     *
     * @param response HttpResponseオブジェクト
     */
    private void checkMimeType(final HttpResponse response) {
        // Only a missing mime type is filled in. If the response has no Content-Type header, the
        // mime type stays null and the save path is unchanged.
        if (info_.getMimetype() == null) {
            Header header = response.getFirstHeader("Content-Type");
            if (header == null) {
                return;
            }
            info_.setMimetype(header.getValue());
            // The save path is rebuilt from the updated info, so saveFile_ must be replaced too.
            String saveFileName = DownloadManager.createSavePath(info_);
            info_.setSavePath(saveFileName);
            saveFile_ = new File(info_.getSavePath());
        }
    }

    /**
     * ダウンロード再開のためHttpRequestのHeaderにレンジ要求を書き込む.
     */
    private void prepareRangeRequest() {
        // Progress counts on from the bytes already on disk. Example: a 5000-byte partial file
        // gives currentLength 5000 and the header "bytes=5000-".
        info_.setCurrentLength(saveFile_.length());
        request_.addHeader("Range", "bytes=" + saveFile_.length() + "-");
        // With If-Match, the server returns 412 instead of 206 if the content has changed since
        // the first download. The resume then falls back to a fresh download.
        if (info_.getHeaderEtag() != null) {
            request_.addHeader("If-Match", info_.getHeaderEtag());
        }
    }

    /**
     * ダウンロードデータの保存ファイルの生成.
     */
    private void createSaveFile() {
        // mkdir creates only the last directory level, and its result is not checked.
        File saveDir = new File(DownloadManager.getDownloadDirPath());
        if (!saveDir.exists()) {
            // ダウンロード先ディレクトリがない場合生成する
            saveDir.mkdir();
        }

        // Only the File object is made here; the file itself is created by createDownloadFile or
        // already exists for a resume.
        saveFile_ = new File(info_.getSavePath());
    }

    /**
     * ダウンロード実行
     *
     * @param in インプットストリーム
     * @param out アウトプットストリーム
     * @throws IOException ファイルアクセス失敗
     */
    private void downloadData(final InputStream in, final FileOutputStream out) throws IOException {
        // データダウンロード実行
        int len = in.read(data_);
        // in.read blocks until it has up to BUFFER_SIZE bytes, reaches end of stream or fails.
        long currentLength = info_.getCurrentLength();
        // End of stream after a lost connection counts as CANCEL, not COMPLETE. Either state ends
        // the loop in run.
        if (len == -1) {
            if (!ConnectionManager.isConnected(context_)) {
                info_.transState(DownloadInfo.State.CANCEL);
            } else {
                info_.transState(DownloadInfo.State.COMPLETE);
            }
        } else {
            // Only len bytes are written, since a read may fill just part of the buffer.
            out.write(data_, 0, len);
            currentLength += len;
            // Running total; example: 5000 + 1024 = 6024.
            info_.setCurrentLength(currentLength);
        }
    }

    /**
     * ストリームのクローズ実行
     *
     * @param in インプットストリーム
     * @param out アウトプットストリーム
     */
    private void closeStream(final InputStream in, final FileOutputStream out) {
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            // Close errors are logged, not thrown, so the finally block in run still reaches the
            // notification handling.
            Log.e(LOGTAG, e.toString());
        }
    }

    /**
     * ダウンロードキャンセル時の処理
     */
    private void cancelDownloading() {
        // request_ stays null when creating the HttpGet failed, for example when the URL is
        // invalid and the constructor throws.
        if (request_ != null) {
            request_.abort();
        }

        // 自身が登録したノーティフィケーションを削除する
        notificationManager_.cancel(info_.getId());

        // An id of -1 means there is no DB record to remove.
        if (info_.getId() != -1) {
            // データベースに対しダウンロード状態の削除を実行
            DownloadManager.getInstance().removeDownloadFile(info_.getId());
            info_.resetId();
        }
    }

    /**
     * 途中経過のノーティフィケーションを表示
     *
     * @param id ダウンロードID
     * @param when 通知時刻
     * @param file ダウンロード済みのファイル
     * @param mimetype ダウンロード済みファイルのMimetype
     * @param currentLength 現在のダウンロードされたデータ量
     * @param contentLength ダウンロードするデータ量の総計
     */
    private void updateNotification(final int id, final long when, final File file, final String mimetype,
            final long currentLength, final long contentLength) {
        Notification notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_download;

        // An ongoing notification cannot be swiped away while the download runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.when = when;

        RemoteViews views = new RemoteViews(context_.getPackageName(), R.layout.download_notification);
        views.setTextViewText(R.id.text, file.getName());
        views.setImageViewResource(R.id.image, android.R.drawable.stat_sys_download);
        int progressValue = 0;
        if (contentLength > 0) {
            // The product is computed in long before the division. Example: 6024 * 100 / 12048 =
            // 50, shown as "50%". With a length of 0 or less, no percentage text is set.
            progressValue =  (int)(currentLength * 100 / contentLength);
            views.setTextViewText(R.id.progress_value, progressValue + "%");
        }
        // The bar is indeterminate only for an unknown length of -1.
        views.setProgressBar(R.id.progress_bar, 100, progressValue, (contentLength == -1));
        notification.contentView = views;

        Intent intent = new Intent();
        intent.setAction(DownloadSupportActivity.ACTION_CANCEL_DIALOG);
        intent.setClass(context_, DownloadSupportActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra(DownloadSupportActivity.EXTRA_CANCEL_DIALOG_ID, id);
        // Using the download id as the request code gives each download its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context_, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pendingIntent;
        // Posting with the same id replaces the previous progress notification instead of adding
        // another.
        notificationManager_.notify(id, notification);
    }

    /**
     * 完了のノーティフィケーションを表示
     *
     * @param id ダウンロードID
     * @param file ダウンロード済みのファイル
     * @param mimetype ダウンロード済みファイルのMimetype
     */
    private void completeNotification(final int id, final File file, final String mimetype) {
        // Removes the ongoing progress notification, which the user cannot swipe away, before
        // posting the finished one under the same id.
        notificationManager_.cancel(id);

        Notification notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_download_done;
        // Tapping the finished notification also removes it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notification.when = System.currentTimeMillis();

        Intent i = new Intent();
        i.setAction(android.content.Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(file), mimetype);
        // Tapping opens the saved file with a viewer chosen by its URI and mime type.
        PendingIntent pi = PendingIntent.getActivity(context_, 0, i,
                PendingIntent.FLAG_CANCEL_CURRENT);

        notification.setLatestEventInfo(context_.getApplicationContext(), file.getName(),
                context_.getString(R.string.download_complete_message), pi);

        notificationManager_.notify(id, notification);

        // ダウンロードDBのステータスを完了に更新
        DownloadManager.getInstance().updateDownloadDb(file.getName(), file.length());
    }
}
