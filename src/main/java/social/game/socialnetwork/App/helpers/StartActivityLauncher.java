/*
 * Remembers which main tab the user was last on and maps it back to an activity class. The tab is
 * kept as an index in private shared preferences: 0 is search, 1 profile, 2 chat list and 3 game
 * creation. saveLastTab turns a class simple name into that index, and getLastActivityClass turns
 * the index back into a class.
 */
package social.game.socialnetwork.App.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.chat_personal.chatlists.ChatListActivity;
import social.game.socialnetwork.game.GameCreatingActivity;
import social.game.socialnetwork.profile.ProfileActivity;
import social.game.socialnetwork.search.SearchActivity;

public class StartActivityLauncher {
    private static StartActivityLauncher instance;

    public static StartActivityLauncher getInstance() {
        if (instance == null)
            instance = new StartActivityLauncher();
        return instance;
    }

    private static final String TABS_PREFS = "TABS_PREFS";
    private static final String LAST_INDEX = "LAST_INDEX";

    public void saveIndex(int index) {
        SharedPreferences settings = App.getContext().getSharedPreferences(TABS_PREFS, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(LAST_INDEX, index);
        // apply writes to disk asynchronously, but getIndex sees the new value right away.
        editor.apply();
    }

    public int getIndex() {
        SharedPreferences settings = App.getContext().getSharedPreferences(TABS_PREFS, Context.MODE_PRIVATE);
        // Before anything is saved, the default of 3 opens GameCreatingActivity.
        return settings.getInt(LAST_INDEX, 3);
    }


    public Class getLastActivityClass() {
        int index = getIndex();
        Class activityClass;

        switch (index) {
            case 0:
                activityClass = SearchActivity.class;
                break;
            case 1:
                activityClass = ProfileActivity.class;
                break;
            case 2:
                activityClass = ChatListActivity.class;
                break;
            // Any index outside 0 to 2 also leads to GameCreatingActivity.
            default:
                activityClass = GameCreatingActivity.class;
                break;
        }
        return activityClass;
    }

    public void saveLastTab(String myClass) {
        // The name match ignores case, and an unknown name saves 3, the same as game creation.
        int lastIndex = 3;

        if (myClass.equalsIgnoreCase(SearchActivity.class.getSimpleName())) {
            lastIndex = 0;
        } else if (myClass.equalsIgnoreCase(ProfileActivity.class.getSimpleName())) {
            lastIndex = 1;
        } else if (myClass.equalsIgnoreCase(ChatListActivity.class.getSimpleName())) {
            lastIndex = 2;
        } else if (myClass.equalsIgnoreCase(GameCreatingActivity.class.getSimpleName())) {
            lastIndex = 3;
        }
        saveIndex(lastIndex);
    }

}
