/*
 * Shows one list of songs, picked by the first non-empty argument among smart, recent,
 * recently_played, most_played, favorites and a MediaStore playlist id. onCreateView fills songs
 * and builds the SortableSongAdapter and a drag-and-swipe helper; onResume, once the activity is
 * known as the ServiceProvider, wires taps to the music service and long presses to a per-song
 * action menu. Smart searches read every library file's tags on a SearchTask background thread and
 * move the results into songs on the main thread. Saved playlists keep a sort key in SORT_PREF and
 * a JSON id order in playlist_sort, which restoreSortOrder reads back on the next view.
 */
package com.dralavo.kumar.varun.songapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavo.kumar.varun.songapp.activity.MainActivity;
import com.dralavo.kumar.varun.songapp.activity.ServiceProvider;
import com.dralavo.kumar.varun.songapp.adapters.SortableSongAdapter;
import com.dralavo.kumar.varun.songapp.database.FavoritesDatabase;
import com.dralavo.kumar.varun.songapp.database.MostPlayedDatabase;
import com.dralavo.kumar.varun.songapp.database.RecentlyPlayedDatabase;
import com.dralavo.kumar.varun.songapp.model.Song;
import com.dralavo.kumar.varun.songapp.media.MediaHelper;
import com.dralavo.kumar.varun.songapp.prefs.AppPrefs;
import com.dralavo.kumar.varun.songapp.theme.MusicLibrary;
import com.dralavo.kumar.varun.songapp.views.DividerDecoration;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wave.music.player.pro.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

/**
 * Lifecycle order matters here: onAttach sets activity and callback, onCreate reaches the
 * grandparent MainFragment, onCreateView needs activity and the arguments, and onResume sets host,
 * which the tap, drag and swipe handlers all dereference. Arguments are required, as every branch
 * reads getArguments() without a null check.
 */
public class PlaylistFragment extends Fragment {
    /**
     * Set from the Activity passed to onAttach and used in place of getActivity() for views,
     * preferences and dialogs; onCreateView also casts it to MainActivity to clear its search menu
     * flag.
     */
    protected FragmentActivity activity;
    /**
     * Assigned only in onResume. The drag and swipe callbacks call host.getMusicService() without
     * a null check, so they rely on onResume having run before any touch reaches the list.
     */
    private ServiceProvider host;
    /**
     * The SORT_PREF store, opened in onCreateView. For a saved playlist it holds the key
     * "<playlist id>_sort", read with the default "title"; the value "user_sort" means the order
     * saved by savePlaylistOrder wins over applySort.
     */
    SharedPreferences prefs;
    RecyclerView recyclerView;
    /**
     * Cast from the activity in onAttach, so the hosting activity must implement
     * SongListFragment.OnSongsChangedListener or attaching throws ClassCastException.
     */
    public SongListFragment.OnSongsChangedListener callback;
    /**
     * The rows handed to the adapter. onCreateView may replace this reference in several branches
     * and restoreSortOrder replaces it too, so those must finish before the adapter is built.
     * Favorites and saved playlists put a blank placeholder at index 0; smart results put a header
     * at 0 and the placeholder at 1; the tap and long-press handlers index this list by adapter
     * position.
     */
    ArrayList<Song> songs = new ArrayList<>();
    // The smart search's results, filled in the background and shown on the main thread.
    List<Song> matches = new ArrayList<>();
    /**
     * Set by loadPlaylists to the activity's ContentResolver.
     */
    ContentResolver resolver;
    /**
     * MediaStore playlist _id to name, filled by loadPlaylists and both add-to-playlist dialogs;
     * entries are only ever put, so a playlist seen twice keeps one entry per id.
     * getPlaylistIdByName searches it by name.
     */
    Map<Long, String> playlistIds = new HashMap<>();
    /**
     * Sorted playlist names with the create-playlist label put at index 0 by loadPlaylists.
     */
    final ArrayList<String> playlistNames = new ArrayList<>();
    final Uri playlistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    /**
     * The touch callbacks work on this adapter's items list rather than on songs.
     */
    public SortableSongAdapter adapter;
    private View rootView;
    /**
     * The MainFragment two levels up, whose title view shows this list's name and whose tabs and
     * paging are turned off while this fragment exists.
     */
    private MainFragment parent;
    /**
     * Created on every onCreateView but attached to the RecyclerView only for saved playlists.
     */
    private ItemTouchHelper touchHelper;


