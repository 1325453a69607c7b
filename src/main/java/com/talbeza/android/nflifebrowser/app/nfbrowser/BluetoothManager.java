/*
 * Moves a URL or a whole scrapbook between two devices over Bluetooth, as a single shared instance
 * built once from the Application. To send, a start method opens the sender socket, keeps an
 * ObjectSender and shows an ongoing notification; clientHandler_ then answers the sender's
 * messages by asking the user to pick a device, serializing a three-object header plus payload
 * onto the stream it is handed, and resetting state on disconnect. To receive, startReceive opens
 * the server socket and serverHandler_ feeds each read object first to ObjectReceiverFactory,
 * which checks the header, then to the type-specific receiver, whose finished Intent is posted as
 * a done notification. transferMode_ is the shared guard: any value other than TRANSFER_MODE_NONE
 * blocks new transfers, and all notifications share one id.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.Log;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth デバイスの通信管理を行うクラス。
 * オブジェクトの送受信を Android 用に適応している。Singleton。
 */
public class BluetoothManager {

    /**
     * Used only by URLReceiver's warning log; every other log call in this class uses TAG.
     */
    private static final String LOGTAG = "nfb";
    
    /** 選択状態 */
    private final static int TRANSFER_MODE_NONE = 0;
    /**
     * Any value other than TRANSFER_MODE_NONE makes isBusy() true, so after a cancel or an error
     * no new transfer can start until a handler's STATE_NONE branch or the constructor sets the
     * mode back to TRANSFER_MODE_NONE.
     */
    private final static int TRANSFER_MODE_SEND = 1;
    private final static int TRANSFER_MODE_RECEIVE = 2;
    private final static int TRANSFER_MODE_CANCELED = 100;
    private final static int TRANSFER_MODE_ERROR = 200;
    /** 転送オブジェクトの種別 */
    private static final int TYPE_URL = 1;
    /**
     * Internal codes returned by getType() and used only to choose toast and notification texts;
     * the wire carries the header type strings instead, and ObjectReceiverFactory maps those back
     * to receivers.
     */
    private static final int TYPE_SCRAPBOOK = 2;
    /** オブジェクト転送の通知形式。*/
    private static interface ObjectTransfer {
        /**
         * The sender writes these as the first three stream objects (ident, version, type string),
         * and ObjectReceiverFactory rejects the stream unless each object equals its constant
         * exactly, so both ends must agree on every value.
         */
        static final String HEADER_IDENT = "NetFront Live Browser Object Transport";
        static final String HEADER_TYPE_URL = "application/x-nf-url";
        static final String HEADER_TYPE_SCRAPBOOK = "application/x-nf-scrapbook";
        /**
         * Written through writeObject as a boxed Integer and compared with != on the receiving
         * side, so changing it makes this build reject streams from peers that still send the old
         * value.
         */
        static final int HEADER_VERSION = 1;
    }
   
    /** Singleton インスタンス */
    private static BluetoothManager instance_ = null;
    
    /**
     * Application context used for resources, toasts, notifications and for launching activities,
     * since the manager owns no Activity.
     */
    private Application application_;
    private NotificationManager notificationManager_;
    
    /**
     * Shared by the sending, receiving and done notifications, so each notify replaces whatever is
     * shown and cancel() removes any of them.
     */
    private final static int NOTIFICATION_ID = 0;
    
    /** 選択状態 */
    private int transferMode_;
    
    /**
     * Last device list delivered by the sender's select-device message; the same array is put into
     * the Intent that opens the selection screen.
     */
    private BluetoothDevice[] prospectiveDevices_ = null;

    /***********************************************
     * 初期化・ライフサイクルの管理周辺
     ***********************************************/
    /** 
     * インスタンスを初期化します。
     * @param application アプリケーション・オブジェクト
     */
    public static synchronized boolean initializeAtOnce(Application application)
    {
        // A second call returns false and keeps the first instance and its Application;
        // synchronized so two threads cannot both construct one.
        if (instance_ != null) {
            return false;
        }
        instance_ = new BluetoothManager(application);
        return true;
    }
    
    /**
     * 初期化済のインスタンスを取得します。
     * @return インスタンス
     */
    public static BluetoothManager getInstance()
    {
        // When assertions are not enabled the check is skipped, so a call made before
        // initializeAtOnce returns null.
        assert(instance_ != null);
        return instance_;
    }
    
    /**
     * ビジー状態か問い合わせます。
     * @return 接続中の場合 true、切断中の場合 false
     */
    public synchronized boolean isBusy()
    {
        // True for sending, receiving, cancelled and error states alike, because only
        // TRANSFER_MODE_NONE counts as idle.
        return transferMode_ != TRANSFER_MODE_NONE;
    }
    
    /**
     * 受信を開始します。
     * @return 開始に成功した場合 true、ビジー状態または開始に失敗した場合 false
     */
    public synchronized boolean startReceive()
    {
        
        // The server is opened before the mode changes, so a failed open shows the error dialog,
        // closes whatever was half opened and leaves the manager idle.
        if (isBusy()) {
            return false;
        }
        
        // サーバの open
        if (!server_.open()) {
            // エラー通知
            showErrorDialog(R.string.transport_dialog_title_error_recv, 
                    R.string.transport_dialog_message_error_recv);
            server_.close();
            return false;
        }
        // A new factory for every session makes header parsing restart at the ident, and clearing
        // objectReceiver_ routes the first objects received to that factory; the notification is
        // then shown with -1, meaning an indeterminate bar.
        transferMode_ = TRANSFER_MODE_RECEIVE;
        objectReceiverFactory_ = new ObjectReceiverFactory();
        objectReceiver_ = null;

        // 受信開始
        showReceivingNotification(-1);
        
        doPopUp(R.string.transport_toast_recv_start);
        return true;
    }
 
