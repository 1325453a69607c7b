/*
 * Shows a list of filter choices in a wrap-content dialog window and reports the one the user
 * taps. Subclasses supply the ids, texts and optional icons. onCreate sizes the list from the item
 * count and dimension resources, sets the window gravity and margins, and binds a SelectAdapter
 * that wraps each id in a RadioItem. A press on an item's cover view highlights that item, and
 * releasing on the same item stores its id, calls onSelected and dismisses the dialog. A touch
 * that reaches the surrounding frame, or lands outside the window, dismisses the dialog without a
 * selection.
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
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.ScreenFrameLayout;
import com.talbeza.android.nflifebrowser.util.ViewUtil;

import java.util.ArrayList;

/**
 * フィルタ項目をリストから選択させるダイアログの基底クラスです。
 */
public abstract class AbstractFilterDialog extends Dialog {
    /** 画面に存在するリスト要素の最大数 */
    static final public int MAX_LAYOUT_ITEM_COUNT = 9;
    /** 指定なしにするID値 */
    static private final int NO_ID = Integer.MIN_VALUE;

    /** 選択されているフィルタID */
    private int filterId_ = NO_ID;
    /** このViewの配置位置　Gravity定数 */
    private int gravity_ = Gravity.BOTTOM;
    /** このViewの高さ(分割バー含む) */
    private int layoutHeight_ = 0;
    /** リスト外に表示させるマージンのY座標 */
    private int marginVertical_ = 0;
    /** コマンドバーの高さ */
    private int commandBarHeight_ = 0;

    /**
     * filterId is the id shown as checked when rows are bound; it is replaced only when an item is
     * selected.
     */
    public AbstractFilterDialog(Context context, int filterId) {
        super(context, R.style.filter_dialog_theme);

        filterId_ = filterId;
    }

    /**
     * 画面上の選択状態ID値を取得します。
     * @return ID値
     */
    public final int getSelectedFilterId() {
        // Returns the constructor's id until a row is released after being pressed, then that
        // row's id; NO_ID is Integer.MIN_VALUE, so real filter ids should not use that value.
        return filterId_;
    }

    /**
     * 指定したIDに対応するアイコンリソースを返します。
     * @param filterId
     * @return アイコンリソースID (なしの場合は0)
     */
    protected int getFilterIconId(int filterId) {
        // The default of 0 hides the icon view in every row (see updateResource); subclasses
        // override this to return a drawable resource id.
        return 0;
    }

    /**
     * 配置位置を設定します。
     * @param gravity Gravity定数
     */
    protected void setGravity(int gravity) {
        // The window gravity is applied only once, in onCreate, so call this before the dialog is
        // shown. The margin callbacks compare against Gravity.BOTTOM on every layout, and any
        // other value puts the command bar's height above the list.
        gravity_ = gravity;
    }

