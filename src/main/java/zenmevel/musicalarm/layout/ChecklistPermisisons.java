/*
 * Activity that shows whether notifications, drawing over other apps and exact alarm scheduling
 * are allowed, marks each with a check or cross icon, and offers a button for each missing one
 * that opens the matching system settings screen. refreshStatus rereads all three from the system
 * on create and on every resume, so coming back from a settings screen updates the icons and
 * buttons. The confirm button is enabled only when all three are granted; it stores the don't-show
 * checkbox in default shared preferences under the key from AlarmUtils and then closes the
 * activity. Failed launches of the notification, overlay and app-details screens are caught and
 * reported with a toast.
 */
package zenmevel.musicalarm.layout;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import databinding.ChecklistBinding;

import zenmevel.musicalarm.R;

import app.alarm.util.AlarmUtils;

public final class ChecklistPermisisons extends AppCompatActivity {

    /**
     * Built in onCreate and read by every other method, so none of them may run before onCreate.
     */
    private ChecklistBinding binding;

    /**
     * Default shared preferences, also set in onCreate; saveCheckState writes the don't-show key
     * through it and refreshStatus reads that key back.
     */
    private SharedPreferences prefs;

    private static final String SCHEME_PACKAGE = "package";

    /**
     * These extras and the component below are used only by openAppDetails below GINGERBREAD:
     * FROYO takes EXTRA_PKG_NAME and earlier releases take this one.
     */
    private static final String EXTRA_OLD_PKG_NAME = "com.android.settings.ApplicationPkgName";

    private static final String EXTRA_PKG_NAME = "pkg";

    private static final String SETTINGS_PACKAGE = "com.android.settings";

    private static final String APP_DETAILS_CLASS =
            "com.android.settings.InstalledAppDetails";

    /**
     * Any exception from openAppDetails, such as no activity handling the intent, becomes a toast.
     */
    private final void openOwnAppDetails() {
        try {
            openAppDetails(this, getPackageName());
        } catch (Exception e) {
            AlarmUtils.showToast(this, "Your device have not support for this launch");
        }
    }

    private final void openOverlaySettings() {
        try {
            // The MAIN action is replaced at once, so only the overlay-permission action is sent.
            Intent i = new Intent("android.intent.action.MAIN");
            i.setAction("android.settings.action.MANAGE_OVERLAY_PERMISSION");
            startActivity(i);
        } catch (Exception e) {
            AlarmUtils.showToast(this, "Your device does not support for this permission");
        }
    }

    private final void openExactAlarmSettings() {
        // The exact-alarm request screen is opened only on Android S and later; older devices get
        // a toast.
        if (AlarmUtils.isAtLeastS()) {
            startActivity(new Intent().setAction("android.settings.REQUEST_SCHEDULE_EXACT_ALARM"));
        } else {
            AlarmUtils.showToast(this, "Your device dose not support for this permission");
        }
    }

    private final void openNotificationSettings() {
        try {
            Intent intent = new Intent();
            // The package is put in the app_package and app_uid extras as well as the provider
            // APP_PACKAGE extra, so settings screens that read either form open this app's page.
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
            intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
            startActivity(intent);
        } catch (Exception e) {
            AlarmUtils.showToast(this, "Your device does not support for this permission");
        }
    }

    private final void saveCheckState() {
        // Stores the checkbox state as shown, whether or not the user changed it.
        boolean isChecked = binding.dontShowCheckbox.isChecked();
        prefs.edit()
                .putBoolean(app.alarm.AlarmUtils.INSTANCE.getDontShowWhenStartKey(), isChecked).apply();
    }

