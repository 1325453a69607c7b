package com.talbeza.android.nflifebrowser.app.nfbrowser;

/**
 * タブボタンをレンダリングするインターフェイス
 */
public interface ITabViewAdapter {

  /**
   * WINDOW_LOCATION_NULLは該当するウィンドウ位置がないことを表す。
   * WINDOW_LOCATION_SEARCHは検索画面の位置を表す。
   */
  public static final int WINDOW_LOCATION_NULL = -1;
  /**
   * Both sentinels are negative and distinct, so "no location" and "search screen" can be told
   * apart from each other.
   */
  public static final int WINDOW_LOCATION_SEARCH = -2;
  
  /**
   * タブをタッチした際などのイベント登録用
   */
  public interface TabViewListener {
    /**
     * 検索タブタッチ時に呼ばれる。
     * @param query
     */
    public void onSearch(String query);
    
    /**
     * タブをタッチした際に呼ばれる。
     * @param index
     */
    public void onTabClick(int index);
    
    /**
     * タブを長押しした際に呼ばれる。
     * @param index
     * @return 呼び出された関数がイベントを消費していたらtrue
     */
    public boolean onTabLongClick(int index);
    
    /**
     * Tab上に表示されているボタンを押した際に呼ばれる。
     * @param index
     * @param cmd
     */
    public void onTabCommand(int index, int cmd);
  
    /**
     * 指定したタブにフォーカスを当てた際に呼ばれる。
     * @param index
     */
    public void onTabSelected(int index);
  }
  
  /**
   * The BrowserApp passed here is named dataGetter, so the adapter reads its tab data from it.
   */
  public void setup(BrowserApp dataGetter);
  public void destroy();
  public void requestUpdateView();

  /**
   * イベントを受け取るリスナーを登録する。
   * @param listener
   */
  public void registerListener(TabViewListener listener);
  /**
   * Takes no argument, unlike registerListener, so it clears whichever listener is registered.
   */
  public void unregisterListener();
  
  /**
   * フォーカスするIndexを渡す。
   * @param absoluteIndex TabLayout座標系のindexを入力
   */
  public void setFocusedPosition(int absoluteIndex);
  
  /**
   * 実際にフォーカス当てられているIndexを返す。
   * @return TabLayout座標系のindexを返す
   */
  public int getFocusedPosition();
  
  /**
   * スクロール時に表示されているタブ位置を設定する。
   * @param location
   */
  public void setVisibleWindowLocation(int location);
  
  /**
   * URLを読み込むのに適当なlocationを返す。
   */
  public int getWindowLocationToLoadUrl();

  public int getWindowLocationToOpenWindow();

  public int getWindowLocationToSearch();
}
