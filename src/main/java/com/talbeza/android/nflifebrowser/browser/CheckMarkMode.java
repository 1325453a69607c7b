/*
 * Keeps check marks for the three most recently finished page URLs, switches check-mark display
 * mode, and forwards add, remove, selection, scale and orientation requests to the current page's
 * PageCheckMark. pageStarted and pageFinished bracket each load. Between them isActive_ is false
 * and add and remove calls are ignored. pageFinished hides the previous page's marks, strips the
 * fragment from the new URL, moves or inserts that URL at the head of urlList, and evicts the
 * oldest page past the limit. Mode and active notifications are suppressed while isBackground_ is
 * true, and goToForeground sends them again and reattaches the count listener.
 */
package com.talbeza.android.nflifebrowser.browser;

import com.talbeza.android.nflifebrowser.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * チェックマークモードの状態管理とそのモード下での処理を担当する。
 *
 */
public class CheckMarkMode {
    private static final String LOGTAG = "CheckMark";

    /**
     * Maximum number of pages whose marks are kept; a fourth distinct URL evicts the least
     * recently finished one.
     */
    private static final int SAVE_PAGE_LENGTH = 3;

    /**
     * Each observer type below is held in a single field, so setting a new listener replaces the
     * old one.
     */
    public interface ICheckMarkCountChangeListener{
        public void onCheckMarkCountChange();
    }
    public interface ICheckMarkModeChangeListener{
        public void onCheckMarkModeChange();
    }
    public interface ICheckMarkActiveChangeListener{
        public void onCheckMarkActiveChange();
    }
    public interface ICheckMarkSelected {
        public void onCheckMarkSelected(CheckMark checkMark, boolean isNext);
    }

    /**
     * Per-page containers keyed by URL with the part from the last '#' removed; entries are
     * created and deleted only together with urlList entries in pageFinished.
     */
    private final Map<String, PageCheckMark> pageCheckMarks_ = new HashMap<String, PageCheckMark>();

    private ICheckMarkCountChangeListener checkMarkCountListener_;
    private ICheckMarkModeChangeListener checkMarkModeChangeListener_;
    private ICheckMarkActiveChangeListener checkMarkActiveChangeListener_;
    private ICheckMarkSelected checkMarkSelectedListener_;
    private ICheckMarkAdded checkMarkAddedListener_;

    /**
     * Null until the first pageFinished; the container lookup then finds nothing, so
     * container-based methods do nothing or return 0 or false.
     */
    private String currentUrl_;
    /**
     * Cleared by pageStarted and set by pageFinished; add, remove and remove-all calls are ignored
     * while false.
     */
    private boolean isActive_ = true;
    /**
     * While true, mode and active changes notify no listener and newly registered containers get
     * no count listener.
     */
    private boolean isBackground_ = false;

    private boolean isCheckMarkMode_ = false;
    /**
     * Same keys as pageCheckMarks_, most recently finished first, at most SAVE_PAGE_LENGTH long
     * after pageFinished returns.
     */
    private List<String> urlList = new LinkedList<String>();

    // onPageStartedからonPageFinishedまでは操作を無効化
    public void pageStarted() {
        // 旧状態のチェックマークモードを引き継がない
        setCheckMarkMode(false);
        // The mode is reset first so the old page's marks are hidden during loading; the active
        // listener is then notified unless in background.
        setActive(false);
    }

    // onPageFinishedのときにカレントのhashを初期化
    public void pageFinished(String newUrlString) {
        // 旧状態のチェックマークモードを引き継がない
        setCheckMarkMode(false);
        // 新しいページをチェックマークOKとする
        setActive(true);

        // 　古いページはチェックマーク消しとカウンタ更新を無効化
        PageCheckMark oldcontainer = getCurrentPageCheckMark();
        // Fetched before currentUrl_ changes, so this is the previous page's container; detaching
        // its count listener stops it from updating the counter.
        if (oldcontainer != null) {
            oldcontainer.changeVisibility(false);
            oldcontainer.setCheckMarkCountListener(null);
        }

        // カレントのURLを保持(今のところ区切り文字を#のみとする)
        currentUrl_ = newUrlString;
        int first_hash = currentUrl_.lastIndexOf("#");
        if (first_hash != -1) {
          currentUrl_ = newUrlString.substring(0, first_hash);
        }
        Log.i(LOGTAG, "current URL: " + currentUrl_.toString());

        // リストにURLが登録されているかどうか
        int idx = urlList.indexOf(currentUrl_);
        // Revisit: with urlList [C, B, A], finishing B gives [B, C, A]; the existing container and
        // its marks are reused and the count listener is reattached.
        if ( idx != -1 ) {
            // 登録されている場合は先頭に移動
            String _url = urlList.get( idx );
            urlList.remove( idx );
            urlList.add( 0, _url );
            // ページ用のデータ構造の取得
            PageCheckMark container = pageCheckMarks_.get(_url);
            // PageCheckMarkコンテナにカウンタ更新を登録
            container.setCheckMarkCountListener(checkMarkCountListener_);

            Log.i(LOGTAG, "urlList" + urlList.toString());
            Log.i(LOGTAG, "hash" + pageCheckMarks_.toString());
        } else {
            // リストに登録されていない場合は先頭に追加
            urlList.add( 0, currentUrl_);
            // ページ数が設定を超えた場合
            if ( urlList.size() > SAVE_PAGE_LENGTH ) {
                // 最も古いページのURLを取得
                String _url = urlList.get( SAVE_PAGE_LENGTH );
                // 最も古いページの取得
                PageCheckMark container = pageCheckMarks_.get(_url);
                // Eviction: with [C, B, A], a new D gives [D, C, B, A]; index 3 holds A, whose
                // marks are removed before its map entry and list slot are dropped.
                container.removeAll();
                Log.i(LOGTAG, "remove all " + container.toString());
                // 最も古いページのデータ構造削除
                pageCheckMarks_.remove(_url);
                // 最も古いページのURL削除
                urlList.remove(SAVE_PAGE_LENGTH);
            }
            // 新ページのデータ構造作成と登録
            registerPageCheckMark(currentUrl_);
            Log.i(LOGTAG, "urlList" + urlList.toString());
            Log.i(LOGTAG, "hash" + pageCheckMarks_.toString());
        }
    }

