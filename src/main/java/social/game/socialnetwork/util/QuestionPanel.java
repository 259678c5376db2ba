/*
 * Drives a sliding panel that shows one numbered question with a countdown. showQuestion stores
 * the short and full texts, fills the help line with the question number, starts a TimeTicker and
 * makes the panel appear. Each tick updates the TickerView progress, and the timeout calls
 * disappear, which stops the ticker and puts the text back in its collapsed form. Collapsed shows
 * the short text on two ellipsized lines with the help line gone. Expanded shows the full question
 * and the help line and animates maxLines up to 25 over half a second. Taps toggle between the two
 * only after initExpandBehavior is called.
 */
package social.game.socialnetwork.util;

import android.animation.ObjectAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.R;
import social.game.socialnetwork.util.movingpanel.MovingPanel;
import social.game.socialnetwork.util.movingpanel.MovingPanelAnimator;
import social.game.socialnetwork.views.TickerView;

public class QuestionPanel
        extends MovingPanel
        implements TimeTicker.OnTickerCallback {

    public View ivIconRight;

    private TextView tvQuestion;
    private TextView tvQuestionHelp;
    private TimeTicker timeTicker;
    private TickerView vTicker;
    private String tapToViewText;
    private String question;

    private int totalTime;
    private int secondsLeft;
    private int order;

    /**
     * Tracks the collapsed or expanded text state; every path that changes the text also sets this
     * flag.
     */
    private boolean expanded = false;


    public QuestionPanel(View v,
                         MovingPanelAnimator mpa,
                         boolean isIdol) {
        super(v, mpa);
        init(isIdol);
    }

    public QuestionPanel(View v, boolean isIdol) {
        super(v);
        init(isIdol);
    }

    private void init(boolean isIdol) {
        tvQuestionHelp = (TextView) getView().findViewById(R.id.tvQuestionHelp);
        tvQuestion = (TextView) (getView().findViewById(R.id.tvNotification));
        ivIconRight = getView().findViewById(R.id.ivIconRight);
        vTicker = (TickerView) getView().findViewById(R.id.vTicker);
    }

    public void initExpandBehavior() {
        tvQuestion.setEllipsize(TextUtils.TruncateAt.END);
        getView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the state, then applies the matching text, help visibility, ellipsis and
                // an animated maxLines change.
                expanded = !expanded;
                if (expanded) {
                    tvQuestion.setText(question);
                    tvQuestionHelp.setVisibility(View.VISIBLE);
                    tvQuestion.setEllipsize(null);
                    ObjectAnimator animation = ObjectAnimator.ofInt(
                            tvQuestion, "maxLines", 25);
                    animation.setDuration(500).start();
                } else {
                    tvQuestion.setText(tapToViewText);
                    tvQuestionHelp.setVisibility(View.GONE);
                    tvQuestion.setEllipsize(TextUtils.TruncateAt.END);
                    ObjectAnimator animation = ObjectAnimator.ofInt(
                            tvQuestion, "maxLines", 2);
                    animation.setDuration(500).start();
                }
            }
        });
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        expanded = true;
        tvQuestion.setText(question);
        tvQuestion.setEllipsize(null);
        tvQuestionHelp.setVisibility(View.VISIBLE);
        ObjectAnimator animation = ObjectAnimator.ofInt(tvQuestion, "maxLines", 25);
        animation.setDuration(500).start();
    }

    public void setNotExpanded() {
        expanded = false;
        tvQuestion.setText(tapToViewText);
        tvQuestionHelp.setVisibility(View.GONE);
        tvQuestion.setEllipsize(TextUtils.TruncateAt.END);
        // Unlike the tap path, this collapses at once without animating maxLines.
        tvQuestion.setMaxLines(2);
    }

    public void showQuestion(String text, int number, int time) {
        showQuestionPrivate(text, text, number, time);
    }

    public void showQuestion(String tapToView, String question, int num, int time) {
        showQuestionPrivate(tapToView, question, num, time);
    }

    private void showQuestionPrivate(String tapToViewText,
                                     String question, int num, int time) {
        order = num;
        // totalTime is set before the ticker starts because start() calls onTick at once, and
        // onTick divides by it.
        totalTime = time;
        this.tapToViewText = tapToViewText;
        this.question = question;
        tvQuestion.setText(tapToViewText);
        tvQuestionHelp.setText(App.getContext().getResources().
                getString(R.string.question_from_idol_nums, num + 1, CtrlReg.get().chatGameController.getQuestionAmount()));
        timeTicker = new TimeTicker(time, this);
        timeTicker.start();
        secondsLeft = time;
        appear();
    }

    @Override
    public MovingPanel disappear() {
        // The ticker is stopped first, so no later tick or timeout reaches the hidden panel.
        timeTicker.stop();
        tvQuestion.setText(tapToViewText);
        tvQuestionHelp.setVisibility(View.GONE);
        tvQuestion.setEllipsize(TextUtils.TruncateAt.END);
        tvQuestion.setMaxLines(2);
        expanded = false;
        return super.disappear();
    }

    @Override
    public void onTick(int time) {
        secondsLeft = time;
        // Progress is the elapsed fraction. With totalTime 30 and 12 seconds left it is 1 - 12/30
        // = 0.6.
        vTicker.setProgress(1 - ((float) time / totalTime), time);
    }

    @Override
    public void tickTimedOut() {
        disappear();
    }

    public int getLeftTime() {
        return secondsLeft;
    }

    public String getQuestion() {
        return question;
    }

    public int getOrder() {
        return order;
    }

}
