/*
 * FragmentStatePagerAdapter for the main screen's pages, which creates the songs, playlists,
 * artists, albums, genres and folder fragments by position. The page count comes from the
 * constructor. instantiateItem and destroyItem keep a sparse map of the live fragment for each
 * position, and the playlists fragment is also stored in a public field when getItem creates it.
 */
package com.dralavo.kumar.varun.songapp.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.dralavo.kumar.varun.songapp.fragment.AlbumListFragment;
import com.dralavo.kumar.varun.songapp.fragment.ArtistFragment;
import com.dralavo.kumar.varun.songapp.fragment.FolderFragment;
import com.dralavo.kumar.varun.songapp.fragment.GenresTabFragment;
import com.dralavo.kumar.varun.songapp.fragment.PlaylistsFragment;
import com.dralavo.kumar.varun.songapp.fragment.SongListFragment;

/**
 * Pager adapter that keeps track of the fragments currently instantiated.
 */
public class MainPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Live fragments keyed by page position, added in instantiateItem and removed in destroyItem.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<>();
    /**
     * Assigned each time getItem builds page 1, so it refers to the most recently created
     * playlists fragment. It stays null until that happens.
     */
    public PlaylistsFragment playlistFragment;
    int count;

    public MainPagerAdapter(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public Fragment getItem(int index) {
        Fragment fragment = null;

        // Only positions 0 to 5 have a fragment and any other index yields null, so the count
        // passed in should stay within six pages.
        switch (index) {
            case 0:
                fragment = new SongListFragment();
                break;

            case 1:
                fragment = playlistFragment = new PlaylistsFragment();
                break;

            case 2:
                fragment = new ArtistFragment();
                break;

            case 3:
                fragment = new AlbumListFragment();
                break;

            case 4:
                fragment = new GenresTabFragment();
                break;

            case 5:
                fragment = new FolderFragment();
                break;
        }

        return fragment;

    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass returns an existing or restored fragment, or creates one through getItem.
        // Either way, the result is recorded under its position.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager treat every page as changed on
        // notifyDataSetChanged, so all pages are destroyed and rebuilt.
        return POSITION_NONE;
    }

}
