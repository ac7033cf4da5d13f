package com.lanroro.andybray.halatafl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Keeps the language chosen in the settings and applies it to each screen's context.
 */
public class LocaleManager {

    private static final String LANGUAGE_KEY = "language";

    /**
     * Returns the context under the stored language, for each screen's attachBaseContext.
     */
    public static Context setLocale(Context context) {
        return updateResources(context, getLanguage(context));
    }

    /**
     * Stores a new language code ("en" or "de") and returns the context under it.
     */
    public static Context setNewLocale(Context context, String language) {
        // commit writes before returning, so a screen reading the language straight after sees the
        // new one.
        getPreferences(context).edit().putString(LANGUAGE_KEY, language).commit();
        return updateResources(context, language);
    }

    /**
     * The stored language code; the device's language until one is chosen.
     */
    public static String getLanguage(Context context) {
        // Locale.setDefault in updateResources changes this fallback, so after one call it is the
        // last language applied.
        return getPreferences(context).getString(LANGUAGE_KEY, Locale.getDefault().getLanguage());
    }

    private static SharedPreferences getPreferences(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Uses the given context when there is no application context.
        return PreferenceManager.getDefaultSharedPreferences(
                applicationContext != null ? applicationContext : context);
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        // Works on a copy, so the given context's own configuration is left as it was.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
