/*
 * Dialog that shows a title bar and one text field, opened with the field focused and the soft
 * keyboard visible. Pressing Enter in the field calls the OK listener, if any, and only then
 * dismisses the dialog, so the listener can still read getText. The title setters write into the
 * layout's own title bar view rather than the window title.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.lite.R;

public class ScrapbookDialog extends Dialog implements View.OnKeyListener {
    public interface OnOkListener {
        public void onOk();
    }

    /**
     * Null until setOnOkListener is called; with none set, Enter just dismisses the dialog.
     */
    private OnOkListener onOkListener_ = null;

    public ScrapbookDialog(Context context) {
        super(context, R.style.scrapbook_dialog_theme);

        setContentView(R.layout.scrapbook_dialog);

        View view = findViewById(R.id.scrapbook_dialog_textfield);
        view.requestFocus();
        view.setOnKeyListener(this);

        /* キーボードを開く */
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void setTitle(int resid) {
        ((TextView)findViewById(R.id.scrapbook_dialog_titlebar)).setText(resid);
    }

    @Override
    public void setTitle(CharSequence title) {
        ((TextView)findViewById(R.id.scrapbook_dialog_titlebar)).setText(title);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (v.getId()) {
        case R.id.scrapbook_dialog_textfield:
            // Only key-down is acted on, so a single Enter press triggers OK once; other keys and
            // other views fall through as unhandled.
            switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    // 決定
                    if (onOkListener_ != null)
                        onOkListener_.onOk();
                    dismiss();
                    handled = true;
                    break;
                }
                break;
            }
            break;
        }
        return handled;
    }

    /**
     * Returning false keeps the search key from opening search over the dialog.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    public void setInitialText(CharSequence text) {
        EditText editText = (EditText)findViewById(R.id.scrapbook_dialog_textfield);
        editText.setText(text);
        // All text is selected so that typing replaces the suggested title.
        editText.selectAll();
    }

    public CharSequence getText() {
        return ((EditText)findViewById(R.id.scrapbook_dialog_textfield)).getText();
    }

    public void setOnOkListener(OnOkListener onOkListener) {
        onOkListener_ = onOkListener;
    }
}
