/*
 * Turns raw MotionEvents into tap, double-tap, long-press, pan and flick calls on one registered
 * IPlate. postTouchEvent queues copies of events, merging repeated actions, and processFrame must
 * be called once per frame: it takes at most one queued event, steps the State machine, and
 * advances the current state even when no event arrived. The usual path is NONE, then DOWN, then
 * DOWN_UP, PAN or DOWN_UP_DOWN. Every gesture ends in FLICK, which runs inertia and pulls the
 * document back toward the view edges until onScrollEnd, which releases the plate and returns to
 * NONE. Velocities are kept in px/msec.
 */
package com.talbeza.android.nflifebrowser.util;

import android.content.res.Resources;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * ジェスチャーの種類を判定するクラス。
 * このクラスは、onTouchEventの引数であるMotionEventを入力し、それに対する応答を、
 * IPlateに対して送信する。
 **/
public class TouchController {
	/**
	 * タッチ処理の状態。
	 */
	public enum State {
		/**
		 * NONE means no plate is held, and it is the only state in which isBusy returns false.
		 */
		NONE, DOWN, DOWN_UP, DOWN_UP_DOWN, PAN, FLICK
	};

	// タッチが動いた距離がこの閾値を超えたら移動させる(px)。
	private static final float MOVE_MARGIN_DISTANCE = 15
			* Resources.getSystem().getDisplayMetrics().density;

	// ダブルタップと判定するマージン(タップ点のX,Y差の絶対値の和)。
	private static final float DOUBLE_TAP_MARGIN_DISTANCE = 70
			* Resources.getSystem().getDisplayMetrics().density;

	// ロングプレスを判定する時間。
	private static final long PRESS_AND_HOLD_TIME = 2000;

	// タップを判定する時間
	private static final long TAP_TIMEOUT = 350;

	/**
	 * Once a move event arrives, the drawn pan position trails the touch and catches up with it
	 * over at most this many ms.
	 */
	private static final long PAN_MAX_DELAY_TIME = 100; // 単位はミリ秒

	// エッジでのフリック速度の上限(px/msec)
	private static final float FLICK_MAX_VELOCITY_AT_EDGE = 1 * Resources
			.getSystem().getDisplayMetrics().density;

	/**
	 * Smallest speed toward an edge during edge attraction, in px/msec; like the other pixel
	 * constants it is scaled by screen density.
	 */
	private static final float FLICK_MIN_VELOCITY_AT_EDGE = 0.02f
			* Resources.getSystem().getDisplayMetrics().density;

	// フリックを開始する最低速度(px/msec)
	private static final float FLICK_MIN_VELOCITY_AT_START = 0.06f * Resources
			.getSystem().getDisplayMetrics().density;

	/**
	 * タッチ操作の通知を受け取るプレート。
	 */
	public interface IPlate {
		/** 文書全体の大きさ(ズームを含めて)を求める */
		void getDocumentRect(RectF result);

		/** タップが実行された */
		void onTap(float documentX, float documentY);

		/** ダブルタップが実行された */
		void onDoubleTap(float documentX, float documentY);

		/** 画面スクロールの開始を伝える。x,y はスクロールの起点。 */
		void onScrollStart(float documentX, float documentY);

		/** 画面スクロールを行う。dx,dy はスクロールの変位。 x,y は移動後の座標。 */
		void onPan(float dx, float dy, float documentX, float documentY);

		/** 画面スクロール(フリック・スクロール・慣性スクロールを含む)の停止を伝える。 */
		void onScrollEnd();

		/** 画面のフリックを行う。dx,dy はフリックの変位。 */
		void onFlick(float dx, float dy);

		/** ロングプレスが実行された */
		void onLongPress(float documentX, float documentY);
	}

	/** フレームレートの加重平均を求める係数 */
	private static final float FPS_AVERAGE_FACTOR = 0.9f;

	/** 慣性スクロールを抑制する係数 */
	private static final float FLICK_BRAKE_FACTOR = 0.3f;

	/** 慣性スクロールを抑制する時間 */
	private static final long FLICK_BRAKE_INTERVAL = 500;

	/** エッジに近づくと速度を低くするのはこれ未満でのみ */
	private static final float NEAR_EDGE_DISTANCE = 80
			* Resources.getSystem().getDisplayMetrics().density;
	/** 速度を抑制する割合 */
	private static final float NEAR_EDGE_BRAKE_FACTOR = 0.66f;

