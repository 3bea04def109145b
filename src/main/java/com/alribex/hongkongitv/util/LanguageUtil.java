/*
 * Returns a copy of a context whose resources resolve in either Traditional or Simplified Chinese,
 * chosen from a language tag, and leaves the given context's configuration unchanged.
 */
package com.alribex.hongkongitv.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LanguageUtil {

    /**
     * "zh-TW" gives Traditional Chinese, anything else Simplified, as Base.showLanguage does.
     */
    public static Context attachBaseContext(Context context, String language) {
        // A null language throws here. Any tag other than "zh-TW", including "zh-CN", gives
        // Simplified Chinese.
        Locale locale = language.equals("zh-TW") ? Locale.TRADITIONAL_CHINESE : Locale.SIMPLIFIED_CHINESE;
        // Works on a copy, so the shared Resources configuration is not modified.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
