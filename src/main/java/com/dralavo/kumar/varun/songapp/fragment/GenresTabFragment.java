/*
 * Shows the library's genres as a list and lets the user act on the songs of one genre. A tap
 * pushes a SongListFragment for that genre onto this fragment's child back stack, over the list. A
 * long press loads the genre's songs through MediaHelper into selectedSongs and opens a menu of
 * actions: play, play next, queue, add to playlist, retag the genre, delete and share. The actions
 * reach the music service through the host activity cast to ServiceProvider in onAttach, and reach
 * playlists and media rows through the MediaStore content resolver. playlistNames caches playlist
 * ids and names; showPlaylistDialog fills it and getPlaylistIdByName reads it.
 */
package com.dralavo.kumar.varun.songapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavo.kumar.varun.songapp.MyApplication;
import com.dralavo.kumar.varun.songapp.activity.ServiceProvider;
import com.dralavo.kumar.varun.songapp.adapters.SongListAdapter;
import com.dralavo.kumar.varun.songapp.media.MediaHelper;
import com.dralavo.kumar.varun.songapp.model.Song;
import com.dralavo.kumar.varun.songapp.theme.MusicLibrary;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.wave.music.player.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * onAttach runs before onCreateView, so mainActivity and activity are set before any menu is
 * built; the menus depend on both.
 */
public class GenresTabFragment extends Fragment {

