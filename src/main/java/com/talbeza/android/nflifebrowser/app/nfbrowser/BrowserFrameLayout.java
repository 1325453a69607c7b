/*
 * Shows a content view beneath a set of zoom button images and a DragArea, and runs the zoom
 * buttons as a state machine held in state_. Touches on the two enabled button images reach
 * onTouch, which moves state among VISIBLE, PRESSED, LONGPRESSED, DRAGGED and RETURN. Delayed
 * Runnables posted to one Handler do the continuous zoom steps, the two-second auto-hide and the
 * drag-return animation. updateVisibility turns the state plus the browser window's zoom-in and
 * zoom-out possibility into which images show. Zoom calls reach the content only when it is a
 * BrowserView, through its AbstractBrowserWindow.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talbeza.android.nflifebrowser.browser.AbstractBrowserWindow;
import com.talbeza.android.nflifebrowser.lite.R;

/**
 * ズームボタン，コンテンツビューを表示するためのレイアウト．
 * コンテンツビューより前面にズームボタンを表示し，状態機械によって表示を切り替えている
 */
public class BrowserFrameLayout extends FrameLayout implements View.OnTouchListener, AbstractBrowserWindow.IZoomPosibilityChangeListener{
	/**
	 * ズームボタン状態
	 */
	public static enum STATE {
		/**
		 * 非表示状態
		 */
		INVISIBLE,
		/**
		 * 表示状態
		 */
		VISIBLE,
		/**
		 * ボタン押下状態
		 */
		PRESSED,
		/**
		 * ボタン長押し状態
		 */
		LONGPRESSED,
		/**
		 * ドラッグ状態
		 */
		DRAGGED,
		/**
		 * ドラッグ終了後アニメーションによる移動状態
		 */
		RETURN
	}
	/** ソフトウェアズームイン可能状態の時のズームボタンを表示するImageViewもしくはその派生クラス */
	private final ImageView zoomIn_;
	/** ソフトウェアズームイン可能状態の時のズームボタン押下状態を表示するImageViewもしくはその派生クラス */
	private final ImageView zoomInPressed_;
	/** ソフトウェアズームイン不可能状態時のズームボタンを表示するImageViewもしくはその派生クラス */
	private final ImageView zoomInDisable_;
	/** ソフトウェアズームアウト可能状態の時のズームボタンを表示するImageViewもしくはその派生クラス */
	private final ImageView zoomOut_;
	/** ソフトウェアズームアウト可能状態の時のズームボタン押下状態を表示するImageViewもしくはその派生クラス */
	private final ImageView zoomOutPressed_;
	/** ソフトウェアズームアウト不可能状態時のズームボタンのためのImageViewもしくはその派生クラス */
	private final ImageView zoomOutDisable_;
	/** ソフトウェアズームイン可能状態の時のドラッグ操作のためのBitmapDrawable */
	private final BitmapDrawable zoomInDrawable_;
	/** ソフトウェアズームイン可能状態の時のドラッグ操作のためのpressedBitmapDrawable */
	private final BitmapDrawable zoomInPressedDrawable_;
	/** ソフトウェアズームアウト可能状態の時のドラッグ操作のためのBitmapDrawable */
	private final BitmapDrawable zoomOutDrawable_;
	/** ソフトウェアズームアウト可能状態の時のドラッグ操作のためのpressedBitmapDrawable */
	private final BitmapDrawable zoomOutPressedDrawable_;
	/** ズームボタンのドラッグを扱うDragArea */
	private DragArea dragArea_;
	/** ドラッグの出発点Xライン */
	private float startX_;
	/** ドラッグの出発点Yライン */
	private float startY_;
	/** 戻り開始時Xライン */
	private float returnFromX_;
	/** 戻り開始時Yライン */
	private float returnFromY_;
	/** ドラッグ中の現在地Xライン */
	private float currentX_;
	/** ドラッグ中の現在地Yライン */
	private float currentY_;
	/** 戻りアニメーションの開始時間 */
	private long returnHomePositionStart_;
	/** ドラッグ開始の閾値 */
	private final float startDragDistance_;
	/** ドラッグ点が移動中とみなす速度の閾値 */
	private final float dragPointMoveVelocity_;
	/** ドラッグ点の指とのオフセット */
	private final float dragVerticalOffset_;
	/** ZoomInモードに入った場合は <code>true</code>，そうでない場合 <code>false</code> */
	private boolean isEnterZoomInMode_;
	/** コンテンツビュー */
	private View contentView_;
	/** ボタン状態 */
	private STATE state_;
	/** タッチ位置のトラックのための <code>VelocityTracker</code> */
	private VelocityTracker velocityTracker_;
	/** Diagonal モードの場合は <code>true</code>，そうでない場合は <code>false</code> */
	private boolean isDiagonal_ = false;
	/**
	 * Runs every delayed task of this layout; it is created with new Handler() in the constructor,
	 * so tasks run on the looper of the thread that built the layout.
	 */
	private Handler handler_;

