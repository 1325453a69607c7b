/*
 * Holds the handler's choice about saving the entered user name and password, as one of three int
 * codes.
 */
package com.talbeza.android.nflifebrowser.browser;

/**
 * IBrowserAppが持つFormPasswordSaveHandlerを呼び出すためのイベントクラスです。
 *
 */
public abstract class FormPasswordSaveEvent extends CallbackEvent {
    /**
     * 入力されたユーザー名とパスワードを今後も保存しない
     */
    public static final int NEVER_REMEMBER_PASSWORD = 2;

    /**
     * 入力されたユーザー名とパスワードを保存する
     */
    public static final int REMEMBER_PASSWORD = 1;

    /**
     * 入力されたユーザー名とパスワードを今回は保存しない
     */
    public static final int NOT_REMEMBER_PASSWORD_NOW = 0;


    /**
     * Starts as NOT_REMEMBER_PASSWORD_NOW, so a handler that never calls setResult leaves the
     * credentials unsaved this time.
     */
    private int result_ = NOT_REMEMBER_PASSWORD_NOW;

    public FormPasswordSaveEvent(AbstractBrowserWindow window) {
        super(window);
    }

    /**
     * @return 選択結果(REMEMBER_PASSWORD or NEVER_REMEMBER_PASSWORD or NOT_REMEMBER_PASSWORD_NOW)
     */
    public int getResult(){
        return result_;
    }

    /**
     * Stores any int as given; only the three constants above are documented.
     */
    public void setResult(int i){
        result_ = i;
    }
}
