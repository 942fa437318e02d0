/*
 * Binds the song_folder screen under a LinearLayout root: a title TextView, content and permission
 * LinearLayouts, save and back Buttons, a ViewPager2 and a TabLayout. Each is looked up once in
 * the private constructor, so callers read them as fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import zenmevel.musicalarm.R;

/** View binding of layout/song_folder.xml. */
public final class SongFolderBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView titleText;
    public final LinearLayout contentLayout;
    public final LinearLayout permissionLayout;
    public final Button saveButton;
    public final Button backButton;
    public final androidx.viewpager2.widget.ViewPager2 viewPager;
    public final com.google.android.material.tabs.TabLayout tabLayout;

    /**
     * An id absent from the layout leaves its field null rather than failing here.
     */
    private SongFolderBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.titleText = rootView.findViewById(R.id.title_text);
        this.contentLayout = rootView.findViewById(R.id.content_layout);
        this.permissionLayout = rootView.findViewById(R.id.permission_layout);
        this.saveButton = rootView.findViewById(R.id.save_button);
        this.backButton = rootView.findViewById(R.id.back_button);
        this.viewPager = rootView.findViewById(R.id.view_pager);
        this.tabLayout = rootView.findViewById(R.id.tab_layout);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static SongFolderBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent, so the root's XML layout params are dropped and the caller
        // attaches the view that getRoot returns.
        return new SongFolderBinding(inflater.inflate(R.layout.song_folder, null, false));
    }
}