	/** 最後のズーム実行時刻 */
	private long prevZoomTime_;
	/** ズーム実行中の場合は <code>true</code>，そうでない場合は <code>false</code> */
	private boolean isContinuousZoom_ = false;
	/** サムネイルロードウィンドウ表示中は <code>true</code>，そうでない場合は <code>false</code> */
	private boolean visibleThumbnailLoadingWindow_ = false;

	/** ズームボタン下端の余白 */
	private int zoomButtonBottomMargin_ = 0;

	/** ボタン非表示処理 */
	private Runnable hideZoom_ = new Runnable(){
		@Override
		public void run(){
			// The fade-out animation is attached only when hiding from VISIBLE; from any other
			// state the buttons disappear at once.
			if (state_ == STATE.VISIBLE) {
				Animation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(ZOOM_FADE_OUT_DURATION);
				if (zoomIn_.getVisibility() == VISIBLE) {
					zoomIn_.setAnimation(anim);
				}
				if (zoomOut_.getVisibility() == VISIBLE) {
					zoomOut_.setAnimation(anim);
				}
			}
			// Clears any other pending post of this Runnable so that a second hide does not fire
			// later.
			handler_.removeCallbacks(hideZoom_);
			state_ = STATE.INVISIBLE;
			updateVisibility();
		}
	};

	/** ズームイン処理 */
	private Runnable doZoomIn_ = new Runnable(){
		@Override
		public void run(){
			// Without a BrowserView the Runnable does nothing and does not re-post itself, so the
			// continuous zoom stops.
			if (contentView_ instanceof BrowserView) {
				BrowserView scalableBrowserView = (BrowserView) contentView_;
				// The first run after LONG_PRESS_TIME of holding turns a press into a long press,
				// which also moves zoomCenterX/Y to the middle of the layout.
				if (state_ == STATE.PRESSED)
					state_ = STATE.LONGPRESSED;
				float scale = scalableBrowserView.getBrowserWindow().getScale();
				if (isContinuousZoom_) {
					int i;
					long currentTime = SystemClock.uptimeMillis();
					// Counts whole 40 ms frames (1000 / 25) since the last step; the long division
					// truncates, so 95 ms gives 2 and the scale is multiplied by 1.035 twice.
					int times = (int) Math.ceil((currentTime - prevZoomTime_) / CONTINUOUS_ZOOM_ANIMATION_FRAME_TIME);
					// Under one frame elapsed: poll again after 1 ms without zooming;
					// prevZoomTime_ is left alone so the elapsed time keeps growing.
					if (times == 0) {
						handler_.postDelayed(doZoomIn_, CONTINUOUS_ZOOM_ANIMATION_DELAY);
						isContinuousZoom_ = true;
						return;
					}
					for (i = 0; i < times; i++)
						scale *= CONTINUOUS_ZOOM_IN_UNIT;
				} else {
					scale *= CONTINUOUS_ZOOM_IN_UNIT;
				}
				// Reaching the maximum ends the zoom and stops re-posting; only a long press
				// returns to VISIBLE with a fresh hide timer, while a drag stays DRAGGED.
				if (scalableBrowserView.getBrowserWindow().isMaxScale(scale)) {
					scalableBrowserView.getBrowserWindow().noAnimatedZoomEnd(scale, zoomCenterX(), zoomCenterY());
					if (state_ == STATE.LONGPRESSED) {
						state_ = STATE.VISIBLE;
						handler_.removeCallbacks(hideZoom_);
						handler_.postDelayed(hideZoom_, HIDE_CONTROL_TIME);
					}
					isContinuousZoom_ = false;
				} else {
					// Applies this step, schedules the next poll in 1 ms and records when the step
					// was taken for the frame count.
					scalableBrowserView.getBrowserWindow().noAnimatedZoom(scale, zoomCenterX(), zoomCenterY());
					handler_.postDelayed(doZoomIn_, CONTINUOUS_ZOOM_ANIMATION_DELAY);
					prevZoomTime_ = SystemClock.uptimeMillis();
					isContinuousZoom_ = true;
				}
				// Refreshed because the zoom step may have changed whether zooming in or out is
				// still possible.
				updateVisibility();
			}
		}
	};

