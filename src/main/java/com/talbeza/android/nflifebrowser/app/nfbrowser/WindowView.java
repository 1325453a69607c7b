package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

/**
 * The phone's window gallery in the MSN screen (R.id.gallery in SmartTabView), the phone twin of
 * TabletTabView.
 */
public class WindowView extends WindowAdapterView<SpinnerAdapter>
{
	public WindowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Drops the listeners and the adapter, so nothing is reported once SmartTabView is destroyed.
	 */
	public void destroy() {
		setOnSearchRequestedListener(null);
		super.setOnItemClickListener((AdapterView.OnItemClickListener)null);
		super.setOnItemLongClickListener((AdapterView.OnItemLongClickListener)null);
		super.setOnItemSelectedListener((AdapterView.OnItemSelectedListener)null);
		setAdapter(null);
	}
}
