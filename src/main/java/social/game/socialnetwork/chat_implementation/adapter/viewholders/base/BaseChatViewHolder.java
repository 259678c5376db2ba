/*
 * Base holder for chat list rows. It can find the time label and widen the row so the label sits
 * in an extra strip on the right. Each subclass must define how a not-sent state is shown.
 */
package social.game.socialnetwork.chat_implementation.adapter.viewholders.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_implementation.adapter.ChatMessagesAdapter;

public abstract class BaseChatViewHolder extends RecyclerView.ViewHolder{

    public TextView tvTime;

    /**
     * By default the row has a time label, so its layout must contain R.id.tvTime.
     */
    public BaseChatViewHolder(View v) {
        this(v, true);
    }

    public BaseChatViewHolder(View v, boolean timeExist) {
        super(v);
        if (timeExist){
            tvTime = (TextView) v.findViewById(R.id.tvTime);
            // The row becomes getW() + MOVE_DIST wide and the label starts at getW(), so the label
            // begins in the last MOVE_DIST pixels. The casts need tvTime inside a RelativeLayout
            // and the row to already carry layout params.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvTime.getLayoutParams();
            params.leftMargin = UIHelper.getW();
            tvTime.setPadding(0,0, UIHelper.getPixel(10),0);
            tvTime.setGravity(Gravity.CENTER_HORIZONTAL);
            ViewGroup.LayoutParams p = v.getLayoutParams();
            p.width = UIHelper.getW() + ChatMessagesAdapter.MOVE_DIST;
            v.setLayoutParams(p);
        }
    }

    public Context getContext() {
        return itemView.getContext();
    }

    public abstract void setNotSend(boolean notSend);
}
