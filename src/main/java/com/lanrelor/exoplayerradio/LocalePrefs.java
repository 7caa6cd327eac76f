package com.lanrelor.exoplayerradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import kotlin.text.StringsKt;

import java.util.Locale;

public final class LocalePrefs {

    public static final LocalePrefs INSTANCE = new LocalePrefs();

    private static final String PREFS_NAME = "npod_locale";
    private static final String KEY_APP_LANG = "app_lang";

    private LocalePrefs() {
    }

    /**
     * Stored language tag override for the app, or null when none is set
     * (the system language applies).
     */
    public String getAppLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String lang = prefs.getString(KEY_APP_LANG, null);
        // A blank stored value counts as no override.
        return (lang == null || StringsKt.isBlank(lang)) ? null : lang;
    }

    /**
     * Wrap a base context so its resources resolve against the stored language
     * override. Returns [context] unchanged when no valid override is stored.
     */
    public Context wrapContext(Context context) {
        Locale locale = parseLocale(getAppLanguage(context));
        if (locale == null) return context;

        // Copies the current configuration so that only the locale differs in the wrapped context.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        Context wrapped = context.createConfigurationContext(config);
        return wrapped;
    }

    /** Persist an explicit override, or clear it (null or blank) to follow the system. */
    public void setAppLanguage(Context context, String lang) {
        SharedPreferences.Editor editor =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

        if (lang == null || StringsKt.isBlank(lang)) {
            editor.remove(KEY_APP_LANG);
        } else {
            // Stored trimmed, e.g. " de " is saved as "de".
            editor.putString(KEY_APP_LANG, StringsKt.trim(lang).toString());
        }
        editor.apply();
    }

    /**
     * Returns null for null or blank input. It also returns null when the tag yields no language
     * part; forLanguageTag does not throw on ill-formed input but drops what it cannot parse.
     */
    public Locale parseLocale(String tag) {
        if (tag == null || StringsKt.isBlank(tag)) return null;
        Locale locale = Locale.forLanguageTag(StringsKt.trim(tag).toString());
        CharSequence language = locale.getLanguage();
        return language.length() > 0 ? locale : null;
    }
}
