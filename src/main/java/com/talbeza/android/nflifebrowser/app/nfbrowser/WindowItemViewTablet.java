/*
 * One grid row of the tablet tab page. It is either the hot topic panel or a table of
 * DIVISION_NUMBER WindowElement cells that setData fills from a slice of TabData. On ACTION_DOWN
 * it finds which cell's image contains the touch in screen coordinates and records that cell's tab
 * location. dispatchSetPressed then passes the pressed state only to the cell with that location,
 * so the row's highlight lands on a single tab. Hot topic search requests go to the parent, which
 * must be a TabletTabView.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.lite.R;

import java.util.List;

/**
 * タブ一覧画面用各項目表示View
 *
 */
public class WindowItemViewTablet extends FrameLayout
    implements HotTopicView.HotTopicListener {

    /**
     * GridView1項目に表示するアイテムの数
     */
    public static final int DIVISION_NUMBER = 4;
    
    /**
     * Uses the same value, -1, that an empty WindowElement reports, so touching an empty cell and
     * touching outside every image look alike.
     */
    private static final int LAST_TOUCH_LOCATION_NULL = -1;
    
    /**
     * 一つのWindowViewに表示する項目の種類を表す
     */
    public static enum ITEM_TYPE {
        /**
         * タブ一覧画面中のホットトピックスが表示されるアイテム
         */
        TOPIC,
        /**
         * 既に開いているタブが表示されるアイテム
         */
        WINDOW
    }

    // Public methods ////////

    /**
     * コンストラクタ。
     * @param context コンテキスト
     */
    public WindowItemViewTablet(Context context) {
        super(context);

        ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.window_table, this);
        
        setClipChildren(false);
        setClipToPadding(false);
    }

    /**
     * 自身の内部にある{@link WindowElement}のうち、与えられた順番の物を取得する。
     * @param number 取得したい{@link WindowElement}の順番。{@link #DIVISION_NUMBER}以上の値を与えてはならない
     * @return 取得した{@link WindowElement}
     */
    public WindowElement getWindowElement(int number) {
        // number must be 0 to 3, since windowId has four entries; anything else throws
        // ArrayIndexOutOfBoundsException.
        int id = windowId[number];
        return (WindowElement)findViewById(id);
    }
    
    /**
     * タッチイベント処理
     * 
     * @param event タッチイベント
     * 
     * @return 常にfalse
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base handling runs first; its result is ignored.
        super.onTouchEvent(event);
        
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // タッチされた画像の位置を記録する
                for (int i = 0; i < WindowItemViewTablet.DIVISION_NUMBER; i++) {
                    WindowElement item = getWindowElement(i);
                    ImageView imageView = item.getImageView();
                    // The image's size is moved to its on-screen position, so it can be compared
                    // with getRawX/getRawY, which are screen coordinates.
                    Rect targetRect = new Rect(0, 0, imageView.getWidth(), imageView.getHeight());
                    
                    int[] targetPoint = new int[2];
                    imageView.getLocationOnScreen(targetPoint);
                    targetRect.offset(targetPoint[0], targetPoint[1]);
                    
                    if (targetRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                        // The first hit wins; an empty cell yields -1 here.
                        lastTouchWindowLocation_ = item.getWindowLocation();
                        return false;
                    }
                }
                // A touch outside every cell image clears the record.
                lastTouchWindowLocation_ = LAST_TOUCH_LOCATION_NULL;
                break;
            default:
                break;
        }
        return false;
    }
    
    @Override
    protected void dispatchSetPressed(boolean pressed){
        int touchLocation = getLastTouchWindowLocation();
        // Nothing is pressed when no tab was touched or the touched cell was empty.
        if (touchLocation == -1){
            return;
        }

        WindowElement targetWindow = null;
        for (int i = 0; i < WindowItemViewTablet.DIVISION_NUMBER; i++) {
            WindowElement window = getWindowElement(i);
            // Locations are list indices, so at most one cell in the row can match.
            if (window.getWindowLocation() == touchLocation){
                targetWindow = window;
                break;
            }
        }
        if (targetWindow == null){
            return;
        }
        // Only the matched cell gets the pressed state; the row's other children are not told.
        targetWindow.setPressed(pressed);
    }

    /**
     * 表示する項目の種類とデータを設定する
     * @param type 表す種類
     * @param list 表示するタブのデータ
     */
    public void setData(ITEM_TYPE type, List<TabData> list) {
        type_ = type;

        // WindowTableのVisibilityを決定する
        switch (type){
        // TOPIC hides the cell table but keeps its layout space (INVISIBLE), and it ignores list,
        // which the adapter passes as null.
        case TOPIC:
            ((LinearLayout)findViewById(R.id.window_table)).setVisibility(View.INVISIBLE);
            findViewById(R.id.hottopic_layout).setVisibility(View.VISIBLE);
            break;

        case WINDOW:
            ((LinearLayout)findViewById(R.id.window_table)).setVisibility(View.VISIBLE);

            // Cells beyond the list are cleared. Example: a list of 2 fills cells 0 and 1 and
            // empties cells 2 and 3.
            for (int i = 0; i < WindowItemViewTablet.DIVISION_NUMBER; i++) {
                if (i < list.size()) {
                    getWindowElement(i).setTabData(list.get(i));
                } else {
                    getWindowElement(i).setTabData(null);
                }
            }
            break;

        default:
            // Not reachable with the two enum constants.
            assert false;
            break;
        }
    }

    /**
     * ホットトピックデータを表示用に設定し、自身をリスナーとして登録する。
     * 
     * @param data 表示用データ
     */
    public void setupHotTopicData(List<RssData> data) {
        HotTopicView hotTopic = (HotTopicView)findViewById(R.id.hottopic);
        hotTopic.setup(data);
        hotTopic.registerListener(this);

        // Unlike WindowItemView, no null-date check is made here; the adapter calls this only
        // after hasRSSData found a date on the first entry.
        RssData rssData = data.get(0);
        String dateString = Integer.toString(rssData.getDate().getMonth() + 1) +
                getContext().getString(R.string.hottopic_month) +
                Integer.toString(rssData.getDate().getDate()) +
                getContext().getString(R.string.hottopic_day);
        ((TextView)findViewById(R.id.date)).setText(dateString);
    }

    // HotTopicListener実装 ////////

    @Override
    public void onSearch(String keyword) {
        // The cast throws ClassCastException if the parent is not a TabletTabView.
        TabletTabView windowView = (TabletTabView)getParent();
        assert windowView != null;
        windowView.fireOnSearchRequested(keyword);
    }

    public int getLastTouchWindowLocation(){
        return lastTouchWindowLocation_;
    }

        // Prive fields ////////
    
    /**
     * 各項目のViewを表すID。
     */
    private static final int[] windowId = {
        R.id.window0, R.id.window1, R.id.window2, R.id.window3
    };
    
    private ITEM_TYPE type_;

    private int lastTouchWindowLocation_ = LAST_TOUCH_LOCATION_NULL;
    public final ITEM_TYPE getType() {
        return type_;
    }

}
