/*
 * A search category that adds the last reported location to the search word in the URL and can
 * extract the word back. Coordinates arrive through onLocationChange and are read on every
 * generateUrl call.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

/**
 * 現在地検索カテゴリ
 */
public class SearchCategoryGps implements ISearchCategory, ILocationListener {
    private final String name_;
    private final String prefix_;
    private final String postfix_;
    private final String magicWord_;
    private final String locationPrefix_;
    /**
     * Both stay 0.0 until the first onLocationChange, so URLs built before then carry 0.0,+0.0.
     */
    private double latitude_;
    private double longtitude_;

    public SearchCategoryGps(String name, String prefix, String postfix,
            String magicWord, String locationPrefix) {
        this.name_ = name;
        this.prefix_ = prefix;
        this.postfix_ = postfix;
        this.magicWord_ = magicWord;
        // Requires a non-empty location prefix, since matchUrl splits on it; the check runs only
        // when assertions are enabled.
        assert 0 < locationPrefix.length();
        this.locationPrefix_ = locationPrefix;
    }

    @Override
    public String generateUrl(String encodedWord) {
        // Joins the word and location with an encoded space, e.g. prefix "P", word "cafe",
        // location prefix "near:", latitude 35.5 and longitude 139.7, with empty postfix and magic
        // word, give "Pcafe%20near:35.5,+139.7".
        return prefix_
                + encodedWord + "%20"
                + locationPrefix_
                + String.valueOf(latitude_) + ",+" + String.valueOf(longtitude_)
                + postfix_
                + magicWord_;
    }

    @Override
    public String getName() {
        return name_;
    }

    @Override
    public void onLocationChange(double latitude, double longtitude) {
        latitude_ = latitude;
        longtitude_ = longtitude;
    }
    
    @Override
    public String matchUrl(String url) {
        // Ignores the postfix and magic word: the word is whatever lies between the prefix and the
        // first "%20" plus location prefix, and null is returned when either is absent.
        if (url.startsWith(prefix_)) {
            String url_without_prefix = url.substring(prefix_.length());
            String search_keyword_and_prano_with_prefix = "%20" + locationPrefix_;
            int pos = url_without_prefix.indexOf(search_keyword_and_prano_with_prefix);
            if (pos == -1) {
                return null;
            }
            String word = url_without_prefix.substring(0, pos);
            return word;
        } else {
            return null;
        }
    }
}
