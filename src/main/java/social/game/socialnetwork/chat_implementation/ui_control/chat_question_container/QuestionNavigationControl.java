/*
 * Builds one circular indicator per question inside the given LinearLayout and keeps their look in
 * step with question state. An empty outline means locked, violet means reachable, and rose means
 * the indicator currently highlighted. The rose indicator is tracked in previewsView, and most
 * paths turn it violet before highlighting another. Taps and onPageSelected move the highlight,
 * and onPageClosed returns it to the active question set by enableQuestion.
 * onNavigationReceivedAnswer makes one indicator hop and bounce.
 */
package social.game.socialnetwork.chat_implementation.ui_control.chat_question_container;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.custom.animatedviews.util.PureAnimationListener;
import social.game.socialnetwork.util.ColorFilterStateDrawable;
import social.game.socialnetwork.views.appviews.AppImageView;

public class QuestionNavigationControl {


    /**
     * Receives the zero-based position of the indicator that was tapped.
     */
    public interface OnNavigationClickListener {
        void onNavigationClick(int pos);
    }

    private List<ImageView> indicators;

    /**
     * These three drawables are static, so all instances share them, and each constructor call
     * replaces them.
     */
    private static Drawable violetCircle;

    private static Drawable roseCircle;

    private static Drawable emptyCircle;

    /**
     * Resting Y, captured once from the first indicator animated and reused for every later
     * indicator's hop.
     */
    private float y;

    /**
     * The indicator currently drawn rose, or null before anything has been highlighted.
     */
    private ImageView previewsView = null;

    /**
     * Zero-based index of the latest enabled question; -1 means none, and paintActiveQuestion then
     * paints nothing.
     */
    private int activeQuestionCount = -1;

    private int questionAmount;

    private boolean isIdol;

    private LinearLayout parent;

    /**
     * True while no question page is open; only then does enableQuestion move the highlight
     * straight to the active question.
     */
    private boolean isClosed = true;

    private boolean firstTime = true;

    private OnNavigationClickListener onNavigationClickListener;

    public QuestionNavigationControl(final LinearLayout parent) {
        this.parent = parent;
        violetCircle = new ColorFilterStateDrawable(
                getContext().getResources().getDrawable(R.drawable.circle_fill_16)
                , ColorManager.violet, null);
        violetCircle.mutate();
        roseCircle = new ColorFilterStateDrawable(
                getContext().getResources().getDrawable(R.drawable.circle_fill_16)
                , ColorManager.rose, null);
        roseCircle.mutate();
        emptyCircle = new ColorFilterStateDrawable(
                getContext().getResources().getDrawable(R.drawable.circle_16)
                , ColorManager.headerTitle, null);
        emptyCircle.mutate();
        // The number of questions is read once, so the number of indicators is fixed for this
        // instance.
        isIdol = CtrlReg.get().chatGameController.isIdolThisUser();
        questionAmount = CtrlReg.get().chatGameController.getQuestionAmount();
        initQuestionIndicators(questionAmount);
        // An idol user gets every indicator enabled and violet at once; other users start with all
        // of them empty and disabled until enableQuestion runs.
        if (isIdol) {
            for (ImageView indicator : indicators) {
                if (previewsView != indicator) {
                    indicator.setImageDrawable(violetCircle);
                }
                indicator.setEnabled(true);
            }
        }
        // activeQuestionCount is still -1 at this point, so this call returns without painting.
        paintActiveQuestion();
    }