	/** ズームアウト処理 */
	private Runnable doZoomOut_ = new Runnable(){
		@Override
		public void run(){
			// Mirrors doZoomIn_, using the factor 0.965 per frame and stopping at the minimum
			// scale instead of the maximum.
			if (contentView_ instanceof BrowserView) {
				BrowserView scalableBrowserView = (BrowserView) contentView_;
				if (state_ == STATE.PRESSED)
					state_ = STATE.LONGPRESSED;
				float scale = scalableBrowserView.getBrowserWindow().getScale();
				if (isContinuousZoom_) {
					int i;
					long currentTime = SystemClock.uptimeMillis();
					int times = (int) Math.ceil((currentTime - prevZoomTime_) / CONTINUOUS_ZOOM_ANIMATION_FRAME_TIME);
					if (times == 0) {
						handler_.postDelayed(doZoomOut_, CONTINUOUS_ZOOM_ANIMATION_DELAY);
						isContinuousZoom_ = true;
						return;
					}
					for (i = 0; i < times; i++)
						scale *= CONTINUOUS_ZOOM_OUT_UNIT;
				} else {
					scale *= CONTINUOUS_ZOOM_OUT_UNIT;
				}
				// At the minimum the zoom is ended and, for a long press, the buttons go back to
				// VISIBLE with the hide timer restarted.
				if (scalableBrowserView.getBrowserWindow().isMinScale(scale)) {
					scalableBrowserView.getBrowserWindow().noAnimatedZoomEnd(scale, zoomCenterX(), zoomCenterY());
					if (state_ == STATE.LONGPRESSED) {
						state_ = STATE.VISIBLE;
						handler_.removeCallbacks(hideZoom_);
						handler_.postDelayed(hideZoom_, HIDE_CONTROL_TIME);
					}
					isContinuousZoom_ = false;
				} else {
					scalableBrowserView.getBrowserWindow().noAnimatedZoom(scale, zoomCenterX(), zoomCenterY());
					handler_.postDelayed(doZoomOut_, CONTINUOUS_ZOOM_ANIMATION_DELAY);
					prevZoomTime_ = SystemClock.uptimeMillis();
					isContinuousZoom_ = true;
				}
				updateVisibility();
			}
		}
	};

