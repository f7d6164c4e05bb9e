package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

/**
 * Applies the language chosen in the settings ("app_language" in the default preferences; empty
 * follows the system language).
 */
public class LocaleHelper {

    private static Locale getChosenLocale(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString("app_language", "");
        if (language.isEmpty()) {
            return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
        }
        return new Locale(language);
    }

    /** Sets the chosen locale as default and on the context's resources; returns a context in it. */
    public static Context applyLocale(Context context) {
        Locale locale = getChosenLocale(context);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }

    /** Makes the default locale follow the chosen language, or the system's when none is chosen. */
    public static void syncSystemLanguage(Context context) {
        Locale.setDefault(getChosenLocale(context));
    }
}
