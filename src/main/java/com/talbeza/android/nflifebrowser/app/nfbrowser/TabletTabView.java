/*
 * Shows browser windows as horizontally scrolling Gallery pages, where an optional hot-topic page
 * comes first and each window page holds four WindowElement slots. Item clicks and long clicks are
 * turned into window locations, with -2 meaning the topic page, and passed to the registered
 * TabViewListener. The tab-close command is caught in the adapter, animated, and only forwarded to
 * the listener once the animation ends. setup must run before registerListener, because
 * registerListener uses the BrowserApp and adapter that setup stores. destroy drops the observer,
 * the adapter and the app reference.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.HoneycombUtil;

public class TabletTabView extends Gallery implements ITabViewAdapter, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	/**
	 * Fraction of the reference screen dimension used as each page's width in
	 * generateDefaultLayoutParams.
	 */
	public static final float	CHILD_WIDTH_FACTOR	= 0.85f;
	private static final int	ANIMATION_DURATION	= 300;
	/**
	 * Horizontal fling velocity is multiplied by this, so a fling scrolls less than the Gallery
	 * would by default.
	 */
	private static final float	FLING_VELOCITY_FACTOR	= 0.4f;
	private TabViewListener tabViewListener_;
	private BrowserApp			browserApp_;
	private WindowAdapterTablet	windowAdapter_;
	private float prevX_, prevY_;	// for scrolling calculation

	public TabletTabView(Context context) {
		super(context);
	}

	public TabletTabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TabletTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this inflation constructor turns off the custom drawing order, static
		// transformations and child clipping; the other two constructors keep the Gallery
		// defaults.
		setChildrenDrawingOrderEnabled(false);
		setStaticTransformationsEnabled(false);
		setClipChildren(false); // Prevent children from being clipped at the borders of their parent.
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		// On Honeycomb or later the shorter screen side is used, so pages keep the same width in
		// both orientations.
		if (HoneycombUtil.IS_HONEYCOMB_OR_LATER) {
			width = Math.min(width, dm.heightPixels);
		}
		// Example: 800x1280 on Honeycomb gives min(800, 1280) = 800, then 800 * 0.85 = 680 px
		// wide, filling the parent's height.
		width = (int) (width * CHILD_WIDTH_FACTOR);
		return new Gallery.LayoutParams(width, LayoutParams.FILL_PARENT);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		if (getTabViewListener() != null) {
			WindowItemViewTablet itemView = (WindowItemViewTablet)view;
			// Clicks on the topic page are ignored, but a long click on it still reaches the
			// listener with location -2.
			if (itemView.getType() != WindowItemViewTablet.ITEM_TYPE.TOPIC) {
				getTabViewListener().onTabClick(getSelectedWindowLocation(itemView));
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (getTabViewListener() != null) {
			WindowItemViewTablet itemView = (WindowItemViewTablet)view;
			getTabViewListener().onTabLongClick(getSelectedWindowLocation(itemView));
		}
		// Returning true consumes the long press, so Android does not also deliver an item click
		// for it.
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		WindowItemViewTablet currentView = (WindowItemViewTablet)getSelectedView();
		// Interception only happens on the topic page; on window pages it returns false so their
		// elements get touches directly.
		if (currentView == null || currentView.getType() != WindowItemViewTablet.ITEM_TYPE.TOPIC) {
			return false;
		}
		
		switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// save initial touch position to detect future scrolling
				prevX_ = ev.getX();
				prevY_ = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Once the finger moves past the system touch slop on either axis, the gesture is
				// taken from the topic content so the Gallery scrolls pages instead.
				if ((Math.abs(prevX_ - ev.getX()) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) ||
					(Math.abs(prevY_ - ev.getY()) > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
					// if scrolling is detected, return true immediately.
					return true;
				}
				break;
		}
		// pass the event to the gallery as well so that it keeps tracking the gesture
		super.onTouchEvent(ev);
		
		// When no scroll is detected, the Gallery's normal interception decision is used.
		return super.onInterceptTouchEvent(ev);
	}
	
	public void setup(BrowserApp browserApp) {
		assert(browserApp != null);
		browserApp_ = browserApp;

		// disable the fading edge
		setFadingEdgeLength(0);

		// set up this AbsSpinner
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
        
		// The adapter routes the close command through the animation and forwards every other
		// command directly; when no listener is registered, commands are dropped.
		windowAdapter_ = new WindowAdapterTablet(getContext(), browserApp) {
			@Override
			public void onTabCommand(int windowLocation, int commandId) {
				TabViewListener listener = getTabViewListener();
				if (listener != null) {
					if ((commandId == R.id.command_close)) {
						closeTabWithAnimation(windowLocation);
					} else {
						listener.onTabCommand(windowLocation, commandId);
					}
				}
			}
		};
		setAdapter(windowAdapter_);
	}

	/**
	 * Starts adapter updates from BrowserApp window changes; it needs setup to have run first.
	 */
	public void registerListener(TabViewListener listener) {
		tabViewListener_ = listener;
		browserApp_.registerBrowserWindowObserver(windowAdapter_);
	}

	public void unregisterListener() {
		browserApp_.unregisterBrowserWindowObserver(windowAdapter_);
		tabViewListener_ = null;
	}
	
	/**
	 * unregisterListener runs first because it needs browserApp_ and windowAdapter_, which are
	 * cleared afterwards.
	 */
	public void destroy() {
		unregisterListener();
		if (windowAdapter_ != null) {
			windowAdapter_.destroy();
			windowAdapter_ = null;
		}
		if (browserApp_ != null) {
			browserApp_ = null;
		}
	}

	@Override
	public int getWindowLocationToOpenWindow() {
		return getBrowserApp().getBrowserWindowCount();
	}

	@Override
	public int getWindowLocationToLoadUrl() {
		return -1;
	}

	@Override
	public void setVisibleWindowLocation(int windowLocation) {
		// Converts the window location to a Gallery page, so selecting location 6 with a topic
		// page shows page 2.
		int position = windowLocationToPosition(windowLocation);
		setSelection(position);
	}

	@Override
	public void requestUpdateView() {
	}

	@Override
	public int getWindowLocationToSearch() {
		return browserApp_.getBrowserWindowCount();
	}

	@Override
	public int getFocusedPosition() {
		return getSelectedItemPosition();
	}

	@Override
	public void setFocusedPosition(int position) {
		setSelection(position);
	}

	public void fireOnSearchRequested(String url) {
		if (getTabViewListener() != null) {
			getTabViewListener().onSearch(url);
		}
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// slow down horizontal flings
		float modifiedVelocity = velocityX * FLING_VELOCITY_FACTOR;
		return super.onFling(e1, e2, modifiedVelocity, velocityY);
	}

	private final TabViewListener getTabViewListener() {
		return tabViewListener_;
	}

	/**
	 * Walks every visible page and its four elements in order. The closed element shrinks and
	 * fades, and each later element slides to the screen position of the element animated just
	 * before it. This shifts the tabs one slot left, so the translate step relies on the closed
	 * element being visited first. The real close is sent to the listener only from the shrink
	 * animation's end callback.
	 */
	private void closeTabWithAnimation(final int locationToClose) {
		WindowElement lastAnimatedElement = null;
		for (int i=0; i<getChildCount(); i++) {
			WindowItemViewTablet view = (WindowItemViewTablet)getChildAt(i);
			switch (view.getType()) {
			case TOPIC:
				break;
			case WINDOW:
				for (int j=0; j<4; j++) {
					WindowElement element = view.getWindowElement(j);
					Animation animation = null;
					if (element.getWindowLocation() >= locationToClose) {
						if (element.getWindowLocation() ==  locationToClose) {
							// animation for closing tab
							
							// don't redraw outside of itself
							AnimationSet set = new AnimationSet(true) {
								@Override
								public boolean willChangeBounds() {
								    return false;
							    }
							};
							// shrink each child to its center
							set.addAnimation(new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
							// fades out
							set.addAnimation(new AlphaAnimation(1.0f, 0.0f));
							set.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationEnd(Animation arg0) {
									if (getTabViewListener() != null) {
										// The tab is actually removed only after the 300 ms
										// animation finishes.
										getTabViewListener().onTabCommand(locationToClose, R.id.command_close);
									}
								}
								@Override
								public void onAnimationRepeat(Animation arg0) {
									// no operation
								}
								@Override
								public void onAnimationStart(Animation arg0) {
									// no operation
								}
							});
							// replace "animation" with set
							animation = set;
							
						} else if (element.getWindowLocation() > locationToClose) {
							// animation for translating tab
							
							// move the tab to the last animated tab's position.
							
							// calculate the distance between this tab and next tab
							int[] currentPosition = new int[2];
							int[] nextPosition = new int[2];
							element.getLocationOnScreen(currentPosition);
							assert(lastAnimatedElement != null);
							lastAnimatedElement.getLocationOnScreen(nextPosition);
							// do translate animation
							animation = new TranslateAnimation(0, nextPosition[0] - currentPosition[0], 0, nextPosition[1] - currentPosition[1]);
						}
					}

					// hide everything but the ImageView
					element.hideExceptImageView();
					
					// start animation
					if (animation != null) {
						animation.setDuration(ANIMATION_DURATION);
						element.startAnimation(animation);
						lastAnimatedElement = element;
					}
				}
				break;
			default:
				assert(false);
				break;
			}
		}
	}

	private final int windowLocationToPosition(int windowLocation) {
		// -2 is the topic page's location and always maps to page 0. Otherwise there are four
		// windows per page, shifted by one when a topic page exists; for example, location 5 gives
		// 5/4 + 1 = 2 with topic data, or 1 without.
		if (windowLocation == -2) {
			return 0;
		} else {
			int hasTopic = hasRSSData() ? 1 : 0;
			return (windowLocation / 4) + hasTopic;
		}
	}

	private boolean hasRSSData() {
		// Topic data counts only when a list exists and its first item has a date.
		return getHotTopicManager().getRssData() != null &&
			   getHotTopicManager().getRssData().get(0).getDate() != null;
	}

	private static HotTopicManager getHotTopicManager() {
		return HotTopicManager.getInstance();
	}

	private BrowserApp getBrowserApp() {
		return browserApp_;
	}

	private final int getSelectedWindowLocation(WindowItemViewTablet itemView) {
		switch (itemView.getType()) {
		case TOPIC:
			// -2 is the same topic marker that windowLocationToPosition maps back to page 0.
			return -2;
		case WINDOW:
			// For window pages, the location is whichever of the four elements was last touched.
			return itemView.getLastTouchWindowLocation();
		default:
			assert(false);
			return -2;
		}
	}
}
