/*
 * Builds and shows a song's long-press menu as a dialog of plain TextViews, with actions to play
 * next, add to the queue, add to a playlist, edit tags, delete permanently and share. A song with
 * a negative id stands for a group entry whose path is a folder; each action then expands it to
 * every MusicLibrary song stored under that path. Queue actions edit the music service's playlist
 * list through ServiceProvider. Playlist actions read MediaStore playlists into the shared
 * playlistNames map, and getPlaylistId later turns a picked name back into an id through that map,
 * so a playlist dialog must fill the map before a row is tapped. The tag editor stores three
 * values, joined by commas, in the file's CUSTOM1 field through jaudiotagger. Delete removes the
 * MediaStore row and the file, reloads the library and drops the row from whichever adapter was
 * passed in.
 */
package com.dralavo.kumar.varun.songapp.fragment;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavo.kumar.varun.songapp.activity.ServiceProvider;
import com.dralavo.kumar.varun.songapp.adapters.GenreAdapter;
import com.dralavo.kumar.varun.songapp.adapters.SortableSongAdapter;
import com.dralavo.kumar.varun.songapp.model.Song;
import com.dralavo.kumar.varun.songapp.media.MediaHelper;
import com.dralavo.kumar.varun.songapp.theme.MusicLibrary;
import com.wave.music.player.pro.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

/**
 * SongMenuFragment class shows the song specific menu. It sets up the UI and
 * the listeners for each menu-item.
 */
public class SongMenuFragment extends Fragment{

    /**
     * Caches MediaStore playlist id to playlist name; both playlist dialogs fill it on every open
     * and again after creating a playlist, and getPlaylistId searches it by name. Entries are only
     * added or overwritten in this class, never removed.
     */
    Map<Long, String> playlistNames = new HashMap<>();

