/*
 * A search category that builds a search URL by joining a prefix, the encoded word, a postfix and
 * a magic word, and recovers the word from a URL built the same way.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

public class SearchCategory implements ISearchCategory {
    private final String name_;
    private final String prefix_;
    private final String postfix_;
    private final String magicWord_;

    public SearchCategory(String name, String prefix, String postfix, String magicWord) {
        this.name_ = name;
        this.prefix_ = prefix;
        this.postfix_ = postfix;
        this.magicWord_ = magicWord;
    }

    @Override
    public String getName() {
        return name_;
    }

    @Override
    public String generateUrl(String encodedWord) {
        // Plain concatenation with no separators, e.g. prefix "p?q=", word "abc", postfix "&n=1"
        // and an empty magic word give "p?q=abc&n=1".
        return prefix_ + encodedWord + postfix_ + magicWord_;
    }

    @Override
    public String matchUrl(String url) {
        // Returns the text between the prefix and the first occurrence of postfix plus magic word,
        // still encoded, e.g. "p?q=abc&n=1" gives "abc". It returns null if either part is
        // missing, and a word that itself contains that suffix is cut at it.
        if (url.startsWith(prefix_)) {
            String url_without_prefix = url.substring(prefix_.length());
            String search_keyword_and_prano_with_prefix = postfix_ + magicWord_;
            if (0 < search_keyword_and_prano_with_prefix.length()) {
                int pos = url_without_prefix.indexOf(search_keyword_and_prano_with_prefix);
                if (pos == -1) {
                    return null;
                }
                String word = url_without_prefix.substring(0, pos);
                return word;
            } else {
                // postfixとmagicWordが空文字の場合は無条件にword候補が抜き出せる
                return url_without_prefix;
            }
        } else {
            return null;
        }
    }
}
