/*
 * Client side of the same Bluetooth object exchange, run as a state machine through
 * onInternalStateChange. It enables the adapter if needed, collects bonded and newly discovered
 * devices into a set, and hands that list to the handler so one can be chosen. It then connects to
 * the chosen device over RFCOMM and runs a ConnectedThread. Callers drive the choice step through
 * selectPair or rescan, both valid only while the list is on offer. The state method and those two
 * entry points are synchronized on the sender, so a caller's choice cannot run at the same time as
 * a state change. Failures route through CONNECTION_FAILED to CLOSE, which cancels discovery and
 * threads and settles at NONE.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;

import com.talbeza.android.nflifebrowser.util.Log;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;

class BluetoothSender extends BluetoothTransporter {
    private static final String TAG = "BluetoothSender";

    /**
     * Sent with an array of candidate devices as its object.
     */
    static final int MESSAGE_SELECT_DEVICE            = 5;

    private static final int ISTATE_START_DISCOVERY   = 10;
    private static final int ISTATE_CHECK_PROSPECTIVE_PAIRS = 11;
    private static final int ISTATE_CONNECTING        = 12;

    /**
     * Candidates offered for selection. Because this is a set, a bonded device that discovery also
     * reports appears once, going by BluetoothDevice equality. It is cleared only on
     * ENABLE_ADAPTER.
     */
    private Set<BluetoothDevice> prospectivePairs_ = new HashSet<BluetoothDevice>();

    private ConnectThread connectThread_;
    /**
     * Set by selectPair and read when CONNECTING builds the ConnectThread.
     */
    private BluetoothDevice connectDevice_;

    private ConnectedThread connectedThread_;
    /**
     * Written on the connect thread on success, and read when CONNECTED starts the
     * ConnectedThread.
     */
    private BluetoothSocket connectedSocket_;

    BluetoothSender(Application context, Handler handler) {
        super(context, handler);
    }

    /**
     * Throws IllegalStateException outside CHECK_PROSPECTIVE_PAIRS, and IllegalArgumentException
     * for a device that is not in the offered set.
     */
    synchronized void selectPair(BluetoothDevice pair) {
        if (! isInternalState(ISTATE_CHECK_PROSPECTIVE_PAIRS)) {
            throw new IllegalStateException();
        }
        if (! prospectivePairs_.contains(pair)) {
            throw new IllegalArgumentException();
        }
        connectDevice_ = pair;
        changeInternalState(ISTATE_CONNECTING);
    }

    /**
     * Starts discovery again without clearing the set, so devices found earlier stay on the next
     * list.
     */
    synchronized void rescan() {
        if (! isInternalState(ISTATE_CHECK_PROSPECTIVE_PAIRS)) {
            throw new IllegalStateException();
        }
        changeInternalState(ISTATE_START_DISCOVERY);
    }

    private BluetoothDevice[] getProspectivePairs() {
        // Copies the set into a new array. An empty set gives an empty array, and the order
        // follows HashSet iteration, not discovery order.
        return prospectivePairs_.toArray(new BluetoothDevice[0]);
    }

    @Override
    protected synchronized void onInternalStateChange(int new_state, final int old_state) {
        switch (new_state) {
        case ISTATE_ENABLE_ADAPTER:
            // Bluetooth を有効にしてから端末の検索を開始する
            prospectivePairs_.clear();
            if (getBluetoothAdapter().isEnabled()) {
                // 既に有効なbluetoothアダプタを持っている時はstateの変更のみ
                prospectivePairs_.addAll(getBluetoothAdapter().getBondedDevices());
                changeInternalState(ISTATE_START_DISCOVERY);
            } else {
                // アダプタが有効になるのを待ってから次の状態に移行
                setBroadcastHandler(BluetoothAdapter.ACTION_STATE_CHANGED,
                    new BroadcastHandler() {
                        @Override
                        public void onReceive(Intent intent) {
                            int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                    BluetoothAdapter.STATE_OFF);
                            if (mode == BluetoothAdapter.STATE_ON) {
                                // アダプタが有効になったので次に進む
                                prospectivePairs_.addAll(getBluetoothAdapter().getBondedDevices());
                                changeInternalState(ISTATE_START_DISCOVERY);
                            }
                        }
                    });
                // 強制的に ON
                getBluetoothAdapter().enable();
            }
            break;

        case ISTATE_START_DISCOVERY:
            // Both handlers are set before startDiscovery is called, so the machine is already
            // listening when the scan begins.
            setBroadcastHandler(BluetoothDevice.ACTION_FOUND,
                new BroadcastHandler() {
                    @Override
                    public void onReceive(Intent intent) {
                        Log.d(TAG, "ACTION_FOUND");
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        Log.d(TAG, "Dvice = " + device);
                        // A FOUND broadcast without a device throws from the callback instead of
                        // adding null to the set.
                        if (device == null) {
                            throw new IllegalArgumentException("device is null.");
                        }
                        // 結果として全てのDeviceが列挙される（ペアリングされ
                        // たものとそうでないものが混在）
                        // ペアリングの選択はユーザに任せる
                        prospectivePairs_.add(device);
                    }
                });
            setBroadcastHandler(BluetoothAdapter.ACTION_DISCOVERY_FINISHED,
                new BroadcastHandler() {
                    @Override
                    public void onReceive(Intent intent) {
                        Log.d(TAG, "ACTION_DISCOVERY_FINISHED");
                        // The end of discovery, not each found device, triggers the offer.
                        changeInternalState(ISTATE_CHECK_PROSPECTIVE_PAIRS);
                    }
                });
            // すでに discovery 中かもしれないのでいったん止めます
            if (getBluetoothAdapter().isDiscovering()) {
                getBluetoothAdapter().cancelDiscovery();
            }
            getBluetoothAdapter().startDiscovery();
            break;

        case ISTATE_CHECK_PROSPECTIVE_PAIRS:
            // 発見された端末の一覧の表示を通知。選択に進む。
            Log.i(TAG, "checkProspectivePairs()");
            // A snapshot array is sent, so later additions to the set do not change a list already
            // handed out.
            getHandler().obtainMessage(MESSAGE_SELECT_DEVICE, getProspectivePairs()).sendToTarget();
            break;

        case ISTATE_CONNECTING:
            Log.i(TAG, "connectStart");
            // Discovery is stopped before the connect attempt starts.
            getBluetoothAdapter().cancelDiscovery();
            // Both callbacks run on the connect thread. On success the socket is stored before the
            // machine enters CONNECTED, which reads it.
            connectThread_ = new ConnectThread(connectDevice_) {
                @Override
                protected void connected(BluetoothSocket socket, BluetoothDevice remoteDevice) {
                    connectedSocket_ = socket;
                    changeInternalState(ISTATE_CONNECTED);
                }
                @Override
                protected void connectionFailed() {
                    changeInternalState(ISTATE_CONNECTION_FAILED);
                }
            };
            connectThread_.start();
            break;

        case ISTATE_CONNECTED:
            // 接続状態への遷移を通知
            getHandler().obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECTED, -1).sendToTarget();
            // データ送受信を開始
            connectedThread_ = new ConnectedThread(connectedSocket_) {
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
            if (getBluetoothAdapter() != null && getBluetoothAdapter().isDiscovering()) {
                getBluetoothAdapter().cancelDiscovery();
            }
            try {
                // try/finally clears each field even if cancel throws, so a later CLOSE skips
                // them.
                if (connectThread_ != null) connectThread_.cancel();
            } finally {
                connectThread_ = null;
            }

            try {
                if (connectedThread_ != null) connectedThread_.cancel();
            } finally {
                connectedThread_  = null;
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

    /**
     * Makes one outgoing RFCOMM connection to the chosen device; the subclass maps success and
     * failure to states.
     */
    private abstract class ConnectThread extends Thread {
        private final BluetoothSocket socket_;
        private final BluetoothDevice device_;

        public ConnectThread(BluetoothDevice device) {
            device_ = device;
            // If socket creation fails, the socket stays null and run reports failure immediately.
            BluetoothSocket tmp = null;
            try {
                tmp = device_.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e) {
                Log.e(TAG, "create() failed", e);
            }
            socket_ = tmp;
        }

        @Override
        public void run() {
            Log.i(TAG, "BEGIN mConnectThread");
            setName("ConnectThread");

            if (socket_ == null) {
                connectionFailed();
                return;
            }

            try {
                // connect blocks until it succeeds or throws. When cancel closes the socket from
                // another thread, connect throws, which also ends in connectionFailed.
                socket_.connect();
                connected(socket_, device_);
            } catch (IOException e) {
                Log.e(TAG, "Client Connectin Failed." + e.toString());
                try {
                    synchronized (this) {
                        socket_.close();
                    }
                } catch (IOException e2) {
                }
                connectionFailed();
            }
            Log.i(TAG, "END mConnectThread");
        }

        public void cancel() {
            // A null socket means nothing was opened. Otherwise, closing it unblocks a pending
            // connect.
            if (socket_ == null) {
                return;
            }
            try {
                synchronized (this) {
                    socket_.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }

        protected abstract void connected(BluetoothSocket socket, BluetoothDevice remoteDevice);

        protected abstract void connectionFailed();
    }
}
