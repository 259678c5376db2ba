/*
 * Footer row for the chat list. It has no time label, exposes the footer text view and ignores the
 * not-sent state.
 */
package social.game.socialnetwork.chat_implementation.adapter.viewholders.base;

import android.view.View;
import android.widget.TextView;

import social.game.socialnetwork.R;

public class FooterViewHolder extends BaseChatViewHolder{
    public TextView tvFooter;

    public FooterViewHolder(View v) {
        super(v,false);
        tvFooter = (TextView) v.findViewById(R.id.tvFooter);
    }

    @Override
    public void setNotSend(boolean notSend) {
        //nothing
    }
}
