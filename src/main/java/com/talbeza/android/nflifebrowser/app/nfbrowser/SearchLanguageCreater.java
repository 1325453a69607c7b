/*
 * Picks a search-engine XML asset by the device's default locale, parses it with the platform DOM
 * parser and builds a SearchLanguage holding one SearchEngine per engine element. Each engine gets
 * a drawable icon looked up by name, one default category and any number of further categories,
 * which are either plain or location-based. Location-based categories are also appended to the
 * listener list passed into the constructor, so they can receive location updates. A missing
 * asset, a parse error or a malformed engine makes readFromFile return null, and each malformed
 * case is logged before a private exception unwinds the read.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.webkit.URLUtil;

import com.talbeza.android.nflifebrowser.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 検索エンジンとカテゴリの定義をロケールに応じたxmlファイルから読み込む
 */
public class SearchLanguageCreater {
    private static final String LOGTAG = "SearchLanguageCreater";
	private static final String DEFAULT_ENGINE_FILE_NAME = "searchengine.xml";
	private static final String JAPAN_ENGINE_FILE_NAME = "searchengine_ja.xml";
	private static final String CHINA_ENGINE_FILE_NAME = "searchengine_cn.xml";
	private static final String TAIWAN_ENGINE_FILE_NAME = "searchengine_tw.xml";
	private static final String NORTH_AMERICA_ENGINE_FILE_NAME = "searchengine_us.xml";
	
	private static final String DEFTYPE_DRAWABLE = "drawable";
	
	private static final String TAG_ENGINE = "engine";
	private static final String ATTRIBUTE_ENGINE_NAME = "name";
	private static final String ATTRIBUTE_ENGINE_ICON = "icon";

	private static final String TAG_DEFAULT_CATEGORY = "default-category";	
	private static final String TAG_CATEGORY = "category";
	
	private static final String ATTRIBUTE_CATEGORY_GPS = "gps";
	
	private static final String ATTRIBUTE_CATEGORY_NAME = "name";
	
	private static final String TAG_URL_FRAGMENT = "url-fragment";

	/**
	 * Positions within a plain category's url-fragment list: the first is the URL prefix and the
	 * optional second is the postfix.
	 */
	private static final int SEARCH_CATEGORY_PREFIX_INDEX = 0;
	private static final int SEARCH_CATEGORY_POSTFIX_INDEX = 1;

	/**
	 * A GPS category must have exactly three url-fragments, in this order: prefix, postfix (which
	 * may be empty) and location prefix.
	 */
	private static final int SEARCH_CATEGORY_GPS_PREFIX_INDEX = 0;
	private static final int SEARCH_CATEGORY_GPS_POSTFIX_INDEX = 1;
	private static final int SEARCH_CATEGORY_GPS_LOCATION_PREFIX = 2;
	
	private static final String TAG_MAGIC_WORD="magic-word";
	
	private final Resources resources_;
	private final AssetManager assetManager_;
	private final String packageName_;
	/**
	 * Shared with the caller; every GPS category that is read is appended here, and this class
	 * never removes entries.
	 */
	private final List<ILocationListener> locationListeners_;
	/**
	 * searchFileName tries an exact locale match (language and country) before it tries the
	 * country-only map.
	 */
	private Map<Locale, String> searchFileNameLocale_ = new HashMap<Locale, String>();
	private Map<String, String> searchFileNameCountry_ = new HashMap<String, String>();
	
	public SearchLanguageCreater(List<ILocationListener> locationListeners, Resources resources, AssetManager assets, String packageName) {
		locationListeners_ = locationListeners;
		resources_ = resources;
		assetManager_ = assets;
		packageName_ = packageName;
		searchFileNameLocale_.put(Locale.JAPAN, JAPAN_ENGINE_FILE_NAME);
		searchFileNameLocale_.put(Locale.CHINA, CHINA_ENGINE_FILE_NAME);
		searchFileNameLocale_.put(Locale.TAIWAN, TAIWAN_ENGINE_FILE_NAME);
		
		// US and Canada both map to the North America file whatever the language, so fr_CA also
		// gets searchengine_us.xml.
		searchFileNameCountry_.put(Locale.US.getCountry(),  NORTH_AMERICA_ENGINE_FILE_NAME);
		searchFileNameCountry_.put(Locale.CANADA.getCountry(),  NORTH_AMERICA_ENGINE_FILE_NAME);
	}
	
