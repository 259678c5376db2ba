/*
 * Header row that shows the idol avatar and a row of fan avatars, both read from the chat game
 * controller while the holder is built. Avatars are added only in the constructor, so the header
 * shows the users present when it was created. It has no time label and ignores the not-sent
 * state.
 */
package social.game.socialnetwork.chat_implementation.adapter.viewholders.base;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.User;

public class HeaderViewHolder extends BaseChatViewHolder{

    public LinearLayout fanUserContainer;
    public ImageView ivIdol;

    public HeaderViewHolder(View v) {
        super(v,false);
        fanUserContainer = (LinearLayout) v.findViewById(R.id.fanUserContainer);
        ivIdol = (ImageView) v.findViewById(R.id.ivIdol);

        List<User> fans = CtrlReg.get().chatGameController.getUsers();
        User idol = CtrlReg.get().chatGameController.getIdol();

        AvatarLoader.display(ivIdol,idol);

        for (User fan : fans){
            // Skips any fan whose id matches the idol's, ignoring case, so the idol appears only
            // once, in ivIdol.
            if (!fan.userId.equalsIgnoreCase(idol.userId)){
                CircleImageView civ = new CircleImageView(getContext());
                // Each fan gets a 40-unit circle with 2.5-unit margins on all four sides, sized
                // through UIHelper.getPixel.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UIHelper.getPixel(40), UIHelper.getPixel(40));
                params.topMargin = UIHelper.getPixel(2.5f);
                params.leftMargin = UIHelper.getPixel(2.5f);
                params.bottomMargin = UIHelper.getPixel(2.5f);
                params.rightMargin = UIHelper.getPixel(2.5f);
                civ.setLayoutParams(params);
                fanUserContainer.addView(civ);
                AvatarLoader.display(civ,fan);
            }
        }
    }

    @Override
    public void setNotSend(boolean notSend) {
        //nothing
    }
}
