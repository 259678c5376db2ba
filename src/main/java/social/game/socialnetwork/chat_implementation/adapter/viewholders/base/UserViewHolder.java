/*
 * Abstract base for message rows from a user. It always has a time label and looks up the sender
 * and recipient avatar views.
 */
package social.game.socialnetwork.chat_implementation.adapter.viewholders.base;

import android.view.View;
import android.widget.ImageView;

import social.game.socialnetwork.R;

public abstract class UserViewHolder extends BaseChatViewHolder {

    public ImageView ivSenderAvatar;
    public ImageView ivToPersonAvatar;

    public UserViewHolder(View v) {
        super(v);
        ivSenderAvatar = (ImageView) v.findViewById(R.id.ivSenderAvatar);
        ivToPersonAvatar = (ImageView) v.findViewById(R.id.ivToPersonAvatar);
    }
}
