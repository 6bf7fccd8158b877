// Stand-in for the pheelicks visualizer library (not served): the waveform bent round a circle.
package pheelicks.visualizer.a;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class c extends Renderer {

    private final Paint paint;
    private final boolean cycleColor;

    public c(Paint paint, boolean cycleColor) {
        this.paint = paint;
        this.cycleColor = cycleColor;
    }

    @Override
    public void renderWave(Canvas canvas, byte[] wave, Rect rect) {
        float cx = rect.exactCenterX(), cy = rect.exactCenterY();
        float r = Math.min(rect.width(), rect.height()) / 3f;
        float px = 0, py = 0;
        for (int i = 0; i <= wave.length; i++) {
            double angle = 2 * Math.PI * i / wave.length;
            float rr = r + r * (byte) (wave[i % wave.length] + 128) / 256f;
            float x = cx + rr * (float) Math.cos(angle), y = cy + rr * (float) Math.sin(angle);
            if (i > 0) canvas.drawLine(px, py, x, y, paint);
            px = x;
            py = y;
        }
        if (cycleColor) paint.setColor(nextColor(paint.getColor()));
    }
}
