/*
 * Runs a dialog pinned to the top of the screen that lets the user edit the current page's URL or
 * type a search query. Only one of the two fields is active at a time. The active field shows its
 * EditText at weight 5, and the other shows a narrow read-only TextView at weight 1. show(boolean)
 * pauses browser drawing, sets pan mode, lays out for the orientation, activates one field and
 * copies in the current URL. ENTER in either field posts a load to the current browser window and
 * dismisses the dialog. dismiss() undoes animations, weights, keyboard and input mode, then
 * resumes drawing. Switching fields plays a sliding-divider animation that is built once and
 * reused, while engine changes arrive through onEngineViewChanged.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.browser.AbstractBrowserWindow;
import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 画面上部の入力欄部分。
 */
class NavigationBarDialog extends Dialog
implements View.OnClickListener, SearchLanguageView.IEngineViewChangeListener {
    /**
     * Tag used for every log call in this class.
     */
    private static final String LOGTAG = "nfb";

    /**
     * The activity supplies soft-input mode control, browser draw pause and resume, and the search
     * language objects; browserApp_ supplies the current browser window, used for its URL and for
     * loading.
     */
    private BrowserActivity browserActivity_;
    private BrowserApp browserApp_;

    /**
     * Each field has three views: the EditText shown while that field is active, a dummy shown in
     * the resting layout set by resetLayout, and an unselected view shown while the other field is
     * active.
     */
    private EditText locationBar_;
    private EditText searchBox_;
    private TextView dummyLocationBar_;     // 非アクティブ時にも表示しているテキストボックス
    private TextView dummySearchBox_;       // 非アクティブ時にも表示しているテキストボックス
    private TextView unselectedLocationBar_;
    private TextView unselectedSearchBox_;
    /**
     * Opens the engine list overlay; it is visible only through showHideSelectSearchEngineButton
     * when the search field is active in portrait with more than one engine.
     */
    private View selectSearchEngineButton_;
    private TextView title_;
    private View sslIcon_;
    /**
     * Overlay holding the engine list; it is shown from onClick and hidden by item clicks, outside
     * touches, dismiss and updateLayout.
     */
    private View searchEngineSelection_;
    /**
     * Engine selection shared by the list adapter, the search icon, the hint and the search
     * performed on ENTER.
     */
    private SearchLanguageState searchLanguage_;
    private SearchLanguageView searchLanguageView_;
    /**
     * Built lazily on the first startActivateAnimation and reused afterwards; it stays null until
     * then, which is why clearAnimation checks it.
     */
    private LinearLayout searchBoxAndLocationBarDivider_;
    /**
     * Inserted into the searchbox_locationbar row only while a switch animation runs, then removed
     * by the end listener or by clearAnimation.
     */
    private FrameLayout animeSearchBoxAndLocationBarHolder_;

    /**
     * Set at the start of a field-switch animation and cleared in its end listener;
     * onSearchRequested does nothing while it is true.
     */
    private boolean isDuringAnimation_;

    /**
     * Duration in milliseconds for both the divider slide and the category/title swap.
     */
    private static final int    ANIME_DURATION = 300;
    /**
     * Weights give the active field 5 of 6 shares. For example, two roots sharing 600px get 500px
     * and 100px; resetLayout sets both to 1 for equal halves.
     */
    private static final float  ACTIVE_LAYOUT_WEIGHT = 5;
    private static final float  INACTIVE_LAYOUT_WEIGHT = 1;

    /**
     * Keys of each list row map. ENGINE holds the SearchEngineState object that is read back on
     * click; ICON and NAME are the adapter's from-keys, although getView fills both views itself.
     */
    private static final String KEY_ENGINE = "engine";
    private static final String KEY_ICON = "icon";
    private static final String KEY_NAME = "name";

    /**
     * コンストラクタ
     */
    public NavigationBarDialog(BrowserActivity browserActivity, BrowserApp browserApp) {
        super(browserActivity, R.style.navigationbar_theme);
        browserActivity_ = browserActivity;
        browserApp_ = browserApp;
        // A touch outside the dialog dismisses it through the dismiss override, so input mode and
        // browser drawing are restored as well.
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(LOGTAG, getClass().getSimpleName() + "#onCreate");
        super.onCreate(savedInstanceState);

        // レイアウト関係の変更
        setContentView(R.layout.navigationbar);
        // The window is pinned to the top at full width, its height wraps the bar, and the
        // keyboard is requested visible.
        Window window = getWindow();
        window.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // 各ビューの取得
        locationBar_                = (EditText) findViewById(R.id.locationbar);
        searchBox_                  = (EditText) findViewById(R.id.searchbox);
        dummyLocationBar_           = (TextView) findViewById(R.id.dummy_locationbar);
        // The clickable views share this dialog as listener, and onClick dispatches by view ID.
        dummyLocationBar_.setOnClickListener(this);
        dummySearchBox_             = (TextView) findViewById(R.id.dummy_searchbox);
        dummySearchBox_.setOnClickListener(this);
        unselectedLocationBar_      = (TextView) findViewById(R.id.unselected_locationbar);
        unselectedLocationBar_.setOnClickListener(this);
        unselectedSearchBox_        = (TextView) findViewById(R.id.unselected_searchbox);
        unselectedSearchBox_.setOnClickListener(this);
        selectSearchEngineButton_   = findViewById(R.id.searchbox_right_l);
        selectSearchEngineButton_.setOnClickListener(this);
        title_                      = (TextView) findViewById(R.id.title_name);     // タイトル名文字列
        sslIcon_                    = findViewById(R.id.ssl_title);                 // SSL時の錠前アイコン
        searchEngineSelection_      = findViewById(R.id.searchengine_selection);
        // 検索エンジンリストビューの準備
        searchLanguage_ = browserActivity_.createSearchLanguageState();
        SearchCategoryFrameLayout searchCategoryView = (SearchCategoryFrameLayout) findViewById(R.id.searchcategory_root);
        searchCategoryView.setSearchLanguageState(searchLanguage_);
        searchLanguageView_ = browserActivity_.createSearchLanguageView(searchLanguage_, null);
        searchLanguageView_.setEngineViewChangeListener(this);
        prepareSearchEngineSelection(searchLanguage_, searchEngineSelection_);
    }

    /**
     * ナビゲーションバーを画面上に表示した後に呼び出し、表示を更新する（検索ボックスを表示する）
     */
    @Override
    @Deprecated
    public void show() {
        // The no-argument form always activates the search box.
        show(true);
    }

    /**
     * ナビゲーションバーを画面上に表示した後に呼び出し、表示を更新する
     * @param isSearchBox 検索ボックスを表示するならtrue。ロケーションバーを表示するならfalse。
     */
    public void show(boolean isSearchBox) {
        // super.show() runs first so onCreate has inflated the views before they are touched
        // below.
        super.show();

        // Browser drawing stays paused for as long as the bar is shown; dismiss resumes it.
        browserActivity_.pauseBrowserDraw();
        // 画面上部が押しつぶされないように
        browserActivity_.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Passing null makes updateLayout read the current resource configuration.
        updateLayout(null);

        // アクティブ化 //**********************************************************************
        if (!isLandscape()) {
            if(isSearchBox)
                activateSearchBox();
            else
                activateLocationBar();
        }
        // ロケーションバーにアドレスをセットする
        String curUrl = browserApp_.getCurrentBrowserWindow().getUrl();
        locationBar_.setText(curUrl);
        dummyLocationBar_.setText(curUrl);
        unselectedLocationBar_.setText(curUrl);
        // ************************************************************************************
    }

    /**
     * 画面上部のバーを非表示にする
     */
    @Override
    public void dismiss() {
        // Removes any running switch holder and makes both field roots visible before resetLayout
        // sets the resting state.
        clearAnimation();

        searchEngineSelection_.setVisibility(View.GONE);
        resetLayout();

        // Teardown order: hide the keyboard, restore the activity's input mode, resume drawing,
        // then close the window.
        hideSoftKeyboard();
        browserActivity_.setDefaultSoftInputMode();

        browserActivity_.resumeBrowserDraw();

        super.dismiss();
    }

    /**
     * 非表示にした上で、検索言語ビューを破棄する
     */
    public void destroy() {
        // The dialog is dismissed first, then its language view is handed back to the activity for
        // destruction.
        dismiss();
        browserActivity_.destroySearchLanguageView(searchLanguageView_);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // キーイベントの処理（ENTERキーのUPのみ処理する）
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            // With the location bar focused, the text goes through postLoadUrlEvent; empty text
            // loads nothing, but the dialog still closes.
            if(locationBar_.hasFocus()) {
                postLoadUrlEvent(locationBar_.getText().toString());
                dismiss();
                return true;
            }

            if (searchBox_.hasFocus()) {
                // The dialog's search language state is passed to the activity's copyState before
                // the query is turned into a URL.
                browserActivity_.copyState(searchLanguage_);
                View target = browserApp_.getCurrentBrowserWindow().getView();
                if (target != null) {
                    assert target instanceof BrowserView;
                    // search() builds a URL from the query, and postLoadUrlEvent then runs
                    // guessUrl on it. When the window has no view, nothing loads, but the action
                    // is still reported and the dialog closes.
                    String url = ((BrowserView) target).getSearchState().search(searchBox_.getText().toString());
                    postLoadUrlEvent(url);
                }
                BrowserActivity.getDataSender().onUserAction("dfsearch-execute");
                dismiss();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 検索語入力枠のクリック。通常モードから入力モードへの変更。
        case R.id.dummy_searchbox:
        case R.id.unselected_searchbox:
            activateSearchBox();
            break;
        // 検索エンジン型選択ボタンのクリック
        case R.id.searchbox_right_l:
            // ナビゲーションバーの高さに合わせて配置を変更する
            View navigationbar = findViewById(R.id.navigationbar);
            // The overlay's top padding is the bar height minus the bottom padding dimension, so
            // the list starts just under the input row. For example, a 120px bar with 8px padding
            // places it 112px down; the float dimension is truncated by the cast.
            int paddingTop = navigationbar.getHeight() - (int)browserActivity_.getResources().getDimension(R.dimen.searchbox_locationbar_padding_bottom);
            searchEngineSelection_.setPadding(0, paddingTop, 0, 0);
            searchEngineSelection_.setVisibility(View.VISIBLE);
            break;
        // URL編集欄のクリック
        case R.id.dummy_locationbar:
        case R.id.unselected_locationbar:
            activateLocationBar();
            break;
        default:
            break;
        }
    }

    /**
     * Re-runs updateLayout with the given configuration instead of reading it from resources.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        updateLayout(newConfig);
    }

    @Override
    public void onEngineViewChanged() {
        // After an engine change the icon, category layout and hint are refreshed, then the
        // category slide-in is replayed and a scroll to the selected category is posted.
        setSearchIcon(searchLanguage_.getCurrentIconId());
        setSearchCategoryLayout(searchLanguageView_.getCurrentLayout());
        searchBox_.setHint(searchLanguage_.getCurrentName());
        startSearchCategoryVisibilityAnimation(true);
        searchLanguageView_.postScrollToSelectedCategory();
    }

    @Override
    public boolean onSearchRequested() {
        // The search key is ignored during a switch and activates search only when the search
        // field shows in its dummy or unselected form. It returns true in every case, so the event
        // is consumed.
        if (!isDuringAnimation_) {
            if (dummySearchBox_.getVisibility() == View.VISIBLE || unselectedSearchBox_.getVisibility() == View.VISIBLE)
                activateSearchBox();
        }
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Trackball events are always consumed and never reach the views.
        return true;
    }

    /**
     * タイトルの文字列更新
     */
    public void setTitleAndSslIcon(String title, AbstractBrowserWindow.SslState sslState) {
        title_.setText(title);
        // VALID_SSL and INVALID_SSL show the same icon view with different drawables, and NORMAL
        // hides it; a null sslState throws a NullPointerException at this switch.
        switch (sslState) {
        case VALID_SSL:
            sslIcon_.setVisibility(View.VISIBLE);
            // SSLアイコン設定
            ImageView ssl_img = (ImageView) sslIcon_;
            ssl_img.setImageDrawable(browserActivity_.getResources().getDrawable(R.drawable.ssl_title));
            break;
        case INVALID_SSL:
            sslIcon_.setVisibility(View.VISIBLE);
            // ブロークンSSLアイコン設定
            ImageView ssl_img_broken = (ImageView) sslIcon_;
            ssl_img_broken.setImageDrawable(browserActivity_.getResources().getDrawable(R.drawable.ssl_title_broken));
            break;
        case NORMAL:
            sslIcon_.setVisibility(View.GONE);
            break;

        default:
            break;
        }
    }

    /* プライベートメソッド定義 */

    private void showHideSelectSearchEngineButton(boolean isShown, boolean doseShowDummy) {
        // Across all branches, the engine button and the searchbox_right placeholder are never
        // visible together. The button shows only when isShown is true and there is more than one
        // engine; otherwise the placeholder follows doseShowDummy.
        if (isShown) {
            if (searchLanguage_.isSingleEngine()) {
                selectSearchEngineButton_.setVisibility(View.GONE);
                if (doseShowDummy) {
                    View dummySearchBoxRight = findViewById(R.id.searchbox_right);
                    dummySearchBoxRight.setVisibility(View.VISIBLE);
                } else
                    findViewById(R.id.searchbox_right).setVisibility(View.GONE);
            } else {
                selectSearchEngineButton_.setVisibility(View.VISIBLE);
                findViewById(R.id.searchbox_right).setVisibility(View.GONE);
            }
        } else {
            selectSearchEngineButton_.setVisibility(View.GONE);
            if (doseShowDummy) {
                findViewById(R.id.searchbox_right).setVisibility(View.VISIBLE);
            } else
                findViewById(R.id.searchbox_right).setVisibility(View.GONE);
        }
    }

    /**
     * Ui有効化。URL編集の通常モードから入力モードへの変更
     */
    private void activateLocationBar() {
        // ビューの表示のセット
        showSoftKeyboard(searchBox_);
        // Starts the divider slide before the visibilities change, since the animation hides both
        // roots until it ends.
        startActivateAnimation(false);
        // 入力枠共通化のため文字列を一時保存
        dummySearchBox_.setText(searchBox_.getText());
        unselectedSearchBox_.setText(searchBox_.getText());
        searchBox_.setVisibility(View.GONE);
        dummySearchBox_.setVisibility(View.GONE);
        // Hides both the engine button and the placeholder while the location bar is being edited.
        showHideSelectSearchEngineButton(false, false);
        unselectedSearchBox_.setVisibility(View.VISIBLE);
        locationBar_.setVisibility(View.VISIBLE);
        dummyLocationBar_.setVisibility(View.GONE);
        findViewById(R.id.locationbar_right_p).setVisibility(View.VISIBLE);
        unselectedLocationBar_.setVisibility(View.GONE);
        // 幅の設定
        swapActiveLayout(findViewById(R.id.locationbar_root), findViewById(R.id.searchbox_root));
        // フォーカス変更
        locationBar_.requestFocus();
        // 検索エンジン型選択画面の表示処理
        setSearchCategoryVisibility(false);
    }

    /**
     * Ui有効化。通常モードから入力枠のタッチ時のアクティブ化
     */
    private void activateSearchBox() {
        // ビューの表示のセット
        showSoftKeyboard(locationBar_);
        // Mirrors activateLocationBar: the location text is preserved in its dummy and unselected
        // views, and the search EditText becomes the active one.
        startActivateAnimation(true);
        // 入力枠共通化のため文字列を一時保存
        dummyLocationBar_.setText(locationBar_.getText());
        unselectedLocationBar_.setText(locationBar_.getText());
        locationBar_.setVisibility(View.GONE);
        dummyLocationBar_.setVisibility(View.GONE);
        findViewById(R.id.locationbar_right_p).setVisibility(View.GONE);
        unselectedLocationBar_.setVisibility(View.VISIBLE);
        searchBox_.setVisibility(View.VISIBLE);
        dummySearchBox_.setVisibility(View.GONE);

        // In landscape the right placeholder is shown directly rather than going through the
        // engine-button rule.
        if(isLandscape()) {
            View dummySearchBoxRight = findViewById(R.id.searchbox_right);
            dummySearchBoxRight.setVisibility(View.VISIBLE);
        } else {
            showHideSelectSearchEngineButton(true, true);
        }

        unselectedSearchBox_.setVisibility(View.GONE);
        // 幅の設定
        swapActiveLayout(findViewById(R.id.searchbox_root), findViewById(R.id.locationbar_root));
        // フォーカス変更
        searchBox_.requestFocus();
        // 検索エンジン型選択画面の表示処理
        setSearchCategoryVisibility(true);
    }

    /**
     * Stops the category and title animations, detaches the switch holder and makes both field
     * roots visible again, the same end state as the switch animation's end listener minus the
     * text selection.
     */
    private void clearAnimation() {
        findViewById(R.id.searchcategory_root).clearAnimation();
        findViewById(R.id.titlebar_root).clearAnimation();
        ((LinearLayout)findViewById(R.id.searchbox_locationbar)).removeView(animeSearchBoxAndLocationBarHolder_);
        findViewById(R.id.locationbar_root).setVisibility(View.VISIBLE);
        findViewById(R.id.searchbox_root).setVisibility(View.VISIBLE);
        if(searchBoxAndLocationBarDivider_ != null ) searchBoxAndLocationBarDivider_.clearAnimation();
    }

    /**
     * ソフトウェアキーボードを隠す
     */
    private void hideSoftKeyboard() {
        // Both fields sit in this dialog's window, so the location bar's token serves whichever
        // field had focus.
        InputMethodManager imm = (InputMethodManager)browserActivity_.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(locationBar_.getWindowToken(), 0);
    }

    /**
     * 現在画面の向きが横向きか否かを返す
     */
    private boolean isLandscape() {
        // Reads the configuration from resources, not from a configuration passed to updateLayout.
        return browserActivity_.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * 入力された文字列を元にURL読み込みのリクエストを発行する。
     */
    private void postLoadUrlEvent(String input) {
        // Null or empty input posts nothing.
        if (input == null || input.length() == 0)
            return;

        // guessUrl adds a scheme to input that lacks one before the URL is handed to the browser
        // window.
        String url = URLUtil.guessUrl(input);
        Log.i(LOGTAG, "guessUrl: " + url);

        browserApp_.getCurrentBrowserWindow().postLoadUrlEvent(url);
    }

    /**
     * 検索画面のリストビューをセットする
     */
    private void prepareSearchEngineSelection(final SearchLanguageState searchLanguage, final View searchEngineSelection) {
        // リストビューに表示内容をセットする
        List<Map<String, Object>> searchEngineList = new ArrayList<Map<String, Object>>();
        // Builds one map per engine in the state's index order, so a list position equals the
        // engine index used in getView.
        for (int i = 0; i < searchLanguage.size(); ++i) {
            Map<String, Object> listitem = new HashMap<String, Object>();
            listitem.put(KEY_ENGINE, searchLanguage.get(i));
            listitem.put(KEY_ICON, searchLanguage.get(i).getIconId());
            listitem.put(KEY_NAME, searchLanguage.get(i).getName());
            searchEngineList.add(listitem);
        }
        SimpleAdapter listAdapter = new SimpleAdapter(
                browserActivity_,
                searchEngineList,
                R.layout.search_listitem,
                new String[] { KEY_ICON, KEY_NAME },
                new int[] { R.id.search_icon, R.id.search_name }) {
            // Reuses convertView when given and fills the icon and name directly. The current
            // engine gets the pressed background and text colors; the others get the selector
            // drawable and color state list.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                if (convertView == null)
                    view = LayoutInflater.from(browserActivity_).inflate(R.layout.search_listitem, null);
                else
                    view = convertView;
                final TextView name = (TextView) view.findViewById(R.id.search_name);
                // 現在選択されているエンジン型はマークする
                if (searchLanguage_.isCurrentEngine(searchLanguage.get(position))) {
                    view.findViewById(R.id.search_listitem).setBackgroundColor(getContext().getResources().getColor(R.color.pull_down_list_item_background_pressed));
                    name.setTextColor(getContext().getResources().getColor(R.color.pull_down_list_item_text_pressed));
                } else {
                    view.findViewById(R.id.search_listitem).setBackgroundResource(R.drawable.search_listitem);
                    name.setTextColor(getContext().getResources().getColorStateList(R.color.search_listitem));
                }
                ImageView icon = (ImageView) view.findViewById(R.id.search_icon);
                icon.setImageResource(searchLanguage.get(position).getIconId());
                name.setText(searchLanguage.get(position).getName());
                return view;
            }
        };
        final ListView list = (ListView) findViewById(R.id.searchengine_list);
        list.setAdapter(listAdapter);
        // A click reads the engine object back from the row map. When it differs from the current
        // engine, it becomes current and invalidateViews moves the highlight; the list hides
        // either way.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listView = (ListView) parent;
                // カーソル位置のアイテムを取得する
                Map<?, ?> item = (Map<?, ?>) listView.getItemAtPosition(position);
                if (item != null) {
                    SearchEngineState newEngine = (SearchEngineState) item.get(KEY_ENGINE);
                    // 一覧から変更された場合は記憶する
                    if (!searchLanguage_.isCurrentEngine(newEngine)) {
                        searchLanguage_.setCurrentSearchEngine(newEngine);
                        list.invalidateViews();
                    }
                    // 一覧を隠す
                    searchEngineSelection.setVisibility(View.GONE);
                }
            }
        });
        // 画面のほかの部分をタッチした場合も一覧を隠す
        searchEngineSelection.setOnTouchListener(new View.OnTouchListener() {
            // A touch outside the list's left, top, right and bottom edges hides the overlay. It
            // returns false so the touch still reaches other handlers.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 一覧の外側がタッチされたか判定する
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (y < list.getTop() || list.getBottom() < y || x < list.getLeft() || list.getRight() < x) {
                    Log.i(LOGTAG, "Search engine list: touch outside");
                    // 一覧を隠す
                    searchEngineSelection.setVisibility(View.GONE);
                }
                return false;
            }
        });
    }

    /**
     * Resting layout: both dummy views visible, the EditTexts and unselected views hidden, the
     * placeholder shown without the engine button, and the two roots at equal weight 1.
     */
    private void resetLayout() {
        locationBar_.setVisibility(View.GONE);
        dummyLocationBar_.setVisibility(View.VISIBLE);
        unselectedLocationBar_.setVisibility(View.GONE);
        searchBox_.setVisibility(View.GONE);
        dummySearchBox_.setVisibility(View.VISIBLE);
        unselectedSearchBox_.setVisibility(View.GONE);
        showHideSelectSearchEngineButton(false, true);
        View locationBarCntRoot = findViewById(R.id.locationbar_root);
        LinearLayout.LayoutParams locationBarParam = (LinearLayout.LayoutParams) locationBarCntRoot.getLayoutParams();
        locationBarParam.weight = 1;
        locationBarCntRoot.setLayoutParams(locationBarParam);
        View searchBoxCntRoot = findViewById(R.id.searchbox_root);
        LinearLayout.LayoutParams searchBoxParam = (LinearLayout.LayoutParams) searchBoxCntRoot.getLayoutParams();
        searchBoxParam.weight = 1;
        searchBoxCntRoot.setLayoutParams(searchBoxParam);
    }

    /**
     * 検索エンジン選択肢のビューを変更する
     */
    private void setSearchCategoryLayout(View view) {
        // Replaces every child of the holder with the single given view.
        LinearLayout holder = (LinearLayout) findViewById(R.id.searchcategory_holder);
        holder.removeAllViews();
        holder.addView(view);
    }

    /**
     * 検索エンジン選択肢を表示／非表示にする。なお、検索ボックスにフォーカスがない場合や横向きの場合は、表示しない
     */
    private void setSearchCategoryVisibility(boolean isShowSearch) {
        View searchCateroryView = findViewById(R.id.searchcategory_root);
        View titlebar = findViewById(R.id.titlebar_root);
        // Shown only when requested, the search box has focus and the screen is in portrait; the
        // category view and title bar always swap visibility.
        if(isShowSearch && searchBox_.hasFocus() && !isLandscape()) {
            startSearchCategoryVisibilityAnimation(true);
            searchCateroryView.setVisibility(View.VISIBLE);
            titlebar.setVisibility(View.GONE);
        } else {
            // In landscape the category is hidden without animation.
            if(!isLandscape()) startSearchCategoryVisibilityAnimation(false);
            searchCateroryView.setVisibility(View.GONE);
            titlebar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ソフトキーボードを表示する
     */
    private void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)browserActivity_.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks for the keyboard even though the user did not open it explicitly.
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /**
     * 検索アイコンを変更する
     */
    private void setSearchIcon(int drawable) {
        // setCompoundDrawables uses the bounds as set, so they are fixed to the icon dimensions
        // first; the same Drawable instance is shared by all three search views.
        Drawable dr = browserActivity_.getResources().getDrawable(drawable);
        float iconWidth = browserActivity_.getResources().getDimension(R.dimen.searchcategory_engine_icon_width);
        float iconHeight = browserActivity_.getResources().getDimension(R.dimen.searchcategory_engine_icon_height);
        dr.setBounds(0, 0, (int) iconWidth, (int) iconHeight);
        searchBox_.setCompoundDrawables(dr, null, null, null);
        dummySearchBox_.setCompoundDrawables(dr, null, null, null);
        unselectedSearchBox_.setCompoundDrawables(dr, null, null, null);
    }

    /**
     * アクティベートアニメーションを開始する
     */
    private void startActivateAnimation(final boolean isSearchBoxActivated) {
        isDuringAnimation_ = true;
        // ビュー設定
        if (animeSearchBoxAndLocationBarHolder_ == null) {
            // アニメーションの親FrameLayout作成
            animeSearchBoxAndLocationBarHolder_ = new FrameLayout(browserActivity_);
            // アニメーションの土台となるフレームを作成
            LinearLayout halfFrame = new LinearLayout(browserActivity_);
            halfFrame.setOrientation(LinearLayout.HORIZONTAL);
            animeSearchBoxAndLocationBarHolder_.addView(halfFrame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // 土台の左側を作成
            ImageView image01 = new ImageView(browserActivity_);
            image01.setBackgroundResource(R.drawable.url_input);
            LinearLayout.LayoutParams viewParam1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            viewParam1.weight = INACTIVE_LAYOUT_WEIGHT;
            image01.setLayoutParams(viewParam1);
            halfFrame.addView(image01);

            // 土台の右側を作成
            ImageView image02 = new ImageView(browserActivity_);
            image02.setBackgroundResource(R.drawable.url_input_right_p);
            halfFrame.addView(image02, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


            // 移動する区切り部分を作成
            searchBoxAndLocationBarDivider_ = new LinearLayout(browserActivity_);
            searchBoxAndLocationBarDivider_.setOrientation(LinearLayout.HORIZONTAL);
            searchBoxAndLocationBarDivider_.setBackgroundColor(0xFF000000);
            animeSearchBoxAndLocationBarHolder_.addView(searchBoxAndLocationBarDivider_, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // 区切り部分の左側を作成
            ImageView image03 = new ImageView(browserActivity_);
            image03.setBackgroundResource(R.drawable.url_input_right_p);
            LinearLayout.LayoutParams viewParam3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            viewParam3.rightMargin = (int)browserActivity_.getResources().getDimension(R.dimen.searchbox_right_margin_right);
            image03.setLayoutParams(viewParam3);
            searchBoxAndLocationBarDivider_.addView(image03);


            // 区切り部分の右側を作成
            ImageView image04 = new ImageView(browserActivity_);
            image04.setBackgroundResource(R.drawable.url_input);
            searchBoxAndLocationBarDivider_.addView(image04, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            //すでにアニメーション実行中（再入力された場合）
            LinearLayout locationbarAndSearchbox = (LinearLayout) findViewById(R.id.searchbox_locationbar);
            // If the holder is found at an index above zero, a previous switch is still running
            // and this call returns early; the flag stays true until that animation's end listener
            // clears it.
            if(locationbarAndSearchbox.indexOfChild(animeSearchBoxAndLocationBarHolder_) > 0) {
                return;
            }
        }
        // アニメーション開始設定
        float scale_left;
        float scale_right;
        if (isSearchBoxActivated) {
            scale_left = 0.15F;
            scale_right = 0.8F;
        } else {
            scale_left = 0.8F;
            scale_right = 0.15F;
        }
        TranslateAnimation move = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, scale_left,
                Animation.RELATIVE_TO_PARENT, scale_right,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0);
        Interpolator accelerate_decelerate_inter = AnimationUtils.loadInterpolator(browserActivity_, android.R.anim.accelerate_decelerate_interpolator);
        move.setInterpolator(accelerate_decelerate_inter);
        move.setDuration(ANIME_DURATION);

        //アニメーションの終了リスナー
        move.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation){}
            @Override public void onAnimationRepeat(Animation animation){}
            @Override public void onAnimationEnd(Animation animation){
                // アニメーションコンポーネントの除去
                LinearLayout locationbarAndSearchbox = (LinearLayout) findViewById(R.id.searchbox_locationbar);
                locationbarAndSearchbox.removeView(animeSearchBoxAndLocationBarHolder_);
                findViewById(R.id.locationbar_root).setVisibility(View.VISIBLE);
                findViewById(R.id.searchbox_root).setVisibility(View.VISIBLE);

                isDuringAnimation_ = false;

                if (isSearchBoxActivated) {
                    searchBox_.selectAll();
                } else {
                    locationBar_.selectAll();
                }
            }
        });
        // 現状のビューをGONEに
        findViewById(R.id.locationbar_root).setVisibility(View.GONE);
        findViewById(R.id.searchbox_root).setVisibility(View.GONE);

        LinearLayout locationbarAndSearchbox = (LinearLayout) findViewById(R.id.searchbox_locationbar);
        locationbarAndSearchbox.addView(animeSearchBoxAndLocationBarHolder_, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        searchBoxAndLocationBarDivider_.startAnimation(move);
    }

    /**
     * 検索エンジン選択肢とタイトルバーの表示切替アニメーションを開始する
     */
    private void startSearchCategoryVisibilityAnimation(boolean visibility) {
        // set1 drives the category view and set2 the title bar. When visible is true, the category
        // slides from -1 to 0 of its own width while fading in, and the title moves from 0 to +1
        // while fading out; when false, both run in reverse.
        AnimationSet set1 = new AnimationSet(false);
        AnimationSet set2 = new AnimationSet(false);

        float x1 = 0;//検索エンジン選択肢
        float x2 = 0;
        float x3 = 0;//タイトルバー
        float x4 = 0;

        AlphaAnimation alpha_gone = new AlphaAnimation(1.0f, 0.0f); //透明になるアニメ
        AlphaAnimation alpha_vivid = new AlphaAnimation(0.0f, 1.0f); //可視化アニメ

        if (visibility) {
            x1 = -1.0f;
            x4 = 1.0f;

            set1.addAnimation(alpha_vivid);//可視化
            set2.addAnimation(alpha_gone);//非可視化
        } else {
            x2 = -1.0f;
            x3 = 1.0f;

            set1.addAnimation(alpha_gone);//非可視化
            set2.addAnimation(alpha_vivid);//可視化
        }

        // アニメーション設定
        TranslateAnimation move1 = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, x1,
                Animation.RELATIVE_TO_SELF, x2,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        Interpolator accelerate_decelerate_inter = AnimationUtils.loadInterpolator(browserActivity_, android.R.anim.accelerate_decelerate_interpolator);
        move1.setInterpolator(accelerate_decelerate_inter);
        // AnimationSet(false) lets each child keep its own interpolator, so only the translations
        // accelerate and decelerate, while the set's duration applies to both children.
        set1.addAnimation(move1);

        TranslateAnimation move2 = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, x3,
                Animation.RELATIVE_TO_SELF, x4,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        Interpolator accelerate_decelerate_inter_2 = AnimationUtils.loadInterpolator(browserActivity_, android.R.anim.accelerate_decelerate_interpolator);
        move2.setInterpolator(accelerate_decelerate_inter_2);
        set2.addAnimation(move2);

        set1.setDuration(ANIME_DURATION);
        set2.setDuration(ANIME_DURATION);

        // アニメーション開始
        findViewById(R.id.searchcategory_root).startAnimation(set1);
        findViewById(R.id.titlebar_root).startAnimation(set2);
    }

    /**
     * アクティブレイアウトとinactiveレイアウト設定
     */
    private void swapActiveLayout(View active, View inactive) {
        // Nothing changes when either view is null or both are the same view.
        if( active == null || inactive == null || active == inactive) return;
        LinearLayout.LayoutParams activeParam = (LinearLayout.LayoutParams) active.getLayoutParams();
        activeParam.weight = ACTIVE_LAYOUT_WEIGHT;
        active.setLayoutParams(activeParam);
        LinearLayout.LayoutParams inActiveParam = (LinearLayout.LayoutParams) inactive.getLayoutParams();
        inActiveParam.weight = INACTIVE_LAYOUT_WEIGHT;
        inactive.setLayoutParams(inActiveParam);
    }

    /**
     * 画面の向きに合わせてレイアウトを更新する
     */
    private void updateLayout(Configuration newConfig) {
        // The bottom padding and title bar height are re-read from dimension resources so the
        // values for the new orientation take effect.
        View navigationBarTextInputArea = findViewById(R.id.searchbox_locationbar);
        int paddingBottom = browserActivity_.getResources().getDimensionPixelOffset(R.dimen.searchbox_locationbar_padding_bottom);
        navigationBarTextInputArea.setPadding(navigationBarTextInputArea.getPaddingLeft(), navigationBarTextInputArea.getPaddingTop(), navigationBarTextInputArea.getPaddingRight(), paddingBottom);

        View titlebar = findViewById(R.id.searchcategory_titlebar);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titlebar.getLayoutParams();
        lp.height = browserActivity_.getResources().getDimensionPixelOffset(R.dimen.titlebar_height);
        titlebar.setLayoutParams(lp);

        Configuration conf;
        // A passed configuration is preferred; show() passes null, so resources supply it.
        if (newConfig == null) {
            conf = browserActivity_.getResources().getConfiguration();
        } else {
            conf = newConfig;
        }

        // Landscape shows the location right piece when the location field or its dummy is visible
        // and swaps the engine button for the placeholder while searching. It sets the landscape
        // background and hides the category view; portrait and any other orientation mirror this
        // with the engine-button rule applied.
        switch (conf.orientation) {
        case Configuration.ORIENTATION_LANDSCAPE:
            if (locationBar_.getVisibility() == View.VISIBLE || dummyLocationBar_.getVisibility() == View.VISIBLE) {
                findViewById(R.id.locationbar_right_p).setVisibility(View.VISIBLE);
            }
            if (searchBox_.getVisibility() == View.VISIBLE) {
                showHideSelectSearchEngineButton(false, true);
            }
            findViewById(R.id.navigationbar).setBackgroundResource(R.drawable.title_url_bg_l);
            setSearchCategoryVisibility(false);
            break;

        case Configuration.ORIENTATION_PORTRAIT:
        default:
            if (locationBar_.getVisibility() == View.VISIBLE || dummyLocationBar_.getVisibility() == View.VISIBLE) {
                findViewById(R.id.locationbar_right_p).setVisibility(View.VISIBLE);
            }
            if (searchBox_.getVisibility() == View.VISIBLE) {
                showHideSelectSearchEngineButton(true, true);
            }
            findViewById(R.id.navigationbar).setBackgroundResource(R.drawable.title_url_bg);
            setSearchCategoryVisibility(true);
            break;
        }

        // The engine list overlay is closed after every layout update.
        searchEngineSelection_.setVisibility(View.GONE);
    }
}
