package com.dorvevo.KangaROOS;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.xiong.infrastructure.commom.cache.CacheManager;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: holds the preferences, the chosen language, the shared background pool and a
 * thread-safe toast.
 */
public class KANGAROOS extends Application {

    private static final String PREFERENCES = "KangaROOS";

    /**
     * Preference key of the chosen language: 0 English, 1 Chinese. Absent means the system's.
     */
    public static final String LANGUAGE_KEY = "LANGUAGE";
    public static final int ENGLISH = 0;
    public static final int CHINESE = 1;

    private static KANGAROOS sInstance;

    private SharedPreferences mPreferences;

    private final ExecutorService mExecutorService = Executors.newCachedThreadPool();

    public static KANGAROOS getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mPreferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        CacheManager.init(this);
        applyLanguage(getResources());
    }

    /**
     * Switches the given resources to the stored language, so every later lookup through them
     * answers in it. Without a stored choice the system's language is kept.
     */
    public void applyLanguage(Resources resources) {
        int language = readInt(LANGUAGE_KEY, -1);
        if (language < 0) {
            return;
        }
        Locale locale = language == CHINESE ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public void savePreference(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public void savePreference(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    public int readInt(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    public boolean readBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public String string(int resId) {
        return getResources().getString(resId);
    }

    @SuppressWarnings("deprecation")
    public int color(int resId) {
        return getResources().getColor(resId);
    }

    public ExecutorService getExecutorService() {
        return mExecutorService;
    }

    /**
     * Toasts may only be shown from a looper thread, so the toast is always posted to the main one.
     */
    public static void toastSafe(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(sInstance, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void reportError(String error) {
        MobclickAgent.reportError(sInstance, error);
    }
}