    /**
     * The fragment must be attached to an activity, because getActivity() supplies the theme
     * context, the music library and the content resolver. Every listener captures songs and
     * position as they are now, so the list must still hold the same song at that index when the
     * user taps. The fragment argument may be null; delete uses sortableAdapter when it is
     * non-null and otherwise genreAdapter, so one of the two must be set.
     */
    public void showSongMenu(final Context context, final View view,
                             final List<Song> songs, final int position,
                             final ServiceProvider serviceProvider,
                             final SortableSongAdapter sortableAdapter,
                             final GenreAdapter genreAdapter,
                             final Fragment fragment) {
        // The dialog is only created here, not shown, so each row listener can dismiss it; it is
        // shown once every row and listener is in place, at the end of the method.
        final AlertDialog dialogPop = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault)).create();
        // A ScrollView takes a single direct child, so the rows go into one vertical LinearLayout
        // that scrolls as a unit when the menu is taller than the screen.
        final ScrollView scrollView = new ScrollView(getActivity());
        final LinearLayout layout2 = new LinearLayout(context);
        scrollView.addView(layout2);
        layout2.setOrientation(LinearLayout.VERTICAL);

        TextView playNext = new TextView(context);
        playNext.setText(R.string.play_next);
        playNext.setTextColor(Color.WHITE);
        // The first row gets 60 top padding and the last row (share) gets 80 bottom padding, while
        // the middle rows use 30 on both sides, which leaves extra space at the dialog's edges.
        playNext.setPadding(60, 60, 60, 30);
        layout2.addView(playNext);

        TextView addToQueue = new TextView(context);
        addToQueue.setText(R.string.add_to_queue);
        addToQueue.setTextColor(Color.WHITE);
        addToQueue.setPadding(60, 30, 60, 30);
        layout2.addView(addToQueue);

        TextView addToPlaylist = new TextView(context);
        addToPlaylist.setText(R.string.add_to_playlist);
        addToPlaylist.setTextColor(Color.WHITE);
        addToPlaylist.setPadding(60, 30, 60, 30);
        layout2.addView(addToPlaylist);

        TextView tagMusic = new TextView(context);
        tagMusic.setText(R.string.tag_music);
        tagMusic.setTextColor(Color.WHITE);
        tagMusic.setPadding(60, 30, 60, 30);
        layout2.addView(tagMusic);

        TextView deletePermanently = new TextView(context);
        deletePermanently.setText(R.string.delete_permanently);
        deletePermanently.setTextColor(Color.WHITE);
        deletePermanently.setPadding(60, 30, 60, 30);
        layout2.addView(deletePermanently);

        TextView share = new TextView(context);
        share.setText(R.string.share);
        share.setTextColor(Color.WHITE);
        share.setPadding(60, 30, 60, 80);
        layout2.addView(share);

        // setTextSize(float) takes scaled pixels, so these rows follow the user's font size
        // setting.
        playNext.setTextSize(15);
        addToPlaylist.setTextSize(15);
        deletePermanently.setTextSize(15);
        addToQueue.setTextSize(15);
        share.setTextSize(15);

        dialogPop.setCancelable(true);
        // songs.get(position) throws IndexOutOfBoundsException for a bad position before any
        // dialog appears.
        dialogPop.setTitle(songs.get(position).getTitle());
        dialogPop.setView(scrollView);

        tagMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                // showTagEditor builds and shows its own dialog, so dismissing the menu afterwards
                // leaves the editor open.
                showTagEditor(context, position, songs);
                dialogPop.dismiss();
            }
        });

        playNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {

                // A negative id marks an entry that is not a single MediaStore song; its path is
                // read as a folder. The appended "/" keeps the match inside that folder: for the
                // entry "/music/rock", "/music/rock/a.mp3" matches but "/music/rockabilly/b.mp3"
                // does not. The same filter is repeated by the queue, playlist, share and delete
                // actions.
                if (songs.get(position).getId() < 0) {
                    List<Song> filteredSongs = new ArrayList<>();
                    for (Song song : MusicLibrary.getInstance(
                            getActivity()).songs) {
                        if (song.getPath().startsWith(songs.get(position).getPath() + "/")) {
                            filteredSongs.add(song);
                        }
                    }
                    // Play next needs a non-empty queue. Inserting at index + 1 puts the songs
                    // right after the one playing now: with index 2 in a queue of 5, the new songs
                    // start at position 3 and the old entries 3 and 4 move back. With a null or
                    // empty queue, only the queue_empty message shows and nothing is added.
                    if (serviceProvider.getMusicService().playlist != null
                            && serviceProvider.getMusicService().playlist.size() != 0) {
                        // addAll at one position keeps filteredSongs in library order. An empty
                        // filteredSongs list leaves the queue unchanged but still shows the
                        // playing_next message.
                        serviceProvider.getMusicService().playlist.addAll(serviceProvider
                                        .getMusicService().index + 1,
                                filteredSongs);
                        Snackbar.make(view, R.string.playing_next, Snackbar.LENGTH_SHORT).show();
                    } else {
                        Snackbar.make(view, R.string.queue_empty, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    if (serviceProvider.getMusicService().playlist != null
                            && serviceProvider.getMusicService().playlist.size() != 0) {
                        // A single song goes in at the same spot, right after the current index.
                        serviceProvider.getMusicService().playlist.add(serviceProvider
                                        .getMusicService().index + 1,
                                songs.get(position));
                        Snackbar.make(view, R.string.playing_next, Snackbar.LENGTH_SHORT).show();
                    } else {
                        Snackbar.make(view, R.string.queue_empty, Snackbar.LENGTH_SHORT).show();
                    }
                }

                dialogPop.dismiss();
            }
        });

        // Adding to the queue appends at the end instead of after the current song, and it too
        // needs a non-empty queue, which is checked before a group entry is expanded.
        addToQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                if (serviceProvider.getMusicService().playlist != null
                        && serviceProvider.getMusicService().playlist.size() != 0) {
                    if (songs.get(position).getId() < 0) {
                        // Enqueue all library songs under this entry's path
                        List<Song> filteredSongs = new ArrayList<>();
                        for (Song song : MusicLibrary.getInstance(
                                getActivity()).songs) {
                            if (song.getPath().startsWith(songs.get(position).getPath() + "/")) {
                                filteredSongs.add(song);
                            }
                        }
                        // Group songs are appended in library order; when none match, the queue
                        // stays the same and the added_to_queue message still shows.
                        serviceProvider.getMusicService().playlist
                                .addAll(filteredSongs);
                    } else {
                        serviceProvider.getMusicService().playlist
                                .add(songs.get(position));
                    }
                    Snackbar.make(view, R.string.added_to_queue, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(view, R.string.queue_empty, Snackbar.LENGTH_SHORT).show();
                }
                dialogPop.dismiss();
            }
        });

        // Both playlist helpers open their own dialog, so the menu is dismissed only after the
        // helper has shown its picker.
        addToPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                if (songs.get(position).getId() < 0) {
                    // Negative id: collect the library songs under this entry's path.

                    List<Song> filteredSongs = new ArrayList<>();

                    // The library is walked on each tap, so the list reflects the library as
                    // loaded at that moment.
                    for (Song song : MusicLibrary.getInstance(
                            getActivity()).songs) {
                        if (song.getPath().startsWith(songs.get(position).getPath() + "/")) {
                            filteredSongs.add(song);
                        }
                    }

                    // Add filteredSongs
                    showAddAllToPlaylist(context, filteredSongs, fragment, view);

                } else {

                    // Single Song
                    showAddToPlaylist(context, songs, position, fragment, view);
                }
                dialogPop.dismiss();

            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                if (songs.get(position).getId() < 0) {
                    ArrayList<Uri> uris = new ArrayList<>();
                    List<Song> filteredSongs = new ArrayList<>();

                    for (Song song : MusicLibrary.getInstance(
                            getActivity()).songs) {
                        if (song.getPath().startsWith(songs.get(position).getPath() + "/")) {
                            filteredSongs.add(song);
                        }
                    }

                    // Each library path becomes one file Uri, in the same order as filteredSongs;
                    // an empty group still opens the chooser with an empty stream list.
                    for (int i = 0; i < filteredSongs.size(); i++) {
                        File newFile = new File(filteredSongs.get(i).getPath());
                        Uri uri = Uri.fromFile(newFile);
                        uris.add(uri);
                    }

                    Intent sharingIntent = new Intent(
                            Intent.ACTION_SEND_MULTIPLE);
                    sharingIntent.setType("*/*");
                    sharingIntent.putParcelableArrayListExtra(
                            Intent.EXTRA_STREAM, uris);
                    startActivity(Intent.createChooser(
                            sharingIntent,
                            context.getString(R.string.share_audio_via)));

                } else {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    // The song's file path goes straight into a file Uri for EXTRA_STREAM.
                    Uri screenshotUri = Uri.fromFile(new File(songs.get(position).getPath()));

                    sharingIntent.setType("audio/mp3");
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                    startActivity(Intent.createChooser(
                            sharingIntent,
                            context.getString(R.string.share_audio_via)));
                }
                dialogPop.dismiss();
            }
        });

        // Tapping delete only shows a confirmation dialog; the files and rows are removed only
        // when the positive button is pressed.
        deletePermanently.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                // The try block covers building and showing the confirmation dialog only; the
                // button callback runs later, outside this try, so its exceptions are not caught
                // here.
                try {

                    // Permanent delete files.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // BUTTON_POSITIVE deletes and BUTTON_NEGATIVE dismisses; any other
                            // value matches no case and does nothing.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Yes button clicked
                                    if (songs.get(position).getId() < 0) {

                                        // A group entry expands to every library song under its
                                        // path; each one is then deleted in turn, with one toast
                                        // per file.
                                        List<Song> filteredSongs = new ArrayList<>();
                                        for (Song song : MusicLibrary.getInstance(
                                                getActivity()).songs) {
                                            if (song.getPath().startsWith(songs.get(position).getPath() + "/")) {
                                                filteredSongs.add(song);
                                            }
                                        }

                                        // Delete filteredSongs
                                        for (Song filteredSong : filteredSongs) {

                                            // The path is kept so the file itself can be deleted
                                            // after its MediaStore row.
                                            String path = filteredSong.getPath();
                                            // The row Uri is the external audio table's Uri with
                                            // the song id appended as its last segment.
                                            Uri uri = ContentUris.withAppendedId(
                                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                    filteredSong.getId());

                                            // Removing the MediaStore row first takes the song out
                                            // of media queries even when the file delete below
                                            // fails.
                                            getActivity().getApplicationContext().getContentResolver()
                                                    .delete(uri, null, null);

                                            // The media scanner broadcast asks the system to
                                            // re-check that file path so its view of the file
                                            // matches the change.
                                            getActivity().getApplicationContext().sendBroadcast(
                                                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                            Uri.fromFile(new File(filteredSong.getPath())))
                                            );

                                            // The file is rebuilt from a parent that ends in "/"
                                            // and a name that starts with "/": "/music/a.mp3"
                                            // becomes parent "/music/" and child "/a.mp3", and
                                            // java.io.File joins them back into "/music/a.mp3".
                                            // The path must contain '/', or substring(-1) throws.
                                            File file = new File(path.substring(0, path.lastIndexOf('/')+1), path.substring(path.lastIndexOf('/')));
                                            // File.delete() returns false instead of throwing when
                                            // the file is missing or cannot be removed, and the
                                            // err toast shows in that case.
                                            if (file.delete()) {
                                                Toast.makeText(getActivity(), R.string.deleted_successfully, Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(getActivity(), R.string.err, Toast.LENGTH_SHORT).show();
                                            }
                                            // The library is reloaded after each file.
                                            // filteredSongs is a separate list, so the reload does
                                            // not disturb this loop.
                                            MusicLibrary.getInstance(getActivity()).loadSongs();
                                        }
                                        // Only the row at position is removed from the visible
                                        // list, since the group entry is one row; sortableAdapter
                                        // takes precedence when both adapters are set.
                                        if (sortableAdapter != null) {
                                            sortableAdapter.removeItem(position);
                                        } else {
                                            genreAdapter.removeItem(position);
                                        }
                                    } else {

                                        // A single song goes through the same steps: MediaStore
                                        // row, scanner broadcast, file delete, library reload,
                                        // then removal from the adapter.
                                        String path = songs.get(position).getPath();
                                        Uri uri = ContentUris.withAppendedId(
                                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                songs.get(position).getId());

                                        getActivity().getApplicationContext().getContentResolver().delete(
                                                uri, null, null);

                                        getActivity().getApplicationContext().sendBroadcast(
                                                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                        Uri.fromFile(new File(songs.get(position).getPath())))
                                        );

                                        // The path is split and rejoined the same way as in the
                                        // group branch, so it again must contain '/'.
                                        File file = new File(path.substring(0, path.lastIndexOf('/')+1), path.substring(path.lastIndexOf('/')));
                                        if (file.delete()) {
                                            Toast.makeText(getActivity(), R.string.deleted_successfully, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getActivity(), R.string.err, Toast.LENGTH_SHORT).show();
                                        }
                                        // The library is reloaded before the adapter row is
                                        // removed, so the shared song list already omits the file.
                                        MusicLibrary.getInstance(getActivity()).loadSongs();

                                        // The adapter removal runs whether or not the file delete
                                        // succeeded.
                                        if (sortableAdapter != null) {
                                            sortableAdapter.removeItem(position);
                                        } else {
                                            genreAdapter.removeItem(position);
                                        }

                                    }
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    };

                    // The confirmation dialog uses the same device default theme as the menu.
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault));
                    builder.setMessage(R.string.delete_warning)
                            .setPositiveButton(R.string.yes, dialogClickListener)
                            .setNegativeButton(R.string.cancel, dialogClickListener)
                            .show();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The menu is dismissed as soon as the confirmation is shown, before the user
                // answers; the confirmation callback relies only on the captured songs, position
                // and adapters.
                dialogPop.dismiss();

            }
        });

        dialogPop.show();
    }

    /**
     * Lists every MediaStore playlist under a create row and adds every song in songs to the
     * playlist picked or to a newly created one; the fragment argument, when non-null, is searched
     * for a PlaylistsFragment to update.
     */
    private void showAddAllToPlaylist(final Context context, final List<Song> songs,
                                      final Fragment fragment, final View view) {

        final ArrayList<String> playlists = new ArrayList<>();
        Cursor cursor;
        final ContentResolver resolver = getActivity().getContentResolver();
        final Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

        // The "*" projection returns all columns of all playlists. The getCount() check keeps
        // moveToFirst from running on an empty result, so with no playlists the list holds only
        // the create row.
        cursor = resolver.query(uri, new String[] { "*" }, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String playlistName = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Playlists.NAME));
                playlists.add(playlistName);
                // Each playlist's id and name are cached so getPlaylistId can resolve the name the
                // user picks.
                playlistNames.put(
                        cursor.getLong(cursor
                                .getColumnIndex(MediaStore.Audio.Playlists._ID)),
                        playlistName);
            } while (cursor.moveToNext());
            cursor.close();
        }

        // Names are sorted before the create row is prepended, so that row stays at index 0.
        // String order is case-sensitive: ["rock", "Jazz", "blues"] sorts to ["Jazz", "blues",
        // "rock"].
        Collections.sort(playlists);

        playlists.add(0, context.getString(R.string.create_playlist));

        final AlertDialog dialog = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault)).create();
        final ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout layout2 = new LinearLayout(getActivity());
        scrollView.addView(layout2);
        layout2.setOrientation(LinearLayout.VERTICAL);
        // i tracks each row's index in playlists and is stored as the row's tag, so a click maps
        // back to the name it shows.
        int i = 0;

        for (String playlist : playlists) {

            int top = 30;
            int bottom = 30;

            // The first row gets 60 top padding and the last gets 60 bottom padding. When the
            // create row is the only row, the i == 0 branch wins and its bottom padding stays 30.
            if (i == 0) {
                top = 60;
                bottom = 30;
            } else if (i == playlists.size() - 1) {
                top = 30;
                bottom = 60;
            }

            TextView playlistNameView = new TextView(getActivity());
            playlistNameView.setText(playlist);
            playlistNameView.setTextColor(Color.WHITE);
            playlistNameView.setPadding(60, top, 60, bottom);
            layout2.addView(playlistNameView);

            // The tag is a boxed Integer, so the equals(0) check below is true only for the first
            // row.
            playlistNameView.setTag(i);
            playlistNameView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View clickedView) {
                    // Row 0 is the create row: it opens a name prompt, and the new playlist gets
                    // every song.
                    if (clickedView.getTag().equals(0)) {
                        // Create New Playlist
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                                android.R.style.Theme_DeviceDefault));
                        final EditText playlistName = new EditText(getActivity());
                        playlistName.setTextColor(Color.WHITE);
                        MediaHelper.setCursorColor(playlistName, -1);
                        builder.setMessage(R.string.enter_playlist_name);
                        builder.setTitle(R.string.enter_playlist_name);
                        builder.setView(playlistName);
                        builder.setPositiveButton(R.string.create,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // childFragments starts empty, so the update loop further
                                        // down does nothing when no host fragment is given.
                                        List<Fragment> childFragments = new ArrayList<>();
                                        String playlist = playlistName.getText().toString();
                                        String newPlaylistName;
                                        ContentValues values = new ContentValues();
                                        values.put(MediaStore.Audio.Playlists.NAME, playlist);
                                        // MediaStore stores these playlist times in seconds, so
                                        // the millisecond clock is divided by 1000: 12345678 ms
                                        // becomes 12345 s.
                                        values.put(MediaStore.Audio.Playlists.DATE_ADDED,
                                                System.currentTimeMillis() / 1000);
                                        values.put(
                                                MediaStore.Audio.Playlists.DATE_MODIFIED,
                                                System.currentTimeMillis() / 1000);
                                        resolver.insert(
                                                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                                        // The playlists are queried again after the insert, and
                                        // the last row by id is read as the new playlist, as ids
                                        // only grow.
                                        Cursor cursor = resolver.query(uri,
                                                new String[] { "*" }, null, null, MediaStore.Audio.Playlists._ID);
                                        // moveToLast() returns false on an empty result; in that
                                        // case nothing is added, no message shows and the cursor
                                        // is left as it is.
                                        if (cursor != null && cursor.moveToLast()) {
                                            newPlaylistName = cursor.getString(
                                                    cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                                            // The same id and name pair is written into the cache
                                            // once per song, and each song is added by its id to
                                            // the new playlist. With an empty songs list the loop
                                            // never runs, so childFragments stays empty and no
                                            // PlaylistsFragment is updated, even though the
                                            // playlist was created and the message still shows.
                                            for (Song song : songs) {
                                                playlistNames.put(
                                                        cursor.getLong(
                                                                cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)),
                                                        newPlaylistName);
                                                MediaHelper.addToPlaylist(
                                                        getActivity().getContentResolver(),
                                                        (int) song.getId(),
                                                        cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)));
                                                // The host fragment is null for an album opened from
                                                // search, which has no playlists tab to update.
                                                if (fragment != null) {
                                                    childFragments = fragment.getChildFragmentManager().getFragments();
                                                }
                                            }

                                            // Add the new playlist to the playlists fragment's list.
                                            for (Fragment frag : childFragments) {
                                                // The first PlaylistsFragment among the host's
                                                // children gets the typed name in its adapter and
                                                // the id and name pair in playlistIds, and
                                                // notifyDataSetChanged redraws it; break stops at
                                                // that first match.
                                                if (frag instanceof PlaylistsFragment) {
                                                    ((PlaylistsFragment) frag).adapter.add(playlist);
                                                    ((PlaylistsFragment) frag).playlistIds.put(
                                                            cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)),
                                                            newPlaylistName);
                                                    ((PlaylistsFragment) frag).adapter.notifyDataSetChanged();
                                                    break;
                                                }
                                            }

                                            // The message shows once, however many songs were
                                            // added.
                                            Snackbar.make(view, R.string.added_to_playlist, Snackbar.LENGTH_SHORT).show();
                                            cursor.close();
                                        }
                                    }
                                });
                        builder.show();
                    } else {

                        // The tag indexes the same list the rows were built from, including the
                        // create row at 0, so it yields the name shown on the tapped row.
                        int playlistIndex = (int) clickedView.getTag();
                        String playlistName = playlists.get(playlistIndex);
                        // The name is turned back into an id through the cache. If two playlists
                        // share a name, whichever entry the HashMap visits first wins, and an
                        // unknown name gives 0.
                        long playlistId = getPlaylistId(playlistName);
                        // Every song goes to the same playlist id, in list order.
                        for (Song song : songs) {
                            MediaHelper.addToPlaylist(
                                    getActivity().getContentResolver(),
                                    (int) song.getId(), playlistId);
                        }
                        Snackbar.make(view, R.string.added_to_playlist, Snackbar.LENGTH_SHORT).show();
                    }
                    // The picker closes right after a tap; for the create row, the name prompt has
                    // already been shown and stays open on its own.
                    dialog.dismiss();
                }

            });
            i += 1;
        }

        // The title and content are set after all rows are built, then the picker is shown.
        dialog.setTitle(R.string.select_playlist);
        dialog.setView(scrollView);
        dialog.show();

    }

    /**
     * Same picker as showAddAllToPlaylist, but it adds only the song at position, both to an
     * existing playlist and to a newly created one.
     */
    private void showAddToPlaylist(final Context context, final List<Song> songs,
                                   final int position, final Fragment fragment, final View view) {

        final ArrayList<String> playlists = new ArrayList<>();
        Cursor cursor;
        final ContentResolver resolver = getActivity().getContentResolver();
        final Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

        // The query fills the name list and the id cache; with an empty result, only the create
        // row will be listed.
        cursor = resolver.query(uri, new String[] { "*" }, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String playlistName = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Playlists.NAME));
                playlists.add(playlistName);
                playlistNames.put(
                        cursor.getLong(cursor
                                .getColumnIndex(MediaStore.Audio.Playlists._ID)),
                        playlistName);
            } while (cursor.moveToNext());
        }
        // The cursor is closed whenever it is non-null, including when it held no rows.
        if (cursor != null) cursor.close();

        // Sorting happens before the create row is prepended, so the create row remains at index
        // 0.
        Collections.sort(playlists);

        playlists.add(0, context.getString(R.string.create_playlist));

        final AlertDialog dialog = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault)).create();
        final ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout layout2 = new LinearLayout(getActivity());
        scrollView.addView(layout2);
        layout2.setOrientation(LinearLayout.VERTICAL);
        int i = 0;

        for (String playlist : playlists) {

            int top = 30;
            int bottom = 30;

            if (i == 0) {
                top = 60;
                bottom = 30;
            } else if (i == playlists.size() - 1) {
                top = 30;
                bottom = 60;
            }

            TextView playlistNameView = new TextView(getActivity());
            playlistNameView.setText(playlist);
            playlistNameView.setTextColor(Color.WHITE);
            playlistNameView.setPadding(60, top, 60, bottom);
            layout2.addView(playlistNameView);

            // Each row's tag is its index in playlists; the click handler compares it with 0 to
            // find the create row.
            playlistNameView.setTag(i);
            playlistNameView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View clickedView) {
                    // Row 0 creates a playlist from the typed name and adds this one song to it.
                    if (clickedView.getTag().equals(0)) {
                        // Create New Playlist
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                                android.R.style.Theme_DeviceDefault));
                        final EditText playlistName = new EditText(getActivity());
                        MediaHelper.setCursorColor(playlistName, -1);
                        builder.setMessage(R.string.enter_playlist_name);
                        builder.setTitle(R.string.enter_playlist_name);
                        builder.setView(playlistName);
                        builder.setPositiveButton(R.string.create,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The typed text is stored as given; an empty string is
                                        // inserted as an empty name.
                                        String playlist = playlistName.getText().toString();
                                        String newPlaylistName;
                                        ContentValues values = new ContentValues();
                                        values.put(MediaStore.Audio.Playlists.NAME, playlist);
                                        values.put(MediaStore.Audio.Playlists.DATE_ADDED,
                                                System.currentTimeMillis() / 1000);
                                        values.put(
                                                MediaStore.Audio.Playlists.DATE_MODIFIED,
                                                System.currentTimeMillis() / 1000);
                                        resolver.insert(
                                                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                                        // The playlists are read again sorted by _ID, and the last
                                        // row is taken as the one just inserted, as in
                                        // showAddAllToPlaylist.
                                        Cursor cursor = resolver.query(uri,
                                                new String[] { "*" }, null, null, MediaStore.Audio.Playlists._ID);
                                        // When the query returns nothing, no song is added and no
                                        // message shows.
                                        if (cursor != null && cursor.moveToLast()) {
                                            newPlaylistName = cursor.getString(
                                                    cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                                            // The new playlist's id and name go into the cache so
                                            // getPlaylistId can find it later.
                                            playlistNames.put(
                                                    cursor.getLong(
                                                            cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)),
                                                    newPlaylistName);
                                            // The single song's id is added to the new playlist's
                                            // id.
                                            MediaHelper.addToPlaylist(
                                                    getActivity().getContentResolver(),
                                                    (int) songs.get(position).getId(),
                                                    cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)));

                                            // Add the new playlist to the playlists fragment's list
                                            // (none for an album opened from search).
                                            for (Fragment frag : fragment == null ? new ArrayList<Fragment>()
                                                    : fragment.getChildFragmentManager().getFragments()) {
                                                // With a null host fragment the loop walks an empty
                                                // list; otherwise the first PlaylistsFragment child
                                                // gets the new name and id and redraws, and break
                                                // stops the search there.
                                                if (frag instanceof PlaylistsFragment) {
                                                    ((PlaylistsFragment) frag).adapter.add(playlist);
                                                    ((PlaylistsFragment) frag).playlistIds.put(
                                                            cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)),
                                                            newPlaylistName);
                                                    ((PlaylistsFragment) frag).adapter.notifyDataSetChanged();
                                                    break;
                                                }
                                            }

                                            Snackbar.make(view, R.string.added_to_playlist, Snackbar.LENGTH_SHORT).show();
                                            cursor.close();
                                        }
                                    }
                                });
                        builder.show();
                    } else {

                        // The tapped row's tag is its index into playlists, which gives the
                        // displayed name.
                        int playlistIndex = (int) clickedView.getTag();
                        String playlistName = playlists.get(playlistIndex);
                        // The id comes from the name cache filled when this picker opened; it is 0
                        // when the name is not cached.
                        long playlistId = getPlaylistId(playlistName);
                        MediaHelper.addToPlaylist(
                                getActivity().getContentResolver(),
                                (int) songs.get(position).getId(), playlistId);
                        Snackbar.make(view, R.string.added_to_playlist, Snackbar.LENGTH_SHORT).show();
                    }
                    // The picker closes after a tap; the create prompt, if opened, stays on
                    // screen.
                    dialog.dismiss();
                }

            });
            i += 1;
        }

        dialog.setTitle(R.string.select_playlist);
        dialog.setView(scrollView);
        dialog.show();

    }

    // Returns 0 when no known playlist has this name.
    public long getPlaylistId(String playlistName) {

        // The scan is linear over every cached entry and uses an exact, case-sensitive equals. A
        // null name matches no entry, so the result is 0.
        for (Map.Entry<Long, String> entry : playlistNames.entrySet()) {
            if (entry.getValue().equals(playlistName)) {
                return entry.getKey();
            }
        }
        return 0;
    }

    /**
     * Shows three fields prefilled from the comma-separated CUSTOM1 field of the song's file; Save
     * re-reads the file, writes the trimmed fields back joined by commas and commits only when
     * none of them contains a space.
     */
    private void showTagEditor(final Context context, final int position,
                               final List<Song> songs) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault));
        final ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout layout2 = new LinearLayout(getActivity());
        scrollView.addView(layout2);
        layout2.setOrientation(LinearLayout.VERTICAL);

        List<String> tags = new ArrayList<>();

        // If reading throws, the exception is printed and audioFile stays null, so the dialog
        // still opens with all three fields empty.
        AudioFile audioFile = null;

        try {
            audioFile = AudioFileIO.read(new File(songs.get(position)
                    .getPath()));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TagException e) {
            e.printStackTrace();
        } catch (ReadOnlyFileException e) {
            e.printStackTrace();
        } catch (InvalidAudioFrameException e) {
            e.printStackTrace();
        } catch (CannotReadException e) {
            e.printStackTrace();
        }

        Tag tag = null;
        if (audioFile != null) {
            tag = audioFile.getTag();
        }

        if (tag != null) {
            // split(",") drops trailing empty parts: "a,,c" gives ["a", "", "c"], "a,b," gives
            // ["a", "b"], and an empty field gives [""], which leaves one empty entry.
            String tagInput = tag.getFirst(FieldKey.CUSTOM1);
            tags = Arrays.asList(tagInput.split(","));
        }

        TextView tag1 = new TextView(context);
        tag1.setText("Tag 1");
        tag1.setTextColor(Color.WHITE);
        tag1.setPadding(30, 20, 30, 20);
        layout2.addView(tag1);

        final EditText tagName1 = new EditText(context);
        // Missing parts become empty fields, and parts after the third are not shown, so saving
        // "a,b,c,d" writes back only "a,b,c".
        if (tags.size() > 0) {
            tagName1.setText(tags.get(0));
        } else {
            tagName1.setText("");
        }
        tagName1.setTextColor(Color.WHITE);
        tagName1.setPadding(30, 10, 30, 20);
        layout2.addView(tagName1);

        TextView tag2 = new TextView(context);
        tag2.setText("Tag 2");
        tag2.setTextColor(Color.WHITE);
        tag2.setPadding(30, 20, 30, 20);
        layout2.addView(tag2);

        final EditText tagName2 = new EditText(context);
        if (tags.size() > 1) {
            tagName2.setText(tags.get(1));
        } else {
            tagName2.setText("");
        }
        tagName2.setTextColor(Color.WHITE);
        tagName2.setPadding(30, 10, 30, 20);
        layout2.addView(tagName2);

        TextView tag3 = new TextView(context);
        tag3.setText("Tag 3");
        tag3.setTextColor(Color.WHITE);
        tag3.setPadding(30, 20, 30, 0);
        layout2.addView(tag3);

        final EditText tagName3 = new EditText(context);
        if (tags.size() > 2) {
            tagName3.setText(tags.get(2));
        } else {
            tagName3.setText("");
        }
        tagName3.setTextColor(Color.WHITE);
        tagName3.setPadding(30, 10, 30, 20);
        layout2.addView(tagName3);

        builder.setTitle(R.string.tag_song);
        builder.setView(scrollView);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // The file is read again at save time instead of reusing the earlier read, so the
                // write starts from the file as it is now; if the read fails, nothing is written
                // and no message shows.
                AudioFile audioFile = null;

                try {
                    audioFile = AudioFileIO.read(new File(songs.get(position)
                            .getPath()));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (TagException e) {
                    e.printStackTrace();
                } catch (ReadOnlyFileException e) {
                    e.printStackTrace();
                } catch (InvalidAudioFrameException e) {
                    e.printStackTrace();
                } catch (CannotReadException e) {
                    e.printStackTrace();
                }

                Tag tag = null;
                if (audioFile != null) {
                    tag = audioFile.getTag();
                }

                if (tag != null) {

                    try {
                        // setField changes only the in-memory tag. Each field is trimmed and empty
                        // ones keep their slot: " x ", "y" and "" give "x,y,".
                        tag.setField(FieldKey.CUSTOM1, tagName1
                                .getText().toString().trim()
                                + ","
                                + tagName2.getText().toString().trim()
                                + ","
                                + tagName3.getText().toString().trim());
                        // A space left inside any trimmed field shows the warning and skips
                        // commit, so the file keeps its old tag.
                        if (tagName1.getText().toString().trim().contains(" ")
                                || tagName2.getText().toString().trim().contains(" ")
                                || tagName3.getText().toString().trim().contains(" ")) {
                            Toast.makeText(
                                    context,
                                    R.string.tag_warning,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // Only commit() writes the tag back to the file, and the message
                            // shows once it has.
                            audioFile.commit();
                            Toast.makeText(
                                    context,
                                    R.string.tag_msg,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (FieldDataInvalidException | CannotWriteException e) {
                        // FieldDataInvalidException can come from setField and
                        // CannotWriteException from commit; both show tag_err, and the file is
                        // left without the new tag.
                        Toast.makeText(context,
                                R.string.tag_err, Toast.LENGTH_SHORT)
                                .show();
                        e.printStackTrace();
                    }
                }
            }
        });
        // The dialog has only a Save button; it closes through back or a tap outside, as builders
        // are cancelable by default.
        builder.show();
    }
}
