/*
 * Counts down whole seconds on a Handler bound to the Looper of the constructing thread, reporting
 * each value to a callback and then a timeout.
 */
package social.game.socialnetwork.util;

import android.os.Handler;

public class TimeTicker {

    private Runnable run;
    private Handler h;
    private int curTime;
    private OnTickerCallback callback;

    public TimeTicker(int timeCountDown, OnTickerCallback c) {
        this.curTime = timeCountDown;
        callback = c;

        h = new Handler();

        run = new Runnable() {

            @Override
            public void run() {
                // Example from 3: start reports 3. Then, one second apart, come 2, 1 and 0. A
                // second later 0 is reported again with tickTimedOut, four seconds after start.
                if (curTime >= 1) {
                    callback.onTick(--curTime);
                    h.postDelayed(this, 1000);
                }
                else {
                    callback.onTick(0);
                    h.removeCallbacks(run);
                    callback.tickTimedOut();
                }
            }
        };

    }

    public void start() {
        callback.onTick(curTime);
        h.postDelayed(run, 1000);
    }

    public void stop() {
        h.removeCallbacks(run);
    }

    public int getCurTime() {
        return curTime;
    }

    public static String getDecimalSec(int sec) {
        // Pads single digits: 5 gives "05", 12 gives "12".
        return sec <= 9 ? ("0" + sec) : sec + "";
    }

    public interface OnTickerCallback {
        void onTick(int secondsLeft);

        void tickTimedOut();
    }

}
