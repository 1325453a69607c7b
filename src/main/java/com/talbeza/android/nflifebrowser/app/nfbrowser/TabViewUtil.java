package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.talbeza.android.nflifebrowser.browser.AbstractBrowserWindow;
import com.talbeza.android.nflifebrowser.lite.R;
import com.talbeza.android.nflifebrowser.util.HoneycombUtil;

/**
 * Contains utility functions which used 2 or more places like in source code.
 */
public class TabViewUtil {

	/** Ratio of the height of Gallery. */
	private static float GALLERY_HEIGHT_FACTOR = 7f/12f;

	private static final int SURFACE_HEIGHT_WEIGHT = 5;
	private static final int GALLERY_HEIGHT_WEIGHT = 7;

	public static class DisplayUri {
		private final String scheme_;
		private final String host_;
		private final String path_;
		private DisplayUri(String scheme, String host, String path) {
			this.scheme_ = scheme;
			this.host_ = host;
			this.path_ = path;
		}
		public final String getScheme() {return scheme_;}
		public final String getHost() {return host_;}
		public final String getPath() {return path_;}
	}

	/**
	 * Creates thumbnail 
	 * @param context Android Context.
	 * @param window Browser window.
	 * @param thumbnail A bitmap to render thumbnail. reuse this bitmap for thumbnail.
	 *                  If specified null, this function generate a new Bitmap.
	 * @return A rendered bitmap. Else NULL if an error occurred.
	 */
	public static Bitmap createThumbnail(Context context, AbstractBrowserWindow window, Bitmap thumbnail) {
		// The rect covers the whole bitmap, including the border drawn around the picture.
		Rect rectDst = estimateThumbnailRect(context);
		final int screenWidth = rectDst.width();
		final int screenHeight = rectDst.height();
		// This border will be drawn outside of thumbnail image.
		final int BORDER_WIDTH = context.getResources().getDimensionPixelSize(
				R.dimen.msn_window_border_width);
		final int BORDER_COLOR = context.getResources().getColor(R.color.msn_window_border);

		// For example, a 200x150 rect with a 2 px border leaves a 196x146 drawing area.
		final int dstWidth = screenWidth - BORDER_WIDTH*2;
		
		Bitmap bitmap = null;
		try {
			final int dstHeight = screenHeight - BORDER_WIDTH*2;
			if (thumbnail == null) {
				// RGB_565 has no alpha channel, so the border colour fills every pixel first.
				thumbnail = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
			}

			// We shrink captured picture image here to make its scale corresponds with
			// that of thumbnail.
			Picture pict = window.capturePicture();
			// Width and height are compared by cross-multiplying. For example, a 1000x500 picture
			// into 196x146 gives 146000 vs 98000, so width becomes 196*500/146 = 671. The scale is
			// then 196/671, which fits the 500 px height into 146.
			int pictureWidth = pict.getWidth();
			int pictureHeight = pict.getHeight();
			// Fit the picture area to the aspect ratio of the thumbnail
			// without floating operations.
			if(pictureWidth * dstHeight < pictureHeight * dstWidth){
				// picture is taller than thumbnail
				pictureHeight = dstHeight * pictureWidth / dstWidth;
			}else{
				// picture is wider than thumbnail
				pictureWidth = dstWidth * pictureHeight / dstHeight;
			}

			Canvas canvas = new Canvas(thumbnail);
			canvas.drawColor(BORDER_COLOR);
			canvas.translate(BORDER_WIDTH, BORDER_WIDTH); // shift for clipping area
			canvas.clipRect(0, 0, dstWidth, dstHeight);
			// A zero width, as on an empty page, would divide by zero. That case is filled white
			// instead.
			if (pictureWidth > 0) {
				// Scale the picture to fit the thumbnail width.
				float scaleX = (float)dstWidth / pictureWidth;
				canvas.scale(scaleX, scaleX);
				pict.draw(canvas);
			} else {
				// page is empty, so make rectangle via drawRGB.
				canvas.drawRGB(255, 255, 255);
			}
			// bitmap is set only after drawing succeeds. Any exception, including a non-positive
			// size, returns null even when a bitmap was passed in.
			bitmap = thumbnail;
		} catch (Exception e) {
			// Failed to generate thumbnail image
		}
		return bitmap;
	}


