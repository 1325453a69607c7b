/*
 * Shows a full-screen dialog listing the bookmarks for the current filter, each with a check box,
 * title, thumbnail and tag icon, and lets the user delete checked items, edit one bookmark, switch
 * filter or rename tags. The list comes from BookmarkManager for filterType_ and is read by
 * SlowAdapter and handler_ through getBookmarkList(). handler_ loads thumbnails a little at a
 * time: each message sets at most one newly available bitmap and reposts itself, and scroll
 * callbacks pause it through busy_ while the list flings. The nested dialogs save their edits when
 * closed with Back, then updateBookmarkList or updateCommandBar refreshes this dialog.
 * checkedCount_ counts checked rows to enable the delete button.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.Log;

import java.util.List;

/**
 * ブラウザのブックマーク編集Dialog
 */
public class BookmarkDialog extends Dialog implements AbsListView.OnScrollListener, View.OnClickListener {
	private static final String LOGTAG = "nfb";
	/**
	 * 表示リスト
	 */
	private List<BookmarkData> bookmarkList_;
	/**
	 * BOOKMARKリスト可視判定方法
	 */
	private int filterType_;
	/**
	 * 表示更新用ハンドラ
	 */
	private Handler handler_ = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// While the list is flinging, rows are left alone and the message retries every 500 ms
			// until onScrollStateChanged clears busy_.
			if (busy_) {
				// リストがビジーなので、適当にあとで実行する
				handler_.sendEmptyMessageDelayed(0, 500);
				return;
			}

			// 指定位置が含まれる領域の処理と更新を行う。
			// Handler は複数の場所で再利用されるため、
			// Handler の loop を連鎖させて全領域を更新する。
			final ListView lv = (ListView) findViewById(R.id.list);
			// Visible row i maps to list index first + i; for example first 5 and count 4 cover
			// indexes 5 to 8.
			final int first = lv.getFirstVisiblePosition();
			final int count = lv.getChildCount();

			int i;
			for (i = 0; i < count; ++i) {
				final BookmarkData data = getBookmarkList().get(i + first);
				// Only a row without a thumbnail yet is looked at; when its bitmap is now
				// available it is set straight on that row's ImageView, and the loop stops after
				// that one row, reposting after 10 ms to handle the next.
				if (!data.hasThumbnailBitmap()) {
					final Bitmap bitmap = data.getThumbnailBitmap();
					if (bitmap != null) {
						final View view = lv.getChildAt(i);
						final ImageView image = (ImageView)view.findViewById(R.id.bookmark_item_thumbnail);
						image.setImageBitmap(bitmap);

						handler_.sendEmptyMessageDelayed(0, 10);
						break;
					}
				}
			}

