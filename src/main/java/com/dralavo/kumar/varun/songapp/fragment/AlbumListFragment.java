/*
 * Builds a two-column grid of albums from the device's audio media store and lets the user open
 * one album's track list or act on all its tracks at once. onCreateView loads songs for one artist
 * or for the whole library, sorts them by album name and folds runs of equal names into one
 * summary entry per album, which the grid adapter shows. A tap pushes a DetailListFragment onto
 * the child back stack. A long press fetches that album's songs into selectedSongs and opens an
 * options dialog for playing, queueing, adding to a playlist, renaming, deleting or sharing them.
 * The rename dialog reads selectedSongs, so it relies on a long press having run first, and every
 * dialog uses the activity references stored in onAttach.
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
import android.support.v7.widget.GridLayoutManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavo.kumar.varun.songapp.MyApplication;
import com.dralavo.kumar.varun.songapp.activity.ServiceProvider;
import com.dralavo.kumar.varun.songapp.adapters.AlbumAdapter;
import com.dralavo.kumar.varun.songapp.model.Song;
import com.dralavo.kumar.varun.songapp.media.MediaHelper;
import com.dralavo.kumar.varun.songapp.prefs.AppPrefs;
import com.dralavo.kumar.varun.songapp.theme.MusicLibrary;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.wave.music.player.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosted either directly by a MainFragment or by an ArtistDetailFragment; onCreate tells the two
 * apart by whether the parent has a parent of its own, and several handlers below change the
 * toolbars, tabs and paging of whichever one holds it.
 */
public class AlbumListFragment extends Fragment{


