/*
 * Preference screen that hosts one fragment, which loads the general preferences XML and shows
 * seconds or minutes summaries for the vibrate and snooze duration entries. A single static change
 * listener formats each summary in Vietnamese or English, depending on AlarmUtils. The companion
 * attaches that listener to a preference and fires it once with the stored value, so the summary
 * is filled before any change. Leaving by back or by the up button shows a saved toast, and the
 * multi-pane choice follows the screen size.
 */
package zenmevel.musicalarm.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import app.alarm.AlarmUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;

import zenmevel.musicalarm.R;

import app.songfolder.AppPreferenceActivity;

public final class SettingsActivity extends AppPreferenceActivity {

    /**
     * Shared helper instance used by the fragment and by onIsMultiPane; its static methods take it
     * as an explicit argument.
     */
    public static final Companion companion = new Companion(null);

    /**
     * One listener instance serves every preference it is attached to.
     */
    private static final Preference.OnPreferenceChangeListener summaryListener = (preference, value) -> updateSummary(preference, value);

    private final Context activityContext = this;

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        public static final void attachSummary(Companion companion, Preference preference) {
            companion.applySummary(preference);
        }

        public static final boolean isMultiPane(Companion companion, Context context) {
            return companion.isLargeScreen(context);
        }

        private final void applySummary(Preference preference) {
            preference.setOnPreferenceChangeListener(SettingsActivity.getSummaryListener());
            // Fires the listener by hand with the stored string so the summary shows at once. When
            // nothing is stored, "10" is used, which gives, for example, "10 seconds" for
            // vibrate_duration.
            SettingsActivity.getSummaryListener().onPreferenceChange(
                    preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), "10"));
        }

        private final boolean isLargeScreen(Context context) {
            // Masks the size bits of screenLayout and compares them with XLARGE, so only
            // extra-large screens count as multi-pane and LARGE gives false.
            return (context.getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) >=
                    Configuration.SCREENLAYOUT_SIZE_XLARGE;
        }
    }

    public static final Preference.OnPreferenceChangeListener getSummaryListener() {
        return summaryListener;
    }

    private final void showSavedToast() {
        Toast.makeText(activityContext, R.string.inform_saved, Toast.LENGTH_SHORT).show();
    }

    /**
     * Keys other than vibrate_duration and snooze_duration leave the summary untouched. Returning
     * true in every case lets the new value be stored.
     */
    private static final boolean updateSummary(Preference preference, Object value) {
        String suffix = AlarmUtils.INSTANCE.isVietnamese() ?
                " giây" : " seconds";
        String minutesSuffix = AlarmUtils.INSTANCE.isVietnamese() ?
                " phút" : " minutes";

        String summary;
        if ("vibrate_duration".equals(preference.getKey())) {
            // The raw value is concatenated as is, so "30" becomes "30 seconds" or "30 giây".
            summary = value + suffix;
        } else {
            if (!"snooze_duration".equals(preference.getKey())) {
                return true;
            }
            summary = value + minutesSuffix;
        }
        preference.setSummary(summary);
        return true;
    }

    private final void enableUpNavigation() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only the base PreferenceFragment and GeneralPreferenceFragment may be loaded into this
        // activity by name; any other fragment name is refused.
        return PreferenceFragment.class.getName().equals(fragmentName)
                ||
                GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onBackPressed() {
        // The toast appears before the normal back handling closes the screen.
        showSavedToast();
        super.onBackPressed();
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        enableUpNavigation();
        // The fragment fills the whole content view and replaces whatever is there.
        getFragmentManager().beginTransaction()
                .replace(
                        android.R.id.content, new GeneralPreferenceFragment()
                ).commit();
    }

    @Override
    public boolean onIsMultiPane() {
        return Companion.isMultiPane(companion, this);
    }

    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is handled here: it shows the toast and finishes, as back does.
        // Any other item goes to the superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        showSavedToast();
        finish();
        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static final class GeneralPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);

            Companion companion = SettingsActivity.companion;
            // Both keys must exist in pref_general, because findPreference returns null for a
            // missing key and attachSummary calls methods on the preference it is given.
            Preference vibratePreference = findPreference("vibrate_duration");
            Companion.attachSummary(companion, vibratePreference);
            Preference snoozePreference = findPreference("snooze_duration");
            Companion.attachSummary(companion, snoozePreference);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() != android.R.id.home) {
                return super.onOptionsItemSelected(item);
            }
            startActivity(new Intent(
                    getActivity(), SettingsActivity.class));
            return true;
        }
    }
}
