/*
 * Scans the device's audio catalogue for songs, marks those already saved in the alarm database,
 * and plays them through one shared MediaPlayer. loadSongs reads the stored songs, queries the
 * external and internal MediaStore tables, keeps clips of five seconds or longer, and builds a
 * playlist of matching songs sorted by their stored id. playSong toggles playback of a song on the
 * shared player and sets the completed LiveData when a track finishes. releasePlayer stops and
 * releases that player but keeps the same instance in the field.
 */
package app.player;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MergeCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.alarm.AlarmDatabaseHelper;
import app.alarm.util.TreeNode;

import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import model.PlaybackHelper;
import model.Song;

public final class MusicPlayerViewModel extends AndroidViewModel {
    private final Application application;
    /**
     * Incremented by loadSongs once per song found in the database; clearing the lists on a new
     * load does not reset it.
     */
    private int addedCount;
    private int selectedIndex;
    /**
     * Songs that also exist in the database, each keyed by its file name; rebuilt and sorted by
     * stored id on every loadSongs call.
     */
    private List<TreeNode<String>> playlistEntries;
    private List<Song> songs;
    private MutableLiveData<Boolean> completed;
    private MutableLiveData<Boolean> loading;
    private ArrayDeque<String> events;
    private Song currentSong;
    // Kotlin default-argument constructor: the mask 1 leaves the first argument at its default
    private final PlaybackHelper playerState = new PlaybackHelper(false, 1, null);
    /**
     * Created once in the constructor and reused for every song; releasePlayer does not replace
     * it.
     */
    private MediaPlayer player;

    public MusicPlayerViewModel(final Application application) {
        super(application);
        Intrinsics.checkNotNullParameter(application, "application");
        this.application = application;
        playlistEntries = new ArrayList<TreeNode<String>>();
        this.currentSong = new Song();
        this.songs = new ArrayList<Song>();
        this.events = new ArrayDeque<String>();
        this.loading = new MutableLiveData<Boolean>(false);
        this.player = new MediaPlayer();
        this.completed = new MutableLiveData<Boolean>(false);
    }

