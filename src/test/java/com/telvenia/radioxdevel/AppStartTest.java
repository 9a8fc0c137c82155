/*
 * Launches the app through its splash screen, renders the main window at 480x800 into a PNG under
 * target/, and checks that the title shows the loaded config's default channel.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import android.widget.TextView;

import com.telvenia.radioin102.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start command: from the launcher to the main screen, saved as target/main-screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void launcherReachesMainScreen() throws Exception {
        MainActivity main = AppTestSupport.launch();
        // The splash must have loaded a config before the main screen is used.
        assertNotNull(RadioTelveniaApplication.getRadioResult());
        View root = main.getWindow().getDecorView();
        // Exact 480x800 measure and layout give the decor view the size of the bitmap it is drawn
        // into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must already exist there.
        try (FileOutputStream out = new FileOutputStream(new File("target/main-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String title = ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString();
        System.out.println("Main screen: " + title + " (target/main-screen.png)");
        assertEquals(RadioTelveniaApplication.getRadioResult().getDefaultChannel().name, title);
    }
}
