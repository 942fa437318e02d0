/*
 * Robolectric tests for the song picker SongFolderActivity2. They cover the audio permission flow,
 * and a search tab that browses folders built from file paths and filters them by typed text. They
 * also cover previews played through the activity's MusicPlayerViewModel, selection by song and
 * folder checkboxes, and saving through AlarmDatabaseHelper, which BackgroundMusicService reads
 * back. Before each test, four audio rows are registered both as media rows and as
 * ShadowMediaPlayer sources. The helpers lay out each RecyclerView at a fixed size so every row
 * has a view holder to click or read. Lists are always fetched again after navigation, because
 * folder changes rebind the list.
 */
package zenmevel.musicalarm.layout

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.alarm.AlarmDatabaseHelper
import app.player.MusicPlayerViewModel
import app.songfolder.SongFolderFragment
import app.songfolder.SongFolderSearchFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import zenmevel.musicalarm.BackgroundMusicService
import zenmevel.musicalarm.MediaRows
import zenmevel.musicalarm.R

@RunWith(RobolectricTestRunner::class)
class SongPickerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audio = Manifest.permission.READ_MEDIA_AUDIO

    @Before
    fun songsOnTheDevice() {
        // the view model factory is a static singleton holding the first test's application
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        // Ids run 1 to 4 through ++id.
        MediaRows.install()
        var id = 0
        // Alpha and Beta sit under rock, Gamma under pop. Tick, at 3 000 ms, is never listed: the
        // view model's songs hold only the other three, and searching for "tick" finds nothing.
        for ((title, path, duration) in listOf(Triple("Alpha", "/music/rock/a.mp3", 60_000L), Triple("Beta", "/music/rock/b.mp3", 90_000L),
                Triple("Gamma", "/music/pop/c.mp3", 120_000L), Triple("Tick", "/music/pop/tick.mp3", 3_000L))) {
            MediaRows.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                mapOf("_id" to ++id, "title" to title, "_data" to path, "duration" to duration, "is_music" to 1))
            // Gives the shadow player a length for each path, so previews of these files can play.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(duration.toInt(), 0))
        }
    }

    /**
     * Idling after setup lets the screen's posted loading finish before the lists are read.
     */
    private fun open(): ActivityController<SongFolderActivity2> {
        val controller = Robolectric.buildActivity(SongFolderActivity2::class.java).setup()
        ShadowLooper.idleMainLooper()
        return controller
    }

    /**
     * single() fails unless exactly one fragment of the type is attached.
     */
    private fun <T> fragment(activity: SongFolderActivity2, type: Class<T>) =
        activity.supportFragmentManager.fragments.filterIsInstance(type).single() as androidx.fragment.app.Fragment

    /**
     * Idles first so the adapter is filled, then measures and lays out at 720×2000, so holders
     * exist for every row the tests touch.
     */
    private fun list(fragment: androidx.fragment.app.Fragment): RecyclerView {
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        ShadowLooper.idleMainLooper()
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 2000)
        return list
    }

    /**
     * The `!!` fails when the position has no laid-out holder.
     */
    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Folder rows carry tv_folder_name and song rows carry tv_song_name, so one helper reads mixed
     * lists.
     */
    private fun names(list: RecyclerView) = (0 until list.adapter!!.itemCount).map {
        val row = row(list, it)
        (row.findViewById<TextView>(R.id.tv_folder_name) ?: row.findViewById(R.id.tv_song_name)).text.toString()
    }

    private fun title(activity: Activity) = activity.findViewById<TextView>(R.id.title_text).text.toString()

    private fun search(activity: SongFolderActivity2) = list(fragment(activity, SongFolderSearchFragment::class.java))

    /** Opens the folder at this row of the search list and gives the list it then shows. */
    private fun openFolder(activity: SongFolderActivity2, list: RecyclerView, position: Int): RecyclerView {
        row(list, position).performClick()
        return search(activity)
    }

    /**
     * Tab 1 holds the selected-songs fragment and is the only tab whose list is returned; tab 0 is
     * the search tab.
     */
    private fun selectTab(activity: SongFolderActivity2, index: Int): RecyclerView? {
        activity.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tab_layout).getTabAt(index)!!.select()
        ShadowLooper.idleMainLooper()
        return if (index == 1) list(fragment(activity, SongFolderFragment::class.java)) else null
    }

    /**
     * Uses the activity as the store owner, so it returns the same view model instance the
     * screen's fragments share.
     */
    private fun viewModel(activity: SongFolderActivity2) = androidx.lifecycle.ViewModelProvider(activity)[MusicPlayerViewModel::class.java]

    /**
     * A fresh helper each time reads what is currently stored, in stored order.
     */
    private fun savedPaths() = AlarmDatabaseHelper(app).allSongs.map { it.path }

    @Test
    fun permissionFlowThenLists() {
        val controller = Robolectric.buildActivity(SongFolderActivity2::class.java).setup()
        val activity = controller.get()
        // Without the audio permission, the screen shows its permission layout and asks for the
        // permission as soon as it is created.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.permission_layout).visibility)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(audio), request.requestedPermissions.toList())
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(audio, true)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.you_need_allow_storage_permission), activity.findViewById<TextView>(R.id.snackbar_text).text.toString())
        activity.findViewById<View>(R.id.snackbar_action).performClick()
        val retry = shadowOf(activity).lastRequestedPermission
        // The retry is a new request with a different request code.
        assertTrue(retry.requestCode != request.requestCode)
        // With no rationale due, the second denial offers the settings screen, using the same
        // message as the image flow.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(audio, false)
        activity.onRequestPermissionsResult(retry.requestCode, retry.requestedPermissions, intArrayOf(-1))
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.deny_many_time_image_permission), activity.findViewById<TextView>(R.id.snackbar_text).text.toString())
        activity.findViewById<View>(R.id.snackbar_action).performClick()
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)
        // granted in the app settings, the list shows when the screen comes back
        shadowOf(app).grantPermissions(audio)
        controller.pause().resume()
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.content_layout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.permission_layout).visibility)
        // The root of the search list is the single top folder, "music".
        assertEquals(listOf("music"), names(search(activity)))
    }

    @Test
    fun grantingFromTheDialogThenResumingListsEachSongOnce() {
        // One song is already saved before the screen opens, so the selected tab must not list it
        // twice.
        AlarmDatabaseHelper(app).run { saveSongs(listOf(model.Song(0, "Alpha", "/music/rock/a.mp3", 60_000, true))); close() }
        val controller = Robolectric.buildActivity(SongFolderActivity2::class.java).setup()
        val activity = controller.get()
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(audio)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        val pages = activity.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.view_pager).adapter
        controller.pause().resume()
        ShadowLooper.idleMainLooper()
        // Resuming after the grant keeps the same ViewPager2 adapter rather than building a new
        // one.
        assertTrue(pages === activity.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.view_pager).adapter)
        assertEquals(listOf("Alpha"), names(selectTab(activity, 1)!!))
        val viewModel = viewModel(activity)
        // Every music row except Tick is loaded into the view model.
        assertEquals(listOf("Alpha", "Beta", "Gamma"), viewModel.songs.map { it.title })
    }

    @Test
    fun tabsAndPreviewsWorkAfterThePermissionIsTakenAndGivenBack() {
        shadowOf(app).grantPermissions(audio)
        val controller = open()
        selectTab(controller.get(), 1)
        // taking the permission away restarts the screen, which brings its tabs back without songs
        shadowOf(app).denyPermissions(audio)
        controller.recreate()
        val activity = controller.get()
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(audio)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        ShadowLooper.idleMainLooper()
        selectTab(activity, 0)
        // Opens music, then rock, whose first row is Alpha.
        val rock = openFolder(activity, openFolder(activity, search(activity), 0), 0)
        row(rock, 0).findViewById<View>(R.id.btn_play).performClick()
        val player = viewModel(activity).player
        // A finished preview must leave the current folder listing intact.
        shadowOf(player).invokeCompletionListener()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Alpha", "Beta"), names(search(activity)))
    }

    @Test
    fun searchTabBrowsesFoldersAndFilters() {
        shadowOf(app).grantPermissions(audio)
        val controller = open()
        val activity = controller.get()
        var list = search(activity)
        assertEquals(listOf("music"), names(list))
        list = openFolder(activity, list, 0)
        // Inside music, the subfolders are listed in the order rock, pop, and the title shows the
        // open folder.
        assertEquals(listOf("rock", "pop"), names(list))
        assertEquals("music", title(activity))
        list = openFolder(activity, list, 0)
        // The adapter's values are file names, while the rows display the song titles.
        assertEquals(listOf("a.mp3", "b.mp3").map { it }, (0 until list.adapter!!.itemCount).map { (list.adapter as ui.adapter.SongListAdapter2).songs[it].value })
        assertEquals(listOf("Alpha", "Beta"), names(list))
        assertEquals("rock", title(activity))
        // The back button goes up one level, to music.
        activity.findViewById<View>(R.id.back_button).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("rock", "pop"), names(search(activity)))
        assertEquals("music", title(activity))

        val input = fragment(activity, SongFolderSearchFragment::class.java).requireView().findViewById<EditText>(R.id.search_input)
        input.setText("gam")
        // Typing filters songs by title across folders, "gam" giving Gamma. Clearing the text
        // restores the listing of the current folder.
        assertEquals(listOf("Gamma"), names(search(activity)))
        input.setText("tick")
        assertEquals(emptyList<String>(), names(search(activity)))
        input.setText("")
        assertEquals(listOf("rock", "pop"), names(search(activity)))

        // System back also moves up a level; from the root it closes the screen.
        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("music"), names(search(activity)))
        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun playButtonPreviewsOneSongAtATime() {
        shadowOf(app).grantPermissions(audio)
        val activity = open().get()
        var list = search(activity)
        list = openFolder(activity, list, 0)
        list = openFolder(activity, list, 0)
        val viewModel = viewModel(activity)
        val play = row(list, 0).findViewById<View>(R.id.btn_play)
        // The first click loads a.mp3, starts it and marks the button activated; a second click
        // pauses it.
        play.performClick()
        assertEquals(DataSource.toDataSource("/music/rock/a.mp3"), shadowOf(viewModel.player).dataSource)
        assertTrue(viewModel.player.isPlaying)
        assertTrue(play.isActivated)
        play.performClick()
        assertFalse(viewModel.player.isPlaying)
        assertFalse(play.isActivated)
        play.performClick()
        // Starting another row switches the player to b.mp3 and clears the first button, so only
        // one preview plays.
        row(list, 1).findViewById<View>(R.id.btn_play).performClick()
        assertEquals(DataSource.toDataSource("/music/rock/b.mp3"), shadowOf(viewModel.player).dataSource)
        assertTrue(viewModel.player.isPlaying)
        assertFalse(play.isActivated)
    }

    @Test
    fun checkingSongsAndFoldersSelectsThem() {
        shadowOf(app).grantPermissions(audio)
        val activity = open().get()
        var list = search(activity)
        val musicBox = row(list, 0).findViewById<CheckBox>(R.id.cb_folder)
        // Music holds folders but no songs of its own, so checking it shows a toast and leaves the
        // box unchecked.
        musicBox.performClick()
        assertEquals(app.getString(R.string.current_folder_dont_have_any_songs), ShadowToast.getTextOfLatestToast())
        assertFalse(musicBox.isChecked)
        val empty = selectTab(activity, 1)!!
        assertEquals(0, empty.adapter!!.itemCount)
        // With nothing selected, the selected tab shows its empty view.
        assertEquals(View.VISIBLE, fragment(activity, SongFolderFragment::class.java).requireView().findViewById<View>(R.id.empty_view).visibility)
        selectTab(activity, 0)
        list = search(activity)
        list = openFolder(activity, list, 0)
        // Row 1 at the music level is the pop folder, which selects Gamma; row 1 inside rock is
        // Beta.
        row(list, 1).findViewById<View>(R.id.cb_folder).performClick()
        list = openFolder(activity, list, 0)
        row(list, 1).findViewById<View>(R.id.cb_song).performClick()
        val selected = selectTab(activity, 1)!!
        assertEquals(setOf("Gamma", "Beta"), names(selected).toSet())
        assertEquals(View.GONE, fragment(activity, SongFolderFragment::class.java).requireView().findViewById<View>(R.id.empty_view).visibility)
    }

    @Test
    fun saveStoresTheSelectionAndReopeningShowsIt() {
        shadowOf(app).grantPermissions(audio)
        var activity = open().get()
        var list = search(activity)
        list = openFolder(activity, list, 0)
        // Checking the rock folder selects Alpha and Beta, which save stores as b.mp3 then a.mp3.
        row(list, 0).findViewById<View>(R.id.cb_folder).performClick()
        activity.findViewById<View>(R.id.save_button).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(listOf("/music/rock/b.mp3", "/music/rock/a.mp3"), savedPaths())

        activity = open().get()
        val selected = selectTab(activity, 1)!!
        assertEquals(listOf("Beta", "Alpha"), names(selected))
        assertTrue(row(selected, 0).findViewById<CheckBox>(R.id.cb_song).isChecked)
        // Unchecking Beta makes a change, so leaving asks whether to save it.
        row(selected, 0).findViewById<View>(R.id.cb_song).performClick()
        activity.onBackPressed()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.save_change_message), ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
        assertEquals(listOf("/music/rock/a.mp3"), savedPaths())
        val service = Robolectric.buildService(BackgroundMusicService::class.java).create().get()
        // BackgroundMusicService loads the same stored list that the picker saved.
        assertEquals(listOf("/music/rock/a.mp3"), service.loadSongList().map { it.path })
    }
}
