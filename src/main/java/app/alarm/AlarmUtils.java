package app.alarm;

import android.view.View;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

/**
 * Singleton holding preference keys, notification ids and locale texts. The texts are chosen once,
 * when INSTANCE is created, so a locale change while the process lives is not picked up.
 */
public final class AlarmUtils {

    public static final AlarmUtils INSTANCE = new AlarmUtils();

    private final String currentAlarmIdKey = "current_alarm_id";
    private final String widgetActionClickKey = "widget_action_click";
    private final String cameraPermissionKey = "key_dont_ask_camera_permisison_again";
    private final int notificationIdAlarm = 123842;
    private final int notificationIdSnooze = 14298;
    private final String repeatNextAlarmWidgetAction = "action_repeat_for_next_alarm_widget";
    private final String removeWhenUncheckKey = "remove_when_uncheck";
    private final String storagePermissionKey = "key_dont_ask_storage_permisison_again";
    private final String updateOldDataKey = "key_update_new_fuction_with_old_data";
    /**
     * Same value as the platform's Settings.EXTRA_APP_PACKAGE.
     */
    private final String appPackageExtraKey = "android.provider.extra.APP_PACKAGE";
    private final String alertBackgroundKey = "key_alert_background";
    private final int requestCodeImage = 12342;
    private final String imagePermissionCountKey = "key_request_image_permission_count";
    private final String dontShowWhenStartKey = "dont_show_when_start";

    // Whether the device language is Vietnamese
    private final boolean vietnamese = Objects.equals(Locale.getDefault().getLanguage(), "vi");

    // Formatted strings that change based on locale
    private final String snoozeMinutesFormat = vietnamese
            ? "Ngủ thêm %d phút"
            : "Alarm snooze for %d minutes";

    private final String alarmOnText = vietnamese
            ? "Báo thức"
            : "Alarm on";

    private final String tapToStopText = vietnamese
            ? "Bấm đây để tắt báo thức"
            : "Tap here to turn off alarm";

    private final String tapButtonsText = vietnamese
            ? "Bấm 2 nút dưới để tắt hoặc ngủ " : "Tap below buttons to stop or snooze";

    private final String speakServiceText = vietnamese
            ? "Dịch vụ đọc to giờ chuông báo"
            : "Speak loud alarm time service";

    private AlarmUtils() {
    }

    /**
     * Returns defaultValue for null, non-numeric or out-of-int-range input. For example, "42"
     * gives 42 and "4x" gives defaultValue.
     */
    public final int parseIntSafely(String value, int defaultValue) {
        var result = defaultValue;
        try {
            result = Integer.parseInt(Objects.requireNonNull(value));
        } catch (Exception ignored) {
        }
        return result;
    }

    // Bitmasks for each day of the week: index 1 (Monday) is 0x01 up to index 7 (Sunday) 0x40; index 0 is unused.
    private final int[] repeatBitmasks = {0x00, 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40};


