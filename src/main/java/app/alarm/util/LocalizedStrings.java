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
        // Chosen once here, so later changes to the default locale are not picked up; any language
        // other than Vietnamese falls back to English.
        if (Intrinsics.areEqual(Locale.getDefault().getLanguage(), "vi")) {
            string = "vi";
        } else {
            string = "en";
        }
        this.language = string;
    }

    public final String getLocalizedString(int nullableResId) {
        Locale locale = new Locale(this.language);
        Resources resources = this.context.getResources();
        Configuration configuration = resources.getConfiguration();
        if (configuration != null) {
            configuration.setLocale(locale);
        }
        Context createConfigurationContext = this.context.createConfigurationContext(configuration);
        // Zero or negative ids resolve to the unknown string instead of failing the lookup.
        if (nullableResId <= 0) {
            nullableResId = R.string.unknown;
        }
        String string = createConfigurationContext.getResources().getString(nullableResId);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        return string;
    }
}
