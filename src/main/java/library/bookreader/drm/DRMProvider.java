package library.bookreader.drm;

import library.bookreader.api.model.Product;

/**
 * Used to manage DRM
 *
 */
public class DRMProvider {
	
	public enum BookStatus {
		FREE,
		OWNED,
		NEEDSPURCHASE,
		NEEDSLOGIN
	}
	
	/**
	 * Get status for book
	 * 
	 * @param book
	 * @return FREE, OWNED if the book file exists, otherwise NEEDSPURCHASE
	 */
	public BookStatus getBookStatus(Product book) {
		if(book.isFree()) {
			return BookStatus.FREE;
		} else if(book.getFile().exists()) {
			return BookStatus.OWNED;
		} else {
			return BookStatus.NEEDSPURCHASE;
		}
	}
}