    // Day names from Monday to Sunday, matching the bitmask indexes
    private final String[] dayNames = {"None", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

    private final String weekdaysText = vietnamese ? "Ngày trong tuần" : "Weekdays";

    private final String weekendsText = vietnamese ? "Cuối tuần" : "Weekends";

    /**
     * Get repeat days string based on repeatDates bitmask.
     */
    public final String formatRepeatDays(int repeatDates) {
        // Exact comparisons: 0x7F is all seven day bits, 0x01 through 0x40. A value with bits
        // above 0x40 set skips both shortcuts.
        if (repeatDates == 0x00) {
            // No repeat days selected
            return vietnamese ? "Không lặp" : "Once";
        } else if (repeatDates == 0x7F) {
            // All days selected
            return vietnamese ? "Mọi ngày" : "Everyday";
        } else {
            // Build a string of selected days
            StringBuilder daysBuilder = new StringBuilder();
            // Walks Monday to Sunday, so the order is fixed. For example, 0x05 gives "Mon, Wed".
            // Bits above 0x40 are ignored.
            for (int i = 1; i < 8; i++) {
                if ((repeatBitmasks[i] & repeatDates) != 0) {
                    daysBuilder.append(dayNames[i]).append(", ");
                }
            }
            // Precondition: at least one of bits 0x01 to 0x40 is set, so the trim below has a
            // trailing ", " to remove.
            String daysString = daysBuilder.toString();

            // Remove the trailing ", "
            daysString = daysString.substring(0, daysString.length() - 2);

            // Matches on the English names, which are used in either locale. 0x1F gives
            // weekdaysText and 0x60 gives weekendsText.
            return switch (daysString) {
                case "Mon, Tue, Wed, Thu, Fri" -> weekdaysText;
                case "Sat, Sun" -> weekendsText;
                default -> daysString;
            };
        }
    }

    /**
     * Calculates the time until the alarm goes off.
     *
     * @param alarmTime The time the alarm is set to go off.
     * @return A message describing how much time is left until the alarm goes off.
     */
    public final String formatTimeUntil(Calendar alarmTime) {
        Calendar currentTime = Calendar.getInstance();
        // Example: 90,061,000 ms splits into 1 day, 1 hour, 1 minute and 1 second, giving "Alarm
        // is set for 1 days 1 hours 1 minutes 1 seconds from now". Milliseconds below a second are
        // dropped.
        long diffInMillis = alarmTime.getTimeInMillis() - currentTime.getTimeInMillis();

        long diffInDays = diffInMillis / (1000 * 60 * 60 * 24);
        diffInMillis -= diffInDays * (1000 * 60 * 60 * 24);

        long diffInHours = diffInMillis / (1000 * 60 * 60);
        diffInMillis -= diffInHours * (1000 * 60 * 60);

        long diffInMinutes = diffInMillis / (1000 * 60);
        diffInMillis -= diffInMinutes * (1000 * 60);

        long diffInSeconds = diffInMillis / (1000);

        // A part that is zero is left out entirely, and units are always plural.
        String ofDay = (diffInDays > 0) ? String.format("%d days ", diffInDays) : "";
        String ofHours = (diffInHours > 0) ? String.format("%d hours ", diffInHours) : "";
        String ofMinutes = (diffInMinutes > 0) ? String.format("%d minutes ", diffInMinutes) : "";
        String ofSeconds = (diffInSeconds > 0) ? String.format("%d seconds ", diffInSeconds) : "";

        // The Vietnamese texts replace the English parts computed above.
        if (vietnamese) {
            ofDay = (diffInDays > 0) ? String.format("%d ngày ", diffInDays) : "";
            ofHours = (diffInHours > 0) ? String.format("%d giờ ", diffInHours) : "";
            ofMinutes = (diffInMinutes > 0) ? String.format("%d phút ", diffInMinutes) : "";
            ofSeconds = (diffInSeconds > 0) ? String.format("%d giây ", diffInSeconds) : "";
        }

        String start = vietnamese ? "Báo thức đặt cho " : "Alarm is set for ";
        String end = vietnamese ? "kể từ bây giờ" : "from now";

        return new StringBuilder()
                .append(start)
                .append(ofDay)
                .append(ofHours)
                .append(ofMinutes)
                .append(ofSeconds)
                .append(end)
                .toString();
    }


    /**
     * Format duration to minutes and seconds.
     */
    public final String formatDuration(long timeInMillis) {
        // Example: 3,725,000 ms gives "01:02:05" and 125,000 ms gives "02:05". Hours are not
        // wrapped at 24, and milliseconds below a second are dropped.
        long seconds = timeInMillis / 1000;
        long hour = seconds / 3600;
        seconds -= hour * 3600;
        long minutes = seconds / 60;
        seconds -= minutes * 60;
        return (hour == 0)
                ? String.format("%02d:%02d", minutes, seconds)
                : String.format("%02d:%02d:%02d", hour, minutes, seconds);
    }


    /**
     * Check if a scheduled time has passed.
     */
    public final boolean isTimePast(int hour, int minute) {
        // Uses today's date with the given hour and minute. Milliseconds keep the current
        // instant's value. A time equal to now counts as past.
        var calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        var currentTime = System.currentTimeMillis();
        var scheduledTime = calendar.getTimeInMillis();
        return scheduledTime <= currentTime;
    }

    /**
     * Returns the on-screen row when the position is visible. Otherwise it asks the adapter for a
     * new view, passing no convertView, and that view is not attached to the list. Either path
     * throws NullPointerException on null.
     */
    public final View getViewForPosition(int position, DynamicListView listView) {
        // Calculate the index of the first visible item in the ListView
        int first = listView.getFirstVisiblePosition();
        // Calculate the index of the last visible item in the ListView
        int last = first + listView.getChildCount() - 1;

        // Check if the given position is within the visible range
        if (position >= first && position <= last) {
            // If it is, return the corresponding view
            return Objects.requireNonNull(listView.getChildAt(position - first));
        } else {
            // If it is not, get the view from the ListView's adapter
            return Objects.requireNonNull(listView.getAdapter().getView(position, null, listView));
        }
    }

    /**
     * Convert repeat dates integer to boolean array.
     *
     * @param repeatDates The integer repeat dates representation.
     * @return The boolean array representation of repeat dates.
     */
    public final boolean[] toDayFlags(int repeatDates) {
        // Flag index i - 1 holds day bit i, so index 0 is Monday and index 6 is Sunday. For
        // example, 0x41 sets flags 0 and 6.
        boolean[] dayFlags = new boolean[7];
        if (repeatDates == 0x00) {
            // No repeat days selected
            Arrays.fill(dayFlags, false);
        } else if (repeatDates == 0x7F) {
            // All days selected
            Arrays.fill(dayFlags, true);
        } else {
            for (var i = 1; i < 8; i++) {
                dayFlags[i - 1] = (repeatBitmasks[i] & repeatDates) != 0;
            }
        }
        return dayFlags;
    }

    public final String getCurrentAlarmIdKey() {
        return currentAlarmIdKey;
    }

    public final String getWidgetActionClickKey() {
        return widgetActionClickKey;
    }

    /**
     * Returns the field itself, so writes by the caller change the masks that formatRepeatDays and
     * toDayFlags use.
     */
    public final int[] getRepeatBitmasks() {
        return repeatBitmasks;
    }


    public final String getDontShowWhenStartKey() {
        return dontShowWhenStartKey;
    }

    public final String getRepeatNextAlarmWidgetAction() {
        return repeatNextAlarmWidgetAction;
    }

    public final int getNotificationIdAlarm() {
        return notificationIdAlarm;
    }

    public final String getAppPackageExtraKey() {
        return appPackageExtraKey;
    }

    public final int getNotificationIdSnooze() {
        return notificationIdSnooze;
    }

    public final String getAlarmOnText() {
        return alarmOnText;
    }

    public final String getTapToStopText() {
        return tapToStopText;
    }

    public final String getTapButtonsText() {
        return tapButtonsText;
    }

    public final String getCameraPermissionKey() {
        return cameraPermissionKey;
    }

    public final String getStoragePermissionKey() {
        return storagePermissionKey;
    }

    public final String getUpdateOldDataKey() {
        return updateOldDataKey;
    }

    public final boolean isVietnamese() {
        return vietnamese;
    }

    public final String getAlertBackgroundKey() {
        return alertBackgroundKey;
    }

    public final int getRequestCodeImage() {
        return requestCodeImage;
    }

    public final String getImagePermissionCountKey() {
        return imagePermissionCountKey;
    }

    public final String getSnoozeMinutesFormat() {
        return snoozeMinutesFormat;
    }

    public final String getSpeakServiceText() {
        return speakServiceText;
    }

    public final String getRemoveWhenUncheckKey() {
        return removeWhenUncheckKey;
    }
}