	/**
	 * Returns null, after logging, when the asset cannot be opened or parsed, and also when any
	 * engine is malformed; a partly read language is never returned.
	 */
	public SearchLanguage readFromFile() {
		SearchLanguage language = new SearchLanguage();
		
		String fileName = searchFileName();
		
		InputStream is;
		try {
			is = assetManager_.open(fileName);
		} catch (IOException e) {
			Log.e(LOGTAG, e.toString());
			return null;
		}

		Document document;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			document = builder.parse(is);
		} catch (SAXException e) {
			Log.e(LOGTAG, e.toString());
			return null;
		} catch (IOException e) {
			Log.e(LOGTAG, e.toString());
			return null;
		} catch (ParserConfigurationException e) {
			Log.e(LOGTAG, e.toString());
			return null;
		} catch (FactoryConfigurationError e) {
			Log.e(LOGTAG, e.toString());
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.e(LOGTAG, e.toString());
			}
		}
		
		// A BadSearchLanguageFileException from any single engine discards the whole language.
		try {
			readEngines(language, document);
		} catch (BadSearchLanguageFileException e) {
			language = null;
		}
		return language;
	}
	
	/**
	 * Example: ja_JP matches Locale.JAPAN and gives searchengine_ja.xml; en_US misses the locale
	 * map, but its country US gives searchengine_us.xml; en_GB misses both and falls back to
	 * searchengine.xml.
	 */
	private String searchFileName() {
		String fileName = searchFileNameLocale_.get(Locale.getDefault());
		if (fileName == null) {
			fileName = searchFileNameCountry_.get(Locale.getDefault().getCountry());
			if (fileName == null) {
				fileName = DEFAULT_ENGINE_FILE_NAME;
			}
		}
		return fileName;
	}
	
	private void readEngines(SearchLanguage language, Document document) throws BadSearchLanguageFileException {
		// getElementsByTagName searches the whole document in document order, so engines keep
		// their file order and nested engine elements are found too.
		NodeList engines = document.getElementsByTagName(TAG_ENGINE);
		int size = engines.getLength();
		for (int i = 0 ; i < size ; i++) {
			Element engine = (Element)engines.item(i);
			SearchEngine searchEngine = readEngine(engine);
			language.add(searchEngine);
		}
	}
	
	private SearchEngine readEngine(Element engine) throws BadSearchLanguageFileException {
		// getAttribute gives an empty string, not null, when the attribute is missing.
		String name = engine.getAttribute(ATTRIBUTE_ENGINE_NAME);
		String iconName = engine.getAttribute(ATTRIBUTE_ENGINE_ICON);

		// getIdentifier returns 0 when no drawable of that name exists in the package, and that 0
		// is stored as the icon id.
		int iconResource = resources_.getIdentifier(iconName, DEFTYPE_DRAWABLE, packageName_);
		
		// Only the first default-category is used and any others are ignored. Tag names match
		// exactly, so default-category elements are not picked up again by the category lookup
		// below.
		NodeList defaultCategories = engine.getElementsByTagName(TAG_DEFAULT_CATEGORY);
		if (defaultCategories.getLength() == 0) {
			Log.e(LOGTAG, "There is no default-category in engine");
			throw new BadSearchLanguageFileException();
		}	
		Element defaultCategory = (Element)defaultCategories.item(0);
		SearchCategory defaultSearchCategory = readDefaultCategory(defaultCategory);
		
		SearchEngine searchEngine = new SearchEngine(name, iconResource, defaultSearchCategory);
		
		NodeList categories = engine.getElementsByTagName(TAG_CATEGORY);
		int categorySize = categories.getLength();
		for (int i = 0 ; i < categorySize ; i++) {
			Element category = (Element)categories.item(i);
			ISearchCategory searchCategory = readCategory(category);
			searchEngine.addCategory(searchCategory);
		}

		return searchEngine;
	}

	private SearchCategory readDefaultCategory(Element defaultCategory) throws BadSearchLanguageFileException {
		SearchCategory defaultSearchCategory = createSearchCategory(defaultCategory);
		return defaultSearchCategory;
	}
	
	private ISearchCategory readCategory(Element category) throws BadSearchLanguageFileException {
		ISearchCategory searchCategory;
		// parseBoolean is true only for the text true in any letter case; a missing gps attribute
		// reads as an empty string and yields a plain category.
		if (Boolean.parseBoolean(category.getAttribute(ATTRIBUTE_CATEGORY_GPS))) {
			searchCategory = createSearchCategoryGps(category);
		} else {
			searchCategory = createSearchCategory(category);
		}
		
		return searchCategory;
	}
	
	private SearchCategory createSearchCategory(Element category) throws BadSearchLanguageFileException {
		String url;
		String magicWord;
		String name = category.getAttribute(ATTRIBUTE_CATEGORY_NAME);
		// Fragments come from all descendants in document order, and any beyond the second are
		// ignored.
		NodeList urlFragments = category.getElementsByTagName(TAG_URL_FRAGMENT);
		if (urlFragments.getLength() < 1) {
		    // 入力されていないならエラー
		    Log.e(LOGTAG, "category needs a url-fragment");
		    throw new BadSearchLanguageFileException();
		}
		Node urlFragment = urlFragments.item(SEARCH_CATEGORY_PREFIX_INDEX);
		// The text of the element's first child is used, so the prefix element must contain text
		// directly.
		String urlPrefix = urlFragment.getFirstChild().getNodeValue();
		
		// Percent-escapes in the stored value are decoded, using the default charset to turn the
		// string into bytes and back.
		urlPrefix = new String(URLUtil.decode(urlPrefix.getBytes()));
		
		String urlPostfix = "";
		if (urlFragments.getLength() > 1) {
			// postfixが入力されているなら取得する
			urlFragment = urlFragments.item(SEARCH_CATEGORY_POSTFIX_INDEX);
			urlPostfix = urlFragment.getFirstChild().getNodeValue();
			
			urlPostfix = new String(URLUtil.decode(urlPostfix.getBytes()));
		}
		url = urlPrefix;
		
		NodeList magicWords = category.getElementsByTagName(TAG_MAGIC_WORD);
		if (magicWords.getLength() < 1) {
		    // 入力されていないならエラー
		    Log.e(LOGTAG, "category needs a magic-word");
		    throw new BadSearchLanguageFileException();
		}
		// Only the first magic-word is used, and it is decoded the same way as the URL parts.
		Node magicWord1 = magicWords.item(0);
		String magic = magicWord1.getFirstChild().getNodeValue();
		
		magicWord = new String(URLUtil.decode(magic.getBytes()));
		
		SearchCategory searchCategory = new SearchCategory(name, url, urlPostfix, magicWord);
		return searchCategory;
	}
	
	private SearchCategoryGps createSearchCategoryGps(Element category) throws BadSearchLanguageFileException {
		String url, locationPrefix, magicWord;
		String name = category.getAttribute(ATTRIBUTE_CATEGORY_NAME);
		NodeList urlFragments = category.getElementsByTagName(TAG_URL_FRAGMENT);
		final int URL_FRAGMENT_COUNT = 3;
		// Exactly three fragments are required here, unlike the one-or-two rule for plain
		// categories, so two or four both fail.
		if (urlFragments.getLength() != URL_FRAGMENT_COUNT) {
		    // url-fragmentが入力されていないならエラー
		    Log.e(LOGTAG, "category needs " + URL_FRAGMENT_COUNT + " url-fragment");
		    throw new BadSearchLanguageFileException();
		}
		Node urlFragment = urlFragments.item(SEARCH_CATEGORY_GPS_PREFIX_INDEX);
		String urlPrefix = urlFragment.getFirstChild().getNodeValue();
		
		urlPrefix = new String(URLUtil.decode(urlPrefix.getBytes()));
		
		String urlPostfix = "";
		urlFragment = urlFragments.item(SEARCH_CATEGORY_GPS_POSTFIX_INDEX);
		Node firstChild = urlFragment.getFirstChild();
		if (firstChild != null) {
			// postfixが入力されていれば取得する
			// 何も入力されていない場合はfirstChildがnullとなる
			urlPostfix = firstChild.getNodeValue();
			
			urlPostfix = new String(URLUtil.decode(urlPostfix.getBytes()));
		}
		url = urlPrefix;
		
		NodeList magicWords = category.getElementsByTagName(TAG_MAGIC_WORD);
		if (magicWords.getLength() < 1) {
		    // magic-wordが入力されていないならエラー
		    Log.e(LOGTAG, "category needs a magic-word");
		    throw new BadSearchLanguageFileException();
		}
		Node magicWord1 = magicWords.item(0);
		String magic = magicWord1.getFirstChild().getNodeValue();
		
		magicWord = new String(URLUtil.decode(magic.getBytes()));
		
		urlFragment = urlFragments.item(SEARCH_CATEGORY_GPS_LOCATION_PREFIX);
		// The location prefix is used as read, without percent-decoding.
		locationPrefix = urlFragment.getFirstChild().getNodeValue();
		
		SearchCategoryGps searchCategory = new SearchCategoryGps(name, url, urlPostfix, magicWord, locationPrefix);
		// Registered only after every check has passed, so a category that fails its own checks is
		// never added to the listener list.
		locationListeners_.add(searchCategory);
		return searchCategory;
	}
	
	/**
	 * Carries no message; each throw site logs the reason first, and readFromFile catches the
	 * exception and returns null.
	 */
	private class BadSearchLanguageFileException extends Exception {
		private static final long serialVersionUID = 575740390578772245L;

		public BadSearchLanguageFileException() {
		}
	}
}
