/*
 * RecyclerView adapter over TreeNode entries that shows folders and songs, lets the user open
 * folders, tick single songs or whole folders, and play one song at a time. A node with children
 * is bound as a folder row; any other node is bound as a song row from its Song status. Opening a
 * folder pushes the list being shown into songsLiveData and swaps in the folder's children.
 * Checkbox handlers keep selectedSongs, each Song's selected flag, selectedCount and hasChangeFlag
 * in step. The play button works against the view model's current song and playingPosition.
 */
package ui.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import databinding.ItemFolderBinding;
import databinding.ItemSongBinding;
import model.PlaybackHelper;
import model.Song;
import state.ObservableValue;
import app.alarm.util.AlarmUtils;
import app.alarm.util.TreeNode;
import app.player.MusicPlayerViewModel;

public final class SongListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives the list being shown just before a folder opens; it is not null-checked, and
     * openFolder skips it when null.
     */
    private final ObservableValue<List<TreeNode<String>>> songsLiveData;
    /**
     * List owned by the caller and changed in place through AlarmUtils.addUnique and removeItem,
     * so the caller sees every selection.
     */
    private final List<TreeNode<String>> selectedSongs;
    private final Context context;
    /**
     * View types: 1 for folders and 2 for songs; getItemViewType and onCreateViewHolder must use
     * the same pair.
     */
    private final int viewTypeFolder = 1;
    private final int viewTypeSong = 2;
    private final Listener listener;
    /**
     * Counts ticks made through this adapter, starting at 0; its only use is deciding when to show
     * the play-order tip.
     */
    private int selectedCount;
    private List<TreeNode<String>> songs;
    /**
     * True until the play-order tip has been shown once; it never goes back to true for this
     * adapter.
     */
    private boolean showPlayOrderTip = true;
    /**
     * Adapter position of the row whose song is playing, or -1 when unknown; a folder click and
     * updateData reset it because positions then refer to a different list.
     */
    private int playingPosition = -1;
    /**
     * Marked as changed by every checkbox action, whether it ticks or unticks.
     */
    private PlaybackHelper hasChangeFlag;
    private MusicPlayerViewModel viewModel;

    /**
     * @param data is list song
     */
    public SongListAdapter2(List<TreeNode<String>> data, Context context,
                            ObservableValue<List<TreeNode<String>>> songsLiveData,
                            Listener listener,
                            MediaPlayer mediaPlayer,
                            List<TreeNode<String>> selectedSong,
                            String type,
                            PlaybackHelper hasChangeFlag,
                            MusicPlayerViewModel viewModel) {
        super();
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(listener, "listener");
        Intrinsics.checkNotNullParameter(mediaPlayer, "mediaPlayer");
        Intrinsics.checkNotNullParameter(selectedSong, "selectedSong");
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(hasChangeFlag, "isHasChange");
        Intrinsics.checkNotNullParameter(viewModel, "viewModel");

        // songsLiveData is the one reference argument that is stored without a null check.
        this.songs = data;
        this.context = context;
        this.songsLiveData = songsLiveData;
        this.listener = listener;
        this.selectedSongs = selectedSong;
        this.hasChangeFlag = hasChangeFlag;
        this.viewModel = viewModel;

    }

    /**
     * Defaults constructor: mask bit 0x40 replaces type with "" and bit 0x80 replaces
     * hasChangeFlag with new PlaybackHelper(false, 1, null); mask 0xC0 replaces both.
     */
    public SongListAdapter2(List data, Context context, ObservableValue songsLiveData, Listener listener,
                            MediaPlayer mediaPlayer, List selectedSong, String type,
                            PlaybackHelper hasChangeFlag, MusicPlayerViewModel viewModel,
                            int mask, DefaultConstructorMarker marker) {
        this(data, context, songsLiveData, listener, mediaPlayer, selectedSong,
                (mask & 0x40) != 0 ? "" : type,
                (mask & 0x80) != 0 ? new PlaybackHelper(false, 1, null) : hasChangeFlag,
                viewModel);
    }

    /**
     * The open-folder action runs first, so songs already holds the folder's children when the
     * listener receives the folder's value as a string.
     */
    private static final void onFolderClick(Function0 clickAction, SongListAdapter2 adapter, TreeNode currentNode, View it) {
        Intrinsics.checkNotNullParameter(clickAction, "$clickAction");
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(currentNode, "$currentNode");
        clickAction.invoke();
        adapter.listener.onFolderSelected(String.valueOf(currentNode.getValue()));
        adapter.playingPosition = -1;
    }

    /**
     * The checkbox has already toggled when this runs, so its state is the user's new choice for
     * every tracked child of the folder.
     */
    private static final void onFolderCheckClick(ItemFolderBinding binding, TreeNode currentNode, SongListAdapter2 adapter, View view) {
        Intrinsics.checkNotNullParameter(binding, "$this_apply");
        Intrinsics.checkNotNullParameter(currentNode, "$currentNode");
        Intrinsics.checkNotNullParameter(adapter, "this$0");

        boolean isChecked = binding.cbFolder.isChecked();
        List<TreeNode<String>> trackedChildren = currentNode.getTrackedChildren();
        if (isChecked) {
            // Ticking an empty folder shows a toast and unticks the box again without touching any
            // selection state.
            if (trackedChildren.isEmpty()) {
                Context context = adapter.context;
                String string = context.getString(zenmevel.musicalarm.R.string.current_folder_dont_have_any_songs);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                AlarmUtils.showToast(context, string);
                binding.cbFolder.setChecked(false);
                return;
            }

            // Selects each tracked child whose Song is present and not yet selected, adding the
            // node once to selectedSongs. For example, with three children and one already
            // selected, selectedCount rises by 2.
            adapter.hasChangeFlag.setChanged(true);
            for (TreeNode<String> childNode : trackedChildren) {
                Song song = childNode.getStatus();

                if (song != null && !song.isSelected()) {
                    song.setSelected(true);
                    AlarmUtils.addUnique(adapter.selectedSongs, childNode);
                    adapter.selectedCount++;
                }
            }
            // Uses >= 2 rather than == 2 because a single folder tick can move the count from 0 to
            // 3 in one step.
            if (adapter.showPlayOrderTip && adapter.selectedCount >= 2) {
                adapter.showPlayOrderTip = false;
                Context context = adapter.context;
                String string = context.getString(zenmevel.musicalarm.R.string.tip_play_order);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                AlarmUtils.showToast(context, string);
            }
        } else {
            // Unticking deselects the children and removes them from selectedSongs, but leaves
            // selectedCount unchanged.
            adapter.hasChangeFlag.setChanged(true);
            for (TreeNode<String> childNode : trackedChildren) {
                Song song = childNode.getStatus();
                if (song != null && song.isSelected()) {
                    song.setSelected(false);
                    AlarmUtils.removeItem(adapter.selectedSongs, childNode);
                    // Checked after every child, so once the list is empty each further deselected
                    // child calls onEmpty again.
                    if (adapter.selectedSongs.isEmpty()) {
                        Log.d("EmptyView", "song is empty");
                        adapter.listener.onEmpty();
                    }
                }
            }
        }
    }

    /**
     * isPlaying is captured before anything changes and drives both branches. If song A is playing
     * at row 3 and B at row 5 is tapped, A stops, row 3's button deactivates, playingPosition
     * becomes 5, B becomes current, playSong(B) runs and B is marked playing. Tapping B again
     * skips the switch, calls playSong(B) and marks it not playing.
     */
    private static final void onPlayClick(Song song, SongListAdapter2 adapter, int position, View view) {
        Intrinsics.checkNotNullParameter(song, "$song");
        Intrinsics.checkNotNullParameter(adapter, "this$0");

        boolean isPlaying = song.isPlaying();
        Log.d("Playing", song.getTitle() + " is playing:" + song.isPlaying());
        if (!isPlaying) {
            Song previousSong = adapter.viewModel.getCurrentSong();
            Log.d("TestPlaying", "change playing previour song: "
                    + (previousSong != null ? previousSong.getTitle() : null) + " - "
                    + (previousSong != null ? Boolean.valueOf(previousSong.isPlaying()) : null));
            // Songs are compared by path, so tapping the current song while it is paused does not
            // stop anything.
            if (!Intrinsics.areEqual(song.getPath(), previousSong != null ? previousSong.getPath() : null)) {
                if (previousSong != null && previousSong.isPlaying()) {
                    previousSong.setPlaying(false);
                    // Still holds the old row here because it is overwritten only below;
                    // findSongViewHolder may return null, for example when that row is off screen.
                    SongViewHolder songHolder = adapter.listener.findSongViewHolder(adapter.playingPosition);
                    if (songHolder != null) {
                        songHolder.getBinding().btnPlay.setActivated(false);
                    }
                }
            }

            adapter.playingPosition = position;
            adapter.viewModel.setCurrentSong(song);

            Song currentSong = adapter.viewModel.getCurrentSong();
            Log.d("TestPlaying", "setPreviousSong: "
                    + (currentSong != null ? currentSong.getTitle() : null) + " - "
                    + (currentSong != null ? Boolean.valueOf(currentSong.isPlaying()) : null));
        }

        adapter.viewModel.playSong(song);

        // Toggles both the view and the Song flag from the captured value rather than re-reading
        // the state after playSong.
        view.setActivated(!isPlaying);
        song.setPlaying(!isPlaying);
    }

    /**
     * The checkbox has already toggled, so isChecked is the new state. Each tick adds 1 to
     * selectedCount and each untick subtracts 1. Ticking two songs takes the count from 0 to 1 to
     * 2 and shows the tip once.
     */
    private static final void onSongCheckClick(SongListAdapter2 adapter, ItemSongBinding binding,
                                               TreeNode currentNode,
                                               Song song, View view) {
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(binding, "$this_apply");
        Intrinsics.checkNotNullParameter(currentNode, "$currentNode");
        Intrinsics.checkNotNullParameter(song, "$song");

        Log.d("TestRemove", "when click unCheck:" + adapter.selectedSongs.size());
        //add and remove song in list selected songs
        boolean isSelected = binding.cbSong.isChecked();
        // addUnique keeps a node from being listed twice when the same song is ticked again.
        if (isSelected) {
            AlarmUtils.addUnique(adapter.selectedSongs, currentNode);
        } else {
            AlarmUtils.removeItem(adapter.selectedSongs, currentNode);
            if (adapter.selectedSongs.isEmpty()) {
                Log.d("EmptyView", "song is empty");
                adapter.listener.onEmpty();
            }
            Log.d("TestRemove", "when click unCheck:" + adapter.selectedSongs.size());
        }

        song.setSelected(isSelected);

        adapter.hasChangeFlag.setChanged(true);
        adapter.selectedCount = isSelected ? adapter.selectedCount + 1 : adapter.selectedCount - 1;
        // Uses exactly 2, since a single song click changes the count by only one.
        if (adapter.showPlayOrderTip && adapter.selectedCount == 2) {
            adapter.showPlayOrderTip = false;
            Toast.makeText(
                    adapter.context,
                    adapter.context.getString(zenmevel.musicalarm.R.string.tip_play_order), Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * May return null, because the constructor accepts a null state holder.
     */
    public final ObservableValue<List<TreeNode<String>>> getSongsState() {
        return songsLiveData;
    }

    public final List<TreeNode<String>> getSongs() {
        return songs;
    }

    /**
     * Replaces the list, redraws every row and clears playingPosition, since the old position no
     * longer matches.
     */
    public final void updateData(List<TreeNode<String>> newData) {
        Intrinsics.checkNotNullParameter(newData, "newData");
        songs = newData;
        notifyDataSetChanged();
        playingPosition = -1;
    }

    /**
     * Replaces the list without notifying RecyclerView; the caller must trigger a redraw, as
     * openFolder does.
     */
    public final void setSongs(List<TreeNode<String>> songs) {
        Intrinsics.checkNotNullParameter(songs, "<set-?>");
        this.songs = songs;
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * A node with no children gets the song type, whatever it stands for.
     */
    @Override
    public int getItemViewType(int position) {
        return songs.get(position).getChildren().size() != 0 ? viewTypeFolder : viewTypeSong;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");

        TreeNode currentNode = songs.get(position);
        // Opens the folder: remembers the current list and shows the folder's children
        class UpdateSongsAction extends Lambda implements Function0 {
            UpdateSongsAction() {
                super(0);
            }

            @Override
            public Object invoke() {
                openFolder();
                return Unit.INSTANCE;
            }

            public final void openFolder() {
                // Saves the list being shown before replacing it, so an observer of songsState can
                // return to the parent level.
                ObservableValue<List<TreeNode<String>>> songsState = getSongsState();
                if (songsState != null) {
                    songsState.setValue(getSongs());
                }
                // The list must be swapped before notifyDataSetChanged, or the redraw would show
                // the old level.
                setSongs(currentNode.getChildren());
                notifyDataSetChanged();
            }
        }

        UpdateSongsAction updateAction = new UpdateSongsAction();
        // Uses the holder's own type, so the cast always matches the holder built in
        // onCreateViewHolder.
        if (holder.getItemViewType() == viewTypeFolder) {
            ItemFolderBinding folderBinding = ((FolderViewHolder) holder).getBinding();
            folderBinding.tvFolderName.setText((CharSequence) currentNode.getValue());
            // Direct child count joined to the resource text with no separator; three children
            // give "3" followed by that text.
            folderBinding.tvItemCount.setText(
                    currentNode.getChildren().size() + context.getString(zenmevel.musicalarm.R.string.items)
            );

            folderBinding.layoutFolder.setOnClickListener(view -> onFolderClick(updateAction, this, currentNode, view));
            // Recomputed from the children on every bind, so the box reflects the current
            // selections after redraws.
            folderBinding.cbFolder.setChecked(currentNode.areChildrenDone());
            folderBinding.cbFolder.setOnClickListener(view -> onFolderCheckClick(folderBinding, currentNode, this, view));
        } else {
            SongViewHolder songHolder = (SongViewHolder) holder;
            Song song = currentNode.getStatus();
            // A song row without a Song gets no text and no listeners.
            if (song == null) {
                return;
            }
            ItemSongBinding songBinding = songHolder.getBinding();
            songBinding.cbSong.setChecked(song.isSelected());
            songBinding.tvDuration.setText(app.alarm.AlarmUtils.INSTANCE.formatDuration(song.getDuration()));
            songBinding.tvSongName.setText(String.valueOf(song.getTitle()));
            songBinding.btnPlay.setActivated(song.isPlaying());
            // The first bound row showing a playing song, after a reset to -1, becomes the tracked
            // row and the view model's current song.
            if (song.isPlaying() && playingPosition == -1) {
                playingPosition = position;
                viewModel.setCurrentSong(song);
            }

            // Captures the position at bind time; onPlayClick stores it as playingPosition.
            songBinding.btnPlay.setOnClickListener(view -> onPlayClick(song, this, position, view));
            songBinding.cbSong.setOnClickListener(view -> onSongCheckClick(this, songBinding, currentNode, song, view));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;

        // Any viewType other than the folder type gets a song row.
        if (viewType == viewTypeFolder) {
            ItemFolderBinding binding = ItemFolderBinding.inflate(inflater);
            Intrinsics.checkNotNullExpressionValue(binding, "inflate(...)");
            holder = new FolderViewHolder(binding);
        } else {
            ItemSongBinding binding = ItemSongBinding.inflate(inflater);
            Intrinsics.checkNotNullExpressionValue(binding, "inflate(...)");
            holder = new SongViewHolder(binding);
        }
        return holder;
    }

    /**
     * Callbacks to the host: the opened folder's value, an empty selection after a removal, and a
     * lookup of a song row by position that may return null.
     */
    public interface Listener {
        void onFolderSelected(String folderId);

        void onEmpty();

        SongViewHolder findSongViewHolder(int position);
    }

    /**
     * Holds the folder row's binding; the root view must go to super before the null check.
     */
    public static final class FolderViewHolder extends RecyclerView.ViewHolder {
        private final ItemFolderBinding binding;

        public FolderViewHolder(ItemFolderBinding binding) {
            super(binding.getRoot());
            Intrinsics.checkNotNullParameter(binding, "binding");
            this.binding = binding;
        }

        public final ItemFolderBinding getBinding() {
            return binding;
        }
    }

    /**
     * Holds the song row's binding, which onPlayClick reaches through findSongViewHolder to switch
     * off the previous play button.
     */
    public static final class SongViewHolder extends RecyclerView.ViewHolder {
        private final ItemSongBinding binding;

        public SongViewHolder(ItemSongBinding binding) {
            super(binding.getRoot());
            Intrinsics.checkNotNullParameter(binding, "binding");
            this.binding = binding;
        }

        public final ItemSongBinding getBinding() {
            return binding;
        }
    }
}