			// i reaches count only when no visible row received a bitmap in this pass; then the
			// visible items refresh their caches and the adapter rebinds, which ends the chain
			// until another message is sent.
			if (i == count) {
				for (i = 0; i < count; ++i) {
					final BookmarkData data = getBookmarkList().get(i + first);
					data.updateCache();
				}
				((BaseAdapter)lv.getAdapter()).notifyDataSetChanged();
			}
		}
	};
	/**
	 * ListViewがビジー状態であるか否かを表すフラグ
	 */
	private boolean busy_ = false;
	/**
	 * チェックされたブックマークの数を示すカウンタ
	 */
	private int checkedCount_ = 0;

	/**
	 * Called when the scroll state changes.
	 * スクロール状態に応じて、サムネイルの表示更新を制御する。
	 * 
	 * @param view The view whose scroll state is being reported
	 * @param scrollState The current scroll state.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Idle schedules an almost immediate pass; touch scrolling schedules one after 250 ms only
		// when none is pending, so dragging does not stack messages; fling only sets busy_, so
		// pending passes defer themselves.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			busy_ = false;

			// 画面表示を更新
			handler_.sendEmptyMessageDelayed(0, 1);

			break;

		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			busy_ = false;

			// リストの変化を見て、場合によっては画面を更新する
			if (!handler_.hasMessages(0))
				handler_.sendEmptyMessageDelayed(0, 250);

			break;

		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			busy_ = true;

			// 何もしない
			break;
		}
	}

	/**
	 * Callback method to be invoked when the list or grid has been scrolled.
	 * @param view The view whose scroll state is being reported
	 * @param firstVisibleItem the index of the first visible cell (ignore if visibleItemCount == 0)
	 * @param visibleItemCount the number of visible cells
	 * @param totalItemCount the number of items in the list adaptor
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 何もしない
	}

	public BookmarkDialog(Context context, int filterType) {
		super(context, R.style.bookmark_edit_theme);

		// ユーザーが枠外をタッチしても Dialog を閉じないようにする
		setCanceledOnTouchOutside(false);

		// The filter type selects the list from BookmarkManager; updateBookmarkList falls back to
		// -2 when a filter gives no items.
		filterType_ = filterType;
	}

	/**
	 * ボタンのクリック処理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The filter dialog reports its choice through onSelected, which reloads the list and
		// filter label for the new type.
		case R.id.bookmark_filter: {
			final BookmarkFilterDialog dialog = new BookmarkFilterDialog(getContext(), filterType_) {
				@Override
				protected void onSelected(int filterType) {
					BookmarkDialog.this.updateBookmarkList(filterType);
				}
			};
			dialog.setGravity(Gravity.TOP);
			dialog.show();
			break;
		}

		case R.id.settings: {
			final Dialog dialog = new BookmarkTagSettingDialog(getContext());
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					// Tag names may have been renamed, so only the filter label is redrawn; the
					// list itself is not reloaded.
					BookmarkDialog.this.updateCommandBar();
				}
			});
			dialog.show();
			break;
		}

		case R.id.bookmark_delete:
			deleteCheckedBookmarks();
			break;

		default:
			assert false;
			break;
		}
	}

	/**
	 * 終了
	 */
	@Override
	public void dismiss() {
		Log.i(LOGTAG, "BookmarkDialog.dismiss");
		super.dismiss();

	}

	/**
	 * リストアイテムをクリックしたときの処理
	 * @param id リストアイテムの位置
	 */
	public void onItemClick(int id) {
		// id is the row position that SlowAdapter stored as the row view's id, so it indexes
		// bookmarkList_ directly.
		final BookmarkData data = getBookmarkList().get(id);
		final Dialog dialog = new BookmarkEditDialog(getContext(), data);
		dialog.show();
	}

	/**
	 * 現在のフィルタ種別を取得する
	 * @return フィルタ種別
	 */
	public final int getFilterType() {
		return filterType_;
	}

	/**
	 * （開始）
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_edit);

		// 表示リスト作成
		bookmarkList_ = createBookmarkList();

		// ダイアログ全体の指定
		final Window window = getWindow();
		window.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// チェック状態をリセット
		resetCheckState();

		// タイトルバー
		final FrameLayout titleLayout = (FrameLayout)getWindow().findViewById(R.id.title_bar);
		final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The command bar is inflated into the window's title_bar frame; its filter, settings and
		// edit buttons are found on that view.
		final View titleBar = (LinearLayout)inflater.inflate(R.layout.bookmark_commandbar, null);
		titleLayout.addView(titleBar);

		// タイトルバーのボタン
		titleBar.findViewById(R.id.bookmark_edit).setEnabled(false);
		titleBar.findViewById(R.id.settings).setEnabled(true);
		

		// リスト(下)のボタン
		findViewById(R.id.bookmark_delete).setEnabled(false);

		// リスト(中)のスクロール処理用
		final ListView lv = (ListView) findViewById(R.id.list);
		lv.setOnScrollListener(this);
		lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
		lv.setDividerHeight(0);
		lv.setAdapter(new SlowAdapter());

		((Button) titleBar.findViewById(R.id.bookmark_edit)).setVisibility(View.INVISIBLE);
		((Button) titleBar.findViewById(R.id.settings)).setOnClickListener(this);
		((Button) titleBar.findViewById(R.id.settings)).setText(R.string.bookmark_menu_tag_setting);
		titleBar.findViewById(R.id.bookmark_filter_button).setBackgroundResource(R.drawable.filter_down);
		final String text = getFilterText();
		((TextView)titleBar.findViewById(R.id.bookmark_filter_text)).setText(text);
		((Button) findViewById(R.id.bookmark_delete)).setOnClickListener(this);
		titleBar.findViewById(R.id.bookmark_filter).setOnClickListener(this);
		titleBar.findViewById(R.id.settings).setOnClickListener(this);

		// キャッシュ更新用へ接続
		handler_.sendEmptyMessageDelayed(0, 250);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onSearchRequested() {
		// 検索キーを抑制する
		return false;
	}

	/**
	 * 指定位置が表示されるまで選択を繰り返す
	 */
	private static void setSelection(ListView listView, int pos) {
		// Calls setSelection after 250 ms and repeats every 100 ms until pos is the first visible
		// row or the last row is in view; for example pos 6 in 8 rows with 5 visible stops once
		// first is 3, since 3 + 5 is not below 8.
		final int position = pos;
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(position);
				int first = listView.getFirstVisiblePosition();
				int count = listView.getChildCount();
				if (first != position && (first + count) < listView.getCount()) {
					listView.postDelayed(this, 100);
				}
			}
		}, 250);
	}

	/**
	 * 画面表示用のブックマークリスト（およびキャッシュリスト）を作成する
	 * @return ブックマークリスト
	 */
	private List<BookmarkData> createBookmarkList() {
		// Reads the list for filterType_, so callers must set filterType_ first.
		return BookmarkManager.getInstance().getList(filterType_);
	}

	/**
	 * フィルタテキストを取得する。
	 * @return フィルタテキスト
	 */
	private String getFilterText() {
		return BookmarkManager.getInstance().getFilterText(filterType_);
	}

	/**
	 * ブックマークを更新する
	 * @param data 更新対象のブックマーク
	 * @param title タイトル
	 * @param url URL
	 * @param tagid タグID
	 */
	private void updateBookmark(BookmarkData data, String title, String url, int tagid) {
		// ブックマーク更新
		final ContentValues values = new ContentValues();
		// Values are keyed title, url and tagid; a failing update is only logged, and the list is
		// reloaded either way.
		values.put("title", title);
		values.put("url", url);
		values.put("tagid", tagid);
		// ブックマークデータ更新
		try {
			BookmarkManager.getInstance().update(data.getId(), values);
		} catch (Exception e) {
			Log.d(LOGTAG, e.toString());
		}

		// 表示を更新する
		updateBookmarkList(filterType_);
	}

	/**
	 * チェックをすべてオフにする。
	 */
	private void resetCheckState() {
		for (final BookmarkData data: BookmarkManager.getInstance().getAllItems()) {
			data.setChecked(false);
		}
	}

	/**
	 * チェックされたブックマークを削除する
	 */
	private void deleteCheckedBookmarks() {

		// ブックマークを削除する
		final int deleteCount = BookmarkManager.getInstance().deleteCheckedItems();
		// ボタン(削除)の無効化
		this.findViewById(R.id.bookmark_delete).setEnabled(false);
		// The counter is zeroed along with disabling the button; the list is reloaded only when at
		// least one item was deleted.
		checkedCount_ = 0;

		if (deleteCount > 0) {
			// 表示を更新する
			updateBookmarkList(filterType_);
		}
	}

	/**
	 * ブックマークリストを更新する。
	 * @param filterType タグIDまたは×：表示順序
	 */
	private void updateBookmarkList(int filterType) {
		filterType_ = filterType;
		bookmarkList_ = createBookmarkList();

		// An empty result falls back to filter -2; if that is empty too, pending handler messages
		// are removed so none touches the list, and the dialog closes. For example, deleting the
		// last item under a tag switches to -2, and deleting the last item of all closes the
		// dialog.
		if (bookmarkList_.size() == 0 && filterType_ != -2) {
			filterType_ = -2;
			bookmarkList_ = createBookmarkList();
		}

		if (bookmarkList_.size() == 0) {
			handler_.removeMessages(0);
			this.dismiss();
		}	else {
			updateCommandBar();

			// The adapter reads bookmarkList_ through getBookmarkList, so notifying it shows the
			// new list; the handler chain is restarted to load its thumbnails.
			ListView lv = (ListView) findViewById(R.id.list);
			((BaseAdapter)lv.getAdapter()).notifyDataSetChanged();

			// キャッシュ更新用へ接続
			handler_.sendEmptyMessageDelayed(0, 250);
		}
	}

	/**
	 * コマンドバーを更新する
	 */
	private void updateCommandBar() {
		// The filter text view lives in the command bar inflated into the title frame, and
		// findViewById on the dialog reaches it there.
		final String text = getFilterText();
		((TextView)findViewById(R.id.bookmark_filter_text)).setText(text);
	}

	/**
	 * ブックマークリストを取得する
	 */
	private List<BookmarkData> getBookmarkList() {
		return bookmarkList_;
	}

	/**
	 * Shows one bookmark's title and URL with an eight-row tag chooser; the chosen tag is held in
	 * tagId_ and nothing is written until Back is pressed.
	 */
	private class BookmarkEditDialog extends Dialog {
		private BookmarkData data_;
		private int tagId_ = 0;
		
		public BookmarkEditDialog(Context context, BookmarkData data) {
			super(context, R.style.bookmark_edit_theme);
			data_ = data;
			tagId_ = data.getTagId();
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			setContentView(R.layout.bookmark_item_edit);

			// ダイアログ全体の指定
			final Window window = getWindow();
			window.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
			// ステータスバーの領域を確保
			window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);

			// ブックマーク詳細表示
			((TextView)findViewById(R.id.edit_bookmark_title)).setText(data_.getTitle());
			((TextView)findViewById(R.id.edit_bookmark_url)).setText(data_.getUrl());

			// onBackPressed saves before calling super, which cancels the dialog and ends here; a
			// cancel that skips onBackPressed discards edits.
			setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					BookmarkEditDialog.this.dismiss();
				}
			});

			final ListView lv = (ListView)findViewById(R.id.list);
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lv.setDividerHeight(getContext().getResources().getDimensionPixelSize(R.dimen.tag_list_divider_height));
			lv.setDivider(getContext().getResources().getDrawable(R.drawable.tag_line));
			final SelectAdapter adapter = new SelectAdapter();
			lv.setAdapter(adapter);
			// The adapter consumes every key except Back, so Back still reaches onBackPressed.
			lv.setOnKeyListener(adapter);
			lv.setFocusable(true);
			// Row positions equal tag ids, so this scrolls the chooser to the current tag's row.
			BookmarkDialog.setSelection(lv, tagId_);
		}

		@Override
		public boolean onSearchRequested() {
			// 検索キーを抑制する
			return false;
		}
		
		@Override
		public void onBackPressed() {
			// テキスト
			final TextView editTextTitle = (TextView)findViewById(R.id.edit_bookmark_title);
			final TextView editTextUrl = (TextView)findViewById(R.id.edit_bookmark_url);
			final String title = editTextTitle.getText().toString();
			final String url = editTextUrl.getText().toString();
			final int tagid = tagId_;

			// ブックマーク設定を更新
			if (!title.equals(data_.getTitle())
			||  !url  .equals(data_.getUrl())
			||   tagid    != data_.getTagId())
				BookmarkDialog.this.updateBookmark(data_, title, url, tagid);

			super.onBackPressed();
		}

		private class SelectAdapter extends BaseAdapter implements View.OnKeyListener {
			private RadioItem[] list_;
			/**
			 * Index of the row held down, or -1; all RadioItems share it, so only one row shows
			 * pressed.
			 */
			private int pressedId_ = -1;

			public SelectAdapter() {
				super();

				// One RadioItem per tag id 0 to 7, with position equal to tag id.
				list_ = new RadioItem[8];
				for (int i = 0; i < list_.length; ++i)
					list_[i] = new RadioItem(i);
			}
			@Override
			public int getCount() {
				return list_.length;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertview, ViewGroup parent) {
				final RadioItem item = list_[position];
				View view = convertview;
				if (view == null) {
					final LayoutInflater inflater = (LayoutInflater)
						BookmarkEditDialog.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.tag_list_item, null);
				}

				final View iconView = view.findViewById(R.id.tag_item_icon);
				final TextView textView = (TextView)view.findViewById(R.id.tag_item_text);
				final int iconId = BookmarkManager.getTagIconId(position);
				// An icon id of 0 means the tag has no icon, so the icon view is hidden.
				if (iconId == 0)
					iconView.setVisibility(View.GONE);
				else {
					iconView.setBackgroundResource(iconId);
					iconView.setVisibility(View.VISIBLE);
				}
				textView.setText(BookmarkManager.getInstance().getTagText(position));
				// The RadioItem binds to whichever recycled view it was given last and touches
				// only that view afterwards.
				item.updateView(view);

				return view;
			}

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// BACK キー以外はリストで消費する
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					return false;	// 透過
				default:
					return true;
				}

			}

			/**
			 * Handles touches on one row's cover view and draws its pressed and checked state.
			 */
			private class RadioItem implements View.OnTouchListener {
				private View itemView_;
				private int  index_;

				public RadioItem(int index) {
					index_ = index;
				}

				public void updateView(View itemView) {
					itemView_ = itemView;
					getItemView().findViewById(R.id.tag_item_cover).setOnTouchListener(this);

					final RadioButton radioButton = (RadioButton)getItemView().findViewById(R.id.tag_item_radio);
					// The radio reflects tagId_, so notifyDataSetChanged after a selection moves
					// the check to the new row.
					radioButton.setChecked(index_ == tagId_);

					updateResource(false);
				}

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					final int action = event.getAction();

					switch (action) {
					case MotionEvent.ACTION_DOWN:
						// Hides the soft keyboard opened for the title or URL fields before
						// highlighting the row.
						final InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
						v.requestFocus();
						updateResource(true);

						break;

					case MotionEvent.ACTION_UP:
						// A release selects this tag only while this row is still the pressed one;
						// for example pressing row 3 sets pressedId_ to 3, and lifting on it sets
						// tagId_ to 3.
						if (index_ == pressedId_)
							tagId_ = index_;
						// fall through
					case MotionEvent.ACTION_CANCEL:
						// Release and cancel both rebind every row and clear this row's highlight.
						SelectAdapter.this.notifyDataSetChanged();
						updateResource(false);

						break;
					}

					// Returning true keeps the rest of the gesture coming to this listener.
					return true;
				}

				protected final View getItemView() {
					return itemView_;
				}

				private void updateResource(boolean isPressed) {
					// A second press on the already pressed row returns early; a release always
					// resets pressedId_ to -1 and restores the normal color with the pressed
					// background hidden.
					if (isPressed) {
						// 現在と異なるか
						if (pressedId_ == index_)
							return;
						else
							pressedId_ = index_;
					} else {
						pressedId_ = -1;
					}

					final int colorIndex      = isPressed? R.color.tag_item_text_pressed: R.color.tag_item_text;
					final int visibilityValue = isPressed? View.VISIBLE                : View.INVISIBLE;
					final int color = getContext().getResources().getColor(colorIndex);
					setTextColor(color);
					final View backgroundView = getItemView().findViewById(R.id.tag_item_background_pressed);
					backgroundView.setVisibility(visibilityValue);
				}

				protected void setTextColor(int color) {
					final TextView textView = (TextView)getItemView().findViewById(R.id.tag_item_text);
					textView.setTextColor(color);
				}
			}
		}
	}

	/**
	 * Lists each editable tag as an editable text row and saves only the renamed ones when Back is
	 * pressed.
	 */
	private class BookmarkTagSettingDialog extends Dialog {
		public BookmarkTagSettingDialog(Context context) {
			super(context, R.style.bookmark_edit_theme);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			setContentView(R.layout.bookmark_tag_edit);

			// ダイアログ全体の指定
			final Window window = getWindow();
			window.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);

			final LayoutInflater inflater = getLayoutInflater();
			final LinearLayout parentView = (LinearLayout)findViewById(R.id.list);
			final int itemHeight = getContext().getResources().getDimensionPixelSize(R.dimen.bookmark_tag_edit_item_height);

			for (int tagId = 0; tagId < 8; ++tagId) {
				if (!BookmarkManager.isEditableTag(tagId))
					continue;
				View childView = inflater.inflate(R.layout.bookmark_tag_edit_item, null);
				// The row's view id holds its tag id so onBackPressed can map each row back to its
				// tag.
				childView.setId(tagId);

				parentView.addView(childView, ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
	
				final TextView textView = (TextView)childView.findViewById(R.id.tag_item_text);
				textView.setText(BookmarkManager.getInstance().getTagText(tagId));

				final ImageView iconView = (ImageView)childView.findViewById(R.id.tag_item_icon);
				final int resId = BookmarkManager.getTagIconId(tagId);
				if (resId != 0)
					iconView.setImageResource(resId);
			}
		}

		@Override
		public boolean onSearchRequested() {
			// 検索キーを抑制する
			return false;
		}

		@Override
		public void onBackPressed() {
			final LinearLayout parentView = (LinearLayout)findViewById(R.id.list);

			// Rows exist only for editable tags, so child index and tag id can differ and the id
			// set in onCreate is used; a failed update is logged and the remaining rows are still
			// saved.
			for (int i = 0; i < parentView.getChildCount(); ++i) {
				final View childView = parentView.getChildAt(i);
				final int tagId = childView.getId();

				final TextView textView = (TextView)childView.findViewById(R.id.tag_item_text);
				final String newText = textView.getText().toString();
				final String oldText = BookmarkManager.getInstance().getTagText(tagId);
				if (!oldText.equals(newText)) {
					// テキストが異なる場合のみ更新する
					try {
						BookmarkManager.getInstance().updateTag(tagId, newText);
					} catch (Exception e) {
						Log.d(LOGTAG, e.toString());
					}
				}
			}

			super.onBackPressed();
		}
	}

	/**
	 * ブックマークリスト表示用のリスナー＆アダプタ。
	 */
	private class SlowAdapter extends BaseAdapter implements View.OnClickListener, View.OnTouchListener {

		/**
		 * Position of the row held down, or -1.
		 */
		private int pressedId_ = -1;

		@Override
		public int getCount() {
			// Count follows bookmarkList_, which updateBookmarkList replaces.
			return getBookmarkList().size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				final LayoutInflater inflater = (LayoutInflater)
				   getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.bookmark_item, null);
			} else {
				view = convertView;
			}

			// The position is stored as the view id; onClick, onTouch, updateView and
			// updatePressed read it back to find the bookmark.
			view.setId(position);
			view.setOnClickListener(this);
			view.setOnTouchListener(this);
			updateView(view);

			return view;
		}

		@Override
		public void onClick(View v) {
			final int id = v.getId();
			onItemClick(id);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int id = v.getId();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pressedId_ = id;
				updatePressed(v);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pressedId_ = -1;
				updatePressed(v);
				break;
			}

			// Click イベントに渡る
			return false;
		}

		/**
		 * ブックマークの表示内容を更新する。
		 * @param view
		 */
		private void updateView(View view) {
			final int position = view.getId();
			final CheckBox checkBox = (CheckBox)view.findViewById(R.id.bookmark_item_checkbox);
			final TextView  textView  = (TextView)view.findViewById(R.id.bookmark_item_title);
			final ImageView thumbnail = (ImageView)view.findViewById(R.id.bookmark_item_thumbnail);
			final ImageView tag       = (ImageView)view.findViewById(R.id.bookmark_item_tag);
			final BookmarkData data = getBookmarkList().get(position);

			textView.setText(data.getTitle());
			final Bitmap bitmap;
			// Until the thumbnail is cached the default bitmap is drawn; handler_ later swaps in
			// the real one.
			if (data.hasThumbnailBitmap())
				bitmap = data.getThumbnailBitmap();
			else
				bitmap = data.getDefaultBitmap();
			thumbnail.setImageBitmap(bitmap);

			// 入力イベント用のリスナー
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
					if ((  isChecked && !data.isChecked())
					||  (!isChecked &&  data.isChecked())) {
						data.setChecked(isChecked);
						checkedCount_ += isChecked? 1: -1;
						BookmarkDialog.this.findViewById(R.id.bookmark_delete).setEnabled(checkedCount_ > 0);
					}
				}
			});
			checkBox.setChecked(data.isChecked());

			final int tagResId = BookmarkManager.getTagIconId(data.getTagId());
			if (tagResId != 0) {
				tag.setImageResource(tagResId);
				tag.setVisibility(View.VISIBLE);
			} else {
				tag.setVisibility(View.INVISIBLE);
			}

			// A recycled view may still show another row's pressed look, so it is redrawn for this
			// position.
			updatePressed(view);
		}

		private void updatePressed(View view) {
			final int position  = view.getId();
			final TextView textView = (TextView)view.findViewById(R.id.bookmark_item_title);

			final int index = (position == pressedId_)? R.color.bookmark_item_text_pressed: R.color.bookmark_item_text;
			final int visibilityValue = (position == pressedId_)? View.VISIBLE: View.INVISIBLE;
			view.findViewById(R.id.bookmark_item_background_pressed).setVisibility(visibilityValue);
			final int color = getContext().getResources().getColor(index);			
			textView.setTextColor(color);
		}
	}
}
