package social.game.socialnetwork.search;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;

import static org.junit.Assert.assertTrue;

/** Steps through the search screens that several tests take: no test of its own. */
public final class SearchScreens {

    private SearchScreens() {
    }

    /** Signs the player in, opens the search tab by its tab button and waits for the popular grid. */
    public static SearchActivity openSearch(Player me) throws Exception {
        Activity game = AppHost.signIn(me);
        game.findViewById(R.id.ivSearchButton).performClick();
        return (SearchActivity) AppHost.follow(game, 5000, SearchActivity.class);
    }

    /** Waits until the list shows that many rows (tiles). */
    public static void awaitRows(final RecyclerView list, final int count) throws Exception {
        assertTrue("rows: " + list.getChildCount(), AppHost.waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == count && list.getChildCount() == count;
            }
        }));
    }

    /** Types the query into the screen's search field and waits until the screen says nothing was found. */
    public static EditText showsNothingFor(final Activity screen, String query) throws Exception {
        EditText field = (EditText) screen.findViewById(R.id.etSearch);
        field.setText(query);
        pause(300);
        assertTrue(AppHost.waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(R.id.noItemsContainer).getVisibility() == View.VISIBLE;
            }
        }));
        return field;
    }

    /** The user pauses for that long (the app's delayed work falls due). */
    public static void pause(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger's press and release in the middle of the view. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits until the screen finishes and hands its result to the screen that started it. */
    public static void returnResult(final Activity finishing, Activity caller) throws Exception {
        assertTrue(AppHost.waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return finishing.isFinishing();
            }
        }));
        ShadowActivity shadow = Shadows.shadowOf(finishing);
        Shadows.shadowOf(caller).receiveResult(finishing.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }
}
