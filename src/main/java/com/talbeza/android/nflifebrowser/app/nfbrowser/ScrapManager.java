/*
 * Stores scraps (a page image with its title, URL, size and optional placement in a scrapbook) and
 * scrapbooks through a content provider, and keeps scrapbook rows in an in-memory list so
 * scrapbook reads never touch the database. The single instance comes from initialize, which sets
 * the default thumbnail bitmap and then loads or seeds the scrapbook list; getInstance only works
 * after that, and release drops it. Scrap queries always go to the provider, while every scrapbook
 * change writes the provider first and then replaces or removes the cached entry. Changes are
 * announced to listeners through Handler posts. Scrapbook thumbnails are composed from up to three
 * attached scraps. A scrap image can be shared through a send intent backed by a file registered
 * in MediaStore.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Every ScrapData built in getScrapDataById gets this instance as its callback.
 */
public class ScrapManager implements ScrapData.Callback {

    private static final String LOGTAG = "nfb";

    /**
     * Horizontal anchors for drawScrapToThumbnail: CENTER centres the scaled scrap in its box,
     * LEFT puts its unrotated left edge on the box's left side, RIGHT puts its right edge on the
     * box's right side.
     */
    private static final int CENTER = 0;
    private static final int LEFT = 1;
    private static final int RIGHT = 2;
    /**
     * Rotation in degrees per thumbnail layer, passed to Matrix.preRotate, so positive values turn
     * clockwise on screen.
     */
    private static final float LAYER_1_ROTATE = -5.0f;
    private static final float LAYER_2_ROTATE = 10.0f;
    private static final float LAYER_3_ROTATE = -20.0f;

    /**
     * SCRAP__ID_INDEX and SCRAP_IMAGE_INDEX are read against SCRAP_ID_PROJECTION and
     * SCRAP_IMAGE_PROJECTION, where _id is column 0 and image is column 1.
     */
    public static final int SCRAP__ID_INDEX = 0;
    public static final int SCRAP_IMAGE_INDEX = 1;
    public static final int SCRAP_PAGE_TITLE_INDEX = 2;
    public static final int SCRAP_PAGE_URL_INDEX = 3;
    public static final int SCRAP_CREATED_INDEX = 4;
    public static final int SCRAP_SCRAPBOOK_INDEX = 5;
    public static final int SCRAP_X_INDEX = 6;
    public static final int SCRAP_Y_INDEX = 7;
    public static final int SCRAP_WIDTH_INDEX = 8;
    public static final int SCRAP_HEIGHT_INDEX = 9;
    public static final int SCRAP_Z_INDEX_INDEX = 10;

    /**
     * These positions follow the order of SCRAP_DATA_PROJECTION, so reordering that array means
     * renumbering these too.
     */
    private static final int SCRAP_DATA__ID_INDEX = 0;
    private static final int SCRAP_DATA_PAGE_TITLE_INDEX = 1;
    private static final int SCRAP_DATA_PAGE_URL_INDEX = 2;
    private static final int SCRAP_DATA_CREATED_INDEX = 3;
    private static final int SCRAP_DATA_SCRAPBOOK_INDEX = 4;
    private static final int SCRAP_DATA_X_INDEX = 5;
    private static final int SCRAP_DATA_Y_INDEX = 6;
    private static final int SCRAP_DATA_WIDTH_INDEX = 7;
    private static final int SCRAP_DATA_HEIGHT_INDEX = 8;
    private static final int SCRAP_DATA_Z_INDEX_INDEX = 9;

    /**
     * loadScrapbooksFromDb queries scrapbooks with a null projection, so these positions must
     * match the column order the provider returns for the whole table.
     */
    public static final int SCRAPBOOK__ID_INDEX = 0;
    public static final int SCRAPBOOK_TITLE_INDEX = 1;
    public static final int SCRAPBOOK_THUMBNAIL_INDEX = 2;
    public static final int SCRAPBOOK_CREATED_INDEX = 3;
    public static final int SCRAPBOOK_UPDATED_INDEX = 4;
    public static final int SCRAPBOOK_SHARE_INDEX = 5;

    /**
     * Counts are checked with a full query before each insert. Text longer than the limit is cut,
     * not rejected. Image limits are pixel counts: 1500 * 1500 = 2,250,000 for a scrap and 200 *
     * 200 = 40,000 for a scrapbook thumbnail.
     */
    public static final int MAX_SCRAP_NUMBER = 1000;
    public static final int MAX_SCRAPBOOK_NUMBER = 1000;
    public static final int MAX_PAGE_TITLE_LENGTH = 4096;
    public static final int MAX_PAGE_URL_LENGTH = 4096;
    public static final int MAX_SCRAP_IMAGE_SIZE = 1500 * 1500;
    public static final int MAX_SCRAPBOOK_TITLE_LENGTH = 4096;
    public static final int MAX_SCRAPBOOK_THUMBNAIL_SIZE = 200 * 200;

    /**
     * Set by initialize and cleared by release. getInstance returns it as is.
     */
    private static ScrapManager singleton_;
    private Context context_;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructed this manager, and listener callbacks run there later, never inside the changing
     * call.
     */
    private Handler handler_ = new Handler();
    /**
     * A HashSet makes a repeated registration a no-op and leaves the order of notification
     * undefined.
     */
    private Set<OnScrapChangedListener> scrapChangedListeners_ = new HashSet<OnScrapChangedListener>();
    private Set<OnScrapbookChangedListener> scrapbookChangedListeners_ = new HashSet<OnScrapbookChangedListener>();

    /**
     * A shared file is named FILE_PREFIX, then the current time in FILE_DATE_FORMAT, then
     * FILE_EXTENSION, and is written under scrapDataDir.
     */
    private static final String FILE_PREFIX = "scrap_";
    private static final String FILE_DATE_FORMAT = "yyyyMMdd_kkmmss";
    private static final String FILE_EXTENSION = ".png";
    private static final String MIME_IMAGE_PNG = "image/png";

