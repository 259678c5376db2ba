/*
 * Base for a top bar showing the avatars of users who liked the current user, as a row of
 * overlapping circles. Views are tracked in myFanMap by user id so that each fan is drawn once.
 * Subclasses must assign avatarContainer before any fan method runs. Each new avatar's left margin
 * is the container's child count times getPixel(25). reorderAll rebuilds the whole row after a
 * skip, so the remaining avatars close the gap.
 */
package social.game.socialnetwork.game.ui_control.top;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.game.GameCreatingActivity;
import social.game.socialnetwork.model.user.User;

public abstract class BaseGameCreationTopController
{
    protected OnTopControllerCallback callback;
    protected ViewGroup avatarContainer;
    /**
     * Keys are user ids and each value is that fan's avatar view. getFanCount is this map's size.
     */
    protected Map<String, View> myFanMap = new HashMap<String, View>();
    protected ViewGroup parent;

    public BaseGameCreationTopController(ViewGroup parent, OnTopControllerCallback callback)
    {
        this.parent = parent;
        this.callback = callback;
    }

    public int getFanCount()
    {
        return myFanMap.size();
    }

    public void onFanAdded(User user)
    {
        boolean exists = false;
        // The duplicate check ignores case while put stores the exact id, so ids that differ only
        // in case count as one fan.
        for (String u : myFanMap.keySet()) {
            if (u.equalsIgnoreCase(user.userId)) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            // The margin is computed before addView, so it uses the count without this avatar: the
            // first sits at 0, the second at 25, the third at 50 (getPixel units).
            View view = addFanView(user);
            myFanMap.put(user.userId, view);
            avatarContainer.addView(view);
        }
    }

    public void addAll(List<User> users)
    {
        for (User u : users)
        {
            onFanAdded(u);
        }
    }

    public void clear()
    {
        avatarContainer.removeAllViews();
        myFanMap.clear();
    }

    public void skipUser(User user)
    {
        reorderAll(user);
    }

    private void reorderAll(User user)
    {
        // The skipped user is removed from whatever list getFanUsers returns, matched by
        // User.equals.
        List<User> users = CtrlReg.get().gameCreationController.getFanUsers();
        users.remove(user);
        // Clearing the container first resets the child count, so margins restart from zero as the
        // row is rebuilt.
        avatarContainer.removeAllViews();
        myFanMap.clear();
        for (User u : users)
        {
            View view = addFanView(u);
            avatarContainer.addView(view);
            myFanMap.put(u.userId, view);
        }
    }

    public View addFanView(User user)
    {
        CircleImageView circleImageView = new CircleImageView(parent.getContext());
        // Avatars are 32.5 wide but spaced 25 apart, so neighbours overlap by 7.5.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UIHelper.getPixel(32.5f), UIHelper.getPixel(32.5f));
        params.leftMargin = avatarContainer.getChildCount() * UIHelper.getPixel(25);
        circleImageView.setLayoutParams(params);
        circleImageView.setBorderColor(ColorManager.violet);
        circleImageView.setBorderWidth(UIHelper.getPixel(1));
        AvatarLoader.display(circleImageView, user);
        return circleImageView;
    }

    public static interface OnTopControllerCallback
    {
        void onFansClicked();

        void onViewChangeEvent(GameCreatingActivity.BottomLayoutType layoutType);

        void onFilterClicked();
    }
}
