/*
 * Keeps track of which users are typing and drives a footer label such as "A, B typing ..".
 * addUserTyper stamps a user id with the current time. A TypeRunnable on a Handler reruns every
 * 300 ms: it zeroes stamps older than TIME_USER_TYPING, joins the first names of the users still
 * typing, and calls showFooter or hideFooter on the callback. The dots cycle through 1, 2 and 3.
 * onDestroy sets stopped so that no further run is scheduled.
 */
package social.game.socialnetwork.chat_implementation.adapter.viewholders;

import android.os.Handler;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import social.game.socialnetwork.App.helpers.TimeUtils;
import social.game.socialnetwork.model.user.User;

public class UserTypersController {

    /**
     * Measured in the units returned by TimeUtils.getCurrentTime.
     */
    public static final int TIME_USER_TYPING = 3;

    /**
     * User id mapped to the time of the latest typing event; 0 means not typing. Entries are
     * zeroed, never removed.
     */
    private Map<String, Integer> userTypeMap;
    private Handler typingHandler;
    private TypeRunnable typeRunnable;

    private OnUserTypingCallback callback;

    private TextView footerTextView;

    private boolean stopped = false;

    public UserTypersController(OnUserTypingCallback callback) {
        this.callback = callback;

        userTypeMap = new HashMap<>();
        // A Handler built with no arguments uses the constructing thread's Looper, so every run,
        // and every TextView update, happens on that thread.
        typingHandler = new Handler();
        typeRunnable = new TypeRunnable();

        // Polling starts at construction, before any footer TextView is set; the null checks in
        // run cover that gap.
        typingHandler.post(typeRunnable);
    }

    /**
     * A run that is already queued still executes once after this call; the null checks on
     * callback and footerTextView, and the stopped flag, keep it from touching released objects or
     * posting itself again.
     */
    public void onDestroy() {
        callback = null;
        typingHandler = null;
        footerTextView = null;
        stopped = true;
    }

    /**
     * A repeated call refreshes the timestamp, keeping the user in the list for another
     * TIME_USER_TYPING.
     */
    public void addUserTyper(String userId) {
        userTypeMap.put(userId, TimeUtils.getCurrentTime());
    }

    public void setTextView(TextView tvFooter) {
        footerTextView = tvFooter;
    }

    private class TypeRunnable implements Runnable {

        int tries = 0;

        public void toDefState() {
            tries = 0;
        }

        @Override
        public void run() {
            tries++;

            boolean show = false;

            String users = "";

            String points = "";

            // tries gives the number of dots: for example, tries = 2 gives "..", and after the
            // third tick it resets to 0, so the next tick shows "." again.
            for (int i = 0; i < tries; i++) {
                points += ".";
            }

            for (String userId : userTypeMap.keySet()) {
                // a typing event older than TIME_USER_TYPING is reset to 0, meaning "not typing"
                if (TimeUtils.getCurrentTime() - userTypeMap.get(userId) >= TIME_USER_TYPING) {
                    userTypeMap.put(userId, 0);
                }

                if (userTypeMap.get(userId) == null || userTypeMap.get(userId) == 0) {

                } else {
                    if (!users.equalsIgnoreCase("")) {
                        users += ", ";
                    }

                    // The name comes from a User.selectById lookup on each tick.
                    users += User.selectById(userId).firstName;
                    show = true;
                }

            }

            if (show) {
                if (callback != null) {
                    callback.showFooter();
                }

                if (footerTextView != null) {
                    footerTextView.setText(users + " typing " + points);
                }
            } else {
                if (callback != null) {
                    callback.hideFooter();
                }
            }

            // Wraps the dot counter after three dots.
            if (tries == 3) {
                tries = 0;
            }

            if (!stopped) {
                typingHandler.postDelayed(typeRunnable, 300);
            }
        }
    }

    public interface OnUserTypingCallback {
        void showFooter();

        void hideFooter();

    }
}