	/**
	 * エッジへの吸い寄せの強さ(エッジからはみ出した距離に乗じる係数)。
	 */
	private static final float EDGE_ATTRACTION_FACTOR = 0.002f;

	/** 処理待ちのタッチイベント */
	private ArrayList<MotionEvent> motionEvents_ = new ArrayList<MotionEvent>();

	/** 文書全体。ピクセル単位での Viewport での座標 */
	private RectF documentRect_ = new RectF();
	/** 表示画面の大きさ。ピクセル単位での Viewport での座標 */
	private RectF viewRect_ = new RectF();
	/** このクラスが対象とする範囲 */
	private RectF eventRect_ = new RectF();

	/**
	 * 登録されたプレートたち。
	 */
	private ArrayList<IPlate> plates_ = new ArrayList<IPlate>();
	/**
	 * Plate that received the first ACTION_DOWN. It is set when leaving NONE and set to null again
	 * only when a flick ends.
	 */
	private IPlate targetPlate_;

	/** 状態遷移の状態 */
	private State state_ = State.NONE;

	/** 前回の画面スクロールの接触点 */
	private MotionEvent prevScrollEvent_;

	/**
	 * ダウンイベント。
	 */
	private MotionEvent downEvent_;

	/** 処理中のイベントの時刻・前回のイベントの時刻 */
	private long currentEventTime_;
	/**
	 * Event-time clock for the current and previous frames; their difference is the step used by
	 * pan interpolation, flick braking and the tap and long-press timeouts.
	 */
	private long prevEventTime_;

	/** フレームのレートを計測するための現在時刻・前回時刻。 */
	private long currentFrameTime_;
	/**
	 * Wall-clock times from Date. prevFrameTime_ is 0 until the second frame, which skips the
	 * average on the first frame.
	 */
	private long prevFrameTime_;

	/** 平均フレーム時間 */
	private float averageFrameTime_ = 33; // ミリ秒

	/** ミリ秒あたりの速度(px/msec) */
	private float velocityX_ = 0;
	/**
	 * Smoothed speed in px/msec. The pan state updates it, and it decays during FLICK.
	 */
	private float velocityY_ = 0;

	/** パンでディレイする時間 */
	private long panDelayTime_;

	/**
	 * Drawn pan position, which moves toward prevScrollEvent_ over panDelayTime_.
	 */
	private float panX_;
	private float panY_;

	public TouchController() {
	}

	/**
	 * Plates are kept in the order they are added; getPlateByXY returns the first one when the
	 * point lies inside eventRect_.
	 */
	public void addPlate(IPlate plate) {
		plates_.add(plate);
	}

	/**
	 * タッチ処理中か否かを返す。全体の動作状態を知るためにこれを呼びだす
	 * 
	 */
	public final boolean isBusy() {
		return getState() != State.NONE;
	}

	/**
	 * プレートの登録を解除する。プレートが消滅する時に、これを呼び出す。
	 */
	public void clear() {
		// targetPlate_ and the queued events are left as they are.
		plates_.clear();
		state_ = State.NONE;
	}

	/**
	 * タッチイベントをこのクラスに通知する。このクラスは、渡されたイベントの履歴は使用せず、最終のイベントのみを使用する。
	 * 
	 * @attention 同じActionが連続する場合、前回のイベントを取り消す。
	 */
	public void postTouchEvent(MotionEvent event) {
		// Lock on the queue shared with processFrame, so events may be posted from a different
		// thread than the one running frames.
		synchronized (motionEvents_) {
			int lastIndex = motionEvents_.size() - 1;
			if (motionEvents_.size() > 0) {
				MotionEvent last = motionEvents_.get(lastIndex);
				// Merges runs of the same action: MOVE, MOVE, MOVE posted between two frames
				// leaves only the last MOVE queued, so each frame sees the newest position.
				if (last.getAction() == event.getAction()) {
					motionEvents_.remove(lastIndex); // 連続する同じアクションは, 後のイベントで置き換える。
				}
			}
			// A copy is stored because the caller may reuse the event it passed in.
			motionEvents_.add(MotionEvent.obtain(event));
		}
	}

	public long getCurrentFrameStartTime() {
		return currentFrameTime_;
	}