    /* (non-Javadoc)
     * @see android.app.Dialog#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // リスト高さの決定
        int itemHeight
            = getContext().getResources().getDimensionPixelSize(R.dimen.pull_down_list_item_height);
        int dividerHeight
            = getContext().getResources().getDimensionPixelSize(R.dimen.pull_down_list_divider_height);
        int paddingTop
            = getContext().getResources().getDimensionPixelSize(R.dimen.filter_dialog_paddingTop);
        int paddingBottom
            = getContext().getResources().getDimensionPixelSize(R.dimen.filter_dialog_paddingBottom);
        int[] filterTypes = getFilterIds();
        int itemCount = filterTypes.length;
        // Rows plus the dividers between them plus padding: n rows have n-1 dividers. For example,
        // 3 items of 48px, 1px dividers and 8px padding top and bottom give 8 + 8 - 1 + 49 * 3 =
        // 162.
        layoutHeight_
            = paddingTop + paddingBottom - dividerHeight + (itemHeight + dividerHeight) * itemCount;
        marginVertical_
            = getContext().getResources().getDimensionPixelSize(R.dimen.filter_dialog_marginVertical);
        commandBarHeight_
            = getContext().getResources().getDimensionPixelSize(R.dimen.commandbar_height);

        getWindow().setGravity(gravity_);
        // setFlags takes (flags, mask): this turns FLAG_LAYOUT_IN_SCREEN on and
        // FLAG_LAYOUT_INSET_DECOR off, and computeHeight below subtracts the status bar height
        // itself.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        setContentView(R.layout.filter_dialog);

        // R.id.screen_frame in R.layout.filter_dialog must be a ScreenFrameLayout, or this cast
        // fails.
        final View decorView = findViewById(R.id.screen_frame);
        ScreenFrameLayout layout = (ScreenFrameLayout)decorView;
        layout.setLayoutComputer(new ScreenFrameLayout.LayoutComputer() {
            @Override
            public int computeWidth(ScreenFrameLayout ScreenFrameLayout) {
                // The width always fills the parent; only the height depends on the content.
                return ViewGroup.LayoutParams.MATCH_PARENT;
            }

            @Override
            public int computeHeight(ScreenFrameLayout ScreenFrameLayout) {
                // Caps the list at the space left after the status bar, the command bar and a
                // margin above and below. For example, an 800px display with a 50px status bar,
                // 20px margins and a 60px command bar gives a cap of 800 - 50 - 40 - 60 = 650. A
                // 162px list keeps 162, and a 900px list is cut to 650.
                int displayHeight = ViewUtil.getDisplayHeight(getContext());
                // layoutHeight_ が表示可能な高さより小さい場合は
                // layoutHeight_ の長さだけ使う。
                return Math.min(layoutHeight_, displayHeight
                        - ViewUtil.getStatusBarHeightTotal(ScreenFrameLayout)- marginVertical_ * 2 - commandBarHeight_);
            }

            @Override
            public int computeMarginTop(ScreenFrameLayout ScreenFrameLayout) {
                // With Gravity.BOTTOM the top margin is marginVertical_ and the bottom margin is
                // the command bar height. With any other gravity the top margin is marginVertical_
                // plus the command bar height, and the bottom margin is marginVertical_.
                return (gravity_ == Gravity.BOTTOM) ? marginVertical_ : marginVertical_ + commandBarHeight_;
            }

            @Override
            public int computeMarginBottom(ScreenFrameLayout ScreenFrameLayout) {
                return (gravity_ == Gravity.BOTTOM) ? commandBarHeight_ : marginVertical_;
            }
        });
        // Any touch event the frame itself receives dismisses the dialog and is consumed; a row's
        // cover view listener consumes touches on that row.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 画面の適当な領域が押されたら、ダイアログを解除する
                AbstractFilterDialog.this.dismiss();
                return true;
            }
        });

        ListView lv = (ListView)findViewById(R.id.list);
        // CHOICE_MODE_NONE leaves the checked look to each row's RadioButton, which is set from
        // filterId_ when the row is bound.
        lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
        lv.setAdapter(new SelectAdapter(filterTypes));

        // Touches outside the window also cancel the dialog, so neither onSelected nor
        // setSelectedFilterId runs.
        setCanceledOnTouchOutside(true);
    }

    /**
     * 表示するリスト要素を返します。<br>
     * このメソッドで指定した内容のリストが、画面下側もしくは上側に配置されます。
     * @return　配列
     */
    protected abstract int[] getFilterIds();

    /**
     * ID値に対応するテキストデータを返します。
     * @param id ID値
     * @return テキストデータ
     */
    protected abstract String getFilterText(int id);

    /**
     * 指定した項目が選択されたことを取得します。
     * @param id 選択されたID値
     */
    protected abstract void onSelected(int id);

    /**
     * 画面上でクリックされたフィルタ番号を設定します。
     * @param id フィルタID
     */
    private void setSelectedFilterId(int id) {
        // Called only from RadioItem.onTouch and before onSelected, so getSelectedFilterId already
        // returns the new id inside onSelected.
        filterId_ = id;
    }

    /**
     * 選択肢群を管理します。
     */
    private class SelectAdapter extends BaseAdapter implements View.OnKeyListener {
        /** 現在タッチされているアイテム番号を保存します */
        private int pressedId_ = NO_ID;

        /**
         * 選択肢leafのリストです
         */
        private ArrayList<RadioItem> list_;

        /**
         * Builds one RadioItem per id in array order, calling getFilterText and getFilterIconId
         * once for each. Duplicate ids give duplicate rows, and all of them show as checked when
         * they match filterId_.
         */
        public SelectAdapter(int[] filterIds) {
            list_ = new ArrayList<RadioItem>();
            for (int i = 0; i < filterIds.length; i++) {
                String text = getFilterText(filterIds[i]);
                int iconId = getFilterIconId(filterIds[i]);
                list_.add(new RadioItem(filterIds[i], text, iconId));
            }
        }

        @Override
        public int getCount() {
            return list_.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the RadioItem; the item's id comes from getItemId.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return list_.get(position).id_;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            RadioItem item = list_.get(position);
            // Reuses convertView when the list offers one. Either way the view is rebound to this
            // position's RadioItem, so a RadioItem's itemView_ always points at the view it was
            // last bound to.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.filter_dialog_item, null);
            } else {
                view = convertView;
            }