    /**
     * The player is always stopped first, so with status false this only halts playback. With
     * status true it resets, loads the path, prepares synchronously and starts. prepare blocks the
     * calling thread until the file is ready. Any exception, such as a bad path, is printed and
     * swallowed, leaving the player stopped.
     */
    private void playFile(final MediaPlayer mediaPlayer, final String pathFile, final boolean status) {
        try {
            mediaPlayer.stop();
            if (status) {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(pathFile);
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        } catch (final Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void releasePlayer() {
        try {
            if (this.player != null) {
                this.player.stop();
                this.player.release();
            }
        } catch (final Exception exception) {
            exception.printStackTrace();
        }
    }

    public final PlaybackHelper getPlayerState() {
        return this.playerState;
    }

    public final ArrayDeque<String> getEvents() {
        return this.events;
    }

    public final MutableLiveData<Boolean> getLoading() {
        return this.loading;
    }

    public final MutableLiveData<Boolean> getCompleted() {
        return this.completed;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final MediaPlayer getPlayer() {
        return this.player;
    }

    public final Song getCurrentSong() {
        return this.currentSong;
    }

    public final List<TreeNode<String>> getPlaylistEntries() {
        return this.playlistEntries;
    }

    public final List<Song> getSongs() {
        return this.songs;
    }

    public final void playSong(final Song song) {
        Intrinsics.checkNotNullParameter(song, "song");
        // Passing the negated playing flag makes this a toggle: a song marked playing is stopped,
        // and any other song is started.
        this.playFile(this.player, song.getPath(), !song.isPlaying());
        // The listener is replaced on every call, so only the most recently passed song has its
        // flag cleared when playback ends.
        this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(final MediaPlayer player) {
                MusicPlayerViewModel.this.completed.setValue(Boolean.TRUE);
                song.setPlaying(false);
            }
        });
    }

    /**
     * selection is a WHERE clause applied to both MediaStore queries. The stored songs are read
     * and the helper is closed before the media scan. Returns the same list object that the songs
     * field holds.
     */
    public final List<Song> loadSongs(final String selection) {
        Intrinsics.checkNotNullParameter(selection, "selection");
        final AlarmDatabaseHelper dbHelper = new AlarmDatabaseHelper(this.application);
        final List<Song> songsSaved = dbHelper.getAllSongs();
        dbHelper.close();
        // A second load replaces the lists rather than appending to them.
        songs.clear();
        playlistEntries.clear();

        final ContentResolver contentResolver = this.application.getContentResolver();
        final Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final Uri internalUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        final Cursor externalCursor = contentResolver.query(songUri, null, selection, null, "title ASC");
        final Cursor internalCursor = contentResolver.query(internalUri, null, selection, null, "title ASC");

        // External rows come first and internal rows second, each sorted by title on its own, so
        // the combined order is not one global title order.
        final MergeCursor mergeCursor = new MergeCursor(new Cursor[]{externalCursor, internalCursor});
        if (mergeCursor.getCount() > 0) {
            while (mergeCursor.moveToNext()) {
                final long duration = mergeCursor.getLong(mergeCursor.getColumnIndex("duration"));
                // skip clips shorter than five seconds
                if (duration <= 4999L) continue;
                final String filePath = mergeCursor.getString(mergeCursor.getColumnIndex("_data"));
                final String name = mergeCursor.getString(mergeCursor.getColumnIndex("title"));
                final Song song = new Song();
                song.setTitle(name);
                song.setPath(filePath);
                song.setDuration(duration);

                // A match depends on Song.equals and uses a linear scan of the saved list for each
                // row.
                final Song songSaved = songsSaved.stream()
                        .filter((Song s) -> s.equals(song))
                        .findFirst()
                        .orElse(null);

                song.setSelected(songSaved != null);
                songs.add(song);

                if (songSaved != null) {
                    // For example, "/music/a.mp3" gives "a.mp3". A path without a slash gives the
                    // whole path, because lastIndexOf returns -1 and substring starts at 0.
                    final String nameSongPath = filePath.substring(filePath.lastIndexOf("/") + 1);
                    Log.d("TestRemove", "nameSongInPath:" + nameSongPath);
                    // The stored id is copied onto the new song so that the comparator can order
                    // the playlist by it.
                    song.setId(songSaved.getId());
                    playlistEntries.add(new TreeNode<String>(nameSongPath, song));
                    ++addedCount;
                }
            }
        }
        mergeCursor.close();
        // Lists with fewer than two entries are already in order, so the sort is skipped.
        if (playlistEntries.size() > 1) {
            CollectionsKt.sortWith(playlistEntries, (Comparator<? super TreeNode<String>>) new SongIdComparator<Object>());
        }
        for (final TreeNode<String> entry : playlistEntries) {
            final int songId = entry.getStatus().getId();
            final String songName = entry.getStatus().getTitle();
            Log.d("TestSongSorted", "songId:" + songId + " - songName:" + songName);
        }
        return songs;
    }


    /**
     * The value is not checked against the size of songs.
     */
    public final void setSelectedIndex(final int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public final void setCurrentSong(final Song currentSong) {
        Intrinsics.checkNotNullParameter(currentSong, "<set-?>");
        this.currentSong = currentSong;
    }

    /**
     * Orders tree nodes in ascending order of the id on the song held as each node's status. It
     * uses raw types, so any object that is not a TreeNode fails the cast with a
     * ClassCastException.
     */
    public static final class SongIdComparator<T> implements Comparator {

        @Override
        public final int compare(final Object first, final Object second) {
            Integer songIdA = ((TreeNode) first).getStatus().getId();
            Integer songIdB = ((TreeNode) second).getStatus().getId();
            return ComparisonsKt.compareValues(songIdA, songIdB);
        }
    }
}
