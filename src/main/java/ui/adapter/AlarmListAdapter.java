/*
 * Adapts a list of Alarm rows to alarm_row views and keeps each row's views in a SwitchRowHolder
 * stored as the view's tag, so recycled rows skip lookups. Each bind writes the time in the
 * device's 12- or 24-hour style, the repeat days, the on/off label and the toggle state. Flipping
 * the toggle calls setEnabled. setEnabled saves the alarm through AlarmDatabaseHelper, then either
 * schedules it through AlarmScheduler with a time-left toast or cancels it. It then refreshes the
 * next-alarm display and the widget.
 */
package ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import app.alarm.AlarmDatabaseHelper;
import app.alarm.AlarmScheduler;
import app.alarm.AlarmUtils;
import model.Alarm;
import widgets.SwitchRowHolder;
import zenmevel.musicalarm.R;
import zenmevel.musicalarm.layout.MainActivity;

/**
 * Rows of the alarm list: time, AM/PM, repeat days, on/off label and a toggle that turns the
 * alarm on or off for real.
 */
public final class AlarmListAdapter extends ListBaseAdapter<Alarm> {
    private final Context context;
    private List<Alarm> items;

    public AlarmListAdapter(Context context, List<Alarm> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public List<Alarm> getItems() {
        return items;
    }

    public void setItems(List<Alarm> items) {
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwitchRowHolder holder;
        // A null convertView means a new row, so it is inflated, gets a holder and has its toggle
        // wired once. A recycled row reuses the holder stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.alarm_row, parent, false);
            holder = new SwitchRowHolder(convertView.findViewById(R.id.time_text),
                    convertView.findViewById(R.id.format_text),
                    convertView.findViewById(R.id.repeat_text),
                    convertView.findViewById(R.id.status_text));
            holder.bindToggle(convertView.findViewById(R.id.toggle));
            convertView.setTag(holder);
        } else {
            holder = (SwitchRowHolder) convertView.getTag();
        }
        Alarm alarm = getItem(position);
        int hour = alarm.getHour();
        TextView formatView = holder.getFormatView();
        if (DateFormat.is24HourFormat(context)) {
            holder.getTimeView().setText(String.format("%02d:%02d", hour, alarm.getMinute()));
            formatView.setVisibility(View.GONE);
        } else {
            // Example: 13 shows 01 PM, 12 shows 12 PM and 0 shows 12 AM; any hour below 12 is AM.
            int hour12 = hour > 12 ? hour - 12 : hour == 0 ? 12 : hour;
            holder.getTimeView().setText(String.format("%02d:%02d", hour12, alarm.getMinute()));
            formatView.setText(hour < 12 ? "AM" : "PM");
            formatView.setVisibility(View.VISIBLE);
        }
        holder.getRepeatView().setText(AlarmUtils.INSTANCE.formatRepeatDays(alarm.getRepeatDates()));
        holder.getStatusView().setText(alarm.isEnabled() ? SwitchRowHolder.getOnLabel() : SwitchRowHolder.getOffLabel());
        Switch toggle = holder.getToggle();
        // The listener is cleared before setChecked, so setting a recycled row's state cannot fire
        // the previous alarm's listener and save or reschedule that alarm.
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(alarm.isEnabled());
        toggle.setOnCheckedChangeListener((button, isChecked) -> setEnabled(alarm, isChecked));
        return convertView;
    }

    /** Saves the new state, schedules or cancels the alarm and refreshes the next-alarm views. */
    private void setEnabled(Alarm alarm, boolean enabled) {
        alarm.setEnabled(enabled);
        // The row is written before scheduling because setAlarm reloads the alarm by id from the
        // database.
        AlarmDatabaseHelper dbHelper = new AlarmDatabaseHelper(context);
        dbHelper.updateAlarm(alarm);
        dbHelper.close();
        if (enabled) {
            AlarmScheduler.INSTANCE.setAlarm(context, alarm.getId(), true);
        } else {
            AlarmScheduler.INSTANCE.cancelAlarm(context, alarm.getId());
        }
        // The main screen's next-alarm view is refreshed only when the adapter was built with an
        // Activity; the widget refresh runs for any context.
        if (context instanceof Activity) {
            MainActivity.Companion.showNextAlarm((Activity) context);
        }
        app.alarm.util.AlarmUtils.updateNextAlarmWidget(context);
    }
}