    /**
     * Exposes the page limit of 3 to subclasses and same-package code.
     */
    protected int getSavePageLength(){
        return SAVE_PAGE_LENGTH;
    }

    /**
     * A container is created only when the URL has none, so a repeated call keeps existing marks;
     * the count listener is attached only in foreground.
     */
    private void registerPageCheckMark(String url) {
        PageCheckMark container = pageCheckMarks_.get(url);
        if (container == null) {
            container = new PageCheckMark();
            pageCheckMarks_.put(url, container);

            if (!isBackground_) {
                container.setCheckMarkCountListener(checkMarkCountListener_);
            }
            Log.i(LOGTAG, "add " + url.toString() + " to hash");
        }

    }

    // CheckMark表示状態の切り替え
    private void setCheckMarkMode(boolean newMode) {
        // Computed before the assignment so the listener fires only on a real change, while
        // visibility is reapplied even when the mode is unchanged.
        boolean modeChanged = (isCheckMarkMode_ != newMode);
        isCheckMarkMode_ = newMode;

        PageCheckMark pageNewCheckmark = getCurrentPageCheckMark();
        if (pageNewCheckmark != null) {
            pageNewCheckmark.changeVisibility(newMode);
            if (!newMode) {
                // モード解除の時に閉じるボタンを消す
                deleteAllClearButton();
            }
        }

        if (!isBackground_ && modeChanged && checkMarkModeChangeListener_ != null) {
            // モード切替リスナーが登録されていたら実行
            checkMarkModeChangeListener_.onCheckMarkModeChange();
        }
    }

    private PageCheckMark getCurrentPageCheckMark() {
        PageCheckMark container = pageCheckMarks_.get(currentUrl_);
        return container;
    }

    /**
     * Has the same effects as setCheckMarkMode, including removing clear buttons when switching
     * off.
     */
    public void togleMode() {
        setCheckMarkMode(!isCheckMarkMode_);
    }

    public boolean isCheckMarkMode() {
        return isCheckMarkMode_;
    }

    /**
     * Counts marks on the current page, or returns 0 before any page has finished.
     */
    public int getCount() {
        PageCheckMark container = getCurrentPageCheckMark();
        if (container != null) {
            return container.getSize();
        }
        return 0;
    }

    public boolean isActive() {
        return isActive_;
    }

    private void setActive(boolean flag) {
        // Notifies on every call outside background, even when the flag is unchanged.
        isActive_ = flag;
        if (!isBackground_) {
            checkMarkActiveChangeListener_.onCheckMarkActiveChange();
        }
    }

    // checkmarkを追加する
    public void addCheckMark(int x, int y) {
        // Taps made while a page is loading add nothing.
        if (!isActive_) {
            return;
        }
        // 負の座標は設定しない
        if (x < 0 || y < 0) {
            return;
        }

        PageCheckMark container = getCurrentPageCheckMark();
        if (container != null) {
            Log.i(LOGTAG, "add to " + container.toString());
            // The added listener is passed with each add rather than stored on the container.
            container.add(x, y, checkMarkAddedListener_);
        }
    }

    // checkmarkを削除する
    public void removeCheckMark(ICheckMarkView icheckmarkview) {
        if (!isActive_) {
            return;
        }
        PageCheckMark container = getCurrentPageCheckMark();
        if (container != null) {
            Log.i(LOGTAG, "remove from " + container.toString());
            container.remove(icheckmarkview);
        }
    }

    // 閉じるボタンを消す
    public boolean deleteAllClearButton() {
        // Returns the container's result, or false when there is no current page; setHaveClear
        // below follows the same rule.
        PageCheckMark container = getCurrentPageCheckMark();
        if (container != null) {
            return container.deleteAllClearButton();
        }
        return false;
    }

