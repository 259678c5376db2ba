/*
 * Shows the users who joined the current game search as a three-column grid built from the game
 * creation controller's fan list. From here the host can clear them, edit questions, open a fan's
 * profile or start the game. Two broadcast receivers add and remove fans, and every list change
 * ends in userAmountChanged, which switches between the inactive and active start buttons. While
 * offline, a connectivity listener active between onStart and onStop covers the screen; when the
 * connection returns after a loss, it destroys the game search and redraws the grid.
 */
package social.game.socialnetwork.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.conrollers.InternetConnectionControl;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.game.ui_control.MyFansAdapter;
import social.game.socialnetwork.game.ui_control.ToolTipControl;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.profile.OtherUserProfileActivity;
import social.game.socialnetwork.util.loggers.Informer;
import social.game.socialnetwork.views.AppRecyclerView;

public class MyFanActivity extends BaseActivity implements MyFansAdapter.OnUserClickListener, InternetConnectionControl.OnInternetConnectionListener {
    /**
     * Fan count at or below which the game cannot start; with 0, a single fan enables the active
     * start button, and the tooltip states the minimum as this value plus one, that is 1.
     */
    private static int MAX_USERS_CAN_NOT_START_GAME = 0;
    private View ivBack;
    private View startGame;
    private View startGameActive;
    private View ivClearFans;
    private View editQuestion;
    private AppRecyclerView rvUsers;
    private MyFansAdapter myFansAdapter;
    private BroadcastReceiver newGameFanReceiver;
    private BroadcastReceiver userLeaveGameSearch;
    private RelativeLayout tooltip_container;
    private ToolTipControl toolTipControl;
    private View tvInfo;
    private ViewGroup adapetrParent;
    private View noInternetContainer;
    /**
     * Set when the connection drops, so onInternetAppear resets the game search only after a real
     * loss and not on every appearance report.
     */
    private boolean internetDisappeared = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
        setContentView(R.layout.activity_my_fan);
        adjustFullscreen(false);
        init();
        // init must run first because it creates the views and both receivers used below;
        // userAmountChanged then sets the buttons for fans already in the list.
        initNoInet();
        userAmountChanged();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConstants.BROADCAST_ACTION_NEW_GAME_FAN);
        // Senders must hold the app's broadcast permission for these receivers to get the intents;
        // the priorities only order delivery among receivers of ordered broadcasts.
        intentFilter.setPriority(10);
        registerReceiver(newGameFanReceiver, intentFilter, AppConstants.BROADCAST_PERMISSION, null);
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction(AppConstants.BROADCAST_ACTION_USER_LEAVE_GAME_SEARCH);
        intentFilter2.setPriority(5);
        registerReceiver(userLeaveGameSearch, intentFilter2, AppConstants.BROADCAST_PERMISSION, null);
        FlurryAgent.logEvent(FlurryConst.SCREEN_MY_FANS);
    }

    /**
     * Starts the offline overlay hidden and not clickable, with a top-to-bottom gradient in the
     * same two colors initGradients uses bottom-to-top.
     */
    private void initNoInet() {
        noInternetContainer = findViewById(R.id.noInternet);
        noInternetContainer.setVisibility(View.GONE);
        noInternetContainer.setClickable(false);
        View tvTryAgain = (View) noInternetContainer.findViewById(R.id.tvTryAgain);
        tvTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        ColorManager.violet,
                        ColorManager.nextButton});
        gd.setCornerRadius(0);
        ImageView gradient = (ImageView) noInternetContainer.findViewById(R.id.no_inet_gradient);
        gradient.setImageDrawable(gd);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Added here and removed in onStop, so connectivity changes while the screen is not
        // visible are not received.
        InternetConnectionControl.get().addListener(this);
    }

    @Override
    protected void onStop() {
        InternetConnectionControl.get().removeListener(this);
        super.onStop();
    }

    @Override
    public void onInternetAppear() {
        noInternetContainer.setVisibility(View.GONE);
        noInternetContainer.setClickable(false);
        // After a loss the search is torn down through the controller, then the grid and buttons
        // are redrawn from its fan list; otherwise the overlay is only hidden.
        if (internetDisappeared) {
            CtrlReg.get().gameCreationController.destroyGameSearch();
            myFansAdapter.notifyDataSetChanged();
            userAmountChanged();
        }
        internetDisappeared = false;
    }

    @Override
    public void onInternetDisappear() {
        noInternetContainer.setVisibility(View.VISIBLE);
        // Clickable while shown so taps land on the overlay instead of the controls beneath it.
        noInternetContainer.setClickable(true);
        internetDisappeared = true;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the single registration of each receiver in onCreate.
        unregisterReceiver(newGameFanReceiver);
        unregisterReceiver(userLeaveGameSearch);
        super.onDestroy();
    }

    private void init() {
        tooltip_container = (RelativeLayout) findViewById(R.id.tooltip_container);
        rvUsers = (AppRecyclerView) findViewById(R.id.rvUsers);
        editQuestion = findViewById(R.id.editQuestion);
        startGame = findViewById(R.id.startGame);
        startGameActive = findViewById(R.id.startGameActive);
        ivClearFans = findViewById(R.id.ivClearFans);
        ivBack = findViewById(R.id.ivBack);
        tvInfo = findViewById(R.id.tvInfo);
        adapetrParent = (ViewGroup) findViewById(R.id.adapetrParent);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ivClearFans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the fans in the controller, then refreshes the grid and button states
                // from it.
                CtrlReg.get().gameCreationController.clearUserList();
                myFansAdapter.notifyDataSetChanged();
                userAmountChanged();
                FlurryAgent.logEvent(FlurryConst.CLEAR_FANS);
            }
        });

        editQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onQuestionPressed();
            }
        });

        startGameActive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The task id ties the progress indicator to this request; both callbacks hide it,
                // and only success is logged.
                int taskId = CtrlReg.get().gameCreationController.startGame(new BaseController.OnCompletionListener() {
                    @Override
                    public void onComplete(String result) {
                        FlurryAgent.logEvent(FlurryConst.START_GAME);
                        hideProgress();
                    }

                    @Override
                    public void onError(String error) {
                        hideProgress();
                        Informer.informError(MyFanActivity.this, R.string.cannot_start_game);
                    }
                });
                showProgress(true, taskId);
            }
        });
        startGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The inactive start button never starts a game; it only opens the tooltip saying
                // how many fans are needed.
                toolTipControl.open();
            }
        });
        initUserList();
        initTipView(tooltip_container, startGame);
        initGradients();

        // Both receivers look the user up by the id in the broadcast, then update the adapter and
        // the button states; they are assigned here, before onCreate registers them.
        newGameFanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String userId = intent.getStringExtra(AppConstants.USER_ID);
                User user = User.selectById(userId);
                myFansAdapter.addUser(user);
                userAmountChanged();
            }
        };
        userLeaveGameSearch = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String userId = intent.getStringExtra(AppConstants.USER_ID);
                User user = User.selectById(userId);
                myFansAdapter.removeUser(user);
                userAmountChanged();
            }
        };
        initTvInfo();
    }

    private void initTvInfo() {
        AccountUser accountUser = AccountUser.getCreateAccountUser();
        int gameCounter = accountUser.gameCounter;
        // Before the first game an info text replaces the edit-question button; INVISIBLE keeps
        // the button's space in the layout.
        if (gameCounter == 0) {
            tvInfo.setVisibility(View.VISIBLE);
            editQuestion.setVisibility(View.INVISIBLE);
        } else {
            tvInfo.setVisibility(View.GONE);
            editQuestion.setVisibility(View.VISIBLE);
        }
    }

    private void initUserList() {
        GridLayoutManager mChatLayoutManager = new GridLayoutManager(this, 3);
        rvUsers.setLayoutManager(mChatLayoutManager);
        myFansAdapter = new MyFansAdapter(CtrlReg.get().gameCreationController.getFanUsers());
        rvUsers.setAdapter(myFansAdapter);
        myFansAdapter.setOnUserClickListener(this);
        rvUsers.setHasFixedSize(true);
    }

    private void initGradients() {
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{
                        ColorManager.violet,
                        ColorManager.nextButton});
        gd.setCornerRadius(0);
        ImageView gradient = (ImageView) findViewById(R.id.gradient);
        gradient.setImageDrawable(gd);
    }

    /**
     * Inflates the warning into the tooltip layout and wraps it in the ToolTipControl that
     * startGame's click opens and onBackPressed closes.
     */
    private void initTipView(RelativeLayout toolTipLayout, final View startGameLayout) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.start_game_warn_dialog, toolTipLayout, false);
        TextView text = (TextView) dialogView.findViewById(R.id.text);
        text.setText(getResources().getString(R.string.startGameWarnInfo, MAX_USERS_CAN_NOT_START_GAME + 1));
        toolTipLayout.addView(dialogView);
        toolTipControl = new ToolTipControl(toolTipLayout, dialogView);
        // Place the tooltip above the start button once its height is known
        toolTipControl.getDialogView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The dialog's Y becomes the button's on-screen top minus UIHelper.getPixel(22)
                // minus the dialog's own height, so it ends just above the button; the listener
                // then removes itself, so this happens once.
                int[] loc = new int[2];
                startGameLayout.getLocationOnScreen(loc);
                toolTipControl.getDialogView().setY(loc[1] - UIHelper.getPixel(22) - toolTipControl.getDialogView().getHeight());
                toolTipControl.getDialogView().removeOnLayoutChangeListener(this);
            }
        });
    }

    /**
     * Recomputes controls from the controller's fan count: with no fans the clear button is
     * disabled and marked selected, and the grid's container is anchored above whichever start
     * button is visible.
     */
    private void userAmountChanged() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adapetrParent.getLayoutParams();
        if (CtrlReg.get().gameCreationController.getFanUsers().size() == 0) {
            ivClearFans.setSelected(true);
            ivClearFans.setEnabled(false);
        } else {
            ivClearFans.setSelected(false);
            ivClearFans.setEnabled(true);
        }
        // With the limit at 0, an empty list shows the inactive button and any fan shows the
        // active one.
        if (CtrlReg.get().gameCreationController.getFanUsers().size() <= MAX_USERS_CAN_NOT_START_GAME) {
            startGame.setVisibility(View.VISIBLE);
            startGameActive.setVisibility(View.GONE);
            params.addRule(RelativeLayout.ABOVE, R.id.startGame);

        } else {
            startGame.setVisibility(View.GONE);
            startGameActive.setVisibility(View.VISIBLE);
            params.addRule(RelativeLayout.ABOVE, R.id.startGameActive);
        }
    }

    @Override
    public void onBackPressed() {
        // An open tooltip is closed first; only a later Back leaves the screen.
        if (toolTipControl != null && toolTipControl.isOpened()) {
            toolTipControl.close();
        } else {
            Map<String, String> params = new HashMap<>();
            // Records "true" or "false" for whether the current fan count would have allowed a
            // start.
            params.put(FlurryConst.CAN_START_GAME, "" + (CtrlReg.get().gameCreationController.getFanUsers().size() > MAX_USERS_CAN_NOT_START_GAME));
            FlurryAgent.logEvent(FlurryConst.MY_FAN_BACK, params);
            finish();
            overridePendingTransition(R.anim.activity_transition_enter_left_anim, R.anim.activity_transition_exit_left_anim);
        }
    }

    private void onQuestionPressed() {
        Intent intent = new Intent(this, GameQuestionListActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
        FlurryAgent.logEvent(FlurryConst.MY_FAN_QUESTION_CLICK);
    }

    @Override
    public void onClick(User user) {
        Intent intent = new Intent(this, OtherUserProfileActivity.class);
        // The profile screen receives only the user id, under the "USER" key.
        intent.putExtra("USER", user.userId);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
        FlurryAgent.logEvent(FlurryConst.MY_FANS_USER_CLICK);
    }
}
