/*
 * Shows one scrapbook at a time in a ScrapbookView and lets the user attach scraps to it from a
 * ScrapTable, which lists scraps that belong to no scrapbook, or detach them back. The activity
 * keeps the ids of unattached scraps in an array plus a count. openScrapbook refills that array,
 * the table reads it through getItem, and the click, drop and detach callbacks edit it in step
 * with the database updates they send to ScrapManager. Title bar buttons step to the previous or
 * next scrapbook, and the command bar deletes, creates or toggles the table. Lifecycle callbacks
 * save, close and reopen the current scrapbook so its cached images are released while it is
 * stopped.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.DebugChecker;
import com.talbeza.android.nflifebrowser.util.Log;
import com.talbeza.android.nflifebrowser.widget.ShadowedImageView;

public class ScrapbookActivity extends Activity
                               implements View.OnClickListener,
                                          ScrapTable.Callback,
                                          ScrapbookView.Callback,
                                          ScrapManager.OnScrapbookChangedListener {
    /**
     * Fade-in of the scrap table lasts 300 ms, with an accelerate factor of 3, so most of the
     * change in alpha comes near the end.
     */
    private static final int FADE_ANIMATION_DURATION = 300;
    private static final float FADE_ANIMATION_FACTOR = 3f;
    private static final String LOGTAG = "nfb";

    /**
     * Intent extra holding the id of the scrapbook to open for ACTION_EDIT; a missing extra reads
     * as -1.
     */
    public static final String EXTRA_ID = "ID";

    /**
     * Scrapbook shown now; set only by openScrapbook and onScrapbookUpdated, and reopened as is in
     * onRestart.
     */
    private ScrapbookData currentScrapbook_ = null;
    /**
     * Ids of scraps in no scrapbook. Only the first unattachedScrapCount_ entries are valid, and
     * openScrapbook sizes the array to the unattached count plus the current scrapbook's attached
     * count, so every detach fits without growing it.
     */
    private int[] unattachedScrapIds_ = null;
    private int unattachedScrapCount_ = 0;
    /**
     * Horizontal scroll that centres the long-side-wide content on a portrait screen; onCreate
     * sets it once, as half the difference of the display sides.
     */
    private int portraitScrollX_;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Resources res = getResources();
        // Bar sizes are reread from dimension resources, which can differ per orientation, because
        // the activity handles the change itself and its layout is not inflated again.
        findViewById(R.id.scrapbook_titlebar_prev).getLayoutParams().width = res.getDimensionPixelSize(R.dimen.scrapbook_titlebar_button_width);
        findViewById(R.id.scrapbook_titlebar_next).getLayoutParams().width = res.getDimensionPixelSize(R.dimen.scrapbook_titlebar_button_width);
        findViewById(R.id.scrapbook_commandbar).getLayoutParams().height = res.getDimensionPixelSize(R.dimen.scrapbook_commandbar_height);
        ((ScrapTable)findViewById(R.id.scrap_table)).updateLayout();

        // In portrait the scroll is posted 100 ms later, so it runs after this callback returns
        // and after the views have had time to lay out at the new size.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((ScrapbookView)findViewById(R.id.scrapbook_view)).scrollTo(portraitScrollX_, 0);
                }
            }, 100);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        switch (keyCode) {
        // The search key is consumed, so it does nothing on this screen.
        case KeyEvent.KEYCODE_SEARCH:
            /* 検索キーを無効に */
            handled = true;
            break;

        case KeyEvent.KEYCODE_BACK:
            // Back first closes the scrap table; only when the table is hidden does it reach the
            // default handling, which finishes the activity.
            if (isShowingScrapTable()) {
                hideScrapTable();
                handled = true;
            } else {
                handled = super.onKeyDown(keyCode, event);
            }
            break;

        default:
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while DialogManager reports a dialog showing for this activity, so
        // the buttons cannot act behind an open dialog.
        if (DialogManager.isShowing(this)) {
            return;
        }

        switch (v.getId()) {
        case R.id.scrapbook_titlebar_prev:
            // A null neighbour is passed on to openScrapbook, which ignores it; updateBarState
            // also disables the button when there is no neighbour.
            openScrapbook(ScrapManager.getInstance().getPreviousScrapbook(currentScrapbook_));
            break;

        case R.id.scrapbook_titlebar_next:
            openScrapbook(ScrapManager.getInstance().getNextScrapbook(currentScrapbook_));
            break;

        case R.id.scrapbook_commandbar_delete:
            {
                AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.common_dialog_title_confirmation)
                    .setMessage(R.string.scrapbook_delete_message)
                    .setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            /* 次または前のスクラップブックを取得 */
                            ScrapManager manager = ScrapManager.getInstance();
                            // The neighbour, next first and otherwise previous, is looked up
                            // before the delete, while the current scrapbook can still be looked
                            // up from; with neither, the activity finishes.
                            ScrapbookData stock = manager.getNextScrapbook(currentScrapbook_);
                            if (stock == null)
                                stock = manager.getPreviousScrapbook(currentScrapbook_);

                            /* スクラップブック削除 */
                            manager.deleteScrapbook(currentScrapbook_.getId());

                            if (stock != null) {
                                /* 次または前のスクラップブックを開く */
                                openScrapbook(stock);
                            } else {
                                /* 表示できるスクラップブックなし */
                                finish();
                            }
                        }
                    })
                    .setNegativeButton(R.string.common_button_cancel,
                                       null)
                    .create();
                // Shown through DialogManager, the same helper whose isShowing check guards the
                // top of onClick.
                DialogManager.showDialog(this, dialog, null);
            }
            break;

        case R.id.scrapbook_commandbar_scraps:
            if (isShowingScrapTable())
                hideScrapTable();
            else
                showScrapTable();
            break;

        case R.id.scrapbook_commandbar_new:
            showScrapbookDialog(false);
            break;

        default:
            assert false;
        }
    }

    /**
     * Table callback that builds a fresh view for the index-th unattached scrap. It returns null
     * when the index is outside 0..unattachedScrapCount_-1 or when ScrapManager has no scrap with
     * that id.
     */
    public View getItem(int index) {
        if (index < 0 || index >= unattachedScrapCount_) {
            return null;
        }

        ScrapData data = ScrapManager.getInstance() .getScrapDataById(unattachedScrapIds_[index]);
        if (data == null) {
            /* スクラップが見つからない */
            return null;
        }

        ScrapTableItem item = new ScrapTableItem(this);
        item.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        item.setScrapData(data);

        Resources res = getResources();
        float radius = res.getDimension(R.dimen.scrapbook_shadow_normal_radius);
        float dx = res.getDimension(R.dimen.scrapbook_shadow_normal_dx);
        float dy = res.getDimension(R.dimen.scrapbook_shadow_normal_dy);
        item.setShadowLayer(radius, dx, dy, res.getColor(R.color.scrapbook_shadow_normal));
        // Padding leaves room for the shadow on each side, never below 0. The side the shadow is
        // shifted away from gets radius minus offset, and the side it is shifted toward gets
        // radius plus offset. With radius 4, dx 1 and dy 2 this gives left 3, top 2, right 5 and
        // bottom 6.
        item.setPadding(Math.max((int)Math.ceil(radius-dx), 0),
                        Math.max((int)Math.ceil(radius-dy), 0),
                        Math.max((int)Math.ceil(radius+dx), 0),
                        Math.max((int)Math.ceil(radius+dy), 0));

        return item;
    }

    /**
     * Items hold no resources of their own, so nothing is released when the table drops one.
     */
    public void destroyItem(View item) {
        // do nothing
    }

    /**
     * Table callback for a tapped item: the scrap joins the current scrapbook at whatever position
     * attachScrap picks without coordinates.
     */
    public void onItemClick(View item, int index) {
        assert item instanceof ScrapTableItem;
        ScrapTableItem scrapTableItem = (ScrapTableItem)item;
        ScrapData scrapData = scrapTableItem.getScrapData();

        // scrapbookIdを更新
        ContentValues values = new ContentValues();
        // The database row is updated first, then the in-memory ScrapData and the unattached id
        // list are made to match, so all three agree before the view and the table change.
        values.put("scrapbook", Integer.valueOf(currentScrapbook_.getId()));
        ScrapManager.getInstance().updateScrap(scrapData.getId(), values);
        scrapData.setScrapbook(currentScrapbook_.getId());
        removeFromUnattachedScrapIds(scrapData.getId());

        // スクラップを追加し、スクラップテーブルから取り除く
        ScrapbookView scrapbookView = (ScrapbookView)findViewById(R.id.scrapbook_view);
        scrapbookView.attachScrap(scrapData);

        ScrapTable scrapTable = (ScrapTable)findViewById(R.id.scrap_table);
        // The table removes its own item at the tapped index, keeping it in step with the
        // shortened id list.
        scrapTable.removeItem(index);
    }

    /**
     * Same steps as onItemClick, except that the scrap is placed where it was dropped.
     */
    public void onItemDragAndDrop(View item, int index, float rawX, float rawY) {
        assert item instanceof ScrapTableItem;
        ScrapTableItem scrapTableItem = (ScrapTableItem)item;
        ScrapData scrapData = scrapTableItem.getScrapData();

        // scrapbookIdを更新
        ContentValues values = new ContentValues();
        values.put("scrapbook", Integer.valueOf(currentScrapbook_.getId()));
        ScrapManager.getInstance().updateScrap(scrapData.getId(), values);
        scrapData.setScrapbook(currentScrapbook_.getId());
        removeFromUnattachedScrapIds(scrapData.getId());

        // スクラップを追加し、スクラップテーブルから取り除く
        int[] location = new int[2];
        ScrapbookView scrapbookView = (ScrapbookView)findViewById(R.id.scrapbook_view);
        // The drop point, in screen coordinates, is made relative to the view's content and the
        // scrap is centred on it: rawX 300, content left 20 and scrap width 100 give x = 300-20-50
        // = 230.
        scrapbookView.getContentLocationOnScreen(location);
        scrapbookView.attachScrap(scrapData,
                                  (int)rawX-location[0]-scrapData.getWidth()/2,
                                  (int)rawY-location[1]-scrapData.getHeight()/2);

        ScrapTable scrapTable = (ScrapTable)findViewById(R.id.scrap_table);
        scrapTable.removeItem(index);
    }

    /**
     * ScrapbookView callback that returns a scrap to the unattached pool. The database column is
     * set to NULL, the id is appended to the array, and the table is told an item was added.
     */
    public void detachScrap(ScrapData scrapData) {
        // scrapbookIdをNULLに更新
        ContentValues values = new ContentValues();
        values.putNull("scrapbook");
        ScrapManager.getInstance().updateScrap(scrapData.getId(), values);
        addToUnattachedScrapIds(scrapData.getId());

        ScrapTable scrapTable = (ScrapTable)findViewById(R.id.scrap_table);
        // Uses the count after the append, so the new item is reported at the last index.
        scrapTable.onItemAdded(unattachedScrapCount_-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.scrapbook_option, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false while the scrap table is shown keeps the options menu from opening.
        if (isShowingScrapTable()) {
            /* スクラップテーブル表示中はメニューを出さない */
            return false;
        }

        /* メニュー項目の状態を更新 */
        ActivityUtil.updateMenuItems(this, menu);
        /* 共有中ならばShareをdisableにする */
        if (BluetoothManager.getInstance().isBusy())
            menu.findItem(R.id.command_share).setEnabled(false);
        else
            menu.findItem(R.id.command_share).setEnabled(true);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, unknown ids included, is reported as handled, since true is returned after
        // the switch.
        switch (item.getItemId()) {
        case R.id.command_share:
            {
                Intent intent = new Intent(this, BluetoothSupportActivity.class);
                intent.setAction(BluetoothSupportActivity.ACTION_SHARE_SCRAPBOOK);
                // Only the id of the current scrapbook is passed to the share activity.
                intent.putExtra(BluetoothSupportActivity.EXTRA_SCRAPBOOK_ID, currentScrapbook_.getId());
                startActivity(intent);
            }
            break;

        case R.id.command_lock_unlock:
            ActivityUtil.toggleOrientationLockMode(this);
            break;

        case R.id.command_preferences:
            /* Preferences */
            startActivity(new Intent(this, PreferenceActivity.class));
            break;

        case R.id.command_help:
            {
                /* ヘルプ */
                Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
            }
            break;
        }

        /* メニュー選択動作は終了 */
        return true;
    }

    @Override
    public void onScrapbookCreated(ScrapbookData data) {
        // A new scrapbook changes the count and may give the current one a neighbour, so the bar
        // buttons are refreshed.
        updateBarState();
    }

    @Override
    public void onScrapbookUpdated(ScrapbookData newData, ScrapbookData oldData) {
        // When the old object equals the current one, the held reference is swapped for the
        // updated one, so fields read later come from the new data.
        if (currentScrapbook_.equals(oldData)) {
            currentScrapbook_ = newData;
        }
    }

    @Override
    public void onScrapbookDeleted(ScrapbookData data) {
        // do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If DebugChecker has no instance, the activity closes before any layout is set.
        if (DebugChecker.getInstance() == null) {
            finish();
            return;
        }

        setContentView(R.layout.scrapbook);

        final ScrapbookView scrapbookView = (ScrapbookView)findViewById(R.id.scrapbook_view);

        /* ボタンにClickListener登録 */
        findViewById(R.id.scrapbook_titlebar_prev).setOnClickListener(this);
        findViewById(R.id.scrapbook_titlebar_next).setOnClickListener(this);
        findViewById(R.id.scrapbook_commandbar_delete).setOnClickListener(this);
        findViewById(R.id.scrapbook_commandbar_scraps).setOnClickListener(this);
        findViewById(R.id.scrapbook_commandbar_new).setOnClickListener(this);

        ScrapTable scrapTable = (ScrapTable)findViewById(R.id.scrap_table);
        scrapTable.setCallback(this);
        scrapbookView.setCallback(this);

        // Registered here and unregistered in onDestroy, so the listener lives as long as the
        // activity.
        ScrapManager.getInstance().registerOnScrapbookChangedListener(this);

        /* 設定に従って画面の向きを設定 */
        setRequestedOrientation(ActivityUtil.getRequestedOrientationPreference(this));

        // The content width is the display's longer side in either orientation. On an 800 by 480
        // display the content is 800 wide and portraitScrollX_ is (800-480)/2 = 160, which centres
        // the content on the 480-wide portrait screen.
        Display display = getWindowManager().getDefaultDisplay();
        int max = Math.max(display.getWidth(), display.getHeight());
        int min = Math.min(display.getWidth(), display.getHeight());
        portraitScrollX_ = (max-min)/2;

        scrapbookView.setContentWidth(max);

        /* 初期表示のスクラップブックを読み込み */
        Intent intent = getIntent();
        // EDIT opens the scrapbook named by EXTRA_ID and finishes if there is none. INSERT asks
        // for a new scrapbook with finish set to true, so cancelling or a failed create closes the
        // activity. Any other action finishes.
        if (intent.getAction().equals(Intent.ACTION_EDIT)) {
            /* 既存のスクラップブックを開く */
            final ScrapbookData data = ScrapManager.getInstance().getScrapbookDataById(intent.getIntExtra(EXTRA_ID, -1));
            if (data != null) {
                openScrapbook(data);
            } else {
                /* 表示できるScrapbookなし */
                finish();
            }
        } else if (intent.getAction().equals(Intent.ACTION_INSERT)) {
            /* 新規スクラップブックを作る */
            showScrapbookDialog(true);
        } else {
            assert false;
            finish();
        }

        // Same delayed scroll as in onConfigurationChanged, for an activity that starts in
        // portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrapbookView.scrollTo(portraitScrollX_, 0);
                }
            }, 100);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ScrapManager.getInstance().unregisterOnScrapbookChangedListener(this);
        /* 送信済みScrapData削除 */
        ScrapManager.getInstance().cleanSendedScrapData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only EDIT is handled. An unknown id leaves the current scrapbook and any open dialog as
        // they are; a found one is opened and any dialog is dismissed.
        if (intent.getAction().equals(Intent.ACTION_EDIT)) {
            /* onNewIntentに来る場合、新規スクラップブックを作ることはない */

            /* 既存のスクラップブックを開く */
            final ScrapbookData data = ScrapManager.getInstance().getScrapbookDataById(intent.getIntExtra(EXTRA_ID, -1));
            if (data != null) {
                openScrapbook(data);
                DialogManager.dismissDialog(this);
            }
        }
    }

    @Override
    protected void onStop() {
        // onPause has already saved the scrapbook, so here the view closes it and the scrap and
        // shadow image caches are emptied; onRestart reopens currentScrapbook_ to load them again.
        super.onStop();

        /* ScrapThumbnailDataのキャッシュをクリア */
        ((ScrapbookView)findViewById(R.id.scrapbook_view)).closeCurrentScrapbook();
        ScrapData.clearCache();
        ShadowedImageView.clearCache();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        /* ScrapThumbnailDataを再び読み込み */
        openScrapbook(currentScrapbook_);
    }

    @Override
    protected void onPause() {
        super.onPause();

        /* ScrapThumbnailDataを保存 */
        ((ScrapbookView)findViewById(R.id.scrapbook_view)).saveCurrentScrapbook();
    }

    private boolean isShowingScrapTable() {
        // Visibility doubles as the table's open state: showScrapTable sets it to VISIBLE and
        // hideScrapTable to GONE.
        return (findViewById(R.id.scrap_table).getVisibility()==View.VISIBLE);
    }

    private void showScrapTable() {
        ScrapTable scrapTable = (ScrapTable)findViewById(R.id.scrap_table);
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(FADE_ANIMATION_DURATION);
        animation.setInterpolator(new AccelerateInterpolator(FADE_ANIMATION_FACTOR));

        // Items are refreshed before the table is made visible and fades in, so it appears with
        // the current scraps.
        scrapTable.updateItems();
        scrapTable.setVisibility(View.VISIBLE);
        scrapTable.startAnimation(animation);

        // 未添付scrapを編集モードに
        Button commandBarScraps = (Button)findViewById(R.id.scrapbook_commandbar_scraps);
        commandBarScraps.setSelected(true);
        // The selected Scraps button gets a text shadow, which hideScrapTable removes by setting
        // the radius to 0.
        commandBarScraps.setShadowLayer(0.5f,
                                        getResources().getDimension(R.dimen.commandbar_text_shadow_dx),
                                        getResources().getDimension(R.dimen.commandbar_text_shadow_dy),
                                        getResources().getColor(R.color.commandbar_text_shadow));

        // 添付scrapを編集モードに
        ((ScrapbookView)findViewById(R.id.scrapbook_view)).setEditMode(true);
    }

    private void hideScrapTable() {
        // スクラップテーブルを非表示に
        ScrapTable scrapTable = (ScrapTable)findViewById(R.id.scrap_table);
        // Any running fade is cancelled so the table disappears at once.
        scrapTable.clearAnimation();
        scrapTable.setVisibility(View.GONE);

        // 未添付scrapを非編集モードに
        Button commandBarScraps = (Button)findViewById(R.id.scrapbook_commandbar_scraps);
        commandBarScraps.setSelected(false);
        commandBarScraps.setShadowLayer(0.0f, 0.0f, 0.0f, 0);

        // 添付scrapを非編集モードに
        ((ScrapbookView)findViewById(R.id.scrapbook_view)).setEditMode(false);
    }

    /**
     * Makes data current, brings the unattached id array up to date, shows the scrapbook and
     * chooses whether the scrap table opens. A null argument is ignored and changes nothing.
     */
    private void openScrapbook(ScrapbookData data) {
        if (data == null) {
            return;
        }

        currentScrapbook_ = data;

        /* 未添付scrap情報を更新 */
        ScrapManager manager = ScrapManager.getInstance();
        int unattachedScrapCount = manager.getUnattachedScrapCount();
        // Capacity is the unattached count plus this scrapbook's attached count, the most the list
        // can hold while this scrapbook is open, since only its scraps can be detached into it.
        // With 3 unattached and 2 attached scraps the array gets 5 slots.
        int scrapCount = unattachedScrapCount + manager.getAttachedScrapCount(data.getId());
        if (unattachedScrapIds_ == null) {
            unattachedScrapIds_ = new int[scrapCount];
            manager.getUnattachedScrapIds(unattachedScrapIds_);
            unattachedScrapCount_ = unattachedScrapCount;
        } else {
            // A short array is replaced: the old ids are copied when the unattached count is
            // unchanged and reloaded from ScrapManager otherwise. A big enough array is kept and
            // refilled only if the count changed, so it may hold spare slots past
            // unattachedScrapCount_.
            if (unattachedScrapIds_.length < scrapCount) {
                /* 配列を拡大する */
                int[] oldIds = unattachedScrapIds_;
                unattachedScrapIds_ = new int[scrapCount];
                if (unattachedScrapCount == unattachedScrapCount_) {
                    for (int i=0;i<unattachedScrapCount;i++) {
                        unattachedScrapIds_[i] = oldIds[i];
                    }
                } else {
                    manager.getUnattachedScrapIds(unattachedScrapIds_);
                    unattachedScrapCount_ = unattachedScrapCount;
                }
            } else if (unattachedScrapCount != unattachedScrapCount_) {
                manager.getUnattachedScrapIds(unattachedScrapIds_);
                unattachedScrapCount_ = unattachedScrapCount;
            }
        }

        final ScrapbookView scrapbookView = (ScrapbookView)findViewById(R.id.scrapbook_view);
        ((TextView)findViewById(R.id.scrapbook_titlebar_title)).setText(data.getTitle());
        scrapbookView.openScrapbook(data);
        // Scrolls to the portrait offset whatever the current orientation.
        scrapbookView.scrollTo(portraitScrollX_, 0);

        // A scrapbook with no attached scraps opens with the scrap table shown, ready to add some;
        // otherwise the table is closed.
        if (manager.getAttachedScrapCount(data.getId()) == 0) {
            /* スクラップがなければ、スクラップテーブルを表示 */
            showScrapTable();
        } else {
            hideScrapTable();
        }

        updateBarState();
    }

    /**
     * Asks for a title, then creates and opens a scrapbook with it. finish says whether cancelling
     * or a failed create also closes the activity, as when the activity was started only to create
     * a scrapbook.
     */
    private void showScrapbookDialog(final boolean finish) {
        final ScrapbookDialog dialog = new ScrapbookDialog(this);
        final ScrapManager manager = ScrapManager.getInstance();
        dialog.setTitle(R.string.scrapbook_dialog_new);
        // The default title is the untitled string plus the next number in two digits: with 4
        // scrapbooks it ends in " 05".
        dialog.setInitialText(getResources().getString(R.string.common_title_untitled) + String.format(" %02d", manager.getScrapbookCount()+1));
        dialog.setOnOkListener(new ScrapbookDialog.OnOkListener() {
                @Override
                public void onOk() {
                    try {
                        String title = dialog.getText().toString();
                        // Any exception from creating, looking up or opening is logged and, when
                        // finish is set, closes the activity; otherwise the current scrapbook
                        // stays open.
                        int id = (int)manager.createScrapbook(title);
                        ScrapbookData data = manager.getScrapbookDataById(id);
                        openScrapbook(data);
                    } catch (Exception e) {
                        Log.d(LOGTAG, e.toString());
                        if (finish) {
                            finish();
                        }
                    }
                }
            });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (finish) {
                        finish();
                    }
                }
            });
        DialogManager.showDialog(this, dialog, null);
    }

    /**
     * Appends id after the valid entries unless it is already listed, in which case it only logs a
     * warning. Room comes from the sizing in openScrapbook, since only scraps of the open
     * scrapbook are detached.
     */
    private void addToUnattachedScrapIds(int id) {
        for (int i=0;i<unattachedScrapCount_;i++) {
            if (unattachedScrapIds_[i] == id) {
                Log.w(LOGTAG, "already added: " + id);
                return;
            }
        }

        unattachedScrapIds_[unattachedScrapCount_++] = id;
    }

    /**
     * Removes the first match and shifts the later ids down one; an unknown id changes nothing.
     * For example, [7, 9, 4] with count 3, after removing 9, becomes [7, 4] with count 2, and the
     * last slot keeps its old value.
     */
    private void removeFromUnattachedScrapIds(int id) {
        int index = -1;

        for (int i=0;i<unattachedScrapCount_;i++) {
            if (unattachedScrapIds_[i] == id) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            --unattachedScrapCount_;
            for (int i=index;i<unattachedScrapCount_;i++) {
                unattachedScrapIds_[i] = unattachedScrapIds_[i+1];
            }
        }
    }

    /**
     * Prev and next are enabled only when ScrapManager finds a neighbour of the current scrapbook,
     * and New only while the count is below MAX_SCRAPBOOK_NUMBER.
     */
    private void updateBarState() {
        ScrapManager manager = ScrapManager.getInstance();
        findViewById(R.id.scrapbook_titlebar_prev).setEnabled(manager.getPreviousScrapbook(currentScrapbook_) != null);
        findViewById(R.id.scrapbook_titlebar_next).setEnabled(manager.getNextScrapbook(currentScrapbook_) != null);

        findViewById(R.id.scrapbook_commandbar_new).setEnabled(manager.getScrapbookCount() < ScrapManager.MAX_SCRAPBOOK_NUMBER);
    }

    /**
     * Table item view that keeps the ScrapData it shows, so the click and drop callbacks can read
     * it back, and loads its bitmap when drawn.
     */
    private class ScrapTableItem extends ShadowedImageView {
        private ScrapData scrapData_ = null;

        public ScrapTableItem(Context context) {
            super(context);
        }

        public ScrapData getScrapData() {
            return scrapData_;
        }

        public void setScrapData(ScrapData scrapData) {
            scrapData_ = scrapData;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The bitmap is set when this item shows none yet, and again when the scrap data's
            // bitmap has been purged from its cache.
            if (getDrawable() == null || scrapData_.hasImageBitmap() == false) {
                setImageBitmap(scrapData_.getImageBitmap());
            }
            super.onDraw(canvas);
        }
    }
}
