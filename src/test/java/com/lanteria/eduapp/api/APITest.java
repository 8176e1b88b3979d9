/*
 * Tests API.getData's cache rules and two HttpUtils behaviours under the Device.Online rule.
 * Before each test a one-issue catalog is put in APICache for URL, and the file that HashFileCache
 * maps that URL to is kept. Changing that file's modification time ages the entry. Pointing
 * http.proxyPort at a closed port cuts off the network.
 */
package com.lanteria.eduapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Collections;

import library.bookreader.api.model.Product;
import library.bookreader.caching.APICache;
import library.bookreader.caching.HashFileCache;
import library.bookreader.utils.HttpUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Device;

@RunWith(RobolectricTestRunner.class)
public class APITest {
    private static final String URL = "http://publisher.example/epaper/catalog.xml";
    /**
     * The desc holds a newline, so the parse can be checked to keep line breaks.
     */
    private static final String ONE_ISSUE = "<package><Store><product ID=\"cached\"><image/>"
            + "<desc>Storage\nand backup</desc><free content=\"YES\"/></product></Store></package>";

    @Rule
    public final Device.Online online = new Device.Online();

    private File cacheFile;

    @Before
    public void setUp() throws Exception {
        APICache.putStringForURL(URL, ONE_ISSUE);
        // The file is found by the same "api" cache name and URL, so its timestamp stands for the
        // cached response's age.
        cacheFile = new HashFileCache(RuntimeEnvironment.getApplication(), "api").getCacheFileForURL(URL);
    }

    @Test
    public void aResponseYoungerThanItsTtlIsReadFromTheCacheWithItsLineBreaks() {
        // Just written, the entry is younger than its time to live, so it is read without a
        // request.
        Product issue = API.getData(URL).Store.get(0);
        assertEquals("cached", issue.ID);
        assertEquals("Storage\nand backup", issue.desc);
    }

    @Test
    public void anExpiredResponseIsFetchedAgainAndCached() throws Exception {
        // Setting the time 25 hours back (90,000,000 ms) makes the entry expired.
        cacheFile.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);

        // The five-issue answer comes from the rule's server.
        assertEquals(5, API.getData(URL).Store.size());
        closeProxy();
        // With the proxy closed, the second call's five issues can only come from the refreshed
        // cache.
        assertEquals(5, API.getData(URL).Store.size());
    }

    @Test
    public void anUnreachableUrlFallsBackToACachedResponseOfAnyAge() throws Exception {
        cacheFile.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        closeProxy();

        // Expired and unreachable, the stale one-issue entry is still returned.
        assertEquals("cached", API.getData(URL).Store.get(0).ID);
    }

    @Test
    public void aCancelledDownloadIsNotReportedFinishedAndNoHeaderValueIsLogged() {
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "issue.zip");
        // isCancelled answers true from the start, so downloadFile must return false.
        assertFalse(HttpUtils.downloadFile("http://publisher.example/epaper/issues/itadmin-2026-01.zip", zip,
                new HttpUtils.ProgressCallback() {
                    @Override
                    public void onProgressChanged(int max, int written) {
                    }

                    @Override
                    public boolean isCancelled() {
                        return true;
                    }
                }));

        // System.out is swapped for a buffer during the request and restored in finally, so later
        // output goes to the console again.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            HttpUtils.doHttpGet(URL, Collections.singletonMap("Authorization", "Bearer token-4711"));
        } finally {
            System.setOut(out);
        }
        // The header's value must not appear anywhere in what was printed.
        assertFalse(log.toString().contains("token-4711"));
    }

    private static void closeProxy() throws Exception {
        // Port 0 binds a free port, and the socket closes when the try ends, so the proxy property
        // points at a port that nothing listens on.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        }
    }
}