    // チェックマークの閉じるボタンの有無を設定する
    public boolean setHaveClear(ICheckMarkView checkmark, boolean checkMarkHaveClear) {
        PageCheckMark container = getCurrentPageCheckMark();
        if (container != null) {
            return container.setHaveClear(checkmark, checkMarkHaveClear);
        }
        return false;
    }

    // すべてのcheckmarkを削除する
    public void removeAllCheckMarks() {
        if (!isActive_) {
            return;
        }
        PageCheckMark container = getCurrentPageCheckMark();
        if (container != null) {
            Log.i(LOGTAG, "remove from " + container.toString());
            container.removeAll();
        }
    }

    /**
     * Asks the current container for the next mark relative to the given rectangle and display
     * size; only a found mark is reported, with isNext true, and only then is true returned.
     */
    public boolean nextCheckMark(int rectX, int rectY, int displayWidth, int displayHeight) {
        PageCheckMark container = getCurrentPageCheckMark();
        if (container != null) {
            // チェックマークの選択処理
            CheckMark checkmark = container.next(rectX, rectY, displayWidth, displayHeight);
            if (checkmark != null) {
                checkMarkSelectedListener_.onCheckMarkSelected(checkmark, true);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Mirror of nextCheckMark using prev, reporting isNext false.
     */
    public boolean prevCheckMark(int rectX, int rectY, int displayWidth, int displayHeight) {
        PageCheckMark container = getCurrentPageCheckMark();
        if (container != null) {
            // チェックマークの選択処理
            CheckMark checkmark = container.prev(rectX, rectY, displayWidth, displayHeight);
            if (checkmark != null) {
                checkMarkSelectedListener_.onCheckMarkSelected(checkmark, false);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public void setCheckMarkCountListener(ICheckMarkCountChangeListener listener) {
        // Affects containers registered or revisited later; the current container keeps its
        // listener until pageFinished or goToForeground.
        checkMarkCountListener_ = listener;
    }

    public void setCheckMarkModeChangeListener(ICheckMarkModeChangeListener listener) {
        checkMarkModeChangeListener_ = listener;
    }

    public void setCheckMarkAddedListener(ICheckMarkAdded listener) {
        checkMarkAddedListener_ = listener;
    }

    public void setCheckMarkSelectedListener(ICheckMarkSelected listener) {
        checkMarkSelectedListener_ = listener;
    }

    public void setCheckMarkActiveChangeListener(ICheckMarkActiveChangeListener listener) {
        checkMarkActiveChangeListener_ = listener;
    }

    public interface ICheckMarkAdded {
        public void onCheckMarkAdded(CheckMark checkmark);
    }

    /**
     * Stored on the current page's container, so each kept page has its own orientation; ignored
     * before any page finishes.
     */
    public void setOrientation(int orientation) {
        PageCheckMark container = getCurrentPageCheckMark();
        if (container != null) {
            container.setOrientation(orientation);
        }
    }

    public int getOrientation() {
        PageCheckMark container = getCurrentPageCheckMark();
        if (container != null) {
            return container.getOrientation();
        }
        return 0;
    }

    // チェックマークViewのリスナインタフェース
    public interface ICheckMarkView {
        public void onBrowserScaleChanged(CheckMark checkmark);

        //IsLast更新を受け取る
        public void onIsLastChanged(boolean isLast);
        // チェックマークの削除を受け取る
        public void onCheckMarkDeleted(CheckMark checkmark);

        // チェックモードが変更されたので通知する
        public void onVisibilityChanged(boolean visibility);

        public void onHaveClearChanged(boolean checkMarkHaveClear);

    }

    /**
     * Only the current page's container is rescaled.
     */
    public void changeScale() {
        PageCheckMark container = getCurrentPageCheckMark();
        if (container != null) {
            container.changeScale();
        }
    }

    public void goToForeground() {
        // Cleared first so the listeners observe foreground state; both notifications are sent
        // unconditionally to resync after changes that were suppressed in background.
        isBackground_ = false;
        if (checkMarkModeChangeListener_ != null){
            checkMarkModeChangeListener_.onCheckMarkModeChange();
        }
        if(checkMarkActiveChangeListener_ != null){
            checkMarkActiveChangeListener_.onCheckMarkActiveChange();
        }
        PageCheckMark container = getCurrentPageCheckMark();
        if (container != null) {
            // カウンタ更新を有効化する
            container.setCheckMarkCountListener(checkMarkCountListener_);
        }
    }
    public void goToBackground() {
        // Set before leaving the mode so setCheckMarkMode hides the marks without notifying the
        // mode listener.
        isBackground_ = true;
        setCheckMarkMode(false);
        PageCheckMark container = getCurrentPageCheckMark();
        if (container != null) {
            // カウンタ更新を無効化する
            container.setCheckMarkCountListener(null);
        }
    }
}
