/*
 * Thin static helpers over SharedPreferences. Each typed getter reads the app's default preference
 * file and returns the caller's default when the key is absent. Each typed setter opens its own
 * editor, writes one key and saves it through save(). A separately named file, "upgrade_setting",
 * is exposed as well, but none of the typed helpers use it.
 */
package com.letv.component.upgrade.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Lint's NewApi warning is suppressed because save() guards the apply call with a runtime SDK
 * check.
 */
@SuppressLint("NewApi")
public class PreferenceUtil {
    public static SharedPreferences getDefault(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    public static void save(Editor editor) {
        // apply exists from API 9 and writes to disk asynchronously without returning a result;
        // older releases fall back to the synchronous commit, and callers get no success flag in
        // either case.
        if (Build.VERSION.SDK_INT >= 9) {
            editor.apply();
        } else {
            editor.commit();
        }        
    }
    
    /**
     * This file is private to the app and separate from the default file, so values written
     * through it cannot be read with getInt or the other typed getters.
     */
    public static SharedPreferences getUpgradePreferences(Context context) {
        return context.getSharedPreferences("upgrade_setting", Context.MODE_PRIVATE);
    }
    
    /**
     * If the key was stored with a different type, the SharedPreferences getter throws
     * ClassCastException instead of returning the default.
     */
    public static int getInt(String key, int defaultSt, Context context) {
        SharedPreferences shared = getDefault(context);
        return shared.getInt(key, defaultSt);
    }
    
    /**
     * Each put call opens a new editor and saves once, so writing several keys causes several
     * separate saves.
     */
    public static void putInt(String key, int value, Context context) {
        SharedPreferences shared = getDefault(context);
        Editor editor = shared.edit();
        editor.putInt(key, value);
        save(editor);
    }
    
    public static long getLong(String key, long defaultSt, Context context) {
        SharedPreferences shared = getDefault(context);
        return shared.getLong(key, defaultSt);
    }
    
    public static void putLong(String key, long value, Context context) {
        SharedPreferences shared = getDefault(context);
        Editor editor = shared.edit();
        editor.putLong(key, value);
        save(editor);
    }
    
    public static String getString(String key, String defaultSt, Context context) {
        SharedPreferences shared = getDefault(context);
        return shared.getString(key, defaultSt);
    }
    
    public static void putString(String key, String value, Context context) {
        SharedPreferences shared = getDefault(context);
        Editor editor = shared.edit();
        editor.putString(key, value);
        save(editor);
    }
    
    public static boolean getBoolean(String key, boolean defaultSt, Context context) {
        SharedPreferences shared = getDefault(context);
        return shared.getBoolean(key, defaultSt);
    }
    
    public static void putBoolean(String key, boolean value, Context context) {
        SharedPreferences shared = getDefault(context);
        Editor editor = shared.edit();
        editor.putBoolean(key, value);
        save(editor);
    }
    
    public static float getFloat(String key, float defaultSt, Context context) {
        SharedPreferences shared = getDefault(context);
        return shared.getFloat(key, defaultSt);
    }
    
    public static void putFloat(String key, float value, Context context) {
        SharedPreferences shared = getDefault(context);
        Editor editor = shared.edit();
        editor.putFloat(key, value);
        save(editor);
    }
}
