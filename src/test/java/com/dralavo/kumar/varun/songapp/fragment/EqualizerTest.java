/*
 * Runs the equalizer screen against DeviceEqualizer, a shadow that answers the band level range
 * query with -1500 to 1500. When its static unavailable flag is set, it returns no value for any
 * default parameter query. The flag is shared by all tests and reset after each one, so a test
 * that sets it cannot leak into the next. Each test starts a fresh library and opens the screen
 * from the main toolbar into queue_replace.
 */
package com.dralavo.kumar.varun.songapp.fragment;

import android.media.audiofx.Equalizer;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dralavo.kumar.varun.songapp.Host;
import com.dralavo.kumar.varun.songapp.activity.MainActivity;
import com.wave.music.player.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerTest.DeviceEqualizer.class)
public class EqualizerTest {

    /** The host's equalizer, as a device's: a band level range of -1500 to 1500, or none to be had. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        static boolean unavailable;

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            if (unavailable) return Optional.empty();
            // The query buffer holds the parameter id as its first int, in native byte order. For
            // the level range, the reply is two shorts: the minimum, then the maximum.
            if (parameter.order(ByteOrder.nativeOrder()).getInt(0) == Equalizer.PARAM_LEVEL_RANGE) {
                return Optional.of(ByteBuffer.wrap(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
                        .putShort((short) -1500).putShort((short) 1500).array()));
            }
            return super.getDefaultParameter(parameter);
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Host host;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        host = Host.startWithLibrary(temp.newFolder("music"));
        activity = host.activity;
    }

    @After
    public void available() {
        DeviceEqualizer.unavailable = false;
    }

    private EqualizerFragment openFromMenu() {
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.parent_container);
        Toolbar toolbar = main.toolbar;
        toolbar.getMenu().performIdentifierAction(R.id.equaliser, 0);
        Host.idle();
        // A cast of null succeeds, so this returns null when no equalizer page opened.
        return (EqualizerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.queue_replace);
    }

    private SeekBar slider(EqualizerFragment eq, int id) {
        return (SeekBar) eq.getView().findViewById(id);
    }

    @Test
    public void controlsChangeTheEffectsAndTheNextStartAppliesThem() throws Exception {
        EqualizerFragment eq = openFromMenu();
        ((CheckBox) eq.getView().findViewById(R.id.enabled)).setChecked(true);
        assertTrue(activity.mEqualizer.getEnabled());

        ((Spinner) eq.getView().findViewById(R.id.spinner)).setSelection(7);
        Host.idle();
        // Slider progress maps to a level of (progress - 15) × 100. Progress 20 therefore means
        // 500 on band 0, the level set by the preset at spinner position 7.
        assertEquals(20, slider(eq, R.id.slider_1).getProgress());
        assertEquals(500, activity.mEqualizer.getBandLevel((short) 0));
        assertEquals(-100, activity.mEqualizer.getBandLevel((short) 2));

        // By the same map, progress 30 on the fifth slider sets band 4 to the top of the range,
        // 1500.
        slider(eq, R.id.slider_5).setProgress(30);
        assertEquals(1500, activity.mEqualizer.getBandLevel((short) 4));
        slider(eq, R.id.bass_boost).setProgress(600);
        assertEquals(600, activity.mBassBoost.getRoundedStrength());

        // A new start reads back the stored state: enabled, the band levels, the slider position
        // and the checkbox.
        activity.finish();
        activity = host.start();
        assertTrue(activity.mEqualizer.getEnabled());
        assertEquals(500, activity.mEqualizer.getBandLevel((short) 0));
        assertEquals(1500, activity.mEqualizer.getBandLevel((short) 4));
        eq = openFromMenu();
        assertEquals(30, slider(eq, R.id.slider_5).getProgress());
        assertTrue(((CheckBox) eq.getView().findViewById(R.id.enabled)).isChecked());

        // Flat puts the sliders at the midpoint 15, which is level 0, and also sets bass boost to
        // zero.
        eq.getView().findViewById(R.id.flat).performClick();
        assertEquals(15, slider(eq, R.id.slider_1).getProgress());
        assertEquals(0, activity.mEqualizer.getBandLevel((short) 0));
        assertEquals(0, activity.mBassBoost.getRoundedStrength());

        activity.onBackPressed();
        Host.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.queue_replace));
    }

    @Test
    public void effectsThatCannotBeMadeShowTheirMessage() throws Exception {
        openFromMenu();
        // The flag is set after the page is open, so recreate restores the page while creating the
        // Equalizer fails.
        DeviceEqualizer.unavailable = true;
        // Made again, as on a rotation, the screen restores the open equalizer with no effect to drive.
        activity = host.screen.recreate().get();
        EqualizerFragment eq = (EqualizerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.queue_replace);
        ((CheckBox) eq.getView().findViewById(R.id.enabled)).setChecked(true);
        assertNull(activity.mEqualizer);

        activity.finish();
        activity = host.start();
        assertNull(activity.mEqualizer);
        // On a fresh start the failure shows the eq_init_failed snackbar, and the menu item no
        // longer opens the page.
        assertEquals(activity.getString(R.string.eq_init_failed),
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertNull(openFromMenu());
    }
}
