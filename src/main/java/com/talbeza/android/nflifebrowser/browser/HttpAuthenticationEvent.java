package com.talbeza.android.nflifebrowser.browser;

/**
 * HttpAuthentication処理起動イベント。値の受け渡しに使用する。
 *
 */
public abstract class HttpAuthenticationEvent extends CallbackEvent {
    /**
     * Stays false unless the handler calls setProceed(true), so an unanswered event cancels.
     */
    private boolean proceed_ = false;
    private String username_;
    private String password_;
    private String host_;
    private String realm_;

    public HttpAuthenticationEvent(AbstractBrowserWindow window) {
        super(window);
    }

    /**
     * 戻り値用の設定<br>
     * 戻り値が設定されない場合、デフォルト値はfalseとし、処理をキャンセルする。
     * @param f true=処理続行, false=処理中断
     */
    public void setProceed(boolean f){
        proceed_ = f;
    }

    /**
     * ユーザー名設定
     * @param name
     */
    public void setUsername(String name){
        username_ = name;
    }

    /**
     * パスワード設定
     * @param pass
     */
    public void setPassword(String pass){
        password_ = pass;
    }

    /**
     * サーバのホスト名及びポート番号を設定
     * @param host ホスト名及びポート番号
     */
    protected void setHost(String host){
        host_ = host;
    }

    /**
     * Authの検証ドメイン設定
     * @param realm
     */
    protected void setRealm(String realm){
        realm_ = realm;
    }

    /**
     * ホスト名及びポート番号のゲッター
     * @return ホスト名及びポート番号
     */
    public String getHost(){
        return host_;
    }

    /**
     * Authの検証ドメインのゲッター
     * @return realm（検証ドメイン）
     */
    public String getRealm(){
        return realm_;
    }

    /**
     * 戻り値（処理を続けるかどうか）のゲッター。呼び出し順番に注意する。
     * @return true=処理続行, false=処理中断。
     */
    protected boolean getProceed(){
        return proceed_;
    }

    /**
     * ユーザー名ゲッター
     * @return ユーザー名
     */
    protected String getUsername(){
        return username_;
    }

    /**
     * パスワードゲッター
     * @return パスワード
     */
    protected String getPassword(){
        return password_;
    }
}
