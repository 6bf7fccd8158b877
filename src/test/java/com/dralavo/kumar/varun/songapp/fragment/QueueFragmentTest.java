/*
 * Robolectric tests for the queue screen. Setup plays Blue Train from row 2 of the Songs tab,
 * expands the player panel, opens the queue and lays out its RecyclerView at 1080 × 1920, so view
 * holders exist. Row titles come straight from the adapter's items. Drags and swipes are made by
 * calling the ItemTouchHelper callback, which is reached by reflection like the dialog's custom
 * view. Assertions compare the queue with the music service's playlist and index.
 */
package com.dralavo.kumar.varun.songapp.fragment;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dralavo.kumar.varun.songapp.Host;
import com.dralavo.kumar.varun.songapp.activity.MainActivity;
import com.dralavo.kumar.varun.songapp.model.Song;
import com.dralavo.kumar.varun.songapp.services.MusicService;
import com.wave.music.player.pro.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QueueFragmentTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private MainActivity activity;
    private MusicService service;
    private QueueFragment queue;
    private RecyclerView list;

    /** Plays Blue Train from the Songs tab, expands the panel and opens the queue. */
    @Before
    public void openQueue() throws Exception {
        Host host = Host.startWithLibrary(temp.newFolder("music"));
        activity = host.activity;
        service = host.musicService;
        Host.clickRow((RecyclerView) host.tab(SongListFragment.class).getView()
                .findViewById(R.id.activity_stickylistheaders_listview), 2);
        activity.findViewById(R.id.parent).performClick();
        host.settle();
        activity.findViewById(R.id.queue).performClick();
        Host.idle();
        queue = (QueueFragment) activity.getSupportFragmentManager().findFragmentById(R.id.queue_replace);
        list = (RecyclerView) queue.getView().findViewById(R.id.activity_stickylistheaders_listview);
        // Without a measure and layout pass, findViewHolderForAdapterPosition finds no holders.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
    }

    private String playing() {
        return service.playlist.get(service.index).getTitle();
    }

    private String rows() {
        List<String> titles = new ArrayList<>();
        for (Song song : queue.adapter.items) titles.add(song.getTitle());
        return titles.toString();
    }

    /**
     * Lays the list out again before each lookup, so holders match the adapter after moves and
     * swipes.
     */
    private RecyclerView.ViewHolder row(int position) {
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    private ItemTouchHelper.Callback touch() {
        return ReflectionHelpers.getField(queue.itemTouchHelper, "mCallback");
    }

    /**
     * The custom view of the latest AlertDialog, read from its private mAlert.mView.
     */
    private static Object dialogView() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "mAlert"), "mView");
    }

    @Test
    public void listsTheQueueWithThePlayingSongHighlightedAndATapPlaysThatRow() {
        assertEquals("[Airegin, Blue Train, Come Together, Something]", rows());
        // The playing song, Blue Train, sits at position 1 and is the selected row.
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isSelected());
        // The playing row shows a colour of its own; the others do not.
        Drawable playingRow = list.findViewHolderForAdapterPosition(1).itemView.getBackground().getCurrent();
        assertNotEquals(activity.getResources().getColor(R.color.appColor), ((ColorDrawable) playingRow).getColor());
        assertFalse(list.findViewHolderForAdapterPosition(0).itemView.getBackground().getCurrent() instanceof ColorDrawable);

        // Tapping row 3 plays Something and moves the selection with it.
        Host.clickRow(list, 3);
        assertEquals("Something", playing());
        assertTrue(list.findViewHolderForAdapterPosition(3).itemView.isSelected());
    }

    @Test
    public void dragAndSwipeKeepWhatPlaysNext() {
        // One drag carries the row over three rows, past the playing one.
        RecyclerView.ViewHolder dragged = row(3);
        // The same holder moves one step each call, 3 to 2, 2 to 1 and 1 to 0, so Something ends
        // first and Blue Train shifts to position 2 while still playing.
        touch().onMove(list, dragged, row(2));
        touch().onMove(list, dragged, row(1));
        touch().onMove(list, dragged, row(0));
        assertEquals("[Something, Airegin, Blue Train, Come Together]", rows());
        assertEquals("Blue Train", playing());
        assertTrue(row(2).itemView.isSelected());

        // A swipe removes Airegin, and Blue Train keeps playing; playNext then reaches Come
        // Together, so the service follows the edited order.
        touch().onSwiped(row(1), ItemTouchHelper.LEFT);
        assertEquals("[Something, Blue Train, Come Together]", rows());
        assertEquals("Blue Train", playing());
        service.skipping = true;
        service.playNext();
        assertEquals("Come Together", playing());
    }

    @Test
    public void shuffleKeepsThePlayingSongCurrent() {
        queue.getView().findViewById(R.id.shuffle).performClick();
        assertEquals("Blue Train", playing());
        // After shuffling, the playing song's adapter index is service.index minus one, for
        // example 0 when the index is 1, so the adapter list sits one place behind
        // service.playlist.
        assertEquals(service.index - 1, queue.adapter.items.indexOf(service.playlist.get(service.index)));
    }

    @Test
    public void saveStoresTheQueueAsANewPlaylist() {
        // Save opens a list dialog; its first entry opens a second dialog whose view is an
        // EditText for the name.
        queue.getView().findViewById(R.id.save).performClick();
        ((LinearLayout) ((ScrollView) dialogView()).getChildAt(0)).getChildAt(0).performClick();
        // dialogView() now reads the newer name dialog.
        Host.idle();
        ((EditText) dialogView()).setText("Evening");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        Cursor playlists = activity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                null, MediaStore.Audio.Playlists.NAME + "=?", new String[]{"Evening"}, null);
        assertTrue(playlists.moveToFirst());
        Cursor members = activity.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external",
                playlists.getLong(playlists.getColumnIndex(MediaStore.Audio.Playlists._ID))), null, null, null, null);
        List<String> titles = new ArrayList<>();
        while (members.moveToNext()) titles.add(members.getString(members.getColumnIndex(MediaStore.Audio.Media.TITLE)));
        // The new playlist holds the queue in its shown order.
        assertEquals("[Airegin, Blue Train, Come Together, Something]", titles.toString());
    }
}
