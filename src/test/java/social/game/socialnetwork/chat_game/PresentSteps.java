package social.game.socialnetwork.chat_game;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonElement;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.awt.Color;
import java.time.Duration;
import java.util.concurrent.Callable;


import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.game.People;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_personal.chat.PersonalChatActivity;
import social.game.socialnetwork.profile.OtherUserProfileActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import social.game.socialnetwork.search.SearchPersonActivity;

import static org.robolectric.Shadows.shadowOf;

/** Steps the image, present and effect tests share. */
public final class PresentSteps {

    private static long lastStep;

    private PresentSteps() {
    }

    /** AppHost.waitFor with the main looper's clock moved on by the real time that passed (delayed posts run). */
    public static boolean waitFor(long timeoutMs, final Callable<Boolean> condition) throws Exception {
        lastStep = System.currentTimeMillis();
        return AppHost.waitFor(timeoutMs, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                long now = System.currentTimeMillis();
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastStep));
                lastStep = now;
                return condition.call();
            }
        });
    }

    /** Creates each screen the app starts, with the clock running, until one of that class is on top. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, long timeoutMs, final Class<T> until) throws Exception {
        final Activity[] top = {from};
        waitFor(timeoutMs, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Intent next = shadowOf(top[0].getApplication()).getNextStartedActivity();
                while (next != null) {
                    top[0] = AppHost.launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
                    next = shadowOf(top[0].getApplication()).getNextStartedActivity();
                }
                return until.isInstance(top[0]);
            }
        });
        if (!until.isInstance(top[0])) {
            throw new AssertionError("not opened: " + until.getSimpleName() + ", on top: " + top[0].getClass().getSimpleName());
        }
        return (T) top[0];
    }

    /** Finds the person by name on the person search and opens the found row's profile. */
    public static OtherUserProfileActivity openProfile(String name) throws Exception {
        SearchPersonActivity search = AppHost.launch(SearchPersonActivity.class, new Intent());
        ((EditText) search.findViewById(R.id.etSearch)).setText(name);
        final RecyclerView rows = (RecyclerView) search.findViewById(R.id.rvItems);
        waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                rows.measure(0, 0);
                rows.layout(0, 0, 1080, 1920);
                return rows.getChildCount() > 0;
            }
        });
        tap(rows.getChildAt(0).findViewById(R.id.tvText));
        return follow(search, 10000, OtherUserProfileActivity.class);
    }

    /** Runs the app's main looper while waiting for the person's next push of that name. */
    public static JsonElement[] awaitPush(final Player player, final String event, long timeoutMs) throws Exception {
        final JsonElement[][] push = {null};
        waitFor(timeoutMs, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    push[0] = player.awaitPush(event, 50);
                } catch (AssertionError notYet) {
                    return false;
                }
                return true;
            }
        });
        if (push[0] == null) {
            throw new AssertionError("no push " + event + " for " + player.firstName);
        }
        return push[0];
    }

    /** Opens the chat with the profile's person (send message) and its add keyboard's effects tab. */
    public static PersonalChatActivity openEffects(OtherUserProfileActivity profile) throws Exception {
        profile.findViewById(R.id.tvSendMessage).performClick();
        final PersonalChatActivity chat = follow(profile, 10000, PersonalChatActivity.class);
        waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chat.findViewById(R.id.ivAdd) != null && chat.findViewById(R.id.ivAdd).isShown();
            }
        });
        chat.findViewById(R.id.ivAdd).performClick();
        chat.findViewById(R.id.ivEffects).performClick();
        return chat;
    }

    /** Taps the effect at that place of the effects row and returns the picker it opens. */
    public static GameMakeEffectOrPresentActivity chooseEffect(PersonalChatActivity chat, int position) throws Exception {
        final ViewPager pager = (ViewPager) chat.findViewById(R.id.pagerEffects);
        waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getChildCount() > 0;
            }
        });
        ((ViewGroup) pager.getChildAt(0)).getChildAt(position).performClick();
        return follow(chat, 10000, GameMakeEffectOrPresentActivity.class);
    }

    /** The picker's page for that position, once it is shown. */
    public static View page(final GameMakeEffectOrPresentActivity picker, final int position) throws Exception {
        final View[] page = {null};
        waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment f : picker.getSupportFragmentManager().getFragments()) {
                    if (f != null && f.getView() != null && f.getArguments().getInt("POSITION") == position) {
                        page[0] = f.getView();
                    }
                }
                return page[0] != null;
            }
        });
        return page[0];
    }

    /** Puts a one-colour profile photo on the file API for the person, as the app's UpdateUser does. */
    public static void givePhoto(Player player, Color colour) throws Exception {
        String url = People.upload(player, colour);
        player.call("UserProfile", "UpdateUser", AllProtosRefList.UserRegisterDto.newBuilder()
                .setOsType(AllProtosRefList.OsType.Android).setFirstName(player.firstName).setLastName("")
                .setAge(27).setGender(AllProtosRefList.UserGender.Male).setPhotoUrl(url).setThumbUrl(url)
                .setLanguageCode("en").setDeviceId("device-" + player.firstName).build());
    }

    /** A finger put down and lifted in the middle of the view. */
    public static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** One finger put down, moved in two steps and lifted. */
    public static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Waits until the screen finished and hands its result to the screen that started it, as the system does. */
    public static void returnResult(Activity parent, final Activity child) throws Exception {
        waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return child.isFinishing();
            }
        });
        ShadowActivity finished = shadowOf(child);
        shadowOf(parent).receiveResult(child.getIntent(), finished.getResultCode(), finished.getResultIntent());
    }
}
