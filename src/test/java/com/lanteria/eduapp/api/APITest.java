package com.lanteria.eduapp.api;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;

import library.bookreader.api.model.Product;
import library.bookreader.caching.APICache;
import library.bookreader.caching.HashFileCache;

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
    private static final String ONE_ISSUE = "<package><Store><product ID=\"cached\"><image/>"
            + "<desc>Storage\nand backup</desc><free content=\"YES\"/></product></Store></package>";

    @Rule
    public final Device.Online online = new Device.Online();

    private File cacheFile;

    @Before
    public void setUp() throws Exception {
        APICache.putStringForURL(URL, ONE_ISSUE);
        cacheFile = new HashFileCache(RuntimeEnvironment.getApplication(), "api").getCacheFileForURL(URL);
    }

    @Test
    public void aResponseYoungerThanItsTtlIsReadFromTheCacheWithItsLineBreaks() {
        Product issue = API.getData(URL).Store.get(0);
        assertEquals("cached", issue.ID);
        assertEquals("Storage\nand backup", issue.desc);
    }

    @Test
    public void anExpiredResponseIsFetchedAgainAndCached() throws Exception {
        cacheFile.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);

        assertEquals(5, API.getData(URL).Store.size());
        closeProxy();
        assertEquals(5, API.getData(URL).Store.size());
    }

    @Test
    public void anUnreachableUrlFallsBackToACachedResponseOfAnyAge() throws Exception {
        cacheFile.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        closeProxy();

        assertEquals("cached", API.getData(URL).Store.get(0).ID);
    }

    private static void closeProxy() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        }
    }
}
