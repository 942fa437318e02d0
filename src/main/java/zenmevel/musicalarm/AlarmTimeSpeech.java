/*
 * Turns an alarm time in epoch milliseconds into a spoken sentence for a stop or snooze action.
 * The constructor splits the time once, in the default Calendar time zone, into a 12-hour hour, a
 * minute and an AM/PM flag, and toSpeech joins those numbers with localized string resources.
 */
package zenmevel.musicalarm;

import android.content.Context;

import java.util.Calendar;

public final class AlarmTimeSpeech {

    private final int hour;

    private final int minute;

    private final boolean isPm;

    public AlarmTimeSpeech(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        int h = calendar.get(Calendar.HOUR);
        // Calendar.HOUR runs from 0 to 11, so 0 is shown as 12. An alarm at 00:30 gives hour 12,
        // minute 30 and isPm false, while one at 12:30 gives hour 12 with isPm true.
        this.hour = h == 0 ? 12 : h;
        this.minute = calendar.get(Calendar.MINUTE);
        int hour24 = calendar.get(Calendar.HOUR_OF_DAY);
        // HOUR_OF_DAY values 12 through 23 mark the afternoon.
        this.isPm = hour24 >= 12;
    }

    public final String toSpeech(Context context, AlarmAction action) {
        // A null action yields an empty string instead of failing in the switch.
        if (action == null) {
            return "";
        }

        switch (action) {
            case STOP:
                // The stop text puts a time label before the time, while the snooze text goes
                // straight to it. Minutes are printed without zero padding, so 7:05 is spoken as 7
                // then 5.
                String stop = context.getString(R.string.speak_alert_stop) + ". "
                        + context.getString(R.string.speak_time) + ", "
                        + hour + " " + context.getString(R.string.speak_hour) + " "
                        + minute + " " + context.getString(R.string.speak_minutes) + " "
                        + context.getString(isPm ? R.string.speak_pm : R.string.speak_am);
                return stop;
            case SNOOZE:
                String snooze = context.getString(R.string.speak_alert_snooze) + ", "
                        + hour + " " + context.getString(R.string.speak_hour) + " "
                        + minute + " " + context.getString(R.string.speak_minutes) + " "
                        + context.getString(isPm ? R.string.speak_pm : R.string.speak_am);
                return snooze;
            default:
                return "";
        }
    }

    public enum AlarmAction {
        STOP,
        SNOOZE
    }
}
