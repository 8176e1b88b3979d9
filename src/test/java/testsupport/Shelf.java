package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanteria.eduapp.activities.BookShelfActivity;

import java.time.Duration;

import library.bookreader.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What a user does on the shelf: open it, find the grid, touch a cover, pick a menu row. */
public final class Shelf {

    private Shelf() {
    }

    /** Starts the shelf and waits until its grid shows issues. */
    public static BookShelfActivity open(Intent intent) {
        return open(Robolectric.buildActivity(BookShelfActivity.class, intent));
    }

    /** The same, under a controller the test keeps to destroy the shelf later. */
    public static BookShelfActivity open(ActivityController<BookShelfActivity> controller) {
        final BookShelfActivity shelf = controller.setup().get();
        Device.runUntil(() -> grid(shelf) != null && grid(shelf).getChildCount() > 0);
        return shelf;
    }

    /** The shelf fragment's grid; the support library wraps it in a frame. */
    public static GridView grid(BookShelfActivity shelf) {
        ViewGroup container = (ViewGroup) shelf.findViewById(R.id.fragmentcontainer);
        return container.getChildCount() > 0 ? (GridView) ((ViewGroup) container.getChildAt(0)).getChildAt(0) : null;
    }

    /** A finger on the cover of the grid's item, held for the given time, as the screen gets it. */
    public static void touchCover(BookShelfActivity shelf, int position, long holdMillis) {
        View cover = grid(shelf).getChildAt(position).findViewById(R.id.issue_img);
        int[] at = new int[2];
        cover.getLocationOnScreen(at);
        float x = at[0] + cover.getWidth() / 2f;
        float y = at[1] + cover.getHeight() / 2f;
        View screen = shelf.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Opens the settings menu and taps the row at that position. */
    public static void tapMenuRow(BookShelfActivity shelf, int position) {
        shelf.findViewById(R.id.setting).performClick();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.popup_list);
        ListAdapter rows = list.getAdapter();
        list.performItemClick(rows.getView(position, null, list), position, rows.getItemId(position));
    }
}
