/*
 * Drives the song long-press menu, and the now-playing panel's popup, through the running app and
 * checks each action's effect on the music service, the media store, the song file's tags and the
 * intents the activity starts. Each test gets a fresh temporary music folder that Host fills and
 * starts MainActivity on, so no files carry over between tests. The menu helper lays a list out,
 * long-presses a row and taps a dialog entry by its label. The other helpers read back the
 * snackbar, a playlist's member titles, the latest dialog's edit fields or the share chooser.
 */
package com.dralavo.kumar.varun.songapp.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dralavo.kumar.varun.songapp.Host;
import com.dralavo.kumar.varun.songapp.activity.HelperActivity;
import com.dralavo.kumar.varun.songapp.activity.MainActivity;
import com.dralavo.kumar.varun.songapp.database.FavoritesDatabase;
import com.dralavo.kumar.varun.songapp.services.MusicService;
import com.wave.music.player.pro.R;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongMenuTest {

    /**
     * The rule makes and deletes a new folder for each test, so one test's file edits and
     * deletions never reach the next.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File music;
    private Host host;
    private MainActivity activity;
    private MusicService service;

    @Before
    public void start() throws Exception {
        // The folder has to exist before Host starts the app on it; the activity and service are
        // then cached from the host for the assertions.
        music = temp.newFolder("music");
        host = Host.startWithLibrary(music);
        activity = host.activity;
        service = host.musicService;
    }

    /** The Songs tab: 0 Shuffle play, 1 Airegin, 2 Blue Train, 3 Come Together, 4 Something. */
    private RecyclerView songs() {
        // Several tabs' lists share this id, so the lookup goes through the Songs tab's own view
        // rather than the activity.
        return (RecyclerView) host.tab(SongListFragment.class).getView().findViewById(R.id.activity_stickylistheaders_listview);
    }

    /**
     * item is a string resource id, resolved with getString so the tap matches the label the
     * dialog shows.
     */
    private void menu(RecyclerView list, int row, int item) {
        // Measuring and laying out first binds view holders; without a layout,
        // findViewHolderForAdapterPosition can return null for the row.
        list.measure(1080, 5000);
        list.layout(0, 0, 1080, 5000);
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        Host.idle();
        Host.tapInDialog(activity.getString(item));
    }

    private String snackbar() {
        // The id comes from the design support library's R, not the app's.
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    /**
     * Finds the playlist by exact name and returns its member titles in cursor order. Example:
     * after adding row 2 and then row 3 to Mix, it gives [Blue Train, Come Together].
     */
    private List<String> playlist(String name) {
        Cursor playlists = activity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                null, MediaStore.Audio.Playlists.NAME + "=?", new String[]{name}, null);
        // moveToFirst is false when no playlist has the name, which turns a missing playlist into
        // an assertion failure.
        assertTrue(playlists.moveToFirst());
        // Members are queried by the playlist's _ID, not by its name.
        Cursor members = activity.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external",
                playlists.getLong(playlists.getColumnIndex(MediaStore.Audio.Playlists._ID))), null, null, null, null);
        List<String> titles = new ArrayList<>();
        while (members.moveToNext()) titles.add(members.getString(members.getColumnIndex(MediaStore.Audio.Media.TITLE)));
        return titles;
    }

    private void assertShared(File file) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void playNextAndAddToQueue() {
        // Before any song plays, Play next only reports the empty queue in a snackbar.
        menu(songs(), 1, R.string.play_next);
        assertEquals(activity.getString(R.string.queue_empty), snackbar());

        // Playing row 2 fills the service's playlist, giving the later menu actions a queue to
        // change.
        Host.clickRow(songs(), 2);
        menu(songs(), 4, R.string.play_next);
        // Play next lands right after the current index, while Add to queue appends at the end.
        assertEquals("Something", service.playlist.get(service.index + 1).getTitle());
        menu(songs(), 1, R.string.add_to_queue);
        assertEquals("Airegin", service.playlist.get(service.playlist.size() - 1).getTitle());
    }

    @Test
    public void addToPlaylistCreatesOrPicksAPlaylist() {
        // With no playlist yet, the dialog goes through create: tap create, type the name,
        // confirm.
        menu(songs(), 2, R.string.add_to_playlist);
        Host.tapInDialog(activity.getString(R.string.create_playlist));
        Host.typeInDialog("Mix");
        Host.tapInDialog(activity.getString(R.string.create));
        assertEquals("[Blue Train]", playlist("Mix").toString());
        // The Playlists tab's id map must hold the new name as well.
        assertTrue(host.tab(PlaylistsFragment.class).playlistIds.containsValue("Mix"));

        // The second time, the picker lists Mix itself; picking it appends and keeps the earlier
        // song first.
        menu(songs(), 3, R.string.add_to_playlist);
        Host.tapInDialog("Mix");
        assertEquals("[Blue Train, Come Together]", playlist("Mix").toString());
    }

    @Test
    public void addToFavouritesShowsInFavourites() {
        menu(songs(), 2, R.string.add_to_fav);
        PlaylistsFragment playlists = host.tab(PlaylistsFragment.class);
        ListView list = (ListView) playlists.getView().findViewById(R.id.activity_stickylistheaders_listview);
        // Clicking row 4 of the Playlists list is expected to open favourites as the tab's first
        // child fragment.
        list.performItemClick(null, 4, 4);
        Host.idle();
        PlaylistFragment favourites = (PlaylistFragment) playlists.getChildFragmentManager().getFragments().get(0);
        List<String> titles = Host.texts((RecyclerView) favourites.getView().findViewById(R.id.activity_stickylistheaders_listview),
                R.id.list_item_sticky_header_media_album_name);
        // The titles are the failure message, so a miss shows what was listed.
        assertTrue(titles.toString(), titles.contains("Blue Train"));
    }

    @Test
    public void tagMusicSavesThreeTagsAndRefusesInnerSpaces() throws Exception {
        menu(songs(), 2, R.string.tag_music);
        // Fills the tag dialog's edit fields in tree order; setFields fails with an index error if
        // the dialog has fewer fields than values.
        setFields("rock", "live", "fifties");
        Host.tapInDialog(activity.getString(R.string.save));
        // Saved as one comma-joined CUSTOM1 field without spaces; row 2 is the song stored in
        // a.mp3.
        assertEquals("rock,live,fifties", Host.tag(new File(music, "a.mp3"), FieldKey.CUSTOM1));

        menu(songs(), 2, R.string.tag_music);
        // Reopening splits the stored field back into the three inputs.
        assertEquals("[rock, live, fifties]", fields().toString());
        // An inner space is refused: a warning toast shows and the file keeps its earlier value.
        setFields("hard rock", "live", "fifties");
        Host.tapInDialog(activity.getString(R.string.save));
        assertEquals(activity.getString(R.string.tag_warning), ShadowToast.getTextOfLatestToast());
        assertEquals("rock,live,fifties", Host.tag(new File(music, "a.mp3"), FieldKey.CUSTOM1));
    }

    /**
     * Depth-first walk that adds each EditText in child order and returns the same list it was
     * given; that order fixes each dialog field's index.
     */
    private List<EditText> editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                editTexts(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private List<EditText> dialogFields() {
        // Only the latest dialog is searched, so callers must open the dialog in question first.
        return editTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<EditText>());
    }

    private void setFields(String... values) {
        // The dialog is searched again for each value; the fields stay the same as long as the
        // same dialog is showing.
        for (int i = 0; i < values.length; i++) dialogFields().get(i).setText(values[i]);
    }

    private List<String> fields() {
        List<String> values = new ArrayList<>();
        for (EditText field : dialogFields()) values.add(field.getText().toString());
        return values;
    }

    @Test
    public void trackInfoShowsTheFileDetails() throws Exception {
        menu(songs(), 2, R.string.track_info);
        List<String> texts = Host.dialogTexts();
        for (String value : new String[]{"Blue Train", "John Coltrane", "Jazz", "1957", "128", "0:02"}) {
            assertTrue(value + " in " + texts, texts.contains(value));
        }
        // The format name sits inside a longer text, so it is matched as a substring of all texts
        // joined.
        assertTrue(texts.toString(), texts.toString().contains("MPEG-1 Layer 3"));
    }

    /** Picks an image in HelperActivity, as the user would, and hands the result back to the app. */
    private String chooseImage() throws Exception {
        // The copy throws if cover.png already exists, so this runs once per test; the picker grid
        // is then expected to list just this Pictures folder.
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        File cover = new File(pictures, "cover.png");
        Files.copy(new File("src/main/res/drawable/album_blue.png").toPath(), cover.toPath());

        Host.tapInDialog(activity.getString(R.string.choose_img));
        // The request intent is kept so the helper's result can be routed back to it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(HelperActivity.class.getName(), request.getComponent().getClassName());
        // Robolectric only records the start, so the helper activity is built from the same intent
        // and set up by hand.
        ActivityController<HelperActivity> helper = Robolectric.buildActivity(HelperActivity.class, request).setup();
        RecyclerView grid = (RecyclerView) helper.get().findViewById(R.id.gridView1);
        assertEquals("[Pictures]", Host.texts(grid, R.id.album_name).toString());
        // The first click opens the folder; its images sit in a fragment in grid_layout, so the
        // grid is looked up again before picking.
        Host.clickRow(grid, 0);
        grid = (RecyclerView) helper.get().getSupportFragmentManager().findFragmentById(R.id.grid_layout)
                .getView().findViewById(R.id.gridView1);
        Host.clickRow(grid, 0);
        assertTrue(helper.get().isFinishing());
        // Hands the helper's result code and data to the main activity, as the system would on
        // return.
        shadowOf(activity).receiveResult(request, shadowOf(helper.get()).getResultCode(), shadowOf(helper.get()).getResultIntent());
        Host.idle();
        return cover.getAbsolutePath();
    }

    @Test
    public void editTagsWritesTagsAndTheChosenAlbumArt() throws Exception {
        menu(songs(), 2, R.string.edit_tags);
        // In this dialog field 0 holds the title and field 3 the genre.
        dialogFields().get(0).setText("Blue Train Take 8");
        dialogFields().get(3).setText("Hard Bop");
        String cover = chooseImage();
        assertTrue(Host.dialogTexts().contains(cover));
        Host.tapInDialog(activity.getString(R.string.ok));

        File song = new File(music, "a.mp3");
        assertEquals("Blue Train Take 8", Host.tag(song, FieldKey.TITLE));
        assertEquals("Hard Bop", Host.tag(song, FieldKey.GENRE));
        // An untouched field keeps its value.
        assertEquals("John Coltrane", Host.tag(song, FieldKey.ARTIST));
        // The artwork stored in the file must be exactly as many bytes as the chosen image file.
        assertEquals(new File(cover).length(), AudioFileIO.read(song).getTag().getFirstArtwork().getBinaryData().length);
        // The Songs list refreshes later, so a second of main looper time passes before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Host.texts(songs(), R.id.list_item_sticky_header_media_album_name).contains("Blue Train Take 8"));
    }

    @Test
    public void editTagsOnTheArtistPageGetsTheChosenImage() throws Exception {
        ArtistFragment artists = host.tab(ArtistFragment.class);
        Host.clickRow((RecyclerView) artists.getView().findViewById(R.id.activity_stickylistheaders_listview), 0);
        // The artist page is the tab's first child fragment, and its song list is found among the
        // page's children by type.
        ArtistDetailFragment page = (ArtistDetailFragment) artists.getChildFragmentManager().getFragments().get(0);
        SongListFragment tab = null;
        for (android.support.v4.app.Fragment f : page.getChildFragmentManager().getFragments()) {
            if (f instanceof SongListFragment) tab = (SongListFragment) f;
        }
        menu((RecyclerView) tab.getView().findViewById(R.id.activity_stickylistheaders_listview), 0, R.string.edit_tags);
        String cover = chooseImage();
        assertTrue(Host.dialogTexts().contains(cover));
    }

    @Test
    public void deletePermanentlyRemovesFileRowAndListRow() {
        menu(songs(), 2, R.string.delete_permanently);
        Host.tapInDialog(activity.getString(R.string.yes));
        assertFalse(new File(music, "a.mp3").exists());
        // A count of zero means no media store row with that title is left.
        assertEquals(0, activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.TITLE + "=?", new String[]{"Blue Train"}, null).getCount());
        assertFalse(Host.texts(songs(), R.id.list_item_sticky_header_media_album_name).contains("Blue Train"));
    }

    @Test
    public void shareSendsTheFileFromTheSongsAndFolderLists() {
        menu(songs(), 2, R.string.share);
        assertShared(new File(music, "a.mp3"));

        FolderFragment root = host.tab(FolderFragment.class);
        // Each folder row click replaces the fragment in fragment_layout, so the current folder is
        // fetched again after each one; in the inner folder, row 1 is a.mp3.
        Host.clickRow((RecyclerView) root.getView().findViewById(R.id.activity_stickylistheaders_listview), 0);
        FolderFragment top = (FolderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
        Host.clickRow((RecyclerView) top.getView().findViewById(R.id.activity_stickylistheaders_listview), 0);
        FolderFragment folder = (FolderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
        menu((RecyclerView) folder.getView().findViewById(R.id.activity_stickylistheaders_listview), 1, R.string.share);
        assertShared(new File(music, "a.mp3"));
    }

    @Test
    public void panelPopupActsOnThePlayingSong() {
        Host.clickRow(songs(), 2);
        // Clicking parent expands the panel before its popup is used.
        activity.findViewById(R.id.parent).performClick();
        host.settle();

        popup(R.string.track_info);
        assertTrue(Host.dialogTexts().contains("John Coltrane"));
        popup(R.string.add_to_fav);
        // The first favourite must carry the playing song's id.
        assertEquals(service.songId, FavoritesDatabase.getInstance(activity).getFavorites().get(0).getId());
        popup(R.string.share);
        assertShared(new File(music, "a.mp3"));
        popup(R.string.add_to_playlist);
        assertTrue(Host.dialogTexts().toString(), Host.dialogTexts().size() > 0);
        popup(R.string.equalizer);
        // The equalizer goes into the queue_replace container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.queue_replace) instanceof EqualizerFragment);
    }

    private void popup(int item) {
        // The popup is opened afresh for each item.
        activity.findViewById(R.id.pause_panel).performClick();
        Host.tapInPopup(activity.getString(item));
    }
}
