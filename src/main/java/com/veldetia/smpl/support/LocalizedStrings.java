package com.veldetia.smpl.support;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import bd.com.robi.comptelfwd.smpl.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Formats one string resource in every configured language without changing the app's own
 * Resources.
 */
public final class LocalizedStrings {

    /**
     * Create a string rotator in the order of appearance in the multilanguage configuration,
     * with all results, skipping duplicate results.
     *
     * @param res a resource id
     * @param args formatting arguments
     * @return rotator for the formatted string from all configured languages
     */
    public static StringRotator getLocalizedStrings(Context context, int res,
                                                    Object... args) {

        Context appContext = context.getApplicationContext();

        final String[] locales =
                appContext.getResources().getStringArray(R.array.multilanguage_locales);
        final List<String> localizations = new ArrayList<>(locales.length);

        final Resources currentRes = appContext.getResources();
        final AssetManager assets = appContext.getAssets();
        final DisplayMetrics dm = currentRes.getDisplayMetrics();
        final Configuration engConf = currentRes.getConfiguration();

        // An empty locale list gives a rotator with no entries.
        for (int i = 0; i < locales.length; i++) {
            String nextLocale = locales[i];

            Configuration alternateConf = new Configuration(engConf);
            // Entries are either "ll" or "ll_CC". Any part after the second underscore is ignored.
            alternateConf.locale = nextLocale.contains("_")
                    ? new Locale(nextLocale.split("_")[0], nextLocale.split("_")[1])
                    : new Locale(nextLocale);


            // A new Resources object is created for each locale, so the shared application
            // configuration is never changed.
            String nextLocalized =
                    new Resources(assets, dm, alternateConf).getString(res, args);

            // Identical translations are kept once, in their first position, so two locales
            // sharing a text give a single entry.
            if (!localizations.contains(nextLocalized)) {
                localizations.add(nextLocalized);
            }

        }

        new Resources(assets, dm, engConf);

        return new StringRotator(localizations.toArray(new String[0]));
    }

}
