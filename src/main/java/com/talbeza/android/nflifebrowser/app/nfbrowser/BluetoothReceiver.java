/*
 * Server side of a Bluetooth object exchange, run as a state machine through
 * onInternalStateChange. It turns the adapter on if needed, listens on an RFCOMM server socket,
 * asks through the handler for the device to become discoverable, and waits for one incoming
 * connection before running a ConnectedThread over it. Work is spread across the calling thread,
 * broadcast callbacks, an accept thread and a watchdog thread, and each of them advances the
 * machine only through changeInternalState. Progress reaches the handler as messages: state
 * changes, the discoverability request and event, the output stream for writing, and each received
 * object. Failures route through CONNECTION_FAILED to CLOSE, which stops the threads and settles
 * at NONE.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;

import com.talbeza.android.nflifebrowser.util.Log;

import java.io.IOException;
import java.io.ObjectOutputStream;

class BluetoothReceiver extends BluetoothTransporter {
    private static final String TAG = "BluetoothReceiver";

    /**
     * MESSAGE_REQUEST_DISCOVERABLE carries the request intent as its object;
     * MESSAGE_BECOME_DISCOVERABLE carries none.
     */
    static final int MESSAGE_REQUEST_DISCOVERABLE = 6;
    static final int MESSAGE_BECOME_DISCOVERABLE = 7;

    /**
     * Private states of this machine, used alongside the inherited ISTATE_ constants in the same
     * int space.
     */
    private static final int ISTATE_START_ACCEPT_THREAD = 10;
    private static final int ISTATE_STATE_DISCOVERABLE = 11;

    /**
     * Written on the accept thread when a connection arrives, and read when CONNECTED starts the
     * ConnectedThread.
     */
    private BluetoothSocket acceptedSocket_;

    private AcceptThread acceptThread_;
    private ConnectedThread connectedThread_;
    /**
     * Times out the wait for discoverability; it is interrupted and dropped on CLOSE.
     */
    private Thread watchDog_;

    BluetoothReceiver(Application context, Handler handler) {
        super(context, handler);
    }

    /**
     * Owns the listening socket for a single accept; the subclass decides which states connection
     * success and failure lead to.
     */
    private abstract class AcceptThread extends Thread {
        private final BluetoothServerSocket serverSocket_;

        public AcceptThread() {
            // If listening fails, the socket stays null and run reports failure at once instead of
            // the constructor throwing.
            BluetoothServerSocket tmp = null;
            try {
                tmp =
                    getBluetoothAdapter().listenUsingRfcommWithServiceRecord(
                        "DragonFruit Object Exchange", MY_UUID);
            } catch (IOException e) {
                Log.e(TAG, "listen() failed", e);
            }
            serverSocket_ = tmp;
        }

        @Override
        public void run() {
            Log.i(TAG, "BEGIN mAcceptThread" + this);
            setName("AcceptThread");
            BluetoothSocket socket = null;
            if (serverSocket_ == null) {
                connectionFailed();
                return;
            }
            try {
                // accept() メソッドは、接続が成功するか例外が発生するまでブロックされます
                socket = serverSocket_.accept();
                // On success, the accepted socket and its remote device go straight to connected.
                // The server socket is not closed on this path; CLOSE closes it through cancel.
                connected(socket, socket.getRemoteDevice());
            } catch (IOException e) {
                // Socketを閉じる
                try {
                    // This branch also handles the IOException raised when cancel closes the
                    // socket from another thread to break the blocking accept, so a cancel also
                    // ends in connectionFailed.
                    synchronized (this) {
                        serverSocket_.close();
                    }
                } catch (IOException e1) {
                }
                connectionFailed();
            }
            Log.i(TAG, "END mAcceptThread");
        }

        /**
         * Can be called from any thread; closing the server socket unblocks a pending accept.
         */
        public void cancel() {
            Log.i(TAG, "cancel " + this);
            try {
                synchronized (this) {
                    if (serverSocket_ != null) serverSocket_.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close() of server failed", e);
            }
        }

        protected abstract void connected(BluetoothSocket socket, BluetoothDevice remoteDevice);

        protected abstract void connectionFailed();
    }

    @Override
    protected void onInternalStateChange(int new_state, int old_state) {
        switch (new_state) {
        // Entry state: the machine moves on directly when the adapter is already on; otherwise it
        // waits for the STATE_ON broadcast after requesting enable.
        case ISTATE_ENABLE_ADAPTER:
            // Bluetooth を有効にしてから受け付けを開始する
            if (getBluetoothAdapter().isEnabled()) {
                // 既に有効なbluetoothアダプタを持っている時はstateの変更のみ
                changeInternalState(ISTATE_START_ACCEPT_THREAD);
            } else {
                // アダプタが有効になるのを待ってから次の状態に移行
                setBroadcastHandler(BluetoothAdapter.ACTION_STATE_CHANGED,
                    new BroadcastHandler() {
                        @Override
                        public void onReceive(Intent intent) {
                            int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                    BluetoothAdapter.STATE_OFF);
                            // Intermediate states such as STATE_TURNING_ON are ignored; only
                            // STATE_ON advances.
                            if (mode == BluetoothAdapter.STATE_ON) {
                                // アダプタが有効になったので次に進む
                                changeInternalState(ISTATE_START_ACCEPT_THREAD);
                            }
                        }
                    });
                // 強制的に ON
                getBluetoothAdapter().enable();
            }
            break;

        case ISTATE_START_ACCEPT_THREAD:
            // The accept thread starts listening before discoverability is requested, so a peer
            // that finds this device can connect right away.
            acceptThread_ = new AcceptThread() {
                @Override
                protected void connected(BluetoothSocket socket, BluetoothDevice remoteDevice) {
                    acceptedSocket_ = socket;
                    changeInternalState(ISTATE_CONNECTED);
                }
                @Override
                protected void connectionFailed() {
                    changeInternalState(ISTATE_CONNECTION_FAILED);
                }
            };
            acceptThread_.start();

            // When the adapter is already connectable and discoverable, the machine moves on at
            // once. The break then skips the watchdog and the discoverable request, and no
            // MESSAGE_BECOME_DISCOVERABLE is sent on this path.
            if (getBluetoothAdapter().getScanMode() ==
                    BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                changeInternalState(ISTATE_STATE_DISCOVERABLE);
                break;
            } else {
                setBroadcastHandler(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED,
                    new BroadcastHandler() {
                        @Override
                        public void onReceive(Intent intent) {
                            int scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE,
                                    BluetoothAdapter.SCAN_MODE_NONE);
                            int prevScanMode =
                                    intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE,
                                            BluetoothAdapter.SCAN_MODE_NONE);
                            // Only a transition into connectable-discoverable from another mode
                            // counts, so a repeated broadcast with an unchanged mode does nothing.
                            if (prevScanMode !=
                                    BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE &&
                                    scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                                changeInternalState(ISTATE_STATE_DISCOVERABLE);
                                getHandler().obtainMessage(MESSAGE_BECOME_DISCOVERABLE).sendToTarget();
                            }
                        }
                    });
            }
            // 30秒以内に discoverable にならないとタイムアウトする
            watchDog_ = new Thread() {
                @Override
                public void run() {
                    setName("AcceptWatchDog");
                    try {
                        // 30 * 1000 ms is 30 seconds. If the machine has left START_ACCEPT_THREAD
                        // by any route before then, the check fails and the thread simply ends. An
                        // interrupt from CLOSE also ends it without a state change.
                        sleep(30 * 1000);
                        if (isInternalState(ISTATE_START_ACCEPT_THREAD)) {
                            changeInternalState(ISTATE_CONNECTION_FAILED);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            };
            watchDog_.start();

            Intent discoverIntent =
                new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // Requests 120 seconds of discoverability. The intent is passed to the handler as the
            // message object rather than being started here.
            discoverIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
            getHandler().obtainMessage(MESSAGE_REQUEST_DISCOVERABLE, discoverIntent).sendToTarget();
            break;

        case ISTATE_STATE_DISCOVERABLE:
            // discoverable モードが解除されたら失敗とします
            setBroadcastHandler(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED,
                new BroadcastHandler() {
                    @Override
                    public void onReceive(Intent intent) {
                        int scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE,
                                BluetoothAdapter.SCAN_MODE_NONE);
                        if (scanMode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                            changeInternalState(ISTATE_CONNECTION_FAILED);
                        }
                    }
                });
            break;

        case ISTATE_CONNECTED:
            // 接続状態への遷移を通知
            getHandler().obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECTED, -1).sendToTarget();
            // データ送受信を開始
            connectedThread_ = new ConnectedThread(acceptedSocket_) {
                @Override
                protected void onConnectionStarted(ObjectOutputStream oostream) {
                    getHandler().obtainMessage(MESSAGE_WRITE, -1, -1,
                            oostream).sendToTarget();
                }
                @Override
                protected void onObjectReceived(Object object) {
                    getHandler().obtainMessage(MESSAGE_READ, -1, -1,
                            object).sendToTarget();
                }
                @Override
                protected void onConnectionClosed() {
                    // A closed connection is torn down through CLOSE.
                    changeInternalState(ISTATE_CLOSE);
                }
            };
            connectedThread_.start();
            break;

        case ISTATE_CONNECTION_FAILED:
            // 接続失敗
            if (old_state != ISTATE_NONE && old_state != ISTATE_CLOSE) {
                // 無接続でなければ無接続へ遷移を通知
                getHandler().obtainMessage(MESSAGE_STATE_CHANGE, STATE_ERROR, -1).sendToTarget();
                changeInternalState(ISTATE_CLOSE);
            } else {
                changeInternalState(ISTATE_NONE);
            }
            break;

        case ISTATE_CLOSE:
            // 残っているスレッドを止めて無接続状態に戻す
            try {
                // Each cancel sits in try/finally so the field is cleared even if cancel throws,
                // and a later CLOSE finds null and skips it.
                if (acceptThread_ != null) acceptThread_.cancel();
            } finally {
                acceptThread_ = null;
            }

            try {
                if (connectedThread_ != null) connectedThread_.cancel();
            } finally {
                connectedThread_ = null;
            }

            if (watchDog_ != null) {
                // The interrupt breaks the watchdog's sleep, so it exits without changing state.
                watchDog_.interrupt();
                watchDog_ = null;
            }

            changeInternalState(ISTATE_NONE);
            // STATE_NONE is reported only when the previous state was not already NONE.
            if (old_state != ISTATE_NONE) {
                getHandler().obtainMessage(MESSAGE_STATE_CHANGE, STATE_NONE, -1).sendToTarget();
            }
            break;

        default:
            break;
        }
    }
}
