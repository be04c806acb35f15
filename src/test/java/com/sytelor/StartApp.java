/*
 * Under Robolectric's native graphics mode the activity's decor view draws real pixels into a
 * Bitmap, so the main screen can be captured after eight status polls. The polls only print;
 * nothing is asserted.
 */
package com.sytelor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: MainActivity under Robolectric, connected over WiFi to the controller's stand-in.
 * It prints what the main screen shows after each status poll and saves the screen as a PNG.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        MainActivity main = launchMain(0);
        // Each poll first idles so the status reply has landed, then reads all five status views.
        for (int poll = 1; poll <= 8; poll++) {
            idle(2);
            System.out.println("poll " + poll + ": " + text(main, R.id.StatusGeneral) + " | " + text(main, R.id.StatusPos)
                    + " | " + text(main, R.id.StatusTrack) + " " + text(main, R.id.StatusPEC) + " " + text(main, R.id.StatusGuide));
        }
        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. If that size were zero, createBitmap
        // would throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and target must exist or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/main-screen.png");
    }
}
