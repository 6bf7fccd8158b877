/*
 * Plays a song, opens the visualizer from the main screen and builds VisualizerActivity from the
 * intent that was started. It then checks how the renderer-type spinner adds and clears renderers,
 * feeds made-up capture data through the shadowed Visualizer and draws once. Next it advances the
 * clock to see the service move on to the following song, and it finally tears the screen down to
 * check that its service binding is released.
 */
package com.dralavo.kumar.varun.songapp.activity;

import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;

import com.dralavo.kumar.varun.songapp.Host;
import com.dralavo.kumar.varun.songapp.fragment.SongListFragment;
import com.dralavo.kumar.varun.songapp.services.MusicService;
import com.wave.music.player.pro.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import pheelicks.visualizer.VisualizerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VisualizerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void visualizerShowsTheWaveAddsAndClearsRenderersAndSongsStillAdvance() throws Exception {
        Host host = Host.startWithLibrary(temp.newFolder("music"));
        MainActivity activity = host.activity;
        MusicService service = host.musicService;
        // Row 3 of the title-sorted song tab is Come Together, so once it ends the service should
        // be on Something.
        Host.clickRow((RecyclerView) host.tab(SongListFragment.class).getView()
                .findViewById(R.id.activity_stickylistheaders_listview), 3);
        activity.findViewById(R.id.parent).performClick();
        host.settle();
        activity.findViewById(R.id.visualizer).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VisualizerActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<VisualizerActivity> controller = Robolectric.buildActivity(VisualizerActivity.class, intent).setup();
        VisualizerActivity screen = controller.get();
        Host.idle();
        VisualizerView view = (VisualizerView) screen.findViewById(R.id.visualizerView);
        // The list is fetched once, and the later size checks read this same object. They
        // therefore rely on the view changing the list in place rather than replacing it.
        List<?> renderers = ReflectionHelpers.getField(view, "renderers");
        assertEquals(1, renderers.size());
        assertEquals("d", renderers.get(0).getClass().getSimpleName());

        Spinner types = (Spinner) screen.findViewById(R.id.spinner);
        // Index 0 is unused. The counts after positions 1 to 5 are 3, 4, 5, 6 and 0: each pick
        // from 2 to 4 adds one renderer to those already there, and position 5 empties the list.
        int[] expected = {0, 3, 4, 5, 6, 0};
        for (int position = 1; position <= 5; position++) {
            select(types, position);
            assertEquals(types.getItemAtPosition(position).toString(), expected[position], renderers.size());
        }

        select(types, 1);
        Visualizer capture = ReflectionHelpers.getField(view, "visualizer");
        ShadowVisualizer shadow = shadowOf(capture);
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] wave) {
                // Values run from 28 to 228 before the byte cast, which wraps anything over 127;
                // at i = 0 the value 128 becomes -128.
                for (int i = 0; i < wave.length; i++) wave[i] = (byte) (128 + 100 * Math.sin(i / 8.0));
                return Visualizer.SUCCESS;
            }

            @Override
            public int getFft(byte[] fft) {
                for (int i = 0; i < fft.length; i++) fft[i] = (byte) (i % 64);
                return Visualizer.SUCCESS;
            }
        });
        shadow.triggerDataCapture();
        // Drawing runs each renderer in the list on the captured data; the check passes as long as
        // none throws.
        view.draw(new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));

        // Sixty-one seconds of clock let the song finish; the service must still be playing, now
        // on the next track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Something", service.playlist.get(service.index).getTitle());
        assertTrue(service.isPlaying());

        // The connection is read before destroy so that it can be checked against the bound set
        // afterwards.
        ServiceConnection connection = ReflectionHelpers.getField(screen, "serviceConnection");
        controller.pause().stop().destroy();
        assertFalse(shadowOf(Host.app()).getBoundServiceConnections().contains(connection));
    }

    /** A user's pick in the spinner: one selection event for that position. */
    private static void select(Spinner spinner, int position) {
        // The listener is called directly with a null view, so it must not use its view argument.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        Host.idle();
    }
}
