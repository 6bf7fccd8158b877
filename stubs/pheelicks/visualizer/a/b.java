// Stand-in for the pheelicks visualizer library (not served): FFT bars radiating from a circle.
package pheelicks.visualizer.a;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class b extends Renderer {

    private final Paint paint;
    private final int divisions;
    private final boolean cycleColor;

    public b(Paint paint, int divisions, boolean cycleColor) {
        this.paint = paint;
        this.divisions = divisions;
        this.cycleColor = cycleColor;
    }

    @Override
    public void renderFft(Canvas canvas, byte[] fft, Rect rect) {
        int bins = fft.length / 2;
        float cx = rect.exactCenterX(), cy = rect.exactCenterY();
        float r = Math.min(rect.width(), rect.height()) / 4f;
        for (int i = 1; i * divisions < bins; i++) {
            double angle = 2 * Math.PI * i * divisions / bins;
            float len = r * Math.min(1f, magnitude(fft, i * divisions) / 128f);
            float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            canvas.drawLine(cx + r * cos, cy + r * sin, cx + (r + len) * cos, cy + (r + len) * sin, paint);
        }
        if (cycleColor) paint.setColor(nextColor(paint.getColor()));
    }
}
