/*
 * Displays the bundled open-source license text: onCreate inflates the layout, reads
 * opensource_license.txt from the assets line by line into a buffer, and puts the result into the
 * opensource_license TextView.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talbeza.android.nflifebrowser.lite.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * OSSライセンス画面Activity
 */
public class OpenSourceLicenseViewerActivity extends Activity {

    // OSSライセンス記載ファイル名
    private static final String OPENSOURCE_LICENSE_FILE_NAME = "opensource_license.txt";

    // OSSライセンス記載ファイルの文字列長
    private static final int OPENSOURCE_LICENSE_FILE_LENGTH  = 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_source_license_viewer);

        View view = findViewById(R.id.opensource_license);
        assert(view instanceof TextView);
        TextView text = (TextView) view;
        // 60,000 is only the initial capacity; longer text still fits because the buffer grows.
        StringBuffer sb = new StringBuffer(OPENSOURCE_LICENSE_FILE_LENGTH);

        BufferedReader br = null;
        try {
            // Assetファイル読み込み
            InputStream is = getResources().getAssets().open(OPENSOURCE_LICENSE_FILE_NAME);
            // No charset is given, so the platform default decoding is used.
            br = new BufferedReader(new InputStreamReader(is));

            String str;
            while((str = br.readLine()) != null) {
                sb.append(str);
                // 行末に改行を付加する
                sb.append("\n");
            }
        }
        catch(IOException e) {
            // On a read error, the text read so far, possibly none, is still shown.
            e.printStackTrace();
        }
        finally {
            // br stays null if the asset could not be opened, so there is nothing to close.
            if (br != null) {
                try {
                    br.close();
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

        text.setText(sb);
    }

}
