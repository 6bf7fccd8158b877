/*
 * Exercises the main screen's toolbar menu on a library built by Host.startWithLibrary: live
 * search and its detail pages, settings, the sleep timer, the info pages, share and store links,
 * and the first-run notes and alerts. The @Before step fills host, activity and service afresh for
 * each test. Tests that restart the app replace activity, while the service field is never
 * reassigned. Every menu tap and back press idles the main looper afterwards, so fragment
 * transactions, dialogs and posted work have run before anything is asserted.
 */
package com.dralavo.kumar.varun.songapp.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dralavo.kumar.varun.songapp.Host;
import com.dralavo.kumar.varun.songapp.fragment.AboutFragment;
import com.dralavo.kumar.varun.songapp.fragment.AlbumListFragment;
import com.dralavo.kumar.varun.songapp.fragment.DetailListFragment;
import com.dralavo.kumar.varun.songapp.fragment.FaqFragment;
import com.dralavo.kumar.varun.songapp.fragment.MainFragment;
import com.dralavo.kumar.varun.songapp.fragment.SearchFragment;
import com.dralavo.kumar.varun.songapp.fragment.SettingsFragment;
import com.dralavo.kumar.varun.songapp.fragment.SongListFragment;
import com.dralavo.kumar.varun.songapp.fragment.WhatsNewFragment;
import com.dralavo.kumar.varun.songapp.prefs.AppPrefs;
import com.dralavo.kumar.varun.songapp.services.MusicService;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.wave.music.player.pro.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Host host;
    private MainActivity activity;
    private MusicService service;

    @Before
    public void start() throws Exception {
        host = Host.startWithLibrary(temp.newFolder("music"));
        activity = host.activity;
        service = host.musicService;
    }

    /**
     * The toolbar belongs to MainFragment, so this works only while MainFragment holds
     * parent_container; once search is open that container holds SearchFragment and the cast
     * fails.
     */
    private Menu menu() {
        return ((MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.parent_container)).toolbar.getMenu();
    }

    private void tapMenu(int id) {
        menu().performIdentifierAction(id, 0);
        Host.idle();
    }

    /**
     * Settings, FAQ, about and what's-new pages are shown in queue_replace, so null here means no
     * such page is open.
     */
    private Fragment overlay() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.queue_replace);
    }

    private void back() {
        activity.onBackPressed();
        Host.idle();
    }

    /**
     * In the title-sorted song tab, row 0 is the shuffle row and row 1 is Airegin, so position 2
     * is Blue Train. settle lets playback start before the caller checks the service.
     */
    private void playBlueTrain() {
        Host.clickRow((RecyclerView) host.tab(SongListFragment.class).getView()
                .findViewById(R.id.activity_stickylistheaders_listview), 2);
        host.settle();
    }

    /**
     * The raw numbers 1080 and 5000 carry no mode bits, so they act as UNSPECIFIED measure specs.
     * The tall pass gives every adapter position a bound holder, which
     * findViewHolderForAdapterPosition needs; otherwise it returns null.
     */
    private static List<String> results(RecyclerView list) {
        list.measure(1080, 5000);
        list.layout(0, 0, 1080, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView text = (TextView) row.findViewById(R.id.title_text);
            // Section heading rows carry title_text. Result rows lack it and show their name in
            // the album-name field, so the fallback covers both kinds.
            if (text == null) text = (TextView) row.findViewById(R.id.list_item_sticky_header_media_album_name);
            rows.add(text.getText().toString());
        }
        return rows;
    }

    @Test
    public void searchShowsLiveSectionsAndOpensWhatIsTapped() {
        menu().findItem(R.id.action_search).expandActionView();
        Host.idle();
        SearchFragment search = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.parent_container);
        search.searchView.setQuery("blue", false);
        Host.idle();
        // Each section heading is a row of its own before its matches, so "blue" yields two
        // headings and two hits.
        assertEquals("[Albums, Blue Train, Songs, Blue Train]", results(search.recyclerView).toString());
        search.searchView.setQuery("beat", false);
        Host.idle();
        // Neither song title contains "beat", so the songs section also matches on the artist.
        assertEquals("[Artists, The Beatles, Songs, Come Together, Something]", results(search.recyclerView).toString());

        // Position 4 counts the headings: Artists, the artist, Songs, Come Together, then
        // Something.
        Host.clickRow(search.recyclerView, 4);
        host.settle();
        assertEquals("Something", service.playlist.get(service.index).getTitle());
        assertTrue(service.isPlaying());
        assertEquals(PanelState.COLLAPSED, activity.slidingLayout.getPanelState());

        // Row 1 is the artist entry. Its detail page opens in the search fragment's own
        // search_layout container, not in the activity's.
        Host.clickRow(search.recyclerView, 1);
        DetailListFragment artist = (DetailListFragment) search.getChildFragmentManager().findFragmentById(R.id.search_layout);
        assertEquals("[Come Together, Something]", Host.texts((RecyclerView) artist.getView().findViewById(R.id.scrollableview),
                R.id.list_item_sticky_header_media_album_name).toString());
        back();
        assertNull(search.getChildFragmentManager().findFragmentById(R.id.search_layout));

        // Querying "blue" again makes row 1 the album entry, whose detail lists its single track.
        search.searchView.setQuery("blue", false);
        Host.idle();
        Host.clickRow(search.recyclerView, 1);
        DetailListFragment album = (DetailListFragment) search.getChildFragmentManager().findFragmentById(R.id.search_layout);
        assertEquals("[Blue Train]", Host.texts((RecyclerView) album.getView().findViewById(R.id.scrollableview),
                R.id.list_item_sticky_header_media_album_name).toString());
        RecyclerView tracks = (RecyclerView) album.getView().findViewById(R.id.scrollableview);
        tracks.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Host.idle();
        // The dialogs come in a chain: the long-press menu, the playlist picker, then the name
        // prompt. The query afterwards counts MediaStore playlists named Found, which shows that
        // one was written.
        Host.tapInDialog(activity.getString(R.string.add_to_playlist));
        Host.tapInDialog(activity.getString(R.string.create_playlist));
        Host.typeInDialog("Found");
        Host.tapInDialog(activity.getString(R.string.create));
        assertEquals(1, activity.getContentResolver().query(android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                null, "name=?", new String[]{"Found"}, null).getCount());
        back();
        // Collapsing the search action view closes the search screen and brings MainFragment back
        // into parent_container.
        search.menu.getItem(search.searchMenuIndex).collapseActionView();
        Host.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.parent_container) instanceof MainFragment);
    }

    @Test
    public void settingsSetShuffleThemesAndAlbumOrder() throws Exception {
        tapMenu(R.id.settings);
        SettingsFragment settings = (SettingsFragment) overlay();
        CheckBox shuffle = (CheckBox) settings.getView().findViewById(R.id.shuffle_preference);
        // The shuffle checkbox stores "shuffle" as the last sort, which the song tab shows on a
        // later start.
        shuffle.performClick();
        assertEquals("shuffle", AppPrefs.getInstance().getLastSort());

        settings.getView().findViewById(R.id.sort_albums).performClick();
        Host.tapInDialog("Sort by Artists");
        assertEquals("artist", AppPrefs.getInstance().getAlbumSortOrder());

        settings.getView().findViewById(R.id.themes).performClick();
        ((View) Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cool Blue Theme").getParent()).performClick();
        // Picking a theme finishes the activity and starts a new one. Building MainActivity from
        // that intent plays out the restart, and the toolbar and status bar colors show the theme
        // took effect.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        activity = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(0xFF43BCDD, ((android.graphics.drawable.ColorDrawable) ((MainFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.parent_container)).toolbar.getBackground()).getColor());
        assertEquals(0xFF2DA3C3, activity.getWindow().getStatusBarColor());

        activity.finish();
        // A cold start through Host shows that the theme, the icon color and the album sort
        // persist. By artist, the albums come out as Blue Train, Saxophone Colossus, Abbey Road
        // instead of by title.
        activity = host.start();
        assertEquals(0xFF2DA3C3, activity.getWindow().getStatusBarColor());
        assertEquals("blue", AppPrefs.getInstance().getIconColor());
        assertEquals("[Blue Train, Saxophone Colossus, Abbey Road]", Host.texts((RecyclerView) host.tab(AlbumListFragment.class)
                .getView().findViewById(R.id.gridView1), R.id.album_name).toString());
        List<String> songs = Host.texts((RecyclerView) host.tab(SongListFragment.class).getView()
                .findViewById(R.id.activity_stickylistheaders_listview), R.id.list_item_sticky_header_media_album_name);
        // Under the shuffle sort only the count is checked: the shuffle row plus the four library
        // songs gives 5.
        assertEquals(5, songs.size());
    }

    /**
     * The fields are looked up in the latest dialog on each call, because each menu tap opens a
     * new dialog. Index 0 is hours, 1 is minutes and 2 is seconds.
     */
    private List<EditText> timerFields() {
        List<EditText> fields = new ArrayList<>();
        for (int id : new int[]{R.id.hour, R.id.min, R.id.sec}) {
            fields.add((EditText) ShadowDialog.getLatestDialog().findViewById(id));
        }
        return fields;
    }

    @Test
    public void sleepTimerPausesPlaybackWhenItEnds() {
        tapMenu(R.id.sleep_timer);
        ShadowDialog.getLatestDialog().findViewById(R.id.start).performClick();
        // With nothing playing, start refuses with a toast instead of running a timer.
        assertEquals(activity.getString(R.string.song_not_playing), ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();

        playBlueTrain();
        tapMenu(R.id.sleep_timer);
        // An empty seconds field is rejected with field_error. Reset then writes "00" into all
        // three fields, including the hour just set to 1.
        timerFields().get(2).setText("");
        ShadowDialog.getLatestDialog().findViewById(R.id.start).performClick();
        assertEquals(activity.getString(R.string.field_error), ShadowToast.getTextOfLatestToast());
        timerFields().get(0).setText("1");
        ShadowDialog.getLatestDialog().findViewById(R.id.reset).performClick();
        for (EditText field : timerFields()) assertEquals("00", field.getText().toString());

        timerFields().get(2).setText("5");
        ShadowDialog.getLatestDialog().findViewById(R.id.start).performClick();
        assertEquals(activity.getString(R.string.timer_started), ShadowToast.getTextOfLatestToast());
        // The timer is set to 5 seconds. Four seconds in, the music still plays; after 2 more (6
        // in total) it has paused and the end toast is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(service.isPlaying());
        assertEquals(activity.getString(R.string.timer_ended), ShadowToast.getTextOfLatestToast());

        // Paused before the timer ends, the music stays paused.
        activity.findViewById(R.id.pause_panel).performClick();
        // The pause-panel button toggles, so one tap resumes the song the timer paused.
        assertTrue(service.isPlaying());
        tapMenu(R.id.sleep_timer);
        timerFields().get(2).setText("5");
        ShadowDialog.getLatestDialog().findViewById(R.id.start).performClick();
        activity.findViewById(R.id.pause_panel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(service.isPlaying());
    }

    @Test
    public void pagesOpenAndCloseWithBack() {
        // The two arrays are parallel. Each menu item must open the page class at the same index,
        // and back must empty queue_replace again.
        int[] items = {R.id.faq, R.id.about, R.id.whatsnew};
        Class<?>[] pages = {FaqFragment.class, AboutFragment.class, WhatsNewFragment.class};
        for (int i = 0; i < items.length; i++) {
            tapMenu(items[i]);
            assertTrue(pages[i].isInstance(overlay()));
            back();
            assertNull(overlay());
        }
    }

    @Test
    public void linksShareAndOpenTheStorePages() {
        tapMenu(R.id.share);
        // getNextStartedActivity hands out started intents one at a time in start order, so each
        // tap is paired with its own intent.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.wave.music.player"));
        tapMenu(R.id.rate);
        assertEquals(Uri.parse("market://details?id=com.wave.music.player"), shadowOf(activity).getNextStartedActivity().getData());
        tapMenu(R.id.goPro);
        assertEquals(Uri.parse("market://details?id=com.wave.music.player.pro"), shadowOf(activity).getNextStartedActivity().getData());
    }

    private List<String> notes() {
        List<String> texts = new ArrayList<>();
        collectNotes(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Walks the whole window depth-first and reads each visible ShowcaseView's message through its
     * private textDrawer.textString fields. The lookup depends on those field names inside the
     * library.
     */
    private static void collectNotes(View view, List<String> texts) {
        if (view instanceof ShowcaseView && view.getVisibility() == View.VISIBLE) {
            texts.add(ReflectionHelpers.getField(ReflectionHelpers.getField(view, "textDrawer"), "textString").toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectNotes(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void firstRunNotesRatePromptAndUpgradeAlert() throws Exception {
        // The first start shows both the long-press hint and the what's-new note. A second start
        // shows none, so the notes appear once.
        assertTrue(notes().contains(activity.getString(R.string.long_press_message)));
        assertTrue(notes().contains(activity.getString(R.string.whats_new_message)));

        activity.finish();
        activity = host.start();
        assertTrue(notes().isEmpty());
        activity.finish();
        // Clearing the recorded dialogs makes dialogTexts read only what the next start opens.
        ShadowDialog.reset();
        // The app was installed two days ago, as the rate prompt's conditions want.
        activity.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", new java.util.Date().getTime() - Duration.ofDays(2).toMillis()).apply();
        activity = host.start();
        assertTrue(Host.dialogTexts().toString(), Host.dialogTexts().contains("Rate this app"));
    }

    @Test
    public void aLaterRunAfterAnUpgradeShowsTheAlertOnce() throws Exception {
        activity.finish();
        // getPreferences is the activity's own preferences file. Removing alert_shown there makes
        // the next start behave like the first run after an upgrade.
        activity.getPreferences(Context.MODE_PRIVATE).edit().remove("alert_shown").apply();
        ShadowDialog.reset();
        activity = host.start();
        assertTrue(Host.dialogTexts().toString(), Host.dialogTexts().toString().contains("Some theme changes"));
        activity.finish();
        ShadowDialog.reset();
        activity = host.start();
        // The second start passes either with no dialog at all or with one that lacks the alert
        // text, so the alert is shown once.
        assertTrue(ShadowDialog.getLatestDialog() == null
                || !Host.dialogTexts().toString().contains("Some theme changes"));
    }
}