            // テキスト設定
            TextView textView = (TextView)view.findViewById(R.id.list_item_text);
            textView.setText(item.getText());
            // updateView also resets the colors through updateResource(false), which clears
            // pressedId_ for the whole adapter.
            item.updateView(view);
            return view;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            return false;
        }


        /**
         * リストの ListView に項目として登録する要素です。
         */
        private class RadioItem implements View.OnTouchListener {
            /** コンストラクタによって設定されたID値*/
            private int id_;
            /** コンストラクタによって設定されたテキスト情報 */
            private String text_;
            /** コンストラクタによって設定されたリソースID値 */
            private int iconResId_;
            /** AdapterからupdateViewによって設定されるView */
            private View itemView_;

            /**
             * コンストラクタ
             * @param id ID値
             * @param text 表示テキスト
             * @param iconId アイコンリソースId
             */
            public RadioItem(int id, String text, int iconId) {
                id_ = id;
                text_ = text;
                iconResId_ = iconId;
            }

            /**
             * 指定した View とこのアイテムを結びつけます。
             * @param itemView　View
             */
            public void updateView(View itemView) {
                // Registers this item as the cover view's touch listener, so on a recycled view
                // the listener follows whichever item is bound there now.
                itemView_ = itemView;
                // 選択領域のリスナ設定
                getItemView().findViewById(R.id.list_item_cover).setOnTouchListener(this);
                RadioButton radioButton = (RadioButton)getItemView().findViewById(R.id.list_item_radio);
                // Checked exactly when this id equals the stored filter id.
                radioButton.setChecked((getSelectedFilterId() == id_ ? true : false));

                // 見栄えの更新
                updateResource(false);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // DOWN marks this row pressed. UP on a row that is still marked pressed selects
                // it, and both UP and CANCEL then restore the normal colors. Other actions such as
                // MOVE change nothing, and returning true keeps the rest of the gesture coming
                // here.
                switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // pressedId_ is shared by all rows, so this holds only if no rebind or cancel
                    // cleared it between DOWN and UP.
                    if (pressedId_ == id_) {
                        // この項目が選択された
                        setSelectedFilterId(id_);
                        onSelected(id_);
                        // Dismiss runs after onSelected, so the subclass handles the choice while
                        // the dialog is still showing.
                        AbstractFilterDialog.this.dismiss();
                    }
                    // "break"を付けないのは仕様です。

                case MotionEvent.ACTION_CANCEL:
                    // Reached for CANCEL and, by fall-through, for every UP.
                    // notifyDataSetInvalidated makes the list rebind all rows, which redraws the
                    // checks and colors.
                    updateResource(false);
                    notifyDataSetInvalidated();
                    break;
                case MotionEvent.ACTION_DOWN:
                    updateResource(true);
                    break;
                }
                return true;
            }

            /**
             * 表示テキストを取得します。
             * @return テキスト情報
             */
            public final String getText() {
                return text_;
            }

            /**
             * 対応するVIewを取得します。
             * @return View
             */
            protected final View getItemView() {
                return itemView_;
            }

            /**
             * 配色を更新します。
             * @param isPressed 選択状態にするならばtrue
             */
            private void updateResource(boolean isPressed) {
                // Starts from the normal text and background colors; a press switches both to the
                // pressed variants.
                int id = R.color.pull_down_list_item_text;
                int colorId = R.color.pull_down_list_item_background;

                if (isPressed) {
                    // 既に選択されている
                    if (pressedId_ == id_) {
                        // A repeated DOWN on the row that is already pressed returns without
                        // touching the view.
                        return;
                    }
                    pressedId_ = id_;
                    id = R.color.pull_down_list_item_text_pressed;
                    colorId = R.color.pull_down_list_item_background_pressed;
                } else {
                    // Clearing sets the shared pressedId_ to NO_ID, whichever row makes the call.
                    pressedId_ = NO_ID;
                }

                // アイコン設定
                ImageView icon = (ImageView)getItemView().findViewById(R.id.list_item_icon);
                // An icon id of 0, the default from getFilterIconId, hides the icon with GONE so
                // it takes no space.
                if (iconResId_ != 0) {
                    icon.setImageResource(iconResId_);
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }

                int textColor = getContext().getResources().getColor(id);
                int bgColor = getContext().getResources().getColor(colorId);

                setTextColor(textColor);
                getItemView().setBackgroundColor(bgColor);
            }

            /**
             * 指定した色に変更します。
             * @param color
             */
            protected void setTextColor(int color) {
                TextView textView = (TextView)getItemView().findViewById(R.id.list_item_text);
                textView.setTextColor(color);
            }
        }
    }
}