    /**
     * Cache of all scrapbooks in load order, with new ones appended and updated ones replaced in
     * place. getPreviousScrapbook and getNextScrapbook walk this order, while getScrapbookList
     * returns a copy sorted by id.
     */
    private ArrayList<ScrapbookData> scrapbookList_ = new ArrayList<ScrapbookData>();

    // スクラップ帳のIDの降順でソートするためのコンパレータ
    private static final Comparator<ScrapbookData> ID_DESC_COMPARATOR = new Comparator<ScrapbookData>() {
        // Returns the negated id difference, so the larger id sorts first: for ids 3 and 5 it
        // gives -(3 - 5) = 2, placing 5 before 3.
        public int compare(ScrapbookData object1, ScrapbookData object2) {
            return -(object1.getId() - object2.getId());
        }
    };

    private static final String[] SCRAP_ID_PROJECTION = new String[] { "_id", };

    private static final String[] SCRAP_IMAGE_PROJECTION = new String[] {
        "_id",
        "image",
    };

    private static final String[] SCRAP_DATA_PROJECTION = new String[] {
        "_id",
        "page_title",
        "page_url",
        "created",
        "scrapbook",
        "x",
        "y",
        "width",
        "height",
        "z_index",
    };

    /**
     * Draws the "no scrap" string centred on a transparent bitmap of thumbnail size. The x offset
     * centres the measured width. The baseline (h - ascent - descent) / 2 centres the glyph box
     * vertically because ascent is negative: for h = 100, ascent = -20 and descent = 5, the
     * baseline is 57.5, so the text spans 37.5 to 62.5 around the middle, 50.
     */
    private static Bitmap createDefaultBitmap(Context context) {
        Resources resources = context.getResources();
        int thumbnailWidth = resources.getDimensionPixelSize(R.dimen.scrapbook_thumbnail_width);
        int thumbnailHeight = resources.getDimensionPixelSize(R.dimen.scrapbook_thumbnail_height);
        float scrapbookNoScrapTextSize = resources.getDimension(R.dimen.scrapbook_no_scrap_text_size);

        Bitmap bitmap = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(resources.getColor(R.color.scrapbook_no_scrap_text));
        paint.setTextSize(scrapbookNoScrapTextSize);
        paint.setAntiAlias(true);

        Paint.FontMetrics metrics = paint.getFontMetrics();
        String text = resources.getString(R.string.scrapbook_no_scrap);
        float textWidth = paint.measureText(text);
        canvas.drawText(text, (thumbnailWidth - textWidth) / 2.0f,
                (thumbnailHeight - metrics.ascent - metrics.descent) / 2.0f, paint);

        return bitmap;
    }

    /**
     * Only an assertion guards the null case, so with assertions disabled this returns null before
     * initialize or after release.
     */
    public static ScrapManager getInstance() {
        assert singleton_ != null;
        return singleton_;
    }

    /**
     * The default bitmap is set before any ScrapbookData is created. Loading must follow
     * construction because it reads context_ and may call createScrapbook on the new instance; no
     * listener can be registered yet, so that first creation event reaches nobody.
     */
    public static void initialize(Context context) {
        assert singleton_ == null;
        ScrapbookData.setDefaultBitmap(createDefaultBitmap(context));
        singleton_ = new ScrapManager(context);
        singleton_.loadScrapbooksFromDb();
    }

    /**
     * Clears the cache and the context reference, so any instance still held elsewhere can no
     * longer reach the provider.
     */
    public static void release() {
        if (singleton_ != null) {
            singleton_.scrapbookList_.clear();
            singleton_.context_ = null;
            singleton_ = null;
        }
    }

    public void registerOnScrapChangedListener(OnScrapChangedListener changedListener) {
        assert changedListener != null;
        scrapChangedListeners_.add(changedListener);
    }

    public void unregisterOnScrapChangedListener(OnScrapChangedListener changedListener) {
        assert changedListener != null;
        scrapChangedListeners_.remove(changedListener);
    }

    public void registerOnScrapbookChangedListener(OnScrapbookChangedListener changedListener) {
        assert changedListener != null;
        scrapbookChangedListeners_.add(changedListener);
    }

    public void unregisterOnScrapbookChangedListener(OnScrapbookChangedListener changedListener) {
        assert changedListener != null;
        scrapbookChangedListeners_.remove(changedListener);
    }

