/*
 * Replays the steps in order, pumping 30 frames after the start and after each step before
 * capturing the rendered frame, so every image shows the screen once it has settled. save also
 * prints which screen class was showing.
 */
package se.rx.imageine;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as a person would see it, at 1280x720, and replays the steps of the system
 * property "steps" ("x,y" taps and "back", split by spaces), writing target/step-N.png after the
 * start and after each step. Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws IOException {
        Driver driver = new Driver();
        driver.frames(30);
        save(driver, 0);
        // An empty property splits into one empty string, which the loop skips, so only the start
        // image step-0 is written.
        String[] steps = System.getProperty("steps", "").trim().split("\\s+");
        int n = 0;
        for (String step : steps) {
            if (step.isEmpty()) {
                continue;
            }
            if (step.equals("back")) {
                driver.back();
            } else {
                // A tap step must read x,y with two numbers; anything else throws and ends the
                // run.
                String[] xy = step.split(",");
                driver.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            }
            driver.frames(30);
            save(driver, ++n);
        }
    }

    private static void save(Driver driver, int step) throws IOException {
        try (FileOutputStream out = new FileOutputStream("target/step-" + step + ".png")) {
            driver.frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("step " + step + ": " + driver.screen().getClass().getSimpleName() + " -> target/step-" + step + ".png");
    }
}
