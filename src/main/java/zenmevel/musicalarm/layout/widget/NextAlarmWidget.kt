/*
 * On each update, puts the next alarm's text from getNextAlarmDetails into one RemoteViews of
 * next_alarm_widget and applies it to every widget id given. An empty result puts the no_alarm
 * string in the time field and empties the AM/PM and date fields.
 */
package zenmevel.musicalarm.layout.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews
import app.alarm.util.getNextAlarmDetails
import zenmevel.musicalarm.R

/** Home screen widget showing the next alarm's time, AM/PM and date. */
class NextAlarmWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val details = getNextAlarmDetails(context)
        val views = RemoteViews(context.packageName, R.layout.next_alarm_widget)
        if (details.isEmpty()) {
            views.setTextViewText(R.id.widget_time, context.getString(R.string.no_alarm))
            views.setTextViewText(R.id.widget_am_pm, "")
            views.setTextViewText(R.id.widget_date, "")
        } else {
            // A non-empty result is read as time, AM/PM and date at indexes 0 to 2, so it must
            // hold at least three entries.
            views.setTextViewText(R.id.widget_time, details[0])
            views.setTextViewText(R.id.widget_am_pm, details[1])
            views.setTextViewText(R.id.widget_date, details[2])
        }
        appWidgetManager.updateAppWidget(appWidgetIds, views)
    }
}
