/*
 * Binds the chat row for an answer message sent by the current user: the message text, a heart
 * with a "liked" label, an error icon for unsent messages, and a block quoting the question with
 * its avatar. setQuestion only stores the question text, and setQestionVisibility copies it into
 * the view, so setQuestion must run first for the text to appear. The question is either collapsed
 * to 2 lines with an ellipsis and a fading mask, or expanded to up to 25 lines. The change happens
 * at once (setDetailedViewNoAnim) or over 500 ms (setDetailedView), and questionAnimator lets each
 * call cancel the previous animation.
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
import android.widget.TextView;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.base.BaseChatViewHolder;
import social.game.socialnetwork.model.message.Message;
import social.game.socialnetwork.util.Setter;

public class MyAnsweirViewHolder extends BaseChatViewHolder {

    /**
     * Both colors share the RGB of ColorManager.whiteHack: lowColor has alpha 0 and highColor
     * alpha 255, so the gradient fades from transparent at the top to opaque at the bottom and
     * hides the last visible line of a collapsed question.
     */
    private static final int lowColor = Color.argb(0, Color.red(ColorManager.whiteHack), Color.green(ColorManager.whiteHack), Color.blue(ColorManager.whiteHack));
    private static final int highColor = Color.argb(255, Color.red(ColorManager.whiteHack), Color.green(ColorManager.whiteHack), Color.blue(ColorManager.whiteHack));

    /**
     * Static, so one drawable object is created once and set as the mask background in every
     * instance of this holder.
     */
    private static final GradientDrawable backTextViewDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{lowColor,
            highColor});

    public ViewGroup mainParent;

    public View detailedView;
    private ImageView ivIdolAvatar;
    public TextView tvIdolUserName;
    private View vGradientMask;
    public TextView tvIdolQuestion;
    public View tvIdolLiked;

    private String textQuestion;

    /**
     * Last animation started by setDetailedView, kept so that the next call to either detail
     * method can cancel it; otherwise a running expand could keep raising maxLines after a
     * collapse was requested.
     */
    private ObjectAnimator questionAnimator;

    public View parent;
    public TextView tvMessege;
    public ImageView ivError;
    public View ivHeart;

    public MyAnsweirViewHolder(View itemView) {
        super(itemView);
        mainParent = (ViewGroup) itemView.findViewById(R.id.mainParent);
        vGradientMask = itemView.findViewById(R.id.vGradientMask);
        tvIdolUserName = (TextView) itemView.findViewById(R.id.tvIdolUserName);
        detailedView = itemView.findViewById(R.id.detailedView);
        ivIdolAvatar = (ImageView) itemView.findViewById(R.id.ivIdolAvatar);
        tvIdolQuestion = (TextView) itemView.findViewById(R.id.tvIdolQuestion);

        tvIdolLiked = itemView.findViewById(R.id.tvIdolLiked);

        parent = itemView.findViewById(R.id.parent);
        tvMessege = (TextView) itemView.findViewById(R.id.tvMessege);
        ivHeart = itemView.findViewById(R.id.ivHeart);
        ivError = (ImageView) itemView.findViewById(R.id.ivError);

        // Starts unselected; setHeartSelected sets the real state when the row is bound.
        ivHeart.setSelected(false);

        Setter.setBackground(vGradientMask, backTextViewDrawable);
    }

    /**
     * GONE rather than INVISIBLE, so the error icon takes no space when the message was sent.
     */
    @Override
    public void setNotSend(boolean notSend) {
        if (notSend) {
            ivError.setVisibility(View.VISIBLE);
        } else {
            ivError.setVisibility(View.GONE);
        }
    }

    /**
     * Used when state must be applied at once, such as when a recycled row is bound; cancelling
     * first stops an animation started for the earlier item from overwriting the new maxLines.
     */
    public void setDetailedViewNoAnim(boolean isOpened) {
        if (questionAnimator != null) {
            questionAnimator.cancel();
        }
        if (isOpened) {
            vGradientMask.setVisibility(View.GONE);
            // With no ellipsis and no mask, up to 25 lines show uncut; the collapsed branch
            // restores the ellipsis and mask for 2 lines.
            tvIdolQuestion.setEllipsize(null);
            tvIdolQuestion.setMaxLines(25);
        } else {
            tvIdolQuestion.setEllipsize(TextUtils.TruncateAt.END);
            vGradientMask.setVisibility(View.VISIBLE);
            tvIdolQuestion.setMaxLines(2);
        }
    }

    /**
     * ObjectAnimator.ofInt with a single target animates TextView's "maxLines" property from its
     * current value, read through the getter, to 25 or 2. The ellipsis and mask change at the
     * start of the animation, not at its end.
     */
    public void setDetailedView(boolean isOpened) {
        if (questionAnimator != null) {
            questionAnimator.cancel();
        }
        if (isOpened) {
            vGradientMask.setVisibility(View.GONE);
            tvIdolQuestion.setEllipsize(null);
            ObjectAnimator animation = ObjectAnimator.ofInt(tvIdolQuestion, "maxLines", 25);
            animation.setDuration(500); //in milliseconds
            questionAnimator = animation;
            animation.start();
        } else {
            tvIdolQuestion.setEllipsize(TextUtils.TruncateAt.END);
            vGradientMask.setVisibility(View.VISIBLE);
            ObjectAnimator animation = ObjectAnimator.ofInt(tvIdolQuestion, "maxLines", 2);
            animation.setDuration(500); //in milliseconds
            questionAnimator = animation;
            animation.start();
        }

    }

    /**
     * Casting to RecyclerView.LayoutParams requires mainParent to be the item's root view. When
     * detailed, the row gets a top margin of getPixel(8) and bottom padding of getPixel(14);
     * otherwise the margin is 0 and the padding getPixel(6).
     */
    public void setQestionVisibility(boolean detailed, Message thisMessage) {
        RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) mainParent.getLayoutParams();
        if (detailed) {
            p.topMargin = UIHelper.getPixel(8);
            detailedView.setVisibility(View.VISIBLE);
            mainParent.setPadding(0, 0, 0, UIHelper.getPixel(14));

            // The avatar is the message's toUserId when present, otherwise the current user from
            // the profile controller.
            if (thisMessage.toUserId != null) {
                AvatarLoader.display(ivIdolAvatar, thisMessage.toUserId);
            } else {
                AvatarLoader.display(ivIdolAvatar, CtrlReg.get().profileController.getThisUser());
            }
            // textQuestion is whatever setQuestion last stored, so a recycled holder shows the
            // earlier question unless setQuestion is called again.
            tvIdolQuestion.setText(textQuestion);
        } else {
            p.topMargin = UIHelper.getPixel(0);
            detailedView.setVisibility(View.GONE);
            mainParent.setPadding(0, 0, 0, UIHelper.getPixel(6));
        }
    }

    public void setQuestion(String textQuestion) {
        this.textQuestion = textQuestion;
    }

    /**
     * The selected state drives the heart's drawable state and whether the "liked" label is shown.
     */
    public void setHeartSelected(boolean isSelected) {
        ivHeart.setSelected(isSelected);
        if (isSelected) {
            tvIdolLiked.setVisibility(View.VISIBLE);
        } else {
            tvIdolLiked.setVisibility(View.GONE);
        }
    }

    /**
     * Re-enables the error icon when the row is reset.
     */
    public void toDefSTate() {
        ivError.setEnabled(true);
    }
}
