/*
 * Shows a song list in a fast-scroll RecyclerView, filled from the shared music library (with a
 * leading shuffle row), from a MediaStore genre or from one artist, as the "source" argument
 * decides. Taps hand songs and an index to the music service that the host activity provides. Long
 * presses open a menu to queue, add to a playlist or favorites, show details, edit tags, share or
 * delete the song. Every dialog action indexes the songs list by row position. onAttach must run
 * before onCreateView, which builds the adapter that onResume wires up.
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
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralavo.kumar.varun.songapp.MyApplication;
import com.dralavo.kumar.varun.songapp.activity.HelperActivity;
import com.dralavo.kumar.varun.songapp.activity.MainActivity;
import com.dralavo.kumar.varun.songapp.activity.ServiceProvider;
import com.dralavo.kumar.varun.songapp.adapters.SortableSongAdapter;
import com.dralavo.kumar.varun.songapp.database.FavoritesDatabase;
import com.dralavo.kumar.varun.songapp.model.Song;
import com.dralavo.kumar.varun.songapp.media.MediaHelper;
import com.dralavo.kumar.varun.songapp.prefs.AppPrefs;
import com.dralavo.kumar.varun.songapp.theme.MusicLibrary;
import com.dralavo.kumar.varun.songapp.views.DividerDecoration;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.wave.music.player.pro.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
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
 * Also implements MediaController.MediaPlayerControl by forwarding to the music service from the
 * host; the capability methods return fixed answers.
 */
public class SongListFragment extends Fragment implements MediaController.MediaPlayerControl {

    /**
     * Created in onCreateView over songs; onResume attaches the click handlers to it, so
     * onCreateView must have run first.
     */
    public SortableSongAdapter songAdapter;
    private View rootView;
    /**
     * Host activity stored in onAttach; used as the context for the widgets built inside every
     * dialog.
     */
    protected FragmentActivity activity;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * The host cast to ServiceProvider in onAttach; every playback action goes through its
     * getMusicService().
     */
    private ServiceProvider playerActivity;
    /**
     * The host cast in onAttach; refresh() is called after a tag edit has been reloaded.
     */
    private OnSongsChangedListener refreshListener;

    // Song details Objects
    private List<Song> songs;
    /**
     * RecyclerView from R.layout.fragment_songs, laid out by a LinearLayoutManager with divider
     * decoration.
     */
    private FastScrollRecyclerView songList;

    /**
     * Created anew by each showEditTags call; onActivityResult writes the picked image path into
     * its text, and the edit dialog's OK handler reads that text back as the fifth tag value.
     */
    private Button chooseImageButton;
    /**
     * Read from the "source" argument: null for the full library list, or "queue_tab",
     * "artist_tab" or "genres_tab". It picks how songs load, how taps map to service indices and
     * how many levels up MainFragment is reached.
     */
    String sourceTab = null;
    /**
     * Playlist id to name, filled by addToPlaylist from MediaStore and by playlist creation;
     * getPlaylistId searches it by name. Entries from earlier calls are kept.
     */
    Map<Long, String> playlistIds = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the tab bar of the MainFragment two levels up. When a parent is missing or of
        // another type, the resulting exception is swallowed and the tabs stay as they are.
        try {
            ((MainFragment) getParentFragment().getParentFragment()).tabLayout.setVisibility(View.GONE);
        } catch (Exception e) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Google Analytics work start
        MyApplication application = (MyApplication) getActivity().getApplication();
        // Screen views are sent only when the application supplies a tracker; the simple class
        // name serves as the screen name.
        Tracker mTracker = application.getTracker();
        if (mTracker != null) {
            mTracker.setScreenName(getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        // Tap handling has three branches: queue rows, the shuffle row of the library list, and
        // every other row.
        songAdapter.setOnItemClickListener(new SortableSongAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Queue rows sit one ahead of the service index: row 1 plays index 0, row 3 plays
                // index 2. queueChanged is set before playCurrent, and the highlight then follows
                // whatever index the service ends up on.
                if (sourceTab != null && sourceTab.equalsIgnoreCase("queue_tab")) {
                    playerActivity.getMusicService().setIndex(position - 1);
                    playerActivity.getMusicService().queueChanged = true;
                    playerActivity.getMusicService().playCurrent();
                    songAdapter.setSelectedPosition(playerActivity.getMusicService().index);
                } else if (sourceTab == null && position == 0) {
                    // Row 0 of the library list is the placeholder song added in onCreateView, so
                    // tapping it shuffles the rest. subList(1, size) drops the placeholder and the
                    // copy leaves songs unshuffled; 500 rows give 499 shuffled songs, and with
                    // only the placeholder present the list is empty.
                    long seed = System.nanoTime();
                    List<Song> shuffleSongList = new ArrayList<>(songs.subList(1, songs.size()));
                    Collections.shuffle(shuffleSongList, new Random(seed));
                    playerActivity.getMusicService().setPlaylist(shuffleSongList);
                    // The shuffled list has no placeholder entry, so it plays from its index 0.
                    playerActivity.getMusicService().setIndex(0);
                    // The show_panel broadcast carries the index that will play, as a string in
                    // "pos".
                    Intent i = new Intent("show_panel");
                    i.putExtra("pos", "0");
                    getActivity().sendBroadcast(i);
                    // The offer to keep shuffle as the saved sort appears only while lastSort is
                    // not already "shuffle".
                    if (!AppPrefs.getInstance().getLastSort().equals("shuffle")) {
                        showShuffleDialog();
                    }
                } else {
                    // Here the whole songs list, placeholder included, becomes the playlist, so
                    // the row position is already the right index: tapping row 5 plays
                    // songs.get(5). Artist and genre lists have no placeholder and map the same
                    // way.
                    playerActivity.getMusicService().setPlaylist(songs);
                    playerActivity.getMusicService().setIndex(position);
                    Intent i = new Intent("show_panel");
                    i.putExtra("pos", (position) + "");
                    getActivity().sendBroadcast(i);
                }
            }
        });

