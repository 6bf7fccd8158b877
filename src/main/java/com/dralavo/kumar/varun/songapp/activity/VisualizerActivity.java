/*
 * Draws a visualizer for the MusicService player and lets the user change its look from a spinner.
 * The activity binds to and starts MusicService, and once the binder arrives attachVisualizer
 * hands the service's player to the VisualizerView and applies the wave style. onResume attaches
 * again when the service is already bound and rebuilds the spinner. onPause and onDestroy call
 * stopVisualizer, and onDestroy also unbinds. Spinner positions reach the style builders through
 * selectStyle; each builder makes Paint objects and passes a new object to visualizer.a.
 */
package com.dralavo.kumar.varun.songapp.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.dralavo.kumar.varun.songapp.prefs.AppPrefs;
import com.dralavo.kumar.varun.songapp.services.MusicService;
import com.wave.music.player.pro.R;

import java.util.ArrayList;
import java.util.List;

import pheelicks.visualizer.VisualizerView;
import pheelicks.visualizer.a.b;
import pheelicks.visualizer.a.c;
import pheelicks.visualizer.a.d;

public class VisualizerActivity extends Activity {


    /**
     * Set only in attachVisualizer together with visualizer, so non-null means the view has been
     * attached.
     */
    private MediaPlayer mediaPlayer;

    private MediaPlayer secondaryPlayer;

    private VisualizerView visualizer;

    private Spinner typeSpinner;

    public MusicService musicService;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visualizer);

        Intent serviceIntent = new Intent(this, MusicService.class);

        // The two flags are distinct bits, so adding them equals OR-ing them. Starting the service
        // as well as binding keeps it running after unbindService in onDestroy, until it is
        // stopped.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE + Context.BIND_IMPORTANT);
        startService(serviceIntent);

        // Status bar coloring needs API 21, and setStatusBarColor takes effect only with the
        // translucent flag cleared and the bar-background flag set.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // finally change the color
            window.setStatusBarColor(AppPrefs.getInstance().getStatusBarColor());
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast works only when the service runs in this process and returns its
            // LocalBinder; any other binder throws ClassCastException.
            MusicService.LocalBinder b = (MusicService.LocalBinder) binder;
            musicService = b.getService();
            attachVisualizer();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };


    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume the asynchronous binding has normally not connected yet, so
        // attaching is left to onServiceConnected; later resumes attach here.
        if (musicService != null) {
            attachVisualizer();
        }

        setupSpinner();
    }

    @Override
    protected void onPause() {
        stopVisualizer();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopVisualizer();

        super.onDestroy();

        unbindService(serviceConnection);

    }

    /**
     * Requires musicService to be set. The player is read from the service on every call, and the
     * wave style is applied as the starting look.
     */
    private void attachVisualizer() {
        mediaPlayer = musicService.player;
        visualizer = (VisualizerView) findViewById(R.id.visualizerView);
        visualizer.a(mediaPlayer);
        applyWaveStyle();
    }

    private void stopVisualizer(){
        // This guard keeps visualizer.b from running before any attach, when visualizer is still
        // null.
        if (mediaPlayer != null){
            visualizer.b();
        }

        if (secondaryPlayer != null) {
            secondaryPlayer.release();
            secondaryPlayer = null;
        }
    }

    /**
     * Color.argb takes alpha first; 200 of 255 leaves both bar paints partly see-through.
     */
    private void applyBarStyle() {

        Paint paint = new Paint();
        paint.setStrokeWidth(50f);
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(200, 56, 138, 252));
        pheelicks.visualizer.a.a_2 barRenderer = new pheelicks.visualizer.a.a_2(16, paint, false);
        visualizer.a(barRenderer);

        // Renderer with different Paint style
        Paint paint2 = new Paint();
        paint2.setStrokeWidth(12f);
        paint2.setAntiAlias(true);
        paint2.setColor(Color.argb(200, 181, 111, 233));
        pheelicks.visualizer.a.a_2 barRenderer2 = new pheelicks.visualizer.a.a_2(4, paint2, true);
        visualizer.a(barRenderer2);


    }

    private void applyCirclesAndBarsStyle() {
        // Circle Renderer
        Paint paint = new Paint();
        paint.setStrokeWidth(8f);
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
        paint.setColor(Color.argb(255, 222, 92, 143));
        b circleBarRenderer = new b(paint, 32, true);
        visualizer.a(circleBarRenderer);
    }

    private void applyCircleStyle() {
        Paint paint = new Paint();
        paint.setStrokeWidth(3f);
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(255, 222, 92, 143));
        pheelicks.visualizer.a.c circleRenderer = new c(paint, true);
        visualizer.a(circleRenderer);
    }

    private void applyWaveStyle() {
        Paint fxPaint = new Paint();
        fxPaint.setStrokeWidth(1f);
        fxPaint.setAntiAlias(true);
        fxPaint.setColor(Color.argb(88, 0, 128, 255));

        Paint lnPaint = new Paint();
        lnPaint.setStrokeWidth(5f);
        lnPaint.setAntiAlias(true);
        lnPaint.setColor(Color.argb(188, 255, 255, 255));

        d lineRenderer = new d(fxPaint, lnPaint, true);
        visualizer.a(lineRenderer);
    }

    private void setupSpinner() {
        typeSpinner = (Spinner) findViewById(R.id.spinner);

        // The background is copied from its constant state and tinted. SRC_ATOP paints white only
        // over the drawable's existing pixels, so its shape is kept.
        Drawable drawable = typeSpinner.getBackground().getConstantState().newDrawable();
        drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        // setBackground exists from API 16; older versions need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            typeSpinner.setBackground(drawable);
        } else {
            typeSpinner.setBackgroundDrawable(drawable);
        }

        // Setting on Item Selected Listener for the spinner object
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Setting the adapter makes the spinner report its initial position 0, the header
            // entry, which selectStyle ignores.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String str = parent.getItemAtPosition(position).toString();


                if (position != 9)
                    selectStyle(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The order of these entries must match the cases in selectStyle: index 0 is a header, 1
        // to 4 pick styles, and 5 calls clearVisualizer.
        List<String> categories = new ArrayList<>();
        categories.add("Choose Visualizer type");
        categories.add("Bars");
        categories.add("Circle");
        categories.add("Circles & Bars");
        categories.add("Waves");
        categories.add("Clear");

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, categories);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        typeSpinner.setAdapter(dataAdapter);
    }

    public void showBars() {
        applyBarStyle();
    }

    public void showCircle() {
        applyCircleStyle();
    }

    public void showCirclesAndBars() {
        applyCirclesAndBarsStyle();
    }

    public void showWaves() {
        applyWaveStyle();
    }

    /**
     * Calls the no-argument visualizer.a and needs an earlier attach, because visualizer is null
     * until then.
     */
    public void clearVisualizer() {
        visualizer.a();
    }

    /**
     * Example: choosing "Circle" reports position 2 and calls showCircle. Position 0, or any value
     * above 5, falls to default and does nothing.
     */
    public void selectStyle(int position) {
        switch (position) {
            case 1:
                showBars();
                break;
            case 2:
                showCircle();
                break;
            case 3:
                showCirclesAndBars();
                break;
            case 4:
                showWaves();
                break;
            case 5:
                clearVisualizer();
                break;
            default:
                break;
        }
    }
}
