/*
 * Picks the placeholder drawable for each empty fan slot from the gender setting of the game user
 * filter. The filter is read once, in the constructor, so later filter changes only take effect in
 * a new instance.
 */
package social.game.socialnetwork.game.ui_control;

import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.Filter;
import social.game.socialnetwork.proto_model.AllProtosRefList;

public class FanPlaceholderProvider {
    boolean isMale = true, isFemale = true;

    public FanPlaceholderProvider() {
        Filter gameFilter = Filter.selectByFilterType(AllProtosRefList.UserFilterType.Game);
        isMale = gameFilter.isMale;
        isFemale = gameFilter.isFemale;
        // A filter with neither gender selected is treated as both, so the mixed set is used.
        if (!isFemale && !isMale){
            isMale = true;
            isFemale = true;
        }
    }

    /**
     * Slots 0 to 5 map to the drawable with the same number, and any other position returns 0. In
     * the mixed case, even slots get men and odd slots get women, for example pos 3 gives
     * fan_woman_4.
     */
    public int getProperPlaceholder(int pos) {
        int fanWoman2 = R.drawable.fan_woman_2;
        if (!isMale && isFemale){ // women only
            switch (pos){
                case 0: return R.drawable.fan_woman_1;
                case 1: return fanWoman2;
                case 2: return R.drawable.fan_woman_3;
                case 3: return R.drawable.fan_woman_4;
                case 4: return R.drawable.fan_woman_5;
                case 5: return R.drawable.fan_woman_6;
            }
        }else if (isMale && !isFemale){ // men only
            switch (pos){
                case 0: return R.drawable.fan_man_1;
                case 1: return R.drawable.fan_man_2;
                case 2: return R.drawable.fan_man_3;
                case 3: return R.drawable.fan_man_4;
                case 4: return R.drawable.fan_man_5;
                case 5: return R.drawable.fan_man_6;
            }
        }else{ // isMale && isFemale
            switch (pos){
                case 0: return R.drawable.fan_man_1;
                case 1: return fanWoman2;
                case 2: return R.drawable.fan_man_3;
                case 3: return R.drawable.fan_woman_4;
                case 4: return R.drawable.fan_man_5;
                case 5: return R.drawable.fan_woman_6;
            }
        }
        return 0;
    }
}
