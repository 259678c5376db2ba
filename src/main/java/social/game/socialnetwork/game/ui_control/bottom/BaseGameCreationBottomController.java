/*
 * Base for controllers that fill the bottom area of the game-creation screen. Subclasses build
 * their views inside parent and react to events from the user cache manager through the abstract
 * hooks. They report what the user does back to the screen through OnBottomControllerCallback. All
 * three shared fields are set once in the constructor.
 */
package social.game.socialnetwork.game.ui_control.bottom;

import android.view.ViewGroup;

import java.util.List;

import social.game.socialnetwork.game.ui_control.MyFutureIdolCacheManager;
import social.game.socialnetwork.model.user.User;

public abstract class BaseGameCreationBottomController {
    protected static final String TAG = "BottomCtrl";

    protected MyFutureIdolCacheManager userManager;
    protected OnBottomControllerCallback callback;
    protected ViewGroup parent;

    public BaseGameCreationBottomController(ViewGroup parent, MyFutureIdolCacheManager userManager, OnBottomControllerCallback callback) {
        this.parent = parent;
        this.callback = callback;
        this.userManager = userManager;
    }

    public abstract void onCallToServerEnd(int userLoadedCount);

    public abstract void update();

    public abstract void skipUser(User user, boolean removeFirstFinal);

    public abstract void onChangeUsersSize(User newUser);

    public abstract void onUserManagerInited();

    public abstract void onDestroyView();


    /**
     * Implemented by the hosting screen. onNoUsers carries whether the empty state is showing, and
     * skipSuggestedUsers carries the ids of the users that were passed over.
     */
    public interface OnBottomControllerCallback {
        void onUserClicked(User user);

        void onUserVisible(User user);

        void onNoUsers(boolean noUsers);

        void skipSuggestedUsers(List<String> selected);
    }



}
