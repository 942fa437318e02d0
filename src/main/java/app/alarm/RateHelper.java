/*
 * Decides when to ask the user to rate the app, using counters kept in the default shared
 * preferences. Each call counts a launch and records the first-launch time once. From the third
 * launch on, once two days have passed since that time, it shows a dialog. The same editor is
 * handed to the dialog callbacks: "rate" sets a flag that ends all future prompts and opens the
 * store page, while "later" resets the first-launch time so the two-day wait starts again.
 */
package app.alarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import zenmevel.musicalarm.R;

public final class RateHelper {

    public static final RateHelper INSTANCE = new RateHelper();

    private RateHelper() {
    }

    public final void maybeShowRatePrompt(final Context mContext) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (shared.getBoolean("dontshowagain", false)) {
            return;
        }

        final SharedPreferences.Editor editor = shared.edit();
        // Increment launch counter
        long launch_count = shared.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);
        // Get date of first launch
        long date_firstLaunch = shared.getLong("date_firstlaunch", 0);
        // 0 means no first-launch time has been stored yet.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least 2 days (in milliseconds) after the first launch
        if (launch_count >= 3) {
            // 2 × 24 × 60 × 60 × 1000 = 172,800,000.
            long days = 172800000;
            if (System.currentTimeMillis() >= date_firstLaunch + days) {
                showRatePrompt(mContext, editor);
            }
        }
        // Commits the counter and the first-launch time; the dialog callbacks commit the same
        // editor again when a button is pressed.
        editor.commit();
    }

    public final void openMarketPage(Context context) {
        Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        try {
            // If no installed app handles the market scheme, startActivity throws, and the error
            // is only printed.
            context.startActivity(marketIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showRatePrompt(final Context mContext, SharedPreferences.Editor editor) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle(mContext.getString(R.string.text_rate) + " Alarm Music");
        dialog.setMessage(mContext.getString(R.string.text_request_rate, "Alarm Music"));
        // Because the dialog is not cancelable, it can only be closed with one of the two buttons.
        dialog.setCancelable(false);
        // The rate action is on the negative button and the later action is on the positive one.
        dialog.setNegativeButton(mContext.getString(R.string.text_rate),
                (dialogInterface, which) -> onRateClicked(editor, mContext, dialogInterface, which));
        dialog.setPositiveButton(mContext.getString(R.string.text_rate_later),
                (dialogInterface, which) -> onLaterClicked(editor, dialogInterface, which));

        AlertDialog alert = dialog.create();
        alert.show();
    }

    private static void onRateClicked(SharedPreferences.Editor editor, Context mContext, DialogInterface dialog, int which) {
        if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }
        INSTANCE.openMarketPage(mContext);
        dialog.cancel();
    }

    private static void onLaterClicked(SharedPreferences.Editor editor, DialogInterface dialog, int which) {
        if (editor != null) {
            long milliseconds = System.currentTimeMillis();
            // The launch count stays at 3 or more, so the prompt returns at the first launch two
            // days from now.
            editor.putLong("date_firstlaunch", milliseconds);
            editor.commit();
        }
        dialog.cancel();
    }
}
