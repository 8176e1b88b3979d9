package library.bookreader.jpegreader;

import android.graphics.Rect;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * What a page holds besides its picture: its links, in page pixels.
 */
public class PageMetaData {

	public static class Link {
		/** Where a tap follows the link. */
		public final Rect hitArea;
		/** What the reader marks on the page. */
		public final Rect drawArea;
		/** An http(s) link or a 1-based page number. */
		public final Uri link;

		public Link(Rect hitArea, Rect drawArea, Uri link) {
			this.hitArea = hitArea;
			this.drawArea = drawArea;
			this.link = link;
		}
	}

	private final List<Link> links = new ArrayList<Link>();

	public void addLink(int left, int top, int right, int bottom, String target) {
		Rect area = new Rect(left, top, right, bottom);
		links.add(new Link(area, new Rect(area), Uri.parse(target)));
	}

	public List<Link> getLinks() {
		return links;
	}
}
