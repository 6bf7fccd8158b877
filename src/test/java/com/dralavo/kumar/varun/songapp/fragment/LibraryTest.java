/*
 * Walks the library tabs of the main screen on a Host-built library, with a second temporary
 * folder serving as another storage root for the folders tab. The tests check listing, sorting and
 * detail pages, plus long-press share, rename and delete on the audio files. They also check that
 * a chosen sort and the default folder survive a restart through host.start(). Detail pages open
 * inside a tab's own child fragment manager, which shown() searches. After a return,
 * assertTabsBack expects the tab strip visible and paging on again.
 */
package com.dralavo.kumar.varun.songapp.fragment;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dralavo.kumar.varun.songapp.Host;
import com.dralavo.kumar.varun.songapp.activity.MainActivity;
import com.dralavo.kumar.varun.songapp.prefs.AppPrefs;
import com.wave.music.player.pro.R;

import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    @Rule
    public TemporaryFolder otherStorage = new TemporaryFolder();
    private File music;
    private Host host;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        music = temp.newFolder("music");
        host = Host.startWithLibrary(music);
        activity = host.activity;
    }

    private MainFragment main() {
        return (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.parent_container);
    }

    private RecyclerView list(Fragment fragment, int id) {
        return (RecyclerView) fragment.getView().findViewById(id);
    }

    /**
     * Row 0 is the shuffle row, so the list holds one entry more than the library has songs.
     */
    private String songs() {
        return Host.texts(list(host.tab(SongListFragment.class), R.id.activity_stickylistheaders_listview),
                R.id.list_item_sticky_header_media_album_name).toString();
    }

    /** The fragment on top of a tab's own child stack. */
    private <T extends Fragment> T shown(Fragment tab, Class<T> type) {
        // Idles first so that a pending child transaction has been committed. The first fragment
        // of the requested type is returned, and finding none fails the test.
        Host.idle();
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("No " + type.getSimpleName());
    }

    private void back() {
        activity.onBackPressed();
        Host.idle();
    }

    private void longPress(RecyclerView list, int position) {
        // The list is measured tall with raw numbers, which act as UNSPECIFIED specs, so the
        // requested position has a laid-out holder to long-press.
        list.measure(1080, 5000);
        list.layout(0, 0, 1080, 5000);
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        Host.idle();
    }

    /** A finger's tap on the middle of the view, given to the screen it is on as a device would. */
    private void tap(View screen, View view) {
        // Settling first gives real positions. The point is taken relative to the screen view, and
        // both events share the down time t, with the up event 50 ms later.
        host.settle();
        int[] at = new int[2], origin = new int[2];
        view.getLocationInWindow(at);
        screen.getLocationInWindow(origin);
        float x = at[0] - origin[0] + view.getWidth() / 2f, y = at[1] - origin[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }

    private void assertTabsBack() {
        assertEquals(View.VISIBLE, main().tabLayout.getVisibility());
        // Reads the view pager's private pagingEnabled flag, which must be on again after leaving
        // a detail page.
        assertTrue(org.robolectric.util.ReflectionHelpers.<Boolean>getField(main().viewPager, "pagingEnabled"));
    }

    @Test
    public void songsTabListsEverySongAndRemembersItsSort() throws Exception {
        assertEquals("[Shuffle play, Airegin, Blue Train, Come Together, Something]", songs());
        // The artist field of the shuffle row reads All tracks.
        assertEquals("[All tracks, Sonny Rollins, John Coltrane, The Beatles, The Beatles]",
                Host.texts(list(host.tab(SongListFragment.class), R.id.activity_stickylistheaders_listview),
                        R.id.list_item_sticky_header_media_artist_name).toString());

        RecyclerView list = list(host.tab(SongListFragment.class), R.id.activity_stickylistheaders_listview);
        // Each pair holds a popup label and the song order it must produce. The menu sits on row
        // 0's expanded_menu button, and the artist sort puts Blue Train ahead of Airegin.
        for (String[] sort : new String[][]{
                {"Sort Artist A-Z", "[Shuffle play, Blue Train, Airegin, Come Together, Something]"},
                {"Sort Album Z-A", "[Shuffle play, Airegin, Blue Train, Something, Come Together]"},
                {"Sort Z-A", "[Shuffle play, Something, Come Together, Blue Train, Airegin]"}}) {
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.expanded_menu).performClick();
            Host.tapInPopup(sort[0]);
            assertEquals(sort[0], sort[1], songs());
        }

        activity.finish();
        activity = host.start();
        // The last sort chosen, Z-A, is restored on a fresh start.
        assertEquals("[Shuffle play, Something, Come Together, Blue Train, Airegin]", songs());
    }


    @Test
    public void albumsTabOpensAnAlbumAndReturns() {
        AlbumListFragment albums = host.tab(AlbumListFragment.class);
        RecyclerView grid = list(albums, R.id.gridView1);
        // By default the albums are ordered by title, unlike the artist order that
        // albumsAreSortedByArtistWhenSetSo sets.
        assertEquals("[Abbey Road, Blue Train, Saxophone Colossus]", Host.texts(grid, R.id.album_name).toString());
        assertEquals("[The Beatles, John Coltrane, Sonny Rollins]", Host.texts(grid, R.id.artist_name).toString());

        Host.clickRow(grid, 0);
        DetailListFragment detail = shown(albums, DetailListFragment.class);
        assertEquals("Abbey Road", ((TextView) detail.getView().findViewById(R.id.title)).getText().toString());
        // The subtitle is the artist in capitals, after the literal "by" and four spaces.
        assertEquals("by    THE BEATLES", ((TextView) detail.getView().findViewById(R.id.sub_title)).getText().toString());
        RecyclerView tracks = list(detail, R.id.scrollableview);
        assertEquals("[Come Together, Something]", Host.texts(tracks, R.id.list_item_sticky_header_media_album_name).toString());

        // Track row 1 of the album is Something; settle lets playback start.
        Host.clickRow(tracks, 1);
        host.settle();
        assertEquals("Something", host.musicService.playlist.get(host.musicService.index).getTitle());
        assertTrue(host.musicService.isPlaying());

        back();
        assertTabsBack();
    }

    @Test
    public void albumsAreSortedByArtistWhenSetSo() throws Exception {
        // The order is stored before the restart so that the new start picks it up.
        AppPrefs.getInstance().setAlbumSortOrder("artist");
        activity.finish();
        activity = host.start();
        assertEquals("[Blue Train, Saxophone Colossus, Abbey Road]",
                Host.texts(list(host.tab(AlbumListFragment.class), R.id.gridView1), R.id.album_name).toString());
    }

    @Test
    public void albumLongPressSharesRenamesAndDeletes() throws Exception {
        AlbumListFragment albums = host.tab(AlbumListFragment.class);
        longPress(list(albums, R.id.gridView1), 0);
        Host.tapInDialog(activity.getString(R.string.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share goes through a chooser that wraps the send intent. The album's two songs
        // become two streams, and no second activity is started.
        assertEquals(2, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertNull(shadowOf(activity).getNextStartedActivity());

        longPress(list(albums, R.id.gridView1), 0);
        Host.tapInDialog(activity.getString(R.string.edit));
        Host.typeInDialog("Abbey Road Remastered");
        Host.tapInDialog(activity.getString(R.string.rename));
        // Renaming the album rewrites the album tag of c.mp3 and leaves its title alone.
        assertEquals("Abbey Road Remastered", Host.tag(new File(music, "c.mp3"), FieldKey.ALBUM));
        assertEquals("Come Together", Host.tag(new File(music, "c.mp3"), FieldKey.TITLE));

        // Position 2 is Saxophone Colossus. Its one file, b.mp3, is deleted from disk, which
        // leaves two albums.
        longPress(list(albums, R.id.gridView1), 2);
        Host.tapInDialog(activity.getString(R.string.delete_permanently));
        Host.tapInDialog(activity.getString(R.string.yes));
        assertFalse(new File(music, "b.mp3").exists());
        assertEquals(2, list(albums, R.id.gridView1).getAdapter().getItemCount());
    }

    @Test
    public void artistsTabOpensAnArtistPageAndReturns() {
        ArtistFragment artists = host.tab(ArtistFragment.class);
        RecyclerView list = list(artists, R.id.activity_stickylistheaders_listview);
        assertEquals("[John Coltrane, Sonny Rollins, The Beatles]",
                Host.texts(list, R.id.list_item_sticky_header_media_album_name).toString());
        assertEquals("[1 Song, 1 Song, 2 Songs]", Host.texts(list, R.id.list_item_sticky_header_media_artist_name).toString());

        Host.clickRow(list, 2);
        ArtistDetailFragment page = shown(artists, ArtistDetailFragment.class);
        assertEquals(3, page.tabLayout.getTabCount());
        assertEquals("Albums", page.tabLayout.getTabAt(2).getText().toString());
        ViewGroup strip = (ViewGroup) page.tabLayout.getChildAt(0);
        for (int tab : new int[]{2, 0, 1}) {
            tap(page.getView(), strip.getChildAt(tab));
            assertEquals(tab, page.viewPager.getCurrentItem());
        }
        SongListFragment songs = shown(page, SongListFragment.class);
        assertEquals("[Come Together, Something]", Host.texts(list(songs, R.id.activity_stickylistheaders_listview),
                R.id.list_item_sticky_header_media_album_name).toString());
        AlbumListFragment albums = shown(page, AlbumListFragment.class);
        assertEquals("[Abbey Road]", Host.texts(list(albums, R.id.gridView1), R.id.album_name).toString());

        back();
        assertTabsBack();
    }

    @Test
    public void artistLongPressRenamesAndDeletes() throws Exception {
        ArtistFragment artists = host.tab(ArtistFragment.class);
        // Position 0 is the first artist by name; its one file, a.mp3, goes. Its menu also offers
        // add to playlist.
        longPress(list(artists, R.id.activity_stickylistheaders_listview), 0);
        assertTrue(Host.find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.add_to_playlist)) != null);
        Host.tapInDialog(activity.getString(R.string.delete_permanently));
        Host.tapInDialog(activity.getString(R.string.yes));
        assertFalse(new File(music, "a.mp3").exists());
        assertEquals(2, list(artists, R.id.activity_stickylistheaders_listview).getAdapter().getItemCount());

        // With that artist gone, position 1 is The Beatles. The rename writes the artist tag of
        // d.mp3 and keeps its album and title.
        longPress(list(artists, R.id.activity_stickylistheaders_listview), 1);
        Host.tapInDialog(activity.getString(R.string.edit));
        Host.typeInDialog("Beatles");
        Host.tapInDialog(activity.getString(R.string.rename));
        assertEquals("Beatles", Host.tag(new File(music, "d.mp3"), FieldKey.ARTIST));
        assertEquals("Abbey Road", Host.tag(new File(music, "d.mp3"), FieldKey.ALBUM));
        assertEquals("Something", Host.tag(new File(music, "d.mp3"), FieldKey.TITLE));

        // With its songs gone meanwhile, the artist's menu still makes a new, empty playlist.
        activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
        longPress(list(artists, R.id.activity_stickylistheaders_listview), 0);
        Host.tapInDialog(activity.getString(R.string.add_to_playlist));
        Host.tapInDialog(activity.getString(R.string.create_playlist));
        Host.typeInDialog("Empty");
        Host.tapInDialog(activity.getString(R.string.create));
        assertEquals(activity.getString(R.string.added_to_playlist),
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void genresTabListsAGenreAndRenamesIt() throws Exception {
        GenresTabFragment genres = host.tab(GenresTabFragment.class);
        ListView list = (ListView) genres.getView().findViewById(R.id.activity_stickylistheaders_listview);
        // Genres use a ListView with two rows, Jazz then Rock.
        assertEquals(2, list.getAdapter().getCount());
        // getView builds a detached row for position 1, which serves both for reading its texts
        // and as the clicked view.
        View rock = list.getAdapter().getView(1, null, list);
        assertEquals("Rock", ((TextView) rock.findViewById(R.id.list_item_sticky_header_media_album_name)).getText().toString());
        assertEquals("2 Songs", ((TextView) rock.findViewById(R.id.list_item_sticky_header_media_artist_name)).getText().toString());

        list.performItemClick(rock, 1, 1);
        SongListFragment songs = shown(genres, SongListFragment.class);
        assertEquals("[Come Together, Something]", Host.texts(list(songs, R.id.activity_stickylistheaders_listview),
                R.id.list_item_sticky_header_media_album_name).toString());
        back();
        assertTabsBack();

        // The long-click listener is called directly with the same detached row.
        list.getOnItemLongClickListener().onItemLongClick(list, rock, 1, 1);
        Host.idle();
        Host.tapInDialog(activity.getString(R.string.edit));
        Host.typeInDialog("Pop");
        Host.tapInDialog(activity.getString(R.string.rename));
        // Renaming the genre changes only the genre tag of c.mp3 among those checked.
        assertEquals("Pop", Host.tag(new File(music, "c.mp3"), FieldKey.GENRE));
        assertEquals("The Beatles", Host.tag(new File(music, "c.mp3"), FieldKey.ARTIST));
    }

    @Test
    public void foldersTabBrowsesPlaysAndReopensTheDefaultFolder() throws Exception {
        // Two subfolders whose names share a prefix, plus a song on the second root. Both roots
        // are scanned and the app restarted so that the folders tab sees them.
        new File(music, "Blues").mkdir();
        new File(music, "Blues Live").mkdir();
        Host.writeSong(new File(music, "Blues"), "e", "Naima", "John Coltrane", "Giant Steps", "Jazz", "1960", "6");
        Host.writeSong(new File(music, "Blues Live"), "f", "Impressions", "John Coltrane", "Impressions", "Jazz", "1963", "1");
        Host.writeSong(otherStorage.getRoot(), "z", "Zebra", "Nobody", "Stripes", "Rock", "2001", "1");
        host.provider.scan(music);
        host.provider.scan(otherStorage.getRoot());
        activity.finish();
        activity = host.start();

        FolderFragment root = host.tab(FolderFragment.class);
        List<String> roots = Arrays.asList(music.getParentFile().getName(), otherStorage.getRoot().getName());
        // Root names come from temporary folder names, so the expected order is computed with the
        // same case-insensitive sort.
        Collections.sort(roots, String.CASE_INSENSITIVE_ORDER);
        assertEquals(roots.toString(), Host.texts(list(root, R.id.activity_stickylistheaders_listview),
                R.id.list_item_sticky_header_media_album_name).toString());
        // Picks whichever row holds the music folder's parent. Folder pages replace
        // fragment_layout in the activity, and row 0 of that page is the music folder.
        Host.clickRow(list(root, R.id.activity_stickylistheaders_listview), roots.indexOf(music.getParentFile().getName()));
        FolderFragment parent = (FolderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
        Host.clickRow(list(parent, R.id.activity_stickylistheaders_listview), 0);
        FolderFragment folder = (FolderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
        RecyclerView rows = list(folder, R.id.activity_stickylistheaders_listview);
        // Subfolders come before songs, and the songs are by title. Each subfolder row counts its
        // tracks.
        assertEquals("[Blues, Blues Live, Airegin, Blue Train, Come Together, Something]",
                Host.texts(rows, R.id.list_item_sticky_header_media_album_name).toString());
        assertEquals(Arrays.asList("1 tracks", "1 tracks"),
                Host.texts(rows, R.id.list_item_sticky_header_media_artist_name).subList(0, 2));

        // Row 3 comes after the two folder rows and Airegin, so it is Blue Train.
        Host.clickRow(rows, 3);
        host.settle();
        assertEquals("Blue Train", host.musicService.playlist.get(host.musicService.index).getTitle());

        // Row 4 is Come Together, which goes into a new playlist that the playlists tab must then
        // list. Row 5, Something, is deleted.
        longPress(rows, 4);
        Host.tapInDialog(activity.getString(R.string.add_to_playlist));
        Host.tapInDialog(activity.getString(R.string.create_playlist));
        Host.typeInDialog("Mix");
        Host.tapInDialog(activity.getString(R.string.create));
        assertTrue(host.tab(PlaylistsFragment.class).playlistIds.containsValue("Mix"));
        longPress(rows, 5);
        Host.tapInDialog(activity.getString(R.string.delete_permanently));
        Host.tapInDialog(activity.getString(R.string.yes));
        // Going back and reopening rebuilds the listing, which no longer holds the deleted song.
        back();
        Host.clickRow(list(parent, R.id.activity_stickylistheaders_listview), 0);
        folder = (FolderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
        assertEquals("[Blues, Blues Live, Airegin, Blue Train, Come Together]", Host.texts(list(folder,
                R.id.activity_stickylistheaders_listview), R.id.list_item_sticky_header_media_album_name).toString());

        // Once set as the default, the folder opens straight away on the next start, with its
        // absolute path as the heading.
        folder.getView().findViewById(R.id.set_def).performClick();
        Host.tapInPopup(activity.getString(R.string.set_default_folder));
        activity.finish();
        Host.idle();
        activity = host.start();
        FolderFragment reopened = (FolderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
        assertEquals(music.getAbsolutePath(), ((TextView) reopened.getView().findViewById(R.id.folder_text)).getText().toString());
        assertEquals("[Blues, Blues Live, Airegin, Blue Train, Come Together]", Host.texts(list(reopened,
                R.id.activity_stickylistheaders_listview), R.id.list_item_sticky_header_media_album_name).toString());
    }
}
