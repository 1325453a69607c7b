/*
 * One tab cell in the tablet tab grid. It shows a TabData's thumbnail and title, the URL split
 * into scheme, host and path, and a close button. setTabData(null) turns the cell into an empty
 * slot: the placeholder image shows, the close button is hidden, and getWindowLocation returns -1.
 * A close-button click forwards the button's view id to the TabData's onCommand, while touches
 * switch the button between its pressed and normal backgrounds.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.lite.R;

/**
 * 各タブを表示する View クラス。
 *
 */
public class WindowElement extends FrameLayout
	implements View.OnTouchListener, View.OnClickListener {

	/**
	 * コンストラクタ。
	 * @param context View を持つ Activity。
	 */
	public WindowElement(Context context) {
		this(context, null);
	}
	
	/**
	 * コンストラクタ。
	 * @param context View を持つ Activity。
	 */
	public WindowElement(Context context, AttributeSet attrs) {
		// Uses the platform gallery style as the default style attribute.
		this(context, attrs, android.R.attr.galleryStyle);
	}

	/**
	 * コンストラクタ。
	 * @param context View を持つ Activity。
	 */
	public WindowElement(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The layout must be inflated into this frame before the findViewById lookups below can
		// find the close button.
		inflate(context, R.layout.window_element, this);

		// Children may draw into the padding area.
		setClipToPadding(false);

		((ImageButton)findViewById(R.id.command_close)).setOnTouchListener(this);
		((ImageButton)findViewById(R.id.command_close)).setOnClickListener(this);
	}
	
    // OnClickListener実装 ////////

    @Override 
    public void onClick(View v) {
        // An empty slot ignores clicks, since there is no TabData to receive the command.
        if (hasData()) {
            data_.onCommand(v.getId());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Other actions, such as move, leave the current background unchanged.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            v.setBackgroundResource(R.drawable.t_close_p);
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            v.setBackgroundResource(R.drawable.t_close);
            break;
        }
        
        // Returning false leaves the touch unconsumed, so the click listener still fires.
        return false;
    }
    
    
    public void setTabData(TabData data) {
        // data_ is assigned first because all three update methods read it.
        data_ = data;
        updateThumbnail();
        updateTitle();
        updateButton();
    }

    public ImageView getImageView() {
        return (ImageView)findViewById(R.id.image);
    }

    public final int getWindowLocation() {
        // -1 marks an empty slot, which matches the value WindowItemViewTablet treats as no
        // touched tab.
        return hasData() ? data_.getLocation() : -1;
    }

    // 画像以外の表示を隠す。
    public void hideExceptImageView(){
        ((ImageButton)(this.findViewById(R.id.command_close))).setVisibility(View.INVISIBLE);
        ((TextView)(this.findViewById(R.id.window_title))).setVisibility(View.INVISIBLE);
        ((TextView)(this.findViewById(R.id.window_url_scheme))).setVisibility(View.INVISIBLE);
        ((TextView)(this.findViewById(R.id.window_url_host))).setVisibility(View.INVISIBLE);
        ((TextView)(this.findViewById(R.id.window_url_path))).setVisibility(View.INVISIBLE);
    }
    
    // Prive methods ////////

    private void updateTitle() {
        // With no data, name and url stay null, and the null url is still handed to parseUrl.
        String name = null;
        String url = null;
        
        if (data_ != null) {
            name = data_.getTitle();

            // A tab without a title shows the localized untitled string.
            if (name == null) {
                name = getResources().getString(R.string.common_title_untitled);
            }
            
            url = data_.getUrl();
        }
        TabViewUtil.DisplayUri displayUri = TabViewUtil.parseUrl(url);
        
        ((TextView)findViewById(R.id.window_title)).setText(name);
        ((TextView)findViewById(R.id.window_url_scheme)).setText(displayUri.getScheme());
        ((TextView)findViewById(R.id.window_url_host)).setText(displayUri.getHost());
        ((TextView)findViewById(R.id.window_url_path)).setText(displayUri.getPath());
    }

    private void updateButton() {
        if (hasData()) {
            ((ImageButton)findViewById(R.id.command_close)).setVisibility(View.VISIBLE);
        } else {
            ((ImageButton)findViewById(R.id.command_close)).setVisibility(View.INVISIBLE);
        }
    }

    private void updateThumbnail() {
        if (hasData()) {
            ((ImageView)findViewById(R.id.image)).setImageBitmap(data_.getThumbnail());
        } else {
            ((ImageView)findViewById(R.id.image)).setImageBitmap(null);
            ((ImageView)findViewById(R.id.image)).setBackgroundResource(R.drawable.t_noimage);
        }
    }

    private boolean hasData() {
        return data_ != null;
    }

    // Private fields ////////

    private TabData data_;
}
