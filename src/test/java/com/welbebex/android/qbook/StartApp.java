package com.welbebex.android.qbook;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welbebex.android.qbook.activities.BookMainActivity;
import com.welbebex.android.qbook.views.PageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app on its host (here Robolectric) and prints what the screen shows: the first page,
 * then, after a swipe, the next one. Not part of the test run: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws InterruptedException {
        BookMainActivity activity = Robolectric.buildActivity(BookMainActivity.class).setup().get();
        print(activity, 1);
        swipe(activity.pager);
        print(activity, 2);
    }

    /** Lets the page's loader finish, then prints every view of the screen that shows. */
    private static void print(BookMainActivity activity, int pageNumber) throws InterruptedException {
        for (int i = 0; i < 1000 && !ready(activity, pageNumber); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        for (int frame = 0; frame < 60; frame++) { // the frames that draw a running page scroll
            activity.pager.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        System.out.println("=== Page " + pageNumber + " (pager item " + activity.pager.getCurrentItem() + ")");
        print(activity.getWindow().getDecorView(), "");
    }

    private static boolean ready(BookMainActivity activity, int pageNumber) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            PageFragment page = (PageFragment) f;
            if (page.getPage().getPageNumber() == pageNumber && page.isPageReady()) return true;
        }
        return false;
    }

    private static void print(View view, String indent) {
        Rect bounds = new Rect();
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(bounds)) return;
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        System.out.println(indent + view.getClass().getSimpleName() + id
                + (text == null || text.length() == 0 ? "" : " \"" + text + "\"") + " " + bounds.toShortString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    /** A finger moving from the right edge to the left across the pager. */
    private static void swipe(View pager) {
        int y = pager.getHeight() / 2;
        int from = pager.getWidth() * 9 / 10;
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int step = 1; step <= 10; step++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    from - step * pager.getWidth() * 8 / 100, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP,
                from - pager.getWidth() * 8 / 10, y, 0));
    }
}
