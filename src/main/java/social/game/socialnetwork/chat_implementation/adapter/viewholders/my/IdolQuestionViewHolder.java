/*
 * Row for a question the idol puts to fans, holding timer views, the question text and two avatar
 * areas. setFans rebuilds an overlapping strip of fan avatars in avatarContainer. setFansVisible
 * chooses whether the question text is laid out below the fan container or below the fans heading.
 * The row has no time label and ignores the not-sent state.
 */
package social.game.socialnetwork.chat_implementation.adapter.viewholders.my;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.base.BaseChatViewHolder;
import social.game.socialnetwork.model.user.User;

public class IdolQuestionViewHolder extends BaseChatViewHolder
{
    public ImageView ivToPersonAvatar;
    public ImageView ivTimer;
    public TextView tvTimer;
    public ViewGroup timeContainerTime;
    public ViewGroup timeContainerDone;
    public TextView tvQuestionForFans;
    public ImageView ivIdolAvatar;
    public RelativeLayout avatarContainer;
    public TextView tvQuestion;
    public ViewGroup fanUserContainer;

    public IdolQuestionViewHolder(View v) {
        super(v,false);

        ivTimer = (ImageView) v.findViewById(R.id.ivTimer);
        tvTimer = (TextView) v.findViewById(R.id.tvTimer);
        timeContainerTime = (ViewGroup) v.findViewById(R.id.timeContainerTime);
        timeContainerDone = (ViewGroup) v.findViewById(R.id.timeContainerDone);
        tvQuestionForFans = (TextView) v.findViewById(R.id.tvQuestionForFans);
        ivIdolAvatar = (ImageView) v.findViewById(R.id.ivIdolAvatar);
        avatarContainer = (RelativeLayout) v.findViewById(R.id.avatarContainer);
        tvQuestion = (TextView) v.findViewById(R.id.tvQuestion);
        fanUserContainer = (ViewGroup) v.findViewById(R.id.fanUserContainer);
    }

    public void setFansVisible(boolean fansVisible){
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvQuestion.getLayoutParams();
        // Shows or hides the fan container and moves the BELOW anchor of tvQuestion to match, so
        // the text sits under whichever view stays visible.
        if (fansVisible) {
            fanUserContainer.setVisibility(View.VISIBLE);
            params.addRule(RelativeLayout.BELOW,R.id.fanUserContainer);
        } else {
            fanUserContainer.setVisibility(View.GONE);
            params.addRule(RelativeLayout.BELOW,R.id.tvQuestionForFans);
        }
    }

    public void setFans(List<User> users){
        // Clears earlier avatars first, so rebinding a recycled holder does not stack duplicates.
        // An empty list leaves the container empty.
        avatarContainer.removeAllViews();
        for (User u : users){
            // addFanView reads the current child count, so each avatar must be added before the
            // next one is built.
            View view = addFanView(u);
            avatarContainer.addView(view);
        }
    }

    @Override
    public void setNotSend(boolean notSend) {
        //nothing
    }

    /**
     * Builds one circular avatar with a rose border. It does not add the avatar to any container.
     */
    public View addFanView(User user){
        CircleImageView circleImageView =new CircleImageView(itemView.getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UIHelper.getPixel(32.5f), UIHelper.getPixel(32.5f));
        // The offset grows with the number of avatars already present: the first gets 0 and the
        // third gets 2 * getPixel(25). Each avatar is getPixel(32.5) wide, so neighbours overlap.
        params.leftMargin = avatarContainer.getChildCount() * UIHelper.getPixel(25);
        circleImageView.setLayoutParams(params);
        circleImageView.setBorderColor(ColorManager.rose);
        circleImageView.setBorderWidth(UIHelper.getPixel(1f));
        AvatarLoader.display(circleImageView,user);
        return circleImageView;
    }
}
