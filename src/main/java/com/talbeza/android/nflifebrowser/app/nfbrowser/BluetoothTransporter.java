/*
 * Base for Bluetooth object exchange: it tracks an internal state, routes system broadcasts to
 * per-action handlers, and reads serialized objects from a connected socket on a ConnectedThread.
 * State changes asked for from any thread are posted to stateHandler_, which applies them on the
 * thread that built the transporter, clears every broadcast handler, then calls
 * onInternalStateChange with the new and old state. Subclasses start with open(), which requests
 * ENABLE_ADAPTER when an adapter exists, register handlers for each new state inside
 * onInternalStateChange, and end with close(), which requests ISTATE_CLOSE.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.nflifebrowser.util.Log;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * ローカル通信を行うクラスの基底になるクラス。
 * <p>インターナルステートはHandler経由でメインスレッドでのみ変更される。
 * 変更はchangeInternalState()を用い、変更後にonInternalStateChange()が新旧のステートを引数に呼び出される。
 * ステートが変わるとブロードキャストハンドラはすべて解除される。
 * </p>
 */
abstract class BluetoothTransporter {
	/**TAG private*/
	private static final String TAG = "BluetoothTransport";
	/**インターナルステート */
	protected static final int ISTATE_NONE = 0;
	/**インターナルステート */
	protected static final int ISTATE_ENABLE_ADAPTER = 1;
	/**インターナルステート */
	protected static final int ISTATE_CONNECTED = 2;
	/**インターナルステート */
	protected static final int ISTATE_CONNECTION_FAILED = 3;
	/**サブステート*/
	static final int STATE_NONE = 0;
	/**サブステート*/
	static final int STATE_CONNECTING = 1;
	/**サブステート*/
	static final int STATE_CONNECTED = 2;
	/**サブステート*/
	static final int STATE_ERROR = -1;
	
