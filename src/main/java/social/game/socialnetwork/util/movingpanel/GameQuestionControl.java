/*
 * Builds and drives the chat game question banner placed in a root layout, using a QuestionPanel
 * whose animator shows and hides that layout at once by visibility rather than by animating it.
 * initInAppNotifQuestion must run first: showQuestion and hideQuestion ignore calls until it has
 * created the panel, and they do nothing at all when chatGameController reports this user as the
 * idol. For the idol, the panel gets its own expand behaviour and a hidden close icon. For others,
 * a tap expands it and reports the question, and the close icon hides it. Closing reports
 * onGameQuestionClosed to the listener.
 */
package social.game.socialnetwork.util.movingpanel;

import android.animation.ObjectAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.util.QuestionPanel;

public class GameQuestionControl {

    private BaseActivity activity;
    public QuestionPanel questionPanel;
    private OnQuestionClickListener onQuestionClickListener;
    /**
     * Becomes true once initInAppNotifQuestion runs and is never reset.
     */
    private boolean isInited = false;

    public GameQuestionControl(BaseActivity activity) {
        this.activity = activity;
    }

    public void initInAppNotifQuestion(ViewGroup rootLayout) {
        isInited = true;
        boolean isIdol = CtrlReg.get().chatGameController.isIdolThisUser();

        // The animator wraps rootLayout, not the inflated view, so its constructor hides the root
        // layout and sets its alpha to 0; both translations are 0, so nothing moves.
        questionPanel = new QuestionPanel(LayoutInflater.from(activity).inflate(R.layout.game_chat_question_layout, rootLayout, false), new MovingPanelAnimator(rootLayout) {

            @Override
            protected void setInterpolators(ObjectAnimator fadeIn, ObjectAnimator moverIn, ObjectAnimator fadeOut, ObjectAnimator moverOut) {
            }

            @Override
            protected int getStartTranslation() {
                return 0;
            }

            @Override
            protected int getEndTranslation() {
                return 0;
            }

            @Override
            public void appear() {
                if (isOpened()) {
                    return;
                }
                // Updates the flag that isOpened reads, so repeated appear or disappear calls
                // return early.
                appeared = true;
                rootLayout.setAlpha(1);
                rootLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void disappear() {
                if (!isOpened()) {
                    return;
                }
                appeared = false;
                // Collapse first so the next appear starts unexpanded.
                questionPanel.setNotExpanded();
                rootLayout.setVisibility(View.GONE);
                // hideQuestion clears this listener beforehand, so a close through it only reaches
                // onGameQuestionClosed.
                if (listener != null) {
                    listener.finished();
                }
                if (onQuestionClickListener != null) {
                    onQuestionClickListener.onGameQuestionClosed();
                }
            }
        }, isIdol);
        // With this animator the start translation is 0, so this only stores the margin.
        questionPanel.setMarginTop(UIHelper.getActionBarHeight());
        rootLayout.addView(questionPanel.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (CtrlReg.get().chatGameController.isIdol(CtrlReg.get().profileController.getThisUser())) {
            questionPanel.getView().findViewById(R.id.ivIconRight).setVisibility(View.INVISIBLE);
            questionPanel.initExpandBehavior();
        } else {
            questionPanel.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps on an already expanded panel are ignored, so the listener hears one
                    // click per expansion.
                    if (!questionPanel.isExpanded()) {
                        questionPanel.expand();
                        if (onQuestionClickListener != null) {
                            onQuestionClickListener.onGameQuestionClicked(questionPanel.getQuestion(), questionPanel.getOrder());
                        }
                    }
                }
            });
            questionPanel.ivIconRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideQuestion();
                }
            });
        }
    }

    public void setOnQuestionClickListener(OnQuestionClickListener listener) {
        onQuestionClickListener = listener;
    }

    public void showQuestion(String question, int order, int duration) {
        if (!CtrlReg.get().chatGameController.isIdolThisUser()) {
            if (questionPanel == null) {
                return;
            }
            // order is zero-based; the label shows order + 1, so order 0 is formatted into
            // tap_to_view as 1.
            questionPanel.showQuestion(App.getContext().getResources().getString(R.string.tap_to_view, order + 1), question, order, duration);
        }
    }

    public void hideQuestion() {
        if (!CtrlReg.get().chatGameController.isIdolThisUser()) {
            if (questionPanel == null) {
                return;
            }
            questionPanel.setDisappearListener(null);
            questionPanel.disappear();
        }
    }

    public boolean isInited() {
        return isInited;
    }

    public interface OnQuestionClickListener {

        public void onGameQuestionClosed();

        public void onGameQuestionClicked(String question, int order);
    }
}
