/*
 * Shows the fan's version of the preview tooltip: after the base setup has opened it, the title
 * and description get fan texts, and the question dots, question pager and questionForFans panel
 * are hidden.
 */
package social.game.socialnetwork.chat_implementation.ui_control.chat_preview;

import android.view.View;
import android.widget.RelativeLayout;

import social.game.socialnetwork.R;

public class FanPreviewTooltipControl extends BasePreviewTooltipControl {

  public FanPreviewTooltipControl(RelativeLayout startGameTooltip, View dialogView) {
    super(startGameTooltip, dialogView);

    tvTitle.setText(R.string.proveYouAreTheBest);
    tvDescr.setText(R.string.answeirInterestingQuestions);

    llIndicatorQuestions.setVisibility(View.GONE);
    pagerQuestions.setVisibility(View.GONE);
    questionForFans.setVisibility(View.GONE);
  }
}
