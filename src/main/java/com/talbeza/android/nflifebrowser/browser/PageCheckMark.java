package com.talbeza.android.nflifebrowser.browser;

import java.util.ArrayList;
import java.util.List;

/**
 * Check marks of one page, at most MAX_CHECK_MARK_SIZE (15). The mark that fills the list is
 * flagged as last.
 */
public class PageCheckMark {
  //ページごとのチェックマークの最大数
  private static final int    MAX_CHECK_MARK_SIZE = 15;
  //チェックマークのリスト
  private final List<CheckMark> checkMarks_ = new ArrayList<CheckMark>();
  // 最後に追加されたチェックマーク
  private CheckMark lastAddedCheckMark_ = null;
  //チェックマークの数が変化した時に通知するイベントリスナー
  private CheckMarkMode.ICheckMarkCountChangeListener checkMarkCountListener_;
  //CheckMark が追加された向き
  private int orientation_;

  /**
   * CheckMark を追加する
   * @param x ページの座標系の X 位置
   * @param y ページの座標系の Y 位置
   * @param checkMarkAddedListener CheckMark が追加された時に発生させるイベントリスナ
   */
  public void add(int x, int y, CheckMarkMode.ICheckMarkAdded checkMarkAddedListener) {
    final CheckMark checkMark = new CheckMark(x, y);

    // A full list ignores the new mark: it is not added, no listener fires, and
    // lastAddedCheckMark_ stays as it was.
    if(checkMarks_.size() != MAX_CHECK_MARK_SIZE) {
      checkMarks_.add(checkMark);
      checkMark.add(checkMarkAddedListener);
      // Only the mark that brings the count to exactly 15 gets the last flag.
      if(checkMarks_.size() == MAX_CHECK_MARK_SIZE) {
        checkMark.setIsLast(true);
      }
      if(checkMarkCountListener_ != null) {
        checkMarkCountListener_.onCheckMarkCountChange();
      }
      lastAddedCheckMark_ = checkMark;
    }
  }
  
  /**
   * 指定された CheckMark を削除する
   */
  public void  remove(final CheckMarkMode.ICheckMarkView view) {
    // Whether the list was full must be taken before removal, because the size changes inside the
    // loop.
    final boolean oneBeforeMode = checkMarks_.size() == MAX_CHECK_MARK_SIZE;
    for(final CheckMark checkMark : checkMarks_) {
      if(checkMark.isSame(view)) {
        checkMark.remove();
        // Removing while iterating is only safe because of the break right after.
        checkMarks_.remove(checkMark);
        if(checkMarkCountListener_ != null) {
          checkMarkCountListener_.onCheckMarkCountChange();
        }
        // The list was full and the removed mark was not the flagged one, so the flag moves off
        // the last-added mark. If the removed mark was the flagged one, it is already gone.
        if(oneBeforeMode && !lastAddedCheckMark_.equals(checkMark)) {
          // 最大数から減った場合は、最後に追加した CheckMark の最後尾フラグを解除する
          lastAddedCheckMark_.setIsLast(false);
        }
        break;
      }
    }
  }
  
  /**
   * 引数の過去のCheckMarkより後のCheckMarkで一番早く表示される（左上）CheckMark を取得する
   * @param x ページの座標系の X 位置
   * @param y ページの座標系の Y 位置
   * @param targetWidth checkMarkがタップしたかしないかを調べる時に使用する幅を指定する(縦向きなのか横向きなのか)
   * @param targetHeight checkMarkがタップしたかしないかを調べる時に使用する高さを指定する(縦向きなのか横向きなのか)
   * @return CheckMark 形状によっては指定された座標系のCheckMarkが存在しない可能性がある
   */
  public CheckMark next(int x, int y, int targetWidth, int targetHeight) {
    // Picks the mark with the smallest Y strictly below y, skipping any mark inside the tapped
    // rectangle. Ties on Y go to the smaller X, and equal X keeps the later one. Example: y 80
    // with marks (50,100), (10,100), (0,300) gives (10,100). Returns null when none qualify.
    CheckMark next = null;
    int position = Integer.MAX_VALUE;
    int positionHorizontal = Integer.MAX_VALUE;
    for(final CheckMark checkMark : checkMarks_) {
      final int checkMarkX = checkMark.getX();
      final int checkMarkY = checkMark.getY();
      if (!isPointedIn(x, y, targetWidth, targetHeight, checkMarkX, checkMarkY) &&
          y < checkMarkY && checkMarkY <= position && (checkMarkY != position || checkMark.getX() <= positionHorizontal)) {
        // y より下にある CheckMark のうち最も上にあるものを次の CheckMark とする
        next = checkMark;
        position = checkMarkY;
        positionHorizontal = checkMark.getX();
      }
    }
    return next;
  }
  
