/*
 * Preference row that shows the label of the chosen option and opens a SelectDialog to change it.
 * Subclasses supply the option string ids, the current index and what happens on a change.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.lite.R;

public abstract class SelectItem extends DialogItem {
    private String[] strings_;

    public static final int LAYOUT_ID = R.layout.preference_item_select;

    SelectItem(String title, Context context, PreferenceDialogState state) {
        super(title, context, state);
        // Called from the constructor before any subclass field is initialised, so implementations
        // must not depend on their own instance fields; the strings are resolved once here.
        int[] ids = getSelectItemStringIds();
        strings_ = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            strings_[i] = context.getResources().getString(ids[i]);
        }
    }

    abstract protected int getSelectedIndex();
    abstract protected int[] getSelectItemStringIds();
    abstract protected void onChanged(int index);

    @Override
    public int getLayoutId() {
        return R.layout.preference_item_select;
    }

    @Override
    public void updateView(View itemView) {
        super.updateView(itemView);
        TextView text = (TextView)getItemView().findViewById(R.id.preference_item_select_text);
        text.setText(getSelectString());
    }

    public final String getItemString(int index) {
        return strings_[index];
    }

    public final String getSelectString() {
        // getSelectedIndex must be between 0 and one less than the number of string ids.
        return strings_[getSelectedIndex()];
    }

    protected void setSelectedIndex(int index) {
        // onChanged runs first, so the label refreshed below shows whatever getSelectedIndex
        // returns after it.
        onChanged(index);
        TextView text = (TextView)getItemView().findViewById(R.id.preference_item_select_text);
        text.setText(getSelectString());
    }

    @Override
    public final void onAction() {
        SelectDialog dialog = new SelectDialog(getContext(), this);
        showDialog(dialog);
    }

    @Override
    protected final void setTextColor(int color) {
        super.setTextColor(color);
        TextView text = (TextView)getItemView().findViewById(R.id.preference_item_select_text);
        text.setTextColor(color);
    }
}
