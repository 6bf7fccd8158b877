// Stand-in for the pheelicks visualizer library (not served): bars of the FFT, from the top or the bottom.
package pheelicks.visualizer.a;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class a_2 extends Renderer {

    private final int divisions;
    private final Paint paint;
    private final boolean top;

    public a_2(int divisions, Paint paint, boolean top) {
        this.divisions = divisions;
        this.paint = paint;
        this.top = top;
    }

    @Override
    public void renderFft(Canvas canvas, byte[] fft, Rect rect) {
        int bins = fft.length / 2;
        for (int i = 1; i * divisions < bins; i++) {
            float x = rect.width() * i * divisions / (float) bins;
            float h = rect.height() * Math.min(1f, magnitude(fft, i * divisions) / 128f);
            if (top) canvas.drawLine(x, 0, x, h, paint);
            else canvas.drawLine(x, rect.height(), x, rect.height() - h, paint);
        }
    }
}
