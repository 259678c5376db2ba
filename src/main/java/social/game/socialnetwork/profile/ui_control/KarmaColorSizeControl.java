/*
 * Maps a karma value, fixed at construction, to one entry of a twelve-color table and to a pixel
 * size scaled from the screen width that UIHelper reports.
 */
package social.game.socialnetwork.profile.ui_control;

import android.graphics.Color;

import social.game.socialnetwork.App.UIHelper;

public class KarmaColorSizeControl {
    private static final int[] colors = new int[]{
            Color.parseColor("#fd526c")//1
            , Color.parseColor("#ff6664")//2
            , Color.parseColor("#ff8457")//3
            , Color.parseColor("#ffa34a")//4
            , Color.parseColor("#ffbf41")//5
            , Color.parseColor("#ffd341")//6
            , Color.parseColor("#e0d54d")//7
            , Color.parseColor("#b1d564")//8
            , Color.parseColor("#77d081")//9
            , Color.parseColor("#4bc897")//10
            , Color.parseColor("#24c2ab")//11
            , Color.parseColor("#24c2ab")//12
    };
    private double karma;

    public KarmaColorSizeControl(double karma) {
        this.karma = karma;
    }

    public int getColor() {
        // Truncates karma times ten to pick the index, so 0.57 gives 5, the sixth entry; karma
        // must keep that index within the twelve entries.
        int pos = (int) (karma * 10);
        return colors[pos];
    }

    public int getAnimSize() {
        int w = UIHelper.getW();
        // Grows linearly from 6.25% of the width at karma 0 to the full width at karma 1; w=1080
        // and karma 0.5 give 1080*53.125/100, truncated to 573.
        return (int) (w * (6.25 + 93.75 * karma) / 100);
    }
}
