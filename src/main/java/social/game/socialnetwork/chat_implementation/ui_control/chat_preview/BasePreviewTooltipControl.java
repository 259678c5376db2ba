/*
 * Builds and shows the chat-game preview tooltip. The constructor looks up the shared views in
 * dialogView and fills in the fan and idol avatars through PreviewFanIdolViewInitter. It then
 * places the dialog under the action bar, attaches it to startGameTooltip and opens it through a
 * ToolTipControl. Subclass constructors run after this one, so they set tvTitle, tvDescr and the
 * question views on a tooltip that is already attached and opened. open, close and isOpened pass
 * straight to that ToolTipControl.
 */
package social.game.socialnetwork.chat_implementation.ui_control.chat_preview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.game.ui_control.ToolTipControl;

public class BasePreviewTooltipControl {
  private RelativeLayout startGameTooltip;
  private View dialogView;
  protected View questionForFans;
  protected TextView tvTitle, tvDescr;
  protected ViewGroup llIndicatorQuestions;
  protected ViewPager pagerQuestions;
  private PreviewFanIdolViewInitter previewFanIdolViewInitter;
  private ToolTipControl toolTipControl;

  public BasePreviewTooltipControl(final RelativeLayout startGameTooltip, View dialogView) {
    this.startGameTooltip = startGameTooltip;
    this.dialogView = dialogView;

    questionForFans = dialogView.findViewById(R.id.questionForFans);
    llIndicatorQuestions = (ViewGroup) dialogView.findViewById(R.id.llIndicatorQuestions);
    pagerQuestions = (ViewPager) dialogView.findViewById(R.id.pagerQuestions);

    previewFanIdolViewInitter = new PreviewFanIdolViewInitter(dialogView);
    previewFanIdolViewInitter.init();

    // The top edge is set to the action bar height minus getPixel(10), so the dialog starts
    // slightly above the bar's lower edge.
    dialogView.setY(UIHelper.getActionBarHeight() - UIHelper.getPixel(10));
    View content = dialogView.findViewById(R.id.content);


    tvTitle = (TextView) dialogView.findViewById(R.id.tvTitle);
    tvDescr = (TextView) dialogView.findViewById(R.id.tvDescr);

    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) content.getLayoutParams();
    // This margin is changed before addView below, so it is in place when the dialog is first laid
    // out.
    p.bottomMargin = UIHelper.getActionBarHeight();

    startGameTooltip.addView(dialogView);
    toolTipControl = new ToolTipControl(startGameTooltip, dialogView, false);
    toolTipControl.open();
  }

  /**
   * Taken from the container rather than dialogView; subclasses use it to build their views.
   */
  protected Context getContext() {
    return startGameTooltip.getContext();
  }


  public void open() {
    toolTipControl.open();
  }

  public void close() {
    toolTipControl.close();
  }

  public boolean isOpened() {
    return toolTipControl.isOpened();
  }

}
