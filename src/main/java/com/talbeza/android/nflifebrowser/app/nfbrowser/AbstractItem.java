/*
 * Models one row of the settings list and drives its pressed and disabled look. The adapter passes
 * the row's view to updateView, which hooks touch events on the cover view when the row is
 * clickable. onTouch then marks the row pressed on DOWN, calls onAction on UP if the row is
 * enabled, and clears the press on UP or CANCEL. Every state change goes through updateResource,
 * which picks the text color and shows or hides the pressed background.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.lite.R;

/**
 * 環境設定画面のリストに項目として登録する要素です。
 */
public abstract class AbstractItem implements View.OnTouchListener {
    private final Context context_;
    /** 項目の表示名を表します。コンストラクタ内で設定されます。 */
    private String text_;
    /** この項目に対応するビューが何かが格納されています。作成時に必ずアダプタより設定されます。 */
    private View itemView_;
    /** この項目の選択が可能な状態か否かを表します。setEnabled()により変更されます。*/
    private boolean isEnabled_ = true;
    /**タッチされている項目を表します。タッチが終了するとnullになります。*/
    private AbstractItem pressedItem_ = null;

    /**
     * text must be non-null when assertions are enabled; context supplies the color resources.
     */
    AbstractItem(String text, Context context) {
        assert text != null;

        text_ = text;
        context_ = context;
    }

    /**
     * レイアウトIDを取得する。
     * @return このアイテムに対応するレイアウトIDを取得する。
     */
    public abstract int getLayoutId();

    /**
     *選択対象になりえるか否かを表します。 trueを返すとタッチ時に色の強調が行われるようになり、
     * 項目を選択するとonAction()が呼び出されます。
     * @return 選択対象になりえるならtrue
     */
    protected boolean isClicable() {
        return true;
    }

    /**
     * ユーザーが項目を選択したことを表します。<br>
     * このメソッドは項目を選択可能な場合にのみ呼び出されます。また、イベント発生の取り扱いは画面のイベント処理
     * メソッドから呼ばれるため十分注意してください。
     */
    public abstract void onAction();

    /**
     * 表示されているテキストの色を指定します。
     * @param textColor 色
     */
    protected void setTextColor(int textColor) {
        // Skipped while no view is bound, since setEnabled can run before the adapter calls
        // updateView.
        if (getItemView() != null) {
            TextView view = (TextView) getItemView().findViewById(R.id.preference_item_text);
            view.setTextColor(textColor);
        }
    }

    /**
     * 項目の選択可非選択状態を変更する
     * @param isEnabled 選択可能ならtrue
     */
    protected void setEnabled(boolean isEnabled) {
        isEnabled_ = isEnabled;
        // Repaints at once; before a view is bound, only the flag changes.
        updateResource();
    }

    /**
     * @return コンテキスト
     */
    protected Context getContext() {
        return context_;
    }

    /**
     * 選択時・非選択時の色を更新する。
     */
    private void updateResource() {
        // Rows that are not clickable keep the colors from their own layout.
        if (isClicable()) {
            int id = R.color.preference_item_text;
            // bgId holds a View visibility value, not a resource id: the pressed background stays
            // hidden unless the row is enabled and pressed. Disabled wins over pressed, so a
            // touched disabled row keeps the disabled color.
            int bgId = View.INVISIBLE;
            if (!isEnabled_) {
                // 選択状態でも何も行われない。
                id = R.color.preference_item_text_disabled;
            } else if (pressedItem_ == this) {
                // 項目が選択された
                bgId = View.VISIBLE;
                id = R.color.preference_item_text_pressed;
            }
            int color = context_.getResources().getColor(id);
            setTextColor(color);

            if (getItemView() != null) {// 表示前でも呼び出されるのでnullチェックをする
                View view = getItemView().findViewById(R.id.preference_item_background_pressed);
                view.setVisibility(bgId);
            }
        }
    }

    /**
     * この項目の表示名を返します
     * @return 表示名を返す
     */
    public final String getText() {
        return text_;
    }

    /**
     * この項目に対応するビューを取得する。
     * アダプタから最初に呼び出されるまでの間はnullです。
     * @return ビュー
     */
    protected final View getItemView() {
        return itemView_;
    }

    // View.OnTouchListener

    /**
     * タッチイベントを処理します。選択可能な状態でタッチが離されるとonAction()を呼び出します。
     * 返り値は常にtrueです。
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // pressedItem_ is only ever this or null, so it just records whether this row is
            // pressed.
            pressedItem_ = this;
            updateResource();
            break;
        case MotionEvent.ACTION_UP:
            // A disabled row still goes through the press cycle, but its action never fires; UP
            // then falls through to the reset.
            if (isEnabled_ && pressedItem_ == this) {
                onAction();
            }
            //$FALL-THROUGH$
        case MotionEvent.ACTION_CANCEL:
            pressedItem_ = null;
            updateResource();
            break;
        }
        return true;
    }

    /**
     * アダプタから作成時のみ呼び出されます。
     * @param itemView ビュー
     */
    public void updateView(View itemView) {
        itemView_ = itemView;
        // Non-clickable rows get no listener, so onTouch never runs for them through the cover
        // view.
        if (isClicable()) {// 選択可能な場合のみタッチリスナをセットする。
            View view = getItemView().findViewById(R.id.preference_item_cover);
            view.setOnTouchListener(this);
        }
        updateResource();
    }
}
