/*
 * Chat row with no views of its own, built on BaseChatViewHolder with false as the second
 * constructor argument; the not-sent marker is ignored.
 */
package social.game.socialnetwork.chat_implementation.adapter.viewholders.other_user;

import android.view.View;

import social.game.socialnetwork.chat_implementation.adapter.viewholders.base.BaseChatViewHolder;

public class EmptyMessageViewHolder extends BaseChatViewHolder {
    public EmptyMessageViewHolder(View v) {
        super(v, false);
    }

    @Override
    public void setNotSend(boolean notSend) {

    }

}
