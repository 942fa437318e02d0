/*
 * Shows the device's songs as a folder tree built from each song's path, with text search and
 * step-by-step back navigation. onViewCreated must run initViewModel first, because setupViews,
 * the tabs and the observers all read the activity-scoped MusicPlayerViewModel. loadSongs builds
 * the tree and the adapter only when audio permission is granted; otherwise the adapter stays
 * uninitialized until tab 0 is selected again. The adapter reports folder opens through
 * onFolderSelected, which pushes onto titleData. folderStack is handed to the adapter and popped
 * by navigateUp, so both stacks are expected to grow and shrink in step.
 */
package app.songfolder

import android.media.MediaPlayer
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.alarm.util.hasAudioPermission
import app.alarm.util.TreeNode
import app.databinding.FolderSearchBinding
import model.Song
import state.ObservableValue
import app.player.MusicPlayerViewModel
import com.google.android.material.tabs.TabLayout
import zenmevel.musicalarm.R
import zenmevel.musicalarm.layout.SongFolderActivity2
import ui.adapter.SongListAdapter2

class SongFolderSearchFragment : Fragment(),
    SongListAdapter2.Listener {

    // Binding variables
    private lateinit var binding: FolderSearchBinding

    // View models
    private lateinit var viewModel: MusicPlayerViewModel

    // Adapters
    private lateinit var adapter: SongListAdapter2

    // Other variables
    private val TAG = SongFolderSearchFragment::class.java.name
    /**
     * Holds earlier folder listings. navigateUp pops one to restore the previous level, and an
     * empty stack means the top level, where going up closes the activity.
     */
    private val folderStack =
        ArrayDeque<List<TreeNode<String>>>(ArrayList())

    /**
     * initViewModel replaces this with viewModel.events, so pushed titles live in the ViewModel
     * rather than in the fragment.
     */
    private var titleData = ArrayDeque<String>() // Stack of titles shown in the parent activity
    private lateinit var parentActivity: SongFolderActivity2

    /**
     * Holds the listing saved while the search box is still empty, and restored when the box is
     * cleared. It stays null until the first edit.
     */
    private var currentFolder: List<TreeNode<String>>? = null
    /**
     * Assigned only by setupAdapter; every search starts from this node.
     */
    private lateinit var rootNode : TreeNode<String>

    // Audio player
    private var mediaPlayer = MediaPlayer()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FolderSearchBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        setupViews()
        setupTabs()
        observeViewModel()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        Log.d("LifeCycle", "onStop")
    }

    /**
     * Initializes the ViewModel for this fragment and sets up the title data.
     */
    private fun initViewModel() {

        // The cast throws a ClassCastException unless the host activity is a SongFolderActivity2.
        parentActivity = requireActivity() as SongFolderActivity2

        // Scoping to the activity means every fragment of that activity gets the same ViewModel
        // instance.
        viewModel = ViewModelProvider(requireActivity())[MusicPlayerViewModel::class.java]
        titleData = viewModel.events
        mediaPlayer = MediaPlayer()
    }

    /**
     * Observes ViewModel data and updates the UI accordingly.
     */
    private fun observeViewModel() {
        // A true value of loading is treated here as a request to go up one folder level.
        viewModel.loading.observe(viewLifecycleOwner) {
            if (it == true) {
                navigateUp()
            }
        }

        viewModel.completed.observe(viewLifecycleOwner) {
            Log.d("observerComplete", "search fragment complete: $it")
            if (it == true) {
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Recursively collects the nodes matching the query into the results list.
     */
    private fun collectMatches(query: String, node: TreeNode<String>, results: MutableList<TreeNode<String>>) {
        // Leaves match on their song's title, and song-less children match on their folder name.
        // Only the candidate text is lowercased, so the caller must pass a lowercase query. For
        // example, "rock" matches a folder "Rock" and a leaf titled "Rock On".
        if (node.children.isEmpty()) {
            // Leaf node → check title
            val isMatch = node.status?.title?.lowercase()?.contains(query) == true
            if (isMatch) results.add(node)
        } else {
            // Non-leaf → check "value"
            for (child in node.children) {
                if (child.status == null) {// only nodes without a song contribute their "value"
                    val isValueMatch = child.value?.lowercase()?.contains(query) == true
                    if (isValueMatch) results.add(child)
                }
                // recurse deeper
                collectMatches(query, child, results)
            }
        }
    }

    /**
     * Handles the back navigation logic for folders.
     */
    private fun navigateUp() {
        // Going up only acts while tab 0 is selected; the signal is ignored on other tabs.
        if (viewModel.selectedIndex == 0) {
            // At the top level there is no listing to return to, so the player is released and the
            // activity finished.
            if (folderStack.size == 0) {
                viewModel.releasePlayer()
                activity?.finish()
                return
            } else {
                val curList = folderStack.removeLast()
                titleData.removeLast()
                // After the pop, the last remaining entry is the parent folder's title.
                parentActivity.setTitleText(titleData[titleData.size - 1])
                adapter.updateData(curList)
            }
        }
    }

    /**
     * Sets up tab layout and listens to tab selection events.
     */
    private fun setupTabs() {
        parentActivity.findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab!!.position == 0) {
                    // The adapter is built here if loadSongs skipped it earlier because audio
                    // permission was not yet granted; without the permission there is still none.
                    if (!this@SongFolderSearchFragment::adapter.isInitialized) loadSongs()
                    if (this@SongFolderSearchFragment::adapter.isInitialized) adapter.notifyDataSetChanged()
                }
            }
        })
    }

    /**
     * Initializes the adapter using song data from the ViewModel.
     */
    private fun setupAdapter() {
        // The tree is rebuilt each time this runs. The listing starts at the root's children, so
        // the "Root" node itself is never shown.
        rootNode = buildFolderTree(viewModel.songs)
        adapter = SongListAdapter2(
            rootNode.children,
            requireActivity(),
            ObservableValue(folderStack),
            this,
            viewModel.player,
            viewModel.playlistEntries,
            "",
            viewModel.playerState,
            viewModel)
        binding.recyclerView.setAdapter(adapter)
    }

    /**
     * Empty implementation (not used in this fragment).
     */
    override fun onEmpty() {}

    /**
     * Called when a folder is selected; updates the title.
     */
    override fun onFolderSelected(newTitle: String) {
        // Pushing the title here lets navigateUp pop back to the parent's title later.
        titleData.addLast(newTitle)
        parentActivity.setTitleText(newTitle)
    }

    /**
     * Finds and returns the ViewHolder for the given song position.
     */
    override fun findSongViewHolder(position: Int): SongListAdapter2.SongViewHolder? {
        // -1 stands for no position. findViewHolderForAdapterPosition also returns null when that
        // row is not currently laid out.
        if (position == -1) return null
        return binding.recyclerView.findViewHolderForAdapterPosition(position) as SongListAdapter2.SongViewHolder?
    }

    /**
     * Sets up the adapter if the audio permission is granted.
     */
    fun loadSongs() {

        if (hasAudioPermission(requireContext())) {
            setupAdapter()
        }
    }

    /**
     * Sets up the RecyclerView with layout manager and divider.
     */
    private fun setupRecyclerView() {
        binding.recyclerView.setLayoutManager(LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false))
        binding.recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
    }

    /**
     * Builds the tree by splitting each path on "/". For example, "/Music/Rock/a.mp3" gives "",
     * "Music", "Rock" and "a.mp3". The empty piece is skipped, "Music" and "Rock" become song-less
     * folder nodes, and "a.mp3" becomes a leaf holding the song.
     */
    fun buildFolderTree(songs: List<Song>): TreeNode<String> {
        val root = TreeNode<String>("Root", null)
// Add all parsed files to the Root folder
        for (song in songs) {
            val path = song.path
            Log.d(TAG, "path: $path")
            // Songs with a null or empty path are left out of the tree entirely.
            if(path == null || path == ""){
                continue
            }

            val pathSplits = path.split("/")
            Log.d(TAG, "pathSplits: ${pathSplits.size}")
            var curNode = root
            for (i in pathSplits.indices){
                val folder = pathSplits[i]
                // Empty pieces come from leading or doubled slashes.
                if(folder == ""){
                    continue
                }
                Log.d(TAG, "folder: $folder")
                // Existing children with the same name are reused, so songs in one folder share
                // their parent nodes. If a final segment matches an existing node, no new node is
                // created for that song.
                var nextNode = curNode.children.find { it.value==folder }
                if (nextNode == null){
                    // Only the last segment carries the song; every earlier segment is a folder.
                    if(i != pathSplits.size - 1) {
                        nextNode = TreeNode(folder, null)
                    } else {
                        nextNode = TreeNode(folder, song)
                    }
                    curNode.addChild(nextNode)
                }
                curNode = nextNode
            }
        }
        return root
    }

    private fun setupViews() {
        setupRecyclerView()
        setupSearch()
        // Runs after setupRecyclerView, so the adapter attaches to a recycler that already has its
        // layout manager.
        loadSongs()
    }

    private fun setupSearch() {

        binding.searchInput.addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                // save current list
                if (s == null || s.toString() == "") {
                    // The adapter exists only after permission was granted, so the permission is
                    // checked before reading adapter.songs. This snapshots the listing just before
                    // the first character is typed.
                    if (hasAudioPermission(
                            requireContext()
                        )
                    ) {
                        currentFolder = adapter.songs
                        Log.d("onQueryTextChange", "save current list: |" + s + "|");
                    }
                }
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                Log.d("onQueryTextChange", "query: |" + s + "|");
                // Without audio permission no songs were loaded, so there is nothing to search.
                if (!this@SongFolderSearchFragment::adapter.isInitialized) return
                // Clearing the search restores the listing saved before typing began.
                if (s == null || s.toString() == "") {
                    if (currentFolder != null) {
                        adapter.updateData(currentFolder!!)
                    }
                } else {
                    val filteredList: MutableList<TreeNode<String>> = ArrayList()

                    val input = s.toString().lowercase()
                    // The search covers the whole tree from rootNode, not just the open folder,
                    // and the matches replace the listing as one flat list.
                    collectMatches(input, rootNode, filteredList)

                    adapter.updateData(filteredList)
                }
            }

        })
    }
}