    /**
     * URL の送信を開始します。
     * @return 開始に成功した場合 true、ビジー状態または開始に失敗した場合 false
     */
    public synchronized boolean startSendURL(String url, String title)
    {
        // Same guard-then-open order as startReceive; a failed client open leaves transferMode_
        // untouched at TRANSFER_MODE_NONE.
        if (isBusy()) {
            return false;
        }
        // クライアントの open
        if (!client_.open()) {
            // エラー通知
            showErrorDialog(R.string.transport_dialog_title_error_send, 
                    R.string.transport_dialog_message_error_send);
            client_.close();
            return false;
        }
        // objectSender_ must be set before showSendingNotification, which reads its type, and
        // before the client's write message arrives, when clientHandler_ serializes it.
        objectSender_ = new URLSender(url, title);
        transferMode_ = TRANSFER_MODE_SEND;
        
        showSendingNotification(-1);
        
        doPopUp(R.string.transport_toast_send_url_start);
        return true;
    }
    
    /**
     * Scrapbook variant of startSendURL; only the id is stored here, and the scrapbook is read
     * from ScrapManager when the stream is written, so a missing id shows up then as a send error.
     */
    public synchronized boolean startSendScrapbook(int scrapbookId)
    {
        if (isBusy()) {
            return false;
        }
        // クライアントの open
        if (!client_.open()) {
            // エラー通知
            showErrorDialog(R.string.transport_dialog_title_error_send, 
                    R.string.transport_dialog_message_error_send);
            client_.close();
            return false;
        }
        objectSender_ = new ScrapbookSender(scrapbookId);
        transferMode_ = TRANSFER_MODE_SEND;
        
        showSendingNotification(-1);
        
        doPopUp(R.string.transport_toast_send_scrap_start);
        return true;
    }
    
    /**
     * データの転送を中断します。
     */
    public synchronized void cancel()
    {
        // Both sockets are closed whatever the direction; the mode stays TRANSFER_MODE_CANCELED
        // until a STATE_NONE message returns it to TRANSFER_MODE_NONE.
        if (transferMode_ != TRANSFER_MODE_NONE) {
            transferMode_ = TRANSFER_MODE_CANCELED;
            client_.close();
            server_.close();
        }
        // Runs even when idle, so it also removes a completed-receive notification still on
        // display.
        notificationManager_.cancel(NOTIFICATION_ID);
    }
    
    /**
     * Passes a device chosen outside this class on to the sender; it only forwards and changes no
     * state here.
     */
    void selectPair(BluetoothDevice device)
    {
        client_.selectPair(device);
    }
    
    /**
     * Forwards a rescan request to the sender without touching transferMode_.
     */
    void rescan()
    {
        client_.rescan();
    }
    
    /** デストラクタ函数 */
    protected void finalize() throws Throwable
    {
        // Cancels an unfinished transfer so both sockets are closed and the notification removed
        // before the instance is collected.
        if (isBusy()) {
            cancel();
        }
        super.finalize();
    }

