/*
 * Tilts a wrapped browser view so that it lies along the screen diagonal, driven by the
 * orientation and accelerometer sensors. Sensor readings are smoothed into pitch, roll and a
 * gravity-free acceleration size, and the judge methods pick a target angle of 0, ±90 or
 * ±diagonalDegrees_. rotate() then locks or frees the activity orientation and plays a
 * translate-plus-rotate animation. While tilted, touches are mapped back into the unrotated view,
 * and drags past a scroll edge shift eventConvertView_ by padding that animates back to zero on
 * release. Geometry and sensor registration wait until the status bar height is nonzero, and
 * onResume/onPause start and stop them again.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talbeza.android.nflifebrowser.browser.AbstractBrowserWindow;
import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.Log;
import com.talbeza.android.nflifebrowser.util.ViewUtil;

import java.util.List;

class DiagonalLayout extends FrameLayout implements SensorEventListener {

    private static final String LOGTAG = "nfb";

    /** 回転アニメーション時間 */
    private static final int ANIME_DURATION = 300;

    /* 角度に関する定数 *************************************************************************************************/
    /** 高加速度下での判定に用いるマージン角度 */
    private static final double MARGIN_ANGLE = 5.0;

    /** 遷移判定用sin閾値  ※端末の傾きがどれ位からに反応するかを決定する閾値 */
    private static final double SIN_ROLL_INSIDE_THRESHOLD = 0.3; // 約17度
    private static final double SIN_ROLL_OUTSIDE_THRESHOLD = 0.825; // 約56度

    /** 遷移判定用sin閾値に対応する角度 */
    private static final double SIN_ROLL_INSIDE_ANGLE = Math.toDegrees(Math.asin(SIN_ROLL_INSIDE_THRESHOLD));
    /**
     * asin(0.3) is about 17.5 degrees and asin(0.825) is about 55.6 degrees; the margin thresholds
     * below are built from these angles.
     */
    private static final double SIN_ROLL_OUTSIDE_ANGLE = Math.toDegrees(Math.asin(SIN_ROLL_OUTSIDE_THRESHOLD));

    /** 高加速度下での遷移判定用sin閾値 */
    private static final double SIN_ROLL_INSIDE_INTERIOR_THRESHOLD = Math.sin(Math.toRadians(SIN_ROLL_INSIDE_ANGLE + MARGIN_ANGLE));
    /**
     * Each threshold moves its base angle by MARGIN_ANGLE: inside interior is sin(22.5°)≈0.382 and
     * inside exterior sin(12.5°)≈0.216. Roll sines between an interior and an exterior value count
     * only when scalarLowAcceleration_ exceeds its threshold.
     */
    private static final double SIN_ROLL_INSIDE_EXTERIOR_THRESHOLD = Math.sin(Math.toRadians(SIN_ROLL_INSIDE_ANGLE - MARGIN_ANGLE));
    /**
     * Outside interior is sin(50.6°)≈0.773 and outside exterior sin(60.6°)≈0.871, so the outer
     * band for the diagonal judgements runs from 0.773 to 0.871.
     */
    private static final double SIN_ROLL_OUTSIDE_INTERIOR_THRESHOLD = Math.sin(Math.toRadians(SIN_ROLL_OUTSIDE_ANGLE - MARGIN_ANGLE));
    private static final double SIN_ROLL_OUTSIDE_EXTERIOR_THRESHOLD = Math.sin(Math.toRadians(SIN_ROLL_OUTSIDE_ANGLE + MARGIN_ANGLE));

    /** Pitch通常時遷移判定閾値 */
    private static final float MIN_PITCH_NORMAL = -110.0F;
    private static final float MAX_PITCH_NORMAL = -30.0F;

    /** Pitch高加速度下での遷移判定閾値 */
    private static final float MIN_PITCH_NORMAL_EXTERIOR = -115.0F;
    private static final float MAX_PITCH_NORMAL_EXTERIOR = -25.0F;
    /**
     * Pitch in [-105, -35] allows portrait at any acceleration; the slices (-115, -105) and (-35,
     * -25) allow it only under high acceleration.
     */
    private static final float MIN_PITCH_NORMAL_INTERIOR = -105.0F;
    private static final float MAX_PITCH_NORMAL_INTERIOR = -35.0F;

    /** 斜め表示時のPitch閾値 */
    private static final float MIN_PITCH_DIAGONAL = -45.0F;
    /**
     * Both diagonal directions need the smoothed pitch strictly between -45 and -15 degrees.
     */
    private static final float MAX_PITCH_DIAGONAL = -15.0F;

    /** 画面縦横の遷移時、Pitchでも判定を行う **/
    private static final float MIN_PITCH_CONFINEMENT_LANDSCAPE = 10.0F;
    /**
     * Landscape is considered only when the absolute pitch is under 10 or over 170 degrees.
     */
    private static final float MAX_PITCH_CONFINEMENT_LANDSCAPE = 170.0F;

    /** Portrait判定のRoll閾値 */
    private static final double SIN_ROLL_CONFINEMENT_PORTRAIT = 0.2;

    /** 高加速度判定閾値  (m/s^2) */
    private static final float ACCELERATION_THRESHOLD_NORMAL = 0.7F;
    private static final float ACCELERATION_THRESHOLD_DIAGONAL = 0.7F;

    /** Android バージョン */
    private static final int ANDROID_VERSION = Build.VERSION.SDK_INT;

    private BrowserActivity browserActivity_;
    /**
     * Reposts itself through handler_ on every run until the status bar height is nonzero, then
     * computes the geometry and registers the sensors. onPause removes it if geometry is still
     * missing, and onResume posts it again.
     */
    private Runnable prepareDiagonalParameters_ = new Runnable() {
        @Override
        public void run() {
            if (ViewUtil.getStatusBarHeightTotal(DiagonalLayout.this) == 0) {
                handler_.post(this);
            } else {
                prepareDiagonalParameters();
                registerSensorListener();
            }
        }
    };

    /** ローパスフィルタ後のPitch/Roll */
    private float averagePitch_ = 0.0F;
    /**
     * Updated on every orientation event, even while isPreferentialProcessRunning() holds, so the
     * averages stay current when angle decisions resume.
     */
    private float averageRoll_ = 0.0F;

    /** 加速度関連 */
    private float lowAccelerationX_ = 0.0F;
    private float lowAccelerationY_ = 0.0F;
    private float lowAccelerationZ_ = 0.0F;
    /**
     * Size of the smoothed acceleration vector minus gravity; values above 0.7 widen every
     * judgement into its margin band.
     */
    private float scalarLowAcceleration_ = 0.0F;

    /** フレーム傾き度 */
    private double currentDegrees_ = 0.0;
    private double pivotX_ = 0.0;
    private double pivotY_ = 0.0;
    private double translateX_ = 0.0;
    private double translateY_ = 0.0;
    /**
     * Length of the content rectangle's diagonal; used as the tilted view's width and to cap
     * horizontal padding at half its value.
     */
    private double diagonalWidth_ = 0.0;
    private double diagonalHeight_ = 0.0;
    private double diagonalDegrees_;
    private int deviceNaturalOrientation_; // 端末の縦持ち本来の向き

    /** 斜め表示時にタッチで挿入する幅調整用スペース */
    private float firstEventX_ = 0.0F;
    private float firstEventY_ = 0.0F;
    private float previousEventX_ = 0.0F;
    private float previousEventY_ = 0.0F;
    private float fixedEventX_ = 0.0F;
    /**
     * firstEvent* is where a drag began or where space last returned to zero, for the touch-slop
     * test. previousEvent* is the last move point, for padding deltas. fixedEvent* is where space
     * began, reported to the content so it stops scrolling.
     */
    private float fixedEventY_ = 0.0F;

    /**
     * Guards against double registration; onSensorChanged also ignores events while it is false.
     */
    private boolean isRegisteredSensorListener_ = false;
    private BrowserFrameLayout eventConvertView_;
    private LinearLayout diagonalProgressBar_;
    private View diagonalView_;
    private Handler handler_;
    private SensorManager sensorManager_;
    private int touchSlop_;

    /**
     * タッチイベント時にスペース幅を調整する垂直方向の状態定義
     */
    private enum VerticalSpaceState {
        /**
         * Both space state enums start DORMANT and are reset there by removeSpace() and whenever
         * the padding crosses back through zero.
         */
        DORMANT, // 非アクティブ (default)
        TOP,     // 上から
        BOTTOM,  // 下から
    }

    /**
     * タッチイベント時にスペース幅を調整する水平方向の状態定義
     */
    private enum HorizontalSpaceState {
        DORMANT, // 非アクティブ (default)
        LEFT,    // 左から
        RIGHT,   // 右から
    }

    private VerticalSpaceState verticalSpaceState_ = VerticalSpaceState.DORMANT; // 初期状態は非アクティブにする
    private HorizontalSpaceState horizontalSpaceState_ = HorizontalSpaceState.DORMANT; // 初期状態は非アクティブにする

    public DiagonalLayout(BrowserActivity browserActivity, View diagonalView, BrowserFrameLayout eventConvertView) {
        super(browserActivity);

        this.browserActivity_ = browserActivity;
        this.diagonalView_ = diagonalView;
        this.eventConvertView_ = eventConvertView;
        this.handler_ = new Handler();

        // The progress bar is kept as a hidden child until showProgressBar() is called.
        diagonalProgressBar_ = (LinearLayout) browserActivity.getLayoutInflater().inflate(R.layout.diagonal_progressbar, null);
        addView(diagonalProgressBar_);
        diagonalProgressBar_.setVisibility(View.GONE);

        sensorManager_ = (SensorManager) browserActivity.getSystemService(Context.SENSOR_SERVICE);
        touchSlop_ = ViewConfiguration.get(browserActivity_).getScaledTouchSlop();
        diagonalDegrees_ = Double.NaN;  // prepareDiagonalParameters()が呼ばれるまでは未確定
        // Geometry is prepared asynchronously because the status bar height is not yet known
        // during construction.
        handler_.post(prepareDiagonalParameters_);
    }

    /**
     * センサの登録を解除し、回転を元に戻す
     */
    public void destroy() {
        unregisterSensorListener();
        // Animates back to 0 degrees; when the view is already at 0, rotate() returns at once.
        rotate(currentDegrees_, 0.0);
   }

    public void showProgressBar() {
        diagonalProgressBar_.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        diagonalProgressBar_.setVisibility(View.GONE);
    }

    /**
     * While diagonalDegrees_ is NaN this is always false, since NaN never compares equal.
     */
    public boolean isDiagonal() {
        return currentDegrees_ == diagonalDegrees_ || currentDegrees_ == -diagonalDegrees_;
    }

    /**
     * Only records the angle, without animation; orientations other than landscape and portrait
     * leave it unchanged.
     */
    public void notifyOrientationChanged(int orientation) {
        switch (orientation) {
        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            currentDegrees_ = 90.0;
            break;
        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
            currentDegrees_ = 0.0;
            break;
        default:
            break;
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void onProgressChanged(int progress) {
        View progressbarHolder = diagonalProgressBar_.findViewById(R.id.progressbar_holder);
        int holderWidth = progressbarHolder.getWidth();
        View progressbar = diagonalProgressBar_.findViewById(R.id.progressbar);
        ViewGroup.LayoutParams params = progressbar.getLayoutParams();
        // Width is holder width times progress over 100, so a holder of 480 at progress 25 gives
        // 120. A progress of 100 or out of range gives 0, which hides the bar.
        if (progress >= 0 && progress < 100) {
            params.width = holderWidth * progress / 100;
        } else {
            params.width = 0;
        }
        progressbar.setLayoutParams(params);
    }

    public void onResume() {
        Log.v(LOGTAG, getClass().getSimpleName() + "#onResume");
        if (!Double.isNaN(diagonalDegrees_)) {
            registerSensorListener();
        } else {
            // getStatusBarHeightTotal()が正常値を返した時点でprepareDiagonalParameters()を呼ぶ
            handler_.post(prepareDiagonalParameters_);
        }
    }

    public void onPause() {
        Log.v(LOGTAG, getClass().getSimpleName() + "#onPause");
        if (!Double.isNaN(diagonalDegrees_)) {
            unregisterSensorListener();
        } else {
            handler_.removeCallbacks(prepareDiagonalParameters_);
        }
    }

    /**
     * Events arriving after unregistration, or while no BrowserWindow is shown, are dropped.
     */
    public void onSensorChanged(SensorEvent event) {
        if (!isRegisteredSensorListener_) {
            return;
        }
        if(getBrowserWindow() == null ){
            return ;
        }
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            // 以下、ローパスフィルタ(移動平均)処理
            final float PITCH_ROLL_HISTORY_WEIGHT = 0.6F; // 過去の平均値の影響度
            float pitch = 0.0F;
            float roll = 0.0F;

            // On devices whose natural orientation is landscape, the sensor axes are swapped and
            // the roll is negated, so pitch and roll mean the same thing as on portrait-natural
            // devices.
            if (deviceNaturalOrientation_ == Configuration.ORIENTATION_LANDSCAPE) {
                pitch = event.values[2];
                roll = -event.values[1];
            } else {
                // 縦持ちが本来の向きの端末
                pitch = event.values[1];
                roll = event.values[2];
            }
            // Keeps 60% of the old average: an old pitch of 0 and a sample of -60 give -24.
            averagePitch_ = averagePitch_ * PITCH_ROLL_HISTORY_WEIGHT + (1.0F - PITCH_ROLL_HISTORY_WEIGHT) * pitch;
            averageRoll_ = averageRoll_ * PITCH_ROLL_HISTORY_WEIGHT + (1.0F - PITCH_ROLL_HISTORY_WEIGHT) * roll;
        }

        // 縦横変換処理が走っている時にセンサ状態による角度判定をしないため、if文で行う
        if (!isPreferentialProcessRunning()) {
            switch (event.sensor.getType()) {
            // 加速度センサ
            case Sensor.TYPE_ACCELEROMETER : {
                final float FILTER_STRENGTH = 0.3F; // 直近センサ状態の影響度
                // Each axis keeps 70% of its history. The magnitude then has gravity subtracted,
                // so a filtered vector of (0, 0, 10.5) gives |10.5 - 9.81| ≈ 0.69, just below the
                // 0.7 threshold.
                lowAccelerationX_ = event.values[0] * FILTER_STRENGTH + lowAccelerationX_ * (1.0F - FILTER_STRENGTH);
                lowAccelerationY_ = event.values[1] * FILTER_STRENGTH + lowAccelerationY_ * (1.0F - FILTER_STRENGTH);
                lowAccelerationZ_ = event.values[2] * FILTER_STRENGTH + lowAccelerationZ_ * (1.0F - FILTER_STRENGTH);

                // スカラー量に変換(3次元的な大きさ)
                scalarLowAcceleration_ = (float)Math.sqrt(Math.pow(lowAccelerationX_, 2) + Math.pow(lowAccelerationY_, 2) + Math.pow(lowAccelerationZ_, 2));
                // 重力加速度成分を除去
                scalarLowAcceleration_ = Math.abs(scalarLowAcceleration_ - SensorManager.GRAVITY_EARTH);

                break;
            }
            // 方向センサ
            case Sensor.TYPE_ORIENTATION: {
                // 縦横どっちに傾けたか判定。
                // NOTE:縦→横や横→更に90度回転（横→逆縦、縦→逆横）する角度閾値の幅が大きい場合には要SIN_ROLL_*_THRESHOLDの閾値変更

                double roll = Math.sin(Math.toRadians(averageRoll_));

                // From diagonal, portrait is tested first, then landscape, then a swap between the
                // two diagonals. From an upright or landscape state, only a diagonal can be chosen
                // here, and only with pitch inside (-45, -15). Roll is compared as its sine.
                if (isDiagonal()) {
                    double degrees = currentDegrees_;
                    if (judgeToPortrait(roll)) {
                        degrees = 0;
                    } else if (judgeToLandscape(roll)) {
                        // On API level 7, a negative roll from the minus diagonal does not lead to
                        // -90, so that device stays tilted until another rule applies.
                        if ((roll < 0.0) && (!isEclairVersion() || degrees != -diagonalDegrees_)) {
                            degrees = -90.0;
                        } else if (roll > 0.0) {
                            degrees = 90.0;
                        }
                    } else if(!isEclairVersion() && MIN_PITCH_DIAGONAL < averagePitch_ && averagePitch_ < MAX_PITCH_DIAGONAL){
                        // 斜め(+)と斜め(-)の間の遷移をPitchでも判定
                        if (currentDegrees_ == diagonalDegrees_ && judgeToDiagonalMinus(roll)) {
                            degrees = -diagonalDegrees_;
                        } else if (currentDegrees_ == -diagonalDegrees_ && judgeToDiagonalPlus(roll)) {
                            degrees = diagonalDegrees_;
                        }
                    }
                    rotate(currentDegrees_, degrees); // 変更なければ変化なし
                } else {
                    double degrees = currentDegrees_;
                    if(MIN_PITCH_DIAGONAL < averagePitch_ && averagePitch_ < MAX_PITCH_DIAGONAL){
                        // The minus diagonal is tested first and is never chosen on API level 7,
                        // so there a negative roll cannot tilt the view.
                        if (!isEclairVersion() && judgeToDiagonalMinus(roll)) {
                            degrees = -diagonalDegrees_;
                        } else if (judgeToDiagonalPlus(roll)) {
                            degrees = diagonalDegrees_;
                        }
                    }
                    rotate(currentDegrees_, degrees); // 変更なければ変化なし
                }
                break;
            }
            default :
                break;
            }
        }
    }

    /**
     * Returning false when not diagonal leaves touch handling to the normal view path. Otherwise
     * coordinates are mapped into the unrotated view, and the event goes straight to the content
     * view.
     */
    public boolean onTouchEvent(MotionEvent event) {

        if (!isDiagonal()) {
            return false;
        }
        float oldX = event.getX();
        float oldY = event.getY();
        double newX = toSlantX(oldX, oldY);
        double newY = toSlantY(oldX, oldY);
        event.setLocation((float)newX, (float)newY);
        // insertSpace may move the event location again. Once both vertical and horizontal space
        // are active, the event is consumed and never forwarded.
        insertSpace(event);
        // 上下・左右ともにスペース挿入中はイベントを消費する
        if ((verticalSpaceState_ != VerticalSpaceState.DORMANT) && (horizontalSpaceState_ != HorizontalSpaceState.DORMANT)) {
            return true; // stop touch event.
        } else {
            return eventConvertView_.getContent().onTouchEvent(event);
        }
    }

    /**
     * 表示中のBrowserViewからBrowserWindowを取得する
     **/
    private AbstractBrowserWindow getBrowserWindow() {
        AbstractBrowserWindow bw = null;
        if (eventConvertView_ != null) {
            View view = eventConvertView_.getContent();
            if (view != null) {
                if (view instanceof BrowserView) {
                    bw = ((BrowserView)view).getBrowserWindow();
                }
            }
        }
        return bw;
    }

    /**
     * Space opens only on ACTION_MOVE, when the drag moves away from a scroll edge the content has
     * already reached and the total drag from firstEvent exceeds touchSlop_. Up or cancel animates
     * the space away.
     */
    private void insertSpace(MotionEvent event) {
        AbstractBrowserWindow browserWindow = getBrowserWindow();
        if(browserWindow == null){
            return ;
        }
        float currentEventX = event.getX();
        float currentEventY = event.getY();

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            firstEventX_ = currentEventX;
            firstEventY_ = currentEventY;
            previousEventX_ = currentEventX;
            previousEventY_ = currentEventY;
            break;
        case MotionEvent.ACTION_MOVE:
            int vRange = browserWindow.getVerticalScrollRange();
            int vExtent = browserWindow.getVerticalScrollExtent();
            int vOffset = browserWindow.getVerticalScrollOffset();

            // 上下方向の挙動
            if (verticalSpaceState_ == VerticalSpaceState.DORMANT) {
                // Moving down (y growing) while scrolled to the top starts TOP space. Any other
                // move, including an unchanged y, is tested for BOTTOM, where range <= extent +
                // offset means the content is at its end.
                if (previousEventY_ < currentEventY) {
                    if (vOffset == 0) {
                        if (currentEventY - firstEventY_ > touchSlop_) {
                            verticalSpaceState_ = VerticalSpaceState.TOP;
                            fixedEventY_ = currentEventY;
                        }
                    }
                } else {
                    if (vRange <= vExtent + vOffset) {
                        if (firstEventY_ - currentEventY > touchSlop_) {
                            verticalSpaceState_ = VerticalSpaceState.BOTTOM;
                            fixedEventY_ = currentEventY;
                        }
                    }
                }
            }
            // Runs even while DORMANT; in that state the switch inside does nothing.
            insertVerticalSpace(currentEventX, currentEventY);
            
            // 左右方向の挙動
            int hRange = browserWindow.getHorizontalScrollRange();
            int hExtent = browserWindow.getHorizontalScrollExtent();
            int hOffset = browserWindow.getHorizontalScrollOffset();

            if (horizontalSpaceState_ == HorizontalSpaceState.DORMANT) {
                if (previousEventX_ < currentEventX) {
                    if (hOffset == 0) {
                        if (currentEventX - firstEventX_ > touchSlop_) {
                            horizontalSpaceState_ = HorizontalSpaceState.LEFT;
                            fixedEventX_ = currentEventX;
                        }
                    }
                } else {
                    if (hRange <= hExtent + hOffset) {
                        if (firstEventX_ - currentEventX > touchSlop_) {
                            horizontalSpaceState_ = HorizontalSpaceState.RIGHT;
                            fixedEventX_ = currentEventX;
                        }
                    }
                }
            }
            // previousEvent* must be updated only after both insert calls, because each call takes
            // its padding delta from the previous point.
            insertHorizontalSpace(currentEventX, currentEventY);
            
            // 直前のタッチ座標を更新する
			previousEventX_ = currentEventX;
            previousEventY_ = currentEventY;
            // スペースの変更を反映するため再描画する
            diagonalView_.invalidate();

            // Pinning the coordinate where space began keeps the content from scrolling while the
            // padding absorbs the drag. When both axes pin, the event is consumed in onTouchEvent,
            // so the overwritten y never reaches the content.
            if (verticalSpaceState_ != VerticalSpaceState.DORMANT) {
                event.setLocation(currentEventX, fixedEventY_);
            }

            if (horizontalSpaceState_ != HorizontalSpaceState.DORMANT) {
                event.setLocation(fixedEventX_, currentEventY);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            removeSpace();
            break;
        default:
            break;
        }
	}
	
	/**
	 * タッチ時の上下スクロール状態に応じてスペース処理を行う
	 * @param currentEventX
	 * @param currentEventY
	 */
	private void insertVerticalSpace(float currentEventX, float currentEventY) {
        // Padding grows by the y movement since the last event. TOP clamps to [0,
        // diagonalHeight_/2] and BOTTOM to [-diagonalHeight_/2, 0]. For example, a padding of 10
        // plus a move of 15 gives 25, capped at 500 for a diagonalHeight_ of 1000.
        int paddingTop = eventConvertView_.getPaddingTop() + (int)(currentEventY - previousEventY_);
        int paddingLeft = eventConvertView_.getPaddingLeft();
        // タッチに合わせて最新のトップ用スペースマージンをセット
        switch (verticalSpaceState_) {
        case TOP:
            if (paddingTop < 0) {
                // Crossing below zero closes the space and restarts the slop measurement from the
                // current point, so the content scrolls normally again.
                verticalSpaceState_ = VerticalSpaceState.DORMANT;
                firstEventY_ = currentEventY;
                paddingTop = 0;
            } else if (diagonalHeight_ / 2.0 < paddingTop) {
                paddingTop = (int)diagonalHeight_ / 2;
            }
            // Negated right and bottom padding shift the content rather than shrink it.
            eventConvertView_.setPadding(paddingLeft, paddingTop, -paddingLeft, -paddingTop);
            break;
        case BOTTOM:
            if (0 < paddingTop) {
                verticalSpaceState_ = VerticalSpaceState.DORMANT;
                firstEventY_ = currentEventY;
                paddingTop = 0;
            } else if (paddingTop < -diagonalHeight_ / 2.0) {
                // The cast comes before the division, so the cap is an integer half of the
                // diagonal height.
                paddingTop = -(int)diagonalHeight_/ 2;
            }
            eventConvertView_.setPadding(paddingLeft, paddingTop, -paddingLeft, -paddingTop);
            break;
        default:
            break;
        }
	}
	
    /**
     * タッチ時の左右スクロール状態に応じてスペース処理を行う
     * @param currentEventX
     * @param currentEventY
     */
    private void insertHorizontalSpace(float currentEventX, float currentEventY) {
        // Mirrors insertVerticalSpace on the x axis, with diagonalWidth_/2 as the limit. The top
        // padding is read back so vertical space set earlier in the same move is kept.
        int paddingTop = eventConvertView_.getPaddingTop();
        int paddingLeft = eventConvertView_.getPaddingLeft() + (int)(currentEventX - previousEventX_);
        // タッチに合わせて左右用スペースマージンをセット
        switch (horizontalSpaceState_) {
        case LEFT:
            if (paddingLeft < 0) {
                horizontalSpaceState_ = HorizontalSpaceState.DORMANT;
                firstEventX_ = currentEventX;
                paddingLeft = 0;
            } else if (diagonalWidth_ / 2.0 < paddingLeft) {
                paddingLeft = (int)diagonalWidth_ / 2;
            }
            eventConvertView_.setPadding(paddingLeft, paddingTop, -paddingLeft, -paddingTop);
            break;
        case RIGHT:
            if (0 < paddingLeft) {
                horizontalSpaceState_ = HorizontalSpaceState.DORMANT;
                firstEventX_ = currentEventX;
                paddingLeft = 0;
            } else if (paddingLeft < -diagonalWidth_ / 2.0) {
                paddingLeft = -(int)diagonalWidth_/ 2;
            }
            eventConvertView_.setPadding(paddingLeft, paddingTop, -paddingLeft, -paddingTop);
            break;
        default:
            break;
        }
    }

    /**
     * While this is true, sensor data is still smoothed but no rotation is decided. The
     * fixed-orientation test is skipped while diagonal, since rotate() itself requests portrait
     * then.
     */
    private boolean isPreferentialProcessRunning() {
        return ((browserActivity_.getNavigationBarDialog() != null && browserActivity_.getNavigationBarDialog().isShowing())
                || browserActivity_.isCheckMode()
                || browserActivity_.isScrapMode()
                || browserActivity_.isLoadingMode()
                || (!isDiagonal() && ActivityUtil.isOrientationSpecified(browserActivity_)));
    }

    /**
     * 縦表示へ遷移しようか
     */
    private boolean judgeToPortrait(double roll) {
        // The roll sine must be under 0.2 (about 11.5 degrees) in magnitude. Pitch in [-105, -35]
        // then passes at once; the margin slices pass only under high acceleration.
        boolean portraitHazardRegion = (Math.abs(roll) < SIN_ROLL_CONFINEMENT_PORTRAIT);
        if(portraitHazardRegion){ // Rollが縦表示の範囲内
            // 加速度に関係なく縦表示とするPitchの範囲
            boolean isCriticalRegionInterior =  (MIN_PITCH_NORMAL_INTERIOR <= averagePitch_ && averagePitch_<=MAX_PITCH_NORMAL_INTERIOR);
            // 高加速度下で縦表示とするPitchの範囲
            boolean isCriticalRegionExterior =  (ACCELERATION_THRESHOLD_NORMAL < scalarLowAcceleration_
                    &&(MIN_PITCH_NORMAL_EXTERIOR < averagePitch_ && averagePitch_ < MIN_PITCH_NORMAL_INTERIOR
                     || MAX_PITCH_NORMAL_INTERIOR < averagePitch_ && averagePitch_ < MAX_PITCH_NORMAL_EXTERIOR));
            // 判断
            if (isCriticalRegionInterior || isCriticalRegionExterior) {
                return true;
            }
        }
        return false;
    }

    /**
     * 横表示へ遷移しようか
     */
    private boolean judgeToLandscape(double roll) {
        // Requires a near-flat pitch. A roll sine of at least 0.382 in magnitude passes outright,
        // and 0.216 to 0.382 passes only above the acceleration threshold.
        boolean landscapeHazardRegion = (Math.abs(averagePitch_) < MIN_PITCH_CONFINEMENT_LANDSCAPE)
                || (Math.abs(averagePitch_) > MAX_PITCH_CONFINEMENT_LANDSCAPE);
        if (landscapeHazardRegion) {
            boolean isLandscapeRoll = ((roll <= -SIN_ROLL_INSIDE_INTERIOR_THRESHOLD) || (SIN_ROLL_INSIDE_INTERIOR_THRESHOLD <= roll));
            if (isLandscapeRoll) { // 横遷移判定する角度になった
                return true;
            }
            else if (ACCELERATION_THRESHOLD_NORMAL < scalarLowAcceleration_ &&
                    ((-SIN_ROLL_INSIDE_INTERIOR_THRESHOLD < roll && roll < -SIN_ROLL_INSIDE_EXTERIOR_THRESHOLD)
                            || (SIN_ROLL_INSIDE_EXTERIOR_THRESHOLD < roll && roll < SIN_ROLL_INSIDE_INTERIOR_THRESHOLD))) { // transition process
                return true;
            }
        }
        return false;
    }

    /**
     * 斜め(-)表示へ遷移しようか
     */
    private boolean judgeToDiagonalMinus(double roll) {
        // Passes for roll sines in [-0.773, -0.382], about -50.6 to -22.5 degrees. Under high
        // acceleration it also passes for (-0.871, -0.773) and (-0.382, -0.216).
        boolean isDiagonalMinusRoll = ((-SIN_ROLL_OUTSIDE_INTERIOR_THRESHOLD <= roll) && (roll <= -SIN_ROLL_INSIDE_INTERIOR_THRESHOLD));
        if (isDiagonalMinusRoll) { // 斜め遷移判定する角度になった
            return true;
        } else if(ACCELERATION_THRESHOLD_DIAGONAL < scalarLowAcceleration_ &&
                ((-SIN_ROLL_OUTSIDE_EXTERIOR_THRESHOLD < roll && roll < -SIN_ROLL_OUTSIDE_INTERIOR_THRESHOLD) || (-SIN_ROLL_INSIDE_INTERIOR_THRESHOLD < roll && roll < -SIN_ROLL_INSIDE_EXTERIOR_THRESHOLD))) { // transition process
            return true;
        }
        return false;
}

    /**
     * 斜め(+)表示へ遷移しようか
     */
    private boolean judgeToDiagonalPlus(double roll) {
        // Mirror of judgeToDiagonalMinus for positive roll: [0.382, 0.773] outright, plus (0.216,
        // 0.382) and (0.773, 0.871) under high acceleration.
        boolean IsDiagonalPlusRoll = ((SIN_ROLL_INSIDE_INTERIOR_THRESHOLD <= roll) && (roll <= SIN_ROLL_OUTSIDE_INTERIOR_THRESHOLD));
        if (IsDiagonalPlusRoll) { // 斜め遷移判定する角度になった
            return true;
        } else if(ACCELERATION_THRESHOLD_DIAGONAL < scalarLowAcceleration_ &&
                ((SIN_ROLL_INSIDE_EXTERIOR_THRESHOLD < roll && roll < SIN_ROLL_INSIDE_INTERIOR_THRESHOLD) || (SIN_ROLL_OUTSIDE_INTERIOR_THRESHOLD < roll && roll < SIN_ROLL_OUTSIDE_EXTERIOR_THRESHOLD))) { // transition process
            return true;
        }
        return false;
    }

    /**
     * API level 7 gets separate paths for orientation requests and diagonal switching.
     */
    private boolean isEclairVersion() {
        return ANDROID_VERSION == 7;
    }

    /**
     * Sets every geometry field once, and sets diagonalDegrees_, the field whose NaN value
     * onResume and onPause test.
     */
    private void prepareDiagonalParameters() {
        int[] statusBarHeights = new int[2];
        ViewUtil.getStatusBarHeights(DiagonalLayout.this, statusBarHeights);

        WindowManager windowManager = (WindowManager)browserActivity_.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Rect baseRect = new Rect();
        // In landscape the display width and height are swapped, so the rectangle is always
        // measured in portrait terms. The two heights from ViewUtil are taken off its top and
        // bottom edges.
        if (browserActivity_.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横向き表示中
            baseRect.set(0, statusBarHeights[0], display.getHeight(), display.getWidth() - statusBarHeights[1]);
        } else {
            // 縦向き表示中
            baseRect.set(0, statusBarHeights[0], display.getWidth(), display.getHeight() - statusBarHeights[1]);
        }
        // 画面表示領域の中央点を基準とする
        pivotX_ = baseRect.centerX();
        // The pivot is the rectangle's centre, with y measured from below the first height.
        pivotY_ = baseRect.centerY() - statusBarHeights[0];

        // 基準軸(縦表示時に画面の横)と画面の対角線とのなす角。タッチアクションより与えられる縦視点の座標は綺麗な矩形上でなく、この角度を基準に傾いているはず。
        double width = baseRect.width();
        double height = baseRect.height();
        // For a 480 x 760 content rectangle, atan(760/480) gives about 57.7 degrees.
        diagonalDegrees_ = Math.toDegrees(Math.atan(height / width));
        Log.d(LOGTAG, "tiltDegrees_: " + diagonalDegrees_);

        // 画面回転により表示領域の座標を左上を(0, 0)とした相対座標に合わせるための、対角線によって再定義された幅(横方向)のマージン
        diagonalWidth_ = Math.sqrt(width * width + height * height);
        // For 480 x 760, the diagonal is about 898.9, so translateX_ is -(898.9 - 480)/2 ≈ -209.4.
        translateX_ = -(diagonalWidth_ - width) / 2;

        // 同様の高さ(縦方向)のマージン
        diagonalHeight_ = Math.sin(Math.atan(height / width)) * width * 2;
        // sin(atan(h/w)) * w * 2 equals 2wh/diagonal. For 480 x 760 that is about 811.7, so
        // translateY_ ≈ -25.8.
        translateY_ = -(diagonalHeight_ - height) / 2;
        deviceNaturalOrientation_ = getDeviceNaturalOrientation(); // 端末の縦持ち本来の向き
    }

    /**
     * Display.getOrientation returns the rotation. A rotation of 0 or 180 means the current
     * configuration is the natural one; for example, landscape at ROTATION_90 means a
     * portrait-natural device.
     */
    private int getDeviceNaturalOrientation(){
        int orientation = browserActivity_.getResources().getConfiguration().orientation;

        WindowManager windowManager = (WindowManager)browserActivity_.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getOrientation();

        // 現在の表示の向きと画面の回転量から、端末本来の向き
        // (縦持ちが基本の端末か、横持ちが基本の端末か)を判定する。
        // UIから使う場合には、MotionEventの座標系や、Viewの座標系が
        // 画面回転に従って変化するので注意
        // 回転が 0 or 180度であれば現在の向きが本来の向き、そうでなければ逆の向き
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) {
                return Configuration.ORIENTATION_LANDSCAPE;
            } else {
                return Configuration.ORIENTATION_PORTRAIT;
            }
        } else {
            if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) {
                return Configuration.ORIENTATION_PORTRAIT;
            } else {
                return Configuration.ORIENTATION_LANDSCAPE;
            }
        }
    }

    /**
     * The orientation sensor is required; the accelerometer is optional. The flag is set only once
     * an orientation sensor is registered, and the accelerometer is sampled at the faster UI rate.
     */
    private void registerSensorListener() {
        if (!isRegisteredSensorListener_) {
            List<Sensor> orientations = sensorManager_.getSensorList(Sensor.TYPE_ORIENTATION);
            List<Sensor> accelerations = sensorManager_.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (orientations != null && orientations.size() > 0) {
                sensorManager_.registerListener(this, orientations.get(0), SensorManager.SENSOR_DELAY_NORMAL);
                if (accelerations != null && accelerations.size() > 0) {
                    sensorManager_.registerListener(this, accelerations.get(0), SensorManager.SENSOR_DELAY_UI);
                }
                isRegisteredSensorListener_ = true;
            }
        }
    }

    /**
     * The animation captures the current padding and eases it to zero. The states are reset at
     * once, so the next drag starts from DORMANT.
     */
    private void removeSpace() {
        RemoveSpaceAnimation an = new RemoveSpaceAnimation(eventConvertView_);
        an.setDuration(ANIME_DURATION);
        an.setInterpolator(new DecelerateInterpolator());
        eventConvertView_.startAnimation(an);

        // スペースの状態をリセット
        verticalSpaceState_ = VerticalSpaceState.DORMANT;
        horizontalSpaceState_ = HorizontalSpaceState.DORMANT;

        // 再描画する
        diagonalView_.invalidate();
    }

    /**
     * 回転アニメーションを行う
     * @param before 回転前の角度
     * @param after 回転後の角度
     */
    private void rotate(double before, double after) {
        // Compares against currentDegrees_, not before, so a call with an unchanged target does
        // nothing. The field is updated before isDiagonal() is checked.
        if (after == currentDegrees_) {
            return;
        }
        currentDegrees_ = after;
        if (!isDiagonal()) {
            eventConvertView_.setDiagonal(false);
            browserActivity_.setDefaultSoftInputMode();
            // 通常表示状態に遷移する
            browserActivity_.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // On API level 7, moving to ±90 also requests landscape explicitly; onAnimationEnd
            // frees the orientation again.
            if (after != 0 && isEclairVersion()) {
               // 横表示へ遷移する場合は向きを明示的に指定する
               browserActivity_.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            removeSpace();
        } else {
            eventConvertView_.setDiagonal(true);
            browserActivity_.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            browserActivity_.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        browserActivity_.hideLoadingDummyTitleBar();
        // 読み込み中であればダミータイトルバーを表示し直す
        AbstractBrowserWindow browserWindow = getBrowserWindow();
        if(browserWindow != null && browserWindow.getProgress() < 100 ){
            browserActivity_.showLoadingDummyTitleBar();
        }
        // Going to diagonal adds the translation and turns from before to after. Going to 0 turns
        // from before to 0. Going to ±90 turns from -before to 0: for example, 57.7 to 90 animates
        // from -57.7 to 0.
        float h = 0.0F;
        float v = 0.0F;
        float b = (float)before;
        float a = (float)after;
        if (!isDiagonal()) {
            h = 0.0F;
            v = 0.0F;
            if (after != 0.0) {
                b = -b;
                a = 0.0F;
            }
        } else {
            h = (float)translateX_;
            v = (float)translateY_;
        }
        AnimationSet anis = new AnimationSet(true);
        TranslateAnimation traa = new TranslateAnimation(0.0F, h, 0.0F, v);
        RotateAnimation rota = new RotateAnimation(b, a, (float)pivotX_, (float)pivotY_);
        anis.addAnimation(traa);
        anis.addAnimation(rota);
        // Fill-after keeps the final transform applied, since the view's layout itself is not
        // rotated.
        anis.setFillAfter(true);
        // On API level 11 and above no duration is set on the set.
        if (!willSystemAnimateRotation()) {
            // システム側で回転アニメーションしない場合のみ時間を指定する
            anis.setDuration(ANIME_DURATION);
        }
        anis.setInterpolator(new LinearInterpolator());
        anis.setAnimationListener(new Animation.AnimationListener() {
            // Before tilting, hardware acceleration is turned off and the view is resized to
            // diagonalWidth_ x diagonalHeight_, so the rotated view covers the screen. Menus,
            // selection and zoom controls are closed.
            public void onAnimationStart(Animation animation) {
                browserActivity_.pauseBrowserDraw();
                if (isDiagonal()) {
                    browserActivity_.setHardwareAccelerated(false);
                    // 斜め表示用のサイズをdiagonalViewに設定する
                    ViewGroup.LayoutParams params = diagonalView_.getLayoutParams();
                    params.width = (int)diagonalWidth_;
                    params.height = (int)diagonalHeight_;
                    diagonalView_.setLayoutParams(params);
                    browserActivity_.closeOptionsMenu();
                    if(browserWindow != null) {
                        browserWindow.exitSelectMode();   //選択中だったら解除する。
                        browserWindow.setDiagonalMode(true);
                        browserWindow.hideZoomControl(); // ZoomControl を隠す
                    }
                }
            }
            public void onAnimationRepeat(Animation animation) {
            }
            // After returning upright, the normal size, hardware acceleration and bar are
            // restored. Drawing resumes in both cases, matching pauseBrowserDraw at the start.
            public void onAnimationEnd(Animation animation) {
                if (!isDiagonal()) {
                    if (isEclairVersion()) {
                        browserActivity_.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                    if (browserWindow != null) {
                        browserWindow.setDiagonalMode(false);
                    }
                    browserActivity_.setHardwareAccelerated(true);
                    ViewGroup.LayoutParams params = diagonalView_.getLayoutParams();
                    params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                    diagonalView_.setLayoutParams(params);
                    browserActivity_.showBar();
                } else {
                    browserActivity_.hideBar();
                }
                browserActivity_.resumeBrowserDraw();

            }
        });
        diagonalView_.startAnimation(anis);
    }

    /**
     * True on API level 11 and above.
     */
    private boolean willSystemAnimateRotation() {
        return ANDROID_VERSION >= 11;
    }

    /**
     * Standard 2D rotation about a pivot: with angle 90 and pivot (0, 0), the point (1, 0) maps to
     * (0, 1).
     */
    private double toRotateX(double x, double y, double angle, double pivotX, double pivotY) {
        return  (x - pivotX) * Math.cos(Math.toRadians(angle)) - (y - pivotY) * Math.sin(Math.toRadians(angle)) + pivotX;
    }

    private double toRotateY(double x, double y, double angle, double pivotX, double pivotY) {
        return  (x - pivotX) * Math.sin(Math.toRadians(angle)) + (y - pivotY) * Math.cos(Math.toRadians(angle)) + pivotY;
    }

    /**
     * Rotates a screen point by the negative of the current angle about the pivot, then subtracts
     * the animation's translation to get coordinates in the unrotated view.
     */
    private double toSlantX(float x, float y) {
        return toRotateX(x, y, -currentDegrees_, pivotX_, pivotY_) - translateX_;
    }

    private double toSlantY(float x, float y) {
        return toRotateY(x, y, -currentDegrees_, pivotX_, pivotY_) - translateY_;
    }

    /**
     * Unregisters from every sensor this listener was registered for.
     */
    private void unregisterSensorListener() {
        if (isRegisteredSensorListener_) {
            sensorManager_.unregisterListener(this);
            isRegisteredSensorListener_ = false;
        }
    }

    /**
     * Padding is read at construction, so a new instance must be made each time space is removed.
     */
    private class RemoveSpaceAnimation extends Animation {

        private View view_;
        private int paddingTop_;
        private int paddingLeft_;

        public RemoveSpaceAnimation(View view) {
            view_ = view;
            paddingTop_ = view.getPaddingTop();
            paddingLeft_ = view.getPaddingLeft();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Scales the start padding linearly by the remaining time: a top padding of 200 at 0.5
            // gives 100, and at 1.0 it reaches 0.
            int paddingTop = (int)(paddingTop_ * (1.0F - interpolatedTime));
            int paddingLeft = (int)(paddingLeft_ * (1.0F - interpolatedTime));
            view_.setPadding(paddingLeft, paddingTop, - paddingLeft, - paddingTop);
        }
    }

}
