/*
 * A section header row in the preference list that uses the category layout, is not clickable, and
 * does nothing when an action is requested.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;

import com.talbeza.android.nflifebrowser.lite.R;

/**
 * カテゴリ区切りのUI要素を表すクラス．
 */
public class CategoryItem extends AbstractItem {
    public static final int LAYOUT_ID = R.layout.preference_item_category;

    CategoryItem(String title, Context context) {
        super(title, context);
    }

    @Override
    public int getLayoutId() {
        return CategoryItem.LAYOUT_ID;
    }

    @Override
    protected boolean isClicable() {
        // Returning false is what sets this row apart from the setting items as a non-interactive
        // header.
        return false;
    }

    @Override
    public void onAction() {
        // DO NOTHING
    }
}
