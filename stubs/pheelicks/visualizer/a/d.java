// Stand-in for the pheelicks visualizer library (not served): the waveform as a line, a flash under it on loud beats.
package pheelicks.visualizer.a;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class d extends Renderer {

    private final Paint flashPaint;
    private final Paint linePaint;
    private final boolean cycleColor;

    public d(Paint flashPaint, Paint linePaint, boolean cycleColor) {
        this.flashPaint = flashPaint;
        this.linePaint = linePaint;
        this.cycleColor = cycleColor;
    }

    @Override
    public void renderWave(Canvas canvas, byte[] wave, Rect rect) {
        float mid = rect.height() / 2f;
        int loud = 0;
        for (int i = 0; i < wave.length - 1; i++) {
            float x1 = rect.width() * i / (float) (wave.length - 1);
            float x2 = rect.width() * (i + 1) / (float) (wave.length - 1);
            float y1 = mid + ((byte) (wave[i] + 128)) * mid / 128f;
            float y2 = mid + ((byte) (wave[i + 1] + 128)) * mid / 128f;
            canvas.drawLine(x1, y1, x2, y2, linePaint);
            loud = Math.max(loud, Math.abs((byte) (wave[i] + 128)));
        }
        if (loud > 100) canvas.drawRect(rect, flashPaint);
        if (cycleColor) linePaint.setColor(nextColor(linePaint.getColor()));
    }
}
