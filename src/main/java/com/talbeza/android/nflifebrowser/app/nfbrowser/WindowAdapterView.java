/*
 * Gallery that wraps each item listener it is given, so that listeners get this view as a
 * WindowAdapterView instead of the platform AdapterView, and that keeps one search listener which
 * its items reach through fireOnSearchRequested. The three setters each install a new platform
 * listener that forwards position and id unchanged.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * Gallery whose item listeners receive the view itself as a WindowAdapterView, and which passes
 * a search requested by one of its items on to its OnSearchRequestedListener.
 */
public abstract class WindowAdapterView<T extends SpinnerAdapter> extends Gallery
{
	public interface OnItemClickListener {
		void onItemClick(WindowAdapterView<?> parent, View view, int position, long id);
	}
	public interface OnItemLongClickListener {
		boolean onItemLongClick(WindowAdapterView<?> parent, View view, int position, long id);
	}
	public interface OnItemSelectedListener {
		void onItemSelected(WindowAdapterView<?> parent, View view, int position, long id);
		void onNothingSelected(WindowAdapterView<?> parent);
	}
	public interface OnSearchRequestedListener {
		void onSearchRequested(String keyword);
	}

	/**
	 * Null until set; it can be set back to null to stop reports, and fireOnSearchRequested checks
	 * for that.
	 */
	private OnSearchRequestedListener onSearchRequestedListener_;

	public WindowAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(final OnItemClickListener listener) {
		// Each call replaces the platform listener with a new wrapper, so only the latest listener
		// is called; the platform's parent argument is dropped and this view is passed instead.
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(WindowAdapterView.this, view, position, id);
			}
		});
	}
	public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
		super.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The boolean is handed back unchanged, so the listener still decides whether the
				// long click is consumed.
				return listener.onItemLongClick(WindowAdapterView.this, view, position, id);
			}
		});
	}
	public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
		super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemSelected(WindowAdapterView.this, view, position, id);
			}
			public void onNothingSelected(AdapterView<?> parent) {
				listener.onNothingSelected(WindowAdapterView.this);
			}
		});
	}
	public void setOnSearchRequestedListener(OnSearchRequestedListener listener) {
		onSearchRequestedListener_ = listener;
	}

	/**
	 * Called by an item (WindowItemView.onSearch) when a hot-topic keyword is to be searched.
	 */
	public void fireOnSearchRequested(String keyword) {
		// With no listener set, the requested search is dropped without any report.
		if (onSearchRequestedListener_ != null) {
			onSearchRequestedListener_.onSearchRequested(keyword);
		}
	}
}