	/** 表示「戻り」アニメーション */
	private Runnable returnToHome_ = new Runnable() {
		@Override
		public void run(){
			long currentTime = System.currentTimeMillis();
			// Time left in the 200 ms return animation, measured from the release time stored in
			// returnHomePositionStart_.
			long rest = RETURN_HOME_POSITION_TIME - (currentTime - returnHomePositionStart_);

			// Finished: the dragged button is hidden, the normal buttons come back with the hide
			// timer, and the browser window paused at drag start is resumed.
			if (rest <= 0) {
				state_ = STATE.VISIBLE;
				dragArea_.hideButton();
				handler_.postDelayed(hideZoom_, HIDE_CONTROL_TIME);
				updateVisibility();
				if (contentView_ != null && contentView_ instanceof BrowserView) {
					((BrowserView)contentView_).getBrowserWindow().onResume();
				}
			} else {
				// Linear interpolation from the release offset back to the button center:
				// returnFromX_ = 100 with rest = 100 gives xShift = 50. Y subtracts
				// dragVerticalOffset_ so the first frame matches where the drag point was drawn.
				float xShift = returnFromX_ * rest / RETURN_HOME_POSITION_TIME;
				float yShift = (returnFromY_ - dragVerticalOffset_) * rest / RETURN_HOME_POSITION_TIME;
				dragArea_.setPosition(startX_ + xShift, startY_ + yShift);
				// Re-posts every 30 ms, giving about seven frames over the 200 ms.
				handler_.postDelayed(returnToHome_, RETURN_HOME_POSITION_INTERVAL);
			}
		}
	};
	/** 戻り時のアニメーション時間 */
	private static final int RETURN_HOME_POSITION_TIME = 200;
	/** 戻りアニメーションの分解能 */
	private static final int RETURN_HOME_POSITION_INTERVAL = 30;
	/** 長押しの時間 */
	private static final int LONG_PRESS_TIME = 300;
	/** 押下時の拡大度 */
	private static final float PRESS_ZOOM_IN_UNIT = (float) 1.25;
	/** 押下時の縮小度 */
	private static final float PRESS_ZOOM_OUT_UNIT = (float) 0.8;
	/** 連続ズームのフレームレート */
	private static final int CONTINUOUS_ZOOM_ANIMATION_FPS = 25;
	/** 連続ズームの1フレームあたりの時間 */
	private static final int CONTINUOUS_ZOOM_ANIMATION_FRAME_TIME = 1000 / CONTINUOUS_ZOOM_ANIMATION_FPS;
	/** 連続ズームの再実行間隔 */
	private static final int CONTINUOUS_ZOOM_ANIMATION_DELAY = 1;
	/** 長押し時の拡大度 */
	private static final float CONTINUOUS_ZOOM_IN_UNIT = (float) 1.035;
	/** 長押し時の縮小度 */
	private static final float CONTINUOUS_ZOOM_OUT_UNIT = (float) 0.965;
	/** ZoomButton表示の時間 */
	private static final int ZOOM_FADE_IN_DURATION = 500;
	/** ZoomButton非表示の時間 */
	private static final int ZOOM_FADE_OUT_DURATION = 300;
	/** ズームボタンを非表示にするまでの時間 */
	private static final int HIDE_CONTROL_TIME = 2000;
	/** Zoom Animation length */
	private static final int ZOOM_ANIMATION_LENGTH = 200;
	/**
	 * コンストラクター
	 *
	 * @param context Contextインスタンス
	 */
	public BrowserFrameLayout(Context context, AttributeSet attr) {
		super(context, attr);

		// One tracker is obtained for the lifetime of the layout and cleared at the end of each
		// drag.
		velocityTracker_ = VelocityTracker.obtain();
		// Starts VISIBLE with no hide timer posted.
		state_ = STATE.VISIBLE;
		handler_ = new Handler();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the button images as children of this layout; the findViewById calls below
		// depend on it.
		inflater.inflate(R.layout.zoombuttons, this);

		zoomIn_ = (ImageView) findViewById(R.id.zoom_in);
		// Only the enabled zoom-in and zoom-out images get the touch listener; the pressed and
		// disabled images receive no touches from this class.
		zoomIn_.setOnTouchListener(this);
		zoomInPressed_ = (ImageView) findViewById(R.id.zoom_in_p);
		zoomInDisable_ = (ImageView) findViewById(R.id.zoom_in_d);
		zoomOut_ = (ImageView) findViewById(R.id.zoom_out);
		zoomOut_.setOnTouchListener(this);
		zoomOutPressed_ = (ImageView) findViewById(R.id.zoom_out_p);
		zoomOutDisable_ = (ImageView) findViewById(R.id.zoom_out_d);

		// These drawables are what DragArea paints under the finger while a button is dragged.
		zoomInDrawable_ = (BitmapDrawable) context.getResources().getDrawable(R.drawable.zoom_in_drag);
		zoomInPressedDrawable_ = (BitmapDrawable) context.getResources().getDrawable(R.drawable.zoom_in_drag_p);
		zoomOutDrawable_ = (BitmapDrawable) context.getResources().getDrawable(R.drawable.zoom_out_drag);
		zoomOutPressedDrawable_ = (BitmapDrawable) context.getResources().getDrawable(R.drawable.zoom_out_drag_p);

		// Added after the inflated buttons so it draws above them, and sized to cover the whole
		// layout.
		dragArea_ = new DragArea(context);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dragArea_.setLayoutParams(lp);
		dragArea_.setVisibility(VISIBLE);
		addView(dragArea_);

		// Thresholds come from dimension resources, so they are in pixels for the current screen
		// density.
		dragPointMoveVelocity_ = context.getResources().getDimension(R.dimen.zoombutton_velocity_drag_point_move);
		startDragDistance_ = context.getResources().getDimension(R.dimen.zoombutton_distance_start_drag);
		dragVerticalOffset_ = context.getResources().getDimension(R.dimen.zoombutton_drag_offset);
	}

