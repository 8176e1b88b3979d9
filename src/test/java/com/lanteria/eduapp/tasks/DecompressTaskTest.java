/*
 * Runs DecompressTask on zips written into the data directory and checks what it leaves behind. A
 * zip whose entry names climb out of the issue folder has only its in-folder entry unpacked. A zip
 * cut short leaves no trace of the issue, and a toast reports the failure. Each test waits through
 * Device.runUntil on the finished callback, or on the toast, and both expect the zip itself to be
 * gone afterwards.
 */
package com.lanteria.eduapp.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanteria.eduapp.LanteriaApp;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import library.bookreader.R;
import library.bookreader.api.model.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.Device;

@RunWith(RobolectricTestRunner.class)
public class DecompressTaskTest {
    private File data;
    private Activity activity;
    /**
     * Set by the task's finished callback with the product it unpacked; stays null when unpacking
     * fails.
     */
    private final AtomicReference<Product> finished = new AtomicReference<>();

    @Before
    public void setUp() {
        Device.mountSdCard();
        data = LanteriaApp.getDataDirectory();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * A product carrying only an ID; the zips are named <ID>.zip in the data directory to match
     * it.
     */
    private static Product book(String id) {
        Product book = new Product();
        book.ID = id;
        return book;
    }

    /** ZipUtils skips an entry that would land outside the issue's folder; the rest is unpacked. */
    @Test
    public void entryOutsideTheFolderIsSkipped() throws Exception {
        File zip = new File(data, "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("evil/page1.html"));
            out.write("<p>one</p>".getBytes());
            // Names starting with ../ resolve to the data directory itself or to a sibling of the
            // issue folder, not under it.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write("escaped".getBytes());
            out.putNextEntry(new ZipEntry("../evil-sibling/x.txt"));
            out.write("escaped".getBytes());
        }

        new DecompressTask(activity, finished::set, book("evil")).execute();
        Device.runUntil(() -> finished.get() != null);

        // The entry keeps its own path under the issue folder, so evil/page1.html ends at
        // <data>/evil/evil/page1.html.
        assertArrayEquals("<p>one</p>".getBytes(), Files.readAllBytes(new File(data, "evil/evil/page1.html").toPath()));
        assertFalse(new File(data, "outside.txt").exists());
        assertFalse(new File(data, "evil-sibling").exists());
        assertFalse(zip.exists());
        // The issue folder stays, since one entry was unpacked into it.
        assertTrue(new File(data, "evil").isDirectory());
    }

    /** A zip cut short in the download: no part of the issue stays to pass for downloaded. */
    @Test
    public void aTruncatedZipLeavesNoIssueAndSaysSo() throws Exception {
        File zip = new File(data, "cut.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("cut/page1.html"));
            // 20000 copies of one byte, so the compressed entry runs well past the 60 bytes kept
            // below.
            byte[] page = new byte[20000];
            Arrays.fill(page, (byte) 'x');
            out.write(page);
        }
        // The local header for cut/page1.html takes 30 + 14 = 44 bytes, so keeping 60 leaves 16
        // bytes of deflated data and no central directory.
        Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), 60));

        new DecompressTask(activity, finished::set, book("cut")).execute();
        // Waits for either outcome, so a failure ends the wait instead of waiting for a callback
        // that never comes.
        Device.runUntil(() -> finished.get() != null || ShadowToast.getTextOfLatestToast() != null);

        // The callback is not called when unpacking fails.
        assertNull(finished.get());
        assertEquals(activity.getString(R.string.unpack_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(data, "cut").exists());
        assertFalse(zip.exists());
    }
}
