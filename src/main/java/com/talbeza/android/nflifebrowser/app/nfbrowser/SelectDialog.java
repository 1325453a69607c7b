/*
 * Shows a full-screen dialog that lists a SelectItem's choices as radio rows, with the item's
 * current index checked. Each row's touch cover drives its own pressed highlight. A completed
 * press on a row passes that index to SelectItem.setSelectedIndex and redraws the list. An adapter
 * supplies the rows and binds one RadioItem per choice to whichever row view the list hands it.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.lite.R;

public class SelectDialog extends Dialog {

    private SelectItem selectItem_;

    public SelectDialog(Context context, SelectItem item) {
        super(context, R.style.preference_select_theme);
        assert (item != null);
        selectItem_ = item;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_select);

        Window w = getWindow();
        // Pinned to the top and stretched to fill the screen in both directions.
        w.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ((TextView)findViewById(R.id.preference_title)).setText(selectItem_.getText());
        ListView lv = (ListView)findViewById(R.id.list);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setDividerHeight(0);
        SelectAdapter adapter = new SelectAdapter();
        lv.setAdapter(adapter);
        // The adapter is also the key listener, so the list consumes every key except back.
        lv.setOnKeyListener(adapter);
    }

    private int getSelectedIndex() {
        return selectItem_.getSelectedIndex();
    }

    private class SelectAdapter extends BaseAdapter implements View.OnKeyListener {
        /**
         * Index of the row currently shown as pressed, or -1; all RadioItems of this adapter share
         * it.
         */
        private int pressedId_ = -1;
        private RadioItem[] list_;

        public SelectAdapter() {
            // One RadioItem per string id; each row holds only an index, and its text is read from
            // the SelectItem when it is drawn.
            int[] ids = selectItem_.getSelectItemStringIds();
            list_ = new RadioItem[ids.length];
            for (int i = 0; i < ids.length; i++) {
                list_[i] = new RadioItem(i);
            }
        }

        @Override
        public int getCount() {
            return list_.length;
        }

        @Override
        public Object getItem(int position) {
            // Items are identified by position alone, so getItem returns the position, not the
            // RadioItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RadioItem item = list_[position];
            View view = null;

            // Recycled row views are reused; in either case the RadioItem is rebound to the view
            // below, which resets its highlight and radio check.
            if (convertView == null) {
                LayoutInflater infla = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = infla.inflate(R.layout.preference_select_item, null);
            } else {
                view = convertView;
            }

            TextView tv = (TextView)view.findViewById(R.id.preference_item_text);
            tv.setText(item.getText());
            item.updateView(view);
            return view;
        }

        private class RadioItem implements View.OnTouchListener {
            private View itemView_;
            private int index_;

            public RadioItem(int index) {
                assert (index >= 0 && index < selectItem_.getSelectItemStringIds().length);
                index_ = index;
            }
            public void updateView(View view) {
                // The view may be a recycled one, so the item points itself at it again and
                // re-attaches its touch listener each time it is drawn.
                itemView_ = view;
                getItemView().findViewById(R.id.preference_item_cover).setOnTouchListener(this);
                RadioButton button = (RadioButton)getItemView().findViewById(R.id.preference_item_radio);
                button.setChecked(getSelectedIndex() == index_);
                // Drawing always clears the pressed look and sets pressedId_ back to -1.
                updateResource(false);
            }

            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every event, so the ListView's own click handling never
                // sees these touches.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        updateResource(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled press redraws the rows and clears the highlight without
                        // selecting anything.
                        notifyDataSetChanged();
                        updateResource(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The index is selected only if this row is still the pressed one.
                        // Example: DOWN on row 2 sets pressedId_ to 2; UP on row 2 finds 2 == 2,
                        // calls setSelectedIndex(2) and redraws, so row 2's radio is checked. If a
                        // redraw ran in between, pressedId_ is -1 and the press is dropped.
                        if (index_ == pressedId_) {
                            selectItem_.setSelectedIndex(index_);
                        }
                        notifyDataSetChanged();
                        updateResource(false);
                        break;
                }
                return true;
            }

            public final String getText() {
                return selectItem_.getItemString(index_);
            }

            protected final View getItemView() {
                return itemView_;
            }

            private void updateResource(boolean isPressed) {
                if (isPressed) {
                	// A repeated press on the row that is already pressed skips the colour and
                	// background work.
                	if (pressedId_ == index_) {
                		return;
                	}
                    pressedId_ = index_;
                } else {
                    pressedId_ = -1;
                }

                int textColorId = R.color.preference_item_text;
                int visibility = View.INVISIBLE;
                if (isPressed) {
                    textColorId = R.color.preference_item_text_pressed;
                    visibility = View.VISIBLE;
                }
                int textColor = getContext().getResources().getColor(textColorId);
                setTextColor(textColor);

                View view = getItemView().findViewById(R.id.preference_item_background_pressed);
                view.setVisibility(visibility);
            }

            protected void setTextColor(int color) {
                TextView text = (TextView) getItemView().findViewById(R.id.preference_item_text);
                text.setTextColor(color);
            }
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Back is left unhandled so the dialog receives it; every other key is consumed, on
            // both down and up events.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return false;
            }
            return true;
        }
    }
}
