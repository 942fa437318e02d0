/*
 * Holds the folder_search layout's LinearLayout root, search EditText and RecyclerView. Each is
 * looked up once when the binding is made, so callers read fields instead of calling findViewById
 * again; inflate is the only way to build one.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import zenmevel.musicalarm.R;

/** View binding of layout/folder_search.xml. */
public final class FolderSearchBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final EditText searchInput;
    public final androidx.recyclerview.widget.RecyclerView recyclerView;

    private FolderSearchBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.searchInput = rootView.findViewById(R.id.search_input);
        this.recyclerView = rootView.findViewById(R.id.recycler_view);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflating without attaching still gives the root layout params from parent; when
     * attachToParent is true the root is then added by hand, which needs a non-null parent.
     */
    public static FolderSearchBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.folder_search, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new FolderSearchBinding(root);
    }
}
