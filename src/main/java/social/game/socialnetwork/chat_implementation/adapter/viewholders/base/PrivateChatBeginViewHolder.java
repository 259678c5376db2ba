/*
 * Row that opens a private chat. It only looks up the favorite and idol image views, has no time
 * label and ignores the not-sent state.
 */
package social.game.socialnetwork.chat_implementation.adapter.viewholders.base;

import android.view.View;
import android.widget.ImageView;

import social.game.socialnetwork.R;

public class PrivateChatBeginViewHolder extends BaseChatViewHolder{

    public ImageView ivFavorite;
    public ImageView ivIdol;

    public PrivateChatBeginViewHolder(View v) {
        super(v,false);
        ivFavorite = (ImageView) v.findViewById(R.id.ivFavorite);
        ivIdol = (ImageView) v.findViewById(R.id.ivIdol);
    }

    @Override
    public void setNotSend(boolean notSend) {
        //nothing
    }
}