    private void initQuestionIndicators(int questionAmount) {
        indicators = new ArrayList<>(questionAmount);
        // Pads the 16-unit circle to fill an action-bar-high cell. With a bar height of 56 and
        // getPixel(16) = 16, the padding is 20 per side and the cell is 16 + 40 = 56 tall.
        final int paddingVertical = (UIHelper.getActionBarHeight() - UIHelper.getPixel(16)) / 2;
        for (int c = 0; c < questionAmount; c++) {
            final ImageView iv = new AppImageView(getContext());
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(UIHelper.getPixel(26)
                    , UIHelper.getPixel(16) + paddingVertical * 2);
            iv.setPadding(UIHelper.getPixel(5), paddingVertical, UIHelper.getPixel(5), paddingVertical);
            iv.setLayoutParams(p);
            // Starts disabled so taps do nothing until enableQuestion or the idol branch enables
            // it.
            iv.setEnabled(false);
            iv.setImageDrawable(emptyCircle);
            final int position = c;
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turns the old highlight violet and the tapped one rose, then reports the
                    // position.
                    if (previewsView != null) {
                        previewsView.setImageDrawable(violetCircle);
                    }
                    iv.setImageDrawable(roseCircle);
                    previewsView = iv;
                    if (onNavigationClickListener != null) {
                        onNavigationClickListener.onNavigationClick(position);
                    }
                }
            });
            indicators.add(iv);
            parent.addView(iv);
        }
    }

    /**
     * pos must lie between 0 and size-1, or indicators.get throws IndexOutOfBoundsException.
     */
    public void onPageSelected(int pos) {
        ImageView indicator = indicators.get(pos);
        if (previewsView != null) {
            previewsView.setImageDrawable(violetCircle);
        }
        if (indicator != null) {
            indicator.setImageDrawable(roseCircle);
            previewsView = indicator;
        }
    }

    /**
     * Only clears isClosed, which stops enableQuestion from moving the highlight while a page is
     * open.
     */
    public void onPageOpenedd() {
        isClosed = false;
    }

    /**
     * Drops the highlight from the page that was being viewed and moves it back to the active
     * question.
     */
    public void onPageClosed() {
        isClosed = true;
        if (previewsView != null) {
            previewsView.setImageDrawable(violetCircle);
        }
        paintActiveQuestion();
    }

    /**
     * An index out of range, including the initial -1, does nothing. The previous highlight is not
     * turned violet here, so callers handle that.
     */
    private void paintActiveQuestion() {
        if(activeQuestionCount < 0 || activeQuestionCount >= indicators.size())
        {
            return;
        }
        ImageView indicator = indicators.get(activeQuestionCount);
        if (indicator != null) {
            previewsView = indicator;
            indicator.setImageDrawable(roseCircle);
        }
    }

    /**
     * Skips updates and out-of-range orders. Otherwise the indicator rises 10 units over 100 ms,
     * then afetrAnim bounces it back over 1400 ms.
     */
    public void onNavigationReceivedAnswer(int order, final boolean isUpdate) {
        if(isUpdate)
        {
            return;
        }
        if(order < 0 || order >= indicators.size())
        {
            return;
        }
        final ImageView indicator = indicators.get(order);
        if (indicator != null) {
            if (firstTime) {
                y = indicator.getY();
                firstTime = false;
            }
            // Puts the indicator back at its resting height before the new hop, so repeated
            // answers always hop from the same spot.
            indicator.setY(y);
            indicator.clearAnimation();
            ViewPropertyAnimator firstAnim = indicator.animate().y(y - UIHelper.getPixel(10))
                    .setDuration(100).setInterpolator(new LinearInterpolator());
            firstAnim.setListener(new PureAnimationListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    afetrAnim(indicator, y);
                }

                // A cancelled hop snaps straight back to the resting Y instead of staying raised.
                @Override
                public void onAnimationCancel(Animator animation) {
                    indicator.setY(y);
                }
            }).start();
        }
    }

    /**
     * Setting the listener here replaces the hop's listener on the view's animator. Both end and
     * cancel pin the view at y.
     */
    private void afetrAnim(final ImageView indicator, final float y) {
        indicator.animate().setListener(new PureAnimationListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                indicator.setY(y);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                indicator.setY(y);
            }
        }).y(y)
                .setDuration(1400).setInterpolator(new BounceInterpolator()).start();
    }

    /**
     * count is the number of unlocked questions. For example, count 3 makes index 2 active and,
     * for a non-idol user, enables the first three indicators. count 0 gives -1, paints nothing
     * and enables nothing.
     */
    public void enableQuestion(int count) {
        activeQuestionCount = count - 1;
        if (isClosed) {
            paintActiveQuestion();
        }
        if (!isIdol) {
            int counter = 0;
            for (ImageView indicator : indicators) {
                if(counter >= count)
                {
                    break;
                }
                if (previewsView != indicator) {
                    indicator.setImageDrawable(violetCircle);
                }
                indicator.setEnabled(true);
                counter++;
            }
        } else {
            // An idol user gets every indicator enabled, whatever count is.
            for (ImageView indicator : indicators) {
                if (previewsView != indicator) {
                    indicator.setImageDrawable(violetCircle);
                }
                indicator.setEnabled(true);
            }
        }
    }

    /**
     * Context of the parent layout, used for resources and for creating the indicators.
     */
    public Context getContext() {
        return parent.getContext();
    }

    public void setOnNavigationClickListener(OnNavigationClickListener onNavigationClickListener) {
        this.onNavigationClickListener = onNavigationClickListener;
    }
}
