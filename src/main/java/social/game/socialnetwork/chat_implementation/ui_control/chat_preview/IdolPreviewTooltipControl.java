/*
 * Shows the idol's version of the preview tooltip. After the base setup it sets the idol texts and
 * builds one page-indicator dot and one question page per question counted by chatGameController.
 * The pages go into a ViewPager whose page changes move the selected dot. Dots and pages are both
 * built from the same questionAmount, so every page position has a matching dot.
 */
package social.game.socialnetwork.chat_implementation.ui_control.chat_preview;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.App.helpers.FontSetter;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.settings.GameQuestion;
import social.game.socialnetwork.util.Setter;
import social.game.socialnetwork.views.appviews.AppImageView;
import social.game.socialnetwork.views.appviews.AppTextView;

public class IdolPreviewTooltipControl extends BasePreviewTooltipControl {
  /**
   * Dots in page order; onPageSelected indexes this list with the pager position, so it must hold
   * one dot per page.
   */
  private List<View> indicators;

  public IdolPreviewTooltipControl(final RelativeLayout startGameTooltip, View dialogView) {
    super(startGameTooltip, dialogView);
    tvTitle.setText(R.string.yourFansAreFondOfYou);
    tvDescr.setText(R.string.findBestFromFans);

    int questionAmount = CtrlReg.get().chatGameController.getQuestionAmount();

    initQuestionIndicators(questionAmount);
    List<View> questionTextViews = initQuestions(questionAmount);

    initQuestionViewPager(questionTextViews);
  }

  /**
   * Adds questionAmount dots to llIndicatorQuestions, each a getPixel(10) square with getPixel(4)
   * on both sides; zero questions adds none and leaves the list empty.
   */
  private void initQuestionIndicators(int questionAmount) {
    indicators = new ArrayList<View>(questionAmount);
    for (int i = 0; i < questionAmount; i++) {
      AppImageView iv = new AppImageView(getContext());
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(UIHelper.getPixel(10), UIHelper.getPixel(10));
      p.leftMargin = UIHelper.getPixel(4);
      p.rightMargin = UIHelper.getPixel(4);
      iv.setLayoutParams(p);
      iv.setEnabled(false);
      Setter.setBackground(iv, App.getContext()
          .getResources()
          .getDrawable(R.drawable.ic_page_indicator));

      // The map ties the selected state to ColorManager.inactive, with ColorManager.line2 passed
      // as the other color, so setSelected on a dot is what switches its look.
      Map<Integer, Integer> map = new HashMap<Integer, Integer>();
      map.put(android.R.attr.state_selected, ColorManager.inactive);
      iv.setBackgroundStateDrawable(false, ColorManager.line2, map);
      indicators.add(iv);
      llIndicatorQuestions.addView(iv);
    }
  }

  /**
   * Builds one centered text page per question order from 0 to questionAmount - 1. When
   * selectByQuestionOrder returns null, the page is still added with no text, which keeps the page
   * count equal to the dot count.
   */
  private List<View> initQuestions(int questionAmount) {
    List<View> questionTextViews = new ArrayList<View>();
    for (int i = 0; i < questionAmount; i++) {
      GameQuestion question = GameQuestion.selectByQuestionOrder(i, true);
      AppTextView questionTextView = new AppTextView(getContext());
      if (question != null) {
        questionTextView.setText(question.text);
      }
      FontSetter.setHelveticaNeueLightFont(questionTextView);
      // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
      // scaling it a second time.
      questionTextView.setTextSize(
          TypedValue.COMPLEX_UNIT_PX,
          App.getContext().getResources().getDimension(R.dimen.sp18)
      );
      questionTextView.setTextColor(ColorManager.inactive);
      questionTextView.setGravity(Gravity.CENTER);
      questionTextView.setPadding(
          UIHelper.getPixel(23),
          UIHelper.getPixel(15),
          UIHelper.getPixel(15),
          UIHelper.getPixel(15)
      );

      questionTextViews.add(questionTextView);
    }
    return questionTextViews;
  }

  /**
   * Fixes the pager height at getPixel(130), installs the prebuilt pages and links page changes to
   * the dots.
   */
  private void initQuestionViewPager(List<View> layouts) {
    pagerQuestions.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, UIHelper.getPixel(130)
    ));

    pagerQuestions.setAdapter(new ItemsAdapter(layouts));
    // Keeps one page on each side of the current one attached; pages farther away are taken off
    // through the adapter's destroyItem.
    pagerQuestions.setOffscreenPageLimit(1);
    pagerQuestions.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.d("ANT", "onPageScrolled");
      }

      public void onPageSelected(int position) {
        Log.d("ANT", "onPageSelected");
        // Clears every dot before selecting the new one, so exactly one dot is selected; the
        // position comes from the adapter, whose count equals indicators.size().
        for (int i = 0; i < indicators.size(); i++) {
          indicators.get(i).setSelected(false);
        }
        indicators.get(position).setSelected(true);
      }

      public void onPageScrollStateChanged(int state) {
        Log.d("ANT", "onPageScrollStateChanged");
      }
    });
    pagerQuestions.setCurrentItem(0);
    // The first dot is marked directly, guarded for zero questions, where indicators is empty and
    // get(0) would throw.
    if (indicators.size() > 0) {
      indicators.get(0).setSelected(true);
    }
  }

  /**
   * Serves fixed, already built views. instantiateItem attaches the view for a position and
   * returns that view as its own key. That is why isViewFromObject compares by identity and why
   * destroyItem can cast the key back to a View.
   */
  private class ItemsAdapter extends PagerAdapter {

    private List<View> layouts;

    public ItemsAdapter(List<View> layouts) {
      this.layouts = layouts;
    }

    @Override
    public int getCount() {
      return layouts.size();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
      collection.addView(layouts.get(position));
      return layouts.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    /**
     * Returns no saved state, and restoreState ignores what it is given, so the pager keeps no
     * adapter state across a save.
     */
    public Parcelable saveState() {
      return null;
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    public void startUpdate(View container) {
    }

    public void finishUpdate(View container) {
    }

  }
}