    /***********************************************
     * オブジェクト送信周辺
     ***********************************************/
    /** 送信用 Handler */
    private final Handler clientHandler_ = new Handler() {
        // The handler is created with no Looper argument, so it binds to the Looper of the thread
        // that constructs the manager and runs there.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            
            case BluetoothSender.MESSAGE_SELECT_DEVICE: { // デバイス選択要求

                // The array sent by the sender is kept in prospectiveDevices_ and also handed to
                // the selection activity.
                prospectiveDevices_ = (BluetoothDevice[])msg.obj;

                // 自動接続がされなかったらデバイスの選択を行う
                Intent intent = new Intent(BluetoothSupportActivity.ACTION_SELECT_DEVICE);
                intent.setClass(application_.getApplicationContext(), BluetoothSupportActivity.class);
                intent.putExtra(BluetoothSupportActivity.EXTRA_DEVICES, prospectiveDevices_);
                
                // Goes through startPendingActivity because only an Application context is held,
                // which needs FLAG_ACTIVITY_NEW_TASK to start an activity.
                startPendingActivity(intent);
            }
                break;
            
            case BluetoothTransporter.MESSAGE_STATE_CHANGE: // 状態変化
                Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                switch (msg.arg1) {
                case BluetoothTransporter.STATE_CONNECTED: // 接続
                    // Replaces the indeterminate bar shown at start with a determinate bar at 0%.
                    showSendingNotification(0);
                    break;
                case BluetoothTransporter.STATE_NONE: // 切断
                    // The finish toast appears only while still in TRANSFER_MODE_SEND, so a
                    // disconnect after cancel() or after an error is silent; in every case the
                    // sender is dropped and the manager becomes idle again.
                    if (transferMode_ == TRANSFER_MODE_SEND) {
                        notificationManager_.cancel(NOTIFICATION_ID);
                        switch (objectSender_.getType()) {
                        case TYPE_URL:
                            doPopUp(R.string.transport_toast_send_url_finish);
                            break;
                        case TYPE_SCRAPBOOK:
                            doPopUp(R.string.transport_toast_send_scrap_finish);
                            break;
                        default:
                            assert(false);
                        }
                    }
                    objectSender_ = null;
                    transferMode_ = TRANSFER_MODE_NONE;
                    break;
                case BluetoothTransporter.STATE_ERROR: // 接続失敗
                    // Moves to TRANSFER_MODE_ERROR instead of idle, so isBusy() keeps reporting
                    // true until a later STATE_NONE.
                    transferMode_ = TRANSFER_MODE_ERROR;
                    notificationManager_.cancel(NOTIFICATION_ID);
                    showErrorDialog(R.string.transport_dialog_title_error_send, 
                            R.string.transport_dialog_message_error_send);
                    break;
                default:
                    
                }
                break;
            
            case BluetoothTransporter.MESSAGE_WRITE:
              //ソケット生成時に通知される。オブジェクトを書き込む
                ObjectOutputStream os = (ObjectOutputStream)msg.obj;

                // msg.obj is the stream the sender hands over once its socket exists; header and
                // payload are written in one pass, and any exception, including the
                // RuntimeException for a missing scrapbook, becomes an error dialog plus cancel().
                try {
                    objectSender_.writeTo(os);
                } catch (Exception e) {
                    // エラー通知
                    showErrorDialog(R.string.transport_dialog_title_error_send, 
                            R.string.transport_dialog_message_error_send);
                    cancel();
                    e.printStackTrace();
                }
                
                // Reached on success and failure alike, so the client is closed after every write
                // attempt, a second time on the failure path since cancel() already closed it.
                client_.close();
                break;
            }
        }
    };
    
    /**
     * オブジェクトを送付
     */
    private abstract class ObjectSender implements ObjectTransfer
    {
        /**
         * Writes the three header objects in the order ObjectReceiverFactory checks them; each
         * subclass calls this first, so the header always precedes its payload.
         */
        protected void writeTo(ObjectOutputStream os) throws IOException
        {
            // Header No. 1
            os.writeObject(HEADER_IDENT);
            // Header No. 2
            os.writeObject(HEADER_VERSION);
            // Header No. 3
            os.writeObject(getHeaderType());
        }
        /**
         * Each subclass must return a header type and a type code that match (URL with
         * HEADER_TYPE_URL and TYPE_URL), since the receiver picks its parser from the header
         * string and the UI texts from the code.
         */
        protected abstract String getHeaderType();
        protected abstract int getType();
    }
    
    private class URLSender extends ObjectSender
    {
        /**
         * Written after the header, but the receivers only check that it is an Integer, not what
         * its value is.
         */
        private final int FORMAT_VERSION = 1;
        private final String url_;
        private final String title_;
        private URLSender(String url, String title)
        {
            super();
            url_ = url;
            // A null title is replaced with the empty string, so the third payload object is never
            // null.
            if (title != null) {
                title_ = title;
            } else {
                title_ = "";
            }

        }
        /**
         * Stream order is header (3 objects), format version, URL, title: six objects, which
         * URLReceiver reads in the same order.
         */
        protected void writeTo(ObjectOutputStream os) throws IOException
        {
            super.writeTo(os);
            // Format Version
            os.writeObject(FORMAT_VERSION);
            // URL
            os.writeObject(url_);
            // タイトル
            os.writeObject(title_);
        }
        protected String getHeaderType()
        {
            return ObjectTransfer.HEADER_TYPE_URL;
        }
        protected int getType() {
            return TYPE_URL;
        }
    }
    
    private class ScrapbookSender extends ObjectSender
    {
        private final int FORMAT_VERSION = 1;
        
        private final int id_;
        
        private ScrapbookSender(int scrapbookId)
        {
            super();
            id_ = scrapbookId;
        }
        /**
         * Stream order is header, format version, created, updated, title, scrap count, then seven
         * objects per scrap; for two scraps that is 3 + 1 + 3 + 1 + 2 × 7 = 22 objects.
         */
        protected void writeTo(ObjectOutputStream os) throws IOException
        {
            super.writeTo(os);
            // Format Version
            os.writeObject(FORMAT_VERSION);
            
            ScrapManager sm = ScrapManager.getInstance();
            ScrapbookData sd = sm.getScrapbookDataById(id_);
            
            // Header and format version are already on the stream when this throws; the exception
            // reaches clientHandler_'s catch, which shows the send error and cancels.
            if (sd == null) {
                throw new RuntimeException("Don't find scrpbook id = " + id_);
            }
            // created
            os.writeObject(sd.getCreated());
            // updated
            os.writeObject(sd.getUpdated());
            // title
            os.writeObject(sd.getTitle());
            
            // The array is sized from the count and filled by id, and the loop walks the whole
            // array, so the count written equals the number of scrap groups that follow, which
            // ScrapbookReceiver counts down to zero.
            int scrapCount = sm.getAttachedScrapCount(id_);
            int[] scrapIdList = new int[scrapCount];
            sm.getAttachedScrapIds(id_, scrapIdList);
            
            // Attached Count
            os.writeObject(scrapCount);
            for (int id : scrapIdList) {
                ScrapData s = sm.getScrapDataById(id);
                
                // A missing scrap aborts mid-stream with the earlier scraps already written, and
                // the same catch in clientHandler_ handles it.
                if (s == null) {
                    throw new RuntimeException("Don't find scrp id = " + id);
                }
                // Create
                os.writeObject(s.getCreated());
                // X position
                os.writeObject(s.getX());
                // Y position
                os.writeObject(s.getY());
                // Z-Index
                os.writeObject(s.getZIndex());
                // PageTitle
                os.writeObject(s.getPageTitle());
                // PageURL
                os.writeObject(s.getPageUrl());
                // ImageData
                os.writeObject(s.getImage());
            }
            
        }
        protected String getHeaderType()
        {
            return ObjectTransfer.HEADER_TYPE_SCRAPBOOK;
        }
        protected int getType() {
            return TYPE_SCRAPBOOK;
        }
    }

    /** 送信時の進捗状態の更新 */
    private void showSendingNotification(int progress)
    {
        // Both resource ids come from objectSender_'s type, so the method relies on a sender being
        // set, as the start methods and the connect message ensure.
        int tickerTextId = 0, contentTextID = 0;
        boolean indeterminate = false;
        switch (objectSender_.getType()) {
        case TYPE_URL:
            tickerTextId = R.string.transport_notification_send_url_ticker; 
            contentTextID = R.string.transport_notification_send_url_title;
            break;
        case TYPE_SCRAPBOOK:
            tickerTextId = R.string.transport_notification_send_scrap_ticker; 
            contentTextID = R.string.transport_notification_send_scrap_title;
            break;
        default:
            assert(false);
        }
        Notification notification = new Notification(android.R.drawable.stat_sys_upload, 
                application_.getText(tickerTextId), 
                System.currentTimeMillis());

        // Uses the app's download_notification layout, filled below through its image, text,
        // progress_value and progress_bar views.
        RemoteViews contentView = 
            new RemoteViews(application_.getPackageName(), R.layout.download_notification);
        
        notification.contentView = contentView;
        
        //Cancel時のイベント用
        Intent notificationIntent = new Intent();
        // Tapping the notification opens BluetoothSupportActivity to confirm the cancel, carrying
        // the send-specific message as its text.
        notificationIntent.setAction(BluetoothSupportActivity.ACTION_CANCEL_CONFIRM);
        notificationIntent.setClass(application_.getApplicationContext(), BluetoothSupportActivity.class); 
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        //ダイアログのテキスト 
        notificationIntent.putExtra(BluetoothSupportActivity.EXTRA_CANCEL_CONFIRM_TEXT
                , application_.getText(R.string.transport_dialog_message_cancel_send));
        // FLAG_CANCEL_CURRENT cancels any matching PendingIntent first; matching ignores extras,
        // and both progress notifications use request code 0 with the same action and class, so
        // the newest cancel text always wins.
        PendingIntent pendingIntent = 
            PendingIntent.getActivity(application_.getApplicationContext(), 0, 
                    notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.contentIntent = pendingIntent;

        // A negative value means the size is not known yet: -1 gives a bar at 0, the text "0%" and
        // indeterminate set to true.
        if (progress < 0) {
            progress = 0;
            indeterminate = true;
        }

        //アイコン画像
        contentView.setImageViewResource(R.id.image, android.R.drawable.stat_sys_upload);
        
        //テキスト
        contentView.setTextViewText(R.id.text, application_.getText(contentTextID));
        
        //進捗率テキスト
        contentView.setTextViewText(R.id.progress_value, progress +"%");
        
        //プログレスバー
        contentView.setProgressBar(R.id.progress_bar, 100, progress, indeterminate);

        // Marks it as ongoing, so it is not cleared along with ordinary notifications while the
        // transfer runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT; 

        // 送信を通知
        notificationManager_.notify(NOTIFICATION_ID, notification);
    }

    /***********************************************
     * オブジェクト受信周辺
     ***********************************************/
    /** 受信用 Handler */
    private final Handler serverHandler_ = new Handler() {
        
        // Runs on the thread that built the manager, like clientHandler_, and receives the
        // receiver's state changes, read objects and requests to become discoverable.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case BluetoothTransporter.MESSAGE_STATE_CHANGE: // 状態変化
                Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                switch (msg.arg1) {
                case BluetoothTransporter.STATE_CONNECTED: // 接続
                    showReceivingNotification(0);
                    break;
                case BluetoothTransporter.STATE_NONE: // 切断
                    // Unlike the send side, a disconnect shows no toast and leaves the
                    // notification alone; a finished receive has already swapped the progress
                    // notification for the done notification.
                    transferMode_ = TRANSFER_MODE_NONE;
                    break;
                case BluetoothTransporter.STATE_ERROR: // 待受失敗
                    // Sets TRANSFER_MODE_ERROR rather than idle, so the manager stays busy until a
                    // later STATE_NONE.
                    transferMode_ = TRANSFER_MODE_ERROR;
                    notificationManager_.cancel(NOTIFICATION_ID);
                    showErrorDialog(R.string.transport_dialog_title_error_recv, 
                            R.string.transport_dialog_message_error_recv);
                    break;
                }
                break;
            case BluetoothTransporter.MESSAGE_READ: // オブジェクト受信
                Object object = msg.obj;
                
                // objectReceiver_ stays null while the factory is still parsing: ident moves it to
                // version, version to type, and only the type string brings it to done, so the
                // third object creates the receiver and the fourth is the first one sent to that
                // receiver.
                if (objectReceiver_ == null) {
                    if (!objectReceiverFactory_.notifyReceived(object)) {
                        // エラー通知
                        showErrorDialog(R.string.transport_dialog_title_error_recv, 
                                R.string.transport_dialog_message_error_recv);
                        cancel();
                        break;
                    }
                    // getRecevier returns null until the factory is done, which keeps the next
                    // object routed back into the factory.
                    objectReceiver_ = objectReceiverFactory_.getRecevier();
                } else {
                    if (!objectReceiver_.notifyReceived(object)) {
                        // エラー通知
                        showErrorDialog(R.string.transport_dialog_title_error_recv, 
                                R.string.transport_dialog_message_error_recv);
                        cancel();
                        break;
                    }
                    // Polled after every payload object; a null Intent just means more objects are
                    // expected, while the completing call stores the data, for example by creating
                    // the scrapbook, before returning.
                    Intent intent = null;
                    try {
                        intent = objectReceiver_.getResultIntent();
                        if (intent == null) {
                            //不完全なオブジェクト
                            break;
                        }
                    } catch (RuntimeException re) {
                        // Intent 生成時の例外は起きないはずだが、受け取ったデータが不正な場合に例外が起きる可能性がある。
                        Log.d(TAG, re.toString());
                        // エラー通知
                        showErrorDialog(R.string.transport_dialog_title_error_recv, 
                                R.string.transport_dialog_message_error_recv);
                        cancel();
                        break;
                    }
                    
                    // The receiver type decides which title, text and toast belong to the done
                    // notification that carries the result Intent.
                    int type = objectReceiver_.getType();
                    switch (type) {
                    case TYPE_URL:
                        showDoneNotification(R.string.transport_notification_recv_url_title 
                                ,R.string.transport_notification_recv_url_text, intent);
                        doPopUp(R.string.transport_toast_recv_url_finish);
                        
                        break;
                    case TYPE_SCRAPBOOK:
                        showDoneNotification(R.string.transport_notification_recv_scrap_title
                                , R.string.transport_notification_recv_scrap_text, intent);
                        doPopUp(R.string.transport_toast_recv_scrap_finish);
                        break;
                    default:
                        assert(false);
                    }
                    
                }
                break;
                
            // The receiver supplies a ready-made Intent; it is started through
            // startPendingActivity because only an Application context is held.
            case BluetoothReceiver.MESSAGE_REQUEST_DISCOVERABLE: // アクティビティ起動要求
                Intent request_intent = (Intent)msg.obj;
                startPendingActivity(request_intent);
                break;
            }
        }
    };
    
    /** 送信用ソケット。Singleton */
    private BluetoothSender client_ = null;
    
    /** 送信オブジェクト。 */
    private ObjectSender objectSender_ = null;


    /** 受信用ソケット。Singleton */
    private BluetoothReceiver server_ = null;
    
    /** 受信オブジェクトの分析するファクトリ */
    private ObjectReceiverFactory objectReceiverFactory_ = null;
    /** 受信オブジェクトの分析器 */
    private ObjectReceiver objectReceiver_ = null;
    
    /**
     * オブジェクトを受信
     */
    private interface ObjectReceiver {
        /**
         * 受信したObjectを通知する。
         * @param object 受信した Object
         * @return 特定の処理に失敗した場合 false
         */
        boolean notifyReceived(Object object);
        
        /**
         * Intentの構築。受信処理が未完了の場合 null。
         * @return Intent
         */
        Intent getResultIntent();
        
        /**
         * Used to pick the completion texts; it must match the header type that created the
         * receiver.
         */
        int getType();
    }
    /**
     * Checks the three header objects one at a time and then builds the matching payload receiver;
     * the type string is stored in type_ for that choice.
     */
    private class ObjectReceiverFactory implements ObjectTransfer {
        /**
         * Header states in stream order; STATE_DONE means the header passed and no further header
         * objects are accepted.
         */
        private static final int STATE_IDENT = 1;
        private static final int STATE_VERSION = 2;
        private static final int STATE_TYPE = 3;
        private static final int STATE_DONE = 100;
        
        private int state_;
        private String type_;
        
        /**
         * A fresh factory always begins at the ident, which is why startReceive creates a new one
         * for each session.
         */
        private ObjectReceiverFactory() {
            state_ = STATE_IDENT;
            }
        /**
         * ヘッダを順に検証する。
         * @param object 受信した Object
         * @return ヘッダが不正な場合 false
         */
        boolean notifyReceived(Object object)
        {
            // Each call checks the class and then the exact value for the current step and only
            // then advances; any mismatch returns false, which serverHandler_ turns into an error
            // dialog and cancel().
            switch (state_) {
            case STATE_IDENT:
                if (!(object instanceof String)) {
                    return false;
                }
                String ident = (String)object;
                if (!ident.equals(HEADER_IDENT)) {
                    return false;
                }
                state_ = STATE_VERSION;
                break;
            case STATE_VERSION:
                if (!(object instanceof Integer)) {
                    return false;
                }
                // The instanceof check above guarantees the unboxing cannot fail here.
                int version = ((Integer)object);
                if (version != HEADER_VERSION) {
                    return false;
                }
                state_ = STATE_TYPE;
                break;
            case STATE_TYPE:
                if (!(object instanceof String)) {
                    return false;
                }
                String type = (String)object;
                // Only the two known type strings pass; any other string ends the session as a
                // header error.
                if (!(type.equals(HEADER_TYPE_URL))
                        && !(type.equals(HEADER_TYPE_SCRAPBOOK))) {
                    return false;
                }
                type_ = type;
                state_ = STATE_DONE;
                break;
            default:
                assert(false);
                return false;
            }
            return true;
        }
        /**
         * Returns null unless all three header objects passed; type_ can only hold one of the two
         * accepted strings, so one of the branches always matches once done.
         */
        ObjectReceiver getRecevier()
        {
            ObjectReceiver receiver = null;
            if (state_ == STATE_DONE) {
                if (type_.equals(HEADER_TYPE_URL)) {
                    receiver = new URLReceiver();
                } else if (type_.equals(HEADER_TYPE_SCRAPBOOK)) {
                    receiver = new ScrapbookReceiver();
                }
            }
            return receiver;
                
        }
    }
    /**
     * Reads the scrapbook payload one object per call, collects each scrap as AttachData, and only
     * writes to ScrapManager once the whole scrapbook has arrived.
     */
    private class ScrapbookReceiver implements ObjectReceiver {

        /**
         * Values from 100 to 106 form the per-scrap loop that runs once per attached scrap;
         * STATE_DONE ends the stream.
         */
        private static final int STATE_FORMAT_VERSION = 0;
        private static final int STATE_CREATED = 1;
        private static final int STATE_UPDATED = 2;
        private static final int STATE_TITLE = 3;
        private static final int STATE_ATTACH_COUNT = 4;
        private static final int STATE_ATTACH_CREATED = 100;
        private static final int STATE_ATTACH_X = 101;
        private static final int STATE_ATTACH_Y = 102;
        private static final int STATE_ATTACH_Z = 103;
        private static final int STATE_ATTACH_PAGE_TITLE = 104;
        private static final int STATE_ATTACH_PAGE_URL = 105;
        private static final int STATE_ATTACH_IMAGE = 106;
        private static final int STATE_DONE = 1000;
        
        /**
         * Holds one received scrap until getResultIntent stores it; the image stays as the raw
         * received bytes until decoding then.
         */
        private class AttachData {
            private final long created_;
            private final int x_;
            private final int y_;
            private final int z_;
            private final String title_;
            private final String pageURL_;
            private final byte[] image_;
            private AttachData(long created, int x, int y, int z
                    , String title, String url, byte[] image)
            {
                created_ = created;
                x_ = x;
                y_ = y;
                z_ = z;
                title_ = title;
                pageURL_ = url;
                image_ = image;
            }
        }
        /**
         * The scrapbook fields fill in once each, while the attach* fields hold the scrap being
         * built and are overwritten for every scrap.
         */
        private int state_ = STATE_FORMAT_VERSION;
        private long created_;
        private long updated_;
        private String title_;
        private int attachCount_;
        private List<AttachData> attachList_ = new ArrayList<AttachData>();
        private long attachCreated_;
        private int attachX_;
        private int attachY_;
        private  int attachZ_;
        private String attachPageTitle_;
        private String attachPageURL_;
        private byte[] attachImage_;
        
        /**
         * Casts replace explicit type checks: a wrong type throws ClassCastException and a null
         * unboxed into a long or int throws NullPointerException, and both become a false return,
         * which serverHandler_ treats as a receive error.
         */
        public boolean notifyReceived(Object object)
        {
            try {
            switch (state_) {
            case STATE_FORMAT_VERSION:
                if (!(object instanceof Integer)) {
                    return false;
                }
                // format version の値はチェックしない。
                state_ = STATE_CREATED;
                break;
            case STATE_CREATED:
                created_ = (Long)object;
                state_ = STATE_UPDATED;
                break;
            case STATE_UPDATED:
                updated_ = (Long)object;
                state_ = STATE_TITLE;
                break;
            case STATE_TITLE:
                title_ = (String)object;
                state_ = STATE_ATTACH_COUNT;
                break;
            case STATE_ATTACH_COUNT:
                attachCount_ = (Integer)object;
                // A scrapbook with no scraps finishes right after the count, so the next poll of
                // getResultIntent creates an empty scrapbook.
                if (attachCount_ == 0) {
                    state_ = STATE_DONE;
                    break;
                }
                state_ = STATE_ATTACH_CREATED;
                break;
            case STATE_ATTACH_CREATED:
                attachCreated_ = (Long)object;
                state_ = STATE_ATTACH_X;
                break;
            case STATE_ATTACH_X:
                attachX_ = (Integer)object;
                state_ = STATE_ATTACH_Y;
                break;
            case STATE_ATTACH_Y:
                attachY_ = (Integer)object;
                state_ = STATE_ATTACH_Z;
                break;
            case STATE_ATTACH_Z:
                attachZ_ = (Integer)object;
                state_ = STATE_ATTACH_PAGE_TITLE;
                break;
            case STATE_ATTACH_PAGE_TITLE:
                attachPageTitle_ = (String)object;
                state_ = STATE_ATTACH_PAGE_URL;
                break;
            case STATE_ATTACH_PAGE_URL:
                attachPageURL_ = (String)object;
                state_ = STATE_ATTACH_IMAGE;
                break;
            case STATE_ATTACH_IMAGE:
                attachImage_ = (byte[])object;
                {
                    AttachData ad = new AttachData(attachCreated_, attachX_, attachY_, attachZ_
                            , attachPageTitle_, attachPageURL_, attachImage_);
                    attachList_.add(ad);
                }
                // Counts down scraps still expected: with a count of 2 the first image leaves 1
                // and loops back to STATE_ATTACH_CREATED, and the second image leaves 0 and
                // reaches STATE_DONE.
                attachCount_--;
                if (attachCount_ == 0) {
                    state_ = STATE_DONE;
                    break;
                }
                state_ = STATE_ATTACH_CREATED;
                break;
            default:
                assert(false);
                return false;
            }
            } catch (ClassCastException e) {
                return false;
            } catch (NullPointerException e) {
                return false;
            }
            return true;
        }

        /**
         * Creates the scrapbook first, then one scrap per AttachData; the scrapbook and its edit
         * Intent are produced even when individual scraps fail.
         */
        public Intent getResultIntent()
        {
            Intent intent = null;
            if (state_ != STATE_DONE) {
                return null;
            }

            
            ScrapManager sm = ScrapManager.getInstance();
            
            // The returned id is narrowed to int for the later calls and for the Intent extra.
            long scrapbookId = sm.createScrapbook(title_);

            for (AttachData attach : attachList_) {
                try {
                    
                    byte[] imageData = attach.image_;
                    
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // decodeByteArray returns null for bytes it cannot decode, and a null byte
                    // array throws here; either failure is handled by the catch below for that
                    // scrap alone.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

                    long scrapId = sm.createScrap(bitmap, attach.title_, attach.pageURL_);

                    // Position, z-order, original creation time and scrapbook link are applied in
                    // a separate update after createScrap, whose arguments carry only the bitmap,
                    // title and URL.
                    ContentValues values = new ContentValues();
                    values.put("created", attach.created_);
                    values.put("scrapbook", scrapbookId);
                    values.put("x", attach.x_);
                    values.put("y", attach.y_);
                    values.put("z_index", attach.z_);

                    sm.updateScrap((int)scrapId, values);
                
                } catch (Exception e) {
                    //Bitmap の生成で例外が発生する可能性は否定できない
                    Log.e(TAG, e.toString());
                    // スクラップの失敗であるなら、アルバム自体の作成の失敗であるわけではないため、ここでは無視する。
                }
            }
            // Runs after all scraps are stored so the thumbnail reflects what was actually
            // created.
            sm.updateThumbnail((int)scrapbookId);
            // The Intent opens ScrapbookActivity in edit mode with the new scrapbook's int id
            // under the "ID" extra.
            intent = new Intent(application_.getApplicationContext(), ScrapbookActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("ID", (int)scrapbookId);
            
            return intent;
        }
        public int getType()
        {
            return TYPE_SCRAPBOOK;
        }
    }
    /**
     * Reads the URL payload (format version, URL, title) and turns it into a bookmark plus a view
     * Intent.
     */
    private class URLReceiver implements ObjectReceiver {
        
        private static final int STATE_FORMAT_VERSION = 0;
        private static final int STATE_URL = 1;
        private static final int STATE_TITLE = 2;
        private static final int STATE_DONE = 100;
        
        private int state_ = STATE_FORMAT_VERSION;
        private String url_;
        private String title_;

        /**
         * Only String casts follow the version check and casting null to String does not throw, so
         * ClassCastException is the only failure caught.
         */
        public boolean notifyReceived(Object object)
        {
            try {
            switch (state_) {
            case STATE_FORMAT_VERSION:
                if (!(object instanceof Integer)) {
                    return false;
                }
                // format version の値はチェックしない。
                state_ = STATE_URL;
                break;
            case STATE_URL:
                url_ = (String)object;
                state_ = STATE_TITLE;
                break;
            case STATE_TITLE:
                title_ = (String)object;
                state_ = STATE_DONE;
                break;
            default:
                assert(false);
                return false;
            }
            } catch (ClassCastException e) {
                return false;
            }
            return true;
        }

        /**
         * Bookmark creation and tagging are best effort: any exception is logged and the view
         * Intent is still returned.
         */
        public Intent getResultIntent()
        {
            Intent intent = null;
            if (state_ != STATE_DONE) {
                return null;
            }
            
            
            try {
                BookmarkManager bm =BookmarkManager.getInstance(); 

                long bookmarkId = bm.create(title_, url_, null);
                
                // 受信したブックマークとしてタグを設定
                ContentValues values = new ContentValues();
                values.put("tagid", 7);
                bm.update((int)bookmarkId, values);
                
            } catch (Exception e) {
                Log.w(LOGTAG, e.toString());
                // ブラウズは行なうので、Exception は無視する。
            }
            
            // ACTION_VIEW with the received URL as data lets the system choose the app that opens
            // it; a RuntimeException thrown while building it reaches serverHandler_'s catch.
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url_));
            
            return intent;
        }

        public int getType()
        {
            return TYPE_URL;
        }
    }
    /** 
     * 受信時の進捗状態の更新
     */
    private void showReceivingNotification(int progress)
    {
        // Receive counterpart of showSendingNotification with fixed texts; it needs no sender,
        // since the payload type is not known until the header arrives.
        Notification notification = new Notification(android.R.drawable.stat_sys_download, 
                application_.getText(R.string.transport_notification_recv_ticker), 
                System.currentTimeMillis());

        RemoteViews contentView = 
            new RemoteViews(application_.getPackageName(), R.layout.download_notification);
        
        notification.contentView = contentView;
        
        //Cancel時のイベント用
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(BluetoothSupportActivity.ACTION_CANCEL_CONFIRM);
        notificationIntent.setClass(application_.getApplicationContext(), BluetoothSupportActivity.class); 
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
      //ダイアログのテキスト            
        notificationIntent.putExtra(BluetoothSupportActivity.EXTRA_CANCEL_CONFIRM_TEXT
                , application_.getText(R.string.transport_dialog_message_cancel_recv));
        // Same request code, action and class as the sending notification, so with
        // FLAG_CANCEL_CURRENT it replaces that PendingIntent and its cancel text.
        PendingIntent pendingIntent = 
            PendingIntent.getActivity(application_.getApplicationContext(), 0, 
                    notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.contentIntent = pendingIntent;

        // A negative value such as -1 gives 0% with an indeterminate bar, as on the sending side.
        boolean indeterminate = false;
        
        if (progress < 0) {
            progress = 0;
            indeterminate = true;
        }
        
        //アイコン画像
        contentView.setImageViewResource(R.id.image, android.R.drawable.stat_sys_download);
        
        //テキスト
        contentView.setTextViewText(R.id.text, application_.getText(R.string.transport_notification_recv_title));
        
        //進捗率テキスト
        contentView.setTextViewText(R.id.progress_value, progress+"%");
        
        //プログレスバー
        contentView.setProgressBar(R.id.progress_bar, 100, progress, indeterminate);

        notification.flags |= Notification.FLAG_ONGOING_EVENT; 
        // 受信を通知
        notificationManager_.notify(NOTIFICATION_ID, notification);
    }

    /** 受信完了を通知 */
    private void showDoneNotification(int title, int text, Intent intent)
    {
        // Uses the same NOTIFICATION_ID, so it replaces the ongoing receive notification; tapping
        // it fires the receiver's result Intent.
        Notification notification = new Notification(android.R.drawable.stat_sys_download_done, 
                application_.getText(R.string.transport_notification_recv_ticker), 
                System.currentTimeMillis());
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent, so
        // only the latest result stays active.
        PendingIntent pendingIntent = 
            PendingIntent.getActivity(application_.getApplicationContext(), 0,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT); 

        notification.setLatestEventInfo(application_.getApplicationContext(), 
                application_.getText(title), 
                application_.getText(text), 
                pendingIntent);

        // FLAG_AUTO_CANCEL clears the notification once it is tapped; it is not marked ongoing, so
        // it can be dismissed.
        notification.flags |= Notification.FLAG_AUTO_CANCEL; 
        // 受信を通知
        notificationManager_.notify(NOTIFICATION_ID, notification);
    }
    
    /**
     * Shows a long toast through the Application context; it is called from the start methods and
     * from the two handlers.
     */
    private void doPopUp(int textID)
    {
        Toast toast = Toast.makeText(application_, 
                textID, 
                Toast.LENGTH_LONG);
        toast.show();
    }
    
    /**
     * Error dialogs are shown by BluetoothSupportActivity, which gets the already resolved title
     * and message text as extras.
     */
    private void showErrorDialog(int title, int message)
    {
        Intent intent = new Intent(BluetoothSupportActivity.ACTION_ERROR_DIALOG);
        intent.setClass(application_.getApplicationContext(), BluetoothSupportActivity.class);
        intent.putExtra(BluetoothSupportActivity.EXTRA_ERROR_TITLE, application_.getText(title));
        intent.putExtra(BluetoothSupportActivity.EXTRA_ERROR_TEXT, application_.getText(message));
        
        startPendingActivity(intent);
    }
    
    /**
     * Starts the activity by sending a PendingIntent built from the Application context; if the
     * send reports CanceledException, the transfer is cancelled because nothing could be shown to
     * the user.
     */
    private void startPendingActivity(Intent intent)
    {
        // アクティビティの起動
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        PendingIntent pi = PendingIntent.getActivity(application_, 0, 
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        try {
            pi.send();
        } catch (PendingIntent.CanceledException e) {
            cancel();
        }
    }

    /**
     * Log tag used by both handlers and by ScrapbookReceiver.
     */
    private static final String TAG = "BluetoothManager";
    
    /**
     * このインスタンスを生成する。
     * @param application  アプリケーション・コンテキスト
     */
    private BluetoothManager(Application application) {
        // Field initializers run before this body, so clientHandler_ and serverHandler_ already
        // exist when they are passed to the sender and receiver.
        application_ = application;
        client_ = new BluetoothSender(application_, clientHandler_);
        server_ = new BluetoothReceiver(application_, serverHandler_);
        // The mode starts at TRANSFER_MODE_NONE so the first start call finds the manager idle.
        notificationManager_ = (NotificationManager)application_.getSystemService(Context.NOTIFICATION_SERVICE);
        transferMode_ = TRANSFER_MODE_NONE;
    }

}
