/*
 * Displays book pages as bitmaps, alone in portrait and as a left/right spread in landscape, with
 * pan, pinch zoom, double-tap zoom, fling page turns and tappable link areas. A PageAdapter
 * supplies bitmaps and link metadata. loadPages pulls the current page and its partner from the
 * adapter, decides the layout, and re-fits the zoom through updateScales and fit. onDraw places
 * everything relative to the view centre, shifted by x and y and scaled by scale, and taps invert
 * that same transform to find links in page coordinates. Gesture callbacks change scale, x and y,
 * then clamp and invalidate. Only leftPage is saved, and the layout is rebuilt from it on restore.
 */
package library.bookreader.jpegreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class JpegReaderView extends View {
	private static final String TAG = JpegReaderView.class.getCanonicalName();

	/**
	 * Saved state that carries only the current left page index; zoom and pan are recomputed by
	 * loadPages on restore.
	 */
	private static class State extends BaseSavedState {
		protected int leftPage = 0;

		public State(Parcelable superState) {
			super(superState);
		}

		/**
		 * Reads fields in the same order writeToParcel writes them, after the superclass state.
		 */
		private State(Parcel in) {
			super(in);
			leftPage = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(leftPage);
		}

		public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>() {
			public State createFromParcel(Parcel in) {
				return new State(in);
			}

			public State[] newArray(int size) {
				return new State[size];
			}
		};
	}

	/**
	 * Callbacks to the host: onLinkClicked receives only http or https links, since numeric links
	 * are handled by the view itself; onPageChanged gets leftPage and leftPage + 1, even in
	 * single-page mode.
	 */
	public interface Listener {
		public void onLinkClicked(Uri link);

		public void onPageChanged(int leftPage, int rightPage);
	}

	/**
	 * Source of page content, addressed by zero-based index from 0 to getCount() - 1; the metadata
	 * supplies the link areas that are drawn and hit-tested on each page.
	 */
	public interface PageAdapter {
		public Bitmap getPageBitmap(int page);

		public PageMetaData getPageMetaData(int page);

		public int getCount();
	}

	// Settings
	private Paint debugPaint = new Paint();
	private Paint bitmapPaint = new Paint();
	private Paint linkPaint = new Paint();
	private int backgroundColour = 0xffdedede;

	private boolean debug = false;

	// View
	private float scale = 1;
	private float minScale;
	private float maxScale;
	private float fitScale;
	/**
	 * x and y are the pan offset, in screen pixels, of the page origin from the view centre,
	 * bounded by clamp.
	 */
	private float x = 0;
	private float y = 0;
	/**
	 * Zero-based index of the page shown on the left or alone; in a spread loadPages makes it odd.
	 */
	private int leftPage = 0;
	private boolean twoPage = false;

	// Data
	private PageAdapter adapter;
	private Bitmap leftPageBitmap;
	private PageMetaData leftPageMeta;
	private Bitmap rightPageBitmap;
	private PageMetaData rightPageMeta;
	private Listener listener;

	// Gesture
	private GestureDetectorCompat gestureDetector;
	private ScaleGestureDetector scaleDetector;

	public JpegReaderView(Context context) {
		super(context);
		init(context);
	}

	public JpegReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public JpegReaderView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private boolean checkLinks(Matrix transform, PageMetaData meta, float x, float y) {
		final float[] dst = { x, y };
		transform.mapPoints(dst);
		final int nx = (int) dst[0];
		final int ny = (int) dst[1];

		Log.d(TAG, x + " " + y + " mapped to " + nx + " " + ny);

		for (PageMetaData.Link l : meta.getLinks()) {

			Log.d(TAG, "this link " + l.hitArea.toShortString());

			if (l.hitArea.contains(nx, ny)) {

				Log.d(TAG, "link " + l.link.toString() + " tapped");
				if (listener != null) {

					// check for absolute or relative links

					if (!(l.link.toString().startsWith("http://") || l.link.toString().startsWith("https://"))) {

						// check for valid page nr
						try {
							final int page = Integer.parseInt(l.link.toString());
							goToPage(page - 1);
						} catch (Exception e) {
							// not a page number, ignore it
						}
					} else {
						listener.onLinkClicked(l.link);
					}
				}
				return true;
			}
		}
		return false;
	}

	private void init(Context context) {
		bitmapPaint.setFilterBitmap(true);

		debugPaint.setStrokeWidth(4);

		linkPaint.setColor(0xaa0000aa);

		gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

				// Horizontal panning is always allowed; vertical panning is locked at minimum
				// zoom, where onScale also recentres y.
				x -= distanceX;
				if (scale != minScale) {
					y -= distanceY;
				}
				clamp();
				invalidate();

				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Log.d(TAG, "onSingleTapConfirmed");

				if (twoPage) {
					// Inverts onDraw's transform: undo the centre-plus-pan translation, then the
					// scale, giving coordinates relative to the spine. Adding the left page's
					// width and half its height gives left-page pixels, because that page is drawn
					// ending at the spine and vertically centred.
					final Matrix base = new Matrix();
					base.postTranslate(-(getWidth() / 2f + x), -(getHeight() / 2f + y));
					base.postScale(1f / scale, 1f / scale);

					final Matrix left = new Matrix(base);
					left.postTranslate(leftPageBitmap.getWidth(), leftPageBitmap.getHeight() / 2f);

					final float x = e.getX();
					final float y = e.getY();

					boolean found = checkLinks(left, leftPageMeta, x, y);
					// The right page starts at the spine, so only half its height is added; its
					// links are checked only when the left page had no hit.
					if (!found & rightPageBitmap != null) {
						final Matrix right = new Matrix(base);
						right.postTranslate(0, rightPageBitmap.getHeight() / 2f);
						checkLinks(right, rightPageMeta, x, y);
					}
				} else {
					final Matrix base = new Matrix();
					base.postTranslate(-(getWidth() / 2f + x), -(getHeight() / 2f + y));
					base.postScale(1f / scale, 1f / scale);

					final Matrix left = new Matrix(base);
					// A single page is centred, so half its width and half its height are added.
					left.postTranslate(leftPageBitmap.getWidth() / 2f, leftPageBitmap.getHeight() / 2f);

					final float x = e.getX();
					final float y = e.getY();

					checkLinks(left, leftPageMeta, x, y);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Toggles zoom: above half of maxScale it returns to the fitted view, otherwise it
				// jumps to three quarters of maxScale.
				if (scale > maxScale / 2f) {
					fit();
				} else {
					scale = maxScale * .75f;
					invalidate();
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Fling turns pages only near minimum zoom (within 0.1) and when the motion is
				// mostly horizontal; a rightward fling, with positive velocity, goes back.
				if (scale < minScale + 0.1f && Math.abs(velocityX) > Math.abs(velocityY)) {
					if (velocityX > 0) {
						// flip page left
						flipPrev();
					} else {
						// flip page right
						flipNext();
					}
					return true;
				}
				return super.onFling(e1, e2, velocityX, velocityY);
			}

		});

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				scale *= detector.getScaleFactor();

				// Clamped after every multiply so that repeated pinches can't drift past the
				// limits.
				scale = Math.max(scale, minScale);
				scale = Math.min(scale, maxScale);

				Log.d(TAG, "scale factor " + scale);

				if (scale == minScale) {
					y = 0;
				}

				clamp();
				invalidate();

				return true;
			}

		});

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// without a loaded page there is nothing to pan, zoom or tap
		if (leftPageBitmap == null) {
			return true;
		}
		// check for pinching with two fingers
		scaleDetector.onTouchEvent(event);
		// The gesture detector is skipped while a pinch is in progress, so two-finger movement
		// doesn't also pan or fling.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	private void drawCross(Canvas canvas, float x, float y) {
		canvas.drawLine(x - 100, y, x + 100, y, debugPaint);
		canvas.drawLine(x, y - 100, x, y + 100, debugPaint);
	}

	private void drawPage(Canvas canvas, Bitmap bitmap, PageMetaData meta, boolean right) {
		canvas.save();
		if (right) {
			// The right page hangs from the centre line to the right and the left page ends at it,
			// both vertically centred, so the pair meets at the origin.
			canvas.translate(0, -(bitmap.getHeight() / 2));
		} else {
			canvas.translate(-bitmap.getWidth(), -(bitmap.getHeight() / 2));
		}

		canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		if (debug) {
			drawCross(canvas, 0, 0);
			drawCross(canvas, bitmap.getWidth(), 0);
			drawCross(canvas, 0, bitmap.getHeight());
			drawCross(canvas, bitmap.getWidth(), bitmap.getHeight());
		}
		// Link draw areas are in page coordinates because the canvas is still translated to the
		// page origin.
		for (PageMetaData.Link l : meta.getLinks()) {
			canvas.drawRect(l.drawArea, linkPaint);
		}
		canvas.restore();

	}

	private void drawSinglePage(Canvas canvas, Bitmap bitmap, PageMetaData meta) {
		canvas.save();
		canvas.translate(-bitmap.getWidth() / 2, -(bitmap.getHeight() / 2));
		canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		if (debug) {
			drawCross(canvas, 0, 0);
			drawCross(canvas, bitmap.getWidth(), 0);
			drawCross(canvas, 0, bitmap.getHeight());
			drawCross(canvas, bitmap.getWidth(), bitmap.getHeight());
		}

		for (PageMetaData.Link l : meta.getLinks()) {
			canvas.drawRect(l.drawArea, linkPaint);
		}
		canvas.restore();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// draw background
		canvas.drawARGB((backgroundColour >> 24) & 0xff, (backgroundColour >> 16) & 0xff, (backgroundColour >> 8) & 0xff,
				(backgroundColour & 0xff));

		// we draw everything in relation to the center of the screen.
		canvas.save();
		// All drawing uses the view centre plus pan as origin; onSingleTapConfirmed inverts
		// exactly this translate-then-scale order.
		canvas.translate(getWidth() / 2f + x, getHeight() / 2f + y);
		canvas.scale(scale, scale);

		// A spread is drawn only when both bitmaps are loaded.
		if (twoPage) {
			if (leftPageBitmap != null && rightPageBitmap != null) {
				drawPage(canvas, leftPageBitmap, leftPageMeta, false);
				drawPage(canvas, rightPageBitmap, rightPageMeta, true);
			}
		} else {
			if (leftPageBitmap != null) {
				drawSinglePage(canvas, leftPageBitmap, leftPageMeta);
			}
		}
		if (debug) {
			drawCross(canvas, 0, 0);
		}

		canvas.restore();

		if (debug) {
			drawCross(canvas, getWidth() / 2f, getHeight() / 2f);
		}
	}

	/**
	 * Resets pan and picks the largest scale that shows the whole left page: fit the height first,
	 * then fall back to the width if the page overflows. A 1000x1500 page in a 1080x1920 view
	 * gives 1920/1500 = 1.28, but 1000 * 1.28 = 1280 > 1080, so scale becomes 1.08.
	 */
	private void fit() {
		x = 0;
		y = 0;
		// full page fit?
		scale = (float) getHeight() / leftPageBitmap.getHeight();
		if (leftPageBitmap.getWidth() * scale > getWidth()) {
			scale = (float) getWidth() / leftPageBitmap.getWidth();
		}
		invalidate();
	}

	private void clamp() {
		// clamp vertically
		float tallestPage;
		if (twoPage) {
			tallestPage = Math.max(leftPageBitmap.getHeight(), rightPageBitmap.getHeight());
		} else {
			tallestPage = leftPageBitmap.getHeight();
		}

		// top is half of how far the tallest page overflows the view: a 1600 px page at scale 1 in
		// a 1200 px view gives 200, so y stays within -200..200; a page shorter than the view stays
		// centred.
		final float top = Math.max(0, (tallestPage * scale - getHeight()) / 2f);
		Log.d(TAG, "top: " + top + " y: " + y + " scale: " + scale);
		y = Math.min(y, top);
		y = Math.max(y, -top);

		// clamp horizontally
		if (twoPage) {
			// Horizontal pan is limited to half the left page width in a spread and a quarter of
			// it in single mode, both scaled. A 1000 px page at scale 1.5 in single mode allows x
			// in -375..375. The width is halved or quartered by integer division before scaling.
			x = Math.min(x, leftPageBitmap.getWidth() / 2 * scale);
			x = Math.max(x, -(leftPageBitmap.getWidth() / 2 * scale));
		} else {
			x = Math.min(x, leftPageBitmap.getWidth() / 4 * scale);
			x = Math.max(x, -(leftPageBitmap.getWidth() / 4 * scale));
		}
	}

	/**
	 * Re-fits first, then sets the limits. maxScale makes three quarters of the page width fill
	 * the longer view side, and minScale makes the page height fill the view. With a 1080x1920
	 * view and a 1000x1500 page, maxScale = 1920/750 = 2.56 and minScale = 1920/1500 = 1.28.
	 * Nothing happens until a page bitmap is loaded.
	 */
	private void updateScales(int width, int height) {
		if (leftPageBitmap != null) {
			fit();

			maxScale = (float) Math.max(width, height) / (leftPageBitmap.getWidth() * .75f);
			minScale = (float) height / leftPageBitmap.getHeight();
			Log.d(TAG, "minScale: " + minScale + " maxScale: " + maxScale);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Scales depend on the new size, and loadPages must rerun because landscape versus
		// portrait decides whether a spread is shown.
		updateScales(w, h);
		loadPages();
	}

	public void goToPage(int page) {
		// when in two-page mode and we want to go to an odd page, we jump back
		// to the previous page
		if (twoPage && page != 0 && page != adapter.getCount() - 1) {
			// An even index inside the book moves back one so the spread starts on an odd index,
			// e.g. 4 becomes 3. The check uses the current twoPage value, and loadPages repeats
			// the adjustment after recomputing the layout.
			if ((page + 1) % 2 == 1) {
				page--;
			}
		}

		// Reloads only when the index actually changes.
		if (this.leftPage != page) {
			this.leftPage = page;
			loadPages();
			invalidate();
		}
	}

	public void flipFirst() {
		leftPage = 0;
		loadPages();
		invalidate();
	}

	public void flipLast() {
		// Requires a non-null adapter.
		leftPage = adapter.getCount() - 1;
		loadPages();
		invalidate();
	}

	public void flipNext() {
		Log.d(TAG, "flip next");
		if (adapter != null) {
			int inc;
			if (twoPage) {
				inc = 2;
			} else {
				inc = 1;
			}

			// Steps by a whole spread in two-page mode; a step that would pass the last page is
			// dropped, leaving the view where it is.
			if (leftPage + inc < adapter.getCount()) {
				leftPage += inc;
				loadPages();
				invalidate();
			}
		}
	}

	public void flipPrev() {
		Log.d(TAG, "flip prev");
		if (adapter != null) {
			if (twoPage) {
				leftPage -= 2;
			} else {
				leftPage -= 1;
			}
			// Going back stops at the first page rather than going negative.
			leftPage = Math.max(leftPage, 0);
			loadPages();
			invalidate();
		}
	}

	private void loadPages() {
		// Rebuilds the layout from leftPage. Spreads are used only when the view is wider than
		// tall and the page is neither the first nor the last.
		if (adapter != null) {
			// when checking for two-page mode, these two cases should be
			// excluded:
			// 1: if the page is the first page
			// 2: if the page is the last page

			twoPage = getWidth() > getHeight() && leftPage != 0 && leftPage != adapter.getCount() - 1;

			// Spreads pair an odd left index with the next even one (1-2, 3-4), so an even index
			// such as 4 moves back to 3.
			if (twoPage && leftPage % 2 == 0) {
				// ensure the first page of the spread is in the correct
				// position
				leftPage--;
			}

			final int rightPage = leftPage + 1;

			leftPageBitmap = adapter.getPageBitmap(leftPage);
			leftPageMeta = adapter.getPageMetaData(leftPage);

			// A page wider than tall is shown alone, even in landscape.
			if (twoPage && leftPageBitmap.getWidth() > leftPageBitmap.getHeight()) {
				twoPage = false;
			}

			if (twoPage) {
				rightPageBitmap = adapter.getPageBitmap(rightPage);
				rightPageMeta = adapter.getPageMetaData(rightPage);
			}

			// Each page change re-centres horizontally and re-fits the zoom through updateScales,
			// whose fit also resets y.
			x = 0;
			updateScales(getWidth(), getHeight());

			if (listener != null) {
				listener.onPageChanged(leftPage, rightPage);
			}
		}
	}

	/**
	 * Before layout the view size is 0x0, so loadPages picks single-page mode; onSizeChanged
	 * reloads once real dimensions are known.
	 */
	public void setAdapter(PageAdapter adapter) {
		this.adapter = adapter;
		loadPages();
		updateScales(getWidth(), getHeight());
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Parcelable onSaveInstanceState() {

		final Parcelable superState = super.onSaveInstanceState();
		final State savedState = new State(superState);

		savedState.leftPage = leftPage;

		return savedState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Assumes the parcelable is the State built by onSaveInstanceState; reloading the page
		// also re-fits the zoom.
		final State savedState = (State) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		leftPage = savedState.leftPage;
		loadPages();
	}

	public int getCurrentPage() {
		return leftPage;
	}

	public boolean isTwoPage() {
		return twoPage;
	}

}
