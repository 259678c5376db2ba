/*
 * Holder for an answer row with no bound fields; it only wraps the view.
 */
package social.game.socialnetwork.chat_implementation.ui_control.chat_question_container.viewholders;

import android.view.View;

public class EmptyAnswerViewHolder extends BaseAnswerViewHolder{
    public EmptyAnswerViewHolder(View v) {
        super(v);
    }
}
