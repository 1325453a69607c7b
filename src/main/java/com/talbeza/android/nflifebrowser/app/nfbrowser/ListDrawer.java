/*
 * Draws one vertical list from an IMsnAdapter with OpenGL, scrolls it by a pixel offset and maps
 * touches to item indices. Eight item slots form a ring buffer that is rotated so slot 0 holds the
 * first drawn index, and a slot is reloaded from the adapter only when its stored index differs
 * from the one it must show. draw, onDown, getOffsetPos and cancelSelectItem lock on the adapter.
 * onDown stores the hit result that draw highlights while the finger is down and that onTap
 * forwards to the adapter, and the adapter calls onChanged when its data changes.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import javax.microedition.khronos.opengles.GL10;

/**
 * MSN画面のリストの描画・ヒットテスト・スクロールを行うためのクラス
 */
public class ListDrawer implements MsnActivity.IMsnDataSetObserver {
  /**
   * Also the ring buffer's size, so at most eight items are drawn or hit-tested at once.
   */
  public static final int MAX_VISIBLE_LIST_ITEM_NUM = 8;
  
  private MsnActivity.IMsnAdapter     adapter_;         // リストの内容を決定するためのアダプタ
  private float           scrollOffsetY_;   // 先頭からのスクロール量[pixel]
  private boolean         isTouching_;      // タッチ中はtrue
  private MsnPaint.IHitTestResult  hitTestResult_;   // タッチされた部分を特定するために利用する
  
  /* 
   * リストのスクロール時に、インデックスを書き直すと、
   * テクスチャを貼る位置に余計な処理が必要となるためリングバッファで管理する
   */
  private ListItem[] list_ = new ListItem[MAX_VISIBLE_LIST_ITEM_NUM];
  private int         offsetIndex_ = 0;  // リングバッファ用の先頭オフセット
  
  // リストのアイテム（アイテムの生成元のインデックスも管理する）
  private static class ListItem {
    private int index_ = -1;
    private AbstractMsnItem item_ = null;
    
    public int getIndex() {
      return index_;
    }

    public AbstractMsnItem getItem() {
      return item_;
    }
    
    public void setItem(int index, AbstractMsnItem item) {
      index_ = index;
      item_ = item;
    }

  }
  
  public ListDrawer(MsnActivity.IMsnAdapter adapter) {
    adapter_ = adapter;
    adapter.registerDataSetObserver(this);
    for (int i=0; i<MAX_VISIBLE_LIST_ITEM_NUM; i++) {
      list_[i] = new ListItem();
    }
  }
  
  public void destroy() {
    adapter_.unregisterDataSetObserver();
    adapter_ = null;
    for (int i=0; i<MAX_VISIBLE_LIST_ITEM_NUM; i++) {
      list_[i] = null;
    }
    hitTestResult_ = null;
  }
  
  public final MsnActivity.IMsnAdapter getAdapter() {
    return adapter_;
  }
  
  /**
   * リングバッファ中の指定した位置にあるアイテムを取得する。
   * @param index 
   * @return 未ロードの場合はnull
   */
  public AbstractMsnItem getItem(int index) {
    return getListItem(index).getItem();
  }
  
  /**
   * 画面先頭にあるアイテムを表すIndexを返す。
   */
  public final int getHeadItemIndex() {
    // Truncates the pixel offset to an item index; with an interval of 100 and an offset of 250
    // this returns 2.
    return (int)(scrollOffsetY_ / MsnPaint.getIntervalY());
  }
  
  /**
   * タッチされているアイテムのタップ処理を行う。
   */
  public void onTap(){
    if (hitTestResult_ != null) {
      getAdapter().onTap(hitTestResult_.getIndex(), hitTestResult_.isIconSelected());
    }
  }
  
  @Override
  public void onChanged() {
    // データセットが更新された際に行う処理
    hitTestResult_ = null;
    // Clamps the offset to 0..getOffsetRange(), so a list that shrank does not stay scrolled past
    // its end; with no items the range is negative and the offset becomes 0.
    scrollOffsetY_ = Math.max(0, Math.min(getOffsetRange(), getOffsetPos()));
    
    // リストのテクスチャを変更する
    for (int i=0; i<MAX_VISIBLE_LIST_ITEM_NUM; i++) {
      // dataIndexをinvalidにして強制的に更新させる
      list_[i].setItem(-1,list_[i].getItem());
    }
  }
  