    /**
     * Requires this fragment to sit two levels below a MainFragment; the chained
     * getParentFragment() calls and the cast throw otherwise. It hides the parent's tab bar and
     * stops its pager from changing page by swipe.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parent = (MainFragment) getParentFragment().getParentFragment();
        parent.tabLayout.setVisibility(View.GONE);
        parent.viewPager.setPagingEnabled(false);
    }


    /**
     * Branch order decides the mode: the first argument among smart, recent, recently_played,
     * most_played, favorites and id that is non-null and non-empty is used, and with none of them
     * the list is empty. Only the saved-playlist mode gets a sort, a restored order and the
     * drag-and-swipe helper.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_playlist, container, false);


        RecyclerView.LayoutManager recyce = new LinearLayoutManager(getActivity());

        ((MainActivity) activity).searchMenuVisible = false;
        // Rebuilding the options menu makes the searchMenuVisible flag cleared just above take
        // effect at once.
        activity.invalidateOptionsMenu();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.activity_stickylistheaders_listview);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.appColor));
        DividerDecoration itemDecoration = new DividerDecoration(getActivity(),R.drawable.divider);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(recyce);
        prefs = activity.getSharedPreferences("SORT_PREF",
                Context.MODE_PRIVATE);
        // Smart mode leaves this branch with songs still empty; the adapter is built on that empty
        // list and SearchTask fills it later in showSearchResults. yearStart and yearEnd go
        // through Integer.parseInt, so both arguments must be decimal strings, for example "1990"
        // and "1999", or a NumberFormatException is thrown.
        if (getArguments().getString("smart") != null && getArguments().getString("smart").length() > 0) {
            parent.titleView.setText(R.string.smart_playlist);
            String artist = getArguments().getString("artist");
            String album = getArguments().getString("album");
            String genre = getArguments().getString("genre");
            String tag = getArguments().getString("tag");

            int yearStart = Integer.parseInt(getArguments().getString("yearStart"));
            int yearEnd = Integer.parseInt(getArguments().getString("yearEnd"));

            SearchCriteria criteria = new SearchCriteria(artist, album, genre, yearStart, yearEnd, tag);
            // Runs filterSongs off the main thread; onPreExecute shows a spinner first and
            // onPostExecute dismisses it.
            new SearchTask().execute(criteria);
        } else if (getArguments().getString("recent") != null && getArguments().getString("recent").length() > 0) {
            parent.titleView.setText(R.string.recently_added);
            // loadRecentSongs appends matching rows to songs in the cursor's order and the reverse
            // flips that order; no placeholder row is added in this mode, so row 0 is a real song.
            loadRecentSongs();
            Collections.reverse(songs);
        } else if (getArguments().getString("recently_played") != null && getArguments().getString("recently_played").length() > 0) {
            parent.titleView.setText(R.string.recently_played);
            // The database result replaces songs outright and gets no placeholder row, so every
            // row in this mode is a song.
            songs = RecentlyPlayedDatabase.getInstance(getActivity()).getRecentlyPlayed();
        } else if (getArguments().getString("most_played") != null && getArguments().getString("most_played").length() > 0) {
            parent.titleView.setText(R.string.most_played);
            songs = MostPlayedDatabase.getInstance(getActivity()).getMostPlayed();
        } else if (getArguments().getString("favorites") != null && getArguments().getString("favorites").length() > 0) {
            parent.titleView.setText(R.string.favorites);
            // Reversed before the placeholder is added, so the blank row stays first. An empty
            // favorites list gets no placeholder and stays empty.
            songs = FavoritesDatabase.getInstance(getActivity()).getFavorites();
            Collections.reverse(songs);
            if (songs.size() > 0)
                songs.add(0, new Song(0, 0, "   ", null, null, null, null, null, 0, null));
        } else if (getArguments().getString("id") != null && getArguments().getString("id").length() > 0) {
            // A single line with an end ellipsis keeps long playlist names from wrapping in the
            // parent's title.
            parent.titleView.setSingleLine(true);
            parent.titleView.setEllipsize(TextUtils.TruncateAt.END);
            parent.titleView.setText(getPlaylistName(getArguments().getString("id")));

            // Let's get the songs
            Cursor cursor;
            String title = "";
            String duration = "";
            String data = "";
            String album = "";
            String artist = "";
            long id = 0;
            long albumId = 0;
            // Song ids come from AUDIO_ID, the audio row id that the delete handler appends to the
            // media content URI, not from the playlist member row's _ID.
            String projection[] = {MediaStore.Audio.Playlists.Members.AUDIO_ID,
                    MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Playlists.Members._ID, MediaStore.Audio.Playlists.Members.ALBUM_ID,
                    MediaStore.Audio.Playlists.Members.DURATION, MediaStore.Audio.Playlists.Members.DATA};
            // The playlist id argument goes through Long.parseLong, so it must be a decimal
            // string.
            cursor = getActivity().getContentResolver().query(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(getArguments().getString("id"))),
                    projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    duration = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                    albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM_ID));
                    Song song = new Song(id, albumId, title, artist, album, null, duration, data, 0, null);
                    songs.add(song);
                } while (cursor.moveToNext());
                // Reversed after reading, so the last member returned by the provider is shown
                // first.
                Collections.reverse(songs);
                cursor.close();

            }
            // The placeholder goes in before restoreSortOrder runs, so its id 0 takes part in the
            // saved order like any other row.
            if (songs.size() > 0)
                songs.add(0, new Song(0, 0, "   ", null, null, null, null, null, 0, null));
            if (songs.size() > 0) {
                // Long.parseLong(...) + "_sort" builds the key, e.g. id "42" gives "42_sort". With
                // "user_sort" stored, the saved id order replaces the provider order here, before
                // the adapter exists.
                String sortOrder = prefs.getString(Long.parseLong(getArguments().getString("id")) + "_sort", "title");
                if (sortOrder.equals("user_sort")) {
                    restoreSortOrder();
                }
            }
        } else
            songs = new ArrayList<Song>();

        // Built only after every branch has settled which list songs refers to.
        adapter = new SortableSongAdapter(getActivity(), songs, -1);


        // Only saved playlists are sorted: the adapter learns the playlist id, and applySort runs
        // unless the drag order is stored, in which case restoreSortOrder has already set the
        // order.
        if (songs.size() > 0) {
            if (getArguments().getString("id") != null) {
                // The playlist id is set first, so the sort is saved for this playlist alone.
                adapter.setPlaylistId(Long.parseLong(getArguments().getString("id")));
                String sortOrder = prefs.getString(Long.parseLong(getArguments().getString("id")) + "_sort", "title");
                if (!sortOrder.equals("user_sort")) {
                    applySort();
                }
            }


        }
        // Drag is allowed in all four directions and swipe left or right; onMove reorders and
        // onSwiped removes, and both persist the order and hand the new list to the music service.
        touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Swaps the two rows in the adapter's list and then tells the RecyclerView, so the
                // data and the displayed rows agree before any positions are read below.
                Collections.swap(adapter.items, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                // When the target row is the one at the service's current index, the index is set
                // to the dragged holder's adapter position, read after the move has been notified.
                if (target.getAdapterPosition() == host.getMusicService().index)
                    host.getMusicService().setIndex(viewHolder.getAdapterPosition());
                // Each move step saves the whole id list and marks the sort as user_sort, so the
                // next onCreateView restores this order rather than calling applySort.
                savePlaylistOrder(adapter.items);
                // The service gets a copy of the adapter's list, which already starts with the
                // empty shuffle entry.
                List<Song> playlist = new ArrayList<>(adapter.items);
                host.getMusicService().setPlaylist(playlist);
                return true;
            }

            // Order matters here: the service index is adjusted first, the song's id is read from
            // adapter.items while it is still at removedPosition, and only then is the row
            // removed. Example: with index 5 playing and row 2 swiped away, the index becomes 4
            // and the same song keeps playing; swiping row 5 itself calls playNext.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int removedPosition = viewHolder.getAdapterPosition();
                int currentPosition = host.getMusicService().index;
                if (removedPosition == currentPosition)
                    host.getMusicService().playNext();
                else if (removedPosition < currentPosition)
                    host.getMusicService().setIndex(currentPosition - 1);
                // Removes the song from the MediaStore playlist, with its audio id narrowed to
                // int, using the id argument; the helper is only attached when that argument is
                // present.
                MediaHelper.removeFromPlaylist(getActivity().getContentResolver(),
                        (int) adapter.items.get(removedPosition).getId(), Long.parseLong(getArguments().getString("id")));
                adapter.removeItem(removedPosition);
                savePlaylistOrder(adapter.items);
                // Unlike onMove, the adapter's list itself is passed here rather than a new copy.
                host.getMusicService().setPlaylist(adapter.items);
            }
        });
        // Only saved playlists have a MediaStore id, so only they get drag and swipe.
        if (getArguments().getString("id") != null && getArguments().getString("id").length() > 0) {
            touchHelper.attachToRecyclerView(recyclerView);
        }

        recyclerView.setAdapter(adapter);
        return rootView;
    }


    /**
     * Runs on the SearchTask background thread. It opens every library file with jaudiotagger, so
     * the cost grows with the library size. Matches are appended to matches, which
     * showSearchResults moves into songs on the main thread. The rules differ by
     * case. Files that cannot be read match on artist, album and the MediaStore year only. Tags
     * without a year skip the year range. Tags with a year must satisfy every filter.
     */
    private void filterSongs(String artist, String album, String genre, int yearStart, int yearEnd, String tagSearch) {
        List<String> tags = new ArrayList<>();
        // A copy of the library list is iterated, so the loop walks a fixed set of songs.
        List<Song> allSongs = new ArrayList<>(MusicLibrary.getInstance(activity).songs);
        int year = 0;

        for (Song song : allSongs) {
            AudioFile song_file = null;
            try {
                // A failed read leaves song_file null, which sends the song to the MediaStore-year
                // fallback at the end of the loop.
                song_file = AudioFileIO.read(new File(song.getPath()));
            } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
                e.printStackTrace();
            }
            String songYear = "";
            Tag tag = null;
            if (song_file != null) {
                tag = song_file.getTag();
                try {
                    if (tag != null) {
                        // CUSTOM1 holds comma-separated user tags as written by showTagEditor;
                        // e.g. "rock,live," splits into ["rock", "live"] since split drops
                        // trailing empty strings, and an empty field gives [""].
                        songYear = tag.getFirst(FieldKey.YEAR);
                        tags = Arrays.asList(tag.getFirst(FieldKey.CUSTOM1).split(","));
                    }
                } catch (Exception e) {
                    com.c.a.s.a("DetailPlaylistTab", "tag.getFirst(FieldKey.YEAR)", e);
                }
                // With a year present, all five filters apply: genre from the tag, artist and
                // album from the Song, the year range inclusive at both ends, and the user tag.
                if (!songYear.isEmpty()) {
                    try {
                        // Only the first four characters count, so "1999-05-01" gives 1999. A
                        // shorter or non-numeric value throws, and the year is then taken from
                        // MediaStore; if that is null the year stays 0 and the song is not
                        // matched.
                        year = Integer.parseInt(songYear.substring(0, 4));
                    } catch (Exception ignored) {
                        year = 0;
                        songYear = MediaHelper.getYear(song.getId(), activity);
                        if (songYear != null) {
                            year = Integer.parseInt(songYear);
                        }

                    }
                    if (year != 0) {
                        if (matchesFilter(genre, tag.getFirst(FieldKey.GENRE)) &&
                                matchesFilter(artist, song.getArtist()) &&
                                matchesFilter(album, song.getAlbum()) &&
                                (year >= yearStart && year <= yearEnd) &&
                                listContains(tags, tagSearch))
                            matches.add(song);
                    }

                } else {
                    // With no year in the tag the range check is dropped, and a song matches on
                    // genre, artist, album and user tag alone.
                    if (tag != null) {
                        if (matchesFilter(genre, tag.getFirst(FieldKey.GENRE)) &&
                                matchesFilter(artist, song.getArtist()) &&
                                matchesFilter(album, song.getAlbum()) &&
                                listContains(tags, tagSearch)) {
                            matches.add(song);

                        } else if (matchesFilter(genre, tag.getFirst(FieldKey.GENRE)) &&
                                matchesFilter(artist, song.getArtist()) &&
                                matchesFilter(album, song.getAlbum()) &&
                                listContains(tags, tagSearch))
                            matches.add(song);
                    }
                }
            } else {
                // A null MediaStore year excludes the song; Integer.parseInt expects the helper to
                // return a plain number such as "2004".
                songYear = MediaHelper.getYear(song.getId(), activity);
                if (songYear != null) {
                    year = Integer.parseInt(songYear);
                    if (matchesFilter(artist, song.getArtist()) &&
                            matchesFilter(album, song.getAlbum()) &&
                            (year >= yearStart && year <= yearEnd))
                        matches.add(song);
                }

            }
        }
    }

    /**
     * True when any entry equals tagSearch ignoring case, or when tagSearch is empty and the list
     * has at least one entry. An empty list never matches, even for an empty search; a file whose
     * CUSTOM1 is empty still matches an empty search because its split gives [""]. Example: tags
     * ["Rock", "live"] with tagSearch "rock" gives true.
     */
    private boolean listContains(List<String> tags, String tagSearch) {
        boolean bool = false;
        for (String tag : tags) {
            if (tag.equalsIgnoreCase(tagSearch) || tagSearch.isEmpty()) {
                bool = true;
                break;
            }

        }
        return bool;
    }

    /**
     * Sets host first because every listener below and the touch callbacks go through it. The
     * listeners are set on each resume, and loadPlaylists refills the playlist name map from
     * MediaStore.
     */
    @Override
    public void onResume() {
        super.onResume();

        host = (ServiceProvider) getActivity();
        adapter.setOnItemClickListener(new SortableSongAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Smart mode only tests for non-null here. Row 0 is the header added by
                // showSearchResults and offers to add all results to a playlist; row 1 is the
                // blank placeholder and starts a shuffle; other rows play the list as shown.
                if (getArguments().getString("smart") != null) {
                    if (position == 0) {
                        try {
                            // The two header rows are no songs of the playlist.
                            showAddSongsToPlaylistDialog(songs.subList(2, songs.size()));
                        } catch (IOException | ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else if (position == 1) {
                        // Shuffles the results without the two header rows, seeded from the clock,
                        // and starts at index 0 (position - 1 with position 1); the broadcast pos
                        // carries the same "0".
                        long seed = System.nanoTime();
                        ArrayList<Song> playlist = new ArrayList<>(songs.subList(2, songs.size()));
                        Collections.shuffle(playlist, new Random(seed));
                        host.getMusicService().setPlaylist(playlist);
                        host.getMusicService().setIndex(position - 1);
                        Intent i = new Intent("show_panel");
                        i.putExtra("pos", "" + (position - 1));
                        getActivity().sendBroadcast(i);
                        // The shuffle dialog is shown after each shuffle until the user accepts
                        // it, which stores "shuffle" as the last sort.
                        if (!AppPrefs.getInstance().getLastSort().equals("shuffle")) {
                            showShuffleDialog();
                        }
                    } else {
                        // The whole songs list, header rows included, goes to the service, so the
                        // tapped row's position is also its index in the service playlist.
                        host.getMusicService().setPlaylist(songs);
                        Intent i = new Intent("show_panel");
                        i.putExtra("pos", "" + position);
                        getActivity().sendBroadcast(i);
                    }
                } else {
                    if (host != null) {
                        // Row 0 of a saved playlist or of Favourites is the blank placeholder row.
                        // Tapping it shuffles every song after it and starts at index 0.
                        if (position == 0 && (getArguments().getString("id") != null
                                || getArguments().getString("favorites") != null)) {
                            long seed = System.nanoTime();
                            ArrayList<Song> playlist = new ArrayList<>(songs.subList(1, songs.size()));
                            Collections.shuffle(playlist, new Random(seed));
                            host.getMusicService().setPlaylist(playlist);
                            // position is 0 here, so playback starts at the first shuffled song
                            // and the broadcast pos is "0".
                            host.getMusicService().setIndex(position);
                            Intent i = new Intent("show_panel");
                            i.putExtra("pos", "" + position);
                            getActivity().sendBroadcast(i);
                            if (!AppPrefs.getInstance().getLastSort().equals("shuffle")) {
                                showShuffleDialog();
                            }
                        } else {
                            // Plays songs as shown, placeholder included where there is one, so
                            // position lines up with the service index.
                            host.getMusicService().setPlaylist(songs);
                            Intent i = new Intent("show_panel");
                            i.putExtra("pos", "" + position);
                            getActivity().sendBroadcast(i);
                        }
                    }
                }
            }
        });

        // In smart mode row 0, the add-all header, opens no menu, while row 1 and song rows do.
        // Other modes open the menu for every row, the placeholder row too.
        adapter.setOnItemLongClickListener(new SortableSongAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(int position, View v) {
                if (getArguments().getString("smart") != null && getArguments().getString("smart").length() > 0) {
                    if (position != 0)
                        showSongMenu(position);
                } else
                    showSongMenu(position);
                return true;
            }
        });
        loadPlaylists();
    }

    /**
     * Asks whether to make shuffle the remembered sort. Yes stores "shuffle" through AppPrefs,
     * which stops the callers from asking again; No only closes the dialog, so the question
     * returns on the next shuffle.
     */
    private void showShuffleDialog() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        AppPrefs.getInstance().setLastSort("shuffle");
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault));
        builder.setMessage(R.string.shuffle_msg).setPositiveButton(R.string.yes, onClickListener)
                .setNegativeButton(R.string.no, onClickListener).show();
    }


    /**
     * True when filter is the localized "any" string, or equals value ignoring case; e.g. filter
     * "Queen" matches value "queen", and a null value never matches a specific filter. filter
     * itself must not be null.
     */
    public boolean matchesFilter(String filter, String value) {
        return filter.equals(activity.getResources().getString(R.string.any)) ||
                filter.equalsIgnoreCase(value);
    }


    /**
     * Looks up the playlist row by _id and returns its name, or "Playlist" when no row is found.
     */
    public String getPlaylistName(String playlistId) {
        String name = "Playlist";
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        Cursor c = getActivity().getContentResolver().query(uri, new String[]{"_id", "name"},
                "_id=?", new String[]{playlistId + ""}, null);
        if (c != null && c.moveToFirst()) {
            name = c.getString(c.getColumnIndex("name"));
            c.close();
        }
        return name;
    }


    /**
     * Queries every audio row with no projection or sort and keeps those whose DATE_ADDED, stored
     * in seconds and scaled here to milliseconds, lies within the window. The window is 60000 * 60
     * * 24 * 10 = 864,000,000 ms, which still fits an int. Example: a song added three days ago is
     * 259,200,000 ms old and is kept.
     */
    public void loadRecentSongs() {
        Cursor cursor = null;
        cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
                null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            int title = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int id = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int albumId = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int artist = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int duration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int data = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int dateAdded = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            do {
                long thisId = cursor.getLong(id);
                long thisAlbumId = cursor.getLong(albumId);
                String thisTitle = cursor.getString(title);
                String thisArtist = cursor.getString(artist);
                String thisData = cursor.getString(data);
                String thisDuration = cursor.getString(duration);
                String thisDateAdded = cursor.getString(dateAdded);
                long currentDate = System.currentTimeMillis();
                long dateAdd = Long.parseLong(thisDateAdded) * 1000;
                // only songs added within the last ten days
                if (currentDate - dateAdd < 60000 * 60 * 24 * 10) {
                    songs.add(new Song(thisId, thisAlbumId, thisTitle, thisArtist, null, null, thisDuration, thisData, 0, null));

                }
            }
            while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

    }


    /**
     * Maps the playlist's stored sort key to one adapter sort, defaulting to "title". An unknown
     * key, or "user_sort", which callers filter out before calling, leaves the order unchanged.
     */
    private void applySort() {
        String sortOrder = prefs.getString(Long.parseLong(getArguments().getString("id")) + "_sort", "title");
        if (sortOrder.equals("album"))
            adapter.sortByAlbum();
        else if (sortOrder.equals("artist"))
            adapter.sortByArtist();
        else if (sortOrder.equals("album_rev"))
            adapter.sortByAlbumReverse();
        else if (sortOrder.equals("artist_rev"))
            adapter.sortByArtistReverse();
        else if (sortOrder.equals("title"))
            adapter.sortByTitle();
        else if (sortOrder.equals("date_added"))
            adapter.sortByDateAdded();
        else if (sortOrder.equals("reverse_title"))
            adapter.sortByTitleReverse();
        else if (sortOrder.equals("duration"))
            adapter.sortByDuration();
        else if (sortOrder.equals("shuffle"))
            adapter.shuffle();

    }


    /**
     * Builds a nine-entry action menu for the row at this position of songs. Each handler closes
     * the menu after acting; add to playlist, tag editing, track info and delete each open a
     * further dialog first.
     */
    private void showSongMenu(final int position) {
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault)).create();
        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout l1 = new LinearLayout(activity);
        scrollView.addView(l1);
        l1.setOrientation(LinearLayout.VERTICAL);
        TextView _pNext = new TextView(activity);
        _pNext.setText(R.string.play_next);
        _pNext.setTextColor(Color.WHITE);
        _pNext.setPadding(60, 60, 60, 30);
        l1.addView(_pNext);
        TextView _addToQueue = new TextView(activity);
        _addToQueue.setText(R.string.add_to_queue);
        _addToQueue.setTextColor(Color.WHITE);
        _addToQueue.setPadding(60, 30, 60, 30);
        l1.addView(_addToQueue);
        TextView _addP = new TextView(activity);
        _addP.setText(R.string.add_to_playlist);
        _addP.setTextColor(Color.WHITE);
        _addP.setPadding(60, 30, 60, 30);
        l1.addView(_addP);
        TextView _addToFav = new TextView(activity);
        _addToFav.setText(R.string.add_to_fav);
        _addToFav.setTextColor(Color.WHITE);
        _addToFav.setPadding(60, 30, 60, 30);
        l1.addView(_addToFav);
        TextView _tagM = new TextView(activity);
        _tagM.setText(R.string.tag_music);
        _tagM.setTextColor(Color.WHITE);
        _tagM.setPadding(60, 30, 60, 30);
        l1.addView(_tagM);
        TextView _info = new TextView(activity);
        _info.setText(R.string.track_info);
        _info.setTextColor(Color.WHITE);
        _info.setPadding(60, 30, 60, 30);
        l1.addView(_info);
        TextView _remFP = new TextView(activity);
        _remFP.setText(R.string.remove_from_playlist);
        _remFP.setTextColor(Color.WHITE);
        _remFP.setPadding(60, 30, 60, 30);
        l1.addView(_remFP);
        TextView _Del = new TextView(activity);
        _Del.setText(R.string.delete_permanently);
        _Del.setTextColor(Color.WHITE);
        _Del.setPadding(60, 30, 60, 30);
        l1.addView(_Del);
        TextView _share = new TextView(activity);
        _share.setText(R.string.share);
        _share.setTextColor(Color.WHITE);
        _share.setPadding(60, 30, 60, 80);
        l1.addView(_share);

        _pNext.setTextSize(15);
        _addP.setTextSize(15);
        _info.setTextSize(15);
        _Del.setTextSize(15);
        _addToQueue.setTextSize(15);
        _share.setTextSize(15);
        _addToFav.setTextSize(15);
        dialog.setCancelable(true);
        dialog.setTitle((songs.get(position)).getTitle());
        dialog.setView(scrollView);
        _pNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play next inserts the song right after the service's current index, straight
                // into the service's playlist list; with no playlist or an empty one nothing is
                // added and the queue-empty message shows. Example: with index 3 the song goes to
                // 4.
                if (host.getMusicService().playlist != null && host.getMusicService().playlist.size() > 0) {

                    host.getMusicService().playlist.add(host.getMusicService().index + 1, songs.get(position));
                    Snackbar.make(rootView.findViewById(R.id.layout), R.string.playing_next, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(rootView.findViewById(R.id.layout), R.string.queue_empty, Snackbar.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        _addToQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add to queue appends to the end of the service's playlist under the same
                // non-empty rule.
                if (host.getMusicService().playlist != null && host.getMusicService().playlist.size() > 0) {
                    host.getMusicService().playlist.add(songs.get(position));
                    Snackbar.make(rootView.findViewById(R.id.layout), R.string.added_to_queue, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(rootView.findViewById(R.id.layout), R.string.queue_empty, Snackbar.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        // IOException and ClassNotFoundException come from the dialog's declared signature; the
        // menu is dismissed on every path.
        _addP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showAddToPlaylistDialog(position);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    dialog.dismiss();
                }
                dialog.dismiss();
            }
        });
        _tagM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTagEditor(position);
                dialog.dismiss();
            }
        });

        _info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTrackInfo(songs, activity, position);
                dialog.dismiss();
            }
        });

        _addToFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the song id in the favorites database; the list shown here is not
                // changed.
                FavoritesDatabase.getInstance(PlaylistFragment.this.getActivity()).addFavorite(songs.get(position).getId());
                Snackbar.make(rootView.findViewById(R.id.layout), R.string.added_to_fav, Snackbar.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });


        _remFP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal depends on the mode: favorites drop the id from the database and the row
                // from songs; a saved playlist removes the MediaStore member and drops the row
                // only while songs holds more than one row; every other mode only shows
                // cannot_remove.
                if (getArguments().getString("favorites") != null && getArguments().getString("favorites").length() > 0) {
                    FavoritesDatabase.getInstance(PlaylistFragment.this.getActivity()).removeFavorite((int) songs.get(position).getId());
                    songs.remove(position);
                    adapter.notifyDataSetChanged();
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.removed_from_playlist, Toast.LENGTH_SHORT);
                    toast.show();
                } else if (getArguments().getString("id") != null && getArguments().getString("id").length() > 0) {
                    long id = Long.parseLong(getArguments().getString("id"));
                    MediaHelper.removeFromPlaylist(getActivity().getContentResolver(), (int) songs.get(position).getId(), id);
                    if (songs.size() > 1) {
                        songs.remove(position);
                        adapter.notifyDataSetChanged();

                    }
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.removed_from_playlist, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.cannot_remove, Toast.LENGTH_SHORT);
                    toast.show();
                }

                dialog.dismiss();
            }
        });

        _share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares a file Uri built from the path MediaHelper gives for the song id, typed
                // as audio/mp3 and offered through a chooser.
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                String pathToFile = MediaHelper.getDataPath(songs.get(position).getId(), PlaylistFragment.this.getActivity());
                Uri uri = Uri.fromFile(new File(pathToFile));
                share.setType("audio/mp3");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share_audio_via)));
                dialog.dismiss();
            }
        });

        _Del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A confirmation dialog does the delete; the menu itself closes as soon as
                    // that dialog is shown.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String thisPath;
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // On Yes the MediaStore audio row goes first, then a scanner
                                    // broadcast for the path, then the file itself; the path is
                                    // read from songs before the row is removed from the adapter.
                                    thisPath = songs.get(position).getPath();
                                    Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songs.get(position).getId());
                                    getActivity().getApplicationContext().getContentResolver().delete(uri, null, null);
                                    getActivity().getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(songs.get(position).getPath()))));
                                    // The path is split at its last slash and joined again; e.g.
                                    // "/music/a.mp3" gives rootDir "/music/" and fileName
                                    // "/a.mp3", and File collapses the doubled separator back to
                                    // "/music/a.mp3".
                                    String rootDir = thisPath.substring(0, thisPath.lastIndexOf("/") + 1);
                                    String fileName = thisPath.substring(thisPath.lastIndexOf("/"));
                                    File file = new File(rootDir, fileName);
                                    boolean deleted = file.delete();
                                    if (deleted) {
                                        Toast.makeText(PlaylistFragment.this.getActivity(), R.string.deleted_successfully, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(PlaylistFragment.this.getActivity(), R.string.err, Toast.LENGTH_SHORT).show();
                                    }
                                    // Reloads the shared MusicLibrary song list, then removes the
                                    // row from the adapter.
                                    MusicLibrary.getInstance(PlaylistFragment.this.getActivity()).loadSongs();
                                    if (adapter != null) {
                                        adapter.removeItem(position);
                                    } else {
                                        adapter.removeItem(position);
                                    }
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault));
                    builder.setMessage(R.string.delete_warning).setPositiveButton(R.string.yes, dialogClickListener)
                            .setNegativeButton(R.string.cancel, dialogClickListener).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Shows up to three user tags from the file's CUSTOM1 field in edit boxes. A read failure or a
     * missing tag leaves all three boxes empty.
     */
    private void showTagEditor(final int position) {
        // custom dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault));
        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout l1 = new LinearLayout(activity);
        scrollView.addView(l1);
        l1.setOrientation(LinearLayout.VERTICAL);
        AudioFile file = null;
        Tag tag = null;
        try {
            file = AudioFileIO.read(new File(songs.get(position).getPath()));
        } catch (IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException | CannotReadException e) {
            e.printStackTrace();
        }

        if (file != null) {
            tag = file.getTag();
        }
        List<String> tags = new ArrayList<>();
        if (tag != null) {
            // An empty CUSTOM1 splits to [""], so the first box gets an empty string.
            tags = Arrays.asList(tag.getFirst(FieldKey.CUSTOM1).split(","));
        }

        TextView tag1 = new TextView(activity);
        tag1.setText("Tag 1");
        tag1.setTextColor(Color.WHITE);
        tag1.setPadding(30, 20, 30, 20);
        l1.addView(tag1);
        final EditText t1 = new EditText(activity);
        if (tags.size() > 0)
            t1.setText(tags.get(0));
        else
            t1.setText("");
        t1.setTextColor(Color.WHITE);
        t1.setPadding(30, 10, 30, 20);
        l1.addView(t1);

        TextView tag2 = new TextView(activity);
        tag2.setText("Tag 2");
        tag2.setTextColor(Color.WHITE);
        tag2.setPadding(30, 20, 30, 20);
        l1.addView(tag2);
        final EditText t2 = new EditText(activity);
        if (tags.size() > 1)
            t2.setText(tags.get(1));
        else
            t2.setText("");
        t2.setTextColor(Color.WHITE);
        t2.setPadding(30, 10, 30, 20);
        l1.addView(t2);

        TextView tag3 = new TextView(activity);
        tag3.setText("Tag 3");
        tag3.setTextColor(Color.WHITE);
        tag3.setPadding(30, 20, 30, 0);
        l1.addView(tag3);
        final EditText t3 = new EditText(activity);
        if (tags.size() > 2)
            t3.setText(tags.get(2));
        else
            t3.setText("");
        t3.setTextColor(Color.WHITE);
        t3.setPadding(30, 10, 30, 20);
        l1.addView(t3);
        alert.setTitle(R.string.tag_song);
        alert.setView(scrollView);
        alert.setPositiveButton(R.string.save,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AudioFile file = null;
                        try {
                            // Save reads the file again rather than reusing the one read above, so
                            // the write starts from the file's current tags.
                            file = AudioFileIO.read(new File(songs.get(position).getPath()));
                        } catch (IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException | CannotReadException e) {
                            e.printStackTrace();
                        }
                        Tag tag = null;
                        if (file != null)
                            tag = file.getTag();
                        if (tag != null) {
                            try {
                                // The three trimmed boxes are joined with commas, e.g. "rock",
                                // "live" and "" give "rock,live,", the form filterSongs splits
                                // back apart.
                                tag.setField(FieldKey.CUSTOM1, t1.getText().toString().trim() + "," +
                                        t2.getText().toString().trim() + "," + t3.getText().toString().trim());
                                // The field is written to disk only when no box contains a space
                                // after trimming; otherwise a warning shows and the file is left
                                // as it was. The confirmation Snackbar appears before commit, and
                                // a commit failure then also shows tag_err.
                                if (!t1.getText().toString().trim().contains(" ") &&
                                        !t2.getText().toString().trim().contains(" ") &&
                                        !t3.getText().toString().trim().contains(" ")) {
                                    Snackbar.make(rootView.findViewById(R.id.layout), R.string.tag_msg,
                                            Snackbar.LENGTH_SHORT).show();
                                    file.commit();
                                } else {
                                    Toast.makeText(activity, R.string.tag_warning, Toast.LENGTH_SHORT).show();
                                }
                            } catch (FieldDataInvalidException | CannotWriteException e) {
                                Toast.makeText(activity, R.string.tag_err, Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    }
                });
        alert.show();
    }

    /**
     * Each value starts as "na" and is replaced only where a source is found. Bitrate and format
     * come from the audio header; title, artist and album from the Song, with a MediaHelper lookup
     * when the Song's value is null; genre and year from the tag.
     */
    private void showTrackInfo(List<Song> songs, Context context, int pos) {
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault)).create();
        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout l1 = new LinearLayout(context);
        scrollView.addView(l1);
        l1.setOrientation(LinearLayout.VERTICAL);

        TextView titl = new TextView(context);
        titl.setText(R.string.title);
        titl.setTextColor(Color.WHITE);
        titl.setPadding(60, 60, 30, 0);
        l1.addView(titl);
        TextView _title = new TextView(context);
        _title.setText("na");
        _title.setTextColor(Color.WHITE);
        _title.setPadding(60, 30, 60, 0);
        l1.addView(_title);

        TextView albu = new TextView(context);
        albu.setText(R.string.album);
        albu.setTextColor(Color.WHITE);
        albu.setPadding(60, 60, 30, 0);
        l1.addView(albu);
        TextView _album = new TextView(context);
        _album.setText("na");
        _album.setTextColor(Color.WHITE);
        _album.setPadding(60, 30, 60, 0);
        l1.addView(_album);

        TextView art = new TextView(context);
        art.setText(R.string.artist);
        art.setTextColor(Color.WHITE);
        art.setPadding(60, 60, 30, 0);
        l1.addView(art);
        TextView _artist = new TextView(context);
        _artist.setText("na");
        _artist.setTextColor(Color.WHITE);
        _artist.setPadding(60, 30, 60, 0);
        l1.addView(_artist);

        TextView gnr = new TextView(context);

        gnr.setText(R.string.genre);
        gnr.setTextColor(Color.WHITE);
        gnr.setPadding(60, 60, 30, 0);
        l1.addView(gnr);

        TextView _genre = new TextView(context);
        _genre.setText("na");
        _genre.setTextColor(Color.WHITE);
        _genre.setPadding(60, 30, 60, 0);
        l1.addView(_genre);

        TextView ye = new TextView(context);
        ye.setText(R.string.year);
        ye.setTextColor(Color.WHITE);
        ye.setPadding(60, 60, 30, 0);
        l1.addView(ye);

        TextView _year = new TextView(context);
        _year.setText("na");
        _year.setTextColor(Color.WHITE);
        _year.setPadding(60, 30, 60, 0);
        l1.addView(_year);

        TextView bitr = new TextView(context);
        bitr.setText(R.string.bitrate);
        bitr.setTextColor(Color.WHITE);
        bitr.setPadding(60, 60, 30, 0);
        l1.addView(bitr);

        TextView _bitr = new TextView(context);
        _bitr.setText("na");
        _bitr.setTextColor(Color.WHITE);
        _bitr.setPadding(60, 30, 60, 0);
        l1.addView(_bitr);


        TextView ff = new TextView(context);
        ff.setText(R.string.file_format);
        ff.setTextColor(Color.WHITE);
        ff.setPadding(60, 60, 30, 0);
        l1.addView(ff);

        TextView _ff = new TextView(context);
        _ff.setText("na");
        _ff.setTextColor(Color.WHITE);
        _ff.setPadding(60, 30, 60, 0);
        l1.addView(_ff);


        TextView dur = new TextView(context);
        dur.setText(R.string.duration);
        dur.setTextColor(Color.WHITE);
        dur.setPadding(60, 60, 30, 0);
        l1.addView(dur);

        TextView _dur = new TextView(context);
        _dur.setText("na");
        _dur.setTextColor(Color.WHITE);
        _dur.setPadding(60, 30, 60, 80);
        l1.addView(_dur);

        _title.setTextSize(12);
        titl.setTextSize(15);
        _album.setTextSize(12);
        _artist.setTextSize(12);
        art.setTextSize(15);
        gnr.setTextSize(15);
        albu.setTextSize(15);
        _genre.setTextSize(12);
        ye.setTextSize(15);
        _year.setTextSize(12);
        bitr.setTextSize(15);
        _bitr.setTextSize(12);
        ff.setTextSize(15);
        _ff.setTextSize(12);
        dur.setTextSize(15);
        _dur.setTextSize(12);
        Song s_song = songs.get(pos);
        long song_id = s_song.getId();
        AudioFile file = null;
        Tag tag = null;
        try {
            file = AudioFileIO.read(new File(s_song.getPath()));
        } catch (IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException | CannotReadException e) {
            e.printStackTrace();
        }
        // A header is read only from a file jaudiotagger could open; otherwise bitrate and format
        // stay "na".
        if (file != null) {
            tag = file.getTag();
            AudioHeader header = file.getAudioHeader();
            if (header != null) {
                _bitr.setText(file.getAudioHeader().getBitRate());
                _ff.setText(file.getAudioHeader().getFormat());
            }
        }

        _title.setText(s_song.getTitle() == null ? MediaHelper.getSongTitle(song_id, getActivity()) : s_song.getTitle());
        _artist.setText(s_song.getArtist() == null ? MediaHelper.getArtistName(song_id, getActivity()) : s_song.getArtist());
        _album.setText(s_song.getAlbum() == null ? MediaHelper.getAlbumName(song_id, getActivity()) : s_song.getAlbum());
        if (tag != null && !tag.getFirst(FieldKey.GENRE).isEmpty())
            _genre.setText(tag.getFirst(FieldKey.GENRE));

        // The tag year is cut to at most four characters, e.g. "2004-03-01" gives "2004" and "99"
        // stays "99"; an empty tag year keeps "na". Without a tag, or with a null year, the year
        // comes from MediaStore instead.
        if (tag != null && tag.getFirst(FieldKey.YEAR) != null) {
            if (!tag.getFirst(FieldKey.YEAR).isEmpty()) {
                _year.setText(tag.getFirst(FieldKey.YEAR).substring(0, Math.min(4, tag.getFirst(FieldKey.YEAR).length())));
            }
        } else {
            _year.setText(MediaHelper.getYear(song_id, getActivity()));
        }
        // The duration from MediaHelper is turned into a string and formatted by
        // formatDurationMillis.
        _dur.setText(MediaHelper.formatDurationMillis(MediaHelper.getDuration(song_id, getActivity()) + ""));

        dialog.setCancelable(true);
        dialog.setTitle(songs.get(pos).getTitle());
        dialog.setView(scrollView);
        dialog.show();
    }


    /**
     * Lists every MediaStore playlist by name, sorted, under a create-playlist row at index 0, and
     * adds the song at pos to the chosen one. Each row's view tag is its index k, which is also
     * its index in playlists, so a tap maps back to a name and from there to an id through
     * playlistIds.
     */
    private void showAddToPlaylistDialog(final int pos) throws IOException, ClassNotFoundException {
        final ArrayList<String> playlists = new ArrayList<String>();
        ContentResolver contentResolver = getActivity().getContentResolver();
        Cursor cursor;
        final Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        cursor = contentResolver.query(uri, new String[]{"*"},
                null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String name = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Playlists.NAME));
                playlists.add(name);
                playlistIds.put(cursor.getLong(cursor.getColumnIndex("_id")), name);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        // Names are sorted before the create row is inserted, so the create row stays first.
        Collections.sort(playlists);
        playlists.add(0, getResources().getString(R.string.create_playlist));
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault)).create();
        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout l1 = new LinearLayout(activity);
        scrollView.addView(l1);
        l1.setOrientation(LinearLayout.VERTICAL);
        int k = 0;
        for (final String play : playlists) {
            final int top, bottom;
            // Extra top padding on the first row and extra bottom padding on the last; a
            // single-row list takes the first branch only.
            if (k == 0) {
                top = 60;
                bottom = 30;
            } else if (k == playlists.size() - 1) {
                bottom = 60;
                top = 30;
            } else {
                top = 30;
                bottom = 30;
            }
            TextView altP = new TextView(activity);
            altP.setText(play);
            altP.setTextColor(Color.WHITE);
            altP.setPadding(60, top, 60, bottom);
            l1.addView(altP);
            altP.setTag(k);
            altP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setTag(k) boxes k as an Integer, so equals(0) is true only for the create
                    // row.
                    if (v.getTag().equals(0)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault));
                        final EditText text = new EditText(getActivity());
                        text.setTextColor(Color.WHITE);
                        MediaHelper.setCursorColor(text, Color.WHITE);
                        builder.setMessage(R.string.enter_playlist_name);
                        builder.setTitle(R.string.enter_playlist_name);
                        builder.setView(text);
                        builder.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String str = text.getText().toString();
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Audio.Playlists.NAME, str);
                                // DATE_ADDED and DATE_MODIFIED are stored in seconds, hence the
                                // division of the millisecond clock by 1000.
                                values.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
                                values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                                contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                                // Re-queried sorted by _ID; the new id is then put into
                                // playlistIds and the song is added under it.
                                Cursor cursor = contentResolver.query(uri, new String[]{"*"},
                                        null, null, MediaStore.Audio.Playlists._ID);
                                if (cursor != null) {
                                    // The new playlist is the last row by id, as ids only grow.
                                    cursor.moveToLast();
                                    String name = cursor.getString(cursor
                                            .getColumnIndex(MediaStore.Audio.Playlists.NAME));
                                    playlistIds.put(cursor.getLong(cursor.getColumnIndex("_id")), name);
                                    MediaHelper.addToPlaylist(getActivity().getContentResolver(),
                                            (int) songs.get(pos).getId(),
                                            cursor.getLong(cursor.getColumnIndex("_id")));
                                    Snackbar.make(rootView.findViewById(R.id.layout), R.string.added_to_playlist, Snackbar.LENGTH_SHORT).show();
                                    cursor.close();
                                }
                            }
                        });
                        builder.show();
                    } else {
                        try {
                            long playlistId = 0;
                            // The name is looked up in playlistIds; a name not found there gives
                            // id 0, which is still passed on to addToPlaylist.
                            playlistId = getPlaylistIdByName(playlists.get((int) v.getTag()));
                            MediaHelper.addToPlaylist(getActivity().getContentResolver(),
                                    (int) songs.get(pos).getId(), playlistId);
                            Snackbar.make(rootView.findViewById(R.id.layout), R.string.added_to_playlist, Snackbar.LENGTH_SHORT).show();
                        } catch (IOException | ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    dialog.dismiss();
                }
            });

            k++;
        }
        dialog.setTitle(R.string.select_playlist);
        dialog.setView(scrollView);
        dialog.show();
    }

    /**
     * The Activity overload of onAttach; it stores the activity and the listener that everything
     * from onCreate on relies on.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FragmentActivity) activity;
        this.callback = (SongListFragment.OnSongsChangedListener) activity;

    }

    /**
     * Scans playlistIds for the first entry whose name equals name exactly and returns its id, or
     * 0 when none does. With two playlists of the same name, the one returned depends on HashMap
     * iteration order. The declared exceptions make callers catch them.
     */
    public long getPlaylistIdByName(String name) throws IOException, ClassNotFoundException {
        long id = 0;
        for (Map.Entry<Long, String> entry : playlistIds.entrySet()) {
            if (entry.getValue().equals(name)) {
                id = entry.getKey();
                break;
            }
        }
        return id;
    }

    /**
     * The settings item is consumed here with no action; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Fills playlistNames and playlistIds from every MediaStore playlist row, skipping rows with a
     * null name, then sorts the names and puts the create-playlist label first.
     */
    private void loadPlaylists() {
        resolver = getActivity().getContentResolver();
        Cursor cursor = resolver.query(playlistUri, new String[]{"*"},
                null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String name = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Playlists.NAME));
                if (name != null) {
                    playlistNames.add(name);
                    playlistIds.put(cursor.getLong(cursor.getColumnIndex("_id")), name);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        Collections.sort(playlistNames);
        playlistNames.add(0, getResources().getString(R.string.create_playlist));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Only defers to Fragment; the Activity overload above does the setup.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Same flow as showAddToPlaylistDialog, but adds every song in selectedSongs to the chosen
     * playlist. Creating a new playlist also adds its name and id to the parent
     * PlaylistsFragment's adapter and map, so the direct parent must be a PlaylistsFragment or the
     * cast throws.
     */
    private void showAddSongsToPlaylistDialog(final List<Song> selectedSongs) throws IOException, ClassNotFoundException {
        final ArrayList<String> playlists = new ArrayList<String>();
        ContentResolver contentResolver = getActivity().getContentResolver();
        Cursor cursor;
        final Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        cursor = contentResolver.query(uri, new String[]{"*"},
                null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String name = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Playlists.NAME));
                playlists.add(name);
                playlistIds.put(cursor.getLong(cursor.getColumnIndex("_id")), name);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        Collections.sort(playlists);
        playlists.add(0, getResources().getString(R.string.create_playlist));
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault)).create();
        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout l1 = new LinearLayout(activity);
        scrollView.addView(l1);
        l1.setOrientation(LinearLayout.VERTICAL);
        int k = 0;
        for (final String play : playlists) {
            final int top, bottom;
            if (k == 0) {
                top = 60;
                bottom = 30;
            } else if (k == playlists.size() - 1) {
                bottom = 60;
                top = 30;
            } else {
                top = 30;
                bottom = 30;
            }
            TextView altP = new TextView(activity);
            altP.setText(play);
            altP.setTextColor(Color.WHITE);
            altP.setPadding(60, top, 60, bottom);
            l1.addView(altP);
            altP.setTag(k);
            altP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag().equals(0)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault));
                        final EditText text = new EditText(getActivity());
                        MediaHelper.setCursorColor(text, Color.WHITE);
                        text.setTextColor(Color.WHITE);
                        builder.setMessage(R.string.enter_playlist_name);
                        builder.setTitle(R.string.enter_playlist_name);
                        builder.setView(text);
                        builder.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String str = text.getText().toString();
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Audio.Playlists.NAME, str);
                                values.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
                                values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                                contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                                Cursor cursor = contentResolver.query(uri, new String[]{"*"},
                                        null, null, MediaStore.Audio.Playlists._ID);
                                // The new playlist's id is read from the last row by id after the
                                // insert, as ids only grow.
                                if (cursor != null && cursor.moveToLast()) {
                                    String name = cursor.getString(cursor
                                            .getColumnIndex(MediaStore.Audio.Playlists.NAME));
                                    // Each selected song is added under the new playlist's id; the
                                    // map put repeats the same id and name on each pass.
                                    for (Song song : selectedSongs) {
                                        playlistIds.put(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)), name);
                                        MediaHelper.addToPlaylist(getActivity().getContentResolver(),
                                                (int) song.getId(),
                                                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)));
                                    }
                                    PlaylistsFragment playlistFrag = (PlaylistsFragment) PlaylistFragment.this.getParentFragment();
                                    playlistFrag.adapter.add(str);
                                    playlistFrag.playlistIds.put(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)), name);
                                    playlistFrag.adapter.notifyDataSetChanged();
                                    Snackbar.make(rootView.findViewById(R.id.layout), R.string.added_to_playlist, Snackbar.LENGTH_SHORT).show();
                                    cursor.close();
                                }
                            }
                        });
                        builder.show();
                    } else {
                        try {
                            long playlistId = 0;
                            // An existing playlist gets every selected song in list order; a name
                            // missing from playlistIds gives id 0.
                            playlistId = getPlaylistIdByName(playlists.get((int) v.getTag()));
                            for (Song song : selectedSongs) {
                                MediaHelper.addToPlaylist(getActivity().getContentResolver(),
                                        (int) song.getId(), playlistId);
                            }
                            Snackbar.make(rootView.findViewById(R.id.layout), R.string.added_to_playlist, Snackbar.LENGTH_SHORT).show();
                        } catch (IOException | ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    dialog.dismiss();
                }
            });

            k++;
        }
        dialog.setTitle(R.string.select_playlist);
        dialog.setView(scrollView);
        dialog.show();
    }

    /**
     * Saves the ids of listOfSongs, placeholder included, as a JSON array such as [0,12,7] under
     * the playlist id in playlist_sort, then sets the playlist's SORT_PREF key to user_sort. Both
     * stores are keyed by the id argument string, e.g. "42" and "42_sort".
     */
    public void savePlaylistOrder(List<Song> listOfSongs) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("playlist_sort", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        List<Long> ids = new ArrayList<>();
        for (Song song : listOfSongs) {
            ids.add(song.getId());
        }
        Gson gson = new Gson();
        String json = gson.toJson(ids);
        editor.putString("" + getArguments().getString("id"), json).apply();
        editor.apply();
        prefs.edit().putString(getArguments().getString("id") + "_sort", "user_sort").apply();
    }

    /**
     * Rebuilds songs in the saved id order: each saved id takes the first remaining song with that
     * id, ids no longer in the playlist are skipped, and songs the saved list lacks are appended
     * in their current order. Example: saved [0,7,3] and songs [0,3,7,9] give [0,7,3,9]. An empty
     * or missing entry leaves songs as it is.
     */
    private void restoreSortOrder() {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("playlist_sort", Context.MODE_PRIVATE);
        String ids = sharedPreferences.getString(getArguments().getString("id"), "");
        if (!ids.isEmpty()) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<Long>>() {
            }.getType();
            // Gson reads the array back into Long values, matching the long ids written by
            // savePlaylistOrder.
            List<Long> sorted = gson.fromJson(ids, type);
            List<Song> unsortedSongs = new ArrayList<>(songs);
            songs = new ArrayList<>();
            for (long id : sorted) {
                for (Song song : unsortedSongs) {
                    if (song.getId() == id) {
                        songs.add(song);
                        unsortedSongs.remove(song);
                        break;
                    }
                }
            }
            if (unsortedSongs.size() > 0) {
                songs.addAll(unsortedSongs);
            }
        }

    }

    /**
     * Carries the smart-search filters from onCreateView into SearchTask; yearStart and yearEnd
     * are inclusive bounds.
     */
    private static class SearchCriteria {
        String artist;
        String album;
        String genre;
        String tag;
        int yearEnd;
        int yearStart;

        SearchCriteria(String artist, String album, String genre, int yearStart, int yearEnd, String tag) {
            this.artist = artist;
            this.album = album;
            this.genre = genre;
            this.yearEnd = yearEnd;
            this.yearStart = yearStart;
            this.tag = tag;
        }
    }

    /**
     * onPreExecute shows a spinner on the main thread, doInBackground runs filterSongs through
     * runSearch on a worker thread, and onPostExecute hands the result to showSearchResults back
     * on the main thread. The progress type is Void and no progress is published.
     */
    private class SearchTask extends AsyncTask<SearchCriteria, Void, String> {
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(SearchCriteria... params) {
            return (runSearch(params));
        }

        @Override
        protected void onPostExecute(String result) {
            showSearchResults(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            ignoreProgress(values);
        }

        /**
         * Reads only the first criteria object and returns the fixed string "Executed".
         */
        protected String runSearch(SearchCriteria... param) {
            filterSongs(param[0].artist, param[0].album, param[0].genre, param[0].yearStart,
                    param[0].yearEnd, param[0].tag);
            return ("Executed");
        }

        void ignoreProgress(Void... values) {
        }

        /**
         * Runs on the main thread after filterSongs. The matches are appended to songs, reversed,
         * and given a header row (id -100001) at 0 and the blank placeholder at 1, the layout the
         * tap handlers rely on. Example: matches A, B, C become header, blank, C, B, A. No matches
         * shows a toast and leaves songs empty.
         */
        protected void showSearchResults(String result) {
            progressDialog.dismiss();
            songs.addAll(matches);

            if (!songs.isEmpty()) {
                Collections.reverse(songs);
                songs.add(0, new Song(-100001));
                songs.add(1, new Song(0, 0, "   ", null, null, null, null, null, 0, null));
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.no_matches) + " :(", Toast.LENGTH_SHORT).show();
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            // Built and shown before the search starts; showSearchResults dismisses it.
            progressDialog = new ProgressDialog(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault));
            progressDialog.setMessage(activity.getResources().getString(R.string.searching));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }
}
