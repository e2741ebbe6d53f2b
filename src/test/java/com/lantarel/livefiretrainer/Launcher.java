/*
 * Starts the activity through the shared test helper and prints seven labelled view texts. It then
 * lays the window out at a fixed 1080 by 1920 size and draws it into a PNG file.
 */
package com.lantarel.livefiretrainer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, the Android host here, as a user would (RECORD_AUDIO granted),
 * prints the main screen's texts and writes target/main_screen.png.
 * Run: mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
    @Test
    public void start() throws Exception
    {
        LiveFireActivity activity = TestSupport.start();
        // ids and labels are parallel arrays, so entry i of one names entry i of the other, and a
        // new view needs an entry in both. The cast needs every id, the start button included, to
        // be a TextView or a subclass of it.
        int[] ids = {R.id.tvDrill, R.id.tvStyle, R.id.tvGun, R.id.tvPerson, R.id.tvStatus, R.id.tvTrialVersion, R.id.startButton};
        String[] labels = {"Drill", "Style", "Gun", "Person", "Status", "Trial", "Button"};
        for (int i = 0; i < ids.length; i++)
            System.out.println(labels[i] + ": " + ((TextView) activity.findViewById(ids[i])).getText());

        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor view to 1080 by 1920 whatever its content wants. Measure
        // and then layout must run before draw, or the views have no size and draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // The bitmap matches the layout size, so the drawing covers every pixel of it.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is resolved against the working directory, so the target folder must already
        // exist there.
        File png = new File(System.getProperty("user.dir"), "target/main_screen.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
    }
}
