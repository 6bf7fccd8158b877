// Stand-in for the pheelicks visualizer library (not served): the base of its renderers.
package pheelicks.visualizer.a;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

public abstract class Renderer {

    public void renderWave(Canvas canvas, byte[] wave, Rect rect) {
    }

    public void renderFft(Canvas canvas, byte[] fft, Rect rect) {
    }

    /** The magnitude of FFT bin i (real and imaginary bytes after the first two). */
    protected static float magnitude(byte[] fft, int i) {
        byte re = fft[2 * i], im = fft[2 * i + 1];
        return (float) Math.hypot(re, im);
    }

    /** The next colour of the slow hue cycle that renderers with cycleColor follow. */
    protected static int nextColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[0] = (hsv[0] + 1) % 360;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
