/*
 * Maps an RSS feed onto public fields for simple-xml: the rss root holds one channel, the channel
 * its item elements listed inline, and each item an optional title, description and pubDate kept
 * as text. The non-strict roots let unnamed elements pass.
 */
package com.lanteria.eduapp.rss;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * An RSS 2.0 feed as simple-xml reads it; elements not named here are skipped.
 */
@Root(name = "rss", strict = false)
public class RSS {
    @Element(name = "channel")
    public Channel channel;

    @Root(name = "channel", strict = false)
    public static class Channel {
        /**
         * Not required, so a channel with no item elements is still accepted.
         */
        @ElementList(entry = "item", inline = true, required = false)
        public List<Item> items = new ArrayList<Item>();

        @Root(name = "item", strict = false)
        public static class Item {
            @Element(name = "title", required = false)
            public String title;

            @Element(name = "description", required = false, data = true)
            public String description;

            @Element(name = "pubDate", required = false)
            public String pubDate;

            /**
             * The pubDate, an RFC 822 date such as "Thu, 15 Jan 2026 08:00:00 +0000"; null when it
             * can't be read.
             */
            public Date getPubDate() {
                try {
                    // Locale.US lets the English day and month names parse whatever language the
                    // device uses.
                    return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
                            .parse(pubDate.trim());
                } catch (ParseException e) {
                    return null;
                }
            }
        }
    }
}