        songAdapter.setOnItemLongClickListener(new SortableSongAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(int pos, View v) {
                // Every row opens the menu except the shuffle placeholder, row 0 of the library
                // list; returning true marks the long press as handled in both cases.
                if (sourceTab != null || pos != 0) {
                    showSongMenu(pos);
                }
                return true;
            }
        });
    }

    /**
     * Only Yes saves "shuffle" as the last sort; No leaves the preference as it was, so the prompt
     * comes back on the next shuffle tap.
     */
    private void showShuffleDialog() {
        DialogInterface.OnClickListener dialogActionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        AppPrefs.getInstance().setLastSort("shuffle");
                        break;
                }
            }
        };
        // Built on the activity field, so onAttach must have run.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault));
        builder.setMessage(R.string.shuffle_msg).setPositiveButton(R.string.yes, dialogActionListener)
                .setNegativeButton(R.string.no, dialogActionListener).show();
    }

    /**
     * Builds the long-press menu: nine TextView rows in a vertical LinearLayout inside a
     * ScrollView, each wired to an action on songs.get(position). position is captured once, so
     * each action refers to whichever song holds that index when it is clicked.
     */
    private void showSongMenu(final int position) {
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_DeviceDefault)).create();

        ScrollView scrollView = new ScrollView(getActivity());
        final LinearLayout linearLayout = new LinearLayout(activity);

        scrollView.addView(linearLayout);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView playNext = new TextView(activity);
        playNext.setText(R.string.play_next);
        playNext.setTextColor(Color.WHITE);
        // The first row gets extra top padding and the share row at the end extra bottom padding,
        // giving the list a margin inside the dialog.
        playNext.setPadding(60, 60, 60, 30);
        linearLayout.addView(playNext);

        final TextView addToQueue = new TextView(activity);
        addToQueue.setText(R.string.add_to_queue);
        addToQueue.setTextColor(Color.WHITE);
        addToQueue.setPadding(60, 30, 60, 30);
        linearLayout.addView(addToQueue);

        final TextView addToPlaylist = new TextView(activity);
        addToPlaylist.setText(R.string.add_to_playlist);
        addToPlaylist.setTextColor(Color.WHITE);
        addToPlaylist.setPadding(60, 30, 60, 30);
        linearLayout.addView(addToPlaylist);

        final TextView addToFav = new TextView(activity);
        addToFav.setText(R.string.add_to_fav);
        addToFav.setTextColor(Color.WHITE);
        addToFav.setPadding(60, 30, 60, 30);
        linearLayout.addView(addToFav);

        final TextView menu_song = new TextView(activity);
        menu_song.setText(R.string.tag_music);
        menu_song.setTextColor(Color.WHITE);
        menu_song.setPadding(60, 30, 60, 30);
        linearLayout.addView(menu_song);

        final TextView menu_strack = new TextView(activity);
        menu_strack.setText(R.string.track_info);
        menu_strack.setTextColor(Color.WHITE);
        menu_strack.setPadding(60, 30, 60, 30);
        linearLayout.addView(menu_strack);


        final TextView menu_edittag = new TextView(activity);
        menu_edittag.setText(R.string.edit_tags);
        menu_edittag.setTextColor(Color.WHITE);
        menu_edittag.setPadding(60, 30, 60, 30);
        linearLayout.addView(menu_edittag);

        final TextView menu_delete = new TextView(activity);
        menu_delete.setText(R.string.delete_permanently);
        menu_delete.setTextColor(Color.WHITE);
        menu_delete.setPadding(60, 30, 60, 30);
        linearLayout.addView(menu_delete);

        final TextView menu_share = new TextView(activity);
        menu_share.setText(R.string.share);
        menu_share.setTextColor(Color.WHITE);
        menu_share.setPadding(60, 30, 60, 80);
        linearLayout.addView(menu_share);

        menu_edittag.setTextSize(15);
        menu_song.setTextSize(15);
        menu_strack.setTextSize(15);
        menu_delete.setTextSize(15);
        addToQueue.setTextSize(15);
        playNext.setTextSize(15);
        addToPlaylist.setTextSize(15);
        menu_share.setTextSize(15);
        addToFav.setTextSize(15);
        dialog.setCancelable(true);
        // The dialog title is the song's title; the long-press filter keeps the blank placeholder
        // row from reaching here.
        dialog.setTitle(songs.get(position).getTitle());
        dialog.setView(scrollView);

        playNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Play next and Add to queue act only on a non-empty service playlist; otherwise a
                // queue_empty snackbar is shown. The song is inserted just after the current
                // index: with index 2 it lands at 3 and plays next.
                if (playerActivity != null && playerActivity.getMusicService().playlist != null &&
                        playerActivity.getMusicService().playlist.size() > 0) {
                    playerActivity.getMusicService().playlist.add(playerActivity.getMusicService().index + 1, songs.get(position));
                    Snackbar.make(rootView.findViewById(R.id.song_layout), R.string.playing_next, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(rootView.findViewById(R.id.song_layout), R.string.queue_empty, Snackbar.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });

        addToQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playerActivity != null && playerActivity.getMusicService().playlist != null &&
                        playerActivity.getMusicService().playlist.size() > 0) {
                    // Appends to the end of the service playlist, after everything already queued.
                    playerActivity.getMusicService().playlist.add(songs.get(position));
                    Snackbar.make(rootView.findViewById(R.id.song_layout), R.string.added_to_queue, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(rootView.findViewById(R.id.song_layout), R.string.queue_empty, Snackbar.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });

        addToPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opens the playlist picker; the menu is then dismissed while the picker stays
                    // open as a dialog of its own.
                    addToPlaylist(position, rootView.findViewById(R.id.song_layout));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    dialog.dismiss();
                }
                dialog.dismiss();
            }

        });

        menu_strack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the read-only details dialog for the same row.
                showSongInfo(position);
                dialog.dismiss();
            }
        });

        menu_song.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTagEditor(position);
                dialog.dismiss();
            }

        });

        addToFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the song's MediaStore id is handed to the favorites database.
                FavoritesDatabase fDb = FavoritesDatabase.getInstance(getActivity());
                fDb.addFavorite(songs.get(position).getId());
                Snackbar.make(rootView.findViewById(R.id.song_layout), R.string.added_to_fav, Snackbar.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });

        menu_edittag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditTags(position);
                dialog.dismiss();
            }
        });

        menu_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent share = new Intent(Intent.ACTION_SEND);
                File f = new File(songs.get(position).getPath());
                Uri uri = Uri.fromFile(f);
                share.setType("*/*");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(share, activity.getString(R.string.share_audio_via)));
                dialog.dismiss();
            }
        });

        menu_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Deletion waits for a second Yes/Cancel dialog; the menu itself is dismissed
                    // as soon as that confirm dialog is shown.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    //Yes button clicked
                                    String path = songs.get(position).getPath();
                                    // Removes the MediaStore row by song id, then asks the media
                                    // scanner to rescan the path, then deletes the file on disk.
                                    Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songs.get(position).getId());
                                    getActivity().getApplicationContext().getContentResolver().delete(uri, null, null);
                                    getActivity().getApplicationContext().sendBroadcast(new Intent
                                            (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                    Uri.fromFile(new File(songs.get(position).getPath()))));
                                    // Splitting at the last slash and rejoining names the same
                                    // file: for /music/a.mp3 the parts are /music/ and /a.mp3,
                                    // which File joins back to /music/a.mp3. The toast reports
                                    // only whether the file delete returned true.
                                    File mfile = new File(path.substring(0, path.lastIndexOf("/") + 1), path.substring(path.lastIndexOf("/")));
                                    if (mfile.delete()) {
                                        Toast.makeText(getActivity(),
                                                R.string.deleted_successfully, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getActivity(),
                                                R.string.err, Toast.LENGTH_SHORT).show();
                                    }
                                    // Whether or not the file delete worked, the shared library is
                                    // reloaded and the row at the same position is removed from
                                    // the adapter.
                                    MusicLibrary mLib = MusicLibrary.getInstance(getActivity());
                                    mLib.loadSongs();
                                    songAdapter.removeItem(position);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                            android.R.style.Theme_DeviceDefault));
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
     * Edits up to three comma-separated values kept in the file's CUSTOM1 tag field. The file is
     * read now to prefill the boxes and read again on Save; if it cannot be read, the boxes start
     * empty and Save writes nothing.
     */
    private void showTagEditor(final int position) {
        AlertDialog.Builder editBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_DeviceDefault));

        AudioFile f;
        Tag tag = null;
        ScrollView scrollView = new ScrollView(getActivity());
        final LinearLayout linearLayout = new LinearLayout(activity);
        scrollView.addView(linearLayout);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        List<String> currentValues = new ArrayList<>();

        try {
            f = AudioFileIO.read(new File(songs.get(position).getPath()));
        } catch (IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException | CannotReadException e) {
            e.printStackTrace();
            f = null;
        }

        if (f != null) {
            tag = f.getTag();
        }

        if (tag != null) {
            // split drops trailing empty strings, so "rock,live," gives [rock, live] and the third
            // box stays empty, while "rock,,x" gives [rock, , x] and leaves the second box blank.
            currentValues = Arrays.asList(tag.getFirst(FieldKey.CUSTOM1).split(","));
        }

        TextView tagTextHeader1 = new TextView(activity);
        tagTextHeader1.setText("Tag 1");
        tagTextHeader1.setTextColor(Color.WHITE);
        tagTextHeader1.setPadding(30, 20, 30, 20);
        linearLayout.addView(tagTextHeader1);

        final EditText tagText1 = new EditText(activity);
        // Each box is filled only when the split produced that many values.
        if (currentValues.size() > 0) {
            tagText1.setText(currentValues.get(0));
        } else {
            tagText1.setText("");
        }
        tagText1.setTextColor(Color.WHITE);
        tagText1.setPadding(30, 10, 30, 20);
        linearLayout.addView(tagText1);

        TextView tagTextHeader2 = new TextView(activity);
        tagTextHeader2.setText("Tag 2");
        tagTextHeader2.setTextColor(Color.WHITE);
        tagTextHeader2.setPadding(30, 20, 30, 20);
        linearLayout.addView(tagTextHeader2);

        final EditText tagText2 = new EditText(activity);
        if (currentValues.size() > 1) {
            tagText2.setText(currentValues.get(1));
        } else {
            tagText2.setText("");
        }
        tagText2.setTextColor(Color.WHITE);
        tagText2.setPadding(30, 10, 30, 20);
        linearLayout.addView(tagText2);

        TextView tagTextHeader3 = new TextView(activity);
        tagTextHeader3.setText("Tag 3");
        tagTextHeader3.setTextColor(Color.WHITE);
        tagTextHeader3.setPadding(30, 20, 30, 0);
        linearLayout.addView(tagTextHeader3);

        final EditText tagText3 = new EditText(activity);
        if (currentValues.size() > 2) {
            tagText3.setText(currentValues.get(2));
        } else {
            tagText3.setText("");
        }
        tagText3.setTextColor(Color.WHITE);
        tagText3.setPadding(30, 10, 30, 20);
        linearLayout.addView(tagText3);

        editBuilder.setTitle(R.string.tag_song);
        editBuilder.setView(scrollView);
        // Save writes the three trimmed values joined by commas: "rock", "" and "x" become
        // "rock,,x".
        editBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AudioFile af;
                try {
                    af = AudioFileIO.read(new File(songs.get(position).getPath()));
                } catch (IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException | CannotReadException e) {
                    e.printStackTrace();
                    af = null;
                }
                Tag tag;
                if (af != null) {
                    tag = af.getTag();
                } else {
                    tag = null;
                }
                if (tag != null) {
                    try {
                        tag.setField(FieldKey.CUSTOM1, tagText1.getText().toString().trim() + "," +
                                tagText2.getText().toString().trim() + "," + tagText3.getText().toString().trim());
                        // If any trimmed value still has an inner space, tag_warning is shown and
                        // commit is skipped, so nothing reaches the file; only when no value has a
                        // space is the tag written back.
                        if (tagText1.getText().toString().trim().contains(" ") ||
                                tagText2.getText().toString().trim().contains(" ") ||
                                tagText3.getText().toString().trim().contains(" ")) {
                            Toast.makeText(activity, R.string.tag_warning,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            af.commit();
                            Snackbar.make(rootView.findViewById(R.id.song_layout), R.string.tag_msg, Snackbar.LENGTH_SHORT).show();
                        }
                    } catch (FieldDataInvalidException | CannotWriteException e) {
                        Toast.makeText(activity, R.string.tag_err,
                                Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }
        });
        editBuilder.show();

    }

    /**
     * Shows a read-only dialog of label and value rows for songs.get(position). Every value starts
     * as "na" and is replaced only when the file header, the tag, the Song or a MediaHelper lookup
     * supplies one.
     */
    private void showSongInfo(int position) {

        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_DeviceDefault)).create();
        ScrollView scrollView = new ScrollView(getActivity());
        final LinearLayout linearLayout = new LinearLayout(activity);

        scrollView.addView(linearLayout);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView songTextView = new TextView(activity);
        songTextView.setText(R.string.title);
        songTextView.setTextColor(Color.WHITE);
        songTextView.setPadding(60, 60, 30, 0);

        linearLayout.addView(songTextView);
        final TextView songValueView = new TextView(activity);
        songValueView.setText("na");
        songValueView.setTextColor(Color.WHITE);
        songValueView.setPadding(60, 30, 60, 0);

        linearLayout.addView(songValueView);

        final TextView albumTextView = new TextView(activity);
        albumTextView.setText(R.string.album);
        albumTextView.setTextColor(Color.WHITE);
        albumTextView.setPadding(60, 60, 30, 0);
        linearLayout.addView(albumTextView);

        final TextView albumValueView = new TextView(activity);
        albumValueView.setText("na");
        albumValueView.setTextColor(Color.WHITE);
        albumValueView.setPadding(60, 30, 60, 0);
        linearLayout.addView(albumValueView);


        final TextView artistTextView = new TextView(activity);
        artistTextView.setText(R.string.artist);
        artistTextView.setTextColor(Color.WHITE);
        artistTextView.setPadding(60, 60, 30, 0);
        linearLayout.addView(artistTextView);

        final TextView artistValueView = new TextView(activity);
        artistValueView.setText("na");
        artistValueView.setTextColor(Color.WHITE);
        artistValueView.setPadding(60, 30, 60, 0);
        linearLayout.addView(artistValueView);


        final TextView genreTextView = new TextView(activity);
        genreTextView.setText(R.string.genre);
        genreTextView.setTextColor(Color.WHITE);
        genreTextView.setPadding(60, 60, 30, 0);
        linearLayout.addView(genreTextView);

        final TextView genreValueView = new TextView(activity);
        genreValueView.setText("na");
        genreValueView.setTextColor(Color.WHITE);
        genreValueView.setPadding(60, 30, 60, 0);
        linearLayout.addView(genreValueView);

        final TextView yearTextView = new TextView(activity);
        yearTextView.setText(R.string.year);
        yearTextView.setTextColor(Color.WHITE);
        yearTextView.setPadding(60, 60, 30, 0);
        linearLayout.addView(yearTextView);

        final TextView yearValueView = new TextView(activity);
        yearValueView.setText("na");
        yearValueView.setTextColor(Color.WHITE);
        yearValueView.setPadding(60, 30, 60, 0);
        linearLayout.addView(yearValueView);

        final TextView bitrateTextView = new TextView(activity);
        bitrateTextView.setText(R.string.bitrate);
        bitrateTextView.setTextColor(Color.WHITE);
        bitrateTextView.setPadding(60, 60, 30, 0);
        linearLayout.addView(bitrateTextView);

        final TextView bitrateValueView = new TextView(activity);
        bitrateValueView.setText("na");
        bitrateValueView.setTextColor(Color.WHITE);
        bitrateValueView.setPadding(60, 30, 60, 0);
        linearLayout.addView(bitrateValueView);

        final TextView formatTextView = new TextView(activity);
        formatTextView.setText(R.string.file_format);
        formatTextView.setTextColor(Color.WHITE);
        formatTextView.setPadding(60, 60, 30, 0);
        linearLayout.addView(formatTextView);

        final TextView formatValueView = new TextView(activity);
        formatValueView.setText("na");
        formatValueView.setTextColor(Color.WHITE);
        formatValueView.setPadding(60, 30, 60, 0);
        linearLayout.addView(formatValueView);

        final TextView durationTextView = new TextView(activity);
        durationTextView.setText(R.string.duration);
        durationTextView.setTextColor(Color.WHITE);
        durationTextView.setPadding(60, 60, 30, 0);
        linearLayout.addView(durationTextView);

        final TextView durationValueView = new TextView(activity);
        durationValueView.setText("na");
        durationValueView.setTextColor(Color.WHITE);
        durationValueView.setPadding(60, 30, 60, 80);
        linearLayout.addView(durationValueView);


        songValueView.setTextSize(12);
        songTextView.setTextSize(15);
        albumValueView.setTextSize(12);
        artistValueView.setTextSize(12);
        artistTextView.setTextSize(15);
        genreTextView.setTextSize(15);
        albumTextView.setTextSize(15);
        genreValueView.setTextSize(12);
        yearTextView.setTextSize(15);
        yearValueView.setTextSize(12);
        bitrateTextView.setTextSize(15);
        bitrateValueView.setTextSize(12);
        formatTextView.setTextSize(15);
        formatValueView.setTextSize(12);
        durationTextView.setTextSize(15);
        durationValueView.setTextSize(12);

        Song currentSong = songs.get(position);
        long id = currentSong.getId();

        AudioFile f;
        Tag tag = null;
        // If jaudiotagger cannot read the file, f and tag stay null, and bitrate and format keep
        // "na".
        try {
            f = AudioFileIO.read(new File(currentSong.getPath()));
        } catch (IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException | CannotReadException e) {
            e.printStackTrace();
            f = null;
        }

        if (f != null) {
            tag = f.getTag();
            AudioHeader audioHeader = f.getAudioHeader();
            if (audioHeader != null) {
                bitrateValueView.setText(audioHeader.getBitRate());
                formatValueView.setText(f.getAudioHeader().getFormat());
            }
        }
        // Title, artist and album prefer the Song's own fields and fall back to MediaHelper
        // lookups by MediaStore id only when those are null.
        songValueView.setText(currentSong.getTitle() == null ? (MediaHelper.getSongTitle(id, getActivity())) : currentSong.getTitle());
        artistValueView.setText(currentSong.getArtist() == null ? (MediaHelper.getArtistName(id, getActivity())) : currentSong.getArtist());
        albumValueView.setText(currentSong.getAlbum() == null ? (MediaHelper.getAlbumName(id, getActivity()))
                : currentSong.getAlbum());

        // Genre is shown only when the tag holds a non-empty GENRE value.
        if (tag != null && !tag.getFirst(FieldKey.GENRE).isEmpty()) {
            genreValueView.setText(tag.getFirst(FieldKey.GENRE));
        }
        // MediaHelper supplies the year only when there is no tag or the tag returns null for
        // YEAR; an empty YEAR in an existing tag leaves "na".
        if (tag != null && tag.getFirst(FieldKey.YEAR) != null) {
            if (!tag.getFirst(FieldKey.YEAR).isEmpty()) {
                // Keeps at most the first four characters, so "1999-05-01" shows "1999".
                String year = tag.getFirst(FieldKey.YEAR);
                yearValueView.setText(year.substring(0, Math.min(4, year.length())));
            }
        } else {
            String year = MediaHelper.getYear(id, getActivity());
            yearValueView.setText(year);
        }
        // The duration is looked up by id and passed to the formatter as a string.
        durationValueView.setText(MediaHelper.formatDurationMillis(MediaHelper.getDuration(id, getActivity()) + ""));


        dialog.setCancelable(true);
        dialog.setTitle(songs.get(position).getTitle());
        dialog.setView(scrollView);
        dialog.show();
    }

    /**
     * Edits title, artist, album, genre and album art for songs.get(position). Title, artist and
     * album are prefilled from the Song; the genre box starts empty. The picked image path lives
     * in chooseImageButton's text until OK is pressed.
     */
    private void showEditTags(final int position) {
        AlertDialog.Builder editBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_DeviceDefault));
        ScrollView scrollView = new ScrollView(getActivity());
        final LinearLayout linearLayout = new LinearLayout(activity);
        scrollView.addView(linearLayout);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView textView = new TextView(activity);
        textView.setText(R.string.title);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(60, 40, 30, 20);
        linearLayout.addView(textView);

        // One LayoutParams object with 60px side margins is shared by all the edit boxes and the
        // image button.
        TableLayout.LayoutParams params = new TableLayout.LayoutParams();
        params.setMargins(60, 0, 60, 10);

        final EditText text1 = new EditText(activity);
        text1.setText(songs.get(position).getTitle());
        text1.setTextColor(Color.WHITE);
        // Only the title box gets its background tinted white.
        text1.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        text1.setLayoutParams(params);
        linearLayout.addView(text1);

        TextView textView1 = new TextView(activity);
        textView1.setText(R.string.artist);
        textView1.setTextColor(Color.WHITE);
        textView1.setPadding(60, 20, 30, 20);
        linearLayout.addView(textView1);

        final EditText text2 = new EditText(activity);
        text2.setText(songs.get(position).getArtist());
        text2.setTextColor(Color.WHITE);
        text2.setLayoutParams(params);
        linearLayout.addView(text2);

        TextView textView2 = new TextView(activity);
        textView2.setText(R.string.album);
        textView2.setTextColor(Color.WHITE);
        textView2.setPadding(60, 20, 30, 0);
        linearLayout.addView(textView2);

        final EditText text3 = new EditText(activity);
        text3.setText(songs.get(position).getAlbum());
        text3.setTextColor(Color.WHITE);
        text3.setLayoutParams(params);
        linearLayout.addView(text3);

        TextView textView3 = new TextView(activity);
        textView3.setText(R.string.genre);
        textView3.setTextColor(Color.WHITE);
        textView3.setPadding(60, 20, 30, 20);
        linearLayout.addView(textView3);

        final EditText text4 = new EditText(activity);
        text4.setTextColor(Color.WHITE);
        text4.setLayoutParams(params);
        linearLayout.addView(text4);

        TextView textView5 = new TextView(activity);
        textView5.setText(R.string.album_art);
        textView5.setTextColor(Color.WHITE);
        textView5.setPadding(60, 20, 30, 20);
        linearLayout.addView(textView5);

        chooseImageButton = new Button(activity);
        chooseImageButton.setText(R.string.choose_img);
        chooseImageButton.setTextColor(Color.BLACK);
        chooseImageButton.setBackgroundColor(getResources().getColor(R.color.x));
        chooseImageButton.setLayoutParams(params);
        linearLayout.addView(chooseImageButton);

        chooseImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens HelperActivity with request code 1 through a parent fragment, one level
                // higher for the artist tab. The chosen path comes back through onActivityResult
                // as the "path" extra.
                Intent getImage = new Intent(getActivity(), HelperActivity.class);
                getImage.putExtra("request", "");
                if (sourceTab != null && sourceTab.equalsIgnoreCase("artist_tab")) {
                    getParentFragment().getParentFragment().startActivityForResult(getImage, 1);
                } else if (sourceTab != null && sourceTab.equalsIgnoreCase("genres_tab")) {
                    getParentFragment().startActivityForResult(getImage, 1);
                } else {
                    getParentFragment().startActivityForResult(getImage, 1);
                }
            }
        });

        editBuilder.setTitle(R.string.edit_tags);
        editBuilder.setView(scrollView);
        editBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The order matters to updateTags: title, artist, album, genre, image path. If no
                // image was picked, the fifth value is the button's own choose_img label.
                List<String> data = new ArrayList<>();
                data.add(text1.getText() + "");
                data.add(text2.getText() + "");
                data.add(text3.getText() + "");
                data.add(text4.getText() + "");
                data.add(chooseImageButton.getText() + "");

                // The file's tags are written first, then the path is rescanned so MediaStore sees
                // the new values.
                MediaHelper.updateTags(getActivity(), songs.get(position).getPath(), songs.get(position).getId(),
                        data);
                MediaHelper
                        .scanMediaFiles(getActivity(), new String[]{songs.get(position).getPath()});
                // The reload runs 1000 ms later on a Handler, after the rescan has been requested.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MusicLibrary mLib = MusicLibrary.getInstance(activity);
                        mLib.loadSongs();
                        mLib.groupByArtist();
                        // The replacement row carries only the id, album id and the new trimmed
                        // title and artist; album, genre, duration and path are null and the track
                        // number is 0.
                        Song currentSong = new Song(songs.get(position).getId(),
                                songs.get(position).getAlbumId(), text1.getText().toString().trim(),
                                text2.getText().toString().trim(), null, null, null, null, 0, null);
                        songAdapter.replaceItem(position, currentSong);
                        // MainFragment sits at a different depth for each host: the direct parent,
                        // two levels up under GenresTabFragment, and three levels up under
                        // ArtistDetailFragment.
                        if (getParentFragment() instanceof MainFragment) {
                            ((MainFragment) getParentFragment()).pagerAdapter.notifyDataSetChanged();
                        } else if (getParentFragment() instanceof GenresTabFragment) {
                            ((MainFragment) getParentFragment().getParentFragment()).pagerAdapter.notifyDataSetChanged();
                        } else if (getParentFragment() instanceof ArtistDetailFragment) {
                            ((MainFragment) getParentFragment().getParentFragment().getParentFragment()).pagerAdapter.notifyDataSetChanged();
                        } else {
                            // When the parent is of none of the three types, a toast with the
                            // R.string.no text is shown and no pager is refreshed.
                            Toast.makeText(getActivity().getApplicationContext(), R.string.no, Toast.LENGTH_SHORT).show();
                        }
                        // The host is told to refresh in every case, after the pager step.
                        refreshListener.refresh();
                    }
                }, 1000);
            }
        });

        editBuilder.show();
    }

    /**
     * Acts only once showEditTags has created the button; it then puts the "path" extra of the
     * result into the button's text, where the edit dialog's OK handler reads it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (chooseImageButton != null) {
            super.onActivityResult(requestCode, resultCode, data);
            String path = data.getStringExtra("path");
            chooseImageButton.setText(path);
        }
    }

    /**
     * Lists MediaStore playlists in a picker with a create-new row first. Names are sorted, then
     * Create playlist is inserted at index 0, so row n shows playlists.get(n) and its tag n maps a
     * click back to that name. IOException and ClassNotFoundException are declared for the caller
     * to handle.
     */
    private void addToPlaylist(final int position, final View view) throws IOException, ClassNotFoundException {

        final ArrayList<String> playlists = new ArrayList<>();
        String projection[] = new String[]{"*"};
        final ContentResolver resolver = getActivity().getContentResolver();
        final Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        Cursor c = resolver.query(uri, projection, null, null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                String s = c.getString(c.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                playlists.add(s);
                // Ids and names go into the shared map that getPlaylistId searches later.
                playlistIds.put(c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists._ID)), s);
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        Collections.sort(playlists);
        playlists.add(0, activity.getString(R.string.create_playlist));
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_DeviceDefault)).create();
        ScrollView scrollView = new ScrollView(getActivity());
        final LinearLayout linearLayout = new LinearLayout(activity);
        scrollView.addView(linearLayout);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        int n = 0;
        for (String s : playlists) {
            TextView ss = null;
            int paddingTop, paddingBottom;
            // Row 0 gets 60px top padding and the last row 60px bottom; when Create playlist is
            // the only row, the first branch wins and it keeps 30px at the bottom.
            if (n == 0) {
                paddingTop = 60;
                paddingBottom = 30;
            } else if (n == playlists.size() - 1) {
                paddingBottom = 60;
                paddingTop = 30;
            } else {
                paddingTop = 30;
                paddingBottom = 30;
            }
            ss = new TextView(activity);
            ss.setText(s);
            ss.setTextColor(Color.WHITE);
            ss.setPadding(60, paddingTop, 60, paddingBottom);
            linearLayout.addView(ss);
            // The tag is the boxed row index; equals(0) below compares it with a boxed 0 to spot
            // the create row.
            ss.setTag(n);
            ss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag().equals(0)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                                android.R.style.Theme_DeviceDefault));
                        final EditText editText = new EditText(getActivity());
                        editText.setTextColor(Color.WHITE);
                        MediaHelper.setCursorColor(editText, Color.WHITE);
                        builder.setMessage(R.string.enter_playlist_name);
                        builder.setTitle(R.string.enter_playlist_name);
                        builder.setView(editText);
                        builder.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                final String playlistName = editText.getText().toString();
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Audio.Playlists.NAME, playlistName);
                                // DATE_ADDED and DATE_MODIFIED are stored in seconds, hence the
                                // millisecond clock divided by 1000.
                                values.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
                                values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                                resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                                // After the insert, the playlist query is run again. The new
                                // playlist is the last row by id, as ids only grow.
                                Cursor c = resolver.query(uri, projection, null, null, MediaStore.Audio.Playlists._ID);
                                if (c != null) {
                                    String name = null;
                                    if (c.moveToLast()) {
                                        name = c.getString(c.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                                        playlistIds.put(c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists._ID)), name);
                                        // The song goes in by its MediaStore id cast to int, under
                                        // the id of the playlist just created.
                                        MediaHelper.addToPlaylist(getActivity().getContentResolver(),
                                                (int) songs.get(position).getId(), c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists._ID)));
                                        // The MainFragment holding the playlists tab sits three
                                        // levels up for the artist tab, two for the genre tab and
                                        // one for the library list. Only the first
                                        // PlaylistsFragment among its children gets the new name
                                        // and id, so its list shows the playlist without
                                        // reloading.
                                        List<Fragment> listOfFragments;
                                        if (sourceTab != null && sourceTab.equalsIgnoreCase("artist_tab")) {
                                            listOfFragments = ((MainFragment) getParentFragment().getParentFragment().getParentFragment()).getChildFragmentManager().getFragments();
                                        } else if (sourceTab != null && sourceTab.equalsIgnoreCase("genres_tab")) {
                                            listOfFragments = ((MainFragment) getParentFragment().getParentFragment()).getChildFragmentManager().getFragments();
                                        } else {
                                            listOfFragments = ((MainFragment) getParentFragment()).getChildFragmentManager().getFragments();
                                        }
                                        for (Fragment fragment : listOfFragments) {
                                            if (fragment instanceof PlaylistsFragment) {
                                                ((PlaylistsFragment) fragment).adapter.add(playlistName);
                                                ((PlaylistsFragment) fragment).playlistIds.put(c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists._ID)), name);
                                                ((PlaylistsFragment) fragment).adapter.notifyDataSetChanged();
                                                break;
                                            }
                                        }
                                        Snackbar.make(view, R.string.added_to_playlist, Snackbar.LENGTH_SHORT).show();
                                        c.close();
                                    }
                                }
                            }
                        });
                        builder.show();
                    } else {
                        // Existing playlists are found by name through playlistIds; with duplicate
                        // names, whichever match the HashMap visits first wins, and a name not
                        // found gives id 0.
                        long pos = getPlaylistId(playlists.get((int) v.getTag()));
                        MediaHelper.addToPlaylist(getActivity().getContentResolver(),
                                (int) songs.get(position).getId(), pos);
                        Snackbar.make(view, R.string.added_to_playlist, Snackbar.LENGTH_SHORT).show();
                    }
                    // The picker closes after any row click; for the create row the name dialog
                    // stays open on its own.
                    dialog.dismiss();
                }
            });
            n++;
        }
        dialog.setTitle(getResources().getString(R.string.select_playlist));
        dialog.setView(scrollView);
        dialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action; every other item returns false so other
        // handlers may take it.
        if (id == R.id.action_settings) {
            return true;
        }

        return false;
    }

    @Override
    public boolean canPause() {
        // Fixed MediaPlayerControl answers: pausing and seeking both ways are reported as
        // possible, and audio session id and buffer percentage are 0.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 unless the service exists, the playing field is true and the service reports
        // playing; getDuration and isPlaying use the same three checks.
        int time = 0;
        if ((playerActivity.getMusicService() != null) && playing &&
                playerActivity.getMusicService().isPlaying()) {
            time = playerActivity.getMusicService().getPosition();
        }
        return time;
    }

    @Override
    public int getDuration() {
        int time = 0;
        if ((playerActivity.getMusicService() != null) && playing &&
                playerActivity.getMusicService().isPlaying()) {
            time = playerActivity.getMusicService().getDuration();
        }
        return time;
    }

    @Override
    public boolean isPlaying() {
        return playerActivity.getMusicService() != null && playing && playerActivity.getMusicService().isPlaying();
    }

    @Override
    public void pause() {
    }

    @Override
    public void seekTo(int pos) {
        // seekTo and start go straight to the service, without the playing-field check.
        playerActivity.getMusicService().seekTo(pos);
    }

    @Override
    public void start() {
        playerActivity.getMusicService().resumePlayback();
    }

    /**
     * Linear search of playlistIds by value; returns 0 when no name matches.
     */
    public long getPlaylistId(String playlistName) {
        long id = 0;
        for (Map.Entry<Long, String> inList : playlistIds.entrySet()) {
            if (inList.getValue().equals(playlistName)) {
                id = inList.getKey();
                break;
            }
        }
        return id;
    }

    /**
     * Guards the position, duration and isPlaying queries above; it starts false.
     */
    private boolean playing = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement ServiceProvider and OnSongsChangedListener, or these casts throw
        // ClassCastException when the fragment is attached.
        this.playerActivity = (ServiceProvider) getActivity();
        this.activity = (FragmentActivity) activity;
        this.refreshListener = (OnSongsChangedListener) activity;
    }

    /**
     * Implemented by the host activity; refresh() is called after edited tags have been reloaded
     * and the row replaced.
     */
    public interface OnSongsChangedListener {
        void refresh();
    }


    /**
     * Appends the members of one MediaStore genre to songs; genreId must parse as a long, or
     * Long.parseLong throws. Each Song keeps genreId as its genre and track number 0; onCreateView
     * sorts the result by title.
     */
    public void loadGenreSongs(String genreId) {
        final String mETEXT = null;
        final long userIdSelected = Long.parseLong(genreId);
        final Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external",
                userIdSelected);
        final String projection[] = {MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.DATA
        };
        final ContentResolver cr = getActivity().getContentResolver();
        // mETEXT is null, so no selection is applied and every member of the genre is returned.
        final Cursor cursor = cr.query(uri, projection, mETEXT, null, null);
        if ((cursor != null) && cursor.moveToFirst()) {
            do {
                final String title = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                final String durationInMillis = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
                final String songUri = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                final String artistName = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
                final String albumTitle = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
                // _ID and ALBUM_ID are read as strings and parsed back to longs.
                final long mSongId = Long.parseLong(cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.AudioColumns._ID)));
                final long mAlbumId = Long.parseLong(cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID)));
                songs.add(new Song(mSongId, mAlbumId, title, artistName, albumTitle, genreId,
                        durationInMillis, songUri, 0, null));
            } while (cursor.moveToNext());
        }
        // The cursor is closed whether or not it returned rows.
        if (cursor != null) cursor.close();
    }


    /**
     * Maps the saved sort name to the adapter's matching sort; any other value, including "none",
     * leaves the order as loaded. onCreateView calls it only for the library list and skips it for
     * "title".
     */
    private void applySortOrder() {
        String lastSort = AppPrefs.getInstance().getLastSort();
        if (lastSort.equals("album")) {
            songAdapter.sortByAlbum();
        } else if (lastSort.equals("artist")) {
            songAdapter.sortByArtist();
        } else if (lastSort.equals("album_rev")) {
            songAdapter.sortByAlbumReverse();
        } else if (lastSort.equals("artist_rev")) {
            songAdapter.sortByArtistReverse();
        } else if (lastSort.equals("title")) {
            songAdapter.sortByTitle();
        } else if (lastSort.equals("date_added")) {
            songAdapter.sortByDateAdded();
        } else if (lastSort.equals("reverse_title")) {
            songAdapter.sortByTitleReverse();
        } else if (lastSort.equals("duration")) {
            songAdapter.sortByDuration();
        } else if (lastSort.equals("shuffle")) {
            songAdapter.shuffle();
        }
    }

    /**
     * Appends every MediaStore audio row whose artist column equals the given name exactly,
     * ordered by title. TRACK is parsed as an int, and a null or empty value gives 0.
     */
    public void loadArtistSongs(String artist) {
        long mSongId;
        long mAlbumId;
        final String artistName = artist;
        String songUri, durationInMillis;

        final String where = "artist=?";
        final String whereVal[] = {artistName};
        final String orderBy = MediaStore.Audio.AudioColumns.TITLE;
        final String projection[] = {MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TRACK};
        final ContentResolver cr = getActivity().getContentResolver();
        final Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, where, whereVal, orderBy);
        if ((cursor != null) && cursor.moveToFirst()) {
            do {
                int trackId = 0;
                final String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                durationInMillis = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
                songUri = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                final String albumTitle = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
                String sTrack = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK));
                mSongId = Long.parseLong(cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.AudioColumns._ID)));
                mAlbumId = Long.parseLong(cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID)));
                if (sTrack != null && !sTrack.isEmpty()) {
                    trackId = Integer.parseInt(sTrack);
                }
                songs.add(new Song(mSongId, mAlbumId, title, artistName, albumTitle, null,
                        durationInMillis, songUri, trackId, null));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // "source" sets sourceTab, and "artist" holds the artist name for the artist tab or the
        // genre id for the genre tab. songs is filled and sorted before the adapter is created
        // over it.
        Bundle args = getArguments();

        String artist = null;
        if (args != null) {
            sourceTab = args.getString("source");
            artist = args.getString("artist");
        }

        rootView = inflater.inflate(R.layout.fragment_songs, container, false);
        songList = (FastScrollRecyclerView) rootView
                .findViewById(R.id.activity_stickylistheaders_listview);
        songList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());

        songList.setLayoutManager(layoutManager);


        // Returning true consumes every touch that reaches the root view, so touches on empty
        // parts of the fragment do not pass to views behind it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        songList.setBackgroundColor(getResources().getColor(R.color.appColor));
        songList.addItemDecoration(new DividerDecoration(getActivity(), R.drawable.divider));

        songs = new ArrayList<>();

        if (sourceTab != null && sourceTab.equalsIgnoreCase("artist_tab")) {
            loadArtistSongs(artist);
            // Sorts by track number ascending. Collections.sort is stable, so songs with equal
            // numbers, such as untagged ones at 0, keep the title order from the query and come
            // first.
            Collections.sort(songs, new Comparator<Song>() {
                @Override
                public int compare(Song l, Song r) {
                    return l.getTrackNumber() - r.getTrackNumber();
                }
            });

        } else if (sourceTab != null && sourceTab.equalsIgnoreCase("genres_tab")) {
            loadGenreSongs(artist);
            // The genre list sits two levels below MainFragment: it shows the "name" argument as a
            // one-line ellipsized title, stops pager swiping and hides the search menu.
            MainFragment mainFragment = (MainFragment) getParentFragment().getParentFragment();
            mainFragment.titleView.setSingleLine(true);
            mainFragment.titleView.setEllipsize(TextUtils.TruncateAt.END);
            mainFragment.titleView.setText(getArguments().getString("name"));
            mainFragment.viewPager.setPagingEnabled(false);
            // Case-insensitive title order: "abba" and "Beta" sort as abba, Beta.
            Collections.sort(songs, new Comparator<Song>() {
                @Override
                public int compare(Song l, Song r) {
                    return l.getTitle().toLowerCase().compareTo(r.getTitle().toLowerCase());
                }
            });
            ((MainActivity) activity).searchMenuVisible = false;
            activity.invalidateOptionsMenu();
        } else {
            // Copies the shared MusicLibrary songs into a new list, loading them first when none
            // are cached, so inserts and removals here leave the library's list as it was.
            if (MusicLibrary.getInstance(getActivity()).songs == null) {
                songs = new ArrayList<>((MusicLibrary.getInstance(getActivity()).loadSongs()));
            } else {
                songs = new ArrayList<>((MusicLibrary.getInstance(getActivity()).songs));
            }
            // Index 0 becomes a placeholder Song with id 0 and a blank title; the tap handler
            // treats this row as shuffle-all, long press skips it, and every row index in the
            // library list counts it.
            songs.add(0, new Song(0, 0, "   ", null, null, null, null, null, 0, null));
        }

        songAdapter = new SortableSongAdapter(getActivity(), songs, -1);

        // Saved sorting applies only to the library list, never to artist or genre lists, and
        // "title" is skipped here as well as "none".
        if ((sourceTab == null || !sourceTab.equalsIgnoreCase("artist_tab")) &&
                (sourceTab == null || !sourceTab.equalsIgnoreCase("genres_tab"))) {
            if (!AppPrefs.getInstance().getLastSort().equals("none") && !AppPrefs.getInstance().getLastSort().equals("title")) {
                applySortOrder();
            }
        }

        songList.setAdapter(songAdapter);
        return rootView;
    }
}
