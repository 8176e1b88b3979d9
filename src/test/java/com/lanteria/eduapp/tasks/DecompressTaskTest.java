package com.lanteria.eduapp.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanteria.eduapp.LanteriaApp;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import library.bookreader.api.model.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Device;

@RunWith(RobolectricTestRunner.class)
public class DecompressTaskTest {

    /** ZipUtils skips an entry that would land outside the folder; the rest is unpacked. */
    @Test
    public void entryOutsideTheFolderIsSkipped() throws Exception {
        Device.mountSdCard();
        File data = LanteriaApp.getDataDirectory();
        Product book = new Product();
        book.ID = "evil";
        File zip = new File(data, "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("evil/page1.html"));
            out.write("<p>one</p>".getBytes());
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write("escaped".getBytes());
            out.putNextEntry(new ZipEntry("../evil-sibling/x.txt"));
            out.write("escaped".getBytes());
        }

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Product> finished = new AtomicReference<>();
        new DecompressTask(activity, finished::set, book).execute();
        Device.runUntil(() -> finished.get() != null);

        assertArrayEquals("<p>one</p>".getBytes(), Files.readAllBytes(new File(data, "evil/evil/page1.html").toPath()));
        assertFalse(new File(data, "outside.txt").exists());
        assertFalse(new File(data, "evil-sibling").exists());
        assertFalse(zip.exists());
        assertTrue(new File(data, "evil").isDirectory());
    }
}
