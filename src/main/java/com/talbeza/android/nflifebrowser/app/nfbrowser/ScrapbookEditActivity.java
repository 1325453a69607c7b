/*
 * Shows the scrapbook list from ScrapManager as rows with a checkbox, title and thumbnail, lets
 * the user check rows and delete them, and opens a rename dialog when a row is tapped. Thumbnails
 * are filled in lazily by handler_, which walks the visible rows one message at a time and
 * reschedules itself. The scroll listener sets busy_ so these passes only poll during a fling. The
 * checkbox listeners and the delete handler share checkedCount_, which decides whether the delete
 * button is enabled. When a refresh finds the list empty, the activity finishes.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.DebugChecker;
import com.talbeza.android.nflifebrowser.util.Log;

import java.util.List;

/**
 *  クリップブック一覧のインライン編集操作画面 Activity.
 */
public class ScrapbookEditActivity extends Activity implements OnScrollListener, OnClickListener {
    private static final String LOGTAG = "nfb";

    /** ScrapManagerから受け取った最新のクリップブック一覧. */
    private List<ScrapbookData> scrapbookList_;
    /** ListView のキャッシュ更新用ハンドラー. */
    private Handler handler_ = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Example: first visible position 5 with 4 children covers list items 5 to 8. If item
            // 6 has a thumbnail ready, child 1 gets it, another pass is queued 10 ms later and the
            // loop breaks. Only one image is set per message, so the UI thread gets time between
            // updates. Items whose thumbnail is still null are skipped without a requeue.
            if (!busy_) {
                ListView lv = (ListView) findViewById(R.id.list);
                int first = lv.getFirstVisiblePosition();
                int count = lv.getChildCount();

                // 全部更新が終わるまで繰り返す
                int i;
                for (i = 0; i < count; i++) {
                    // Children map to list indexes by adding the first visible position, so child
                    // i shows item i + first.
                    ScrapbookData data = getScrapbookList().get(i + first);
                    if (data.hasThumbnailBitmap() == false) {
                        Bitmap cache = data.getThumbnailBitmap();
                        if (cache != null) {
                            View item = lv.getChildAt(i);
                            ImageView image = (ImageView) item.findViewById(R.id.bookmark_item_thumbnail);
                            image.setImageBitmap(cache);

                            // 次の更新を10ms後に予定
                            handler_.sendEmptyMessageDelayed(0, 10);
                            break;
                        }
                    }
                }

                // 表示範囲内のキャッシュは一通り更新済みなので、リストを元にnotifyする
                if (i == count) {
                    for (i = 0; i < count; i++) {
                        // キャッシュを更新
                        ScrapbookData data = getScrapbookList().get(i + first);
                        // Every visible item gets updateCache before the adapter is notified, so
                        // getView then redraws those rows from fresh item state.
                        data.updateCache();
                    }
                    ((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
                }
            } else {
                // スクロール中は0.5秒後にチェック
                handler_.sendEmptyMessageDelayed(0, 500);
            }
        }
    };
    /** スクロール中判定用. */
    private boolean busy_ = false;
    /** チェックされた項目数. */
    private int checkedCount_ = 0;

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishes at once without setting up any views when DebugChecker has no instance.
        if (DebugChecker.getInstance() == null) {
            finish();
            return;
        }

        int id = R.layout.bookmark_edit;
        setContentView(id);
        // Holds the list reference that every row lookup uses. updateScrapbookList replaces it.
        scrapbookList_ = ScrapManager.getInstance().getScrapbookList();

        Window w = getWindow();
        w.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
        w.setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        // チェック状態をリセット.
        resetCheckState();

        // コマンドバーを作成する.
        FrameLayout titleLayout = (FrameLayout) getWindow().findViewById(R.id.title_bar);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The two buttons below are INVISIBLE rather than GONE, so they still take up their space
        // in the command bar.
        LinearLayout commandBar = (LinearLayout) inflater.inflate(R.layout.scrap_commandbar, null);
        titleLayout.addView(commandBar);
        // 以下のボタンは非表示.
        ((Button)commandBar.findViewById(R.id.scrap_edit)).setVisibility(View.INVISIBLE);
        ((Button)commandBar.findViewById(R.id.scrap_new)).setVisibility(View.INVISIBLE);