	@Override
	public void onZoomPosibilityChanged() {
		// Called by the browser window through the listener set in setContent when zoom
		// possibility changes.
		updateVisibility();
	}

	/**
	 * サムネイルロードウィンドウが表示されているかどうかを設定する．
	 * @param visible ウインドウが表示中なら true, 非表示中なら false
	 */
	public void onShowThumbnailLoadingWindow(boolean visible){
		// While this is true, showZoomButtons refuses to show the buttons.
		visibleThumbnailLoadingWindow_ = visible;
		if(visible){
			hideZoomButtons();
		}
	}

	/**
	 * ズームボタンを表示する
	 */
	public void showZoomButtons() {

		// Refuses in Diagonal mode, while the thumbnail window shows, when onSizeChanged left a
		// negative margin, or during a press, drag or return.
		if (isDiagonal_ == true || visibleThumbnailLoadingWindow_ == true)
			return;
		if (zoomButtonBottomMargin_ < 0) {
			return;
		}

		if (state_ != STATE.INVISIBLE && state_ != STATE.VISIBLE) {
			return;
		}

		// Fades in only when coming from INVISIBLE, and only the buttons that are currently
		// enabled.
		if (state_ == STATE.INVISIBLE && contentView_ instanceof BrowserView) {
			AlphaAnimation show = new AlphaAnimation(0.0f, 1.0f);
			show.setDuration(ZOOM_FADE_IN_DURATION);

			BrowserView scalableBrowserView = (BrowserView) contentView_;
			AbstractBrowserWindow browserWindow = scalableBrowserView.getBrowserWindow();

			if (browserWindow.isZoomInPossible())
				zoomIn_.setAnimation(show);
			if (browserWindow.isZoomOutPossible())
				zoomOut_.setAnimation(show);
		}

		// Restarts the two-second hide timer, so repeated calls keep the buttons on screen.
		state_ = STATE.VISIBLE;
		handler_.removeCallbacks(hideZoom_);
		handler_.postDelayed(hideZoom_, HIDE_CONTROL_TIME);

		updateVisibility();
	}

