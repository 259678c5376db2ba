/*
 * Row for messages the current user sent. It adds a message container, an avatar area, an arrow
 * and an error icon to the user row. setPersonal switches between a layout with the avatar beside
 * the bubble and a right-aligned layout, and setNotSend toggles the error icon.
 */
package social.game.socialnetwork.chat_implementation.adapter.viewholders.my;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.ViewHolderConstants;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.base.UserViewHolder;

public class MyUserViewHolder extends UserViewHolder {

    private ViewGroup avatarContainer;
    private View ivArrow;

    public ImageView ivError;
    protected ViewGroup messegeContainer;

    public MyUserViewHolder(View v) {
        super(v);

        messegeContainer = (ViewGroup) v.findViewById(R.id.messegeContainer);
        avatarContainer = (ViewGroup) v.findViewById(R.id.avatarContainer);
        ivArrow = v.findViewById(R.id.ivArrow);
        ivError = (ImageView) v.findViewById(R.id.ivError);
    }

    /**
     * In RelativeLayout, adding a rule with 0 clears it, so each branch removes the other branch's
     * anchor. The personal layout anchors the bubble left of the avatar; the other pins it to the
     * parent's right edge with a different right margin. Returns its argument.
     */
    public boolean setPersonal(boolean isPersonal) {
        if (isPersonal){
            avatarContainer.setVisibility(View.VISIBLE);
            ivArrow.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) messegeContainer.getLayoutParams();
            p.addRule(RelativeLayout.LEFT_OF, R.id.avatarContainer);
            p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
            p.rightMargin = ViewHolderConstants.MESSAGE_CONTAINER_MARGIN_RIGHT_PERSONAL;
        } else {
            avatarContainer.setVisibility(View.GONE);
            ivArrow.setVisibility(View.GONE);
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) messegeContainer.getLayoutParams();
            p.addRule(RelativeLayout.LEFT_OF, 0);
            p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
            p.rightMargin = ViewHolderConstants.MESSAGE_CONTAINER_MARGIN_RIGHT_NORM;
        }
        return isPersonal;
    }

    /**
     * Re-enables the error icon and leaves its visibility to setNotSend.
     */
    public void toDefSTate() {
        ivError.setEnabled(true);
    }

    @Override
    public void setNotSend(boolean notSend) {
        // The error icon shows only for unsent messages and is otherwise GONE, so it takes no
        // space.
        if (notSend)
            ivError.setVisibility(View.VISIBLE);
        else
            ivError.setVisibility(View.GONE);
    }
}