	/**
	 * 溜まったタッチイベントを1つ処理する。フレーム毎に1度呼び出す。
	 * 
	 **/
	public void processFrame() {
		// The frame time is an exponential moving average. With an average of 33 ms and a 50 ms
		// frame, it becomes 33*0.9 + 50*0.1 = 34.7 ms.
		prevFrameTime_ = currentFrameTime_;
		currentFrameTime_ = new Date().getTime();
		if (prevFrameTime_ != 0) {
			averageFrameTime_ = averageFrameTime_
					* FPS_AVERAGE_FACTOR
					+ (float) (currentFrameTime_ - prevFrameTime_)
					* (1 - FPS_AVERAGE_FACTOR);
		}

		// prevEventTime_ always takes the last frame's event time, so currentEventTime_ -
		// prevEventTime_ is the step for this frame.
		prevEventTime_ = currentEventTime_;
		synchronized (motionEvents_) {
			if (motionEvents_.size() > 0) {
				// 最初の1つのタッチイベントのみ処理。
				MotionEvent event = motionEvents_.remove(0);

				// Clamped so event time never runs backwards; otherwise the steps used for braking
				// and interpolation could be negative.
				currentEventTime_ = Math.max(event.getEventTime(), prevEventTime_); // タイムスタンプが不正な可能性あり。
				assert currentEventTime_ >= prevEventTime_;
				// Actions other than DOWN, MOVE, UP and CANCEL are not consumed; the frame instead
				// advances the current state as if no event had come.
				if (!processEvent(event)) {
					processEvent();
				}
			} else {
				// Only with no event and a gesture in progress: the event clock advances by the
				// wall-clock frame interval, so tap, long-press and flick timing keep running
				// while the finger is still.
				if (getState() != State.NONE) {
					// イベントがなくても現在の状態の処理を進める。
					currentEventTime_ = prevEventTime_
							+ (currentFrameTime_ - prevFrameTime_);
					processEvent();
				}
			}
		}
	}

	/**
	 * スクロールを中断する。
	 * 
	 */
	public void abortScroll() {
		// Zero velocity means the resulting FLICK only pulls the document back to the edges.
		velocityX_ = velocityY_ = 0;

		switch (getState()) {
		case NONE:
			break;
		case FLICK:
			break;
		default:
			// From DOWN, DOWN_UP, DOWN_UP_DOWN or PAN this drops the gesture without firing tap or
			// long press.
			transStateToFlick();
			break;
		}
	}

	/**
	 * 描画が滑らかか調べるのに使用。
	 * 
	 */
	public float getAverageFPS() {
		// For example, an average frame time of 25 ms gives 40 FPS.
		return 1000 / averageFrameTime_;
	}

	/**
	 * 表示画面の範囲を設定する。
	 */
	public void setViewRect(float left, float top, float right, float bottom) {
		viewRect_.set(left, top, right, bottom);
	}

	/**
	 * このクラスで検出する対象とする範囲を設定する。
	 */
	public void setEventRect(float left, float top, float right, float bottom) {
		eventRect_.set(left, top, right, bottom);
	}

	/**
	 * 1秒あたりの速度(px/sec)を取得する。
	 * 
	 */
	public float getVelocityX() {
		// Internal velocity is px/msec, so 0.5 px/msec is returned as 500 px/sec.
		return velocityX_ * 1000;
	}

	public float getVelocityY() {
		return velocityY_ * 1000;
	}

	/**
	 * ============================================= private メソッドたち
	 * =============================================
	 */

	/**
	 * 現在の状態を返す。初期状態は NONE とする。
	 * 
	 */
	private State getState() {
		return state_;
	}

	/**
	 * 現在の状態に応じた処理を行う。
	 * イベントを消費するステートの状態に対しては、毎フレームこの関数が呼び出される必要がある。
	 * 
	 */
	private void processEvent() {
		// Time-driven step for states that act with no new event, such as timeouts in DOWN and
		// DOWN_UP, pan catch-up and flick inertia.
		switch (getState()) {
		case NONE:
			assert false;
			break;
		case DOWN:
			processDown();
			break;
		case DOWN_UP:
			processDownUp();
			break;
		case DOWN_UP_DOWN:
			processDownUpDown();
			break;
		case PAN:
			processPan(null);
			break;
		case FLICK:
			processFlick();
			break;
		default:
			assert false;
			break;
		}
	}

