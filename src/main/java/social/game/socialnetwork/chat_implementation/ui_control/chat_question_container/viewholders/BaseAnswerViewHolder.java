/*
 * Common base for answer rows in a RecyclerView; gives subclasses the row view's Context for
 * looking up resources.
 */
package social.game.socialnetwork.chat_implementation.ui_control.chat_question_container.viewholders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseAnswerViewHolder extends RecyclerView.ViewHolder{
    public BaseAnswerViewHolder(View v){
        super(v);
    }

    public Context getContext() {
        return itemView.getContext();
    }
}
