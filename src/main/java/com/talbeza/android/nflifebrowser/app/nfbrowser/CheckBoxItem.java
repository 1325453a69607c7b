/*
 * An abstract on/off preference row whose state is kept by the subclass: isChecked reports it and
 * onChanged receives the new value. updateView binds the row's button to this object, and each
 * click, whether real or simulated through onAction, passes the flipped state to onChanged and
 * then redraws the button from isChecked.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.talbeza.android.nflifebrowser.lite.R;

/**
 * ON/OFFの設定項目を表すクラス．
 */
public abstract class CheckBoxItem extends AbstractItem implements View.OnClickListener{
    public static final int LAYOUT_ID = R.layout.preference_item_checkbox;
    private static final float SHADOW_RADIUS = 0.5f;

    public CheckBoxItem(String title, Context context) {
        super(title, context);
    }

    @Override
    public int getLayoutId() {
        return CheckBoxItem.LAYOUT_ID;
    }

    /**
     * CheckBoxの状態を返す．
     * @return
     */
    public abstract boolean isChecked();

    @Override
    public void updateView(View itemView) {
        super.updateView(itemView);
        updateButtonLabel();
        Button onOffButton = (Button) getItemView().findViewById(R.id.preference_item_on_off);
        onOffButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The subclass must store the new value in onChanged, because updateButtonLabel reads the
        // state back through isChecked.
        this.onChanged(!this.isChecked());
        this.updateButtonLabel();
        getItemView().invalidate();
    }

    @Override
    public void onAction() {
        // Buttonと同じ動作をシミュレートする
        // The simulated click refreshes the label as well.
        ((Button) getItemView().findViewById(R.id.preference_item_on_off)).performClick();
    }

    /**
     * このアイテムがタップされたときを検知するイベントハンドラ
     * @param isCheck
     */
    public abstract void onChanged(boolean isCheck);

    /**
     * On shows the selected state with a text shadow taken from resources; off clears the shadow
     * by setting its radius and color to zero.
     */
    private void updateButtonLabel() {
        Button onOffButton = (Button) getItemView().findViewById(R.id.preference_item_on_off);
        if (this.isChecked()) {
            onOffButton.setSelected(true);
            onOffButton.setText(R.string.pref_value_on);
            onOffButton.setShadowLayer(SHADOW_RADIUS
                    , 0
                    , this.getContext().getResources().getDimension(R.dimen.text_shadow_dy)
                    , this.getContext().getResources().getColor(R.color.button_text_on_shadow));
        }else{
            onOffButton.setSelected(false);
            onOffButton.setText(R.string.pref_value_off);
            onOffButton.setShadowLayer(0, 0, 0, 0);
        }
    }

}