	/**
	 * Applies one event to the state machine and returns true if its action was DOWN, MOVE, UP or
	 * CANCEL.
	 */
	private boolean processEvent(MotionEvent event) {
		boolean result = true;

		// MOVE・DOWN・UP 以外のアクション(ACTION_POINTER_DOWNなど)は処理しない。

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			switch (getState()) {
			case NONE:
				break;
			case FLICK:
				processFlick();
				break;
			case DOWN:
				// The distance uses the Manhattan metric. With a margin of 15 px at density 1,
				// moving 10 px right and 6 px down (16 px) starts a pan, but 8 + 6 does not.
				float distance = getRoughDistance(event, downEvent_);
				if (distance >= MOVE_MARGIN_DISTANCE) {
					transStateToPan(event);
				} else {
					processDown();
				}
				break;
			case DOWN_UP:
				// A move after lifting, before the tap timeout, cancels the pending tap.
				transStateToFlick();
				break;
			case DOWN_UP_DOWN:
				float distance2nd = getRoughDistance(event, downEvent_);
				if (distance2nd >= MOVE_MARGIN_DISTANCE) {
					transStateToPan(event);
				} else {
					processDownUpDown();
				}
				break;
			case PAN:
				processPan(event);
				break;
			default:
				assert false;
				break;
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The plate is looked up for every DOWN but is used only when starting from NONE;
			// later DOWNs stay with targetPlate_.
			IPlate plate = getPlateByXY(event.getX(), event.getY());
			switch (getState()) {
			case NONE:
				if (plate != null) {
					transStateToDown(event, plate);
				}
				break;
			case FLICK:
				// Touching during inertia catches the document and starts a new pan from this
				// point, with the velocity reset.
				transStateToPan(event);
				break;
			case DOWN:
				transStateToDown(event);
				break;
			case PAN:
				// A DOWN while panning is treated like a MOVE to its position.
				processPan(event);
				break;
			case DOWN_UP:
				transStateToDownUpDown(event);
				break;
			case DOWN_UP_DOWN:
				transStateToDown(event);
				break;
			default:
				assert false;
				break;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			switch (getState()) {
			case NONE:
				break;
			case FLICK:
				processFlick(); // この中で onScrollEnd はトリガーされる
				break;
			case DOWN:
				// The tap is not sent yet; processDownUp waits for TAP_TIMEOUT so that a second
				// DOWN can make it a double tap.
				transState(State.DOWN_UP);
				break;
			case DOWN_UP:
				transStateToFlick();
				break;
			case PAN:
				transStateToFlick();
				break;
			case DOWN_UP_DOWN:
				// タップが移動していないことは ACTION_MOVE で確認済み
				targetPlate_.onDoubleTap(downEvent_.getX(), downEvent_.getY());
				transStateToFlick();
				break;
			default:
				assert false;
				break;
			}
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			// Every state other than NONE and FLICK ends in FLICK, so the plate still gets its
			// edge snap and onScrollEnd.
			switch (getState()) {
			case NONE:
				break;
			case FLICK:
				processFlick();
				break;
			default:
				transStateToFlick();
				break;
			}
		} else {
			result = false;
		}

		return result;
	}

	private void transStateToDown(MotionEvent event, IPlate plate) {
		// Only called from NONE, where no plate is held yet.
		assert targetPlate_ == null && plate != null;
		targetPlate_ = plate;
		transStateToDown(event);
	}

	/**
	 * DOWN に状態遷移を行う。
	 * 
	 * @attention この前に targetPlate_ が設定されていることと MotionEvent#ACTION_DOWN
	 *            であることを確認すること。
	 */
	private void transStateToDown(MotionEvent event) {
		assert targetPlate_ != null;
		assert event.getAction() == MotionEvent.ACTION_DOWN;
		// Stored so tap and long-press positions and timeouts refer to the first contact, and so
		// the move margin is measured from it.
		downEvent_ = event;
		velocityX_ = velocityY_ = 0;
		transState(State.DOWN);
	}

	private void transStateToPan(MotionEvent event) {
		assert targetPlate_ != null;
		// A DOWN during a flick becomes the pan origin itself. For a MOVE, the pan starts from the
		// original DOWN, so the distance already moved past the margin is also panned.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downEvent_ = event;
			velocityX_ = velocityY_ = 0;
			prevScrollEvent_ = event;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			prevScrollEvent_ = downEvent_;
		} else {
			assert false;
		}

		// With the drawn position equal to the origin, the first onPan delta covers only motion
		// after the origin.
		panX_ = prevScrollEvent_.getX();
		panY_ = prevScrollEvent_.getY();
		// onScrollStart receives the scroll origin before the first processPan calls onPan.
		transState(State.PAN);
		targetPlate_.onScrollStart(panX_, panY_);

		// For a MOVE this records its velocity and starts the catch-up. For a DOWN the delta is
		// zero, and the velocity term uses the 10 ms floor.
		processPan(event); // 最初にパンで初期化する。
	}