        // 削除機能については、選択時に有効化する.
        findViewById(R.id.bookmark_delete).setEnabled(false);

        // 一覧の設定.
        ListView lv = (ListView) findViewById(R.id.list);
        lv.setOnScrollListener(this);
        // Row selection is not the ListView's; it is kept in each ScrapbookData flag through the
        // row's CheckBox.
        lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
        lv.setDividerHeight(0);
        lv.setAdapter(new SlowAdapter(this));

        OnClickListener buttonListener = this;
        ((Button) findViewById(R.id.bookmark_delete)).setOnClickListener(buttonListener);

        // Starts the first thumbnail pass 250 ms after setup.
        handler_.sendEmptyMessageDelayed(0, 250);
    }

    /**
     * 削除ボタンのイベントハンドラ.
     * チェックされた項目を削除する.
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View view) {
        // The delete button is the only view given this listener.
        switch (view.getId()) {
        case R.id.bookmark_delete:
            deleteCheckedScrapbooks();
            break;
        default:
            assert (false);
            break;
        }
    }

    /*
     * (非 Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /*
     * (非 Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // IDLE: runs a pass almost at once. TOUCH_SCROLL: not treated as busy, and queues a pass
        // only if none is pending, so repeated events do not start parallel loops. FLING: marks
        // busy, and any pending pass goes into its 500 ms polling.
        switch (scrollState) {
        case OnScrollListener.SCROLL_STATE_IDLE:
            busy_ = false;
            handler_.sendEmptyMessageDelayed(0, 1);
            break;

        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            busy_ = false;
            // 要求は残す
            if (!handler_.hasMessages(0)) {
                handler_.sendEmptyMessageDelayed(0, 250);
            }
            break;

        case OnScrollListener.SCROLL_STATE_FLING:
            busy_ = true;
            break;
        }
    }

    /**
     * スクラップ項目クリック時の動作.
     * @param position
     */
    public void onItemClick(int position) {
        // The title is saved only if it changed when the dialog closes, and the list is then
        // reloaded. Any exception while reading or saving is logged and otherwise ignored.
        final ScrapbookDialog dialog = new ScrapbookDialog(ScrapbookEditActivity.this);
        final ScrapManager manager = ScrapManager.getInstance();
        final ScrapbookData data = getScrapbookList().get(position);
        dialog.setTitle(R.string.scrap_title_edit_scrapbook);
        dialog.setInitialText(data.getTitle());
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                try {
                    String title = dialog.getText().toString();
                    if (!data.getTitle().equals(title)) {
                        manager.updateScrapbookTitle(data.getId(), title);
                        updateScrapbookList();
                    }
                } catch (Exception e) {
                    Log.d(LOGTAG, e.toString());
                }
            }
        });
        dialog.show();
    }

    /**
     * クリップブック一覧のチェック状態リセット.
     */
    private void resetCheckState() {
        // Reads the list from ScrapManager directly instead of using scrapbookList_.
        List<ScrapbookData> scrapbooks = ScrapManager.getInstance().getScrapbookList();
        for (ScrapbookData data: scrapbooks) {
            data.setChecked(false);
        }
    }

    /**
     * チェック項目の削除.
     */
    private void deleteCheckedScrapbooks() {
        // The button is disabled and the counter cleared even if nothing was deleted. The list is
        // reloaded only when the returned count is positive.
        int deleteCount = ScrapManager.getInstance().deleteCheckedItems();
        findViewById(R.id.bookmark_delete).setEnabled(false);
        checkedCount_ = 0;
        if (deleteCount > 0) {
            updateScrapbookList();
        }
    }

    /**
     * 表示用クリップブック一覧更新.
     */
    private void updateScrapbookList() {
        scrapbookList_ = ScrapManager.getInstance().getScrapbookList();
        if (scrapbookList_.size() == 0) {
            // クリップブックが皆無になった場合
            handler_.removeMessages(0);
            finish();
        } else {
            ListView lv = (ListView) findViewById(R.id.list);
            BaseAdapter adapter = (BaseAdapter) lv.getAdapter();
            adapter.notifyDataSetChanged();
            // Rows have been redrawn, so a new thumbnail pass is queued to fill the images again.
            handler_.sendEmptyMessageDelayed(0, 250);
        }
    }

    /**
     * クリップブック一覧の取得.
     * @return クリップブック一覧.
     */
    private List<ScrapbookData> getScrapbookList() {
        return scrapbookList_;
    }

    /**
     * 一覧表示のための簡易Adapter
     */
    private class SlowAdapter extends BaseAdapter implements OnClickListener, OnTouchListener {

        private final Context context_;
        /**
         * Position of the row currently held down, or -1 when no row is pressed.
         */
        private int pressedId_ = -1;

        public SlowAdapter(Context context) {
            context_ = context;
        }

        /*
         * (非 Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        public int getCount() {
            return getScrapbookList().size();
        }

        /*
         * (非 Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        public Object getItem(int position) {
            return position;
        }

        /*
         * (非 Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /*
         * (非 Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                int id = R.layout.bookmark_item;
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(id, null);
            }
            CheckBox check = (CheckBox) convertView.findViewById(R.id.bookmark_item_checkbox);
            TextView title = (TextView) convertView.findViewById(R.id.bookmark_item_title);
            ImageView thumbnail = (ImageView) convertView.findViewById(R.id.bookmark_item_thumbnail);
            ImageView folderImage = (ImageView) convertView.findViewById(R.id.bookmark_item_tag);

            final ScrapbookData data = getScrapbookList().get(position);
            title.setText(data.getTitle());
            // Uses the item's thumbnail when it has one, and the default bitmap otherwise.
            Bitmap bmp = data.hasThumbnailBitmap() ? data.getThumbnailBitmap(): data.getDefaultBitmap();
            thumbnail.setImageBitmap(bmp);
            folderImage.setVisibility(View.INVISIBLE);

            OnCheckedChangeListener changeListener = new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Acts only when the new state differs from the item's flag, so syncing the
                    // checkbox to the flag does not change the count twice.
                    if (isChecked && data.isChecked() == false || isChecked == false && data.isChecked()) {
                        data.setChecked(isChecked);
                        checkedCount_ += isChecked ? 1 : -1;
                        findViewById(R.id.bookmark_delete).setEnabled(checkedCount_ > 0);
                    }
                }
            };
            // The listener must be replaced before setChecked. On a recycled view, the previous
            // row's listener would otherwise fire and flip that other item's flag and the count.
            check.setOnCheckedChangeListener(changeListener);
            check.setChecked(data.isChecked());

            // event setting
            convertView.setOnClickListener(this);
            convertView.setOnTouchListener(this);

            // The row position is stored as the view id, which onTouch, onClick and updatePressed
            // read back to find the row.
            convertView.setId(position);
            return convertView;
        }

        /**
         * Returns false so the event is not consumed and the click still reaches onClick. DOWN
         * marks the row pressed, and UP or CANCEL clears it.
         */
        public boolean onTouch(View view, MotionEvent motion) {
            int position = view.getId();
            switch (motion.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedId_ = position;
                updatePressed(view);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressedId_ = -1;
                updatePressed(view);
                break;
            }
            return false;
        }

        public void onClick(View v) {
            // The view id is the row position set in getView.
            onItemClick(v.getId());
        }

        /**
         * Shows the pressed background and pressed text color only for the row whose position
         * equals pressedId_. Any other row gets the hidden background and the normal color.
         */
        private void updatePressed(View view) {
            int position = view.getId();
            TextView txt = (TextView) view.findViewById(R.id.bookmark_item_title);
            int textColor = R.color.bookmark_item_text;
            int colorVisibility = View.INVISIBLE;

            if (position == pressedId_) {
                textColor = R.color.bookmark_item_text_pressed;
                colorVisibility = View.VISIBLE;
            }
            view.findViewById(R.id.bookmark_item_background_pressed).setVisibility(colorVisibility);
            txt.setTextColor(context_.getResources().getColor(textColor));
        }
    }
}
