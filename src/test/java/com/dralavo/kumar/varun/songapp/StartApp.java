/*
 * Starts the app through Host on the folder named by the "music" system property, forces the
 * window's decor view into a 1080 by 1920 pixel layout, draws it into a bitmap saved as
 * target/screen.png, and then prints the visible texts found by walking the view tree. Without the
 * property, System.getProperty returns null and the File constructor throws, so a run needs
 * -Dmusic.
 */
package com.dralavo.kumar.varun.songapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralavo.kumar.varun.songapp.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example: mvn -q test -Dtest=StartApp -Dmusic=FOLDER starts the app on the audio files of
 * FOLDER, saves the screen as target/screen.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = new Host(new File(System.getProperty("music"))).start();
        View screen = activity.getWindow().getDecorView();
        // Measuring and laying out first gives the decor view a real size; an unmeasured view has
        // zero width and height, so little or nothing would reach the bitmap.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png; texts on the screen:");
        printTexts(screen);
    }

    /**
     * Depth-first, parent before children: a view that is not VISIBLE returns before the
     * recursion, so everything under a hidden or gone container is skipped as well. Only TextViews
     * holding at least one character are printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
