/*
 * Shows the files returned by DownloadManager.getDownloadListItems() as a list, each row with a
 * name, a formatted size and a checkbox. Tapping a row opens the file with an ACTION_VIEW intent
 * if it still exists in the download directory. Checking a box enables the delete button, which
 * removes the checked items through DownloadManager and rescans the list. The inner adapter owns
 * the item list, calls back into onChangeSelection() when the selection may change, and draws a
 * pressed highlight on the touched row.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.DebugChecker;
import com.talbeza.android.nflifebrowser.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * ダウンロード済みファイルの一覧表示を行うActivity。
 */
public class DownloadListActivity extends Activity {
    private static final String LOGTAG = "download";

    private DownloadListAdapter adapter_;
    /**
     * Enables delete only while at least one item is checked; the adapter calls this after each
     * checkbox change and after delete().
     */
    public void onChangeSelection() {
        Button deleteButton = (Button)findViewById(R.id.download_list_delete);
        deleteButton.setEnabled(adapter_.isSelected());
    }

    /**
     * Consumes every key except Back, which goes to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int keycode = event.getKeyCode();
        if (keycode != KeyEvent.KEYCODE_BACK) {
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Finishes at once when DebugChecker has no instance, before any layout or DownloadManager
        // access.
        if (DebugChecker.getInstance() == null){
            finish();
            return;
        }

        setContentView(R.layout.download_list);

        // 画面の向き設定
        setRequestedOrientation(ActivityUtil.getRequestedOrientationPreference(this));

        // リストの作成
        ListView lv = (ListView)findViewById(R.id.list);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setDividerHeight(0);
        // The adapter's constructor scans DownloadManager immediately, so the list is filled
        // before it is attached.
        adapter_ = new DownloadListAdapter(this);
        lv.setAdapter(adapter_);
        lv.setEmptyView(findViewById(R.id.empty));

        // 削除ボタンの作成
        Button button = (Button)findViewById(R.id.download_list_delete);
        // Starts disabled; onChangeSelection() enables it once an item is checked.
        button.setEnabled(false);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                adapter_.delete();
            }
        });
    }

    private class DownloadListAdapter extends BaseAdapter implements View.OnTouchListener{

        private final ArrayList<DownloadListItemData> downloadItems_ = new ArrayList<DownloadListItemData>();
        /**
         * Id of the row under the finger (its position), or -1 when nothing is pressed.
         */
        private int pressedId_ = -1;

        private final Context context_;
        private final LayoutInflater inflater_;

        public DownloadListAdapter(Context context) {
            context_ = context;
            inflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            scan();
        }

        public boolean isSelected(){
            for (DownloadListItemData item : downloadItems_) {
                if (item.isChecked() == true) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Records the pressed row on down and clears it on up or cancel, repainting that row each
         * time. Returning false lets the row's click listener still receive the tap.
         */
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int id = view.getId();
            switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedId_ = id;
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater_.inflate(R.layout.download_list_item, parent, false);
            }
            // The row id is set to its position so onTouch() and updatePressed() can tell which
            // row is pressed; a recycled view takes its new position here.
            view.setId(position);

            final DownloadListItemData itemData = downloadItems_.get(position);

            // ファイル名
            TextView title = (TextView)view.findViewById(R.id.download_list_item_title);
            String name = itemData.getFileName();
            title.setText(name);

            // ファイルサイズ
            TextView description = (TextView)view.findViewById(R.id.download_list_item_description);
            description.setText(Formatter.formatFileSize(context_, itemData.getFileSize()));

            // タップ時の実行
            view.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view) {
                    File file = new File(DownloadManager.getDownloadDirPath()+File.separator+itemData.getFileName());
                    if (file.exists()) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), itemData.getMimeType());
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e(LOGTAG, e.toString());
                        }
                    }
                }});
            view.setOnTouchListener(this);

            // チェックボックス
            CheckBox checkbox = (CheckBox)view.findViewById(R.id.download_list_item_checkbox);
            // The new listener replaces the recycled view's old one before setChecked() below
            // fires it, so the callback writes this item's own state back and reaches no other
            // item.
            checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    itemData.setChecked(isChecked);
                    onChangeSelection();
                }
            });
            checkbox.setChecked(itemData.isChecked());

            return view;
        }

        public int getCount() {
            return downloadItems_.size();
        }

        public Object getItem(int position) {
            return downloadItems_.get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever the list is rescanned.
            return position;
        }

        /**
         * リスト上で選択されているファイルを削除する。
         */
        public void delete(){
            // Removes each checked item by its download id, then rebuilds the list from
            // DownloadManager instead of editing it in place, and rechecks whether delete stays
            // enabled.
            for (DownloadListItemData item : downloadItems_) {
                if (item.isChecked() == true) {
                    DownloadManager dm = DownloadManager.getInstance();
                    dm.removeDownloadFile(item.getId());
                }
            }
            scan();
            onChangeSelection();
        }

        /**
         * When this row's id matches pressedId_, shows the pressed background and switches the
         * title and size text to the pressed color; otherwise restores the normal look.
         */
        private void updatePressed(View view) {
            int id = view.getId();
            TextView title = (TextView)view.findViewById(R.id.download_list_item_title);

            int color_id = R.color.download_list_item_text;
            int visibility = View.INVISIBLE;
            if (id == pressedId_) {
                color_id = R.color.download_list_item_text_pressed;
                visibility = View.VISIBLE;
            }

            view.findViewById(R.id.download_list_item_background_pressed).setVisibility(visibility);
            title.setTextColor(context_.getResources().getColor(color_id));

            TextView description = (TextView) view.findViewById(R.id.download_list_item_description);
            description.setTextColor(context_.getResources().getColor(color_id));
        }

        /**
         * Refills the same ArrayList from DownloadManager and notifies the ListView so it redraws
         * every row.
         */
        private void scan() {
            downloadItems_.clear();
            DownloadManager dmgr = DownloadManager.getInstance();
            dmgr.getDownloadListItems(downloadItems_);
            notifyDataSetChanged();
        }
    }
}
