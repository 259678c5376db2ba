/*
 * Shows the other game players one per page in a swipeable pager and lets the viewer step between
 * them, report the one shown or leave. The pager opens at the index passed in the intent. onCreate
 * calls the subclass's initViews first, which must set the content view, because init then looks
 * up the pager, arrows and labels by id. The user list from the chat game controller backs the
 * adapter and every lookup by current page, so page index and list index are the same. Each built
 * page gets a like-and-present controller, kept in a map by user id; onActivityResult uses the map
 * to route a present result, and destroying a page removes that page's entry again.
 */
package social.game.socialnetwork.chat_game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.UserHelper;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.profile.ui_control.OtherLikeAndPresentCtrl;
import social.game.socialnetwork.views.appviews.AppImageView;

public abstract class BaseUserProfileActivity extends BaseActivity {

  /**
   * Intent extra key holding the zero-based page index to open; ChooseWinnerActivity fills it with
   * the tapped grid position, and with no extra the pager opens at index 0.
   */
  public static final String CURRENT_USER = "CURRENT_USER";

  private ImageView ivExit;
  private ImageView ivComplain;

  private TextView tvDescription;

  private ImageView leftArr;
  private ImageView rightArr;

  private ViewPager pager;

  private MyViewPagerAdapter pagerAdapter;

  /**
   * Starting page index read from the intent; after init the pager's own current item is what
   * every handler reads, not this field.
   */
  private int currentItem;

