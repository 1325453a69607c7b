/*
 * Listens for connectivity broadcasts and tells the app's browser engine whether the device has
 * gone offline. registerReceiver must run before any broadcast arrives, and unregisterReceiver
 * undoes it on the same stored context. The static isConnected check is also used inside onReceive
 * to confirm an offline report.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionManager extends BroadcastReceiver {

  
  private BrowserApp browserApp_;
  private Context browserContext_;
  
  public ConnectionManager(BrowserApp browserApp,Context browserContext ) {
    browserApp_ = browserApp;
    browserContext_ = browserContext;
  }

  public void registerReceiver() {
	  
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    browserContext_.registerReceiver(this, intentFilter);
  }

  public void unregisterReceiver( ) {
    // Android throws IllegalArgumentException if this receiver is not currently registered.
    browserContext_.unregisterReceiver( this );
  }

  public static boolean isConnected(Context contex) {
    ConnectivityManager connectivityManager = (ConnectivityManager)contex.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
    // No active network counts as not connected.
    return (activeNetwork != null) ? activeNetwork.isConnected() : false;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    boolean isOfflineChanged = false;
    NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
    // Offline only when the extra is present and reports not connected and no other active network
    // is connected. A missing extra is treated as online.
    if ((networkInfo != null) && (!networkInfo.isConnected()) && !isConnected(context)){
      isOfflineChanged = true;
    }
    
    // When the engine is null, the change is dropped with no retry.
    if ( getBrowserApp().getBrowserEngine() != null ) {
    	// True means offline; any other broadcast, including a reconnect, passes false.
    	getBrowserApp().getBrowserEngine().onConnectionChanged(isOfflineChanged);
    }
  }
  
  
  private BrowserApp getBrowserApp(){
    return browserApp_;
  }

}
