/*
 * Holds one scrapbook's id, creation and update times, share value and thumbnail bytes for the
 * thumbnail base class, with the title passed up to that class. Every field but the checked flag
 * is set once in the constructor; checked starts false and is changed by callers. The default
 * bitmap is static, so setDefaultBitmap changes it for every instance.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.graphics.Bitmap;

public class ScrapbookData extends ThumbnailDataAbstract {

    private static Bitmap defaultBitmap_;

    private int id_;
    private long created_;
    private long updated_;
    private int share_;
    private byte[] thumbnail_;
    private boolean checked_;

    public ScrapbookData(int id, String title, byte[] thumbnail, long created, long updated, int share) {
        super(title);
        id_ = id;
        created_ = created;
        updated_ = updated;
        share_ = share;
        thumbnail_ = thumbnail;
    }

    public final int getId() {
        return id_;
    }

    public final long getCreated() {
        return created_;
    }

    public final long getUpdated() {
        return updated_;
    }

    public final int getShare() {
        return share_;
    }

    public final boolean isChecked() {
        return checked_;
    }

    public final void setChecked(boolean checked) {
        checked_ = checked;
    }

    @Override
    public Bitmap getDefaultBitmap() {
        return defaultBitmap_;
    }

    public static void setDefaultBitmap(Bitmap bitmap) {
        defaultBitmap_ = bitmap;
    }

    @Override
    public byte[] getThumbnailData() {
        return thumbnail_;
    }
}