  private List<User> users;
  /**
   * Controllers of the pages that currently exist, keyed by user id; filled in instantiateItem and
   * emptied in destroyItem, so only pages the pager keeps alive can receive a present result.
   */
  private Map<String, OtherLikeAndPresentCtrl> likeAndPresentCtrl = new HashMap<>();
  private DisplayImageOptions options;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before init, since init finds views by id in the layout the subclass sets here.
    initViews();
    currentItem = getIntent().getIntExtra(CURRENT_USER, 0);
    // Read before init because the adapter's count and every page lookup index into this list.
    users = CtrlReg.get().chatGameController.getOtherUsers();
    init();
    initSharedDispOptions();
    FlurryAgent.logEvent(FlurryConst.Screen_Game_User_Profile);
  }

  private void initSharedDispOptions() {
    options = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading(true)
        .cacheInMemory(true).cacheOnDisk(true)
        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
        .build();
  }

  protected abstract void initViews();

  private void init() {
    pager = (ViewPager) findViewById(R.id.pager);
    pagerAdapter = new MyViewPagerAdapter(this);
    pager.setAdapter(pagerAdapter);
    // Keeps one page on each side of the current one alive; pages further away are destroyed and
    // their controllers dropped from the map.
    pager.setOffscreenPageLimit(1);
    // Set after the adapter is attached, so the pager has a page count for this index.
    pager.setCurrentItem(currentItem);
    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Uses the pager's current item rather than the scroll position, so during a drag the
        // counter shows the page the pager treats as current.
        setDescr(pager.getCurrentItem());
      }

      @Override
      public void onPageSelected(int position) {
        // Looks the user up by the pager's current item, which equals the list index since pages
        // map one to one onto users.
        User otherUser = users.get(pager.getCurrentItem());
        CtrlReg.get().profileController.setProfileView(otherUser.userId, null);
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });

    rightArr = (ImageView) findViewById(R.id.rightArr);
    rightArr.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The bound check stops the arrow at the last page, and the left arrow below stops at the
        // first; with a single user both arrows do nothing.
        if (pager.getCurrentItem() < pagerAdapter.getCount() - 1) {
          pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
      }
    });

    leftArr = (ImageView) findViewById(R.id.leftArr);
    leftArr.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (pager.getCurrentItem() > 0) {
          pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
      }
    });

    ivExit = (ImageView) findViewById(R.id.ivExit);
    ivExit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    ivComplain = (ImageView) findViewById(R.id.ivComplain);
    ivComplain.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onComplainPressed();
        FlurryAgent.logEvent(FlurryConst.Game_User_Profile_Report);
      }
    });

    tvDescription = (TextView) findViewById(R.id.tvDescription);
    setDescr(currentItem);
  }

  /**
   * Builds the one-based counter label; for example index 2 with 5 users gives "3", the
   * R.string.of text and "5".
   */
  private void setDescr(int count) {
    tvDescription.setText((count + 1) + " " + getString(R.string.of) + " " + pagerAdapter.getCount());
  }

  /**
   * Returns the id of the user on the page now shown, for subclasses to act on.
   */
  protected String getSelectedUserId() {
    int selectedUser = pager.getCurrentItem();
    return users.get(selectedUser).userId;
  }

  /**
   * Passes only the user id; ComplainActivity loads the user itself from that id.
   */
  private void onComplainPressed() {
    int selectedUser = pager.getCurrentItem();
    Intent intent = new Intent(this, ComplainActivity.class);
    intent.putExtra(ComplainActivity.SELECTED_USER, users.get(selectedUser).userId);
    startActivity(intent);
    overridePendingTransition(R.anim.activity_transition_right_to_left, R.anim.activity_transition_left_to_right);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    String userId;
    OtherLikeAndPresentCtrl otherLikeAndPresentCtrl;
    Log.d("ANT","onActivityResult");
    // Only request code 2386, the present screen, is handled; its result carries the receiving
    // user id under USER_ID, and it is dropped when the pager has already destroyed that user's
    // page.
    switch (requestCode) {
      // result of the present screen
      case 2386:
        if (resultCode == RESULT_OK) {
          userId = data.getStringExtra("USER_ID");
          otherLikeAndPresentCtrl = likeAndPresentCtrl.get(userId);
          if (otherLikeAndPresentCtrl != null) {
            otherLikeAndPresentCtrl.onPresentReceived(data);
          }
        }
        break;
    }
    // Runs for every request code, so base class handling still happens after a present result is
    // routed.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Builds one profile page per user, uses the page's view itself as its key, and registers each
   * page's controller in the activity's map.
   */
  private class MyViewPagerAdapter extends PagerAdapter {

    private Context ctx;

    public MyViewPagerAdapter(Context ctx) {
      this.ctx = ctx;
    }

    @Override
    public int getCount() {
      return users.size();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
      Log.d("TY", "Creating item at pos : " + position);
      // Inflated with attachToRoot false, so the view is added to the pager explicitly below.
      View view = LayoutInflater.from(ctx).inflate(R.layout.profile_view, collection, false);
      User curUser = users.get(position);
      ViewGroup cover = (ViewGroup) view.findViewById(R.id.vg_cover);
      AppImageView image = (AppImageView) view.findViewById(R.id.image);
      AppImageView placeholderImage = (AppImageView)view.findViewById(R.id.placeholderImage);
      AppImageView loadingImage = (AppImageView)view.findViewById(R.id.loadingImage);

      init(cover, curUser);
      AvatarLoader.loadProfile(curUser,image,placeholderImage,loadingImage);

      collection.addView(view);
      return view;
    }

    /**
     * Wires the like-and-present controller with Flurry logging, fills location, name and age,
     * then hands the page to the subclass through initAdapterViews for its own views.
     */
    private void init(View parent, User curUser) {
      OtherLikeAndPresentCtrl likeAndPresent = new OtherLikeAndPresentCtrl(BaseUserProfileActivity.this,
          (ViewGroup) parent.findViewById(R.id.presentsAndLikeLayout), curUser);
      likeAndPresent.setCtrlListener(new OtherLikeAndPresentCtrl.CtrlListener() {
        @Override
        public void onLikePressed() {
          FlurryAgent.logEvent(FlurryConst.Game_User_Profile_Like);
        }

        @Override
        public void onGiftPressed() {
          FlurryAgent.logEvent(FlurryConst.Game_User_Profile_Send_Gift);
        }
      });
      // A later page for the same user id replaces the entry, so the map holds one controller per
      // user.
      likeAndPresentCtrl.put(curUser.userId, likeAndPresent);

      TextView tvLocation = (TextView) parent.findViewById(R.id.tvLocation);
      ImageView ivOnlineIndicator = (ImageView) parent.findViewById(R.id.ivOnlineIndicator);
      TextView tvSurnameAndAge = (TextView) parent.findViewById(R.id.tvSurnameAndAge);
      TextView tvName = (TextView) parent.findViewById(R.id.tvName);
      // The online indicator is always set selected, whatever the user's state.
      ivOnlineIndicator.setSelected(true);

      UserHelper.setCityAndCountry(tvLocation, curUser);
      setNamesAndAge(curUser, tvName, tvSurnameAndAge);
      initAdapterViews(parent);

    }

    /**
     * With both names present the first name goes to tvName and the surname plus age to the second
     * label, e.g. surname S and age 25 give "S, 25". With one name, that name and the age go to
     * the second label and tvName keeps its inflated text; with neither, only the age is shown. A
     * null name and an empty name are treated alike.
     */
    private void setNamesAndAge(User curUser, TextView tvName, TextView tvSurnameAndAge) {
      if (curUser.firstName != null && !curUser.firstName.equalsIgnoreCase("") &&
          curUser.secondName != null && !curUser.secondName.equalsIgnoreCase("")) {
        tvName.setText(curUser.firstName);
        tvSurnameAndAge.setText(curUser.secondName + ", " + (curUser.getAge()));
      } else if (curUser.firstName != null && !curUser.firstName.equalsIgnoreCase("")){
        tvSurnameAndAge.setText(curUser.firstName + ", " + (curUser.getAge()));
      } else if (curUser.secondName != null && !curUser.secondName.equalsIgnoreCase("")) {
        tvSurnameAndAge.setText(curUser.secondName + ", " + (curUser.getAge()));
      } else {
        tvSurnameAndAge.setText(String.valueOf(curUser.getAge()));
      }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // Pages are keyed by their own view, as instantiateItem returns the view it added.
      return view == object;
    }

    @Override
    public Parcelable saveState() {
      // No adapter state is saved, so pages are rebuilt from the user list after a restore.
      return null;
    }

    @Override
    public void restoreState(Parcelable bundle, ClassLoader classLoader) {
    }

    @Override
    public void startUpdate(View arg0) {
    }

    @Override
    public void finishUpdate(View arg0) {

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View)object);
      // Finds the user by position, so the controller removed is the one instantiateItem
      // registered for that same position.
      User curUser = users.get(position);
      likeAndPresentCtrl.remove(curUser.userId);
      Log.d("TY", "removing item at pos : " + position);
    }

  }

  protected abstract void initAdapterViews(View parent);

  @Override
  public void onBackPressed() {
    finish();
    // Finishes with a custom exit animation; the exit icon routes here too.
    overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
  }
}
