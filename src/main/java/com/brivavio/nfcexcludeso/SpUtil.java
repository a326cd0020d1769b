/*
 * Wraps one private preferences file in a process-wide singleton. init must run first: getInstance
 * returns null until then, and every getter reads through the SharedPreferences that init opens.
 */
package com.brivavio.nfcexcludeso;

import android.content.Context;
import android.content.SharedPreferences;

/** 应用的 SharedPreferences, 宿主应用在同一文件中写入 appKey、appSec 和 isUseNetImage */
public class SpUtil {
    public static final String NAME = "nfc_config";
    private static SpUtil instance;
    private final SharedPreferences sp;

    private SpUtil(Context context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** 由 NfcApplication 在启动时调用 */
    public static void init(Context context) {
        // A second call replaces the instance, but it opens the same file by NAME.
        instance = new SpUtil(context);
    }

    public static SpUtil getInstance() {
        return instance;
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void remove(String key) {
        // apply writes in the background and returns at once.
        sp.edit().remove(key).apply();
    }
}
