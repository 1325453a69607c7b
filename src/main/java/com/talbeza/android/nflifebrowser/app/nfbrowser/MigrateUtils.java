/*
 * Copies a named database file from an older installed package of this app into the current
 * package's database directory. getOldPackageName picks the source package; its context gives the
 * source file path. The destination file and missing parent directories are created, then copyFile
 * streams the bytes. The result is true only when the copy completed and both streams closed; a
 * failed copy deletes the destination.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import android.content.Context;

import com.talbeza.android.nflifebrowser.util.DebugChecker;
import com.talbeza.android.nflifebrowser.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 旧バージョンからのデータ移行を行うためのユーティリティークラス
 */
public class MigrateUtils {
    private static final String LOGTAG = "nfb";

    private static final String BASE_PACKAGE = "com.talbeza.android.nflifebrowser";
    private static final String V21_PACKAGE = "com.talbeza.android.nflifebrowser.v21";
    private static final String V22_PACKAGE = "com.talbeza.android.nflifebrowser.v22";

    private static final String V21 = ".v21";
    private static final String V22 = ".v22";

    private static final int DEFAULT_BUFFER_SIZE = 4096;

    /**
     * Returns false without copying when no source context can be created, the source file is
     * absent, both paths are the same, or the destination cannot be created. An existing
     * destination file is overwritten.
     */
    public static boolean migrateData(Context context, String databaseName) {
        boolean ret = false;

        // 移行元のパッケージを取得し、該当のデータベースのファイルパスを取得する
        String oldPkgName = getOldPackageName(context);
        Context oldContext = null;
        try {
            oldContext = context.createPackageContext(oldPkgName, Context.CONTEXT_INCLUDE_CODE);
        } catch (Exception e) {
            Log.w(LOGTAG, e.toString());
            return ret;
        }
        assert(oldContext != null);

        File newDatabaseFile;
        File oldDatabaseFile = oldContext.getDatabasePath(databaseName);
        if (oldDatabaseFile.exists()) {
            newDatabaseFile = context.getDatabasePath(databaseName);
            String oldPath = oldDatabaseFile.getPath();
            String newPath = newDatabaseFile.getPath();

            // パスチェック
            if (oldPath.equals(newPath)) {
                // 移行元と同じな場合は処理を行わない
                return ret;
            }

            if (!newDatabaseFile.exists()) {
                // 移行先のファイルがまだ無い場合は新しくディレクトリも含めて作成する
                File newParent = newDatabaseFile.getParentFile();
                if (newParent != null) {
                    // A missing parent directory that cannot be created ends the migration before
                    // any file is made.
                    if ((!newParent.exists() && !newParent.mkdirs())) {
                        return ret;
                    }
                } else {
                    return ret;
                }

                try {
                    newDatabaseFile.createNewFile();
                } catch (Exception e) {
                    Log.w(LOGTAG, e.toString());
                    return ret;
                }
            }
        } else {
            return ret;
        }

        ret = copyFile(oldDatabaseFile, newDatabaseFile);

        // Deleting after a failure keeps a partial copy from being left behind as the new
        // database.
        if (!ret) {
            newDatabaseFile.delete();
        }

        return ret;
    }

    /**
     * Streams src to dst in 4096-byte chunks until read returns -1. Any exception while opening,
     * copying or closing makes the result false.
     */
    private static boolean copyFile(File src, File dst) {
        boolean ret = false;
        InputStream is = null;
        OutputStream os = null;

        try {
            is = new FileInputStream(src);
            os = new FileOutputStream(dst);

            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int blen;
            while (-1 != (blen = is.read(buffer))) {
                os.write(buffer, 0, blen);
            }
            ret = true;
        } catch (Exception e) {
            Log.d(LOGTAG, e.toString());
        } finally {
            try { is.close(); os.close(); } catch (Exception e) {
                Log.d(LOGTAG, e.toString());
                // クローズに失敗した場合はコピー失敗とみなす
                ret = false;
            }
        }

        return ret;
    }

    /**
     * v22 takes precedence over v21 when both are installed; the base package is a source only
     * when DebugChecker reports debug. Returns null when none applies.
     */
    private static String getOldPackageName(Context context) {
        // v22 がインストールされている場合は v22 から、v21 がインストールされている場合は v21 からデータを移行する
        String ret = null;
        if (isInstalled(context, V22_PACKAGE)) {
            ret = V22_PACKAGE;
        } else if (isInstalled(context, V21_PACKAGE)) {
            ret = V21_PACKAGE;
        } else if (isInstalled(context, BASE_PACKAGE) && DebugChecker.getInstance().isDebug()) {
            ret = BASE_PACKAGE;
        }
        return ret;
    }

    /**
     * getApplicationInfo throws for a package that is not installed, so reaching the next line
     * means it exists; any exception counts as not installed.
     */
    private static boolean isInstalled(Context context, String targetPackageName) {
        boolean ret = false;
        try {
            context.getPackageManager().getApplicationInfo(targetPackageName, 0);
            ret = true;
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }
}
