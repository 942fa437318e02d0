/*
 * Binds change_alert_background's LinearLayout root and its background ImageView, both found once
 * in the private constructor; inflate is the only way to build one.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import zenmevel.musicalarm.R;

/** View binding of layout/change_alert_background.xml. */
public final class ChangeAlertBackgroundBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageView backgroundView;

    private ChangeAlertBackgroundBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.backgroundView = rootView.findViewById(R.id.background_view);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root's XML layout attributes are ignored and whoever uses
     * the view must place and size it.
     */
    public static ChangeAlertBackgroundBinding inflate(LayoutInflater inflater) {
        return new ChangeAlertBackgroundBinding(inflater.inflate(R.layout.change_alert_background, null, false));
    }
}
