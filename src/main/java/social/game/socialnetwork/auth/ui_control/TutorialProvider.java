/*
 * Lazily builds a fixed list of three tutorial pages, each holding a title string id, a
 * description string id and an image id, and keeps it in static state. Either accessor builds the
 * list on its first call and returns the same list afterwards.
 */
package social.game.socialnetwork.auth.ui_control;

import java.util.ArrayList;
import java.util.List;

import social.game.socialnetwork.R;

public class TutorialProvider {
    private static boolean inited = false;
    private static List<TutorialProvider> items;

    /**
     * first holds the title string id and second the description string id, as assigned in create.
     */
    public int first;
    public int second;
    public int drawableRes;

    public static List<TutorialProvider> getItems(){
        if(!inited)
            init();
        return items;
    }

    public static int getItemsCount(){
        if(!inited)
            init();
        return items.size();
    }

    /**
     * The order of the adds is the page order: meet, enjoy, talk.
     */
    private static void init(){
        items = new ArrayList<>(3);
        items.add(create(R.string.meet, R.string.meet_descr, R.drawable.meet_img));
        items.add(create(R.string.enjoy, R.string.enjoy_descr, R.drawable.enjoy_img));
        items.add(create(R.string.talk, R.string.talk_descr, R.drawable.talk_img));
        inited = true;
    }

    private static TutorialProvider create(int titleRes, int descrRes, int imageRes){
        TutorialProvider t = new TutorialProvider();
        t.first = titleRes;
        t.second = descrRes;
        t.drawableRes = imageRes;
        return t;
    }
}
