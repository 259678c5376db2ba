/*
 * Row that holds only a time label, centred across the normal row width.
 */
package social.game.socialnetwork.chat_implementation.adapter.viewholders.base;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import social.game.socialnetwork.App.UIHelper;

public class TimeViewHolder extends BaseChatViewHolder{

    public TimeViewHolder(View v) {
        super(v);
        // This runs after the base constructor has set a getW() margin and a getW() + MOVE_DIST
        // width. It reverts both and clears the padding, so the label spans exactly getW().
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvTime.getLayoutParams();
        params.leftMargin = 0;
        tvTime.setPadding(0,0, 0,0);
        tvTime.setGravity(Gravity.CENTER_HORIZONTAL);
        ViewGroup.LayoutParams p = v.getLayoutParams();
        p.width = UIHelper.getW();
        v.setLayoutParams(p);
    }

    @Override
    public void setNotSend(boolean notSend) {
        //nothing
    }
}
