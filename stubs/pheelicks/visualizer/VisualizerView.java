// Stand-in for the pheelicks visualizer library (not served): a plain view that draws its renderers
// over the wave and FFT data of an android.media.audiofx.Visualizer on the linked player's session.
package pheelicks.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import pheelicks.visualizer.a.Renderer;

public class VisualizerView extends View {

    private final List<Renderer> renderers = new ArrayList<>();
    private final Rect rect = new Rect();
    private byte[] wave;
    private byte[] fft;
    private Visualizer visualizer;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Links to the player's audio session; the player's own listeners are left alone. */
    public void a(MediaPlayer player) {
        b();
        visualizer = new Visualizer(player.getAudioSessionId());
        int[] sizes = Visualizer.getCaptureSizeRange();
        visualizer.setCaptureSize(sizes != null ? sizes[1] : 1024);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer v, byte[] bytes, int samplingRate) {
                wave = bytes;
                invalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer v, byte[] bytes, int samplingRate) {
                fft = bytes;
                invalidate();
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, true);
        visualizer.setEnabled(true);
    }

    /** Adds a renderer. */
    public void a(Renderer renderer) {
        renderers.add(renderer);
        invalidate();
    }

    /** Removes every renderer. */
    public void a() {
        renderers.clear();
        invalidate();
    }

    /** Releases the audio capture. */
    public void b() {
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rect.set(0, 0, getWidth(), getHeight());
        for (Renderer renderer : renderers) {
            if (wave != null) renderer.renderWave(canvas, wave, rect);
            if (fft != null) renderer.renderFft(canvas, fft, rect);
        }
    }
}
