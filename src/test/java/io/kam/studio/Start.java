/*
 * Launches MainActivity against the StubServer and sleeps and idles the main looper 150 times,
 * about 3 s of real time, so that server answers can reach the screen before it is captured.
 * Native graphics mode makes drawing the decor view produce real pixels; the bitmap is saved as a
 * PNG and the same view tree is then walked recursively for its texts.
 */
package io.kam.studio;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import io.kam.stubserver.StubServer;

/**
 * The start command (mvn -B test -Dtest=Start, left out of the test run): launches MainActivity
 * against the server stand-in, writes target/start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // start() returns the server's base address; TestServer.call calls it the same way to
        // build its URLs.
        System.out.println("server stand-in at " + StubServer.start());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 150; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so layout must have happened by now; a
        // zero width or height makes createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // Hidden views end the walk for their whole subtree, so only what is on screen is printed.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
