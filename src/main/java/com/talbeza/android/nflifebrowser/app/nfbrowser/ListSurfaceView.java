/*
 * Turns touch input into scrolling of a list drawn with OpenGL, with vertical dragging inside the
 * current list and horizontal swipes between lists. Each touch goes to a TouchController for
 * vertical pan and flick, which reads the list's bounds back through getDocumentRect, and to a
 * SlideChecker whose horizontal swipes start a Scroller that moves the renderer's X scroll. Work
 * on drawers and textures is queued to the GL thread with queueEvent, while a Handler on the
 * constructing thread's looper handles tap, scroll-progress, adapter-change and texture-creation
 * messages. A runnable reposted every 20 ms drives the controller and Scroller from surfaceCreated
 * until surfaceDestroyed. Subclasses receive adapter changes through onCurrentAdapterChanged.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Scroller;

import com.talbeza.android.nflifebrowser.util.TouchController;

/**
 * リスト表示用のView
 *
 */
public abstract class ListSurfaceView extends GLSurfaceView
		implements View.OnTouchListener, TouchController.IPlate{
	
	/**
	 * Set when a swipe starts a horizontal scroll; while true, pan and flick leave the list alone,
	 * and ACTION_UP clears it.
	 */
	private boolean horizontalDragging_ = false;  // ドラッグで横移動
	private int screenWidth_;    // スクリーンサイズ
	private int screenHeight_;
	
	private TouchController touchController_;
	
	/** 実体が表示されるべき位置がオフセットに達した */
	private boolean isAbsorb_ = false;
	/** 描画が行われて欲しくない状況 */
	private boolean busy_ = false;

	/**
	 * Written on the UI thread in onSlide and read or cleared on the GL thread in processFrame, so
	 * every access locks the view.
	 */
	private Scroller scroller_;
	
	private ListRenderer renderer_;
	/**
	 * Cached copy of the renderer's selected drawer; updateCurrentListDrawer refreshes it and
	 * announces changes through MSG_ADAPTER_CHANGED.
	 */
	private ListDrawer currentListDrawer_;

	/**
	 * Stays null until the first surfaceChanged, which is why onTouch checks it.
	 */
	private SlideChecker slideChecker_;
	
    /**
     * Reposts itself after each run, so the frame loop continues until surfaceDestroyed removes
     * it.
     */
    private Runnable frameRunnable_ = new Runnable() {
		public void run() {
			processFrame();
			postDelayed(this, PROCESS_FRAME_INTERVAL);
		}
	};

    private static final int PROCESS_FRAME_INTERVAL = 20;


	/**
	 * @param context
	 */
	public ListSurfaceView(Context context) {
		super(context);

        touchController_ = new TouchController();

		// タッチイベントを乗っ取り
		setOnTouchListener(this);

		// 全てのタッチ・モーションイベントを受け取る
		touchController_.addPlate(this);

		renderer_ = new ListRenderer(getContext());

		setRenderer(renderer_);

		// Frames are drawn only on requestRender, so each state change below asks for a redraw.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * Pending handler messages are removed so none runs against the nulled drawer; renderer_
	 * becomes null, so no call that uses it may follow.
	 */
	public void destroy() {
		renderer_.destroy();
		renderer_ = null;

		if(touchController_ != null) {
			touchController_.clear();
			touchController_ = null;
		}
		currentListDrawer_ = null;
		handler_.removeMessages(MSG_TAP);
		handler_.removeMessages(MSG_SCROLL_START);
		handler_.removeMessages(MSG_SCROLL_END);
		handler_.removeMessages(MSG_SCROLL_UPDATE);
		handler_.removeMessages(MSG_ADAPTER_CHANGED);
		handler_.removeMessages(MSG_CREATE_TEXTURE);

		scroller_ = null;
		slideChecker_ = null;
	}

    /**
     * The renderer takes the adapters first, so the drawer read afterwards reflects them; a
     * changed drawer posts MSG_ADAPTER_CHANGED.
     */
    public void setAdapter(MsnActivity.IMsnAdapter[] adapters) {

    	renderer_.setAdapter(adapters);
		updateCurrentListDrawer();
    }

    /**
     * Needs a current drawer, so setAdapter must have run first.
     */
    public void scrollCurrentList(int index) {
    	getCurrentListDrawer().scrollToIndex(index);
    }

	/* (非 Javadoc)
	 * @see android.opengl.GLSurfaceView#surfaceCreated
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		super.surfaceCreated(holder);

		// コールバック設定(フレーム毎の処理)

        postDelayed(frameRunnable_, PROCESS_FRAME_INTERVAL );

    	// Starts the texture check, which keeps rescheduling itself until surfaceDestroyed removes
    	// it.
    	handler_.sendMessage(Message.obtain(handler_, MSG_CREATE_TEXTURE));
	}

	/* (非 Javadoc)
	 * @see android.opengl.GLSurfaceView#surfaceDestroyed
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		super.surfaceDestroyed(holder);
        // コールバック破棄
		removeCallbacks(frameRunnable_);
    	handler_.removeMessages(MSG_CREATE_TEXTURE);
	}

	/* (非 Javadoc)
	 * @see android.opengl.GLSurfaceView#surfaceChanged
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		super.surfaceChanged(holder, format, width, height);


		screenWidth_ = width;
		screenHeight_ = height;

		// 表示範囲を設定
		touchController_.setViewRect(0, 0, width, 0);

		// タッチイベント範囲を設定(ListSurfaceView全域)
		touchController_.setEventRect(0, 0, width, height);


		// スライドチェック
		slideChecker_ = new SlideChecker() {

			// 左右にスライドした場合
			@Override
			public void onSlide(boolean isLeft) {
				// Scrolls from the renderer's current X to the next or previous list's X over
				// SLIDE_DURATION ms; when both are equal nothing starts.
				int start = (int)renderer_.getScrollX();
				int end = (int)(isLeft ? renderer_.getNextScrollX() : renderer_.getPrevScrollX());

				if(end != start) {
					Scroller scroller = new Scroller(getContext());
					scroller.startScroll(start, 0, end - start, 0, SLIDE_DURATION);
					synchronized(ListSurfaceView.this) {
						scroller_ = scroller;
					}
					horizontalDragging_ = true;

					// 横移動中は選択キャンセル
					queueEvent(new Runnable() {
						public void run() {
							getCurrentListDrawer().cancelSelectItem();
							requestRender(); // 再描画
						}
					});

					requestRender(); // 再描画
				}
			}
		};
	}

	/* (非 Javadoc)
	 * @see android.view.View$OnTouchListener#onTouch
	 */
	public boolean onTouch(View view, MotionEvent event) {
		// The slide checker sees each event before the controller; returning true keeps every
		// event for this view.
		if(slideChecker_ != null) {
			slideChecker_.postTouchEvent(event);
		}
		touchController_.postTouchEvent(event);

		if (event.getAction() == MotionEvent.ACTION_DOWN && !touchController_.isBusy()) {
			final float deviceX = event.getX();
			// Y is flipped to a bottom-left origin: with height 800, a touch at y 100 becomes 700.
			final float deviceY = screenHeight_ - event.getY();

			// ドローイングスレッドのメソッド呼び出し予約
			queueEvent(new Runnable() {
				public void run() {

					getCurrentListDrawer().onDown(deviceX, deviceY);
					requestRender(); // 再描画
				}
			});

			// ドローイングスレッドのメソッド呼び出し予約(ディスパッチ予約メソッド)
			requestRender(); // 再描画

		} else if (event.getAction() == MotionEvent.ACTION_UP) {

			// ドローイングスレッドのメソッド呼び出し予約
			queueEvent(new Runnable() {
				public void run() {
					getCurrentListDrawer().cancelSelectItem();
					requestRender(); // 再描画
				}
			});


			// After a swipe the controller's vertical motion is stopped and absorption is
			// requested, so the list settles on an item.
			if(horizontalDragging_) {
				touchController_.abortScroll();
				isAbsorb_ = true;
				horizontalDragging_ = false;
			}

			// ドローイングスレッドのメソッド呼び出し予約(ディスパッチ予約メソッド)
			requestRender(); // 再描画
		}
		return true;
	}

	//////////////////////////////////////////
	// IPlate


	/* (非 Javadoc)
	 * @see com.talbeza.android.nflifebrowser.util.TouchController.IPlate#getDocumentRect
	 */
	// ドキュメント全体の矩形を取得
	public void getDocumentRect(RectF documentRect) {
		// When absorbing, the rect collapses to zero height at the nearest item, e.g. offset 120
		// and nearest item 100 give top and bottom of -20; otherwise its height is the drawer's
		// offset range.
		if(isAbsorb_ == true) {

			// 最寄りのアイテム位置に吸着させる
			documentRect.left = 0;
			documentRect.top = -getCurrentListDrawer().getOffsetPos()
				+ getCurrentListDrawer().getNearestItemPosition();
			documentRect.right = screenWidth_;
			documentRect.bottom = documentRect.top;


		} else {
			documentRect.left = 0;
			documentRect.top = -getCurrentListDrawer().getOffsetPos() ;
			documentRect.right = screenWidth_;
			documentRect.bottom = documentRect.top + getCurrentListDrawer().getOffsetRange();
		}
	}

	public void onDoubleTap(float x, float y) {
		// dummy
	}

	public void onFlick(float velocityX, float velocityY) {

		// The list snaps to an item when the controller's vertical speed is below 0.8 item
		// intervals, e.g. below 80 for an interval of 100.
		if(horizontalDragging_ == false) {
			// フリック速度が小さい場合は吸着させる
			if(Math.abs(touchController_.getVelocityY()) < MsnPaint.getIntervalY() * ABSORB_MAX_VELOCITY_FACTOR) {
				isAbsorb_ = true;
			}

			// Past either end, flicking further outward keeps 30% of the speed: 200 becomes 60.
			if((getCurrentListDrawer().getOffsetPos() < 0.f && velocityY < 0.f) ||
			   (getCurrentListDrawer().getOffsetPos() > getCurrentListDrawer().getOffsetRange() && velocityY > 0.f)) {
				velocityY *= REDUCE_SCROLL_SPEED_FACTOR;
			}
			getCurrentListDrawer().doScroll(velocityY);
			requestRender(); // 再描画
		}
	}

	public void onLongPress(float x, float y) {
		// dummy
	}

	public void onPan(float dx, float dy, float x, float y) {

		if(horizontalDragging_ == false) {

			float scrollY = dy;

			// Same end damping as onFlick, applied to each pan step.
			if((getCurrentListDrawer().getOffsetPos() < 0.f && dy < 0.f) ||
			   (getCurrentListDrawer().getOffsetPos() > getCurrentListDrawer().getOffsetRange() && dy > 0.f)) {
				scrollY *= REDUCE_SCROLL_SPEED_FACTOR;
			}
			getCurrentListDrawer().doScroll(scrollY);
			requestRender(); // 再描画
		}
	}

	public void onScrollEnd() {
		handler_.sendMessage(Message.obtain(handler_, MSG_SCROLL_END));
	}

	public void onScrollStart(float x, float y) {
		handler_.sendMessage(Message.obtain(handler_, MSG_SCROLL_START));

		// A new drag uses the full list bounds again.
		isAbsorb_ = false;
	}

	public void onTap(float x, float y) {

		handler_.sendMessage(Message.obtain(handler_, MSG_TAP, 0, 0));
	}


	//////////////////////////////////////////////////
	// メッセージハンドラ

	private Handler handler_ = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case MSG_TAP:
				getCurrentListDrawer().onTap();
				break;
			// Reports the head item index, then shares SCROLL_START's rescheduling, so reports
			// repeat every 250 ms until SCROLL_END removes the pending one and sends a last
			// report.
			case MSG_SCROLL_UPDATE:
				getCurrentListDrawer().getAdapter().onScrollChanged(getCurrentListDrawer().getHeadItemIndex());
				// fall through: 次回の更新を予約
			case MSG_SCROLL_START:
				sendMessageDelayed(obtainMessage(MSG_SCROLL_UPDATE), SCROLL_UPDATE_INTERVAL);
				break;
			case MSG_SCROLL_END:
				removeMessages(MSG_SCROLL_UPDATE);
				getCurrentListDrawer().getAdapter().onScrollChanged(getCurrentListDrawer().getHeadItemIndex());
				break;
			case MSG_ADAPTER_CHANGED:
				onCurrentAdapterChanged(getCurrentListDrawer().getAdapter());
				break;
			case MSG_CREATE_TEXTURE:

				// While busy_ is set, the check waits 500 ms and tries again.
				if(busy_ == true) {
					handler_.sendMessageDelayed(Message.obtain(handler_, MSG_CREATE_TEXTURE), 500);
					break;
				}
				// 一番上のリストアイテムから順にチェックしテクスチャ未作成アイテムを見つける
				for(int i = 0; i < 8; i ++) {

					// テクスチャ作成
					final AbstractMsnItem item = currentListDrawer_.getItem(i);
					// Each pass starts at most one texture: the first of slots 0 to 7 that needs
					// one, then checks again after 100 ms; with none found it waits 300 ms.
					if(item != null && item.needToUpdateTexture()) {

						queueEvent(new Runnable() {
							public void run() {
								item.createTexture();
							}
						});

						// ドローイングスレッドのメソッド呼び出し予約(ディスパッチ予約メソッド)
						requestRender(); // 再描画

						handler_.sendMessageDelayed(Message.obtain(handler_, MSG_CREATE_TEXTURE), 100);
						return;
					}
				}

				// 今回はテクスチャ未作成アイテムを発見できなかった
				handler_.sendMessageDelayed(Message.obtain(handler_, MSG_CREATE_TEXTURE), 300);
				break;
			default:
				assert(false);
			}
		}
	};

	private static final int MSG_TAP = 1;				// タップ
	private static final int MSG_SCROLL_START = 2;	// スクロール開始
	private static final int MSG_SCROLL_END = 3;		// スクロール終了
	private static final int MSG_SCROLL_UPDATE = 4;	// スクロール中
	private static final int MSG_ADAPTER_CHANGED = 5;	// アダプタ変更
	private static final int MSG_CREATE_TEXTURE = 6;	// テクスチャ生成チェック

	private static final int SCROLL_UPDATE_INTERVAL = 250;
	private static final int SLIDE_DURATION = 1000;
	private static final float REDUCE_SCROLL_SPEED_FACTOR = 0.3f; // リスト表示の前後外側でのスクロールスピードの減速係数
	/**
	 * Multiplied by MsnPaint.getIntervalY() in onFlick to get the speed below which the list snaps
	 * to an item.
	 */
	private static final float ABSORB_MAX_VELOCITY_FACTOR = 0.8f;

	protected abstract void onCurrentAdapterChanged(MsnActivity.IMsnAdapter adapter);

	/**
	 * Called on the UI thread from setAdapter and on the GL thread while a scroller runs; the
	 * message brings the adapter callback onto the handler's thread.
	 */
	private void updateCurrentListDrawer() {
		ListDrawer listDrawer = renderer_.getSelectedListDrawer();
		if(currentListDrawer_ != listDrawer) {
			currentListDrawer_ = listDrawer;
			handler_.sendMessage(Message.obtain(handler_, MSG_ADAPTER_CHANGED, 0, 0));
		}
	}

	private ListDrawer getCurrentListDrawer() {
		return currentListDrawer_;
	}

	/**
	 * Runs on the UI thread every frame; the Scroller itself advances on the GL thread.
	 */
	private void processFrame() {

		// ドキュメント移動
		touchController_.processFrame();

		// スクロール
		if(scroller_ != null) {

			queueEvent(new Runnable() {

				public void run() {

					final Scroller scroller;
					synchronized(ListSurfaceView.this) {
						scroller = scroller_;
					}
					if(scroller != null) {

						scroller.computeScrollOffset();

						renderer_.setScrollX(scroller.getCurrX());

						updateCurrentListDrawer();

						// A finished scroller is cleared only if no newer swipe has replaced it in
						// the meantime.
						if(scroller.isFinished() == true) {
							synchronized(ListSurfaceView.this) {
								if(scroller_ == scroller) {
									scroller_ = null;
								}
							}
						}
						requestRender(); // 再描画
					}
				}
			});
			// ドローイングスレッドのメソッド呼び出し予約(ディスパッチ予約メソッド)
			requestRender(); // 再描画
		}
   }

	/**
	 * 左右にスライドしたかどうかを検出する
	 *
	 */
	private abstract class SlideChecker {

		abstract public void onSlide(boolean isLeft);

		/**
		 * tan 20° is about 0.364: a move of dx 100 and dy 40 lies above 20° and counts as
		 * vertical.
		 */
		private final float BOUNDARY_FACTOR = (float)Math.tan(Math.PI / 180 * 20);  // 角度を指定
		/**
		 * Scaled by screen density: at density 2 the tap margin is 60 px and the slide threshold
		 * 100 px.
		 */
		private final float CHECK_MARGIN_DISTANCE = 30 * Resources.getSystem().getDisplayMetrics().density; // タップと判定する余白
		private final float SLIDE_THRESHOLD = 50 * Resources.getSystem().getDisplayMetrics().density;       // スライドと判定する距離
		private static final int BOUNDARY_ANGLE = 20;

		private float startX_;
		private float startY_;
		/**
		 * Once a move is judged vertical, the gesture is ignored until the next ACTION_DOWN resets
		 * this flag.
		 */
		private boolean crossOver_ = false;

		/**
		 * タッチイベント受け取り
		 *
		 * @param event
		 */
		public void postTouchEvent(MotionEvent event) {

			// Other actions such as ACTION_CANCEL leave the starting point as it was.
			int action = event.getAction();

			// 指が押された場合の処理
			if(action == MotionEvent.ACTION_DOWN) {
				processDown(event);
			}
			// スライドしている場合
			else if(action == MotionEvent.ACTION_MOVE) {
				processMove(event);
			}
			// 指が離された場合の処理
			else if(action == MotionEvent.ACTION_UP) {
				processUp(event);
			}
		}

		/**
		 * 指が押された場合の処理
		 *
		 * @param event
		 */
		private void processDown(MotionEvent event) {
			setStartingPoint(event);
		}

		/**
		 * スライドしている場合の処理
		 *
		 * @param event
		 */
		private void processMove(MotionEvent event) {

			final float currentX = event.getX();
			final float currentY = event.getY();

			// 今回のX移動量
			final float deltaX = (currentX - startX_) >= 0 ? (currentX - startX_) : (startX_ - currentX);

			// 今回のY移動量
			final float deltaY = (currentY - startY_) >= 0 ? (currentY - startY_) : (startY_ - currentY);

			// 越え判定をしていない場合
			if(crossOver_ == false) {

				// タップと判定する余白内の場合は何もしない
				if(deltaX < CHECK_MARGIN_DISTANCE && deltaY < CHECK_MARGIN_DISTANCE) {
				}
				// 角度が越えた場合
				else if(deltaY > deltaX * BOUNDARY_FACTOR) {
					crossOver_ = true;
				}
				// 角度が越えていない場合の処理
				else {
					/*
					 * スライドがしきい値を越えた場合イベントを返す
					 * 基準点をリセット
					 */
					if(deltaX > SLIDE_THRESHOLD) {

						// A finger moving toward smaller X reports a left slide; resetting the
						// start lets one long drag fire a slide every SLIDE_THRESHOLD pixels.
						onSlide((currentX - startX_) >= 0 ? false : true);

						setStartingPoint(event);
					}
				}
			}
		}

		/**
		 * 指が離された場合の処理
		 *
		 * @param event
		 */
		private void processUp(MotionEvent event) {
		}

		/**
		 * 基準点をセットする
		 *
		 * @param event
		 */
		private void setStartingPoint(MotionEvent event) {
			startX_ = event.getX();
			startY_ = event.getY();
			crossOver_ = false;
		}
	}

}
