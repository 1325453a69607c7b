/*
 * Keeps one random identifier per app install in private SharedPreferences and serves it through a
 * process-wide singleton. initialize(Context) must run before getInstance; later calls reuse the
 * value already loaded, and the stored string persists across launches until app data is cleared.
 */
package com.talbeza.android.nflifebrowser.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 端末ごとの識別子(UUID)を保持するクラス。
 */
public class Uuid {

    private static final String SHARED_PREFERENCE_NAME = "com.talbeza.android.nflifebrowser_uuid_prefernce";
    private static final String PREF_UUID = "uuid";

    private static Uuid instance_ = null;
    private String uuid_;

    /**
     * Calls after the first one do nothing, so a different Context later has no effect.
     */
    public static void initialize(Context context) {
        if (instance_ == null) {
            String uuid = generateOrGetUuid(context);
            instance_ = new Uuid(uuid);
        }
    }

    /**
     * 保存済みのUUIDを返す。無ければ生成して保存する。
     */
    private static String generateOrGetUuid(Context context) {
        SharedPreferences preference = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String str = preference.getString(PREF_UUID, null);
        // Generated only when no value is stored, so every later start returns the same string.
        if (str == null) {
            UUID uuid = UUID.randomUUID();
            str = uuid.toString();
            SharedPreferences.Editor editor = preference.edit();
            editor.putString(PREF_UUID, str);
            // commit writes synchronously, so the new value is on disk before initialize returns.
            editor.commit();
        }
        return str;
    }

    /**
     * 事前に initialize(Context) を呼び出しておく必要がある。
     */
    public static Uuid getInstance() {
        // Before initialize, this returns null when assertions are disabled.
        assert instance_ != null;
        return instance_;
    }

    public String getUuid() {
        return uuid_;
    }

    private Uuid(String uuid) {
        uuid_ = uuid;
    }
}
