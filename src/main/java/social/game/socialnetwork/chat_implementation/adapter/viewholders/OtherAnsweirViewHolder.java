/*
 * Binds the chat row for an answer message from another user: the sender's avatar and name, the
 * message text, a heart with a "liked" label, and the same collapsible question block as the row
 * for the user's own answers. setQuestion only stores the question text, and setQestionVisibility
 * puts it into the view, so setQuestion must come first. Unlike the own-answer row, there is no
 * send-error state, the heart's horizontal position is computed from the screen width, and the
 * name line can be hidden for personal chats. The question collapses to 2 lines with an ellipsis
 * and fading mask, or expands to 25 lines, either at once or over a 500 ms maxLines animation.
 */
package social.game.socialnetwork.chat_implementation.adapter.viewholders;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.base.BaseChatViewHolder;
import social.game.socialnetwork.model.message.Message;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.util.Setter;

public class OtherAnsweirViewHolder extends BaseChatViewHolder {

    /**
     * Same RGB as ColorManager.whiteHack, with alpha 0 and 255, giving a transparent-to-opaque
     * fade over the end of a collapsed question.
     */
    private static final int lowColor = Color.argb(0, Color.red(ColorManager.whiteHack), Color.green(ColorManager.whiteHack), Color.blue(ColorManager.whiteHack));
    private static final int highColor = Color.argb(255, Color.red(ColorManager.whiteHack), Color.green(ColorManager.whiteHack), Color.blue(ColorManager.whiteHack));

    /**
     * One static drawable, shared as the mask background by every instance of this holder.
     */
    private static final GradientDrawable backTextViewDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{lowColor,
            highColor});

    public ImageView ivSenderAvatar;
    public TextView tvUserName;
    public ViewGroup parent;
    public TextView tvMessege;

    public View detailedView;
    public ImageView ivIdolAvatar;
    public TextView tvIdolUserName;
    private View vGradientMask;
    public TextView tvIdolQuestion;
    public View tvIdolLiked;

    private String textQuestion;
    public View ivHeart;
    public ImageView realIvHeart;

    public OtherAnsweirViewHolder(View itemView) {
        super(itemView);
        parent = (ViewGroup) itemView.findViewById(R.id.parent);
        vGradientMask = itemView.findViewById(R.id.vGradientMask);
        tvIdolUserName = (TextView) itemView.findViewById(R.id.tvIdolUserName);
        tvIdolLiked = itemView.findViewById(R.id.tvIdolLiked);
        detailedView = itemView.findViewById(R.id.detailedView);
        ivIdolAvatar = (ImageView) itemView.findViewById(R.id.ivIdolAvatar);
        tvIdolQuestion = (TextView) itemView.findViewById(R.id.tvIdolQuestion);
        tvUserName = (TextView) itemView.findViewById(R.id.tvUserName);
        ivSenderAvatar = (ImageView) itemView.findViewById(R.id.ivSenderAvatar);
        tvMessege = (TextView) itemView.findViewById(R.id.tvMessege);
        ivHeart = itemView.findViewById(R.id.ivHeart);
        realIvHeart = (ImageView) itemView.findViewById(R.id.realIvHeart);
        ivHeart.setSelected(false);
        // The cast requires ivHeart's parent to be a RelativeLayout. The left margin is
        // UIHelper.getW() minus getPixel(40); for example, with getW() = 1080 and getPixel(40) =
        // 120, the heart starts at 960.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivHeart.getLayoutParams();
        params.leftMargin = UIHelper.getW() - UIHelper.getPixel(40);

        Setter.setBackground(vGradientMask, backTextViewDrawable);
    }

    /**
     * Messages from other users have no send-failure indicator in this row, so the flag is
     * ignored.
     */
    @Override
    public void setNotSend(boolean notSend) {
    }

    /**
     * Applies the state immediately for binding. Opened removes the ellipsis and mask and allows
     * 25 lines; closed restores the 2-line ellipsis and mask.
     */
    public void setDetailedViewNoAnim(boolean isOpened) {
        if (isOpened) {
            vGradientMask.setVisibility(View.GONE);
            tvIdolQuestion.setEllipsize(null);
            tvIdolQuestion.setMaxLines(25);
        } else {
            vGradientMask.setVisibility(View.VISIBLE);
            tvIdolQuestion.setEllipsize(TextUtils.TruncateAt.END);
            tvIdolQuestion.setMaxLines(2);
        }
    }

    /**
     * Animates TextView's "maxLines" property from its current value to 25 or 2 over 500 ms. The
     * ellipsis and mask switch before the animation begins.
     */
    public void setDetailedView(boolean isOpened) {
        if (isOpened) {
            tvIdolQuestion.setEllipsize(null);
            vGradientMask.setVisibility(View.GONE);
            ObjectAnimator animation = ObjectAnimator.ofInt(tvIdolQuestion, "maxLines", 25);
            animation.setDuration(500); //in milliseconds
            animation.start();
        } else {
            tvIdolQuestion.setEllipsize(TextUtils.TruncateAt.END);
            vGradientMask.setVisibility(View.VISIBLE);
            ObjectAnimator animation = ObjectAnimator.ofInt(tvIdolQuestion, "maxLines", 2);
            animation.setDuration(500); //in milliseconds
            animation.start();
        }
    }

    /**
     * parent must be the item root for the RecyclerView.LayoutParams cast. Detailed rows use a top
     * margin of getPixel(10), slightly more than the own-answer row's 8, and bottom padding of
     * getPixel(14); other rows use 0 and getPixel(6).
     */
    public void setQestionVisibility(boolean detailed, Message thisMessage) {
        RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) parent.getLayoutParams();
        if (detailed) {
            p.topMargin = UIHelper.getPixel(10);
            detailedView.setVisibility(View.VISIBLE);
            parent.setPadding(0, 0, 0, UIHelper.getPixel(14));

            // The avatar is the addressee from toUserId when set, otherwise the current user.
            if (thisMessage.toUserId != null) {
                AvatarLoader.display(ivIdolAvatar, thisMessage.toUserId);
            } else {
                AvatarLoader.display(ivIdolAvatar, CtrlReg.get().profileController.getThisUser());
            }

            tvIdolQuestion.setText(textQuestion);
        } else {
            p.topMargin = UIHelper.getPixel(0);
            detailedView.setVisibility(View.GONE);
            parent.setPadding(0, 0, 0, UIHelper.getPixel(6));
        }
    }

    public void setQuestion(String textQuestion) {
        this.textQuestion = textQuestion;
    }

    public void setHeartSelected(boolean isSelected) {
        ivHeart.setSelected(isSelected);
        if (isSelected) {
            tvIdolLiked.setVisibility(View.VISIBLE);
        } else {
            tvIdolLiked.setVisibility(View.GONE);
        }
    }

    /**
     * Hidden when isInPersonalChat is true. Otherwise the text is the name plus a space plus a
     * string resource: FEMALE selects the female variant, and any other gender, including null,
     * selects the default one.
     */
    public void setUserName(boolean isInPersonalChat, String name, User.Gender gender) {
        if (!isInPersonalChat) {
            tvUserName.setVisibility(View.VISIBLE);
            if (gender == User.Gender.FEMALE) {
                tvUserName.setText(name + " " + getContext().getString(R.string.answeir_question_female));
            } else {
                tvUserName.setText(name + " " + getContext().getString(R.string.answeir_question));
            }
        } else {
            tvUserName.setVisibility(View.GONE);
        }
    }
}