    /**
     * The attached activity, set in onAttach; the option and playlist dialogs build their views
     * and read their strings through it, so they need the fragment to be attached.
     */
    private FragmentActivity hostActivity;
    /**
     * The same activity seen as a ServiceProvider, through which the option dialog reaches the
     * music service's playlist and current index.
     */
    private ServiceProvider musicActivity;
    /**
     * allSongs holds every loaded track sorted by album name; albums holds one summary Song per
     * album and is the list the adapter shows, so a grid position indexes it directly in the click
     * handlers.
     */
    private ArrayList<Song> allSongs, albums;
    /**
     * Songs of the album last long-pressed, fetched by album name; the rename dialog writes new
     * tags to exactly this list.
     */
    private List<Song> selectedSongs;
    private View rootView;
    private AlbumAdapter albumAdapter;
    /**
     * Exactly one of libraryParent and artistParent is set in onCreate, and the code below
     * branches on which one is non-null.
     */
    private MainFragment libraryParent;
    ArtistDetailFragment artistParent;
    /**
     * Playlist id to name, filled from the media store each time the playlist dialog opens and
     * again when a playlist is created; getPlaylistId searches it by name.
     */
    Map<Long, String>playlistNames = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A parent with no parent of its own is taken as the library's MainFragment; anything
        // nested deeper is cast to ArtistDetailFragment, and a parent of another type fails that
        // cast.
        if (getParentFragment().getParentFragment() == null) {
            libraryParent = (MainFragment) getParentFragment();
        } else {
            artistParent = (ArtistDetailFragment) getParentFragment();
        }
        // Registered once per creation; it restores the host's tabs and paging after the pushed
        // album detail has been taken off the child back stack.
        getChildFragmentManager().addOnBackStackChangedListener (
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // A null first child is taken to mean the album detail list has been
                        // popped. The parent's tabs and paging are then restored.
                        // The first push reports before any child is active, while the list is still null.
                        if (getChildFragmentManager().getFragments() == null) return;
                        // Only the first child is checked, and any first child that is not a
                        // DetailListFragment would make this cast fail.
                        DetailListFragment myFragment = (DetailListFragment)getChildFragmentManager().getFragments().get(0);
                        if (myFragment == null) {
                            getChildFragmentManager().popBackStack();
                            // On the artist page, the artist's own tabs and pager come back, and
                            // the MainFragment two levels above the artist fragment has its tab
                            // strip hidden.
                            if (artistParent != null) {
                                artistParent.tabLayout.setVisibility(View.VISIBLE);
                                artistParent.viewPager.setPagingEnabled(true);
                                MainFragment ma = (MainFragment) artistParent.getParentFragment().getParentFragment();
                                // artistParent is non-null in this branch, so this test is false
                                // and the main toolbar keeps whatever visibility it had.
                                if (!(artistParent instanceof ArtistDetailFragment)) {
                                    ma.toolbar.setVisibility(View.VISIBLE);
                                }
                                ma.tabLayout.setVisibility(View.GONE);
                            } else {
                                // artistParent is null here, so the test passes and the library
                                // toolbar is always shown again together with its tabs and paging.
                                if (!(artistParent instanceof ArtistDetailFragment)) {
                                    libraryParent.toolbar.setVisibility(View.VISIBLE);
                                }
                                libraryParent.tabLayout.setVisibility(View.VISIBLE);
                                libraryParent.viewPager.setPagingEnabled(true);
                            }
                        }
                    }
                });
    }

        @Override
        public void onResume() {
            super.onResume();
            // Reports a screen view named after this class each time the fragment resumes; when
            // the application has no tracker, nothing is sent.
            Tracker mTracker = ((MyApplication) getActivity().getApplication()).getTracker();
            if (mTracker != null) {
                // Set screen name.
                mTracker.setScreenName(getClass().getSimpleName());
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_album, container, false);
            // Arguments are optional; without them, or with any source other than artist_tab, the
            // whole library is loaded.
            Bundle bundle = getArguments();

            String sourceFragment = null;
            String artistName = null;
            if (bundle != null) {
                sourceFragment = bundle.getString("source");
                artistName = bundle.getString("artist");
            }
            // Both lists are rebuilt on every view creation, so each new view reloads its data
            // from the media store.
            allSongs = new ArrayList<Song>();
            albums = new ArrayList<Song>();
        /*
        1. load all songs
        2. put the unique albums into albums arraylist
         */
            if (sourceFragment != null && sourceFragment.equalsIgnoreCase("artist_tab")) {
                loadArtistSongs(artistName);
            } else {
                loadAllSongs();
            }

            // Orders by album name with String.compareTo, so the order is case-sensitive, and
            // songs whose album is null go to the end.
            Collections.sort(allSongs, new Comparator<Song>() {
                @Override
                public int compare(Song first, Song second) {
                    if (second.getAlbum() == null)
                        return (first.getAlbum() == null)? 0: -1;
                    else
                        return (first.getAlbum() == null)? 1 : first.getAlbum().compareTo(second.getAlbum());
                }
            });

            // Folds each run of matching album names into one entry with its song count. Example:
            // sorted albums A, A, B; the first song matches itself so count is 1, the second makes
            // 2, B closes A with count 2 and restarts at 1, and the add after the loop records B
            // with 1.
            if (allSongs.size() > 0) {
                Song previousSong = allSongs.get(0);
                int count = 0;

                for (final Song currentSong : allSongs) {
                    // Names match ignoring case, and a song with a null album never matches, so it
                    // never joins the run before it.
                    if (currentSong.getAlbum() != null && currentSong.getAlbum().equalsIgnoreCase(previousSong.getAlbum())) {
                        count++;
                    } else {
                        // The summary entry copies the id, artist and album of the run's first
                        // song; both loaders put the album id in the id slot, and the song count
                        // goes in the ninth argument.
                        albums.add(new Song(previousSong.getId(), 0, null, previousSong.getArtist(), previousSong.getAlbum(),
                                null, null, null, count, null));
                        previousSong = currentSong;
                        count = 1;
                    }
                }
                // The last run has no following song to close it, so it is added here after the
                // loop.
                albums.add(new Song(previousSong.getId(), 0, null, previousSong.getArtist(), previousSong.getAlbum(),
                        null, null, null, count, null));
            }

            final FastScrollRecyclerView gridView = (FastScrollRecyclerView) rootView.findViewById(R.id.gridView1);
            gridView.setLayoutManager(new GridLayoutManager(getActivity(), 2));

            gridView.setBackgroundColor(getResources().getColor(R.color.appColor));

            // With the artist sort order, album entries are reordered by artist, case-sensitive
            // and with no-artist entries last; otherwise they stay in album-name order. Sorting
            // before the adapter is built keeps grid positions matching list indexes.
            if (AppPrefs.getInstance().getAlbumSortOrder().equals("artist")) {

                Collections.sort(albums , new Comparator<Song>() {
                    @Override
                    public int compare(Song first, Song second) {
                        if (second.getArtist() == null)
                            return (first.getArtist() == null)? 0: -1;
                        else
                            return (first.getArtist() == null)? 1 : first.getArtist().compareTo(second.getArtist());
                    }
                });
            }
            albumAdapter = new AlbumAdapter(getActivity(),  albums, sourceFragment);
            gridView.setAdapter(albumAdapter);

            albumAdapter.setClickListener(new AlbumAdapter.AlbumClickListener() {
                @Override
                public void onItemClick(int position, View v) {
                    Bundle args = new Bundle();
                    // String concatenation turns a null album into the text null; the album id
                    // also travels as a string.
                    args.putString("album", ""+albums.get(position).getAlbum());
                    args.putString("albumId", "" + albums.get(position).getId());
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    DetailListFragment frag = new DetailListFragment();
                    frag.setArguments(args);
                    // Only an ArtistDetailFragment parent has its collapsing toolbar hidden while
                    // the detail list is shown.
                    if (getParentFragment() instanceof ArtistDetailFragment) {
                        ((ArtistDetailFragment) getParentFragment()).collapsingToolbar.setVisibility(View.GONE);
                    }
                    // Added on top of the grid rather than replacing it, and put on the back stack
                    // so Back removes it and fires the listener set in onCreate.
                    transaction.add(R.id.album_container, frag);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });

            albumAdapter.setLongClickListener(new AlbumAdapter.AlbumLongClickListener() {
                @Override
                public boolean onItemLongClick(int position, View v) {
                    // Kept in the field, not only passed on, because the rename dialog later reads
                    // selectedSongs instead of taking the list as an argument.
                    selectedSongs = MediaHelper.getSongsByAlbum(getActivity(), albums.get(position).getAlbum());
                    showSongOptions(position, selectedSongs);
                    // Returning true consumes the long press so no tap follows it.
                    return true;
                }
            });
            return rootView;
        }

    /**
     * Builds the album's option menu as a column of plain TextViews inside a scrolling layout,
     * each wired to one action on the given songs; every action closes this dialog after starting
     * its own work.
     */
    private void showSongOptions(final int position, final List<Song> songs) {
        final AlertDialog.Builder scaleDialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(),
                        android.R.style.Theme_DeviceDefault));
        final AlertDialog songDialog = scaleDialogBuilder.create();
        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout linearLayout = new LinearLayout(hostActivity);
        scrollView.addView(linearLayout);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView playTextBox = new TextView(hostActivity);
        playTextBox.setText(R.string.play);
        playTextBox.setTextColor(Color.WHITE);
        // The first row gets extra top padding and the last row extra bottom padding, framing the
        // column inside the dialog.
        playTextBox.setPadding(60, 60, 60, 30);
        linearLayout.addView(playTextBox);

        final TextView playNextBox = new TextView(hostActivity);
        playNextBox.setText(R.string.play_next);
        playNextBox.setTextColor(Color.WHITE);
        playNextBox.setPadding(60, 30, 60, 30);
        linearLayout.addView(playNextBox);

        final TextView addToQueueBox = new TextView(hostActivity);
        addToQueueBox.setText(R.string.add_to_queue);
        addToQueueBox.setTextColor(Color.WHITE);
        addToQueueBox.setPadding(60, 30, 60, 30);
        linearLayout.addView(addToQueueBox);

        final TextView addToPlaylistBox = new TextView(hostActivity);
        addToPlaylistBox.setText(R.string.add_to_playlist);
        addToPlaylistBox.setTextColor(Color.WHITE);
        addToPlaylistBox.setPadding(60, 30, 60, 30);
        linearLayout.addView(addToPlaylistBox);

        final TextView editMediaTagsBox = new TextView(hostActivity);
        editMediaTagsBox.setText(R.string.edit);
        editMediaTagsBox.setTextColor(Color.WHITE);
        editMediaTagsBox.setPadding(60, 30, 60, 30);
        linearLayout.addView(editMediaTagsBox);

        final TextView deleteFileBox = new TextView(hostActivity);
        deleteFileBox.setText(R.string.delete_permanently);
        deleteFileBox.setTextColor(Color.WHITE);
        deleteFileBox.setPadding(60, 30, 60, 30);
        linearLayout.addView(deleteFileBox);

        final TextView shareMediaBox = new TextView(hostActivity);
        shareMediaBox.setText(R.string.share);
        shareMediaBox.setTextColor(Color.WHITE);
        shareMediaBox.setPadding(60, 30, 60, 80);
        linearLayout.addView(shareMediaBox);

        playNextBox.setTextSize(15);
        addToPlaylistBox.setTextSize(15);
        editMediaTagsBox.setTextSize(15);
        playTextBox.setTextSize(15);
        deleteFileBox.setTextSize(15);
        addToQueueBox.setTextSize(15);
        shareMediaBox.setTextSize(15);

        songDialog.setCancelable(true);
        // The dialog title is the album name of the pressed grid entry, looked up by position.
        songDialog.setTitle(albums.get(position).getAlbum());
        songDialog.setView(scrollView);

        playNextBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a non-empty queue takes new songs; with nothing loaded, the user is told
                // the queue is empty and nothing is added.
                if(musicActivity.getMusicService().playlist != null &&
                        musicActivity.getMusicService().playlist.size() > 0) {
                    // Inserts the whole album right after the current track. Example: index 2 in a
                    // queue of five puts the album's songs at positions 3 onward, ahead of the old
                    // tracks at 3 and 4.
                    musicActivity.getMusicService().playlist.addAll(musicActivity.getMusicService().index + 1, songs);
                    Snackbar.make(rootView.findViewById(R.id.album_layout),  R.string.playing_next, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(rootView.findViewById(R.id.album_layout),  R.string.queue_empty, Snackbar.LENGTH_SHORT).show();
                }
                songDialog.dismiss();
            }
        });
        addToQueueBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(musicActivity.getMusicService().playlist != null &&
                        musicActivity.getMusicService().playlist.size() > 0) {
                    // Appends the album to the end of the current queue, after every track already
                    // in it.
                    musicActivity.getMusicService().playlist.addAll(songs);
                    Snackbar.make(rootView.findViewById(R.id.album_layout),  R.string.added_to_queue, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(rootView.findViewById(R.id.album_layout),  R.string.queue_empty, Snackbar.LENGTH_SHORT).show();
                }
                songDialog.dismiss();
            }
        });
        addToPlaylistBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddToPlaylistDialog(songs);
                songDialog.dismiss();
            }
        });

        playTextBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the queue with the album and starts from its first song; the show_panel
                // broadcast carries that position as the string 0.
                musicActivity.getMusicService().setPlaylist(songs);
                musicActivity.getMusicService().setIndex(0);
                Intent intent = new Intent("show_panel");
                intent.putExtra("pos", "" + 0);
                getActivity().sendBroadcast(intent);
                songDialog.dismiss();
            }
        });
        editMediaTagsBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog(position);
                songDialog.dismiss();
            }
        });
        shareMediaBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares every file of the album in one send-multiple intent, with file URIs built
                // from each song's path and a wildcard type so the chooser offers any target.
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("*/*");
                ArrayList<Uri> uris = new ArrayList<>();
                for (Song s: songs) {
                    uris.add(Uri.fromFile(new File(s.getPath())));
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(intent, hostActivity.getString(R.string.share_audio_via)));
                songDialog.dismiss();
            }
        });
        // Asks for confirmation first; this options dialog closes right away, while the
        // confirmation dialog stays open on its own.
        deleteFileBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // For each song, removes its media-store row, asks the media
                                    // scanner to rescan its path, then deletes the file and toasts
                                    // the result, so an album of ten songs shows ten toasts.
                                    for (Song s: songs) {
                                        String songPath = s.getPath();
                                        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media
                                                        .EXTERNAL_CONTENT_URI, s.getId());
                                        getActivity().getApplicationContext().getContentResolver().
                                                delete(uri, null, null);
                                        getActivity().getApplicationContext().sendBroadcast(new
                                                Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(s.getPath()))));
                                        // Splits the path at its last slash, the parent keeping
                                        // the trailing slash and the child starting with it, and
                                        // File joins them back into the file to delete. Example:
                                        // /music/a.mp3 gives /music/ and /a.mp3.
                                        if (new
                                                File(songPath.substring(0,songPath.lastIndexOf("/")+1 )
                                                , songPath.substring(songPath.lastIndexOf("/"))).delete()) {
                                            Toast.makeText(getActivity(), R.string.deleted_successfully, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getActivity(), R.string.err, Toast.LENGTH_SHORT).show();
                                        }
                                        // The shared library is reloaded after every song rather
                                        // than once after the loop.
                                        MusicLibrary.getInstance(getActivity()).loadSongs();
                                    }
                                    // The grid entry is removed whatever the outcome of each file
                                    // deletion.
                                    albumAdapter.removeAlbum(position);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android
                            .R.style.Theme_DeviceDefault));
                    builder.setMessage(R.string.delete_warning)
                            .setPositiveButton(R.string.yes, dialogClickListener)
                            .setNegativeButton(R.string.cancel, dialogClickListener).show();
                } catch (Exception e_p) {
                    // Any exception while building or showing the confirmation is printed, and the
                    // options dialog still closes below.
                    e_p.printStackTrace();
                }
                songDialog.dismiss();
            }
        });

        songDialog.show();
    }

    /**
     * Renames the album: the field starts with the current name, and on confirm each song of
     * selectedSongs is retagged with the typed text. Nothing here checks that the text changed or
     * is non-empty.
     */
    private void showRenameDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android
                .R.style.Theme_DeviceDefault));
        final EditText input = new EditText(getActivity());
        input.setTextColor(Color.WHITE);
        MediaHelper.setCursorColor(input, Color.WHITE);
        input.setText(albums.get(position).getAlbum());
        builder.setMessage(R.string.enter_new_name);
        builder.setTitle(R.string.enter_new_name);
        builder.setView(input);
        builder.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // paths is sized from selectedSongs, which only the long press fills, so this
                // dialog needs that earlier long press to have set it.
                String[] paths = new String[selectedSongs.size()];
                int i = 0;
                String myTitle = input.getText().toString();
                for (Song s: selectedSongs) {
                    // The tag list keeps the song's own title and artist, puts the typed name
                    // third, and ends with an empty string and the fixed text Choose Image, in the
                    // order MediaHelper.updateTags receives them.
                    List<String>tags = new ArrayList<>();
                    tags.add(s.getTitle());
                    tags.add(s.getArtist());
                    tags.add(myTitle);
                    tags.add("");
                    tags.add("Choose Image");
                    MediaHelper.updateTags(getActivity(), s.getPath(), s.getId(), tags);
                    paths[i] = s.getPath();
                    ++i;
                }
                // All retagged paths go to the media scanner together, after every tag has been
                // written.
                MediaHelper.scanMediaFiles(hostActivity, paths);
                Handler handler = new Handler();
                // The library reload and pager refresh are posted on this thread's Handler to run
                // one second later, not within the click.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MusicLibrary library = MusicLibrary.getInstance(hostActivity);
                        // Reloads the shared library and regroups it by artist before the pager
                        // redraws from it.
                        library.loadSongs();
                        library.groupByArtist();
                        // Under an ArtistDetailFragment, the MainFragment is three parents up.
                        // Under any other parent type, no pager is refreshed.
                        if (getParentFragment() instanceof ArtistDetailFragment) {
                            MainFragment mainFragment = (MainFragment) getParentFragment().getParentFragment().
                                    getParentFragment();
                            mainFragment.pagerAdapter.notifyDataSetChanged();
                        } else if (getParentFragment() instanceof MainFragment) {
                            MainFragment mainFragment = (MainFragment) getParentFragment();
                            mainFragment.pagerAdapter.notifyDataSetChanged();
                        }

                    }
                }, 1000);
            }
        });
        builder.show();


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both fields hold the same activity under two types; an activity that is not a
        // ServiceProvider fails the cast here.
        musicActivity = (ServiceProvider) getActivity();
        hostActivity = (FragmentActivity) activity;
    }

    //Get playlist id by its playlist name
    public long getPlaylistId(String playlistName) {
        // Linear search of the id-to-name map: it returns the first id whose name equals the given
        // one, so duplicate names give whichever entry the HashMap yields first, and 0 when no
        // name matches.
        for (Map.Entry<Long, String> entry: playlistNames.entrySet()) {
            if (entry.getValue().equals(playlistName)) {
                return entry.getKey();
            }
        }
        return 0;
    }
    /**
     * Lists the device playlists, sorted by name, under a first row for creating a new one, and
     * adds the songs to the row chosen; playlists are reread from the media store on each call,
     * refreshing playlistNames.
     */
    private void showAddToPlaylistDialog(final List<Song> songs) {
        final ArrayList<String>arrayList = new ArrayList<>();
        final ContentResolver resolver = getActivity().getContentResolver();
        final Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        // Fetches every column of every playlist; the name list and the id map are filled from the
        // same rows.
        Cursor cursor = resolver.query(uri, new String[]{"*"},null,null,null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String playlistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                arrayList.add(playlistName);
                playlistNames.put(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)), playlistName);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        Collections.sort(arrayList);
        // The create row is inserted after sorting, so it always sits at index 0 and each later
        // row's index matches its position in arrayList.
        arrayList.add(0, hostActivity.getString(R.string.create_playlist));

        final AlertDialog.Builder scaleDialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(),
                        android.R.style.Theme_DeviceDefault));
        final AlertDialog playlistDialog = scaleDialogBuilder.create();
        final ScrollView scrollView = new ScrollView(getActivity());
        final LinearLayout linearLayout = new LinearLayout(hostActivity);
        scrollView.addView(linearLayout);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        int index = 0;
        for (String name: arrayList) {
            int tp, bp;
            // The first row gets 60 above, the last 60 below, and middle rows 30 each. Example
            // with three rows: 60/30, 30/30, 30/60. A single row takes the first-row case.
            if (index == 0) {
                tp = 60;
                bp = 30;
            } else if (index == arrayList.size() - 1) {
                tp = 30;
                bp = 60;
            } else {
                tp = 30;
                bp = 30;
            }
           final TextView textView = new TextView(hostActivity);
            textView.setText(name);
            textView.setTextColor(Color.WHITE);
            textView.setPadding(60, tp, 60, bp);
            linearLayout.addView(textView);
            // The row's list index becomes its tag, which the click handler uses to tell the
            // create row from existing playlists and to look up the chosen name.
            textView.setTag(index);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tag 0 opens a name prompt; the playlist is only created when that prompt is
                    // confirmed.
                    if (v.getTag().equals(0)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                new ContextThemeWrapper(getActivity(), android
                                        .R.style.Theme_DeviceDefault));
                        final EditText input = new EditText(getActivity());
                        MediaHelper.setCursorColor(input, Color.WHITE);
                        input.setTextColor(Color.WHITE);
                        builder.setMessage(R.string.enter_playlist_name);
                        builder.setTitle(R.string.enter_playlist_name);
                        builder.setView(input);
                        builder.setPositiveButton(R.string.create, new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String playlistName = input.getText().toString();
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Audio.Playlists.NAME, playlistName);
                                // Media store dates are in seconds, hence the division of the
                                // millisecond clock by 1000.
                                values.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
                                values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System
                                        .currentTimeMillis() / 1000);
                                resolver.insert(MediaStore.Audio.Playlists
                                        .EXTERNAL_CONTENT_URI, values);
                                // Sorted by id and read from the last row, which takes the highest
                                // id as the playlist just inserted.
                                Cursor c = resolver.query(uri, new String[]{"*"}, null, null, MediaStore.Audio.Playlists._ID);
                                if (c != null && c.moveToLast()) {
                                    // Name of the last playlist by id, the one just created
                                    String storedName = c.getString(c.getColumnIndex(MediaStore.Audio
                                            .Playlists.NAME));
                                    List<Fragment> list = null;
                                    for (Song s : songs) {
                                        // The new id and name are put into playlistNames on each
                                        // pass, and each song is added to the playlist by its id
                                        // cast to int.
                                        playlistNames.put(c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists._ID)), storedName);
                                        MediaHelper.addToPlaylist(getActivity().getContentResolver(),
                                                (int) s.getId(), c.getLong(c.getColumnIndex(MediaStore.Audio
                                                        .Playlists._ID)));
                                        // The MainFragment is the parent in the Albums tab, and
                                        // three parents up on the artist page.
                                        // The same list is fetched once per song.
                                        list = (libraryParent != null ? libraryParent
                                                : (MainFragment) artistParent.getParentFragment().getParentFragment())
                                                .getChildFragmentManager().getFragments();
                                    }
                                    // Finds the first PlaylistsFragment among the MainFragment's
                                    // children and adds the new name to its list and its id map,
                                    // so the playlists tab shows it without a reload.
                                    for (Fragment fragment: list) {
                                        if (fragment instanceof PlaylistsFragment) {
                                            ((PlaylistsFragment)fragment).adapter.add(playlistName);
                                            ((PlaylistsFragment)fragment).playlistIds.put(c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists._ID)), storedName);
                                            ((PlaylistsFragment)fragment).adapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                    Snackbar.make(rootView.findViewById(R.id.album_layout), R.string.added_to_playlist, Snackbar
                                            .LENGTH_SHORT).show();
                                    // The cursor is closed only when it was non-null and had a
                                    // last row.
                                    c.close();
                                }
                            }
                        });
                        builder.show();
                    } else {
                        // Any other row maps back to its name via the tag, then to an id through
                        // playlistNames; a name missing from the map yields id 0.
                        long id = getPlaylistId(arrayList.get((int) v.getTag()));
                        for (Song s: songs) {
                            MediaHelper.addToPlaylist(getActivity().getContentResolver(), (int) s.getId(), id);
                        }
                        Snackbar.make(rootView.findViewById(R.id.album_layout), R.string.added_to_playlist, Snackbar
                                .LENGTH_SHORT).show();
                    }
                    // Closes the playlist list in both branches; the name prompt, if opened, stays
                    // up.
                    playlistDialog.dismiss();
                }
            });
            index++;
        }
        playlistDialog.setTitle(R.string.select_playlist);
        playlistDialog.setView(scrollView);
        playlistDialog.show();
    }

    //Loads the given artist's songs from the media store
    public void loadArtistSongs(String artist) {
        // Only these columns are read; duration is kept here, unlike in loadAllSongs.
        String[] columns = new String[] {MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media
                .DISPLAY_NAME,MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.IS_ALARM,
                MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_RINGTONE};

        // Matches the artist name exactly through a bound argument, ordered by title.
        String where = MediaStore.Audio.Media.ARTIST + "=?";
        String whereVal[] = {artist};
        String sortOrder = MediaStore.Audio.Media.TITLE;

        Cursor c = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                where, whereVal, sortOrder);

        if(c != null) {
            if (c.moveToFirst()) {
                do {
                    final String title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    final String duration = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    final String filePath = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                    final String albumName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    final long albumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    int isAlarm = c.getColumnIndex(MediaStore.Audio.Media.IS_ALARM);
                    int isRingtone = c.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE);
                    int isNotification = c.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION);

                    // A track flagged as alarm, notification or ringtone gives a non-zero sum and
                    // is skipped, so only plain audio is listed.
                    final int isAllowed = c.getInt(isAlarm) + c.getInt(isNotification) +
                            c.getInt(isRingtone);

                    if (isAllowed == 0) {
                        // The artist is filled from the argument, not read from the cursor, and
                        // the album id goes in the id slot that the album entries later copy.
                        allSongs.add(new Song(albumId, 0, title, artist, albumName, null, duration,
                                filePath, 0, null));
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
    }

    public void loadAllSongs(){
        // A null projection returns every column, and the column indexes are looked up once before
        // the row loop.
        Cursor songCursor = getActivity().getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null, null, null, null);
        if (songCursor != null) {
            if (songCursor.moveToFirst()) {
                int titleColumn = songCursor.getColumnIndex
                        (MediaStore.Audio.Media.TITLE);
                int albumIdColumn = songCursor.getColumnIndex
                        (MediaStore.Audio.Media.ALBUM_ID);
                int artistColumn = songCursor.getColumnIndex
                        (MediaStore.Audio.Media.ARTIST);
                int albumColumn = songCursor.getColumnIndex
                        (MediaStore.Audio.Media.ALBUM);
                int pathColumn = songCursor.getColumnIndex
                        (MediaStore.Audio.Media.DATA);
                int isAlarm = songCursor.getColumnIndex
                        (MediaStore.Audio.Media.IS_ALARM);
                int isNotification = songCursor.getColumnIndex
                        (MediaStore.Audio.Media.IS_NOTIFICATION);
                int isRingtone = songCursor.getColumnIndex
                        (MediaStore.Audio.Media.IS_RINGTONE);

                do {
                    final long albumId = songCursor.getLong(albumIdColumn);
                    final String title = songCursor.getString(titleColumn);
                    final String artistName = songCursor.getString(artistColumn);
                    final String albumName = songCursor.getString(albumColumn);
                    final String currentPath = songCursor.getString(pathColumn);

                    int isAlarmed = songCursor.getInt(isAlarm);
                    int isNotified = songCursor.getInt(isNotification);
                    int isRingtoned = songCursor.getInt(isRingtone);

                    int isItAlarm = isAlarmed + isNotified + isRingtoned;

                    // Same filter as the artist loader: any alarm, notification or ringtone flag
                    // excludes the track. Duration is left null here.
                    if (isItAlarm == 0) {
                        //add to list
                        allSongs.add(new Song(albumId, 0, title, artistName, albumName, null, null, currentPath, 0, null));
                    }
                }
                while (songCursor.moveToNext());
            }
            // Closes the cursor whether or not it had any rows.
            if (songCursor != null) songCursor.close();
        }
    }
}
