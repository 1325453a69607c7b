/*
 * Downloads an RSS feed and turns each item element into an RssData. getContent must run first: it
 * sends a GET to the URL given at construction and, on status 200, opens a pull parser over the
 * response body as UTF-8. getItemList then walks that parser once and hands each item start tag to
 * getItem, which reads up to the item's end tag. The parser is the only state the calls share.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RssReader {
	private XmlPullParser parser_;
	private String url_;
	private static String LOGTAG = "rss";

	public RssReader(String url) {
		url_ = url;
		parser_ = null;
	}

	// RSSのコンテンツのロード
	public void getContent() throws XmlPullParserException, IOException {
		// Dropped first, so that a reply other than 200 leaves no parser of an earlier load behind
		// and getItemList returns null as it says.
		parser_ = null;
		HttpClient client = new DefaultHttpClient();

		HttpGet request = new HttpGet(url_);

		HttpResponse response = client.execute(request);

		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			InputStream is = response.getEntity().getContent();

			parser_ = Xml.newPullParser();
			parser_.setInput(is, "UTF-8");
		}
	}

	// itemリストの取得
	public ArrayList<RssData> getItemList() throws XmlPullParserException,
			IOException {
		// Null when getContent was never called or the server did not answer 200.
		if (parser_ == null) {
			return null;
		} else {
			ArrayList<RssData> list = new ArrayList<RssData>();
			// The parser reads forward only, so a second call starts at END_DOCUMENT and returns
			// an empty list.
			int ev = parser_.getEventType();

			while (ev != XmlPullParser.END_DOCUMENT) {
				if (ev == XmlPullParser.START_TAG
						&& parser_.getName().equals("item")) {
					list.add(getItem());
				}

				ev = parser_.next();
			}
			return list;
		}
	}

	// item要素の取得(itemが閉じるまで)
	private RssData getItem() throws XmlPullParserException, IOException {
		String title = null;
		String description = null;
		Date date = null;
		int rank = 0;
		do {
			// Advances one event per step; nextText below consumes a child's text and its end tag,
			// so the loop resumes after that child.
			int ev = parser_.next();

			if (ev == XmlPullParser.END_TAG && parser_.getName().equals("item")) {

				break;
			}

			if (ev == XmlPullParser.START_TAG) {
				// titleの場合
				if (parser_.getName().equals("title")) {
					title = parser_.nextText();
					Log.i(LOGTAG, title);
				}

				// descriptionの場合
				else if (parser_.getName().equals("description")) {
					description = parser_.nextText();
					Log.i(LOGTAG, description);
				}

				// pubDateの場合
				else if (parser_.getName().equals("pubDate")) {
					try {
						// The text must match an RFC 822 style pattern (weekday, day, month name,
						// year, time, zone); on failure the stack trace is printed and date stays
						// null.
						date = DateUtils.parseDate(parser_.nextText(),
								new String[] { "EEE, dd MMM yyyy HH:mm:ss zzz" });
						Log.i(LOGTAG, "date:" + date.toString());
					} catch (DateParseException e) {
						e.printStackTrace();
					}
				}

				else if (parser_.getName().equals("rank")) {
					// Integer.parseInt throws NumberFormatException on non-numeric text, which
					// propagates out of getItemList.
					rank = Integer.parseInt(parser_.nextText());

					Log.i(LOGTAG, "rank:" + rank);
				}
			}
		} while (true);

		// Missing children leave title, description and date null and rank 0.
		RssData data = new RssData(title, description, date, rank);
		return data;
	}

}
