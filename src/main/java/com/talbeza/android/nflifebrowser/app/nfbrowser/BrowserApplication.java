/*
 * Runs when the process starts: it sets up the download and Bluetooth managers, releases downloads
 * on termination, and passes configuration changes to BrowserActivity's data sender before the
 * framework handles them.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Application;
import android.content.res.Configuration;

public class BrowserApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// ダウンロードの初期化
		DownloadManager.initialize(this);
		// Bluetoothの初期化. Another app's share can start BluetoothSupportActivity directly.
		BluetoothManager.initializeAtOnce(this);
	}

	@Override
	public void onTerminate() {
		// ダウンロードの終了処理
		DownloadManager.release();
		super.onTerminate();
	}
	
	@Override
	public void onConfigurationChanged(Configuration conf) {
		BrowserActivity.getDataSender().onConfigurationChanged();
		super.onConfigurationChanged(conf);
	}

}
