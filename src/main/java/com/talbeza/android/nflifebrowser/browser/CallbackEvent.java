/*
 * Sent from the engine to the app and answered at most once: action hands it to processCallback
 * only on its first run, and doReply runs the subclass reply, then tells the engine so its queue
 * moves on. doReplyWithoutNotice replies too but leaves the engine alone, as the engine does when
 * it discards queued events.
 */
package com.talbeza.android.nflifebrowser.browser;

/**
 * <p>ブラウザエンジンからアプリケーションへ渡され、処理結果がブラウザエンジンに返されるイベント。
 * @see BrowserWindowOpenEvent
 * @see BrowserWindowCloseEvent
 * <p>アプリケーションはBrowserApp#processCallbackでこのイベントを受け取り、結果が判明したら {@link #doReply()} を呼ぶ。
 */
public abstract class CallbackEvent extends AbstractBrowserEvent {
    private boolean done_ = false;
    private boolean start_ = false;

    public CallbackEvent(AbstractBrowserWindow browserWindow) {
        super(browserWindow);
    }

    public void doReply() {
        if (!done_) {
            // The flag is set before reply, so a doReply made from inside reply is ignored.
            done_ = true;

            reply();

            // 次のイベントを開始する
            getBrowserEngine().notifyCallbackResult(this);
        }
    }

    // ブラウザエンジンへ通知せずに返答する
    public void doReplyWithoutNotice() {
        if (!done_) {
            done_ = true;

            reply();
        }
    }

    // アプリケーションに処理を依頼する（一度だけ）
    @Override
    protected final void action() {
        if (!start_) {
            start_ = true;

            getBrowserApp().processCallback(this);
        }
    }

    protected abstract void reply();
}
