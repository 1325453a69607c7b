/*
 * Abstract preference item that reports the transition row layout as its layout id; its
 * package-private constructor limits subclasses to this package.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;

import com.talbeza.android.nflifebrowser.lite.R;

public abstract class TransitionItem extends AbstractItem
{
	public final static int LAYOUT_ID = R.layout.preference_item_transition;
	
	TransitionItem(String title, Context context) {
		super(title, context);
	}
	
	public int getLayoutId() {
		return LAYOUT_ID;
	}
}