	/**
	 * ボタン押下・ボタンドラッグにおいて呼び出される
	 *
	 * @param v タッチされたボタンのビュー
	 * @param me タッチイベントパラメーター
	 * @return タッチイベントを消費したか
	 */
	@Override
	public boolean onTouch(View v, MotionEvent me) {
		assert (state_ != STATE.INVISIBLE);

		// MotionEvent coordinates are relative to the touched view, so this is the finger's offset
		// from that button's center.
		currentX_ = me.getX() - v.getWidth() / 2;
		currentY_ = me.getY() - v.getHeight() / 2;
		velocityTracker_.addMovement(me);

		double distanceFromHome;
		int action = me.getAction();

		switch (state_) {
			case VISIBLE:
				// In VISIBLE only ACTION_DOWN starts a gesture; other actions are consumed and
				// ignored.
				if (action != MotionEvent.ACTION_DOWN)
					return true;
				// The hide timer is cancelled so the buttons stay up for the whole gesture.
				handler_.removeCallbacks(hideZoom_);
				/* ドラッグ点はボタンの中心から出てくる */
				startX_ = v.getLeft() + v.getWidth() / 2;
				// The button center in this layout's coordinates; drag and return positions are
				// offsets from it.
				startY_ = v.getTop() + v.getHeight() / 2;

				// The touched button fixes zoom-in or zoom-out mode for the rest of the gesture.
				isEnterZoomInMode_ = v.getId() == R.id.zoom_in;
				if (isEnterZoomInMode_) {
					// Continuous zoom starts only if the finger is still down after 300 ms.
					handler_.postDelayed(doZoomIn_, LONG_PRESS_TIME);
				} else {
					handler_.postDelayed(doZoomOut_, LONG_PRESS_TIME);
				}
				state_ = STATE.PRESSED;
				updateVisibility();
				return true;

			case PRESSED:
				// Release before the long press is a tap: one animated step from the view center,
				// e.g. scale 1.0 becomes 1.25 or 0.8.
				if (action == MotionEvent.ACTION_UP && contentView_ instanceof BrowserView) {
					BrowserView scalableBrowserView = (BrowserView) contentView_;
					if (isEnterZoomInMode_) {
						float scale = scalableBrowserView.getBrowserWindow().getScale() * PRESS_ZOOM_IN_UNIT;
						scalableBrowserView.getBrowserWindow().animatedZoomToCenter(scale);
					} else {
						float scale = scalableBrowserView.getBrowserWindow().getScale() * PRESS_ZOOM_OUT_UNIT;
						scalableBrowserView.getBrowserWindow().animatedZoomToCenter(scale);
					}
				}
				/* そのまま下へフォールスルーする．*/
			case LONGPRESSED:
				// Distance of the finger from the button center, used as the drag-start test.
				distanceFromHome = Math.sqrt(currentX_ * currentX_ + currentY_ * currentY_);

				if (action == MotionEvent.ACTION_UP) {
					// Release ends any continuous zoom, cancels the pending step and returns to
					// VISIBLE with the hide timer.
					continuousZoomEnd();
					if (isEnterZoomInMode_) {
						handler_.removeCallbacks(doZoomIn_);
					} else {
						handler_.removeCallbacks(doZoomOut_);
					}
					state_ = STATE.VISIBLE;
					handler_.postDelayed(hideZoom_, HIDE_CONTROL_TIME);
					updateVisibility();
				} else if (action == MotionEvent.ACTION_MOVE && distanceFromHome > startDragDistance_) {
					if (state_ != STATE.DRAGGED && contentView_ != null && contentView_ instanceof BrowserView) {
						((BrowserView)contentView_).getBrowserWindow().onPause();
					}
					state_ = STATE.DRAGGED;
					continuousZoomEnd();
					if (isEnterZoomInMode_) {
						handler_.removeCallbacks(doZoomIn_);
						handler_.postDelayed(doZoomIn_, LONG_PRESS_TIME);
						dragArea_.setDrawable(zoomInPressedDrawable_);
					} else {
						handler_.removeCallbacks(doZoomOut_);
						handler_.postDelayed(doZoomOut_, LONG_PRESS_TIME);
						dragArea_.setDrawable(zoomOutPressedDrawable_);
					}
					dragArea_.setPosition(startX_ + currentX_, startY_ + currentY_ - dragVerticalOffset_);
					dragArea_.showButton();
					updateVisibility();
				}
				return true;

			case DRAGGED:
				// Velocity in pixels per second from the movements recorded at the top of onTouch.
				velocityTracker_.computeCurrentVelocity(1000);

				float xVelocity = velocityTracker_.getXVelocity();
				float yVelocity = velocityTracker_.getYVelocity();
				double velocity = Math.sqrt(xVelocity * xVelocity + yVelocity * yVelocity);
				// While the finger moves faster than the threshold, zooming stops and its restart
				// is pushed back 300 ms, so zooming happens only while the drag point rests.
				if (velocity > dragPointMoveVelocity_) {
					continuousZoomEnd();
					if (isEnterZoomInMode_) {
						handler_.removeCallbacks(doZoomIn_);
						handler_.postDelayed(doZoomIn_, LONG_PRESS_TIME);
					} else {
						handler_.removeCallbacks(doZoomOut_);
						handler_.postDelayed(doZoomOut_, LONG_PRESS_TIME);
					}
				}

				// The drag image follows the finger on every event, including the release.
				dragArea_.setPosition(startX_ + currentX_, startY_ + currentY_ - dragVerticalOffset_);
				// Release switches to RETURN, restores the unpressed image, stores the release
				// offset as the animation's start and begins the return animation.
				if (action == MotionEvent.ACTION_UP) {
					/* 全部止める */
					continuousZoomEnd();
					state_ = STATE.RETURN;
					if (isEnterZoomInMode_) {
						handler_.removeCallbacks(doZoomIn_);
						dragArea_.setDrawable(zoomInDrawable_);
					} else {
						handler_.removeCallbacks(doZoomOut_);
						dragArea_.setDrawable(zoomOutDrawable_);
					}
					returnFromX_ = currentX_;
					returnFromY_ = currentY_;
					returnHomePositionStart_ = System.currentTimeMillis();
					handler_.post(returnToHome_);
					velocityTracker_.clear();
				}
				return true;

			case RETURN:
				// Touches are consumed and ignored until the return animation finishes.
				return true;

			default:
				assert (false);
				return true;
		}
	}

