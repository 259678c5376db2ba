/*
 * Chat row for a text message from another user: the message text view gets a rounded filled
 * background tinted through ColorFilterStateDrawable and the shared chat text color.
 */
package social.game.socialnetwork.chat_implementation.adapter.viewholders.other_user;

import android.graphics.drawable.Drawable;
import android.view.View;

import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.util.ColorFilterStateDrawable;
import social.game.socialnetwork.util.Setter;
import social.game.socialnetwork.views.appviews.AppTextView;

public class AnotherUserTextMessegeViewHolder extends AnotherUserViewHolder {

    public AppTextView tvMessege;
    private Drawable maskFan;


    public AnotherUserTextMessegeViewHolder(View v) {
        super(v);

        tvMessege     = (AppTextView) v.findViewById(R.id.tvMessege);
        maskFan      = new ColorFilterStateDrawable(getContext().getResources().getDrawable(R.drawable.rounded_filled_button_10), ColorManager.whiteHack, null);
        // Mutated before use as a background, so this row's drawable state is not shared with
        // other rows built from the same resource.
        maskFan.mutate();
        Setter.setBackground(tvMessege, maskFan);
        tvMessege.setTextColor(ColorManager.chatText);
    }

    @Override
    public void setNotSend(boolean notSend) {

    }
}