  /**
   * 引数の過去のCheckMarkより前のCheckMarkで一番遅い表示される（右下）CheckMark を取得する
   * @param x ページの座標系の X 位置
   * @param y ページの座標系の Y 位置
   * @param targetWidth checkMarkがタップしたかしないかを調べる時に使用する幅を指定する(縦向きなのか横向きなのか)
   * @param targetHeight checkMarkがタップしたかしないかを調べる時に使用する高さを指定する(縦向きなのか横向きなのか)
   * @return CheckMark 形状によっては指定された座標系のCheckMarkが存在しない可能性がある
   */
  public CheckMark prev(int x, int y, int targetWidth, int targetHeight) {
    // Mirror of next(): the largest Y strictly above y, with ties going to the larger X. Because
    // position starts at 0, a mark with negative Y is never returned, and a mark at Y 0 only when
    // its X > 0.
    CheckMark prev = null;
    int position = 0;
    int positionHorizontal = 0;
    for(final CheckMark checkMark : checkMarks_) {
      final int checkMarkX = checkMark.getX();
      final int checkMarkY = checkMark.getY();
      if (!isPointedIn(x, y, targetWidth, targetHeight, checkMarkX, checkMarkY) &&
          position <= checkMarkY && checkMarkY < y && (checkMarkY != position || checkMark.getX() > positionHorizontal)){
        // y より上にある CheckMark のうち最も下にあるものを前の CheckMark とする
        prev = checkMark;
        position = checkMarkY;
        positionHorizontal = checkMark.getX();
      }
    }
    return prev;
  }
  
  /**
   * 最大枚数かどうかの判定に使う枚数つまり最大枚数を返す
   * @return CheckMark の最大枚数
   */
  protected int getMaxCheckMarkSize() {
    return MAX_CHECK_MARK_SIZE;
  }

  /**
   * 画面上にある すべての CheckMark を削除する
   */
  public void removeAll() {
    for(final CheckMark checkMark : checkMarks_) {
      checkMark.remove();
    }
    checkMarks_.clear();
    if(checkMarkCountListener_ != null) {
      checkMarkCountListener_.onCheckMarkCountChange();
    }
  }

  /**
   * 全ての CheckMark のクリアボタンを削除する
   * @return Boolean 状態が変化した場合のみ、再描画する必要があるので状態の変化があったかどうかの判定結果
   */
  public boolean deleteAllClearButton() {
    // Every mark is visited. The loop does not stop at the first change, so all clear buttons are
    // removed.
    boolean isDeleted = false;
    for(final CheckMark checkMark : checkMarks_) {
      if(checkMark.setHaveClear(false)) {
        isDeleted = true;
      }
    }
    return isDeleted;
  }

  /**
   * Sets the flag only on the first matching mark. Returns false when no mark matches or the state
   * is unchanged.
   */
  public boolean setHaveClear(CheckMarkMode.ICheckMarkView checkMark, boolean haveClear) {
      boolean result = false;
      for(CheckMark selfCheckMark : checkMarks_) {
          if(selfCheckMark.isSame(checkMark)) {
              result = selfCheckMark.setHaveClear(haveClear);
              break;
          }
      }
      return result;
  }
  
  /**
   * 全てのチェックマークの表示/非表示を変更する
   * @param isVisible true:チェックマークを表示する false:チェックマークを非表示とする
   */
  public void changeVisibility(boolean isVisible) {
    for(final CheckMark checkMark : checkMarks_) {
      checkMark.changeVisibility(isVisible);
    }
  }
  
  /**
   * ズームの状態に応じて、画像を変更する
   */
  public void changeScale() {
    for(final CheckMark checkMark : checkMarks_) {
      checkMark.changeScale();
    }
  }

  /**
   * 引数の座標が引数の矩形内に存在するか判定する
   * @param x 矩形の左上の X 座標
   * @param y 矩形の左上の Y 座標
   * @param width  矩形の横サイズ
   * @param height 矩形の縦サイズ
   * @param pointX 位置を調べる X 座標
   * @param pointY 位置を調べる Y 座標
   * @return boolean true:矩形内に存在する false:矩形内に存在しない
   */
  private boolean isPointedIn(int x, int y, int width, int height, int pointX, int pointY) {
    // Edges are inclusive. x 0 with width 10 covers 0..10, which is 11 positions.
    return x <= pointX && pointX <= x + width && y <= pointY && pointY <= y + height;
  }

  public void setCheckMarkCountListener(final CheckMarkMode.ICheckMarkCountChangeListener checkMarkCountListener) {
    checkMarkCountListener_ = checkMarkCountListener;
    // Fires once at registration, so the new listener starts in sync with the current count.
    if(checkMarkCountListener_ != null) {
      checkMarkCountListener.onCheckMarkCountChange();
    }
  }
  
  public int getSize() {
    return checkMarks_.size();
  }
  
  /**
   * 現在の端末の向きをセットする
   * @param orientation 現在のデバイスの回転方向
   */
  public void setOrientation(int orientation) {
    // Only stored. Nothing in this class reads it.
    orientation_ = orientation;
  }

  public int getOrientation() {
    return orientation_;
  }
}
