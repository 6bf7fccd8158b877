/*
 * Shows the music service's play queue as a list the user can drag to reorder and swipe to remove,
 * and lets the user shuffle it or save it to a MediaStore playlist. On creation it copies the
 * service's playlist without entries whose id is not positive. It then writes a copy back with one
 * empty Song in front, so the service index equals adapter position plus one. Shuffle, drag and
 * swipe each repeat that write and call highlightSong to find the playing song again by id.
 * onAttach must set playerActivity first, since onCreateView reads the service at once, and the
 * MediaPlayerControl methods forward to that same service.
 */
package com.dralavo.kumar.varun.songapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dralavo.kumar.varun.songapp.adapters.SectionedSongAdapter;
import com.dralavo.kumar.varun.songapp.activity.ServiceProvider;
import com.dralavo.kumar.varun.songapp.model.Song;
import com.dralavo.kumar.varun.songapp.media.MediaHelper;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.wave.music.player.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueueFragment extends Fragment implements
        MediaController.MediaPlayerControl {

    /**
     * Built in onCreateView and attached to the recycler view; its callback takes drags in all
     * four directions and swipes left or right.
     */
    ItemTouchHelper itemTouchHelper;
    public SectionedSongAdapter adapter;
    protected FragmentActivity activity;
    private FastScrollRecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * The queue as first shown, holding only songs with positive ids; the adapter is built on it,
     * and later edits work on the adapter's item list.
     */
    private List<Song> songs;
    /**
     * The host cast in onAttach; every service access goes through it, so a host that is not a
     * ServiceProvider fails with a ClassCastException on attach.
     */
    private ServiceProvider playerActivity;
    private boolean playing = false;
    /**
     * Maps MediaStore playlist id to name; filled by each picker query and by playlist creation,
     * and no entry is ever removed.
     */
    Map<Long, String> playlistNames = new HashMap<>();
    private View rootView;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {
        rootView = inflater.inflate(R.layout.fragment_queue, container, false);

        recyclerView = (FastScrollRecyclerView) rootView.findViewById(R.id.activity_stickylistheaders_listview);


        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Returning true consumes every touch that reaches the root view, so it is not passed on
        // to views behind the fragment.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        recyclerView.setBackgroundColor(getResources().getColor(R.color.appColor));

        ImageView save = (ImageView) rootView.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the service's whole playlist, placeholder included; the picker filters
                // it.
                showPlaylistPicker(playerActivity.getMusicService().playlist);
            }
        });

        ImageView shuffle = (ImageView) rootView.findViewById(R.id.shuffle);
        shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read before shuffling so the playing song can be found again at its new
                // position.
                long currentId = playerActivity.getMusicService().songId;
                // Shuffles the adapter's list in place; the service keeps the old order until
                // setPlaylist below.
                Collections.shuffle(adapter.items);
                adapter.notifyDataSetChanged();
                // the service's playlist keeps an empty placeholder entry in front
                List<Song> tempPlaylist = new ArrayList<>(adapter.items);
                tempPlaylist.add(0, new Song());
                playerActivity.getMusicService().setPlaylist(tempPlaylist);
                // If the id is no longer in the list, highlightSong changes neither the service
                // index nor the selection.
                highlightSong(currentId);
            }
        });


        // Copied so the filtering never touches the service's own list.
        List<Song> playlist = new ArrayList<>(playerActivity.getMusicService().playlist);
        songs = new ArrayList<>();
        for (Song song : playlist) {
            // Drops the placeholder and any entry with id zero or below, e.g. service list
            // [placeholder, A, B] gives songs [A, B].
            if (song.getId() > 0l) {
                songs.add(song);
            }
        }

        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                long currentId = playerActivity.getMusicService().songId;
                int from = viewHolder.getAdapterPosition();
                int to = target.getAdapterPosition();
                // Swaps only the two positions reported for this move, and notifyItemMoved
                // animates the same move.
                Collections.swap(adapter.items, from, to);
                adapter.notifyItemMoved(from, to);

                // The reordered list is pushed back with a placeholder in front, matching the
                // layout the shuffle button uses, and the service index follows the playing song.
                List<Song> tempPlaylist = new ArrayList<>(adapter.items);
                tempPlaylist.add(0, new Song());
                playerActivity.getMusicService().setPlaylist(tempPlaylist);
                highlightSong(currentId);

                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

                final int position = viewHolder.getAdapterPosition();
                // The service index counts the placeholder in front, the adapter position does not.
                int index = playerActivity.getMusicService().index - 1;

                // Removing the playing row first moves playback on.
                if (position == index) {
                    // playNext runs while the service still holds the old list, so it advances
                    // over the list that still contains the swiped song.
                    playerActivity.getMusicService().playNext();
                }
                adapter.removeItem(position);
                List<Song> tempPlaylist = new ArrayList<>(adapter.items);
                tempPlaylist.add(0, new Song());
                playerActivity.getMusicService().setPlaylist(tempPlaylist);
                // songId is read after playNext, so when the playing row was swiped the selection
                // moves to whatever song the service now plays.
                highlightSong(playerActivity.getMusicService().songId);

            }


        });
        // The service's playlist is given the same placeholder in front, so its index is the
        // adapter position plus one.
        int current = songs.indexOf(playerActivity.getMusicService().playlist.get(playerActivity.getMusicService().index));
        List<Song> tempPlaylist = new ArrayList<>(songs);
        tempPlaylist.add(0, new Song());
        playerActivity.getMusicService().setPlaylist(tempPlaylist);
        // indexOf uses Song.equals; if the playing entry is not in songs (the placeholder, say),
        // current is -1, so the service index becomes 0 and -1 is passed to the adapter.
        playerActivity.getMusicService().setIndex(current + 1);
        adapter = new SectionedSongAdapter(getActivity(), songs, current);

        recyclerView.setAdapter(adapter);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        return rootView;
    }

    /**
     * Linear scan by id: the first match sets the service index to its position plus one, selects
     * it and scrolls to it, e.g. a match at adapter position 2 gives service index 3.
     */
    private void highlightSong(long songid) {
        int i = 0;
        for (Song song : adapter.items) {
            if (song.getId() == songid) {
                playerActivity.getMusicService().setIndex(i + 1);
                Log.i(QueueFragment.class.getName(), songid + " this");
                adapter.setSelectedPosition(i);
                recyclerView.scrollToPosition(i);
                break;
            }
            i++;
        }
    }

    @Override
    public void onResume() {
        super.onResume();



        // Posted so the scroll runs on a later pass of the UI thread, after the list has had a
        // chance to lay out; index minus one turns the service index into an adapter position.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollToPosition(playerActivity.getMusicService().index - 1);
            }
        });
        adapter.setOnItemClickListener(new SectionedSongAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // The index is set before playNext, and the selection is then read back from the
                // service, so it follows whatever index the service ends on (less the placeholder).
                playerActivity.getMusicService().setIndex(position);
                playerActivity.getMusicService().skipping = true;
                playerActivity.getMusicService().playNext();

                adapter.setSelectedPosition(playerActivity.getMusicService().index - 1);
            }


        });

    }


    /**
     * Lists existing MediaStore playlists sorted by name, under a first row for creating one.
     * Tapping a playlist adds every queued song with a positive id to it. Tapping the create row
     * asks for a name, creates that playlist and adds the same songs.
     */
    private void showPlaylistPicker(List<Song> songs) {

        // The queue's empty placeholder row is no song, so it is left out.
        final List<Song> tracks = new ArrayList<>();
        for (Song song : songs) {
            if (song.getId() > 0) tracks.add(song);
        }

        final ArrayList<String> playlist = new ArrayList<>();
        final Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        final ContentResolver resolver = getActivity().getContentResolver();

        // The "*" projection asks for all columns; NAME and _ID are then found by column name.
        String[] projection = new String[]{
                "*"
        };
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        // The count check makes moveToFirst safe; with no playlists only the create row is listed.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                playlist.add(name);
                playlistNames.put(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)), name);


            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        // Only names are kept in this list, so a tapped row is resolved back to an id through
        // findPlaylistId.
        java.util.Collections.sort(playlist);
        // Added after sorting, so position 0 is always the create row.
        playlist.add(0, "- Create new Playlist");
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault))
                .create();
        ScrollView sv = new ScrollView(getActivity());
        LinearLayout ll = new LinearLayout(activity);
        sv.addView(ll);
        ll.setOrientation(LinearLayout.VERTICAL);
        int position = 0;
        for (final String name : playlist) {

            int padtop;
            int padbot;
            // First row gets 60 above and 30 below, the last 30 above and 60 below, the rest 30
            // each; with only the create row, the first branch wins and it gets 60 and 30.
            if (position == 0) {
                padtop = 60;
                padbot = 30;
            } else if (position == playlist.size() - 1) {
                padtop = 30;
                padbot = 60;
            } else {
                padtop = 30;
                padbot = 30;
            }
            TextView tv = new TextView(activity);
            tv.setText(name);
            tv.setTextColor(Color.WHITE);
            tv.setPadding(60, padtop, 60, padbot);
            ll.addView(tv);
            // The row index is stored as an Integer; it is compared with 0 and used to index the
            // name list.
            tv.setTag(position);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The literal 0 is autoboxed to Integer, so equals matches the Integer tag.
                    if (view.getTag().equals(0)) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(
                                new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault));

                        // Set an EditText view to get user input
                        final EditText input = new EditText(getActivity());
                        alert.setMessage("Enter Playlist Name");
                        alert.setTitle("Enter Playlist Name");

                        alert.setView(input);

                        alert.setPositiveButton("Create", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String value = input.getText().toString();
                                ContentValues playlist = new ContentValues();
                                playlist.put(MediaStore.Audio.Playlists.NAME, value);
                                // MediaStore playlist dates are in seconds, hence the division by
                                // 1000.
                                playlist.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
                                playlist.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                                resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist);

                                // The new playlist's id is taken from the last row by id of a
                                // fresh query over all playlists, as ids only grow.
                                Cursor cursor = resolver.query(uri, new String[]{"*"}, null, null, MediaStore.Audio.Playlists._ID);

                                // On an empty or null cursor nothing is added and no list is
                                // refreshed.
                                if (cursor != null && cursor.moveToLast()) {
                                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                                    playlistNames.put(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)), name);
                                    for (Song track : tracks) {
                                        // Each track id is narrowed to int for the helper; the
                                        // playlist id comes from the last row of the sorted query.
                                        MediaHelper.addToPlaylist(getActivity().getContentResolver(), (int) track.getId(), cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)));
                                    }
                                    // Finds the host MainFragment by container id and searches its
                                    // child fragments; the cast throws if that container holds
                                    // another fragment type.
                                    FragmentManager manager = ((MainFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.parent_container)).getChildFragmentManager();
                                    List<Fragment> fragments = manager.getFragments();
                                    for (Fragment f : fragments) {

                                        // Only the first PlaylistsFragment found is updated, then
                                        // the loop stops.
                                        if (f instanceof PlaylistsFragment) {
                                            ((PlaylistsFragment) f).adapter.add(value);
                                            ((PlaylistsFragment) f).playlistIds.put(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)), name);
                                            ((PlaylistsFragment) f).adapter.notifyDataSetChanged();
                                            break;
                                        }

                                    }

                                    cursor.close();
                                }
                            }
                        });

                        alert.show();
                    } else {
                        // Name to id goes through the map, so playlists sharing a name resolve to
                        // whichever id is met first, and an unknown name gives 0.
                        long id = findPlaylistId(playlist.get((Integer) view.getTag()));
                        for (Song track : tracks) {
                            MediaHelper.addToPlaylist(getActivity().getContentResolver(), (int) track.getId(), id);
                        }
                    }

                    // Runs for both kinds of row; for the create row the name prompt is already
                    // its own dialog, so only the picker closes.
                    dialog.dismiss();
                }
            });
            position++;
        }
        dialog.setTitle("Select Playlist");
        dialog.setView(sv);
        dialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_settings is consumed, and nothing is done for it.
        int id = item.getItemId();


        if (id == R.id.action_settings) {
            return true;
        }

        return false;
    }


    /**
     * Empty, so a pause request through this control leaves playback running.
     */
    @Override
    public void pause() {

    }

    @Override
    public boolean canPause() {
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
        // Gives the service position only when the service exists, playing is true and the service
        // reports playing; any other case gives 0.
        return playerActivity.getMusicService() != null && playing ? (playerActivity.getMusicService()
                .isPlaying() ? playerActivity.getMusicService().getPosition() : 0) : 0;
    }

    @Override
    public int getDuration() {
        return playerActivity.getMusicService() != null && playing ? (playerActivity.getMusicService()
                .isPlaying() ? playerActivity.getMusicService().getDuration() : 0) : 0;
    }

    @Override
    public boolean isPlaying() {
        return playerActivity.getMusicService() != null && playing ? playerActivity
                .getMusicService()
                .isPlaying() : false;
    }

    @Override
    public void seekTo(int i) {
        playerActivity.getMusicService().seekTo(i);
    }

    @Override
    public void start() {
        playerActivity.getMusicService().resumePlayback();
    }

    /**
     * Linear search of playlistNames values in HashMap order; returns the key of the first match,
     * or 0 when no name matches.
     */
    public long findPlaylistId(String name) {
        for (Map.Entry<Long, String> entry : playlistNames.entrySet()) {
            if (entry.getValue().equals(name)) {
                return entry.getKey();
            }
        }
        return 0;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both fields hold the same host; getActivity already returns it once super.onAttach has
        // run.
        playerActivity = (ServiceProvider) getActivity();
        this.activity = (FragmentActivity) activity;

    }
}
