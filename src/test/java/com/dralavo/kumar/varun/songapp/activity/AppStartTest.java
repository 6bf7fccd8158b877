/*
 * Two startup checks. One writes three tagged songs into a temporary folder, starts the app
 * through Host and reads the rows of the main screen's song list. The other starts HelperActivity
 * with no request data and expects it to hand over to MainActivity and finish.
 */
package com.dralavo.kumar.varun.songapp.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dralavo.kumar.varun.songapp.Host;
import com.dralavo.kumar.varun.songapp.fragment.MainFragment;
import com.wave.music.player.pro.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void startsToTheMainScreenListingTheFolderSongs() throws Exception {
        File music = temp.newFolder("music");
        Host.writeSong(music, "a", "Blue Train", "John Coltrane", "Blue Train", "Jazz", "1957", "1");
        Host.writeSong(music, "b", "Airegin", "Sonny Rollins", "Saxophone Colossus", "Jazz", "1956", "2");
        Host.writeSong(music, "c", "Come Together", "The Beatles", "Abbey Road", "Rock", "1969", "1");

        MainActivity activity = new Host(music).start();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.parent_container) instanceof MainFragment);
        // The song list sits inside the pager, so it is looked up through that view.
        RecyclerView songs = (RecyclerView) activity.findViewById(R.id.pager)
                .findViewById(R.id.activity_stickylistheaders_listview);
        // A RecyclerView creates its row views only during layout; without this measure and layout
        // pass getChildCount would be 0 and the title list would be empty.
        songs.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        songs.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < songs.getChildCount(); i++) {
            titles.add(((TextView) songs.getChildAt(i).findViewById(R.id.list_item_sticky_header_media_album_name)).getText().toString());
        }
        // Row 0 is the shuffle row, and the songs follow by title, so files written as a, b, c
        // show up as Airegin, Blue Train, Come Together rather than in write order.
        assertEquals("[Shuffle play, Airegin, Blue Train, Come Together]", titles.toString());
    }

    @Test
    public void helperWithoutARequestOpensTheMainScreenAndLeaves() {
        // setup() runs the create, start and resume steps, so the hand-off has already happened
        // when the assertions run.
        HelperActivity helper = Robolectric.buildActivity(HelperActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(helper).getNextStartedActivity().getComponent().getClassName());
        assertTrue(helper.isFinishing());
    }
}
