/*
 * Keeps the list of browser windows and a queue of callback events that the app answers one at a
 * time. postCallbackEvent appends an event and schedules a handler pass, and the handler starts
 * whichever event is at the head. The app's reply reaches notifyCallbackResult, which pops that
 * head and schedules the next pass. sendCallbackEvent instead puts an event at the head and starts
 * it at once. Closing a window or destroying the engine answers that window's pending events
 * without notice and drops them. Turning geolocation off in settings is pushed to every window.
 */
package com.talbeza.android.nflifebrowser.browser;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.talbeza.android.nflifebrowser.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractBrowserEngine implements IBrowserSettings.OnSettingsChangeListener {
    private static String LOGTAG = "nfb";

    private static final int CALLBACK_ACTION = 1;
    private static final long CALLBACK_DELAY_TIME = 1;

    /**
     * Only the head event is run; CallbackEvent starts an event at most once, so extra passes
     * while the head still waits for its reply do nothing.
     */
    private Handler handler_ = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
            case CALLBACK_ACTION:
                if (callbackEventList.size() > 0) {
                    final CallbackEvent event = callbackEventList.get(0);
                    event.doAction();
                }
                break;
            default:
                Log.w(LOGTAG, "Unexpected handler message");
            }
        }
    };

    private IBrowserApp browserApp_;
    private ArrayList<AbstractBrowserWindow> browserWindowList_ =
                new ArrayList<AbstractBrowserWindow>();
    /**
     * Index 0 is the event currently handed to the app; the rest wait in arrival order.
     */
    private ArrayList<CallbackEvent> callbackEventList =
                new ArrayList<CallbackEvent>();

    public AbstractBrowserEngine(IBrowserApp browserApp) {
        browserApp_ = browserApp;
    }

    public IBrowserApp getBrowserApp() {
        return browserApp_;
    }

    public void postCallbackEvent(CallbackEvent event) {
        callbackEventList.add(event);
        // The 1 ms delay makes the event start on a later pass of the message loop, never inside
        // the caller.
        handler_.sendMessageDelayed(handler_.obtainMessage(CALLBACK_ACTION),
                CALLBACK_DELAY_TIME);
    }

    public void sendCallbackEvent(CallbackEvent event) {
        // Going to index 0 makes this event the one notifyCallbackResult expects to pop when it is
        // answered.
        callbackEventList.add(0, event);
        event.doAction();
    }

    public void notifyCallbackResult(CallbackEvent event) {
        // A close event leaves the queue as it is; any other event is popped only if it is the
        // head, otherwise just a warning is logged.
        if (event instanceof BrowserWindowCloseEvent) {
            //何もしない
        } else {
            if (event == callbackEventList.get(0)) {
                callbackEventList.remove(0);
            } else {
                Log.w(LOGTAG, "Unexpected callback event");
            }
        }

        // A pass is scheduled in every case, so a new head starts even when nothing was popped.
        handler_.sendMessageDelayed(handler_.obtainMessage(CALLBACK_ACTION),
                CALLBACK_DELAY_TIME);
    }

    // AbstractBrowserWindowを「作成」し、ブラウジングエンジンのリストに追加する
    // 本メソッドコールにより、ブラウザエンジン内でのウィンドウ管理を開始済みであることに注意
    public final AbstractBrowserWindow openBrowserWindow(View anchorView, int location) {
        AbstractBrowserWindow newBrowserWindow = createBrowserWindow(anchorView);
        if (newBrowserWindow != null) {
            // Any location from 0 to size inclusive is used; with 3 windows, 3 appends, while -1
            // or 5 falls back to appending at the end.
            if (0 <= location && getBrowserWindowList().size() >= location) {
                Log.i(LOGTAG, "add location: "+location);
                browserWindowList_.add(location, newBrowserWindow);
            } else {
                browserWindowList_.add(newBrowserWindow);
            }
        }

        return newBrowserWindow;
    }

    // エンジンを一時停止する
    public abstract void pauseEngine();
    // エンジンを再開する
    public abstract void resumeEngine();

    // 指定したAbstractBrowserWindowを終了し、未処理のコールバックイベントを破棄する
    // 本メソッドコールにより、ブラウザエンジン内でのウィンドウ管理を終了済みであることに注意
    public void closeBrowserWindow(AbstractBrowserWindow browserWindow) {
        if (getBrowserWindowList().contains(browserWindow)) {
            Iterator<CallbackEvent> iter = callbackEventList.iterator();
            while(iter.hasNext()) {
                CallbackEvent callbackEvent = iter.next();
                if (callbackEvent.getBrowserWindow() == browserWindow) {
                    // Replying without notice keeps notifyCallbackResult from touching the list
                    // while this iterator walks it; the iterator does the removal.
                    callbackEvent.doReplyWithoutNotice();
                    iter.remove();
                }
            }
            // If the removed events included the head, this pass starts the new head.
            handler_.sendMessageDelayed(handler_.obtainMessage(CALLBACK_ACTION),
                    CALLBACK_DELAY_TIME);

            // The window leaves the list before destroy, which asserts it is no longer listed.
            browserWindowList_.remove(browserWindow);
            getBrowserApp().onWindowClosed(browserWindow);
            browserWindow.destroy();
        } else {
            Log.e(LOGTAG, "window not exist");
        }
    }

    // ブラウザエンジンに紐づいてるすべてのブラウザウィンドウに終了イベントを送る
    public void postCloseEvent() {
        for (AbstractBrowserWindow window : getBrowserWindowList()) {
            window.postCloseEvent();
        }
    }

    public abstract void onConnectionChanged(boolean status);

    @Override
    public void onChangeGeoLocationEnabled(IBrowserSettings settings) {
        // Only disabling is forwarded; enabling does nothing here.
        if (!settings.getGeoLocationEnabled()) {
            for (AbstractBrowserWindow window : getBrowserWindowList()) {
                window.forceDisableGeoLocation();
            }
        }
    }

    public void destroy() {
        // Queued events are answered without notice and dropped. Windows still listed are
        // removed from the list with a warning, then destroyed.
        handler_.removeMessages(CALLBACK_ACTION);
        for (CallbackEvent callbackEvent : callbackEventList) {
            callbackEvent.doReplyWithoutNotice();
        }
        callbackEventList.clear();
        // The copy lets the windows be destroyed after the list is cleared, as their destroy
        // expects.
        List<AbstractBrowserWindow> remainingWindows =
                new ArrayList<AbstractBrowserWindow>(getBrowserWindowList());
        if ((getBrowserWindowList().size()) > 0) {
            Log.w(LOGTAG, "close all windows before call BrowserEngine.destroy");
            getBrowserWindowList().clear();
        }
        for(AbstractBrowserWindow window : remainingWindows) {
            window.destroy();
        }
        // From here on getBrowserApp returns null, for this engine and for events and windows that
        // ask through it.
        browserApp_ = null;
    }

    public List<AbstractBrowserWindow> getBrowserWindowList() {
        // The live list is returned, so callers' changes affect the engine.
        return browserWindowList_;
    }

    protected abstract AbstractBrowserWindow createBrowserWindow(View anchorView);
}