    /**
     * Order matters: the count limit is checked before the image, so a full table throws
     * SQLiteFullException even for a null image. The size check only runs when both sides are
     * positive: 1500x1500 passes, while 1600x1500 (2,400,000 pixels) throws. Null title or URL
     * becomes an empty string. The new row carries no scrapbook, x, y or z_index values. Listeners
     * are notified through a post, and the row id parsed from the returned URI is returned.
     */
    public long createScrap(Bitmap image, String pageTitle, String pageUrl) {
        Cursor cursor = getContentResolver().query(ScrapProvider.SCRAPS_URI, null, null, null, null);
        try {
            int scrapCount = cursor.getCount();
            if (scrapCount >= MAX_SCRAP_NUMBER) {
                throw new SQLiteFullException("scrap is full");
            }
        } finally {
            cursor.close();
        }
        if (image == null) {
            throw new IllegalArgumentException("image is null");
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int imageSize = width * height;
        if (width > 0 && height > 0 && imageSize > MAX_SCRAP_IMAGE_SIZE) {
            throw new IllegalArgumentException("unexpected image size: width: " + width
                    + ", height: " + height);
        }

        if (pageTitle == null) {
            pageTitle = "";
        } else if (pageTitle.length() > MAX_PAGE_TITLE_LENGTH) {
            pageTitle = pageTitle.substring(0, MAX_PAGE_TITLE_LENGTH);
        }
        if (pageUrl == null) {
            pageUrl = "";
        } else if (pageUrl.length() > MAX_PAGE_URL_LENGTH) {
            pageUrl = pageUrl.substring(0, MAX_PAGE_URL_LENGTH);
        }

        // Creation time in milliseconds since the epoch, the unit also stored for scrapbooks.
        long createdTime = new Date().getTime();
        assert image != null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect and the stored bytes keep every
        // pixel.
        image.compress(CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] imageData = byteArrayOutputStream.toByteArray();

        ContentValues contentValues = new ContentValues();
        contentValues.put("image", imageData);
        contentValues.put("page_title", pageTitle);
        contentValues.put("page_url", pageUrl);
        contentValues.put("created", createdTime);
        contentValues.put("width", width);
        contentValues.put("height", height);

        // The created event is posted before the id is parsed, so it is already queued even if
        // parseId throws.
        Uri uri = getContentResolver().insert(ScrapProvider.SCRAPS_URI, contentValues);
        postScrapCreated();
        return ContentUris.parseId(uri);
    }

    /**
     * Writes imageData to a timestamped PNG in scrapDataDir, registers that path in MediaStore and
     * puts the returned URI in EXTRA_STREAM, with the page URL as EXTRA_TEXT. If writing fails,
     * the IOException is only logged and the chooser still opens, with text but no stream.
     */
    public void sendScrapData(byte[] imageData, String url) {
        // Intent生成
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(MIME_IMAGE_PNG);

        // タイムスタンプ生成
        String time = DateFormat.format(FILE_DATE_FORMAT, new Date()).toString();
        String fileName = FILE_PREFIX + time + FILE_EXTENSION;

        // Textにはそのスクラップの由来ページのURLを設定
        String message = url;
        send.putExtra(Intent.EXTRA_TEXT, message);

        FileOutputStream fos = null;
        // scrapDataDir is built from context_ on each call, so the directory and the file path
        // come from the same storage location.
        String filePath = scrapDataDir() + File.separator + fileName;

        // ディレクトリ作成
        File dir = new File(scrapDataDir());
        // The mkdirs result is not checked. If the directory cannot be made, the FileOutputStream
        // constructor throws FileNotFoundException, which the IOException handler below logs.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(filePath);
        try {
            fos = new FileOutputStream(file);
            fos.write(imageData);

            // Uriインテントに入れる
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, file.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, MIME_IMAGE_PNG);
            values.put(MediaStore.Images.Media.DATA, file.toString());
            // 作成したファイルをMediaStoreに登録し、その結果Uriを取得
            Context ctx = context_;
            // MediaStore.Images.Media.DATA holds the absolute path, which is also the key
            // cleanSendedScrapData later deletes by.
            Uri file_uri = ctx.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // 上記で取得したUriをEXTRA_STREAMに設定
            send.putExtra(Intent.EXTRA_STREAM, file_uri);
        } catch (IOException e) {
            Log.w(LOGTAG, e.toString());
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Log.w(LOGTAG, e.toString());
            }
        }
        // A missing target activity is only logged, so the method never throws for that case.
        try {
            // 送信先一覧を表示し、Intent実行
            context_.startActivity(Intent.createChooser(send,
                    context_.getString(R.string.scrap_share)));
        } catch (ActivityNotFoundException e){
            Log.w(LOGTAG, e.toString());
        }
    }

    /**
     * Removes every entry in scrapDataDir, not only files made by sendScrapData. Each entry's
     * MediaStore row is deleted by exact DATA path before the entry itself. listFiles returns null
     * when the path is not a readable directory, and then nothing happens.
     */
    public void cleanSendedScrapData(){
        File dir = new File(scrapDataDir());
        if(dir.exists()){
            File[] fileList = dir.listFiles();
            if(fileList != null){
                String where = MediaStore.Images.ImageColumns.DATA + "=?";
                for(File file : fileList){
                    context_.getContentResolver().delete(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        where,
                        new String[]{file.toString()}
                    );
                    file.delete();
                }
            }
        }
    }

    /**
     * Applies the same full-count check and title cut as the scrap path, and sets created and
     * updated to the same instant. The cached entry starts with a null thumbnail and share 0 and
     * is appended to the end of scrapbookList_, so the list must already exist when this runs.
     */
    public long createScrapbook(String title) {
        Cursor cursor = getContentResolver().query(ScrapProvider.SCRAPBOOKS_URI, null, null, null, null);
        try {
            int scrapbookCount = cursor.getCount();
            if (scrapbookCount >= MAX_SCRAPBOOK_NUMBER) {
                throw new SQLiteFullException("scrapbook is full");
            }
        } finally {
            cursor.close();
        }

        if (title == null) {
            title = "";
        } else if (title.length() > MAX_SCRAPBOOK_TITLE_LENGTH) {
            title = title.substring(0, MAX_SCRAPBOOK_TITLE_LENGTH);
        }

        long createdTime = new Date().getTime();
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", title);
        contentValues.put("created", createdTime);
        contentValues.put("updated", createdTime);

        Uri uri = getContentResolver().insert(ScrapProvider.SCRAPBOOKS_URI, contentValues);
        long id = ContentUris.parseId(uri);
        // The provider's long id is narrowed to int, the id type every lookup in this class uses.
        ScrapbookData newData = new ScrapbookData((int)id, title, null, createdTime, createdTime, 0);
        scrapbookList_.add(newData);
        postScrapbookCreated(newData);
        return id;
    }

    /**
     * Only created, scrapbook, x, y and z_index are copied, and any other key in values is ignored.
     * A null scrapbook detaches the scrap. A null x, y or z_index is rejected before anything is
     * written.
     */
    public void updateScrap(int id, ContentValues values) {
        // A null result means either no such row or a failed read, since getScrapDataById logs and
        // swallows query errors.
        ScrapData scrapData = getScrapDataById(id);
        if (scrapData == null) {
            throw new IllegalArgumentException("not found scrap: " + id);
        }

        ContentValues contentValues = new ContentValues();
        // Unlike the other keys, a null created is skipped silently rather than rejected.
        if (values.getAsLong("created") != null) {
            contentValues.put("created", values.getAsLong("created"));
        }
        // The scrapbook id is copied as given; it is not checked against the cached scrapbook
        // list.
        if (values.containsKey("scrapbook")) {
            Integer scrapbookId = values.getAsInteger("scrapbook");
            if (scrapbookId != null) {
                contentValues.put("scrapbook", scrapbookId);
            } else {
                contentValues.putNull("scrapbook");
            }
        }
        if (values.containsKey("x")) {
            Integer x = values.getAsInteger("x");
            if (x != null) {
                contentValues.put("x", x);
            } else {
                throw new IllegalArgumentException("x is null");
            }
        }
        if (values.containsKey("y")) {
            Integer y = values.getAsInteger("y");
            if (y != null) {
                contentValues.put("y", y);
            } else {
                throw new IllegalArgumentException("y is null");
            }
        }
        if (values.containsKey("z_index")) {
            Integer zIndex = values.getAsInteger("z_index");
            if (zIndex != null) {
                contentValues.put("z_index", zIndex);
            } else {
                throw new IllegalArgumentException("z_index is null");
            }
        }

        // The id is an int concatenated into the where clause. Any count other than one throws
        // SQLException. No listener is notified of scrap updates.
        int rowCount = getContentResolver().update(ScrapProvider.SCRAPS_URI, contentValues,
                "_id == " + id, null);
        if (rowCount != 1) {
            assert rowCount == 0;
            throw new android.database.SQLException("update error: rowCount: " + rowCount);
        }
    }

    /**
     * Only title and updated change in the database; thumbnail, created and share are carried over
     * from the cached entry. The provider is written first, so a failed update leaves the cache
     * untouched. The new object replaces the old one at the same index, keeping list order;
     * callers holding the old object still have its stale title.
     */
    public void updateScrapbookTitle(int id, String title) {
        ScrapbookData oldData = getScrapbookDataById(id);
        if (oldData == null) {
            throw new IllegalArgumentException("not found scrapbook: " + id);
        }

        if (title == null) {
            title = "";
        } else if (title.length() > MAX_SCRAPBOOK_TITLE_LENGTH) {
            title = title.substring(0, MAX_SCRAPBOOK_TITLE_LENGTH);
        }
        byte[] thumbnailData = oldData.getThumbnailData();
        long created = oldData.getCreated();
        int share = oldData.getShare();

        ContentValues contentValues = new ContentValues();
        contentValues.put("title", title);
        long updated = new Date().getTime();
        contentValues.put("updated", updated);

        int rowCount = getContentResolver().update(ScrapProvider.SCRAPBOOKS_URI, contentValues,
                "_id == " + id, null);
        if (rowCount != 1) {
            assert rowCount == 0;
            throw new android.database.SQLException("update error: rowCount: " + rowCount);
        }
        ScrapbookData newData = new ScrapbookData(id,
                title, thumbnailData, created, updated, share);
        int index = scrapbookList_.indexOf(oldData);
        scrapbookList_.remove(index);
        scrapbookList_.add(index, newData);
        postScrapbookUpdated(newData, oldData);
    }

    /**
     * A null or zero-sized bitmap stores an empty byte array, which is how updateThumbnail clears
     * the thumbnail of a scrapbook with no scraps. Otherwise the pixel count must not exceed
     * 40,000: 250x160 passes, 201x200 throws. The cached entry is replaced at its index just as in
     * updateScrapbookTitle.
     */
    public void updateScrapbookThumbnail(int id, Bitmap thumbnail) {
        ScrapbookData oldData = getScrapbookDataById(id);
        if (oldData == null) {
            throw new IllegalArgumentException("not found scrapbook: " + id);
        }

        String title = oldData.getTitle();
        byte[] thumbnailData;

        int width = 0;
        int height = 0;
        if(thumbnail != null){
            width = thumbnail.getWidth();
            height =  thumbnail.getHeight();
        }
        if (thumbnail != null && width > 0 && height > 0) {
            int thumbnailSize = width * height;
            if (thumbnailSize > MAX_SCRAPBOOK_THUMBNAIL_SIZE) {
                throw new IllegalArgumentException("unexpected thumbnail size: width: " + width
                        + ", height: " + height);
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            thumbnail.compress(CompressFormat.PNG, 100, byteArrayOutputStream);
            thumbnailData = byteArrayOutputStream.toByteArray();
        } else {
            thumbnailData = new byte[0];
        }
        long created = oldData.getCreated();
        int share = oldData.getShare();

        ContentValues contentValues = new ContentValues();
        contentValues.put("thumbnail", thumbnailData);
        long updated = new Date().getTime();
        contentValues.put("updated", updated);

        int rowCount = getContentResolver().update(ScrapProvider.SCRAPBOOKS_URI, contentValues,
                "_id == " + id, null);
        if (rowCount != 1) {
            assert rowCount == 0;
            throw new android.database.SQLException("update error: rowCount: " + rowCount);
        }
        ScrapbookData newData = new ScrapbookData(id,
                title, thumbnailData, created, updated, share);
        int index = scrapbookList_.indexOf(oldData);
        scrapbookList_.remove(index);
        scrapbookList_.add(index, newData);
        postScrapbookUpdated(newData, oldData);
    }

    /**
     * The existence check runs a separate query first, so a missing id gives
     * IllegalArgumentException rather than the row-count SQLException.
     */
    public void deleteScrap(int id) {
        ScrapData oldData = getScrapDataById(id);
        if (oldData == null) {
            throw new IllegalArgumentException("not found scrap: " + id);
        }

        String where = "_id == " + id;
        int rowCount = getContentResolver().delete(ScrapProvider.SCRAPS_URI, where, null);
        if (rowCount != 1) {
            assert rowCount == 0;
            throw new android.database.SQLException("delete error: rowCount: " + rowCount);
        }
        postScrapDeleted();
    }

    /**
     * The database delete runs before the cache removal, so if it throws the cached list still
     * holds the scrapbook.
     */
    public void deleteScrapbook(int id) {
        ScrapbookData oldData = getScrapbookDataById(id);
        if (oldData == null) {
            throw new IllegalArgumentException("not found scrapbook: " + id);
        }

        deleteScrapbookFromDb(id);
        scrapbookList_.remove(oldData);
        postScrapbookDeleted(oldData);
    }

    /**
     * Removes through the iterator so the list can shrink while being walked. Unlike
     * deleteScrapbook, this posts no listener event. If a delete throws partway, earlier deletions
     * stay done and the count is lost.
     */
    public int deleteCheckedItems() {
        int deleteCount = 0;
        Iterator<ScrapbookData> scrapbookIterator = scrapbookList_.iterator();
        while (scrapbookIterator.hasNext()) {
            ScrapbookData data = scrapbookIterator.next();
            if (data.isChecked()) {
                deleteScrapbookFromDb(data.getId());
                scrapbookIterator.remove();
                ++deleteCount;
            }
        }
        return deleteCount;
    }

    // NOTE: the returned byte[] might be null.
    public byte[] getImageData(int id) {
        // Null is returned both when no row matches and when the read fails, because exceptions
        // are logged and swallowed.
        byte[] image = null;
        Cursor cursor = getContentResolver().query(ScrapProvider.SCRAPS_URI,
            SCRAP_IMAGE_PROJECTION, "_id == " + id, null, null);
        try {
            if (cursor.moveToFirst()) {
                image = cursor.getBlob(SCRAP_IMAGE_INDEX);
            }
        } catch (Exception e) {
            Log.d(LOGTAG, e.toString());
        } finally {
            cursor.close();
        }
        return image;
    }

    /**
     * Builds a fresh ScrapData from one provider row on every call, with no caching. It returns
     * null when the id is absent or the read throws.
     */
    public ScrapData getScrapDataById(int id) {
        ScrapData data = null;
        Cursor cursor = getContentResolver().query(ScrapProvider.SCRAPS_URI,
            SCRAP_DATA_PROJECTION, "_id == " + id, null, null);
        try {
            if (cursor.moveToFirst()) {
                // A scrap counts as attached only when its scrapbook column is non-null. In that case
                // scrapbook, x, y and z_index are read. Otherwise scrapbook is -1 and x, y and
                // z_index are 0. Width and height are read either way.
                boolean isAttachedToScrapbook = !cursor.isNull(SCRAP_DATA_SCRAPBOOK_INDEX);
                data = new ScrapData(cursor.getInt(SCRAP_DATA__ID_INDEX),
                        cursor.getString(SCRAP_DATA_PAGE_TITLE_INDEX),
                        cursor.getString(SCRAP_DATA_PAGE_URL_INDEX),
                        cursor.getLong(SCRAP_DATA_CREATED_INDEX),
                        isAttachedToScrapbook ? cursor.getInt(SCRAP_DATA_SCRAPBOOK_INDEX) : -1,
                        isAttachedToScrapbook ? cursor.getInt(SCRAP_DATA_X_INDEX) : 0,
                        isAttachedToScrapbook ? cursor.getInt(SCRAP_DATA_Y_INDEX) : 0,
                        cursor.getInt(SCRAP_DATA_WIDTH_INDEX), cursor.getInt(SCRAP_DATA_HEIGHT_INDEX),
                        isAttachedToScrapbook ? cursor.getInt(SCRAP_DATA_Z_INDEX_INDEX) : 0,
                        this);
            }
        } catch (Exception e) {
            Log.d(LOGTAG, e.toString());
        } finally {
            cursor.close();
        }
        return data;
    }

    /**
     * Counts rows by fetching only _id. A failed read yields 0.
     */
    public int getScrapCount() {
        int scrapCount = 0;
        Cursor cursor = getContentResolver().query(ScrapProvider.SCRAPS_URI, SCRAP_ID_PROJECTION, null, null, null);
        try {
            scrapCount = cursor.getCount();
        } catch (Exception e) {
            Log.d(LOGTAG, e.toString());
        } finally {
            cursor.close();
        }
        return scrapCount;
    }

    /**
     * Counts scraps whose scrapbook column equals the id. Detached scraps have NULL there, so they
     * never match.
     */
    public int getAttachedScrapCount(int scrapbookId) {
        int scrapCount = 0;
        Cursor cursor = getContentResolver().query(ScrapProvider.SCRAPS_URI, SCRAP_ID_PROJECTION,
                "scrapbook == " + scrapbookId, null, null);
        try {
            scrapCount = cursor.getCount();
        } catch (Exception e) {
            Log.d(LOGTAG, e.toString());
        } finally {
            cursor.close();
        }
        return scrapCount;
    }

    /**
     * The caller sizes the array, usually from getAttachedScrapCount. It fills at most min(row
     * count, array length) entries, in z_index then y ascending order, and leaves the rest
     * untouched. On an empty cursor moveToFirst fails and the loop does not run.
     */
    public void getAttachedScrapIds(int scrapbookId, int[] scrapIds) {
        assert scrapIds != null;
        Cursor cursor = getContentResolver().query(ScrapProvider.SCRAPS_URI, SCRAP_ID_PROJECTION,
            "scrapbook == " + scrapbookId, null,
            "z_index ASC, y ASC");
        try {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount() && i < scrapIds.length; i++) {
                scrapIds[i] = cursor.getInt(SCRAP__ID_INDEX);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.d(LOGTAG, e.toString());
        } finally {
            cursor.close();
        }
    }

    public int getUnattachedScrapCount() {
        int scrapCount = 0;
        Cursor cursor = getContentResolver().query(ScrapProvider.SCRAPS_URI, SCRAP_ID_PROJECTION,
            "scrapbook IS NULL", null, null);
        try {
            scrapCount = cursor.getCount();
        } catch (Exception e) {
            Log.d(LOGTAG, e.toString());
        } finally {
            cursor.close();
        }
        return scrapCount;
    }

    /**
     * Same filling rule as getAttachedScrapIds, but detached scraps come newest id first.
     */
    public void getUnattachedScrapIds(int[] scrapIds) {
        assert scrapIds != null;
        Cursor cursor = getContentResolver().query(ScrapProvider.SCRAPS_URI, SCRAP_ID_PROJECTION,
            "scrapbook IS NULL", null, "_id DESC");
        try {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount() && i < scrapIds.length; i++) {
                scrapIds[i] = cursor.getInt(0);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.d(LOGTAG, e.toString());
        } finally {
            cursor.close();
        }
    }

    @SuppressWarnings("unchecked")
    public List<ScrapbookData> getScrapbookList() {
        ArrayList<ScrapbookData> ret;
        // Shallow clone: sorting the copy leaves the cache order alone, but the ScrapbookData
        // objects are shared with the cache.
        ret = (ArrayList<ScrapbookData>) scrapbookList_.clone();
        Collections.sort(ret, ID_DESC_COMPARATOR);
        return ret;
    }

    /**
     * Linear scan by id over the cache, with no database access.
     */
    public ScrapbookData getScrapbookDataById(int id) {
        Iterator<ScrapbookData> iterator = scrapbookList_.iterator();
        while (iterator.hasNext()) {
            ScrapbookData data = iterator.next();
            if (data.getId() == id) {
                return data;
            }
        }
        return null;
    }

    public int getScrapbookCount() {
        return scrapbookList_.size();
    }

    /**
     * Neighbours follow cache order, not the id-sorted order of getScrapbookList. Null means the
     * entry is not cached (matched via indexOf) or is first.
     */
    public ScrapbookData getPreviousScrapbook(ScrapbookData scrapbookData) {
        int index = scrapbookList_.indexOf(scrapbookData);
        if (index >= 0) {
            if (--index >= 0) {
                return scrapbookList_.get(index);
            }
        }
        return null;
    }

    /**
     * Mirror of getPreviousScrapbook: null when the entry is not cached or is last.
     */
    public ScrapbookData getNextScrapbook(ScrapbookData scrapbookData) {
        int index = scrapbookList_.indexOf(scrapbookData);
        if (index >= 0) {
            if (++index < scrapbookList_.size()) {
                return scrapbookList_.get(index);
            }
        }
        return null;
    }

    /**
     * Matches by id, so a ScrapbookData object that has since been replaced by an update still
     * counts as available.
     */
    public boolean isAvailableScrapbook(ScrapbookData scrapbookData) {
        return scrapbookData != null && getScrapbookDataById(scrapbookData.getId()) != null;
    }

    // サムネイル作成
    public void updateThumbnail(int scrapbookId) {
        // Takes at most three ids in z_index, then y order, so scrapIds[0] is the lowest z_index.
        // With zero scraps createThumbnail returns null, and updateScrapbookThumbnail then stores
        // an empty thumbnail.
        int layerCount = Math.min(3, getAttachedScrapCount(scrapbookId));
        int[] scrapIds = new int[layerCount];
        getAttachedScrapIds(scrapbookId, scrapIds);
        ScrapData scrapData1 = layerCount > 0 ? getScrapDataById(scrapIds[0]) : null;
        ScrapData scrapData2 = layerCount > 1 ? getScrapDataById(scrapIds[1]) : null;
        ScrapData scrapData3 = layerCount > 2 ? getScrapDataById(scrapIds[2]) : null;
        Bitmap thumbnail = createThumbnail(scrapData1, scrapData2, scrapData3);
        updateScrapbookThumbnail(scrapbookId, thumbnail);
    }

    /**
     * The cache folder under ActivityUtil.getStorageDir is used only for files shared by
     * sendScrapData.
     */
    private String scrapDataDir() {
        String stdDir = ActivityUtil.getStorageDir(context_);
        String dir = stdDir + File.separator + "cache";
        return dir;
    }

    /**
     * The field is nulled first and rebuilt from the query. An empty table is seeded with one
     * scrapbook titled with the untitled string plus " 01"; the list is created just before,
     * because createScrapbook appends to it. Any exception replaces the list with an empty one,
     * dropping rows already read.
     */
    private void loadScrapbooksFromDb() {
        scrapbookList_ = null;
        Cursor cursor = getContentResolver().query(ScrapProvider.SCRAPBOOKS_URI, null, null, null, null);
        try {
            int scrapbookCount = cursor.getCount();
            if (scrapbookCount == 0) {
                scrapbookList_ = new ArrayList<ScrapbookData>(1);
                String defaultTitle = context_.getResources().getString(R.string.common_title_untitled) + " 01";
                createScrapbook(defaultTitle);
            } else {
                scrapbookList_ = new ArrayList<ScrapbookData>(scrapbookCount);
                cursor.moveToFirst();
                for(int i = 0; i < scrapbookCount; i++) {
                    ScrapbookData data = new ScrapbookData(
                            cursor.getInt(SCRAPBOOK__ID_INDEX),
                            cursor.getString(SCRAPBOOK_TITLE_INDEX),
                            cursor.getBlob(SCRAPBOOK_THUMBNAIL_INDEX),
                            cursor.getLong(SCRAPBOOK_CREATED_INDEX),
                            cursor.getLong(SCRAPBOOK_UPDATED_INDEX),
                            cursor.getInt(SCRAPBOOK_SHARE_INDEX));
                    scrapbookList_.add(data);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.d(LOGTAG, e.toString());
            scrapbookList_ = new ArrayList<ScrapbookData>();
        } finally {
            cursor.close();
        }
    }

    /**
     * Deleting a scrapbook does not delete its scraps; their scrapbook column is set to NULL, so
     * they become unattached. getScrapDataById then reports x, y and z_index as 0 for them.
     */
    private void deleteScrapbookFromDb(int id) {
        String where = "_id == " + id;
        int rowCount = getContentResolver().delete(ScrapProvider.SCRAPBOOKS_URI, where, null);
        if (rowCount != 1) {
            assert rowCount == 0;
            throw new android.database.SQLException("delete error: rowCount: " + rowCount);
        }
        ContentValues contentValues = new ContentValues();
        contentValues.putNull("scrapbook");
        getContentResolver().update(ScrapProvider.SCRAPS_URI, contentValues,
                "scrapbook == " + id, null);
     }

    /**
     * Layers are drawn back to front, so the first scrap is always on top. With three scraps,
     * scrap 3 goes in the layer 3 box on the left, scrap 2 in the layer 2 box on the right, and
     * scrap 1 in the layer 1 box. With two, scraps 2 and 1 use the layer 3 and layer 2 boxes, both
     * centred. With one, only the layer 1 box is used. Null first data returns null.
     */
    private Bitmap createThumbnail(
            ScrapData scrapData1, ScrapData scrapData2, ScrapData scrapData3) {
        if (scrapData1 == null) {
            return null;
        }
        Bitmap bitmap;

        Resources resources = context_.getResources();
        int thumbnailWidth = resources.getDimensionPixelSize(R.dimen.scrapbook_thumbnail_width);
        int thumbnailHeight = resources.getDimensionPixelSize(R.dimen.scrapbook_thumbnail_height);
        int scrapbookThumbnailLayer1X = resources.getDimensionPixelSize(R.dimen.scrapbook_thumbnail_layer_1_x);
        int scrapbookThumbnailLayer1Y = resources.getDimensionPixelSize(R.dimen.scrapbook_thumbnail_layer_1_y);
        int scrapbookThumbnailLayer1Width = resources.getDimensionPixelSize(R.dimen.scrapbook_thumbnail_layer_1_width);
        int scrapbookThumbnailLayer1Height = resources.getDimensionPixelSize(R.dimen.scrapbook_thumbnail_layer_1_height);
        int scrapbookThumbnailLayer2X = resources.getDimensionPixelSize(R.dimen.scrapbook_thumbnail_layer_2_x);
        int scrapbookThumbnailLayer2Y = resources.getDimensionPixelSize(R.dimen.scrapbook_thumbnail_layer_2_y);
        int scrapbookThumbnailLayer2Width = resources.getDimensionPixelSize(R.dimen.scrapbook_thumbnail_layer_2_width);
        int scrapbookThumbnailLayer2Height = resources.getDimensionPixelSize(R.dimen.scrapbook_thumbnail_layer_2_height);
        int scrapbookThumbnailLayer3X = resources.getDimensionPixelSize(R.dimen.scrapbook_thumbnail_layer_3_x);
        int scrapbookThumbnailLayer3Y = resources.getDimensionPixelSize(R.dimen.scrapbook_thumbnail_layer_3_y);
        int scrapbookThumbnailLayer3Width = resources.getDimensionPixelSize(R.dimen.scrapbook_thumbnail_layer_3_width);
        int scrapbookThumbnailLayer3Height = resources.getDimensionPixelSize(R.dimen.scrapbook_thumbnail_layer_3_height);
        float scrapbookShadowNormalRadius = resources.getDimension(R.dimen.scrapbook_shadow_normal_radius);
        float scrapbookShadowNormalDx = resources.getDimension(R.dimen.scrapbook_shadow_normal_dx);
        float scrapbookShadowNormalDy = resources.getDimension(R.dimen.scrapbook_shadow_normal_dy);
        int scrapbookShadowNormal = resources.getColor(R.color.scrapbook_shadow_normal);

        bitmap = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);

        // The alpha-only bitmap records just each scrap's silhouette. Drawing it with a paint
        // whose default colour is black has the lighting filter (multiply 0, add the shadow
        // colour) turn it to the shadow colour, while setAlpha applies that colour's alpha.
        Bitmap shadowBitmap = Bitmap.createBitmap(
                thumbnailWidth, thumbnailHeight, Config.ALPHA_8); // 指定色で埋めるので透明でよい
        Canvas shadowCanvas = new Canvas(shadowBitmap);
        // This translate stays on shadowCanvas for every later draw, so each silhouette is offset
        // by dx and dy from the scrap drawn over it.
        shadowCanvas.translate(scrapbookShadowNormalDx, scrapbookShadowNormalDy);
        Paint shadowPaint = new Paint();
        shadowPaint.setMaskFilter(new BlurMaskFilter(
                scrapbookShadowNormalRadius, BlurMaskFilter.Blur.NORMAL));
        shadowPaint.setColorFilter(new LightingColorFilter(0, scrapbookShadowNormal));
        shadowPaint.setAlpha(Color.alpha(scrapbookShadowNormal));

        // Reached only with three scraps; scrap 1 is then drawn by the else branch below, because
        // scrapData3 is not null.
        if (scrapData2 != null && scrapData3 != null) {
            // 3枚以上
            drawScrapToThumbnail(scrapData3, canvas, paint, shadowBitmap, shadowCanvas, shadowPaint,
                 scrapbookThumbnailLayer3X, scrapbookThumbnailLayer3Y,
                 scrapbookThumbnailLayer3Width, scrapbookThumbnailLayer3Height,
                 LAYER_3_ROTATE, LEFT);
            drawScrapToThumbnail(scrapData2, canvas, paint, shadowBitmap, shadowCanvas, shadowPaint,
                 scrapbookThumbnailLayer2X, scrapbookThumbnailLayer2Y,
                 scrapbookThumbnailLayer2Width, scrapbookThumbnailLayer2Height,
                 LAYER_2_ROTATE, RIGHT);
        }
        if (scrapData2 != null && scrapData3 == null) {
            // 2枚
            drawScrapToThumbnail(scrapData2, canvas, paint, shadowBitmap, shadowCanvas, shadowPaint,
                scrapbookThumbnailLayer3X, scrapbookThumbnailLayer3Y,
                scrapbookThumbnailLayer3Width, scrapbookThumbnailLayer3Height,
                LAYER_3_ROTATE, CENTER);
            drawScrapToThumbnail(scrapData1, canvas, paint, shadowBitmap, shadowCanvas, shadowPaint,
                scrapbookThumbnailLayer2X, scrapbookThumbnailLayer2Y,
                scrapbookThumbnailLayer2Width, scrapbookThumbnailLayer2Height,
                LAYER_2_ROTATE, CENTER);
        } else {
            // 1枚
            drawScrapToThumbnail(scrapData1, canvas, paint, shadowBitmap, shadowCanvas, shadowPaint,
                scrapbookThumbnailLayer1X, scrapbookThumbnailLayer1Y,
                scrapbookThumbnailLayer1Width, scrapbookThumbnailLayer1Height,
                LAYER_1_ROTATE, CENTER);
        }

        // The shadow bitmap is shared by all layers of this one thumbnail only, so it is freed
        // before returning.
        shadowBitmap.recycle();

        return bitmap;
    }

    /**
     * The pre-operations apply to the scrap's points in reverse order: first move its centre to
     * the origin, then scale, rotate, and move to the anchor. The scale fits the stored scrap size
     * inside the box: a 400x200 scrap in an 80x60 box gives min(0.2, 0.3) = 0.2, drawn as 80x40. A
     * scrap with no bitmap is skipped, leaving its layer empty.
     */
    private static void drawScrapToThumbnail(ScrapData scrapData, Canvas thumbnailCanvas, Paint thumbnailPaint,
            Bitmap shadowBitmap, Canvas shadowCanvas, Paint shadowPaint,
            int x, int y, int width, int height, float rotate, int align) {
        Bitmap scrapBitmap = scrapData.getImageBitmap();
        if (scrapBitmap != null) {
            int scrapWidth = scrapData.getWidth();
            int scrapHeight = scrapData.getHeight();
            float xScale = (float) width / (float) scrapWidth;
            float yScale = (float) height / (float) scrapHeight;
            float scale = Math.min(xScale, yScale);
            Matrix matrix = new Matrix();
            switch (align) {
            case CENTER:
            default:
                matrix.preTranslate(x + width / 2, y + height / 2);
                break;
            case LEFT:
                matrix.preTranslate(x + scrapWidth * scale / 2, y + height / 2);
                break;
            case RIGHT:
                matrix.preTranslate(x + width - scrapWidth * scale / 2, y + height / 2);
                break;
            }
            matrix.preRotate(rotate);
            matrix.preScale(scale, scale);
            matrix.preTranslate(-scrapWidth / 2, -scrapHeight / 2);
            // The shared shadow bitmap still holds the previous layer's silhouette, so it is
            // cleared before each draw; the shadow is painted before the scrap so it sits beneath
            // it.
            shadowBitmap.eraseColor(Color.TRANSPARENT);
            shadowCanvas.drawBitmap(scrapBitmap, matrix, null);
            thumbnailCanvas.drawBitmap(shadowBitmap, 0, 0, shadowPaint);
            thumbnailCanvas.drawBitmap(scrapBitmap, matrix, thumbnailPaint);
        }
    }

    /**
     * Listeners are read when the runnable runs, not when it is posted, so registration changes in
     * between decide who is called. A callback must not register or unregister listeners, since it
     * runs inside an iteration over the same HashSet.
     */
    private void postScrapCreated() {
        handler_.post(new Runnable() {
            public void run() {
                Iterator<OnScrapChangedListener> iterator
                        = scrapChangedListeners_.iterator();
                while (iterator.hasNext()) {
                    OnScrapChangedListener listner = iterator.next();
                    listner.onScrapCreated();
                }
            }
        });
    }

    private void postScrapDeleted() {
        handler_.post(new Runnable() {
            public void run() {
                Iterator<OnScrapChangedListener> iterator
                        = scrapChangedListeners_.iterator();
                while (iterator.hasNext()) {
                    OnScrapChangedListener listener = iterator.next();
                    listener.onScrapDeleted();
                }
            }
        });
    }

    /**
     * newData is the object appended to the cache, so listeners get the same instance that later
     * lookups return.
     */
    private void postScrapbookCreated(final ScrapbookData newData) {
        handler_.post(new Runnable() {
            public void run() {
                Iterator<OnScrapbookChangedListener> iterator
                        = scrapbookChangedListeners_.iterator();
                while (iterator.hasNext()) {
                    OnScrapbookChangedListener listner = iterator.next();
                    listner.onScrapbookCreated(newData);
                }
            }
        });
    }

    /**
     * Both objects are passed, because the cached instance is replaced rather than changed and
     * listeners may still hold oldData.
     */
    private void postScrapbookUpdated(final ScrapbookData newData, final ScrapbookData oldData) {
        handler_.post(new Runnable() {
            public void run() {
                Iterator<OnScrapbookChangedListener> iterator
                        = scrapbookChangedListeners_.iterator();
                while (iterator.hasNext()) {
                    OnScrapbookChangedListener listener = iterator.next();
                    listener.onScrapbookUpdated(newData, oldData);
                }
            }
        });
    }

    private void postScrapbookDeleted(final ScrapbookData data) {
        handler_.post(new Runnable() {
            public void run() {
                Iterator<OnScrapbookChangedListener> iterator
                        = scrapbookChangedListeners_.iterator();
                while (iterator.hasNext()) {
                    OnScrapbookChangedListener listener = iterator.next();
                    listener.onScrapbookDeleted(data);
                }
            }
        });
    }

    /**
     * Valid only while the instance holds a context; after release context_ is null.
     */
    private ContentResolver getContentResolver() {
        return context_.getContentResolver();
    }

    /**
     * Private so that instances come only from initialize, which also loads the cache.
     */
    private ScrapManager(Context context) {
        context_ = context;
    }

    /**
     * Scrap events carry no data, so a listener must query again to see what changed.
     */
    public static interface OnScrapChangedListener {
        public void onScrapCreated();
        public void onScrapDeleted();
    }

    /**
     * The data objects passed here are the cached instances at the time of the change.
     */
    public static interface OnScrapbookChangedListener {
        public void onScrapbookCreated(ScrapbookData newData);
        public void onScrapbookUpdated(ScrapbookData newData, ScrapbookData oldData);
        public void onScrapbookDeleted(ScrapbookData data);
    }
}
