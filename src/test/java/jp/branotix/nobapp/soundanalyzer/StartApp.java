package jp.branotix.nobapp.soundanalyzer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command of the README: Robolectric is the app's host here. It launches MainActivity
 * with record permission granted, feeds the microphone the tone (-Dtone=Hz) or WAV file
 * (-Dwav=path), lets the analysis run about two seconds and saves the screen as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        String wav = System.getProperty("wav");
        if (wav != null) Microphone.playWav(wav);
        else Microphone.playTone(Float.parseFloat(System.getProperty("tone", "440")));

        ActivityController<MainActivity> controller = App.launch(true);
        long end = System.currentTimeMillis() + 2000;
        App.waitFor("two seconds of analysis", () -> System.currentTimeMillis() > end);

        View screen = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("out", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen saved to " + out);
        controller.pause().stop().destroy();
    }
}