  /**
   * 画面にリストを描画する。
   */
  public void draw(GL10 gl, float darkness) {
    synchronized(adapter_) {
      // 表示範囲を特定する
      final int startIndex = (int)(scrollOffsetY_ / MsnPaint.getIntervalY() - 1) ; // 画面の上に若干わずかな余裕を付け、急な移動などでTextureIDがセットされないアイテムを減らす
      // startIndex is -1 while the offset is under one interval, so it is clamped to 0 here. With
      // an interval of 100 and an offset of 250, startIndex is 1 and, for at least nine items,
      // items 1 through 8 are drawn.
      final int drawStartIndex = Math.max(0, startIndex);
      final int drawEndIndex = Math.min(adapter_.getCount(), startIndex+MAX_VISIBLE_LIST_ITEM_NUM)-1;
      
      // 表示していない上の部分のアイテムは不要なので、ListItemを使いまわす
      shiftListItem(drawStartIndex-getListItem(0).getIndex());

      // 描画を行う。
      MsnPaint.beginDrawItem(gl, darkness);
      // Items go from the last index up to the first, and each one's slot is its distance from
      // drawStartIndex.
      for (int tappedItemIndex = drawEndIndex; tappedItemIndex >= drawStartIndex; --tappedItemIndex) {
        ListItem item = getListItem(tappedItemIndex - drawStartIndex);
        // A mismatch means the slot held another item or was invalidated by onChanged; the old
        // item is handed to the adapter's getItem along with the new index.
        if (item.getIndex() != tappedItemIndex) {
          // 中味が変わってしまっているので、更新が必要
          item.setItem(tappedItemIndex, adapter_.getItem(tappedItemIndex, item.getItem()));
        }
        
        // 座標の調整
        final float y = MsnPaint.getIntervalY() * tappedItemIndex - scrollOffsetY_;

        // エフェクトの調整
        boolean drawActivate;
        // An item is highlighted only while the finger is down and it is the item the last onDown
        // hit.
        if (hitTestResult_ != null) {
          if (isTouching_ && tappedItemIndex == hitTestResult_.getIndex()) {
            drawActivate = true;
          } else {
            drawActivate = false;
          }
        } else {
          drawActivate = false;
        }
        
        MsnPaint.drawItem(gl, item.getItem().getTextureId(gl), y, tappedItemIndex, drawActivate);
      }
      MsnPaint.endDrawItem(gl);
    }
  }

  /**
   * リストの現在のスクロール位置を取得する
   * @return [pixel]
   */
  public float getOffsetPos() {
    synchronized(adapter_) {
      return scrollOffsetY_;
    }
  }
  
  /**
   * Offsetが取りうる、最大値を取得する。
   */
  public float getOffsetRange() {
    return (adapter_.getCount() - 1) * MsnPaint.getIntervalY();
  }
  
  /**
   * 現在のスクロール位置に最も近いアイテムのy座標を取得する。
   */
  public int getNearestItemPosition() {
    final float rangeOffsetPos = Math.max(0, Math.min(getOffsetRange(), getOffsetPos()));
    // Rounds to the closest item: an offset of 260 with an interval of 100 gives index 3 and
    // position 300.
    final int nearestIndex = Math.round(rangeOffsetPos / MsnPaint.getIntervalY());
    
    return MsnPaint.getIntervalY() * nearestIndex;
  }
  
  /**
   * プログラム上からリストのスクロール位置を動かす
   * @param dY
   */
  public void doScroll(float dY) {
    scrollOffsetY_ += dY;
  }
  
  /**
   * スクロール位置を任意のアイテムに合わす
   * @param index
   */
  public void scrollToIndex(int index) {
    // Clamps to a valid index, so -1 or a too-large index lands on the first or last item.
    int saveIndex = Math.max(0, Math.min(index, adapter_.getCount() - 1));
    scrollOffsetY_ = MsnPaint.getIntervalY() * saveIndex;
  }
  
  /**
   * 画面をタッチした時に呼ぶ。
   * @param x スクリーン座標系のx[pixel](左上が0,0)
   * @param y スクリーン座標系のy[pixel](左上が0,0)
   */
  public void onDown(float x, float y){
    synchronized(adapter_) {
      isTouching_ = true;
      
      // 表示範囲を特定する
      final int startIndex = (int)(scrollOffsetY_ / MsnPaint.getIntervalY());
      final int drawStartIndex = Math.max(0, startIndex);
      final int drawEndIndex = Math.min(adapter_.getCount(), startIndex+MAX_VISIBLE_LIST_ITEM_NUM)-1;
  
      if (drawStartIndex > drawEndIndex) {
        // データがない
        hitTestResult_ = null;
      } else {
        // ヒットテストを行う
        final int indexArray[] = new int[drawEndIndex-drawStartIndex+1];
        // インデックスを作成し、渡す
        shiftListItem(drawStartIndex - getListItem(0).getIndex());
        for (int i=0; i<indexArray.length; i++) {
          indexArray[i] = getListItem(i).getIndex();
        }
        hitTestResult_ = MsnPaint.hitTest((int)x, (int)y, indexArray);
        if (hitTestResult_ != null) {
          // hitTest reports -1 for a touch on empty space, which is treated like no hit.
          if (hitTestResult_.getIndex() == -1) {
            // 空白は選択しない
            hitTestResult_ = null;
          }
        }
      }
    }
  }
    
  
  /**
   * 指を離したときに呼ぶ。
   */
  public void cancelSelectItem() {
    synchronized(adapter_) {
      isTouching_ = false;
    }
  }
  

  /**
   * リスト描画用のリングバッファをずらすのに使う
   * @param offset
   */
  private void shiftListItem(int offset) {
    // Java's % keeps the sign of the dividend, so a negative result is moved into 0..7; offset
    // index 2 shifted by -5 gives -3 and then 5.
    offsetIndex_ = (offsetIndex_ + offset) % MAX_VISIBLE_LIST_ITEM_NUM;
    if (offsetIndex_ < 0) {
      offsetIndex_ += MAX_VISIBLE_LIST_ITEM_NUM;
    }
  }
  

  /**
   * リングバッファ中から取得するのに使う。
   * @param offset
   */
  private ListItem getListItem(int offset) {
    int index = offsetIndex_ + offset;
    // One subtraction is enough because offsetIndex_ stays in 0..7 and callers pass offsets below
    // eight.
    if (index >= MAX_VISIBLE_LIST_ITEM_NUM) {
      index -= MAX_VISIBLE_LIST_ITEM_NUM;
    }
    return list_[index];
  }
}