	/**
	 * Estimates the rectangle of thumbnail image.
	 * @param context Android context.
	 * @return A rectangle.
	 */
	private static Rect estimateThumbnailRect(Context context) {
		int screenWidth;
		int screenHeight;
		// Phone mode takes the fixed dimens, while tablet mode derives the size from the display.
		if (ActivityUtil.isTabletMode(context)==false) {
			// Phone mode
			// Fetch screen size from defined app dimension
			screenWidth = context.getResources().getDimensionPixelSize(R.dimen.msn_window_width);
			screenHeight = context.getResources().getDimensionPixelSize(R.dimen.msn_window_height);
		} else {
			// Tablet mode
			// Calculate Thumbnail size in viewgroup gallery area

			// potrait
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			int drawableWidth = metrics.widthPixels;
			int drawableHeight = metrics.heightPixels;
			// Landscape sizes are swapped so the layout is always computed in portrait terms.
			if ((HoneycombUtil.IS_HONEYCOMB_OR_LATER) && (drawableWidth > drawableHeight)) {
				// Landscape
				// Swap parameter.
				int tmp = drawableWidth; drawableWidth = drawableHeight; drawableHeight = tmp;
			}

			int statusbarHeight = (int)context.getResources().getDimension(R.dimen.statusbar_height);
			int commandbarHeight = (int)context.getResources().getDimension(R.dimen.commandbar_height);

			int searchHeight = (int)context.getResources().getDimension(R.dimen.msn_search_height);
			// For example, height 1280, status bar 48 and command bar 72 give 1160*7/12 = 676.67.
			// Subtracting search 60 and margin 10 gives 606 after truncation.
			int galleryMarginBottom =
				(int)context.getResources().getDimension(R.dimen.msn_gallery_margin_bottom);

			// Gallery height.
			int galleryHeightMax =
				(int)((drawableHeight - statusbarHeight - commandbarHeight) * GALLERY_HEIGHT_FACTOR
				- searchHeight - galleryMarginBottom);

			final int titleHeight = (int)context.getResources().getDimension(R.dimen.msn_title_height);
			final int urlHeight = (int)context.getResources().getDimension(R.dimen.msn_url_height);
			final int spaceBettweenWindow = (int)context.getResources().getDimension(R.dimen.msn_window_vertical_space);

			// Thumbnail size.
			// Two rows in gallery area.
			screenWidth = (int)(drawableWidth * 0.85f / (float)2);
			// The thumbnails sit in two rows, each taking half the gallery minus one gap, title
			// and url. For example, a width of 800 gives 340 before margins.
			screenHeight = (galleryHeightMax - spaceBettweenWindow) / 2 - titleHeight - urlHeight;

			// Remove margin and padding from thumbnail size.
			final int marginLeft = (int)context.getResources().getDimension(R.dimen.msn_window_margin_left);
			final int marginTop = (int)context.getResources().getDimension(R.dimen.msn_window_margin_top);
			final int marginRight = (int)context.getResources().getDimension(R.dimen.msn_window_margin_right);
			final int marginBottom = (int)context.getResources().getDimension(R.dimen.msn_window_margin_bottom);
			final int padding = (int)context.getResources().getDimension(R.dimen.msn_window_padding);

			// On small screens the result can reach zero or below. Bitmap.createBitmap then
			// throws, and createThumbnail returns null.
			screenWidth -= marginLeft + marginRight + padding*2;
			screenHeight -= marginTop + marginBottom + padding*2;
		}
		return new Rect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Parse urlString.
	 * @param urlString A string which contains URL.
	 * @return A DisplayUri object.
	 */
	public static DisplayUri parseUrl(String urlString) {
		String urlScheme = "";
		String urlHost = "";
		String urlPath = "";
		// A null url yields three empty strings.
		if (urlString != null) {
			Uri uri = Uri.parse(urlString);
			urlScheme = uri.getScheme() + "://";
			urlHost = uri.getHost();
			urlPath = uri.getPath();
			// Without a host, the whole string is shown in the scheme field, for example
			// "about:blank".
			if (urlHost == null) {
				urlScheme = urlString;
				urlHost = urlPath = "";
			}
			if (urlPath == null) urlPath = "";
			// /で始まっている場合は/を削除してホストに移す
			if (urlPath.startsWith("/")) {
				urlPath = urlPath.substring(1, urlPath.length());
				urlHost += "/";
			}
		}
		return new DisplayUri(urlScheme, urlHost, urlPath);
	}
}
