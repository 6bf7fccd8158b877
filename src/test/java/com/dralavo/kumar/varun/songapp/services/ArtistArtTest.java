/*
 * Checks the artist images and biographies shown on the Artists tab and on an artist's page by
 * sampling the centre pixel of each image once loading settles. Native graphics mode gives the
 * bitmaps real pixels for getPixel to read. Before each test a fresh library gets one more song
 * whose artist gets the placeholder image and an empty profile, so both the loaded and the
 * fallback results are checked.
 */
package com.dralavo.kumar.varun.songapp.services;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavo.kumar.varun.songapp.Host;
import com.dralavo.kumar.varun.songapp.activity.MainActivity;
import com.dralavo.kumar.varun.songapp.fragment.ArtistDetailFragment;
import com.dralavo.kumar.varun.songapp.fragment.ArtistFragment;
import com.dralavo.kumar.varun.songapp.fragment.BioFragment;
import com.wave.music.player.pro.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtistArtTest {

    /**
     * Expected ARGB centre colours, all fully opaque; PLACEHOLDER is what an artist without an
     * image shows.
     */
    private static final int COLTRANE = 0xFF1565C0, BEATLES = 0xFFF9A825, PLACEHOLDER = 0xFFE32526;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private MainActivity activity;
    private Host host;

    /** The library and an artist the stand-in does not know, Art Blakey. */
    @Before
    public void start() throws Exception {
        File music = temp.newFolder("music");
        // The extra song is written before the host starts, so the app's first scan includes it.
        Host.writeLibrary(music);
        Host.writeSong(music, "m", "Moanin'", "Art Blakey", "Moanin'", "Jazz", "1958", "1");
        host = new Host(music);
        activity = host.start();
    }

    private RecyclerView artists() {
        return (RecyclerView) host.tab(ArtistFragment.class).getView().findViewById(R.id.activity_stickylistheaders_listview);
    }

    /** The colour in the middle of the image once Picasso has had time to load it. */
    private static int centre(ImageView image, int expected) throws InterruptedException {
        // Polls up to 100 times: each pass advances the main looper 50 ms, reads the centre pixel
        // and, on a mismatch, sleeps 20 ms of real time so work off the main thread can finish.
        // That is at most 5 s of looper time and 2 s of sleep, and the last colour read is
        // returned so a failed assert shows what was seen.
        int colour = 0;
        for (int i = 0; i < 100 && colour != expected; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            colour = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            if (colour != expected) Thread.sleep(20);
        }
        return colour;
    }

    private ImageView rowImage(int row) {
        // The texts are read only for what that does to the list before its view holder is looked
        // up; the result is discarded.
        Host.texts(artists(), R.id.list_item_sticky_header_media_album_name);
        return (ImageView) artists().findViewHolderForAdapterPosition(row).itemView
                .findViewById(R.id.list_item_sticky_header_media_image);
    }

    @Test
    public void artistsTabShowsTheImagesTheStandInKnows() throws Exception {
        // The names are in alphabetical order, so the extra artist is row 0 and the row numbers
        // below follow this order.
        assertEquals("[Art Blakey, John Coltrane, Sonny Rollins, The Beatles]",
                Host.texts(artists(), R.id.list_item_sticky_header_media_album_name).toString());
        assertEquals(COLTRANE, centre(rowImage(1), COLTRANE));
        assertEquals(BEATLES, centre(rowImage(3), BEATLES));
        assertEquals(PLACEHOLDER, centre(rowImage(0), PLACEHOLDER));
    }

    private ArtistDetailFragment openArtist(int row) {
        Host.clickRow(artists(), row);
        // After the click, the page is the Artists tab's first child fragment.
        return (ArtistDetailFragment) host.tab(ArtistFragment.class).getChildFragmentManager().getFragments().get(0);
    }

    private String profile(ArtistDetailFragment page) {
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            if (f instanceof BioFragment) return ((TextView) f.getView().findViewById(R.id.info)).getText().toString();
        }
        // Reached only when the page has no BioFragment child.
        throw new AssertionError("No profile tab");
    }

    @Test
    public void artistPageShowsHeaderImageAndBiography() throws Exception {
        ArtistDetailFragment beatles = openArtist(3);
        assertEquals(BEATLES, centre((ImageView) beatles.getView().findViewById(R.id.header), BEATLES));
        assertEquals("The Beatles were an English rock band formed in Liverpool in 1960.", profile(beatles));
        // Back closes the page so that the next openArtist finds the new page as the first child.
        activity.onBackPressed();
        Host.idle();

        ArtistDetailFragment blakey = openArtist(0);
        assertEquals(PLACEHOLDER, centre((ImageView) blakey.getView().findViewById(R.id.header), PLACEHOLDER));
        // An artist without a profile shows empty text.
        assertEquals("", profile(blakey));
    }
}
