/*
 * Binds one item_song row: a LinearLayout root with a CheckBox, duration and song-name TextViews,
 * and a play control that is also a TextView, all found once when the binding is built.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import zenmevel.musicalarm.R;

/** View binding of layout/item_song.xml. */
public final class ItemSongBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final CheckBox cbSong;
    public final TextView tvDuration;
    public final TextView tvSongName;
    public final TextView btnPlay;

    /**
     * A root that is not a LinearLayout throws ClassCastException here, and an id absent from the
     * layout leaves its field null.
     */
    private ItemSongBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.cbSong = rootView.findViewById(R.id.cb_song);
        this.tvDuration = rootView.findViewById(R.id.tv_duration);
        this.tvSongName = rootView.findViewById(R.id.tv_song_name);
        this.btnPlay = rootView.findViewById(R.id.btn_play);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemSongBinding inflate(LayoutInflater inflater) {
        return new ItemSongBinding(inflater.inflate(R.layout.item_song, null, false));
    }
}
