package ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import kotlin.jvm.internal.Intrinsics;

import app.songfolder.SongFolderFragment;
import app.songfolder.SongFolderSearchFragment;

public final class MainPagerAdapter extends FragmentStateAdapter {
    public MainPagerAdapter(FragmentManager fragment, Lifecycle lifecycle) {
        super(fragment, lifecycle);
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Intrinsics.checkNotNullParameter(lifecycle, "lifecycle");
    }

    @Override
    public int getItemCount() {
        // Must stay in step with the pages createFragment builds: search at 0, the folder list at
        // 1.
        return 2;
    }

    @Override
    public Fragment createFragment(int i) {
        if (i == 0) {
            return new SongFolderSearchFragment();
        } else if (i == 1) {
            return new SongFolderFragment();
        }
        // Any other index falls back to the folder list rather than failing.
        return new SongFolderFragment();
    }
}
