package app.songfolder

import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.tabs.TabLayout
import zenmevel.musicalarm.R
import zenmevel.musicalarm.layout.SongFolderActivity2
import app.player.MusicPlayerViewModel
import app.alarm.AlarmUtils.INSTANCE as AlarmUtils
import databinding.FragmentSongFolderBinding
import ui.adapter.SongListAdapter2
import app.alarm.util.hasAudioPermission

class SongFolderFragment : Fragment(), SongListAdapter2.Listener  {


    private lateinit var binding: FragmentSongFolderBinding
    private lateinit var parentActivity: SongFolderActivity2
    private lateinit var adapter: SongListAdapter2
    private lateinit var viewModel: MusicPlayerViewModel




    /**
     * The empty view and the list are always shown opposite each other.
     */
    private fun updateEmptyState() {
        val isEmpty = viewModel.playlistEntries.isEmpty()
        if (isEmpty)
        {
            binding.emptyView.visibility = View.VISIBLE
            binding.recyclerView.visibility = View.GONE
        }
        else
        {
            binding.emptyView.visibility = View.GONE
            binding.recyclerView.visibility = View.VISIBLE
        }

    }
    private fun initViewModel() {
        // Get hosting activity
        parentActivity = activity as SongFolderActivity2
        // Obtain MusicPlayerViewModel scoped to the activity
        viewModel = ViewModelProvider(requireActivity())[MusicPlayerViewModel::class.java]
        // Create a MediaPlayer instance (not used further)
        var mediaPlayer = MediaPlayer()

    }




    private fun loadSongsIfPermitted() {
        val context = requireContext()
        if (hasAudioPermission(context)) {
            setupAdapter()

        }
    }



    private fun observeCompletion() {
        // Bound to the view lifecycle, so the observer stops when the view is destroyed even
        // though the activity-scoped view model lives on. Only true triggers a full rebind, and only
        // once the adapter exists.
        viewModel.completed.observe(viewLifecycleOwner) {

            Log.d("observerComplete", "completePlaysong: $it")
            if(it==true && this::adapter.isInitialized) {

                adapter.notifyDataSetChanged()

            }
        }
    }

    private fun setupTabs() {

        // The tabs belong to the host activity's layout, not to this fragment's binding.
        val tabLayout: TabLayout = parentActivity.findViewById(R.id.tab_layout)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Only the tab at index 1 rebinds the adapter to the current playlistEntries and
                // re-checks the empty view. Other tabs leave the list as it was, and so does a
                // fragment whose view was made without audio permission, as it has no adapter.
                if(tab!!.position==1 && this@SongFolderFragment::adapter.isInitialized){
                    Log.d("TestRemove", "WHEN uncheck:" +viewModel.playlistEntries.size)

                    adapter.updateData(viewModel.playlistEntries)

                    adapter.notifyDataSetChanged()
                    updateEmptyState()



                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })


    }




    private fun setupAdapter() {
        adapter =    SongListAdapter2(
            viewModel.playlistEntries,
            requireContext(),
            null,
            this,
            viewModel.player,
            viewModel.playlistEntries,
            AlarmUtils.removeWhenUncheckKey,

            viewModel.playerState,
            viewModel,



        )
        binding.recyclerView.adapter=adapter
        updateEmptyState()
    }

    private fun setupRecyclerView() {
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext(),LinearLayoutManager.VERTICAL,false)
        binding.recyclerView.addItemDecoration(DividerItemDecoration(requireContext(),LinearLayoutManager.VERTICAL))
    }

    private fun setupViews() {
        setupRecyclerView()
        // The adapter is only built when audio permission is held.
        loadSongsIfPermitted()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view model must be assigned first, because setupViews, setupTabs and
        // observeCompletion all read the lateinit viewModel.
        initViewModel()           // Initialize ViewModel and dependencies


        setupViews()              // Setup RecyclerView and basic UI layout

        setupTabs()               // Setup listeners for tab layout changes

        observeCompletion()       // Observe completion state in ViewModel
    }






    override fun onFolderSelected(newTitle: String) {
    }

    override fun onEmpty() {
        updateEmptyState()  // Toggle UI visibility
    }
    override fun findSongViewHolder(position: Int): SongListAdapter2.SongViewHolder? {
        // -1 is RecyclerView's no-position value, so it returns null without a lookup. A row that
        // is not laid out also gives null, hence the nullable cast.
        if (position == -1) return null
        return binding.recyclerView.findViewHolderForAdapterPosition(position) as SongListAdapter2.SongViewHolder?
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate layout via ViewBinding
        binding = FragmentSongFolderBinding.inflate(layoutInflater, container, false)
        return binding.root
    }


}
