/*
 * Binds fragment_song_folder: a FrameLayout root holding an empty-view TextView and a
 * RecyclerView. Both are found once when the binding is built, and getRoot returns the view to
 * show.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import zenmevel.musicalarm.R;

/** View binding of layout/fragment_song_folder.xml. */
public final class FragmentSongFolderBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final TextView emptyView;
    public final androidx.recyclerview.widget.RecyclerView recyclerView;

    private FragmentSongFolderBinding(View rootView) {
        this.rootView = (FrameLayout) rootView;
        this.emptyView = rootView.findViewById(R.id.empty_view);
        this.recyclerView = rootView.findViewById(R.id.recycler_view);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates against parent without attaching so the root gets its layout params; when
     * attachToParent is true the root is added by hand, so parent must not be null.
     */
    public static FragmentSongFolderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_song_folder, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new FragmentSongFolderBinding(root);
    }
}
