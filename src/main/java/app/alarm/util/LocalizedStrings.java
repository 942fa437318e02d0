/*
 * Resolves string resources in Vietnamese when the device's default language is Vietnamese and in
 * English otherwise. The language is chosen once at construction, and each lookup applies it by
 * building a configuration context with that locale.
 */
package app.alarm.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import kotlin.jvm.internal.Intrinsics;

import java.util.Locale;

import zenmevel.musicalarm.R;

public final class LocalizedStrings {
    private Context context;
    private String language;

    public LocalizedStrings(Context context) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        String string;
        // The default locale is read only here, so a later change to it does not affect this
        // instance; any language other than vi maps to en.
        if (Intrinsics.areEqual(Locale.getDefault().getLanguage(), "vi")) {
            string = "vi";
        } else {
            string = "en";
        }
        this.language = string;
    }

    public final String getLocalizedString(int resId) {
        Locale locale = new Locale(this.language);
        Resources resources = this.context.getResources();
        Configuration configuration = resources.getConfiguration();
        if (configuration != null) {
            configuration.setLocale(locale);
        }
        Context localizedContext = this.context.createConfigurationContext(configuration);
        // Zero or negative ids are not looked up and fall back to R.string.unknown.
        if (resId <= 0) {
            resId = R.string.unknown;
        }
        String string = localizedContext.getResources().getString(resId);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        return string;
    }
}
