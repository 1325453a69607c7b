/*
 * Shows the help screen as preferences built from R.xml.help. The version entry's summary is set
 * to the installed package's versionName. The FAQ and contact entries each open a URL from string
 * resources in this app's own BrowserActivity. Entries are found by keys equal to the text of
 * string resources, so those strings must match the keys in help.xml.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.talbeza.android.nflifebrowser.lite.R;

public class HelpActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // ヘルプ画面の項目定義XMLを使用して表示します。
        addPreferencesFromResource(R.xml.help);
        
        // version.
        PreferenceScreen versionPScr = (PreferenceScreen) findPreference(
                getResources().getText(R.string.help_version));
        assert versionPScr != null;
        // Stays "unknown" when the package manager cannot find this package's info.
        String versionName = "unknown";
        try {
            PackageInfo pkgInfo =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pkgInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        versionPScr.setSummary(versionName);


        // faq.
        PreferenceScreen faqPScr = (PreferenceScreen) findPreference(
                getResources().getText(R.string.help_faq));
        assert faqPScr != null;
        // The intent names BrowserActivity explicitly, so the FAQ page opens in this app's browser
        // rather than in another app. It is kept out of recents, and the RETURN extra is set to
        // false.
        faqPScr.setOnPreferenceClickListener(new PreferenceScreen.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setClass(HelpActivity.this, BrowserActivity.class);
                intent.setData(Uri.parse(
                        getResources().getText(R.string.help_faq_url).toString()));
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtra("RETURN", false);
                startActivity(intent);
                // Returning false leaves the click unconsumed, so the preference's default click
                // handling still runs after the activity starts.
                return false;
            }
        });

        // contact.
        PreferenceScreen contactPScr = (PreferenceScreen) findPreference(
                getResources().getText(R.string.help_contact));
        assert contactPScr != null;
        // Same pattern as the FAQ entry, loading help_contact_url instead.
        contactPScr.setOnPreferenceClickListener(new PreferenceScreen.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setClass(HelpActivity.this, BrowserActivity.class);
                intent.setData(Uri.parse(
                        getResources().getText(R.string.help_contact_url).toString()));
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtra("RETURN", false);
                startActivity(intent);
                return false;
            }
        });
    }
}