    /**
     * Adapter over songs; the delete action calls removeSong on it with the long-pressed position.
     */
    public SongListAdapter songAdapter;
    ListView listView;
    View rootView;
    /**
     * Playlist id to name, filled from the MediaStore query in showPlaylistDialog and by playlist
     * creation; entries are only added or overwritten here.
     */
    Map<Long, String> playlistNames = new HashMap<>();
    /**
     * Each entry stands for one genre: its id is passed to MediaHelper.getSongsByGenre and to
     * SongListFragment, and its getGenre text is used as the title and the name.
     */
    private List<Song> songs;
    /**
     * Host activity as a ServiceProvider, used to read and change the music service's playlist and
     * index.
     */
    private ServiceProvider mainActivity;
    /**
     * Activity passed to onAttach, used as the context for the menu rows and for string lookups.
     */
    private FragmentActivity activity;
    /**
     * Songs of the last long-pressed genre; renameSong reads this field rather than a parameter,
     * so a long press must set it before Edit is chosen.
     */
    private List<Song> selectedSongs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getChildFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // The first push reports before any child is active, while the list is still null.
                        if (getChildFragmentManager().getFragments() == null) return;
                        // Slot 0 holds the SongListFragment pushed by an item tap; when that slot
                        // is null the genre list is showing again, so the parent MainFragment's
                        // pager is allowed to swipe between tabs.
                        if ((SongListFragment) getChildFragmentManager().getFragments().get(0) == null)
                            ((MainFragment) getParentFragment()).viewPager.setPagingEnabled(true);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen view named by this class's simple name each time the fragment resumes;
        // nothing is sent if the application returns no tracker.
        Tracker tracker = ((MyApplication) getActivity().getApplication()).getTracker();
        if (tracker != null) {
            tracker.setScreenName(this.getClass().getSimpleName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_genres_tab,
                container, false);
        // The view, the list and the adapter are rebuilt each time onCreateView runs, so the genre
        // list is read again from MusicLibrary whenever the view is recreated.
        listView = (ListView) rootView.findViewById(R.id.activity_stickylistheaders_listview);
        listView.setFitsSystemWindows(true);
        listView.setBackgroundColor(getResources().getColor(R.color.appColor));
        songs = new ArrayList<Song>();
        // Positions reported by the list view's listeners are used directly as indexes into this
        // list, so the adapter must show it in the same order.
        songs = MusicLibrary.getInstance(getActivity()).getGenres();
        songAdapter = new SongListAdapter(getActivity(), songs);
        listView.setAdapter(songAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // The genre id travels under the key "artist" and the name under "name", both as
                // text; genre id 7 named Rock gives "7" and "Rock", and a null genre name gives
                // the string "null".
                Bundle bundle = new Bundle();
                bundle.putString("source", "genres_tab");
                bundle.putString("artist", songs.get(position).getId() + "");
                bundle.putString("name", songs.get(position).getGenre() + "");

                // add rather than replace keeps the genre list under the new fragment in
                // genre_layout; addToBackStack lets Back pop it, which fires the listener
                // registered in onCreate.
                final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                final SongListFragment songListFragment = new SongListFragment();
                songListFragment.setArguments(bundle);
                fragmentTransaction.add(R.id.genre_layout, songListFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();


            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position,
                                           long id) {
                // Returning true consumes the long press, so no item click follows it.
                selectedSongs = MediaHelper.getSongsByGenre(getActivity(), songs.get(position).getId() + "");
                showSongMenu(position, selectedSongs);
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every child fragment receives the result, but only while something is on the child back
        // stack; this fragment handles no result itself.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Builds a dialog from a scroll view of seven clickable TextViews; position selects the title
     * and the row that delete removes, and ids is the genre's song list that each action applies
     * to.
     */
    private void showSongMenu(final int position, final List<Song> ids) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_DeviceDefault));
        final AlertDialog alertDialog = builder.create();


        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout layout = new LinearLayout(activity);
        scrollView.addView(layout);
        layout.setOrientation(LinearLayout.VERTICAL);


        TextView textview = new TextView(activity);
        textview.setText(R.string.play);
        textview.setTextColor(Color.WHITE);
        // Inner rows use 30 px vertical padding; the first row gets 60 on top and the last row 80
        // at the bottom to frame the list.
        textview.setPadding(60, 60, 60, 30);


        layout.addView(textview);

        TextView playNextText = new TextView(activity);
        playNextText.setText(R.string.play_next);
        playNextText.setTextColor(Color.WHITE);
        playNextText.setPadding(60, 30, 60, 30);
        layout.addView(playNextText);


        TextView queueText = new TextView(activity);
        queueText.setText(R.string.add_to_queue);
        queueText.setTextColor(Color.WHITE);
        queueText.setPadding(60, 30, 60, 30);
        layout.addView(queueText);

        TextView playlistText = new TextView(activity);
        playlistText.setText(R.string.add_to_playlist);
        playlistText.setTextColor(Color.WHITE);
        playlistText.setPadding(60, 30, 60, 30);
        layout.addView(playlistText);

        TextView editText = new TextView(activity);
        editText.setText(R.string.edit);
        editText.setTextColor(Color.WHITE);
        editText.setPadding(60, 30, 60, 30);
        layout.addView(editText);

        TextView deleteText = new TextView(activity);
        deleteText.setText(R.string.delete_permanently);
        deleteText.setTextColor(Color.WHITE);
        deleteText.setPadding(60, 30, 60, 30);
        layout.addView(deleteText);

        TextView shareText = new TextView(activity);
        shareText.setText(R.string.share);
        shareText.setTextColor(Color.WHITE);
        shareText.setPadding(60, 30, 60, 80);
        layout.addView(shareText);

        // setTextSize with a bare number is in scaled pixels, so all seven rows are 15 sp.
        playNextText.setTextSize(15);
        playlistText.setTextSize(15);
        editText.setTextSize(15);
        textview.setTextSize(15);
        deleteText.setTextSize(15);
        queueText.setTextSize(15);
        shareText.setTextSize(15);

        alertDialog.setCancelable(true);

        alertDialog.setTitle(songs.get(position).getGenre());

        alertDialog.setView(scrollView);

        playNextText.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View arg0) {

                // Play next inserts the whole genre right after the current index; with index 3
                // and four genre songs they take positions 4 to 7 and the old entries from 4 on
                // shift up by four. With no queue, nothing is added and only the empty-queue
                // message shows.
                if (mainActivity.getMusicService().playlist != null && mainActivity.getMusicService().playlist
                        .size() > 0) {
                    mainActivity.getMusicService().playlist.addAll(
                            mainActivity.getMusicService().index + 1, ids);

                    Snackbar
                            .make(rootView.findViewById(R.id.genre_layout), R.string.playing_next, Snackbar.LENGTH_SHORT).show();
                } else {

                    Snackbar
                            .make(rootView.findViewById(R.id.genre_layout), R.string.queue_empty, Snackbar.LENGTH_SHORT).show();
                }
                alertDialog.dismiss();
            }
        });

        queueText.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View arg0) {

                if (mainActivity.getMusicService().playlist != null && mainActivity.getMusicService().playlist
                        .size() > 0) {
                    // Add to queue appends the genre's songs after the last entry, but also only
                    // when a non-empty queue already exists.
                    mainActivity.getMusicService().playlist.addAll(ids);
                    Snackbar
                            .make(rootView.findViewById(R.id.genre_layout), R.string.added_to_queue, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(rootView.findViewById(R.id.genre_layout), R.string.queue_empty, Snackbar.LENGTH_SHORT).show();
                }
                alertDialog.dismiss();
            }
        });


        playlistText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The playlist chooser is a separate dialog, so it stays open after this menu is
                // dismissed.
                showPlaylistDialog(position, ids);
                alertDialog.dismiss();
            }
        });

        textview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Play replaces the service's playlist with the genre's songs and starts at index
                // 0; the show_panel broadcast carries that position as the string "0".
                mainActivity.getMusicService().setPlaylist(ids);
                mainActivity.getMusicService().setIndex(0);
                Intent intent = new Intent("show_panel");
                intent.putExtra("pos", "0");
                getActivity().sendBroadcast(intent);

                alertDialog.dismiss();

            }
        });

        editText.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View arg0) {

                // Edit changes the genre tag of every song in selectedSongs to the entered name.
                renameSong(position);
                alertDialog.dismiss();
            }
        });

        shareText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (Song file : ids) {
                    uris.add(Uri.fromFile(new File(
                            file.getPath())));
                }
                intent.setType("*/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(intent, activity.getString(R.string.share_audio_via)));

                alertDialog.dismiss();
            }
        });

        deleteText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Delete first asks for confirmation in its own dialog; the menu closes at once
                // while the confirmation stays open.
                try {

                    DialogInterface.OnClickListener listener = new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:

                                    // For each song, its MediaStore audio row is deleted by id, a
                                    // media scan is requested for its path, and then the file
                                    // itself is deleted, with one toast per song and a library
                                    // reload after each.
                                    for (Song cursorId : ids) {

                                        final String uri = cursorId.getPath();

                                        final Uri uri2 = ContentUris.
                                                withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursorId.getId());
                                        getActivity().getApplicationContext().getContentResolver().delete(uri2, null, null);
                                        getActivity().getApplicationContext().
                                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                        Uri.fromFile(new File(cursorId.getPath()))));
                                        // The path is split at its last slash into a parent that
                                        // keeps the slash and a child that starts with it;
                                        // "/music/a.mp3" gives "/music/" and "/a.mp3", which File
                                        // joins back to the song's path.
                                        File file = new File(
                                                uri.substring(
                                                        0,
                                                        uri.lastIndexOf("/") + 1),
                                                uri.substring(uri
                                                        .lastIndexOf("/"), uri
                                                        .length()));
                                        if (file.delete()) {

                                            Toast.makeText(
                                                    getActivity(),
                                                    R.string.deleted_successfully, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getActivity(), R.string.err, Toast.LENGTH_SHORT).show();
                                        }


                                        MusicLibrary.getInstance(getActivity()).loadSongs();
                                    }
                                    // The genre row is removed once, after all songs are
                                    // processed, whatever each file deletion returned.
                                    songAdapter.removeSong(position);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    };


                    new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                            android.R.style.Theme_DeviceDefault)).
                            setMessage(R.string.delete_warning).setPositiveButton(R.string.yes, listener)
                            .setNegativeButton(R.string.cancel, listener).show();
                } catch (Exception e) {
                    // Exceptions while building the confirmation dialog are only printed, and the
                    // menu is dismissed anyway.
                    e.printStackTrace();
                }
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }


    /**
     * The dialog starts with the current genre name; confirming retags every song of the
     * long-pressed genre with the entered text.
     */
    private void renameSong(final int position) {
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_DeviceDefault));
        final EditText input = new EditText(getActivity());
        input.setText(songs.get(position).getGenre());

        input.setTextColor(Color.WHITE);
        MediaHelper.setCursorColor(input, Color.WHITE);

        alert.setMessage(R.string.enter_new_name);
        alert.setTitle(R.string.enter_new_name);
        alert.setView(input);
        alert.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // The array is sized to selectedSongs and filled in the same pass that rewrites
                // the tags, so i ends equal to its length.
                String[] selectedPaths = new String[selectedSongs.size()];
                String newName = input.getText().toString();

                int i = 0;
                MediaHelper.getGenreId(getActivity(), songs.get(position).getGenre());
                for (Song song : selectedSongs) {

                    // Tag values go in the order title, artist, album, new genre, and then the
                    // literal "Choose Image" as the fifth entry.
                    List<String> metaData = new ArrayList<String>();
                    metaData.add(song.getTitle());
                    metaData.add(song.getArtist());
                    metaData.add(song.getAlbum());
                    metaData.add(newName);
                    metaData.add("Choose Image");

                    MediaHelper.updateTags(getActivity(), song.getPath(), song.getId(), metaData);

                    selectedPaths[i++] = song.getPath();

                }

                // After the scan request, a handler waits 1000 ms, then reloads and regroups the
                // shared library and tells the parent MainFragment's pager adapter to rebuild its
                // tabs.
                MediaHelper.scanMediaFiles(activity, selectedPaths);

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        MusicLibrary musicLibrary = MusicLibrary.getInstance(activity);
                        musicLibrary.loadSongs();
                        musicLibrary.groupByArtist();
                        ((MainFragment) getParentFragment()).pagerAdapter.notifyDataSetChanged();
                    }
                }, 1000);

            }
        });

        alert.show();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException unless the host implements ServiceProvider and is a
        // FragmentActivity.
        mainActivity = (ServiceProvider) getActivity();
        this.activity = (FragmentActivity) activity;
    }


    // Returns 0 when no playlist with this name is known
    public long getPlaylistIdByName(String playlistName) {

        // Linear search by value; if two playlists share a name, the one the HashMap yields first
        // wins.
        for (Map.Entry<Long, String> entry : playlistNames.entrySet()) {
            if (entry.getValue().equals(playlistName)) {
                return entry.getKey();
            }
        }
        return 0;
    }


    /**
     * Reads all playlists from MediaStore, records each id and name in playlistNames, sorts the
     * names and puts the create entry first. Each row is tagged with its index in playlists, so a
     * tap maps back through the name to an id.
     */
    private void showPlaylistDialog(final int position, final List<Song> selected) {
        final ArrayList<String> playlists = new ArrayList<String>();
        final ContentResolver resolver = getActivity().getContentResolver();
        final Uri playlistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        // The "*" projection asks for all columns; the cursor is closed once the rows are read.
        Cursor playlistCursor = resolver.query(playlistUri, new String[]{"*"}, null, null, null);
        if (playlistCursor != null && playlistCursor.getCount() > 0) {
            playlistCursor.moveToFirst();
            do {
                String playlistName = playlistCursor.getString(playlistCursor.getColumnIndex(MediaStore
                        .Audio
                        .Playlists.NAME));

                playlists.add(playlistName);
                playlistNames.put(
                        playlistCursor.getLong(playlistCursor.getColumnIndex(MediaStore.Audio.Playlists
                                ._ID)), playlistName);

            } while (playlistCursor.moveToNext());
        }
        if (playlistCursor != null) playlistCursor.close();
        // Sorting happens before the create entry is inserted, so that entry stays at index 0.
        Collections.sort(playlists);

        playlists.add(0, activity.getString(R.string.create_playlist));


        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_DeviceDefault));
        final AlertDialog alertDialog = builder.create();


        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout layout = new LinearLayout(activity);
        scrollView.addView(layout);
        layout.setOrientation(LinearLayout.VERTICAL);

        // The first row gets 60 top and 30 bottom, the last gets 30 top and 60 bottom, and the
        // others 30 on both; when no playlists exist, the only row is index 0 and takes the
        // first-row padding.
        int padding = 30;
        int i = 0;

        for (String s : playlists) {

            int topPadding = padding;
            int bottomPadding = padding;

            if (i == 0) {
                topPadding = 60;
                bottomPadding = 30;
            } else if (i == playlists.size() - 1) {
                bottomPadding = 60;
                topPadding = 30;
            }

            TextView itemTv = new TextView(activity);
            itemTv.setText(s);
            itemTv.setTextColor(Color.WHITE);
            itemTv.setPadding(60, topPadding, 60, bottomPadding);
            layout.addView(itemTv);

            i++;
            // The tag is the row's own index, since i was already incremented; it is a boxed
            // Integer, so equals(0) and the int cast below both work on it.
            itemTv.setTag(i - 1);

            itemTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The first entry creates a new playlist
                    if (view.getTag().equals(0)) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper
                                (getActivity(), android.R.style.Theme_DeviceDefault));
                        final EditText input = new EditText(getActivity());
                        input.setTextColor(Color.WHITE);
                        MediaHelper.setCursorColor(input, Color.WHITE);
                        alert.setMessage(R.string.enter_playlist_name);
                        alert.setTitle(R.string.enter_playlist_name);
                        alert.setView(input);
                        alert.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String newName = input.getText().toString();
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Audio.Playlists.NAME, newName);
                                // MediaStore date columns hold seconds since the epoch, hence the
                                // division by 1000.
                                values.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
                                values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);

                                // The insert's returned URI is not used. The new playlist is the
                                // last row of a fresh query by id, as ids only grow.
                                resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                                // Sorting by _ID ascending makes moveToLast land on the row with
                                // the highest id.
                                Cursor newPlaylistCursor = resolver.query(playlistUri, new String[]{"*"}, null, null, MediaStore.Audio.Playlists._ID);
                                if (newPlaylistCursor != null && newPlaylistCursor.moveToLast()) {
                                    String addedPlaylist = newPlaylistCursor.getString(newPlaylistCursor
                                            .getColumnIndex(MediaStore
                                                    .Audio.Playlists.NAME));
                                    // The parent's child fragments are searched for a
                                    // PlaylistsFragment so that the first one found shows the new
                                    // playlist without reloading.
                                    List<Fragment> fragments = ((MainFragment) getParentFragment())
                                            .getChildFragmentManager()
                                            .getFragments();
                                    // The same id and name are written to playlistNames once per
                                    // song; each song id is narrowed to int for addToPlaylist.
                                    for (Song song : selected) {
                                        playlistNames.put(
                                                newPlaylistCursor.getLong(newPlaylistCursor.getColumnIndex(MediaStore
                                                        .Audio
                                                        .Playlists
                                                        ._ID)), addedPlaylist);

                                        MediaHelper.addToPlaylist(
                                                getActivity().getContentResolver(), (int) song.getId(),
                                                newPlaylistCursor.getLong(newPlaylistCursor.getColumnIndex
                                                        (MediaStore
                                                                .Audio
                                                                .Playlists
                                                                ._ID)));
                                    }
                                    for (Fragment fragment : fragments) {
                                        if (fragment instanceof PlaylistsFragment) {

                                            ((PlaylistsFragment) fragment).adapter.add(newName);

                                            ((PlaylistsFragment) fragment).playlistIds.put(
                                                    newPlaylistCursor.getLong(newPlaylistCursor
                                                            .getColumnIndex(MediaStore
                                                                    .Audio.Playlists
                                                                    ._ID)), addedPlaylist);

                                            ((PlaylistsFragment) fragment).adapter.notifyDataSetChanged();

                                            break;
                                        }
                                    }

                                    Snackbar
                                            .make(rootView.findViewById(R.id.genre_layout), R.string.added_to_playlist, Snackbar
                                                    .LENGTH_SHORT).show();

                                    newPlaylistCursor.close();
                                }
                            }
                        });

                        alert.show();
                    } else {

                        // The row's tag gives the name and playlistNames gives its id; a name not
                        // in the map yields 0, which is still passed to addToPlaylist.
                        long id = getPlaylistIdByName(playlists.get((int) view.getTag()));
                        for (Song song : selected) {
                            MediaHelper.addToPlaylist(getActivity().getContentResolver(),
                                    (int) song.getId(),
                                    id);
                        }


                        Snackbar
                                .make(rootView.findViewById(R.id.genre_layout), R.string.added_to_playlist, Snackbar
                                        .LENGTH_SHORT).show();
                    }
                    // The chooser closes after either branch; the create-playlist dialog is
                    // separate and stays open.
                    alertDialog.dismiss();
                }
            });
        }

        // The title and the scroll view are set on the already created dialog before it is shown.
        alertDialog.setTitle(R.string.select_playlist);

        alertDialog.setView(scrollView);

        alertDialog.show();

    }
}
