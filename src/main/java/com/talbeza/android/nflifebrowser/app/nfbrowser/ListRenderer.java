/*
 * Renders several ListDrawer lists side by side on a GLSurfaceView, shifting them horizontally by
 * a pixel scroll and darkening each list by its distance from that scroll position. setAdapter
 * builds one ListDrawer per adapter and starts at the middle list; the GL thread then calls
 * onSurfaceCreated, onSurfaceChanged and onDrawFrame, which draw through MsnPaint. getNextScrollX,
 * getPrevScrollX and getSelectedListDrawer map the scroll to a list index by rounding.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;

import com.talbeza.android.nflifebrowser.lite.R;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * MSN画面のリスト群を描画するためのクラス
 */
public class ListRenderer implements GLSurfaceView.Renderer {
  private static final float DARKNESS_FACTOR = 0.4f; // リストが両側に消えていくとき、どの程度暗くなるか決める係数
  
  private Context context_;                           // 直接利用するのはgetContext()のみ。
  private float listIntervalX_;                       // 他のリストまでの距離[pixel]
  private List<ListDrawer> listDrawers_ = new ArrayList<ListDrawer>();
  private int backgroundTextureId_ = -1;

  private float scrollXRange_ = 0;     // スクロール範囲
  private float scrollX_ = 0;     // リストのスクロール量
  
  public ListRenderer(Context context) {
    context_ = context;
    listIntervalX_ = context.getResources().getDimension(R.dimen.msn_item_interval_x);
  }
  
  /**
   * リスト構造を構築するのに使うアダプタのセット。
   */
  public void setAdapter(MsnActivity.IMsnAdapter[] array) {
    listDrawers_.clear();
    for (MsnActivity.IMsnAdapter adapter : array) {
      listDrawers_.add(new ListDrawer(adapter));
    }
    
    // 中央に表示させるためのコード
    final int currentListIndex = (listDrawers_.size()-1) / 2;
    // With three adapters the middle index is 1 and the range is two intervals; with four, (4-1)/2
    // truncates to 1, so the left of the two middle lists is shown.
    scrollXRange_ = (listDrawers_.size() - 1) * listIntervalX_;
    
    // 初期のスクロール位置の設定
    setScrollX(currentListIndex * listIntervalX_);
  }
  
  /**
   * 各リストを破棄し、Contextへの参照を開放する。
   */
  public void destroy() {
    for (ListDrawer listDrawer : listDrawers_) {
      listDrawer.destroy();
    }
    listDrawers_.clear();
    context_ = null;
  }

  /**
   * GLSurfaceView calls this whenever a new GL context is created, so textures, including the
   * background, are built again each time.
   */
  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    // テクスチャ・ボタンの初期化
    MsnPaint.init(gl, getContext());
    
    // 背景の初期化
    makeBackgroundTexture(gl);
    
    // アイテムの初期化
    AbstractMsnItem.onSurfaceCreated();
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    // 描画イベントで利用される値をセットする
    MsnPaint.onSurfaceChanged(gl, width, height);
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    // バッファのクリア
    gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
    
    // 背景の描画
    MsnPaint.drawBackground(gl, backgroundTextureId_);
    
    // The outer translation moves every list left by scrollX_ and each inner one places list i at
    // i intervals, so list i appears at i*interval - scrollX_.
    gl.glPushMatrix();
    
    // 座標変換
    gl.glTranslatef(-scrollX_, 0, 0);

    // 各リストの描画
    final int listNum = listDrawers_.size();
    for (int i=0; i<listNum; i++) {
      gl.glPushMatrix();
      
      // 座標変換
      gl.glTranslatef(listIntervalX_ * i, 0, 0);
      // 表示されるリスト位置によって、darknessの補正を行う
      final float darkness = DARKNESS_FACTOR * Math.abs((listIntervalX_ * i) - scrollX_) / listIntervalX_;
      // darkness is 0 for the list at the scroll position and grows by 0.4 per interval of
      // distance, for example 0.4 for a neighbor and 0.8 two lists away.
      listDrawers_.get(i).draw(gl, darkness);
      
      // 座標変換の取り消し
      gl.glPopMatrix();
    }
    
    // 座標変換の取り消し
    gl.glPopMatrix();

  }


  /**
   * リストのスクロール位置を取得する
   * @return [pixel]
   */
  public float getScrollX() {
    return scrollX_;
  }
  
  
  /**
   * 次のリストのスクロール位置を取得する
   * @return [pixel]
   */
  public float getNextScrollX() {
    final int currentListIndex = getListIndex(scrollX_);
    // Clamped to the last list, so at the right end this returns the current list's position.
    float nextScrollX = listIntervalX_ * Math.min(currentListIndex + 1, listDrawers_.size() - 1);
    return nextScrollX; 
  }
  

  /**
   * 前のリストのスクロール位置を取得する
   * @return [pixel]
   */
  public float getPrevScrollX() {
    final int currentListIndex = getListIndex(scrollX_);
    // Clamped to 0, so at the left end the first list's position is returned.
    float prevScrollX = listIntervalX_ * Math.max(currentListIndex - 1, 0);
    return prevScrollX;
  }
  
  /**
   * スクロール位置を強制的に設定する。
   * @param scrollX [pixel]
   */
  public void setScrollX(float scrollX) {
    scrollX_ = scrollX;
  }
  
  /**
   * 選択されているリストを取得。
   * @return 該当するリストがない場合はnull
   */
  public ListDrawer getSelectedListDrawer() {
    final int index = getListIndex(scrollX_);
    // getListIndex can give an index outside the lists when the scroll goes past either end or no
    // lists exist.
    if (index >= 0 && index < listDrawers_.size()) {
      return listDrawers_.get(index);
    } else {
      return null;
    }
  }
  
  /**
   * スクロール範囲を取得。
   */
  public float getScrollXRange() {
    return scrollXRange_;
  }

  // リストの範囲外のindexを返すこともある
  private int getListIndex(float scrollX) {
    // 四捨五入
    return Math.round(scrollX / listIntervalX_);
  }

  private Context getContext() {
    return context_;
  }
  
  /**
   * 背景のテクスチャを作成する。
   * @param gl
   */
  private void makeBackgroundTexture(GL10 gl) {
    BitmapFactory.Options option = new BitmapFactory.Options();
    option.inPreferredConfig = Bitmap.Config.RGB_565;
    Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.msn_bg_bottom, option);
    // The bitmap is recycled once makeTexture returns; only the texture id is kept.
    backgroundTextureId_ = MsnPaint.makeTexture(gl, bitmap);
    bitmap.recycle();

  }
}
