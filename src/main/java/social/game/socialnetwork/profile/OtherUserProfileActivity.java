/*
 * Displays another user's profile, identified by the id passed in the intent, and lets the viewer
 * open or create a private chat with them. onCreate reads the user from the local store and
 * renders it through init and update. It also asks the profile controller to refresh that user and
 * re-renders when the refresh completes. Online status comes from a one-off status request and
 * from a broadcast receiver that is registered in onCreate and removed in onDestroy. Like and gift
 * controls are delegated to OtherLikeAndPresentCtrl, which also receives the results returned by
 * the present screen.
 */
package social.game.socialnetwork.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.UserHelper;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.ComplainActivity;
import social.game.socialnetwork.chat_personal.chat.PersonalChatActivity;
import social.game.socialnetwork.chat_personal.control.BaseChatController;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.model.user.UserConversationTable;
import social.game.socialnetwork.profile.ui_control.OtherLikeAndPresentCtrl;
import social.game.socialnetwork.util.loggers.Informer;
import social.game.socialnetwork.views.appviews.AppImageView;

public class OtherUserProfileActivity extends BaseActivity {
    /**
     * Intent extra key carrying the id of the user to show.
     */
    public static final String USER = "USER";
    /**
     * Intent extra key naming the screen that opened this one; its value is compared against the
     * PATH_FROM constants.
     */
    public static final String PATH = "PATH";

    public static final String PATH_FROM_CHAT = "PATH_FROM_CHAT";
    public static final String PATH_FROM_SEARCH = "PATH_FROM_SEARCH";

    private AppImageView image;
    private AppImageView loadingImage;
    private AppImageView imagePlaceholder;
    private TextView tvName;
    private TextView tvSurnameAndAge;
    private TextView tvLocation;
    private ImageView ivOnlineIndicator;

    /**
     * Reloaded from the local store when the server refresh completes; update then redraws from
     * it.
     */
    private User curUser;
    private String path;

    private OtherLikeAndPresentCtrl likeAndPresentCtrl;

    private BroadcastReceiver userOnlineOfflineReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
        setContentView(R.layout.activity_other_user_profile);
        adjustFullscreen(false);

        // Path is null when the caller did not set it, and onSendMessagePressed checks for that.
        path = getIntent().getStringExtra(PATH);
        final String userId = getIntent().getStringExtra(USER);
        // Its userId is dereferenced right away, so the user is expected to be in the local store
        // already.
        curUser = User.selectById(userId);
        CtrlReg.get().profileController.getUserById(curUser.userId, new BaseController.OnCompletionListener() {
            @Override
            public void onComplete(String result) {
                // Re-read after the controller has fetched the user, so update draws the refreshed
                // record.
                curUser = User.selectById(userId);
                update();
            }

            @Override
            public void onError(String error) {
            }
        });

        // init needs curUser set first, because it builds the like and present control and fills
        // the views from it.
        init();
        registerUserOnlineOfflineBroadcast();
        // Passes the shown user's id to the profile controller with a null listener, so no result
        // is handled here.
        CtrlReg.get().profileController.setProfileView(curUser.userId, null);

