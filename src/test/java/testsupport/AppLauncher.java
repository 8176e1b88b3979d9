/*
 * Starts the launcher activity, then each activity it starts in turn, until none is started or the
 * intent names no component. start drives that walk. runUntilNextActivity lets a screen run and
 * catches the next intent. printTexts and writePng record the screen before the walk moves on. The
 * intent that started a screen is the one the next screen is built with.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would: the manifest's launcher activity with the SD card mounted,
 * time passing on the main looper while the app's background tasks run, and each activity that the
 * app starts followed. For every screen it prints the activity's name and visible texts and writes
 * a PNG under target/screens/. Not a test: run it by name, with the stub server as the proxy (see
 * the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class AppLauncher {

    /**
     * The time each screen gets to start the next one. At 50 ms of sleep per step, that is at most
     * about 300 polls.
     */
    private static final long DWELL_MS = 15000;

    @Test
    public void start() throws Exception {
        Device.mountSdCard();
        File screens = new File("target/screens");
        screens.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Finds the launcher activity with the same MAIN/LAUNCHER query a home screen uses.
        Class<?> next = Class.forName(app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // screen numbers the PNG files from 1 in the order the screens are visited.
        for (int screen = 1; next != null; screen++) {
            Activity activity = Robolectric.buildActivity(next.asSubclass(Activity.class), intent)
                    .setup().get();
            Intent started = runUntilNextActivity(activity);
            System.out.println("== " + activity.getClass().getName());
            printTexts(activity.getWindow().getDecorView());
            writePng(activity, new File(screens, screen + "-" + activity.getClass().getSimpleName() + ".png"));
            // The walk ends here unless the started intent names a class. An intent without a
            // component is only printed.
            next = null;
            if (started != null && started.getComponent() != null) {
                // The next activity is built with the intent the previous one started, so that
                // intent's extras reach it.
                intent = started;
                next = Class.forName(started.getComponent().getClassName());
            } else if (started != null) {
                System.out.println("-> " + started);
            }
        }
    }

    private static Intent runUntilNextActivity(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + DWELL_MS;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // The real sleep gives the background threads time to run. idleFor advances the main
            // looper's clock, so delayed posts run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // getNextStartedActivity takes the intent off the queue, so each started intent is
            // seen once.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        // A hidden view and all its children are left out.
        if (!view.isShown()) {
            return;
        }
        // A view prints its text or its WebView's last URL; otherwise its children are walked
        // depth first. Line breaks in a text become spaces, so each text prints on one line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            System.out.println("   [web] " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void writePng(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size, which the w400dp-h720dp qualifier sets.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screen: " + file);
    }
}
