/*
 * Maps a FlipBook XML root to its ID attribute and a list of pagedescription entries, each pairing
 * a page number with content text.
 */
package library.bookreader.api.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Table of contents of a book
 *
 */
@Root(name = "FlipBook")
public class TOC {

	@Attribute
	public String ID;
	/**
	 * Inline means the entries sit directly under FlipBook with no wrapper element, and the list
	 * may be null when none are present.
	 */
	@ElementList(required=false,inline = true)
	public List<PageDescription> pages;

	@Root(name = "pagedescription")
	public static final class PageDescription {
		@Attribute
		public int page;
		@Attribute
		public String content;
	}
}
