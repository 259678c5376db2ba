/*
 * Shared base for rows of messages sent by other users, adding the name bar, crown icon and
 * triangle to UserViewHolder. Because the adapter reuses holders, each setter writes both
 * branches: setUserName switches the container margin and the name bar between group and personal
 * chat, setIdol shows or hides the crown, and setPersonal dims the sender avatar and shows the
 * recipient avatar.
 */
package social.game.socialnetwork.chat_implementation.adapter.viewholders.other_user;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.base.UserViewHolder;
import social.game.socialnetwork.views.appviews.AppImageView;

public abstract class AnotherUserViewHolder extends UserViewHolder {
    public  LinearLayout  llName;
    private TextView      tvUserName;
    public  ImageView     ivCrown;
    public  AppImageView  ivTriangle;
    private ViewGroup     messegeContainer;


    public AnotherUserViewHolder(View v) {
        super(v);

        messegeContainer = (ViewGroup) v.findViewById(R.id.messegeContainer);
        tvUserName    = (TextView)     v.findViewById(R.id.tvUserName);
        ivCrown       = (ImageView)    v.findViewById(R.id.ivCrown);
        // Hidden by default; only setIdol(true) shows it.
        ivCrown.setVisibility(View.GONE);
        llName        = (LinearLayout) v.findViewById(R.id.llName);
        ivTriangle    = (AppImageView) v.findViewById(R.id.ivTriangle);
    }

    public void setUserName(boolean isInPersonalChat, String name) {
    	if(!isInPersonalChat){
            // The cast requires messegeContainer to carry RecyclerView.LayoutParams, otherwise it
            // throws ClassCastException; the margin is changed in place on that object.
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams)messegeContainer.getLayoutParams();
            p.topMargin=UIHelper.getPixel(2.0f);
			llName.setVisibility(View.VISIBLE);
			tvUserName.setText(name);
		} else {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams)messegeContainer.getLayoutParams();
            // In personal chat the name bar is gone, and a negative top margin pulls the bubble
            // up.
            p.topMargin=UIHelper.getPixel(-10.0f);
			llName.setVisibility(View.GONE);
		}
	}

	public void setIdol(boolean isIdol) {
		if(isIdol){
			ivCrown.setVisibility(View.VISIBLE);
		} else {
			ivCrown.setVisibility(View.GONE);
		}
	}

	public boolean setPersonal(boolean isPersonal) {
		if(isPersonal){
			ivToPersonAvatar.setVisibility(View.VISIBLE);
			ivSenderAvatar.setAlpha(0.5f);
		} else {
			ivToPersonAvatar.setVisibility(View.GONE);
			ivSenderAvatar.setAlpha(1.0f);
		}
		return isPersonal;
	}


	@Override
	public void setNotSend(boolean notSend) {}
}
