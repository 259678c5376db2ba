/*
 * Service row in the chat that shows a single description text in tvDescription; it uses the
 * one-argument BaseChatViewHolder constructor and ignores the not-sent marker.
 */
package social.game.socialnetwork.chat_implementation.adapter.viewholders.service;

import android.view.View;
import android.widget.TextView;

import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.base.BaseChatViewHolder;

public class SmbLeftViewHolder extends BaseChatViewHolder {
    public  TextView    tvDescription;

    public SmbLeftViewHolder(View v) {
        super(v);
        tvDescription       = (TextView)     v.findViewById(R.id.tvDescription);
    }

    @Override
    public void setNotSend(boolean notSend) {

    }
}
