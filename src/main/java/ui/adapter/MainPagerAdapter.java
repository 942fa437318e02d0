/*
 * Two-page adapter for ViewPager2: page 0 builds a SongFolderSearchFragment and page 1 a
 * SongFolderFragment, each a new instance on every request.
 */
package ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import kotlin.jvm.internal.Intrinsics;

import app.songfolder.SongFolderFragment;
import app.songfolder.SongFolderSearchFragment;

public final class MainPagerAdapter extends FragmentStateAdapter {
    public MainPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
        // super must run first, so the null checks happen after the parent has already received
        // both arguments.
        super(fragmentManager, lifecycle);
        Intrinsics.checkNotNullParameter(fragmentManager, "fragmentManager");
        Intrinsics.checkNotNullParameter(lifecycle, "lifecycle");
    }

    @Override
    public int getItemCount() {
        return 2;
    }

    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            return new SongFolderSearchFragment();
        } else if (position == 1) {
            return new SongFolderFragment();
        }
        // Positions other than 0 and 1 also fall back to a SongFolderFragment.
        return new SongFolderFragment();
    }
}