	/**
	 * Kept well away from the 0-3 internal states so it cannot clash with them.
	 */
	protected static final int ISTATE_CLOSE = 100;
	private static final int MESSAGE_CHANGE_STATE = 0;
	static final int MESSAGE_READ = 2;
	static final int MESSAGE_WRITE = 3;
	/**
	 * MESSAGE_STATE_CHANGE (1) differs from the private MESSAGE_CHANGE_STATE (0), which only
	 * stateHandler_ handles.
	 */
	static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * Runs after internalState_ already holds newState and the handler map is empty, so handlers
	 * for the new state must be set here.
	 */
	protected abstract void onInternalStateChange(int newState, int beforeState);
	//インターナルステートの変更をメインスレッドで行うハンドラ
	private final Handler stateHandler_ = new Handler(){

		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
				case MESSAGE_CHANGE_STATE :
					//同じステートへの変更は無視する
					if(msg.arg1 == internalState_) {
						break;
					}
					//ステートはこの時点で変えておく
					int new_state = msg.arg1;
					int old_state = internalState_;
					internalState_ = new_state;
					// Only the action-to-handler map is cleared; the receiver stays registered,
					// and broadcasts with no handler are ignored in receiver_.
					broadcastHandlers_.clear();
					onInternalStateChange(new_state, old_state);
					break;
				default:
					break;
			}
		}
		
	};
	/**
	 * ブロードキャストのアクション文字列ごとに処理を受け持つハンドラ。
	 */
	protected interface BroadcastHandler {
		void onReceive(Intent intent);
	}
	/**BluetoothTransporter私有*/
	private final HashMap<String, BroadcastHandler> broadcastHandlers_ = new HashMap<String, BroadcastHandler>();
	/**BluetoothTransporter私有*/
	private final BroadcastReceiver receiver_ = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// A receiver registered without a Handler runs on the main thread, so this lookup and
			// the clearing in stateHandler_ share one thread.
			BroadcastHandler handler = broadcastHandlers_.get(intent.getAction());
			if(handler!= null)
				handler.onReceive(intent);
		}
	};
	/**
	 * Lets each action's filter be registered on receiver_ only once, even when handlers are set
	 * again in later states.
	 */
	private final Set<String> registeredActions_ = new HashSet<String>();
	protected static final String MY_NAME = "DragonFruit Object Exchange";
	/**
	 * A name-based UUID built from MY_NAME's bytes, so every device running this code derives the
	 * same UUID.
	 */
	protected static final UUID MY_UUID = UUID.nameUUIDFromBytes(MY_NAME.getBytes());
	/** 送受信するオブジェクトのクラス(String以外)。受信ではこれ以外のクラスを読まない */
	private static final List<String> OBJECT_CLASSES = Arrays.asList(
			Integer.class.getName(), Long.class.getName(), Number.class.getName(), byte[].class.getName());
	/** BluetoothTransporter私有*/
	private final Context context_;
	/** BluetoothTransporterの私有 */
	private int internalState_ = ISTATE_NONE;
	/** BluetoothTransporter私有*/
	private BluetoothAdapter adapter_;
	
	//通信が確立後の具体的な処理部分のHandler
	/**BluetoothTransporterの私有 */
	private Handler handler_;
	
	protected BluetoothTransporter(Application context, Handler handler){
		// The application context keeps the receiver registration independent of any single
		// activity.
		context_ = context.getApplicationContext();
		handler_ = handler;
	}
	
	/**isInternalState
	 * ステートの比較
	 * @param state 比較するステート
	 * @return ステートの等しさ
	 */
	protected boolean isInternalState(int state){
		return internalState_ == state;
	}

	/**
	 * Works only from ISTATE_NONE and returns false otherwise or when the device has no adapter;
	 * true means the state change was requested, not yet applied.
	 */
	boolean open() {
		boolean result = false;
		if(isInternalState(ISTATE_NONE)) {
			Log.i(TAG, "open");
			adapter_ = BluetoothAdapter.getDefaultAdapter();
			if(adapter_ == null){
				Log.d(TAG, "Bluetooth adapter is not available.");
			} else {
				changeInternalState(ISTATE_ENABLE_ADAPTER);
				result = true;
			}
		}
		return result;
	}
	/**
	 * インターナルステートをISTATE_CLOSEにする
	 * <p>このクラスではその変更の要求のみを行う。
	 * </p>
	 */
	synchronized void close(){
		// Only posts the request; subclasses do the actual closing when onInternalStateChange sees
		// ISTATE_CLOSE.
		changeInternalState(ISTATE_CLOSE);
	}
	
	
	protected BluetoothAdapter getBluetoothAdapter(){
		return adapter_;
	}
	protected Handler getHandler() {
		return handler_;
	}
	/**
	 * インターナルステートの変更をハンドラに要求する。変更はメインスレッドで行われる。
	 * @param new_state internalState変数をnew_stateにする。
	 */
	protected void changeInternalState(int new_state){
		// The state travels in arg1 and is applied later, so isInternalState still reports the old
		// state right after this call returns.
		stateHandler_.obtainMessage(MESSAGE_CHANGE_STATE, new_state, 0).sendToTarget();
	}
	/**
	 * サブクラスで監視するシステムブロードキャストを登録する
	 * 登録先は私有のreceiver_。Context::context_。
	 * @param action 受け取りたいブロードキャストのアクション文字列
	 * @param handler アクション文字列に対応したハンドラ
	 */
	protected void setBroadcastHandler(String action, BroadcastHandler handler){
		if(!registeredActions_.contains(action)){
			IntentFilter filter = new IntentFilter(action);
			context_.registerReceiver(receiver_, filter);
			registeredActions_.add(action);
		}
		// A later call for the same action replaces its handler without registering the filter
		// again.
		broadcastHandlers_.put(action, handler);
	}
	/**
	 * 接続済みのソケットでオブジェクトを送受信するスレッド。
	 */
	protected abstract class ConnectedThread extends Thread {
		private final BluetoothSocket socket_;
		private final ObjectInputStream inStream_;
		private final ObjectOutputStream outStream_;
		
		public ConnectedThread(BluetoothSocket socket){
			socket_ = socket;
			//前提はソケットは接続された通信を行うソケットである。
			ObjectInputStream tmpIn = null;
			ObjectOutputStream tmpOut = null;
			
			try {
				//出力ストリームを先に生成する
				tmpOut = 	new ObjectOutputStream(socket.getOutputStream());
				tmpIn = 	new ObjectInputStream(socket.getInputStream()) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// resolveClass runs for each class in a descriptor's hierarchy, so an
						// Integer needs both Integer and Number listed; Strings carry no class
						// descriptor and pass without appearing. Any other class throws
						// InvalidClassException, an IOException, which ends run's loop.
						if (!OBJECT_CLASSES.contains(desc.getName())) {
							throw new InvalidClassException(desc.getName());
						}
						return super.resolveClass(desc);
					}
				};
			}catch(IOException e){	}
			
			
			// If stream creation threw, one or both stay null and run skips reading altogether.
			inStream_ = tmpIn;
			outStream_ = tmpOut;
		}
		public void run(){
			onConnectionStarted(outStream_);
			
			//ストリームを生成できなかったときは受信せずに閉じる
			while(inStream_ != null){
				try{
					// Blocks until an object arrives; cancel() from another thread closes the
					// streams, which makes this throw and ends the loop.
					Object obj = inStream_.readObject();
					onObjectReceived(obj);
				}catch(IOException e){
					break;
				}catch(ClassNotFoundException e){
					break;
				}
				
			}
			// Reached on every exit from the loop, including when reading never started.
			onConnectionClosed();
		}
		/**
		 * Each close sits in its own try so a failure on one still lets the others close.
		 */
		public void cancel(){
			try{
				 if (inStream_ != null) inStream_.close();
			} catch(IOException e) {
				
			}
			try{
				 if (outStream_ != null) outStream_.close();
			} catch(IOException e){
				
			}
			try{
				socket_.close();
			} catch(IOException e){
				
			}
		}
		
		protected abstract void onConnectionStarted(ObjectOutputStream outStream);
		protected abstract void onObjectReceived(Object obj);
		/**
		 * 受信が終了したとき(ストリームが閉じたときなど)に呼び出される。
		 */
		protected abstract void onConnectionClosed();
	}
	@Override
	protected void finalize() throws Throwable {
		// Undoes every registerReceiver made through setBroadcastHandler when the object is
		// collected.
		context_.unregisterReceiver(receiver_);
		super.finalize();
	}
	
}