	/**
	 * PAN 時の処理を行う。移動イベントがあれば速度を更新し、遅延させながらパンを行う。
	 * @param nextEvent 新しいタッチイベント。無ければ null。
	 */
	private void processPan(MotionEvent nextEvent) {
		if (nextEvent != null) {
			// 速度はイベント間の速度の加重平均
			long dTime = nextEvent.getEventTime()
					- prevScrollEvent_.getEventTime();
			// A floor of 10 ms keeps events with equal or very close timestamps from producing
			// huge or infinite speeds.
			dTime = Math.max(10, dTime);
			float dx = (nextEvent.getX() - prevScrollEvent_.getX())
					/ dTime;
			float dy = (nextEvent.getY() - prevScrollEvent_.getY())
					/ dTime;
			// Weighted average with weight 0.3 on the newest sample. From 0 px/msec, a 20 px move
			// over 10 ms (2 px/msec) gives 0.6, then a second equal move gives 1.02.
			velocityX_ = velocityX_ * (1 - FLICK_BRAKE_FACTOR) + dx
					* FLICK_BRAKE_FACTOR;
			velocityY_ = velocityY_ * (1 - FLICK_BRAKE_FACTOR) + dy
					* FLICK_BRAKE_FACTOR;
			prevScrollEvent_ = nextEvent;
			// Each new touch restarts the catch-up window.
			panDelayTime_ = PAN_MAX_DELAY_TIME;
		}
		if (panDelayTime_ > 0) {
			// 平均速度で遅れて移動してくるので、若干表示が遅れる。
			long dTime = currentEventTime_ - prevEventTime_;
			float dx, dy;
			// Covers the share dTime/panDelayTime_ of the remaining gap. With a 100 ms window and
			// 33 ms frames, the first frame covers 33%, the next 33/67 of what is left, and so on,
			// until the window runs out.
			if (dTime < panDelayTime_) {
				dx = (prevScrollEvent_.getX() - panX_) * dTime
						/ panDelayTime_;
				dy = (prevScrollEvent_.getY() - panY_) * dTime
						/ panDelayTime_;
				panX_ += dx;
				panY_ += dy;
				panDelayTime_ -= dTime;
			} else {
				// Once the window has elapsed, it snaps exactly onto the last touch so no rounding
				// remainder is left.
				dx = prevScrollEvent_.getX() - panX_;
				dy = prevScrollEvent_.getY() - panY_;
				panX_ = prevScrollEvent_.getX();
				panY_ = prevScrollEvent_.getY();
				panDelayTime_ = 0;
			}
			// onPan is sent in every PAN frame while catching up, including frames with no new
			// event; after catching up, nothing is sent until the next move.
			targetPlate_.onPan(dx, dy, panX_, panY_);
		}
	}

	/**
	 * FLICK に状態遷移を行う。
	 */
	private void transStateToFlick() {
		assert targetPlate_ != null;
		// Each axis is checked on its own, so a mostly vertical flick can keep only its vertical
		// inertia.
		if (Math.abs(velocityX_) < FLICK_MIN_VELOCITY_AT_START) {
			velocityX_ = 0;
		}
		if (Math.abs(velocityY_) < FLICK_MIN_VELOCITY_AT_START) {
			velocityY_ = 0;
		}
		transState(State.FLICK);
	}

