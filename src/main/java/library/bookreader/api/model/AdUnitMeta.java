package library.bookreader.api.model;

import java.util.LinkedHashMap;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * The ad unit's metadata: its ads by key, in the order the document gives them.
 */
@Root(name = "adunit")
public class AdUnitMeta {
    @ElementMap(entry = "ad", key = "key", attribute = true, inline = true)
    public LinkedHashMap<String, Ad> ads;

    @Root(name = "banner")
    public static final class Ad {
        /**
         * File name of the landscape banner in the adBanners folder
         */
        @Element
        public String landscape;
        /**
         * Where a tap on the banner goes
         */
        @Element
        public String url;
    }
}
