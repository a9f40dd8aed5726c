/*
 * Runs in Robolectric's native graphics mode so the home screen draws real pixels. The splash is
 * built from the package's launch intent, the clock is advanced by its delay, and the activity it
 * started is built with that same intent.
 */
package com.velvotra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as its launcher does: the splash, then after 1200 ms the home, whose texts are
 * printed and whose screen is written to target/home.png. Run alone: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the intent a launcher would use, so the manifest's entry activity is the one
        // that runs.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // The splash's start request is read from the application shadow instead of being
        // launched.
        Intent next = shadowOf(app).getNextStartedActivity();
        Activity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        View root = home.getWindow().getDecorView();
        System.out.println(Views.text(home));
        // Nothing gives the decor view a real window size, so it is measured and laid out at
        // exactly 1080 by 2400 pixels before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2400);
        Bitmap shot = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless and ignores the quality argument.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/home.png");
    }
}