	private void processFlick() {
		// 終端に達していたら終端への吸い込みを追加する。
		targetPlate_.getDocumentRect(documentRect_);

		long moveTime = currentEventTime_ - prevEventTime_;
		// Frame-rate independent decay: speed falls to 30% per 500 ms. A 33 ms frame multiplies it
		// by about 0.92, and a 500 ms frame by exactly 0.3.
		float brake = (float) Math.pow(FLICK_BRAKE_FACTOR, moveTime
				/ (float) FLICK_BRAKE_INTERVAL);

		// 文書が表示範囲の端からはみ出している量。
		float edgeDx = 0;
		float edgeDy = 0;

		// Overhang is nonzero only when both edges of the document lie on the same side of the
		// view's edges. With view 0..100 and document 30..200, left is -30 and right is -100, so
		// edgeDx is 30, the smaller gap with its sign. A document wider than the view on both
		// sides, or one that fits inside it, gives 0.
		float left = (viewRect_.left - documentRect_.left);
		float right = (viewRect_.right - documentRect_.right);
		if (left < 0) {
			if (right < 0) {
				edgeDx = -Math.max(left, right);
			}
		} else {
			if (right > 0 && left > 0) {
				edgeDx = -Math.min(left, right);
			}
		}
		float up = viewRect_.top - documentRect_.top;
		float down = viewRect_.bottom - documentRect_.bottom;
		if (up < 0) {
			if (down < 0) {
				edgeDy = -Math.max(up, down);
			}
		} else {
			if (down > 0 && up > 0) {
				edgeDy = -Math.min(up, down);
			}
		}

		// フリックブレーキ速度を計算
		float newVelocityX = velocityX_ * brake;
		float newVelocityY = velocityY_ * brake;

		// 端からはみ出している場合は、端に吸い寄せられるように速度を加える。
		boolean existVelocityX = true, existVelocityY = true; // スクロール終了の判定フラグ(falseなら継続)
		float flickDx = 0;
		float flickDy = 0;
		if (edgeDx != 0) {
			// Pull toward the edge: a fixed minimum plus 0.002 per pixel of overhang. At density 1
			// and edgeDx 100, this adds 0.02 + 0.2 = 0.22 px/msec before the clamp to ±1 px/msec.
			newVelocityX += ((edgeDx > 0) ? FLICK_MIN_VELOCITY_AT_EDGE
					: -FLICK_MIN_VELOCITY_AT_EDGE)
					+ edgeDx * EDGE_ATTRACTION_FACTOR;
			if (newVelocityX >= FLICK_MAX_VELOCITY_AT_EDGE) {
				newVelocityX = FLICK_MAX_VELOCITY_AT_EDGE;
			} else {
				newVelocityX = Math.max(-FLICK_MAX_VELOCITY_AT_EDGE,
						newVelocityX);
			}

			// The step uses the average of the old and new speed over the frame (trapezoid rule).
			// For example, (0.5 + 0.3) * 33 / 2 = 13.2 px.
			flickDx = (velocityX_ + newVelocityX) * moveTime / 2;
			// The product is not positive once the step reaches or passes the overhang in its own
			// direction; the step is then cut to land exactly on the edge and the speed is
			// stopped.
			if (((edgeDx - flickDx) * edgeDx) <= 0) { // エッジに到達する
				flickDx = edgeDx;
				newVelocityX = 0;
			} else if (Math.abs(edgeDx) < NEAR_EDGE_DISTANCE) {
				newVelocityX *= NEAR_EDGE_BRAKE_FACTOR;
			}
		} else {
			flickDx = (velocityX_ + newVelocityX) * moveTime / 2;
			// Free inertia keeps running until its step would round to 0 px, for example 0.4 px.
			if (Math.round(flickDx) != 0)
				existVelocityX = false;
		}

		if (edgeDy != 0) {
			newVelocityY += ((edgeDy > 0) ? FLICK_MIN_VELOCITY_AT_EDGE
					: -FLICK_MIN_VELOCITY_AT_EDGE)
					+ edgeDy * EDGE_ATTRACTION_FACTOR;
			if (newVelocityY >= FLICK_MAX_VELOCITY_AT_EDGE) {
				newVelocityY = FLICK_MAX_VELOCITY_AT_EDGE;
			} else {
				newVelocityY = Math.max(-FLICK_MAX_VELOCITY_AT_EDGE,
						newVelocityY);
			}

			flickDy = (velocityY_ + newVelocityY) * moveTime / 2;
			if (((edgeDy - flickDy) * edgeDy) <= 0) { // エッジに到達する
				flickDy = edgeDy;
				newVelocityY = 0;
			} else if (Math.abs(edgeDy) < NEAR_EDGE_DISTANCE) {
				newVelocityY *= NEAR_EDGE_BRAKE_FACTOR;
			}
		} else {
			flickDy = (velocityY_ + newVelocityY) * moveTime / 2;
			if (Math.round(flickDy) != 0)
				existVelocityY = false;
		}

		// A single onFlick call with both axes is sent on every FLICK frame, even when both deltas
		// are zero.
		targetPlate_.onFlick(flickDx, flickDy);

		// The document rect is fetched again after the plate has moved, so the end test uses the
		// new position.
		velocityX_ = newVelocityX;
		velocityY_ = newVelocityY;

		// 移動後の文書の範囲を再取得
		targetPlate_.getDocumentRect(documentRect_);

		// スクロールの終了判定
		if ((documentRect_.left - viewRect_.left)
				* (documentRect_.right - viewRect_.right) > 0) {
			existVelocityX = false;
		}
		if ((documentRect_.top - viewRect_.top)
				* (documentRect_.bottom - viewRect_.bottom) > 0) {
			existVelocityY = false;
		}

		// 画像の移動位置調整が全て終了していたらスクロールを終了させる。
		if (existVelocityX && existVelocityY) {
			// The plate is released and the state returns to NONE, so the next DOWN takes a plate
			// again through getPlateByXY.
			targetPlate_.onScrollEnd();
			targetPlate_ = null;
			transState(State.NONE);
		}
	}