	/**
	 * コンテンツビューを設定する．あとで与えてもよい．
	 */
	public void setContent(View v) {
		// Setting the same view again does nothing.
		if (contentView_ != v) {
			if (contentView_ != null) {
				// The old view is detached from the layout and its browser window no longer
				// reports to this listener.
				removeView(contentView_);
				if (contentView_ instanceof BrowserView) {
					((BrowserView) contentView_).getBrowserWindow().setListener(null);
				}
			}
			if (v != null) {
				// Index 0 puts the content beneath the buttons and the DragArea.
				addView(v, 0);
				if (v instanceof BrowserView) {
					((BrowserView) v).getBrowserWindow().setListener(this);
					((BrowserView) v).getBrowserWindow().setZoomAnimationLength(ZOOM_ANIMATION_LENGTH);
				}
			}
			contentView_ = v;
		}
	}

	/**
	 * 設定されたビューを返す．
	 */
	public View getContent() {
		return contentView_;
	}

	/**
	 * Diagonal モード時はズームコントローラーが表示されない.
	 *
	 * @param isDiagonal Diagonal モードの時は <code>true</code>，そうでない場合は <code>false</code>
	 */
	public void setDiagonal(boolean isDiagonal) {
		isDiagonal_ = isDiagonal;
		if (isDiagonal_)
			hideZoomButtons();
	}

