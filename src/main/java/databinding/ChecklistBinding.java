/*
 * Binds the checklist layout under a LinearLayout root: status ImageView and launch Button pairs
 * for notification, display and exact alarm, an app-details button, a don't-show checkbox and a
 * confirm button. Every view is looked up once, so code using the binding reads fields after
 * inflate.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import zenmevel.musicalarm.R;

/** View binding of layout/checklist.xml. */
public final class ChecklistBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageView notificationStatus;
    public final Button notificationLaunch;
    public final ImageView displayStatus;
    public final Button displayLaunch;
    public final ImageView exactAlarmStatus;
    public final Button exactAlarmLaunch;
    public final Button appDetailsButton;
    public final CheckBox dontShowCheckbox;
    public final Button confirmButton;

    /**
     * Each field holds what findViewById returns for its id. An id absent from the layout leaves
     * that field null, and a root that is not a LinearLayout fails the cast.
     */
    private ChecklistBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.notificationStatus = rootView.findViewById(R.id.notification_status);
        this.notificationLaunch = rootView.findViewById(R.id.notification_launch);
        this.displayStatus = rootView.findViewById(R.id.display_status);
        this.displayLaunch = rootView.findViewById(R.id.display_launch);
        this.exactAlarmStatus = rootView.findViewById(R.id.exact_alarm_status);
        this.exactAlarmLaunch = rootView.findViewById(R.id.exact_alarm_launch);
        this.appDetailsButton = rootView.findViewById(R.id.app_details_button);
        this.dontShowCheckbox = rootView.findViewById(R.id.dont_show_checkbox);
        this.confirmButton = rootView.findViewById(R.id.confirm_button);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * No parent is given, so the root's XML layout params are dropped and the caller decides where
     * the view goes.
     */
    public static ChecklistBinding inflate(LayoutInflater inflater) {
        return new ChecklistBinding(inflater.inflate(R.layout.checklist, null, false));
    }
}
