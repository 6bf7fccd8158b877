/*
 * Searches the music library as the user types and lists matching artists, albums and songs in one
 * list, with a header Song (both ids -1) before each group that has matches. Tapping a song makes
 * a one-song playlist and shows it through MainActivity. Tapping an album or artist opens
 * DetailListFragment in the search layout and collapses the search field. The fragment hides the
 * host's menu items and uses the last one as its search field. Collapsing that field pops this
 * fragment off the back stack, unless ignoreCollapse is set or the sliding player panel is
 * expanded or dragging.
 */
package com.dralavo.kumar.varun.songapp.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dralavo.kumar.varun.songapp.activity.MainActivity;
import com.dralavo.kumar.varun.songapp.activity.ServiceProvider;
import com.dralavo.kumar.varun.songapp.adapters.HeaderedMediaAdapter;
import com.dralavo.kumar.varun.songapp.model.Song;
import com.dralavo.kumar.varun.songapp.theme.MusicLibrary;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.wave.music.player.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the artists, albums and songs matching the search query, each group under its own header.
 */
public class SearchFragment extends Fragment {
    public FastScrollRecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    public SearchView searchView;
    View rootView;
    public Menu menu;
    /**
     * Taken as the last menu item's index, so the search item must be added last.
     */
    public int searchMenuIndex;
    /**
     * Saved from the search view when a detail view opens.
     */
    public CharSequence query;
    protected FragmentActivity activity;
    /**
     * Rebuilt by every search; the click handler indexes it with the adapter position, so it must
     * hold the rows given to replaceItems in the same order.
     */
    List<Song> results;
    private HeaderedMediaAdapter adapter;
    private Toolbar toolbar;
    private ServiceProvider playerActivity;
    /**
     * Set before collapsing the search field to open a detail view, so the collapse listener skips
     * one back-stack pop and resets it.
     */
    public boolean ignoreCollapse = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_item_list, container, false);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) activity).setSupportActionBar(toolbar);

        AppCompatActivity compatActivity = (AppCompatActivity) activity;
        if (compatActivity != null && compatActivity.getSupportActionBar() != null) {
            compatActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            compatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            compatActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        recyclerView = (FastScrollRecyclerView) rootView.findViewById(R.id.list);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new HeaderedMediaAdapter(activity, new ArrayList<Song>());
        recyclerView.setAdapter(adapter);

        // Runs before the options menu exists; the arguments must hold a non-null "query_string",
        // as search calls toLowerCase on it.
        search(getArguments().getString("query_string"));

        setHasOptionsMenu(true);
        return rootView;

    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        this.menu = menu;
        searchMenuIndex = menu.size() - 1;
        for (int i = 0; i < menu.size(); i++) {
            // Hides every menu item, the search item included.
            menu.getItem(i).setVisible(false);
        }
        searchView = (SearchView) MenuItemCompat.getActionView(menu.getItem(searchMenuIndex));

        MenuItemCompat.setOnActionExpandListener(menu.getItem(searchMenuIndex), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }


            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                // Leaves the search screen only when the player panel is neither expanded nor
                // dragging.
                if (((MainActivity) activity).slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED && ((MainActivity) activity).slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.DRAGGING) {
                    if (!ignoreCollapse) {
                        activity.getSupportFragmentManager().popBackStack();
                    } else {
                        ignoreCollapse = false;
                    }
                } else {
                    if (((MainActivity) activity).slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        // With the panel expanded, a collapse closes the panel when preparing is
                        // 0; otherwise it only clears preparing.
                        if (playerActivity.getMusicService().preparing == 0) {
                            ((MainActivity) activity).slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        } else {
                            playerActivity.getMusicService().preparing = 0;
                        }
                    }
                }
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit to SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke rebuilds the whole result list.
                search(newText);
                return true;
            }
        });


        adapter.setOnItemClickListener(new HeaderedMediaAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {

                Song result = results.get(position);
                // Header rows have id -1, so taps on them do nothing.
                if (result.getId() >= 0) {


                    // Rows are told apart by which fields are set: a title means a song, else an
                    // album name means an album, else it is an artist.
                    if (result.getTitle() != null) {
                        List<Song> tempPlaylist = new ArrayList<>();
                        tempPlaylist.add(result);
                        // The playlist holds one song, so index 0 is that song.
                        int index = 0;
                        ((MainActivity) activity).musicService.setPlaylist(tempPlaylist);


                        ((MainActivity) activity).showTrack(index, 1);
                        ((MainActivity) activity).bindTrackControls("" + index, 1);
                        ((MainActivity) activity).slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);


                    } else if (result.getAlbum() != null) {

                        ignoreCollapse = true;

                        Bundle args = new Bundle();
                        args.putString("album", "" + result.getAlbum());
                        args.putString("albumId", "" + result.getId());
                        args.putString("search", "");
                        FragmentManager manager = getChildFragmentManager();
                        FragmentTransaction ft = manager.beginTransaction();
                        Fragment detail = new DetailListFragment();
                        detail.setArguments(args);
                        ft.add(R.id.search_layout, detail);
                        ft.addToBackStack(null);
                        ft.commit();
                        query = searchView.getQuery();
                        // Collapsing fires the collapse listener, which sees ignoreCollapse,
                        // resets it and keeps this fragment on the back stack.
                        menu.getItem(searchMenuIndex).collapseActionView();
                    } else {

                        ignoreCollapse = true;
                        Bundle args = new Bundle();
                        args.putString("artist", "" + result.getArtist());
                        args.putString("artistId", "" + result.getArtistId());
                        args.putString("search", "");
                        FragmentManager manager = getChildFragmentManager();
                        FragmentTransaction ft = manager.beginTransaction();
                        Fragment detail = new DetailListFragment();
                        detail.setArguments(args);
                        ft.add(R.id.search_layout, detail);
                        ft.addToBackStack(null);
                        ft.commit();
                        query = searchView.getQuery();
                        menu.getItem(searchMenuIndex).collapseActionView();
                    }
                }


            }
        });

        MenuItemCompat.expandActionView(menu.getItem(searchMenuIndex));


    }

    /**
     * Builds three groups, each a header followed by case-insensitive substring matches; a group
     * with no matches loses its header, removed by computed index. An empty query matches every
     * entry whose field is non-null, since contains("") is true.
     */
    private void search(String query) {

        results = new ArrayList<>();
        results.add(new Song(-1l, -1l, activity.getResources().getString(R.string.title_artists), null, null, null, null, null, 0, null));


        // Uses the cached artist list when present, else groupByArtist; either way a copy is
        // iterated.
        List<Song> result = MusicLibrary.getInstance(getActivity()).artists == null ? new ArrayList<>(MusicLibrary.getInstance(getActivity()).groupByArtist()) : new ArrayList<>(MusicLibrary.getInstance(getActivity()).artists);
        int artistPosition = 0;
        // Artist matches come from the artist-grouped list, so each artist appears once.
        for (Song song : result) {
            if (song.getArtist() != null && song.getArtist().toLowerCase().contains(query.toLowerCase())) {
                results.add(song);
                artistPosition++;
            }
        }
        // The count drops to -1 so the later header indexes account for the missing artist header,
        // e.g. no artists puts the album header at -1 + 1 = 0.
        if (artistPosition == 0) {
            results.remove(0);
            artistPosition--;
        }

        results.add(new Song(-1l, -1l, activity.getResources().getString(R.string.title_albums), null, null, null, null, null, 0, null));
        int albumPosition = 0;
        // Albums come from MainActivity's list, not from MusicLibrary.
        for (Song song : ((MainActivity) activity).albums) {
            if (song.getAlbum() != null && song.getAlbum().toLowerCase().contains(query.toLowerCase())) {
                results.add(song);
                albumPosition++;
            }
        }
        if (albumPosition == 0) {
            results.remove(artistPosition + 1);
            albumPosition--;
        }

        List<Song> tracks = MusicLibrary.getInstance(getActivity()).songs == null ? new ArrayList<>(MusicLibrary.getInstance(getActivity()).loadSongs()) : new ArrayList<>(MusicLibrary.getInstance(getActivity()).songs);
        results.add(new Song(-1l, -1l, activity.getResources().getString(R.string.title_songs), null, null, null, null, null, 0, null));
        int trackPosition = 0;
        for (Song song : tracks) {
            // A song matches on title or artist, so a song by a matching artist appears in both
            // the artist and song groups.
            if ((song.getTitle() != null && song.getTitle().toLowerCase().contains(query.toLowerCase())) || (song.getArtist() != null && song.getArtist().toLowerCase().contains(query.toLowerCase()))) {
                results.add(song);
                trackPosition++;
            }
        }
        if (trackPosition == 0) {
            // Header index traced: 2 artists and no albums give artistPosition 2 and albumPosition
            // -1, so the songs header sits at 2 + -1 + 2 = 3.
            results.remove(artistPosition + albumPosition + 2);

        }


        adapter.replaceItems(results);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        playerActivity = (ServiceProvider) getActivity();
        this.activity = (FragmentActivity) activity;

    }
}