        FlurryAgent.logEvent(FlurryConst.Screen_User_Profile);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver that onCreate registered with this activity's context.
        unregisterReceiver(userOnlineOfflineReceiver);
        super.onDestroy();
    }

    private void registerUserOnlineOfflineBroadcast() {
        // Reacts only when the broadcast names the user on screen, comparing ids without regard to
        // case. Online shows the indicator in its selected state. Offline makes it INVISIBLE, so
        // it still takes up layout space.
        userOnlineOfflineReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String userId = intent.getStringExtra(AppConstants.USER_ID);
                if (userId.equalsIgnoreCase(curUser.userId)) {
                    boolean isOnline = intent.getBooleanExtra(AppConstants.IS_ONLINE, false);
                    if (isOnline) {
                        ivOnlineIndicator.setVisibility(View.VISIBLE);
                        ivOnlineIndicator.setSelected(isOnline);
                    } else {
                        ivOnlineIndicator.setVisibility(View.INVISIBLE);
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConstants.BROADCAST_ACTION_USER_ONLINE_OFFLINE);
        // For ordered broadcasts of this action, priority 10 places this receiver ahead of
        // receivers with lower priority.
        intentFilter.setPriority(10);
        // Only senders holding the app's broadcast permission can reach this receiver.
        registerReceiver(userOnlineOfflineReceiver, intentFilter, AppConstants.BROADCAST_PERMISSION, null);
    }

    private void initTopGradient() {
        int c = Color.BLACK;
        // Both colours keep black's RGB and differ only in alpha. With BOTTOM_TOP orientation the
        // overlay is transparent at the bottom and darkest at the top.
        int colorStart = Color.argb(0, Color.red(c), Color.green(c), Color.blue(c));   // 0% alpha
        int colorEnd   = Color.argb(130, Color.red(c), Color.green(c), Color.blue(c)); // about 50% alpha
        GradientDrawable topGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {colorStart,colorEnd});
        topGradient.setCornerRadius(0f);

        ImageView topGradientIv = (ImageView)findViewById(R.id.topGradient);
        topGradientIv.setImageDrawable(topGradient);

        ViewGroup.LayoutParams params = topGradientIv.getLayoutParams();
        // Height is 23% of UIHelper.getH(); a value of 1000 gives 230 after the int cast
        // truncates.
        params.height = (int)(UIHelper.getH() * 0.23f);
        topGradientIv.setLayoutParams(params);
    }

    private void initSendBtn() {
        TextView tvSendMessage = (TextView)findViewById(R.id.tvSendMessage);
        tvSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendMessagePressed();
                FlurryAgent.logEvent(FlurryConst.User_Profile_SendMessage);
            }
        });
    }

    /**
     * When the profile was opened from a chat, going back returns to that chat instead of opening
     * another. Otherwise a conversation already shared by the two users is reused. A new personal
     * conversation is created on the server only if none is found, and progress is shown until one
     * of its callbacks fires.
     */
    public void onSendMessagePressed() {
        if (path != null && path.equalsIgnoreCase(PATH_FROM_CHAT)) {
            onBackPressed();
        } else {
            Log.d("SS", "user id from OtherActivity :: " + curUser.userId);
            // A null id and an empty id both mean no shared conversation exists.
            String convId = UserConversationTable.getCommonUserConversation(curUser.userId, CtrlReg.get().profileController.getThisUser().userId);
            if (convId != null && convId.length() > 0) {
                openChatAcivity(convId);
            } else {
                int taskNum = CtrlReg.get().chatController.createPersonalConversation(curUser.userId, new BaseController.OnCompletionListener() {
                    @Override
                    public void onComplete(String convId) {
                        hideProgress();
                        openChatAcivity(convId);
                    }

                    @Override
                    public void onError(String error) {
                        hideProgress();
                        Informer.informError(OtherUserProfileActivity.this, R.string.no_intenet_connection_line);
                    }
                });

                // Progress is shown after the request starts, keyed to the task number the
                // controller returned; both callbacks hide it.
                showProgress(true, taskNum);
            }
        }
    }

    /**
     * PersonalChatActivity receives the conversation id under the CONVERSATION_ID extra key.
     */
    private void openChatAcivity(String convId) {
        Intent intent = new Intent(OtherUserProfileActivity.this, PersonalChatActivity.class);
        intent.putExtra("CONVERSATION_ID", convId);

        startActivity(intent);
        overridePendingTransition(R.anim.activity_transition_right_to_left, R.anim.activity_transition_left_to_right);
    }

    private void initActionBarBtns() {
        View ivComplain = findViewById(R.id.ivComplain);
        // The complaint button is hidden, though its click handler, which opens ComplainActivity
        // for this user, is still attached.
        ivComplain.setVisibility(View.GONE);
        ivComplain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToMposaic = new Intent(OtherUserProfileActivity.this, ComplainActivity.class);
                goToMposaic.putExtra("SELECTED_USER", curUser.userId);
                startActivity(goToMposaic);
                overridePendingTransition(R.anim.activity_transition_right_to_left, R.anim.activity_transition_left_to_right);
            }
        });

        View ivExit = findViewById(R.id.ivExit);
        ivExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OtherUserProfileActivity.this.onBackPressed();
            }
        });
    }

    /**
     * Order matters: the like and present control and the view fields must exist before update
     * runs at the end, since update draws into them.
     */
    private void init() {
        initTopGradient();

        initSendBtn();
        initActionBarBtns();

        // The control receives the curUser reference held at this moment.
        likeAndPresentCtrl = new OtherLikeAndPresentCtrl(this, (ViewGroup)findViewById(R.id.presentsAndLikeLayout), curUser);
        likeAndPresentCtrl.setCtrlListener(new OtherLikeAndPresentCtrl.CtrlListener() {
            @Override
            public void onLikePressed() {
                FlurryAgent.logEvent(FlurryConst.User_Profile_Like);
            }

            @Override
            public void onGiftPressed() {
                FlurryAgent.logEvent(FlurryConst.User_Profile_Send_Gift);
            }
        });

        imagePlaceholder = (AppImageView)findViewById(R.id.imagePlaceholder);
        loadingImage = (AppImageView)findViewById(R.id.loadingImage);
        image = (AppImageView)findViewById(R.id.image);
        tvLocation = (TextView)findViewById(R.id.tvLocation);
        ivOnlineIndicator = (ImageView)findViewById(R.id.ivOnlineIndicator);
        tvSurnameAndAge = (TextView)findViewById(R.id.tvSurnameAndAge);
        tvName = (TextView)findViewById(R.id.tvName);

        getUserStatus();

        update();
    }

    private void getUserStatus() {
        // Status is requested for a one-element list, so the callback reads only the first entry
        // of the result.
        List<String> idList = new ArrayList<String>(1);
        idList.add(curUser.userId);
        CtrlReg.get().chatController.getUsersStatus(idList, new BaseChatController.OnGetUsersStatusListener() {
            @Override
            public void receiveUsersStatus(List<String> userIds, List<Boolean> isOnline) {
                // An empty result leaves the indicator as the layout defines it.
                if (isOnline.size() > 0) {
                    if (isOnline.get(0)) {
                        ivOnlineIndicator.setVisibility(View.VISIBLE);
                        ivOnlineIndicator.setSelected(true);
                    } else {
                        ivOnlineIndicator.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * Redraws the photo, location, name, gifts and likes from curUser; it runs once from init and
     * again after the server refresh.
     */
    private void update() {
        AvatarLoader.loadProfile(curUser, image, imagePlaceholder, loadingImage);
        UserHelper.setCityAndCountry(tvLocation, curUser);
        UserHelper.setName(tvName, tvSurnameAndAge, curUser);

        likeAndPresentCtrl.updateUserGifts();
        likeAndPresentCtrl.updateUserLikes();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ANT", "onActivityResult");
        // Only the present request code is handled here; any other code goes to the base class.
        switch (requestCode) {
            // result of sending a present
            case 2386:
                // A result other than RESULT_OK is ignored.
                if (resultCode == RESULT_OK) {
                    likeAndPresentCtrl.onPresentReceived(data);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // Finishes with no enter animation and the activity_transition_out exit animation.
        overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
    }
}
