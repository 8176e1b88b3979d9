/*
 * Tests the app's start. With an SD card and the stub server, the splash screen unpacks ad banners
 * into the data directory and moves on to the shelf. Without a card it shows a toast and closes.
 * LanteriaApp's onCreate moves an old data directory into the new place. Only the first test
 * starts a server, and tearDown stops it when the field is set.
 */
package com.lanteria.eduapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanteria.eduapp.LanteriaApp;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;
import testsupport.Device;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    /**
     * Stays null in the tests that need no server, which is why tearDown checks it before stopping
     * it.
     */
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) {
            Device.stopServer(server);
        }
    }

    @Test
    public void startUnpacksAdBannersThenOpensShelf() throws Exception {
        // The data directory is expected to exist once the card is mounted and the server is
        // running.
        Device.mountSdCard();
        server = Device.startServer();
        assertTrue(LanteriaApp.getDataDirectory().isDirectory());

        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // A one-element array lets the lambda keep the intent it finds, because
        // getNextStartedActivity removes the intent and a lambda can only capture effectively
        // final locals.
        final Intent[] next = new Intent[1];
        Device.runUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);

        assertEquals(BookShelfActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The banner file under adBanners shows that the unpacking ran before the shelf was
        // opened.
        assertTrue(new File(LanteriaApp.getDataDirectory(), "adBanners/summer_landscape.png").isFile());
    }

    @Test
    public void noSdCardSaysSoAndCloses() {
        // No card is mounted here, so the activity finds no external storage.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        assertEquals("This application requires external storage, please insert your sd card",
                ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void oldDataDirectoryBecomesTheDataDirectory() throws Exception {
        // the first start after an update: an issue under the old directory, no new one yet
        FileUtils.deleteDirectory(LanteriaApp.getDataDirectory());
        File old = LanteriaApp.getOldDataDirectory();
        // The issue sits two folders deep under the old directory, and the same relative path is
        // expected under the new one.
        FileUtils.writeStringToFile(new File(old, "itadmin-2026-03/itadmin-2026-03/page1.jpg"), "page");

        // Running the application's onCreate again performs the move as a fresh start would.
        RuntimeEnvironment.getApplication().onCreate();

        // The old directory must be gone after the move.
        assertFalse(old.exists());
        File moved = new File(LanteriaApp.getDataDirectory(), "itadmin-2026-03/itadmin-2026-03/page1.jpg");
        assertEquals("page", FileUtils.readFileToString(moved));
    }
}
