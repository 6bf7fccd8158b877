/*
 * Lists artists from the shared music library in a fast-scroll list, opening a detail screen on
 * tap and an action menu on long press. A tap pushes an ArtistDetailFragment into the child
 * fragment manager. The back-stack listener registered in onCreate restores the parent
 * MainFragment's toolbar, tabs and paging when that detail is popped. A long press loads the
 * artist's songs into selectedSongs and shows a menu whose actions change the music service's
 * queue, MediaStore playlists, file tags or the files themselves. The rename action depends on
 * selectedSongs having been filled by that same long press, and the playlist picker fills
 * playlistNames, which getPlaylistId then searches.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.dralavo.kumar.varun.songapp.adapters.SongSectionAdapter;
import com.dralavo.kumar.varun.songapp.model.Song;
import com.dralavo.kumar.varun.songapp.media.MediaHelper;
import com.dralavo.kumar.varun.songapp.theme.MusicLibrary;
import com.dralavo.kumar.varun.songapp.views.DividerDecoration;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.wave.music.player.pro.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArtistFragment extends Fragment {
    FastScrollRecyclerView artistList;
    /**
     * artists holds one Song per artist row, and the adapter's positions index into it.
     * selectedSongs holds every song of the artist last long-pressed; it is set before the menu
     * opens and read again by the rename dialog.
     */
    private List<Song> artists, selectedSongs;
    /**
     * Maps playlist _id to playlist name. It is filled each time the picker queries MediaStore and
     * when a playlist is created; the shown code only adds entries.
     */
    Map<Long, String> playlistNames = new HashMap<Long, String>();
    /**
     * mainActivity and activity are both set in onAttach to the host activity. The menu handlers
     * reach the music service through mainActivity and use activity as the view context.
     */
    private ServiceProvider mainActivity;
    private View rootView;
    private MainFragment parentFragment;
    private FragmentActivity activity;
    RecyclerView.Adapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects to be nested in a MainFragment, because the listener below uses its toolbar,
        // tabLayout and viewPager.
        parentFragment = (MainFragment) getParentFragment();
        // Registered before any view exists; it fires on each push or pop in the child manager,
        // including the detail fragment pushed from a row tap.
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // A null at index 0 of the child fragments is taken to mean the detail fragment
                // was popped. Only then are the parent's toolbar, tabs and paging restored.
                // The first push reports before any child is active, while the list is still null.
                if (getChildFragmentManager().getFragments() == null) return;
                ArtistDetailFragment artistFragment = (ArtistDetailFragment) getChildFragmentManager().getFragments().get(0);
                if (artistFragment == null) {
                    getChildFragmentManager().popBackStack();
                    parentFragment.toolbar.setVisibility(View.VISIBLE);
                    parentFragment.tabLayout.setVisibility(View.VISIBLE);
                    parentFragment.viewPager.setPagingEnabled(true);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends a screen view named by the simple class name, here "ArtistFragment". Nothing is
        // sent when the application returns no tracker.
        MyApplication application = (MyApplication) getActivity().getApplication();
        Tracker tracker = application.getTracker();
        if (tracker != null) {
            tracker.setScreenName(this.getClass().getSimpleName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_artists, container, false);
        artistList = (FastScrollRecyclerView) rootView.findViewById(R.id.activity_stickylistheaders_listview);
        artistList.setFitsSystemWindows(true);
        artistList.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        artistList.setLayoutManager(layoutManager);
        artistList.setBackgroundColor(getResources().getColor(R.color.appColor));
        artistList.addItemDecoration(new DividerDecoration(getActivity(), R.drawable.divider));
        artists = new ArrayList<Song>();
        // Reuses the library's cached artist grouping and groups only when that cache is null. In
        // the cached case this list and the library share one List instance.
        artists = MusicLibrary.getInstance(getActivity()).artists;
        if (artists == null) {
            artists = MusicLibrary.getInstance(getActivity()).groupByArtist();
        }
        adapter = new SongSectionAdapter(getActivity(), artists);
        artistList.setAdapter(adapter);

        ((SongSectionAdapter) adapter).setClickListener(new SongSectionAdapter.SectionClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                Bundle bundle = new Bundle();
                // The detail fragment gets the artist name and the row's id as a string, so id 42
                // is passed as "42".
                bundle.putString("name", artists.get(position).getArtist());
                bundle.putString("id", "" + artists.get(position).getId());
                String backStateName = ArtistFragment.class.getClass().getName();
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

                ArtistDetailFragment detailFragment = new ArtistDetailFragment();
                detailFragment.setArguments(bundle);
                // Replacing inside artist_layout and adding to the back stack lets Back pop the
                // detail, which fires the listener set in onCreate.
                transaction.replace(R.id.artist_layout, detailFragment);
                transaction.addToBackStack(backStateName);
                transaction.commit();
            }
        });

        ((SongSectionAdapter) adapter).setLongClickListener(new SongSectionAdapter.SectionLongClickListener() {
            @Override
            public boolean onItemLongClick(int position, View v) {
                // Queries all songs of this artist by name and keeps them in the field, because
                // the rename dialog later iterates selectedSongs rather than a parameter.
                selectedSongs = MediaHelper.getSongsByArtist(getActivity(), artists.get(position).getArtist());
                showSongMenu(position, selectedSongs);
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the result to every child fragment, but only while an entry is on the child
        // back stack. With no entry nothing is forwarded, and super is never called.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Builds the artist's action menu as seven white TextViews in a scrolling vertical layout,
     * shown in a dialog titled with the artist's name. Every action gets the same songs list, and
     * each handler dismisses the menu after acting. The delete confirmation is a separate dialog
     * that stays up after the menu is dismissed.
     */
    private void showSongMenu(final int position, final List<Song> songs)
    {
        final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault)).create();
        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout layout = new LinearLayout(activity);
        scrollView.addView(layout);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView play = new TextView(activity);
        play.setText(R.string.play);
        play.setTextColor(Color.WHITE);
        // The first item gets 60px top padding and the last gets 80px bottom padding, framing the
        // list; the items between use 30 on both.
        play.setPadding(60, 60, 60, 30);
        layout.addView(play);

        TextView playNext = new TextView(activity);
        playNext.setText(R.string.play_next);
        playNext.setTextColor(Color.WHITE);
        playNext.setPadding(60, 30, 60, 30);
        layout.addView(playNext);

        TextView addQueue = new TextView(activity);
        addQueue.setText(R.string.add_to_queue);
        addQueue.setTextColor(Color.WHITE);
        addQueue.setPadding(60, 30, 60, 30);
        layout.addView(addQueue);

        TextView addToPlaylist = new TextView(activity);
        addToPlaylist.setText(R.string.add_to_playlist);
        addToPlaylist.setTextColor(Color.WHITE);
        addToPlaylist.setPadding(60, 30, 60, 30);
        layout.addView(addToPlaylist);

        TextView editSong = new TextView(activity);
        editSong.setText(R.string.edit);
        editSong.setTextColor(Color.WHITE);
        editSong.setPadding(60, 30, 60, 30);
        layout.addView(editSong);

        TextView deleteSong = new TextView(activity);
        deleteSong.setText(R.string.delete_permanently);
        deleteSong.setTextColor(Color.WHITE);
        deleteSong.setPadding(60, 30, 60, 30);
        layout.addView(deleteSong);

        TextView shareSong = new TextView(activity);
        shareSong.setText(R.string.share);
        shareSong.setTextColor(Color.WHITE);
        shareSong.setPadding(60, 30, 60, 80);
        layout.addView(shareSong);

        playNext.setTextSize(15);
        addToPlaylist.setTextSize(15);
        editSong.setTextSize(15);
        play.setTextSize(15);
        deleteSong.setTextSize(15);
        addQueue.setTextSize(15);
        shareSong.setTextSize(15);

        alertDialog.setCancelable(true);
        alertDialog.setTitle(artists.get(position).getArtist());
        alertDialog.setView(scrollView);

        playNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play-next and add-to-queue only act on a non-empty service playlist. A null or
                // empty queue just shows the queue_empty snackbar, so neither action starts
                // playback.
                if (mainActivity.getMusicService().playlist != null && mainActivity.getMusicService().playlist.size() > 0) {
                    // Inserting at index + 1 puts the artist's songs right after the current
                    // track. With index 2 and three songs, they take positions 3 to 5 and the old
                    // position 3 moves to 6.
                    mainActivity.getMusicService().playlist.addAll(mainActivity.getMusicService().index + 1, songs);
                    Snackbar.make(rootView.findViewById(R.id.artist_layout), R.string.playing_next, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(rootView.findViewById(R.id.artist_layout), R.string.queue_empty, Snackbar.LENGTH_SHORT).show();
                }
                alertDialog.dismiss();
            }
        });

        addQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainActivity.getMusicService().playlist != null && mainActivity.getMusicService().playlist.size() > 0) {
                    // Appends after everything already queued.
                    mainActivity.getMusicService().playlist.addAll(songs);
                    Snackbar.make(rootView.findViewById(R.id.artist_layout), R.string.added_to_queue, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(rootView.findViewById(R.id.artist_layout), R.string.queue_empty, Snackbar.LENGTH_SHORT).show();
                }
                alertDialog.dismiss();
            }
        });

        addToPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the playlist picker. The menu is dismissed whether or not the picker
                    // threw.
                    showPlaylistPicker(position, songs);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    alertDialog.dismiss();
                }
                alertDialog.dismiss();
            }
        });

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Replaces the whole queue with the artist's songs and starts at the first one.
                // The broadcast asks for the player panel, with position "0" sent as a string
                // extra.
                mainActivity.getMusicService().setPlaylist(songs);
                mainActivity.getMusicService().setIndex(0);

                Intent intent = new Intent("show_panel");
                intent.putExtra("pos", "0");
                getActivity().sendBroadcast(intent);

                alertDialog.dismiss();
            }
        });

        /**
         * Editing of song details, where IO exception and Class not found exception may occur
         * */
        editSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Retags the songs in selectedSongs rather than the songs parameter. When
                    // called from this menu both refer to the same list, since the long press
                    // passes selectedSongs.
                    showRenameDialog(position);
                } catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                }
                alertDialog.dismiss();
            }
        });

        shareSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("*/*");
                ArrayList<Uri> files = new ArrayList<Uri>();
                for (Song path : songs) {
                    files.add(Uri.fromFile(new File(path.getPath())));
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                // The chooser title is read through activity, the FragmentActivity stored in
                // onAttach.
                startActivity(Intent.createChooser(intent, activity.getString(R.string.share_audio_via)));
                alertDialog.dismiss();
            }
        });

        deleteSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    DialogInterface.OnClickListener confirmDelete = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // Both buttons share this listener, and which tells them apart. Only
                            // BUTTON_POSITIVE deletes anything.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Each song gets its MediaStore row deleted, a scan broadcast
                                    // for its path, then its file deleted. A toast shows per song,
                                    // and the library reloads after each one. The artist's row
                                    // then leaves the list.
                                    for (Song song : songs) {
                                        String selectedFromList = song.getPath();
                                        // The content Uri is the external audio table with the
                                        // song id appended, so id 42 adds "/42".
                                        Uri targetUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
                                        getActivity().getApplicationContext().getContentResolver().delete(targetUri, null, null);
                                        getActivity().getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(song.getPath()))));

                                        // Splits the path at its last slash and rebuilds a File
                                        // from the two halves. "/sdcard/Music/a.mp3" gives parent
                                        // "/sdcard/Music/" and child "/a.mp3", which java.io.File
                                        // joins back into the full path.
                                        boolean deleted = (new File(selectedFromList.substring(0, selectedFromList.lastIndexOf("/") + 1), selectedFromList.substring(selectedFromList.lastIndexOf("/")))).delete();

                                        if (deleted) {
                                            Toast.makeText(getActivity(), R.string.deleted_successfully, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getActivity(), R.string.err, Toast.LENGTH_SHORT).show();
                                        }
                                        // Because this reload sits inside the loop, the library is
                                        // rebuilt once for each deleted song.
                                        MusicLibrary.getInstance(getActivity()).loadSongs();
                                    }
                                    ((SongSectionAdapter) adapter).removeSection(position);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    };

                    // The confirmation runs on its own. The menu is dismissed right after it is
                    // shown, and the catch covers only building and showing it.
                    new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault)).setMessage(R.string.delete_warning)
                            .setPositiveButton(R.string.yes, confirmDelete)
                            .setNegativeButton(R.string.cancel, confirmDelete).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Renames by rewriting tags for every song in selectedSongs. The list passed to updateTags is
     * positional: title, the new artist name, album, an empty genre (left alone), then "Choose
     * Image".
     */
    private void showRenameDialog(final int position) throws IOException, ClassNotFoundException {
        // The field is prefilled with the current artist name. Renaming takes whatever text is
        // left in it, including an empty string.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault));
        final EditText editText = new EditText(getActivity());
        MediaHelper.setCursorColor(editText, Color.WHITE);
        editText.setTextColor(Color.WHITE);
        editText.setText(artists.get(position).getArtist());
        builder.setMessage(R.string.enter_new_name);
        builder.setTitle(R.string.enter_new_name);
        builder.setView(editText);
        builder.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Collects each retagged path in order so the scan covers exactly those files. The
                // array is sized from selectedSongs, so that list must still hold the long-pressed
                // artist's songs.
                String files[] = new String[selectedSongs.size()];
                int count = 0;
                String newName = editText.getText().toString();
                for (Song song : selectedSongs) {
                    List<String> tags = new ArrayList<String>();
                    tags.add(song.getTitle());
                    tags.add(newName);
                    tags.add(song.getAlbum());
                    tags.add("");
                    tags.add("Choose Image");
                    MediaHelper.updateTags(getActivity(), song.getPath(), song.getId(), tags);
                    files[count] = song.getPath();
                    count++;
                }

                MediaHelper.scanMediaFiles(activity, files);
                // The library reload, regrouping and parent pager refresh run one second after the
                // scan request, on the thread that created this Handler.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MusicLibrary library = MusicLibrary.getInstance(activity);
                        library.loadSongs();
                        // groupByArtist runs after loadSongs so the grouping is built from the
                        // reloaded songs. The parent's pager adapter is then notified.
                        library.groupByArtist();
                        ((MainFragment) getParentFragment()).pagerAdapter.notifyDataSetChanged();
                    }
                }, 1000);
            }
        });
        builder.show();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mainActivity = (ServiceProvider) getActivity();
        // Both fields hold the host activity. The casts throw ClassCastException unless it
        // implements ServiceProvider and is a FragmentActivity.
        this.activity = (FragmentActivity) activity;
    }

    /**
     * gets the playlist ID for the given playlist name
     *
     * @param name playlist name
     * @return playlist ID, or 0 if none matches
     */
    public long getPlaylistId(final String name) {
        // Scans the map by value. With duplicate names, the first match in HashMap iteration order
        // wins. It returns 0 before the picker has filled the map or when no name matches.
        for (Map.Entry<Long, String> entry : playlistNames.entrySet()) {
            if (entry.getValue().equals(name)) {
                return entry.getKey();
            }
        }
        return 0;
    }

    /**
     * shows a dialog to add the given songs to an existing or a new playlist
     *
     * @param position position of the selected item
     * @param songs songs to add
     */
    private void showPlaylistPicker(final int position, final List<Song> songs) throws IOException, ClassNotFoundException {
        final ArrayList<String> names = new ArrayList<String>();
        final ContentResolver resolver = getActivity().getContentResolver();
        final Uri playListUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        // Every playlist row is read to fill both the display list and playlistNames, so later
        // lookups by name can find the ids of these rows.
        final Cursor cursor = resolver.query(playListUri, new String[]{"*"}, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                final String string = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns.NAME));
                names.add(string);
                playlistNames.put(cursor.getLong(cursor.getColumnIndex("_id")), string);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        // The list is sorted before the create entry goes in at index 0. A tag of 0 therefore
        // means create, and any other tag indexes a playlist name in this same list.
        Collections.sort(names);
        names.add(0, activity.getString(R.string.create_playlist));
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault)).create();
        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout linearLayout = new LinearLayout(activity);
        scrollView.addView(linearLayout);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        int i = 0;
        for (String song : names) {
            int pad = 0;
            int padBottom = 0;
            // With no playlists, the create row is both first and last but takes this first
            // branch, so its bottom padding is 30, not 60.
            if (i == 0) {
                pad = 60;
                padBottom = 30;
            } else if (i == names.size() - 1) {
                pad = 30;
                padBottom = 60;
            } else {
                pad = 30;
                padBottom = 30;
            }
            TextView textView = new TextView(activity);
            textView.setText(song);
            textView.setTextColor(Color.WHITE);
            textView.setPadding(60, pad, 60, padBottom);
            linearLayout.addView(textView);
            // The boxed Integer tag is the row's index into names, and the click handler compares
            // it against 0.
            textView.setTag(i);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag().equals(0)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault));
                        final EditText editText = new EditText(getActivity());
                        editText.setTextColor(Color.WHITE);
                        MediaHelper.setCursorColor(editText, Color.WHITE);
                        builder.setMessage(R.string.enter_playlist_name);
                        builder.setTitle(R.string.enter_playlist_name);
                        builder.setView(editText);
                        builder.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String string = editText.getText().toString();
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Audio.PlaylistsColumns.NAME, string);
                                // Dates are stored in seconds since the epoch, so the milliseconds
                                // are divided by 1000.
                                values.put(MediaStore.Audio.PlaylistsColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                                values.put(MediaStore.Audio.PlaylistsColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                                resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);

                                Cursor cursor = resolver.query(playListUri, new String[]{"*"}, null, null, MediaStore.Audio.Playlists._ID);
                                // The new playlist is the last row of a fresh query by id.
                                // Its _id and name are then used to add every song and to update
                                // the playlists tab.
                                if (cursor != null && cursor.moveToLast()) {
                                    final String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns.NAME));
                                    List<Fragment> fragments = ((MainFragment) getParentFragment()).getChildFragmentManager().getFragments();
                                    for (Song song : songs) {
                                        playlistNames.put(cursor.getLong(cursor.getColumnIndex("_id")), name);
                                        MediaHelper.addToPlaylist(getActivity().getContentResolver(), (int) song.getId(),
                                                cursor.getLong(cursor.getColumnIndex("_id")));
                                    }
                                    for (Fragment fragment : fragments) {
                                        // Only the first PlaylistsFragment among the parent's
                                        // children gets the new name and id.
                                        if (fragment instanceof PlaylistsFragment) {
                                            ((PlaylistsFragment) fragment).adapter.add(string);
                                            ((PlaylistsFragment) fragment).playlistIds.put(cursor.getLong(cursor.getColumnIndex("_id")), name);
                                            ((PlaylistsFragment) fragment).adapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                    // This snackbar shows only when the fresh query returned a
                                    // row.
                                    Snackbar.make(rootView.findViewById(R.id.artist_layout), R.string.added_to_playlist, Snackbar.LENGTH_SHORT).show();
                                    cursor.close();
                                }
                            }
                        });
                        builder.show();
                    } else {
                        long id;
                        // Resolves the clicked row's name through playlistNames. The songs go to
                        // that id, or to 0 if the name is missing from the map.
                        id = getPlaylistId(names.get((Integer) v.getTag()));
                        for (Song song : songs) {
                            // Each song id is narrowed to int for the helper call.
                            MediaHelper.addToPlaylist(getActivity().getContentResolver(), (int) song.getId(), id);
                        }
                        Snackbar.make(rootView.findViewById(R.id.artist_layout), R.string.added_to_playlist, Snackbar.LENGTH_SHORT).show();
                    }
                    // The picker closes on both branches. In the create branch, the name dialog
                    // has already been shown and stays open on its own.
                    dialog.dismiss();
                }
            });
            i++;
        }
        dialog.setTitle(R.string.select_playlist);
        dialog.setView(scrollView);
        dialog.show();
    }
}