	/** @return Diagonal モードの時は <code>true</code>，そうでない場合は <code>false</code> */
	public boolean isDiagonal() {
		return isDiagonal_;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The children are measured with the full specs, but this layout reports a measured height
		// of 0 to its parent.
		setMeasuredDimension(getMeasuredWidth(), 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		int offset = getContext().getResources().getDimensionPixelOffset(R.dimen.zoombutton_vertical_offset);
		// Places the buttons relative to the vertical middle: h = 800 with offset = 100 gives a
		// bottom margin of 300; a negative result makes showZoomButtons refuse.
		int bottomMargin = h / 2 - offset;
		ImageView[] drawables = new ImageView[] {
				zoomIn_, zoomOut_, zoomInPressed_, zoomOutPressed_, zoomInDisable_, zoomOutDisable_};
		for (ImageView drawable : drawables) {
			FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams)drawable.getLayoutParams());
			params.bottomMargin = bottomMargin;
		}
		// A resize hides the buttons and cancels any gesture before the new margin is stored.
		hideZoomButtons();
		zoomButtonBottomMargin_ = bottomMargin;
	}

	/**
	 * ボタンを非表示状態にする
	 */
	private void hideZoomButtons() {
		// Cancels every pending task so no zoom step, return frame or hide runs after the buttons
		// are gone.
		continuousZoomEnd();
		handler_.removeCallbacks(doZoomIn_);
		handler_.removeCallbacks(doZoomOut_);
		handler_.removeCallbacks(returnToHome_);
		handler_.removeCallbacks(hideZoom_);
		dragArea_.hideButton();
		// The browser window was paused when the drag began, so a drag or return cut short here
		// must resume it.
		if ((state_ == STATE.DRAGGED || state_ == STATE.RETURN) && contentView_ instanceof BrowserView) {
			((BrowserView)contentView_).getBrowserWindow().onResume();
		}
		state_ = STATE.INVISIBLE;
		updateVisibility();
	}

	/**
	 * 内部状態に応じて表示状態の更新を行う
	 */
	private void updateVisibility() {
		// Falls back to the null browser window when the content is not a BrowserView, so the
		// checks below always have a window to ask.
		AbstractBrowserWindow browserWindow = AbstractBrowserWindow.getNullBrowserWindow();
		if (contentView_ instanceof BrowserView) {
			BrowserView scalableBrowserView = (BrowserView) contentView_;
			browserWindow = scalableBrowserView.getBrowserWindow();
		}
		switch (state_) {
			// Each button shows either its enabled or its disabled image, and the pressed images
			// are cleared.
			case VISIBLE:
				zoomInPressed_.setVisibility(View.GONE);
				zoomOutPressed_.setVisibility(View.GONE);
				if (browserWindow.isZoomInPossible()) {
					zoomIn_.setVisibility(View.VISIBLE);
					zoomInDisable_.setVisibility(View.GONE);
				} else {
					zoomInDisable_.setVisibility(View.VISIBLE);
					zoomIn_.setVisibility(View.GONE);
				}
				if (browserWindow.isZoomOutPossible()) {
					zoomOut_.setVisibility(View.VISIBLE);
					zoomOutDisable_.setVisibility(View.GONE);
				} else {
					zoomOutDisable_.setVisibility(View.VISIBLE);
					zoomOut_.setVisibility(View.GONE);
				}
				break;

			case PRESSED:
				// Swaps in the pressed image for the touched button only.
				if (isEnterZoomInMode_) {
					zoomIn_.setVisibility(View.GONE);
					zoomInPressed_.setVisibility(View.VISIBLE);
				} else {
					zoomOut_.setVisibility(View.GONE);
					zoomOutPressed_.setVisibility(View.VISIBLE);
				}
				break;

			case LONGPRESSED:
				// The other button is shown again if it is possible; the touched button keeps its
				// pressed image.
				if (browserWindow.isZoomOutPossible() && isEnterZoomInMode_) {
					zoomOut_.setVisibility(View.VISIBLE);
					zoomOutDisable_.setVisibility(View.GONE);
				}
				if (browserWindow.isZoomInPossible() && isEnterZoomInMode_ == false) {
					zoomIn_.setVisibility(View.VISIBLE);
					zoomInDisable_.setVisibility(View.GONE);
				}
				break;

			/* LONGPRESSED 時と同様の処理 */
			case DRAGGED:
				// The pressed image is hidden because DragArea now draws the touched button under
				// the finger.
				if (isEnterZoomInMode_) {
					zoomInPressed_.setVisibility(View.GONE);
					if (browserWindow.isZoomOutPossible()) {
						zoomOut_.setVisibility(View.VISIBLE);
						zoomOutDisable_.setVisibility(View.GONE);
					}
				} else {
					zoomOutPressed_.setVisibility(View.GONE);

					if (browserWindow.isZoomInPossible()) {
						zoomIn_.setVisibility(View.VISIBLE);
						zoomInDisable_.setVisibility(View.GONE);
					}
				}
				break;

			case RETURN:
				assert (false);
				break;

			// Every image is hidden, including the disabled ones.
			case INVISIBLE:
				zoomIn_.setVisibility(View.GONE);
				zoomInDisable_.setVisibility(View.GONE);
				zoomInPressed_.setVisibility(View.GONE);

				zoomOut_.setVisibility(View.GONE);
				zoomOutDisable_.setVisibility(View.GONE);
				zoomOutPressed_.setVisibility(View.GONE);

				break;

			default:
				assert (false);
				break;
		}
	}

	/**
	 * 連続ズームが終了したことを伝える．
	 */
	private void continuousZoomEnd() {
		// Only a zoom in progress is told to end, at the current scale; the flag is always
		// cleared, so further calls do nothing more.
		if (isContinuousZoom_ && contentView_ instanceof BrowserView) {
			BrowserView browserView = (BrowserView) contentView_;
			browserView.getBrowserWindow().noAnimatedZoomEnd(browserView.getBrowserWindow().getScale(),
					zoomCenterX(), zoomCenterY());
		}
		isContinuousZoom_ = false;
	}

	private float zoomCenterX() {
		// A long press zooms around the layout center; otherwise the center is the drag point, the
		// same x that DragArea is drawn at.
		return (state_ == STATE.LONGPRESSED) ? getWidth() / 2.0f : startX_ + currentX_;
	}

	private float zoomCenterY() {
		// Same rule for y, including the dragVerticalOffset_ shift used for the drag image.
		return (state_ == STATE.LONGPRESSED) ? getHeight() / 2.0f : startY_ + currentY_ - dragVerticalOffset_;
	}
}