	/**
	 * DOWN_UP_DOWN に状態遷移を行う。
	 * 
	 * @attention この前に MotionEvent#ACTION_DOWN であることとDOWN_UPであることを確認すること。
	 */
	private void transStateToDownUpDown(MotionEvent event) {
		assert state_ == State.DOWN_UP;
		assert event.getAction() == MotionEvent.ACTION_DOWN;
		// A second touch farther than the double-tap margin from the first ends the gesture
		// without any tap.
		if (getRoughDistance(event, downEvent_) < DOUBLE_TAP_MARGIN_DISTANCE) {
			transState(State.DOWN_UP_DOWN);
		} else {
			transStateToFlick();
		}
	}

	private void processDown() {
		assert state_ == State.DOWN;
		// Measured from the first DOWN, so long press fires 2000 ms after contact, however many
		// frames passed without events.
		long eventTime = currentEventTime_ - downEvent_.getEventTime();
		if (eventTime >= PRESS_AND_HOLD_TIME) {
			targetPlate_.onLongPress(downEvent_.getX(), downEvent_.getY());
			transStateToFlick();
		}
	}

	private void processDownUp() {
		assert state_ == State.DOWN_UP;
		// Despite the name, this is elapsed milliseconds since the DOWN, not a frame count. A tap
		// therefore fires 350 ms after the first DOWN, and lifting late leaves less waiting time.
		long numDelayFrames = currentEventTime_ - downEvent_.getEventTime();
		if (numDelayFrames >= TAP_TIMEOUT) {
			targetPlate_.onTap(downEvent_.getX(), downEvent_.getY());
			transStateToFlick();
		}
	}

	private void processDownUpDown() {
		assert state_ == State.DOWN_UP_DOWN;
		// Holding the second touch of a double tap still may turn into a long press instead.
		long eventTime = currentEventTime_ - downEvent_.getEventTime();
		if (eventTime >= PRESS_AND_HOLD_TIME) {
			targetPlate_.onLongPress(downEvent_.getX(), downEvent_.getY());
			transStateToFlick();
		}
	}

	/**
	 * すべての状態遷移はここで行う。
	 * 
	 * @param nextState
	 *            次の状態を渡す
	 */
	private void transState(State nextState) {
		// No side effects; callers must set downEvent_, the velocities and targetPlate_ before
		// switching.
		state_ = nextState;
	}

	/**
	 * 2つのイベントの位置のおおよその距離(X,Y差の絶対値の和)を返す。
	 * 
	 */
	private float getRoughDistance(MotionEvent event1, MotionEvent event2) {
		// Manhattan distance: moving 3 px and 4 px gives 7, not 5.
		float dx = Math.abs(event1.getX() - event2.getX());
		float dy = Math.abs(event1.getY() - event2.getY());
		return dx + dy;
	}

	/**
	 * 与えられた座標が eventRect_ に含まれていれば、最初のプレートを返す。
	 * 含まれない場合は null を返す。
	 */
	IPlate getPlateByXY(float x, float y) {
		IPlate plate = null;
		Iterator<IPlate> iter = plates_.iterator();
		while (iter.hasNext()) {
			plate = iter.next();
			// The test uses eventRect_ alone, so when it holds, the first registered plate is
			// returned.
			if (eventRect_.contains(x, y)) {
				return plate;
			}
		}
		return null;
	}
}
