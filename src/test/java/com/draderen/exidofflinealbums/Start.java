/*
 * Builds the album screen named by a system property and waits for its track list and artwork to
 * fill. It then forces a full relayout and one short frame. Next it prints the title and each
 * laid-out row's title, state and action, and finally draws the window into a PNG. Native graphics
 * mode lets the drawing produce real pixels.
 */
package com.draderen.exidofflinealbums;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric, its host: `mvn test -Dtest=Start -Dalbum=Audio472452` opens that
 * album screen (the first by default), runs the services it starts, prints what it shows and
 * writes target/ALBUM.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String album = System.getProperty("album", "Audio471013");
        Host.start();
        // The name must be a class in this package that extends Activity; otherwise Class.forName
        // or asSubclass throws and the run fails.
        Activity screen = Robolectric.buildActivity(
                Class.forName(Start.class.getPackage().getName() + "." + album).asSubclass(Activity.class)).setup().get();
        RecyclerView tracks = screen.findViewById(R.id.tracks);
        ImageView artwork = screen.findViewById(R.id.artwork);
        // The result is not checked, so output is still produced if the list or artwork stays
        // empty. The next wait's condition is never true, so it only serves its 500 ms limit.
        Host.until(() -> tracks.getAdapter().getItemCount() > 0 && artwork.getDrawable() != null, 10000);
        Host.until(() -> false, 500);

        View window = screen.getWindow().getDecorView();
        // A frame that measures every view afresh: the artwork's cap is its ancestor's last measured size.
        relayout(window);
        // Idling the looper lets the requested layout pass run before any text or pixels are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        System.out.println(((TextView) screen.findViewById(R.id.album_title)).getText());
        // Only rows the RecyclerView has laid out are its children, so tracks beyond the visible
        // area are not printed.
        for (int i = 0; i < tracks.getChildCount(); i++) {
            View row = tracks.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.track_title)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.track_state)).getText()
                    + " | [" + ((TextView) row.findViewById(R.id.track_action)).getText() + "]");
        }
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/" + album + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/" + album + ".png");
    }

    /**
     * requestLayout marks a view and its ancestors but not its children, so each descendant is
     * marked here to make all of them measure again.
     */
    private static void relayout(View view) {
        view.requestLayout();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                relayout(((ViewGroup) view).getChildAt(i));
    }
}
