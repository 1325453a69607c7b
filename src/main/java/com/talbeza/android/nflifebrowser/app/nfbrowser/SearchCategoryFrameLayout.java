/*
 * A frame layout that, after each layout pass, asks an attached SearchLanguageState to reselect
 * its current choice.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 検索のレイアウト変更時にセレクトボックスの位置を変えるためのFrameLayout。
 * 
 * 位置合わせのタイミングは以下のコードの位置に依存するので、レイアウトの位置を変える場合は
 * 位置合わせのタイミングも合わせて変える必要がある。
 * {@link com.talbeza.android.nflifebrowser.app.nfbrowser.SearchCategoryFrameLayout#onLayout(boolean, int, int, int, int)}
 */
public class SearchCategoryFrameLayout extends FrameLayout {
    
    /**
     * When null, layout passes do no reselect.
     */
    private SearchLanguageState searchLanguageState_ = null;
    
    public SearchCategoryFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SearchCategoryFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchCategoryFrameLayout(Context context) {
        super(context);
    }
    
    public void setSearchLanguageState(SearchLanguageState searchLanguageState) {
        searchLanguageState_ = searchLanguageState;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are positioned by super first, so reselect sees the updated layout.
        super.onLayout(changed, left, top, right, bottom);
        
        // レイアウトが更新された後にselectboxの属性を変更したいので、onLayout()のタイミングで再選択する
        if (searchLanguageState_ != null) {
            searchLanguageState_.reselect();
        }
    }
}
