/*
 * Runs the pick-a-favourite countdown: a two-column grid of the other game players, each with up
 * to five hearts lit by their like count, and a timer in the title bar. The time from the intent,
 * less two seconds, feeds a TimeTicker whose onTick updates the title and whose timeout ends the
 * game. Tapping a player stops the ticker and opens UserProfileChooserActivity at that player's
 * position, with the remaining time less one. The back button does nothing, so the screen changes
 * only through a tap or the timeout.
 */
package social.game.socialnetwork.chat_game;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.List;
import java.util.Map;

import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.StartActivityLauncher;
import social.game.socialnetwork.App.helpers.UserHelper;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.util.TimeTicker;

public class ChooseWinnerActivity extends BaseActivity implements TimeTicker.OnTickerCallback {

  private TextView tvABTitle;
  private RecyclerView rvFans;
  private TimeTicker timeTicker;
  /**
   * Like counts by user id from the chat game controller; a null map or a missing id counts as
   * zero likes.
   */
  private Map<String, Integer> likeMap;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_choose_winner);
    initActionBar();
    init();
    likeMap = CtrlReg.get().chatGameController.getMapLikes();
    int time = getIntent().getIntExtra(AppConstants.TIME,0);
    // An extra of 30 starts the ticker at 28; with no TIME extra it starts from -2.
    time = time-2;
    timeTicker = new TimeTicker(time,this);
    timeTicker.start();
    FlurryAgent.logEvent(FlurryConst.Screen_Select_Favorite);
  }

  private void initActionBar() {
    tvABTitle = (TextView) findViewById(R.id.tvABTitle);
  }

  private void init() {
    rvFans = (RecyclerView) findViewById(R.id.rvFans);
    // Two columns; the variable's type is LinearLayoutManager, which GridLayoutManager extends.
    LinearLayoutManager mChatLayoutManager = new GridLayoutManager(this, 2);
    rvFans.setLayoutManager(mChatLayoutManager);
    FanAdapter chatMessegesAdapter =
        new FanAdapter(CtrlReg.get().chatGameController.getOtherUsers());
    rvFans.setAdapter(chatMessegesAdapter);
    rvFans.setHasFixedSize(true);
  }

  public class FanAdapter extends RecyclerView.Adapter<FanAdapter.ViewHolder> {

    private List<User> items;

    public class ViewHolder extends RecyclerView.ViewHolder {

      public ImageView profile;
      public TextView tvName;
      public TextView tvCity;
      public TextView tvCounter;

      public View ivHeart1;
      public View ivHeart2;
      public View ivHeart3;
      public View ivHeart4;
      public View ivHeart5;

      public ViewHolder(View v) {
        super(v);
        profile = (ImageView) v.findViewById(R.id.profile);
        tvName = (TextView) v.findViewById(R.id.tvName);
        tvCity = (TextView) v.findViewById(R.id.tvCity);

        ivHeart1 = v.findViewById(R.id.ivHeart1);
        ivHeart2 = v.findViewById(R.id.ivHeart2);
        ivHeart3 = v.findViewById(R.id.ivHeart3);
        ivHeart4 = v.findViewById(R.id.ivHeart4);
        ivHeart5 = v.findViewById(R.id.ivHeart5);
      }
    }

    public FanAdapter(List<User> items) {
      this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View itemLayoutView = LayoutInflater
          .from(parent.getContext()).inflate(R.layout.fan_item, parent, false);
      FanAdapter.ViewHolder viewHolder = new FanAdapter.ViewHolder(itemLayoutView);
      return viewHolder;
    }

    @Override
    public void onBindViewHolder(FanAdapter.ViewHolder holder, final int position) {
      User fanUser = items.get(position);
      AvatarLoader.display(holder.profile,fanUser);
      UserHelper.setName(holder.tvName, fanUser);
      UserHelper.setCity(holder.tvCity, fanUser);

      // Stays 0 when the map or the user's entry is missing, which clears every heart.
      int likes = 0;
      if(likeMap != null){
        Integer userLikes = likeMap.get(fanUser.userId);
        if (userLikes != null) {
          likes = userLikes;
        }
      }

      // Heart n is lit when likes is at least n; 3 likes lights hearts 1 to 3 and clears 4 and 5,
      // and 7 likes lights all five.
      selectStars(holder,likes>0,likes>1,likes>2,likes>3,likes>4);

      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Stopped before the remaining time is read, and that time is handed to the profile
          // screen less one second.
          timeTicker.stop();
          Intent intent = new Intent(ChooseWinnerActivity.this, UserProfileChooserActivity.class);
          intent.putExtra(AppConstants.TIME,timeTicker.getCurTime() -1);
          // The grid position doubles as the pager index, as both screens take their users from
          // the controller's getOtherUsers list.
          intent.putExtra(BaseUserProfileActivity.CURRENT_USER, position);
          startActivity(intent);
          overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
          FlurryAgent.logEvent(FlurryConst.Select_Favorite_Success);
        }
      });
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    /**
     * Both branches are needed because holders are recycled and may still show hearts from an
     * earlier user.
     */
    private void selectStars(ViewHolder holder, boolean star1,boolean star2 ,
                             boolean star3, boolean star4, boolean star5) {
      if(star1){
        holder.ivHeart1.setSelected(true);
      }else{
        holder.ivHeart1.setSelected(false);
      }

      if(star2){
        holder.ivHeart2.setSelected(true);
      }else{
        holder.ivHeart2.setSelected(false);
      }

      if(star3){
        holder.ivHeart3.setSelected(true);
      }else{
        holder.ivHeart3.setSelected(false);
      }

      if(star4){
        holder.ivHeart4.setSelected(true);
      }else{
        holder.ivHeart4.setSelected(false);
      }

      if(star5){
        holder.ivHeart5.setSelected(true);
      }else{
        holder.ivHeart5.setSelected(false);
      }
    }
  }

  /**
   * Releases the game in the controller, then starts the last recorded activity class in a cleared
   * task so no game screen stays on the back stack, and finishes this one.
   */
  public void endGame() {
    CtrlReg.get().chatGameController.releaseGame();
    Intent intent = new Intent(this, StartActivityLauncher.getInstance().getLastActivityClass());
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
    overridePendingTransition(R.anim.tab_activity_transition_in, R.anim.tab_activity_transition_out);
    finish();
  }

  @Override
  public void onTick(int secondsLeft) {
    tvABTitle.setText(getTime(secondsLeft));
  }

  @Override
  public void tickTimedOut() {
    endGame();
  }

  /**
   * Formats seconds as minutes and zero-padded seconds: 125 gives "2:05", 60 gives "1:00", 9 gives
   * "0:09".
   */
  private String getTime(int sec) {
    String ret = "";
    ret += (sec / 60) + ":";
    int secondsPart = sec % 60;
    if (secondsPart < 10) {
      ret += "0" + secondsPart;
    } else {
      ret += "" + secondsPart;
    }
    return ret;
  }
  /**
   * Left empty so back does nothing while the countdown runs.
   */
  @Override
  public void onBackPressed() {
  }

  @Override
  protected void onDestroy() {
    // Stops the ticker before teardown so it no longer calls back into this finished activity.
    timeTicker.stop();
    super.onDestroy();
  }
}
