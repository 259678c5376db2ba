/*
 * Holds the views of one answer row, found once by id in the constructor. setHeartSelected
 * switches the heart and the liked label together, and setUserName adds a gendered suffix string
 * to the name.
 */
package social.game.socialnetwork.chat_implementation.ui_control.chat_question_container.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.User;

public class OtherAnswerAnswerHolder extends BaseAnswerViewHolder{
    public ImageView ivSenderAvatar;
    public ImageView realIvHeart;
    public TextView tvUserName;
    public TextView tvMessege;
    public TextView tvIdolLiked;

    public OtherAnswerAnswerHolder(View v) {
        super(v);
        ivSenderAvatar = (ImageView) v.findViewById(R.id.ivSenderAvatar);
        realIvHeart = (ImageView) v.findViewById(R.id.realIvHeart);
        tvUserName = (TextView) v.findViewById(R.id.tvUserName);
        tvMessege = (TextView) v.findViewById(R.id.tvMessege);
        tvIdolLiked = (TextView) v.findViewById(R.id.tvIdolLiked);
    }

    /**
     * The selected state drives the heart's state drawable. The label shows only while selected
     * and is GONE otherwise, so it takes no space.
     */
    public void setHeartSelected(boolean isSelected) {
        realIvHeart.setSelected(isSelected);
        if (isSelected) {
            tvIdolLiked.setVisibility(View.VISIBLE);
        } else {
            tvIdolLiked.setVisibility(View.GONE);
        }
    }

    public void setUserName(String name, User.Gender gender) {
        tvUserName.setVisibility(View.VISIBLE);
        // Any gender other than FEMALE, null included, gets the default suffix string.
        if (gender == User.Gender.FEMALE) {
            tvUserName.setText(name + " " + getContext().getString(R.string.answeir_question_female));
        } else {
            tvUserName.setText(name + " " + getContext().getString(R.string.answeir_question));
        }
    }
}
