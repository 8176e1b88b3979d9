package com.lanteria.eduapp.rss;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

/** RSS 2.0 pubDate (RFC 822) with a numeric zone and with a zone name; unknown elements skipped. */
public class RSSTest {

    @Test
    public void pubDatesAreReadInTheirZone() throws Exception {
        String xml = "<rss version=\"2.0\"><channel><title>t</title><link>l</link>"
                + "<item><title>a</title><guid>g</guid><pubDate>Thu, 15 Jan 2026 08:00:00 +0100</pubDate></item>"
                + "<item><title>b</title><pubDate> Sun, 01 Mar 2026 23:30:05 GMT </pubDate></item>"
                + "</channel></rss>";
        List<RSS.Channel.Item> items = new Persister().read(RSS.class, xml, false).channel.items;

        assertEquals(2, items.size());
        assertEquals(1768460400000L, items.get(0).getPubDate().getTime());
        assertEquals(1772407805000L, items.get(1).getPubDate().getTime());
    }
}
