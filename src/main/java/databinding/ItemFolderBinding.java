/*
 * Binds one item_folder row: a LinearLayout root, folder-name and item-count TextViews, an inner
 * LinearLayout and a CheckBox. Each is looked up once, so repeated binds skip findViewById.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import zenmevel.musicalarm.R;

/** View binding of layout/item_folder.xml. */
public final class ItemFolderBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView tvFolderName;
    public final TextView tvItemCount;
    public final LinearLayout layoutFolder;
    public final CheckBox cbFolder;

    private ItemFolderBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.tvFolderName = rootView.findViewById(R.id.tv_folder_name);
        this.tvItemCount = rootView.findViewById(R.id.tv_item_count);
        this.layoutFolder = rootView.findViewById(R.id.layout_folder);
        this.cbFolder = rootView.findViewById(R.id.cb_folder);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the row's XML layout params are dropped; the parent it is later added to
     * supplies default ones.
     */
    public static ItemFolderBinding inflate(LayoutInflater inflater) {
        return new ItemFolderBinding(inflater.inflate(R.layout.item_folder, null, false));
    }
}