    /**
     * Each listener forwards to a static handler that receives this activity, and each handler
     * only delegates to one instance method above.
     */
    private final void bindClicks() {
        binding.notificationLaunch
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        onNotificationClick(ChecklistPermisisons.this, view);
                    }
                });

        binding.displayLaunch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        onDisplayClick(ChecklistPermisisons.this, view);
                    }
                });

        binding.exactAlarmLaunch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        onExactAlarmClick(ChecklistPermisisons.this, view);
                    }
                });

        binding.confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        onConfirmClick(ChecklistPermisisons.this, view);
                    }
                });

        binding.appDetailsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        onAppDetailsClick(ChecklistPermisisons.this, view);
                    }
                });
    }

    private static final void onNotificationClick(ChecklistPermisisons checklistPermisisons,
                                                  View view) {
        checklistPermisisons.openNotificationSettings();
    }

    private static final void onDisplayClick(ChecklistPermisisons checklistPermisisons, View view) {
        checklistPermisisons.openOverlaySettings();
    }

    private static final void onExactAlarmClick(ChecklistPermisisons checklistPermisisons,
                                                View view) {
        checklistPermisisons.openExactAlarmSettings();
    }

    /**
     * Saves the checkbox choice and then closes. Because refreshStatus disables confirm until
     * every permission is granted, this runs only with all three granted.
     */
    private static final void onConfirmClick(ChecklistPermisisons checklistPermisisons, View view) {
        checklistPermisisons.saveCheckState();
        checklistPermisisons.finish();
    }

    private static final void onAppDetailsClick(ChecklistPermisisons checklistPermisisons,
                                                View view) {
        checklistPermisisons.openOwnAppDetails();
    }

    /**
     * Recomputes every permission from the system, because any of them may have changed in a
     * settings screen. The checkbox is reloaded from prefs and, until saved, keeps its own state.
     */
    private final void refreshStatus() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        boolean notificationsEnabled = AlarmUtils.areAllNotificationsEnabled(notificationManager);
        boolean canDrawOverlays = AlarmUtils.canDrawOverlays(this);
        boolean canScheduleExactAlarms = AlarmUtils.canScheduleExactAlarms(this);
        binding.notificationStatus.setImageDrawable(statusIcon(notificationsEnabled));
        // Launch buttons are visible only for permissions still missing. For example, with
        // notifications on but overlays off, only displayLaunch stays visible in this pair.
        AlarmUtils.setVisible(binding.notificationLaunch, !notificationsEnabled);

        binding.displayStatus.setImageDrawable(statusIcon(canDrawOverlays));
        AlarmUtils.setVisible(binding.displayLaunch, !canDrawOverlays);

        binding.exactAlarmStatus.setImageDrawable(statusIcon(canScheduleExactAlarms));
        AlarmUtils.setVisible(binding.exactAlarmLaunch, !canScheduleExactAlarms);

        CheckBox checkBox = binding.dontShowCheckbox;
        // The checkbox's current state is the default, so when no value is stored the layout's
        // initial state is kept.
        checkBox.setChecked(prefs.getBoolean(
                app.alarm.AlarmUtils.INSTANCE.getDontShowWhenStartKey(), checkBox.isChecked()));

        // The confirm button is only usable once every permission is granted
        boolean allGranted = notificationsEnabled && canDrawOverlays && canScheduleExactAlarms;
        binding.confirmButton.setEnabled(allGranted);
    }

    public final Drawable statusIcon(boolean granted) {
        // Returns the checked drawable when granted and the uncheck drawable otherwise.
        return getDrawable(granted ? R.drawable.checked : R.drawable.uncheck);
    }

    public final void openAppDetails(Context context, String packageName) {
        Intent intent = new Intent();
        String extraName;
        // From GINGERBREAD on, the public app-details action is sent with a package: URI. Below
        // that, the settings component is targeted directly with a version-specific extra name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts(SCHEME_PACKAGE, packageName, null));
        } else {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
                extraName = EXTRA_PKG_NAME;
            } else {
                extraName = EXTRA_OLD_PKG_NAME;
            }
            intent.setAction("android.intent.action.VIEW");
            intent.setClassName(SETTINGS_PACKAGE, APP_DETAILS_CLASS);
            intent.putExtra(extraName, packageName);
        }
        // Throws if nothing handles the intent; openOwnAppDetails catches that.
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.binding = ChecklistBinding.inflate(getLayoutInflater());
        // The no-title feature has to be requested before setContentView, so it sits between
        // inflation and setting the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(binding.getRoot());
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Status is computed before the listeners are bound; onResume repeats it after each return
        // from a settings screen.
        refreshStatus();
        bindClicks();
    }

    @Override // androidx.fragment.app.FragmentActivity, android.app.Activity
    protected void onResume() {
        super.onResume();
        refreshStatus();
    }
}
