/*
 * Shows a two-tab screen for choosing alarm songs once audio permission is held, and writes the
 * chosen playlist to the local database. onCreate inflates the binding. initState then loads the
 * view model, preferences and permission flags and calls checkPermissions, which either shows the
 * content and builds the tabs or asks for permission. Permission outcomes return through
 * onRequestPermissionsResult, onActivityResult and onResume, and each can lead to showMusicList.
 * The title text doubles as a state marker. When it equals the select-song string, back presses go
 * through confirmExit. Tab 1 sets that title, and tab 0 restores the newest entry of the view
 * model's event list.
 */
package zenmevel.musicalarm.layout;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import ui.adapter.MainPagerAdapter;
import app.alarm.AlarmDatabaseHelper;
import databinding.SongFolderBinding;
import model.Song;
import zenmevel.musicalarm.R;
import app.alarm.util.AlarmUtils;
import app.alarm.util.TreeNode;
import app.player.MusicPlayerViewModel;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class SongFolderActivity2 extends AppCompatActivity {

    /** Callback run when back is pressed outside the song selection screen. */
    public interface BackPressCallback {
        void invoke();
    }

    /** Optional callback run on back press. */
    private BackPressCallback backPressCallback;

    /** Request code for the first permission request and for the app settings screen. */
    private static final int PERMISSION_REQUEST_CODE = 562123;

    /** Request code for repeating the permission request from the snackbar. */
    private final int retryPermissionRequestCode = PERMISSION_REQUEST_CODE + 1;

    /** Persists permission-related flags between activity launches. */
    private SharedPreferences sharedPreferences;

    /** Indicates whether the user has previously denied the permission. */
    private boolean permissionDenied;

    /** Indicates whether storage permission was available during the last state refresh. */
    private boolean hasStoragePermission;

    /** View binding for composing the activity layout without findViewById lookups. */
    private SongFolderBinding binding;

    /** View model that stores shared state for this activity lifecycle. */
    private MusicPlayerViewModel viewModel;

    /** Adapter for tab management. */
    private MainPagerAdapter tabAdapter;

    /**
     * Asks whether to save pending changes before leaving; leaves at once when nothing changed.
     */
    private final void confirmExit() {
        // The view model's change flag decides the path: with no changes the activity closes at
        // once, and with changes the user must pick save or discard.
        if (viewModel.getPlayerState().hasChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.exit))
                    .setMessage(getString(R.string.save_change_message))
                    .setPositiveButton(getString(R.string.agree), (di, i) -> {
                        // Saving runs before the player is released and the activity finishes, so
                        // the stored playlist matches what was on screen.
                        saveChanges();
                        releasePlayer();
                        finish();
                        di.dismiss();
                    })
                    .setNegativeButton(getString(R.string.cancel), (di, i) -> {
                        // Discard closes without touching the database, so the previously stored
                        // songs stay as they were.
                        showUnsavedMessage();
                        finish();
                        di.dismiss();
                    })
                    .show();
        } else {
            finish();
        }
    }

    private final void releasePlayer() {
        MediaPlayer player = viewModel.getPlayer();
        if (player != null) {
            // stop can throw if the player is not in a stoppable state; the catch lets the exit
            // continue.
            try {
                player.stop();
                player.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final void requestStoragePermission() {
        // The answer returns to onRequestPermissionsResult with the first request code, which only
        // re-runs checkPermissions and does not record a denial.
        ActivityCompat.requestPermissions(this, new String[]{AlarmUtils.getAudioPermission()}, PERMISSION_REQUEST_CODE);
    }

    /**
     * Saves the selected songs to the local database when there are unsaved changes.
     */
    private final void saveChanges() {
        Log.d("SaveChange", "isHasChange:" + viewModel.getPlayerState());
        boolean hasChanges = viewModel.getPlayerState().hasChanges();
        if (hasChanges) {
            AlarmDatabaseHelper db = new AlarmDatabaseHelper(this);
            db.open();
            Iterable<TreeNode<String>> entries = viewModel.getPlaylistEntries();
            // The capacity is the entry count when the playlist is a Collection, otherwise 10. For
            // example, 4 entries give an initial capacity of 4.
            List<Song> songs = new ArrayList<>(
                    entries instanceof Collection ? ((Collection<?>) entries).size() : 10);

            // Each entry's status becomes one Song, added in iteration order.
            for (TreeNode entry : entries) {
                Song song = entry.getStatus();
                songs.add(song);
            }

            // Deleting before saving leaves the table holding exactly the current playlist. In the
            // reverse order, the new songs would be wiped.
            db.deleteAllSongs();
            db.saveSongs(songs);
            db.close();
            Toast.makeText(this, R.string.inform_saved, Toast.LENGTH_SHORT).show();
        }
    }

    private final void onMainButtonClick() {
        // The select-song title means the selected-music tab is showing, so leaving there may need
        // a save prompt.
        if (Objects.equals(binding.titleText.getText(), getString(R.string.menu_select_song))) {
            confirmExit();
        } else {
            // Under any other title, index 1 closes without a prompt, while other tabs only set
            // the loading value for its observers.
            if (viewModel.getSelectedIndex() == 1) {
                finish();
            } else {
                viewModel.getLoading().setValue(true);
            }
        }
    }

    /**
     * Performs the same steps as the granted branch of checkPermissions, used when permission
     * arrives after startup.
     */
    private final void showMusicList() {
        binding.contentLayout.setVisibility(View.VISIBLE);
        binding.permissionLayout.setVisibility(View.GONE);
        viewModel.loadSongs("is_music!=0");
        setupTabs();
    }

    private final void showUnsavedMessage() {
        AlarmUtils.showToast(this, getString(R.string.inform_unsaved));
    }

    private final void initState() {
        this.viewModel = new ViewModelProvider(this).get(MusicPlayerViewModel.class);
        // Seeds the event list so that tab 0's lookup of the newest event always finds at least
        // one entry.
        viewModel.getEvents().addLast(getString(R.string.menu_select_song));
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        hasStoragePermission = AlarmUtils.hasAudioPermission(this);
        // On a first launch the key is absent, so the flag defaults to false and the plain system
        // request is used.
        permissionDenied = sharedPreferences.getBoolean(app.alarm.AlarmUtils.INSTANCE.getStoragePermissionKey(), false);
        checkPermissions();
    }

    private final void checkPermissions() {
        // There are three branches when permission is missing. With a rationale due, a snackbar
        // retries the request in the app. After a recorded second refusal, a snackbar leads to app
        // settings. Otherwise the system request is shown directly.
        if (AlarmUtils.hasAudioPermission(this)) {
            binding.contentLayout.setVisibility(View.VISIBLE);
            binding.permissionLayout.setVisibility(View.GONE);
            viewModel.loadSongs("is_music!=0");
            refreshTabs();
        } else {
            if (AlarmUtils.shouldShowAudioRationale(this)) {
                showStoragePermissionSnackbar();
            } else if (permissionDenied) {
                showPermissionSnackbar();
            } else {
                requestStoragePermission();
            }
            // The permission layout stays visible until a later callback calls checkPermissions or
            // showMusicList with permission granted.
            binding.contentLayout.setVisibility(View.GONE);
            binding.permissionLayout.setVisibility(View.VISIBLE);
        }
    }

    private final void setupClickListeners() {
        // The save button skips the confirm dialog, and saveChanges still writes only when there
        // are changes.
        binding.saveButton.setOnClickListener((v) -> {
            saveChanges();
            releasePlayer();
            finish();
        });
        binding.backButton.setOnClickListener((v) -> {
            Log.d("BackButton", "click main button");
            onMainButtonClick();
        });
    }

    private final void setupTabs() {
        // Tabs are only built with the permission held, so a later resume does not build them again.
        hasStoragePermission = true;
        // Each call builds a new adapter that replaces the one already on the pager.
        tabAdapter = new MainPagerAdapter(getSupportFragmentManager(), getLifecycle());
        binding.viewPager.setAdapter(tabAdapter);

        new TabLayoutMediator(binding.tabLayout, binding.viewPager, (tab, position) -> {
            // Position 0 is the search tab, and every other position is labelled as selected
            // music.
            tab.setText(position != 0 ? getString(R.string.selected_music) : getString(R.string.tab_search_music));
        }).attach();

        binding.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int tabPosition = tab.getPosition();
                Log.d("CurrentTab", "currentTab:" + tabPosition);
                // The stored index is what onMainButtonClick checks to decide between closing and
                // setting the loading value.
                viewModel.setSelectedIndex(tabPosition);
                switch (tabPosition) {
                    case 0:
                        // If no other code has added events, this is the select-song title pushed
                        // in initState.
                        String title = viewModel.getEvents().get(viewModel.getEvents().size() - 1);
                        setTitleText(title);
                        break;
                    case 1:
                        setTitleText(getString(R.string.menu_select_song));
                }
            }
        });
    }

    private final void refreshTabs() {
        setupTabs();
    }

    private final void showPermissionSnackbar() {
        View rootView = findViewById(android.R.id.content);
        String message = getString(R.string.deny_many_time_image_permission);
        // The snackbar stays until its action is tapped or it is dismissed.
        Snackbar baseSnackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE);
        String actionText = getString(R.string.agree);
        Snackbar snackbar = baseSnackbar.setAction(actionText, (v) -> {
            Log.d("TestPermission", "request three");
            // Settings is opened with the first request code, so returning from it reaches
            // onActivityResult.
            AlarmUtils.openAppSettings(this, this.getPackageName(), PERMISSION_REQUEST_CODE);
            // Read right after launching settings and before the user returns, so onResume can
            // still see a later grant as a change.
            hasStoragePermission = AlarmUtils.hasAudioPermission(this);
        });
        View view = snackbar.getView();
        TextView textView = view.findViewById(R.id.snackbar_text);
        // Allows up to three lines for the longer message about repeated refusals.
        textView.setMaxLines(3);
        snackbar.show();
    }

    private final void showStoragePermissionSnackbar() {
        Log.d("TestPermission", "show snackbar");
        View rootView = findViewById(android.R.id.content);
        String message = getString(R.string.you_need_allow_storage_permission);
        Snackbar baseSnackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE);
        String actionText = getString(R.string.agree);
        Snackbar snackbar = baseSnackbar.setAction(actionText, (v) -> {
            // On versions below M the action does nothing, because runtime permission requests
            // start at M.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.d("TestPermission", "request twice");
                // The retry code makes a refusal here persist the denied flag in
                // onRequestPermissionsResult.
                requestPermissions(new String[]{AlarmUtils.getAudioPermission()}, retryPermissionRequestCode);
            }
        });
        View view = snackbar.getView();
        TextView textView = view.findViewById(R.id.snackbar_text);
        textView.setMinLines(1);
        snackbar.show();
    }

    public final void setTitleText(String s) {
        binding.titleText.setText(s);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("TestPermission", "onActivityResult: " + AlarmUtils.hasAudioPermission(this));
        // Accepts both codes so that either way back from a permission prompt or settings can show
        // the list.
        if (requestCode == PERMISSION_REQUEST_CODE || requestCode == retryPermissionRequestCode) {
            if (AlarmUtils.hasAudioPermission(this)) {
                showMusicList();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("BackButton", "click main button");
        if (Objects.equals(binding.titleText.getText(), getString(R.string.menu_select_song))) {
            confirmExit();
        } else {
            // The optional callback runs first, then the loading value is set, the same as for a
            // non-final tab in onMainButtonClick.
            if (backPressCallback != null) {
                backPressCallback.invoke();
            }

            viewModel.getLoading().setValue(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = SongFolderBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initState();
        setupClickListeners();
        // The banner is loaded into the adView slot of the layout that was just set.
        AlarmUtils.loadAdBanner(this, R.id.adView);
        AlarmUtils.showToast(this, getString(R.string.hide_song_less_5s));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player held by the view model when the activity is destroyed.
        viewModel.releasePlayer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes other than the two permission codes are ignored. For example, denying the retry
        // request saves the flag as true, so the next launch without a rationale shows the
        // settings snackbar.
        if (requestCode != PERMISSION_REQUEST_CODE) {
            if (requestCode != retryPermissionRequestCode) {
                return;
            }
            // A second refusal is remembered so that later launches point to the app settings.
            if (!AlarmUtils.hasAudioPermission(this)) {
                permissionDenied = true;
                sharedPreferences.edit().putBoolean(app.alarm.AlarmUtils.INSTANCE.getStoragePermissionKey(), true).apply();
            }
        }
        // Both codes end here, so a grant shows the list and a refusal shows the matching prompt
        // again.
        checkPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean granted = AlarmUtils.hasAudioPermission(this);
        // The list is shown only when permission is now held and the flag is still false. For
        // example, granting in settings and returning gives granted true and flag false, so the
        // tabs are built.
        if (granted && hasStoragePermission != granted) {
            showMusicList();
        }
    }

    /**
     * Has no members and a private constructor, so it cannot be instantiated from outside.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
