/*
 * The settings that the module reads, each with its key, the title the user knows it by and its
 * default. The host keeps its local copy of them in its own SharedPreferences.
 */
package com.pellarix.reweibo;

import android.content.Context;
import android.content.SharedPreferences;

enum ModuleSettings {
    DIAGNOSTICS("diagnostics", "诊断日志", false),
    DETAILED_DIAGNOSTICS("detailed_diagnostics", "详细诊断日志", false);

    /**
     * The name of the host's local copy.
     */
    static final String LOCAL_COPY = "reweibo_settings";
    final String key;
    final String title;
    final boolean defaultValue;

    ModuleSettings(String key, String title, boolean defaultValue) {
        this.key = key;
        this.title = title;
        this.defaultValue = defaultValue;
    }

    static SharedPreferences localCopy(Context context) {
        return context.getSharedPreferences(LOCAL_COPY, Context.MODE_PRIVATE);
    }

    boolean read(SharedPreferences localCopy) {
        return localCopy.getBoolean(key, defaultValue);
    }

    /**
     * The title of a setting, or the key itself for a key that is not one of them.
     */
    static String titleFor(String key) {
        for (ModuleSettings setting : values()) {
            if (setting.key.equals(key)) return setting.title;
        }
        return key;
    }
}
