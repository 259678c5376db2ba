/*
 * Runs the game-search screen. It reads the saved mode and layout from preferences, builds a top
 * controller (demo or normal) and a bottom controller (big or small photo), registers three
 * broadcast receivers and starts the search through the shared game creation controller. Search
 * results reach the bottom and top controllers through user manager callbacks, and the receivers
 * pass on likes, new fans and users who leave. Internet and location listeners show the
 * no-internet or no-geo overlays and restart the search. One preferences file keeps the bottom
 * layout type and whether the fan screen was opened, and that flag decides demo mode.
 */
package social.game.socialnetwork.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ConcurrentModificationException;
import java.util.List;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.conrollers.InternetConnectionControl;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.App.helpers.LocationHelper;
import social.game.socialnetwork.App.helpers.TimeUtils;
import social.game.socialnetwork.App.push.MyInstanceIDListenerService;
import social.game.socialnetwork.BaseTabActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.auth.control.AuthController;
import social.game.socialnetwork.game.control.GameCreationController;
import social.game.socialnetwork.game.ui_control.MyFutureIdolCacheManager;
import social.game.socialnetwork.game.ui_control.ToolTipControl;
import social.game.socialnetwork.game.ui_control.bottom.BaseGameCreationBottomController;
import social.game.socialnetwork.game.ui_control.bottom.BigPhotoGameCreationBottomController;
import social.game.socialnetwork.game.ui_control.bottom.SmallGameCreationBottomController;
import social.game.socialnetwork.game.ui_control.top.BaseGameCreationTopController;
import social.game.socialnetwork.game.ui_control.top.DemoGameCreationTopController;
import social.game.socialnetwork.game.ui_control.top.GameCreationTopController;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import social.game.socialnetwork.search.FilterActivity;
import social.game.socialnetwork.search.SearchPlacesActivity;
import social.game.socialnetwork.util.loggers.Informer;

public class GameCreatingActivity extends BaseTabActivity
        implements BaseGameCreationTopController.OnTopControllerCallback,
        BaseGameCreationBottomController.OnBottomControllerCallback,
        InternetConnectionControl.OnInternetConnectionListener,
        MyFutureIdolCacheManager.OnUserSizeCallback, LocationHelper.OnLocationSent {

    /**
     * Preference key for the flag that ends demo mode; onFansClicked and onNoUsers set it, and
     * clear() removes it.
     */
    private static final String ACTIVITY_STATUS     = "ACTIVITY_STATUS";
    private static final String BOTTOM_LAYOUT_TYPE  = "bottomLayoutType";
    /**
     * Name of the preferences file shared by the instance methods and the static clear().
     */
    private static final String ACTIVITY_PREFS      = "GameCreatingActivity";
    private BottomLayoutType    bottomLayoutType;
    private ViewGroup           topContentContainer;
    private ViewGroup           bottomContentContainer;
    private BaseGameCreationTopController topController;
    private BaseGameCreationBottomController bottomController;
    private BroadcastReceiver   otherUserLikeReceiver;
    private BroadcastReceiver   newGameFanReceiver;
    private BroadcastReceiver   userLeaveGameSearch;
    private MyFutureIdolCacheManager userManager;
    private View                noInternetContainer;
    private View                noGeoContainer;
    private boolean             wasOpenedFanActivity = false;
    /**
     * Set once the first search succeeds, and passed to every bottom controller built later so a
     * layout switch knows the users are already selected.
     */
    private boolean             userManagerInited = false;
    private ToolTipControl      toolTipControl;
    private ActivityStatus      activityStatus;
    private RelativeLayout      user_like_container;
    private Handler             handler;
    private Runnable            runnable;
    /**
     * Stays -100 unless the TIMER extra is present, so without it any elapsed-time check exceeds
     * waitTimeSec at once and overlays or errors show immediately.
     */
    private int                 time = -100;
    /**
     * Grace period: with TIMER, the no-internet overlay and errors are held back for this long
     * after creation.
     */
    private int                 waitTimeSec = 5;
    /**
     * Set when the connection drops, so the next onInternetAppear knows it must reset and restart
     * the search.
     */
    private boolean             internetDisappeared = false;
    /**
     * The user whose review updates are subscribed, kept so the subscription can be moved when
     * another user becomes visible.
     */
    private User                previousUser = null;
    private static final int    FILTER_CODE   = 23774;
    private static final int    CODE_SEARCH_LOCATION = 3248;

    @Override
    protected void inflateVies() {
        setFullscreen();
        setContentView(R.layout.activity_game_creating);
        adjustFullscreen(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ivLikeButton.setSelected(true);
        Log.d("GS", "onCreate");
        // The TIMER extra starts the grace window: the start time is recorded and the overlay is
        // scheduled for 5 * 1000 = 5000 ms later unless onInternetAppear or onDestroy cancels it
        // first.
        if (getIntent().getBooleanExtra("TIMER", false)) {
            time = TimeUtils.getCurrentTime();
            Log.d("GS", "time = TimeUtils.getCurrentTime(); time : " + time);

            // Show the no-internet screen if nothing cancels this within the wait time
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    noInternetContainer.setVisibility(View.VISIBLE);
                    noInternetContainer.setClickable(true);
                }
            };
            handler.postDelayed(runnable, waitTimeSec * 1000);
        }
        // The shared controller is prepared before anything below asks it for the user manager or
        // starts a search.
        CtrlReg.get().gameCreationController.onCreate();
        // Signed in: a push token not sent yet (new install, another account) goes as on a refresh.
        if (!AuthController.isTokenSent()) MyInstanceIDListenerService.sendToken(getApplicationContext());
        // Order matters: initFromPrefs sets activityStatus and bottomLayoutType for the
        // controllers, and init() finds bottomContentContainer and noGeoContainer, which
        // initTipView and initNoGeo need.
        initFromPrefs();
        initGradients();
        // userManager is still null here, so this first top controller gets no initial user
        // counts; rebuilds in onStart or onNoUsers do.
        initTopController();
        init();
        initNoInet();
        if (activityStatus == ActivityStatus.DEMO_MODE) {
            initTipView(bottomContentContainer);

        }
        // The manager must be set before initBottomController, because both bottom controllers
        // receive it. The size callback is registered one line before the bottom controller
        // exists.
        userManager = CtrlReg.get().gameCreationController.getUserManager();
        userManager.setOnUserSizeCallback(this);
        initBottomController();
        // The receivers are created in init(), so registration has to come after it.
        startBroadcasts();
        startGameSearch();
        InternetConnectionControl.get().addListener(this);
        // Timed analytics event that onDestroy ends.
        FlurryAgent.logEvent(FlurryConst.GAME_SEARCH_TIME, true);
    }

    /**
     * Runs at creation, after the connection returns and after a location is sent. Success hides
     * the no-geo overlay and selects users, a missing location shows the no-geo overlay, and an
     * error is reported only after the grace window.
     */
    private void startGameSearch(){
        CtrlReg.get().gameCreationController.startGameSearch(new GameCreationController.OnStartGameSearch() {
            @Override
            public void onSuccess() {
                hideProgress();
                noGeoContainer.setVisibility(View.GONE);
                afterGameStartedInit();
            }

            @Override
            public void noLocation() {
                hideProgress();
                initNoGeo();
            }

            @Override
            public void onError() {
                hideProgress();
                // Example: with TIMER set, an error one unit after creation is silent when
                // waitTimeSec is 5. Without TIMER, time is -100, so the difference is always above
                // 5.
                if (TimeUtils.getCurrentTime() - time > waitTimeSec)
                    Informer.informError(GameCreatingActivity.this, R.string.no_intenet_connection_line);
            }
        });
    }

    @Override
    public void hideProgress() {
        super.hideProgress();
        if (bottomController != null && bottomController instanceof BigPhotoGameCreationBottomController){
            ((BigPhotoGameCreationBottomController)bottomController).showPreloader();
        }
    }

    private void initNoInet() {
        // The overlay starts hidden and non-clickable; only the delayed runnable or
        // onInternetDisappear shows it, and only onInternetAppear hides it again.
        noInternetContainer = findViewById(R.id.noInternet);
        noInternetContainer.setVisibility(View.GONE);
        noInternetContainer.setClickable(false);
        View tvTryAgain = noInternetContainer.findViewById(R.id.tvTryAgain);
        // The try-again button only logs an event; the search restarts only through
        // onInternetAppear.
        tvTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent(FlurryConst.GS_NO_INET_BTN_CLICK);
            }
        });

        // Vertical gradient from the violet color to the next-button color, square-cornered, built
        // the same way for the main, no-internet and no-geo backgrounds.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ColorManager.violet, ColorManager.nextButton});
        gd.setCornerRadius(0f);

        ImageView gradient = (ImageView) noInternetContainer.findViewById(R.id.no_inet_gradient);
        gradient.setImageDrawable(gd);
    }

    /**
     * Runs on each noLocation result and sets the button listeners again each time. The overlay
     * stays until a later search succeeds.
     */
    private void initNoGeo(){
        noGeoContainer.setVisibility(View.VISIBLE);
        FlurryAgent.logEvent(FlurryConst.GS_NO_GEO);
        View tvTurnInGeo = noGeoContainer.findViewById(R.id.tvTurnInGeo);
        tvTurnInGeo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationHelper.turnGPSOn(GameCreatingActivity.this);
                FlurryAgent.logEvent(FlurryConst.GS_NO_GEO_BTN_CLICK);
            }
        });

        View tvEnterGeo = noGeoContainer.findViewById(R.id.tvEnterGeo);
        tvEnterGeo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GameCreatingActivity.this, SearchPlacesActivity.class);
                startActivityForResult(intent, CODE_SEARCH_LOCATION);
                overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
            }
        });

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ColorManager.violet, ColorManager.nextButton});
        gd.setCornerRadius(0f);

        ImageView gradient = (ImageView) noGeoContainer.findViewById(R.id.no_inet_gradient);
        gradient.setImageDrawable(gd);

        // Registers for the location-sent callback, which restarts the search in onLocationSend.
        LocationHelper.setOnLocationSent(this);
    }

    private void initFromPrefs(){
        SharedPreferences settings = getSharedPreferences(ACTIVITY_PREFS, 0);
        // BIG is the default when nothing is stored, and any stored value other than BIG (ignoring
        // case) means SMALL.
        String type = settings.getString(BOTTOM_LAYOUT_TYPE, BottomLayoutType.BIG.toString());
        if (type.equalsIgnoreCase(BottomLayoutType.BIG.toString())){
            bottomLayoutType = BottomLayoutType.BIG;
        } else {
            bottomLayoutType = BottomLayoutType.SMALL;
        }
        wasOpenedFanActivity = settings.getBoolean(ACTIVITY_STATUS, false);
        // Demo mode always forces BIG. Example: a stored SMALL with the flag unset gives DEMO_MODE
        // with BIG.
        if (!wasOpenedFanActivity){
            activityStatus = ActivityStatus.DEMO_MODE;
            bottomLayoutType = BottomLayoutType.BIG;
        } else {
            activityStatus = ActivityStatus.NORM_MODE;
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("GCA", "onDestroy");
        // Removes a pending overlay runnable so it cannot run against this destroyed activity's
        // views.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        LocationHelper.removeOnLocationSent(this);
        // Each receiver is registered in onCreate, so this pairing keeps register and unregister
        // calls matched.
        unregisterReceiver(otherUserLikeReceiver);
        unregisterReceiver(newGameFanReceiver);
        unregisterReceiver(userLeaveGameSearch);
        // Tells the server this user left the search before the activity goes away.
        CtrlReg.get().gameCreationController.leaveGameSearch();
        InternetConnectionControl.get().removeListener(this);
        FlurryAgent.endTimedEvent(FlurryConst.GAME_SEARCH_TIME);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fan list is rebuilt from the controller each time the screen returns to the
        // foreground, for example after the fan screen.
        topController.clear();
        topController.addAll(CtrlReg.get().gameCreationController.getFanUsers());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If the fan screen was opened since the last start, the saved flag flips and the top
        // controller is rebuilt in normal mode.
        boolean wasOpenedFanActivityOld = wasOpenedFanActivity;
        initFromPrefs();
        if (wasOpenedFanActivityOld != wasOpenedFanActivity){
            initTopController();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences settings = getSharedPreferences(ACTIVITY_PREFS, 0);
        SharedPreferences.Editor editor = settings.edit();
        // The layout type is saved only here, so a layout change made in onViewChangeEvent
        // persists once the activity stops.
        editor.putString(BOTTOM_LAYOUT_TYPE, bottomLayoutType.toString());
        editor.apply();
    }

    @Override
    public void onTotalUserSize(int size) {
        // The total user count goes to the bottom controller, and to the top controller only in
        // normal mode.
        bottomController.onCallToServerEnd(size);
        if (topController instanceof GameCreationTopController) {
            ((GameCreationTopController)topController).onChangeUsersSize(size);
        }
    }

    @Override
    public void onChangeUsersSize(User userList, int size) {
        // Needed because this callback is registered in onCreate one step before the bottom
        // controller is built.
        if (bottomController != null)
            bottomController.onChangeUsersSize(userList);
    }

    @Override
    public void onInternetAppear() {
        Log.d("GS", "onInternetAppear");
        // The grace runnable is cancelled and dropped, and the null handler makes later calls skip
        // this block.
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler = null;
            runnable = null;
        }
        // After a drop, the local manager and search state are reset, the fans are cleared, and
        // the server search is stopped; startGameSearch runs only once the stop completes, so the
        // new search does not overlap the old one.
        if (internetDisappeared) {
            showProgress(false);
            if (bottomController != null && bottomController instanceof BigPhotoGameCreationBottomController){
                ((BigPhotoGameCreationBottomController)bottomController).hidePreloader();
            }
            userManager.reset();
            CtrlReg.get().gameCreationController.resetGameSearch();
            topController.clear();
            CtrlReg.get().gameCreationController.stopGameSearch(new BaseController.OnCompletionListener() {
                @Override
                public void onComplete(String result) {
                    startGameSearch();
                }

                @Override
                public void onError(String error) {
                    hideProgress();
                }
            });
        }
        // The overlay is hidden whether or not the connection had been lost.
        internetDisappeared = false;
        noInternetContainer.setVisibility(View.GONE);
        noInternetContainer.setClickable(false);
    }

    @Override
    public void onInternetDisappear() {
        Log.d("GS", "onInternetDisappear");
        // Leaves the server search at once, and the flag makes the next onInternetAppear start a
        // fresh one.
        CtrlReg.get().gameCreationController.leaveGameSearchImmidaiatly();
        internetDisappeared = true;
        // Within the grace window the overlay stays hidden and the delayed runnable shows it
        // later; without TIMER, time is -100, so it shows at once.
        if (TimeUtils.getCurrentTime() - time >= waitTimeSec) {
            noInternetContainer.setVisibility(View.VISIBLE);
            noInternetContainer.setClickable(true);
            FlurryAgent.logEvent(FlurryConst.GS_NO_INET);
        }
    }

    private void startBroadcasts(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConstants.BROADCAST_ACTION_GAME_SEARCH_OTHER_USER_RECEIVE_LIKE);
        intentFilter.setPriority(5);
        // The permission argument limits deliveries to senders holding
        // AppConstants.BROADCAST_PERMISSION, and the null scheduler runs onReceive on the main
        // thread.
        registerReceiver(otherUserLikeReceiver, intentFilter, AppConstants.BROADCAST_PERMISSION, null);

        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction(AppConstants.BROADCAST_ACTION_NEW_GAME_FAN);
        intentFilter2.setPriority(5);
        registerReceiver(newGameFanReceiver, intentFilter2, AppConstants.BROADCAST_PERMISSION, null);

        IntentFilter intentFilter3 = new IntentFilter();
        intentFilter3.addAction(AppConstants.BROADCAST_ACTION_USER_LEAVE_GAME_SEARCH);
        intentFilter3.setPriority(5);
        registerReceiver(userLeaveGameSearch, intentFilter3, AppConstants.BROADCAST_PERMISSION, null);
    }

    private void initGradients(){
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ColorManager.violet, ColorManager.nextButton});
        gd.setCornerRadius(0f);


        ImageView gradient = (ImageView) findViewById(R.id.gradient);
        gradient.setImageDrawable(gd);
    }

    private void afterGameStartedInit(){
        // Users are selected before the bottom controller is told the manager is ready. The flag
        // is then kept for bottom controllers built later.
        userManager.selectUsers();
        bottomController.onUserManagerInited();
        userManagerInited = true;
    }

    private void init(){
        bottomContentContainer = (ViewGroup) findViewById(R.id.bottomContentContainer);
        user_like_container = (RelativeLayout) findViewById(R.id.user_like_container);
        noGeoContainer = findViewById(R.id.noGeo);

        newGameFanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The user id from the extra is resolved locally, then added to the top fan list;
                // in demo mode the tooltip may also open.
                final String userId = intent.getStringExtra((AppConstants.USER_ID));
                User user = User.selectById(userId);
                topController.onFanAdded(user);
                demoModeFanAdded();
            }
        };

        otherUserLikeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String userId = intent.getStringExtra((AppConstants.USER_ID));
                // If the extras are missing, the like counter gets 0 likes out of a maximum of 5.
                // Only the big layout shows this counter.
                int maxCount = intent.getIntExtra(AppConstants.MAX_COUNT, 5);
                int countLikes = intent.getIntExtra(AppConstants.COUNT_LIKES, 0);
                User user = User.selectById(userId);
                if (bottomController instanceof BigPhotoGameCreationBottomController) {
                    ((BigPhotoGameCreationBottomController) bottomController).updateLikeCounter(user, countLikes, maxCount);
                }
            }
        };

        userLeaveGameSearch = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String userId = intent.getStringExtra((AppConstants.USER_ID));
                final User user = User.selectById(userId);
                try {
                    topController.skipUser(user);

                    // The bottom controller is asked to remove the user only when the leaving user
                    // is the manager's first user. Either way, the top controller, bottom
                    // controller and manager each skip the user.
                    boolean removeUser = false;
                    if (userManager.getPrefetchedUsers() != null && userManager.getFirst() != null) {
                        if (userManager.getFirst().userId.equalsIgnoreCase(userId))
                            removeUser = true;
                    }
                    bottomController.skipUser(user, removeUser);
                    userManager.skipUser(user);
                } catch (ConcurrentModificationException e){
                    App.printException(e);
                }
            }
        };
    }

    private void initTopController(){
        topContentContainer = (ViewGroup) findViewById(R.id.topContentContainer);
        // Views of the old controller are removed before a new one is built, since this runs again
        // from onStart and onNoUsers.
        topContentContainer.removeAllViews();

        if (activityStatus == ActivityStatus.DEMO_MODE) {
            topController = new DemoGameCreationTopController(topContentContainer, this);
        } else {
            RelativeLayout tipContainer = (RelativeLayout) findViewById(R.id.tooltip_container);
            // Only the normal-mode controller gets the tooltip container and the current layout
            // type.
            topController = new GameCreationTopController(topContentContainer, this, tipContainer, bottomLayoutType);

            // Seeds counts on rebuilds; the loaded count is applied first and the total size last,
            // so the total is what remains.
            if (userManager != null && userManager.getLoadedUsers() != null)
                ((GameCreationTopController)topController).onChangeUsersSize(userManager.getLoadedUsers().size());
            if (userManager != null)
                ((GameCreationTopController)topController).onChangeUsersSize(userManager.getTotalSize());
        }
    }

    private void initBottomController(){
        // The container is emptied and the old controller's view is destroyed before the
        // replacement is added, so only one bottom layout exists.
        bottomContentContainer.removeAllViews();
        if (bottomController != null)
            bottomController.onDestroyView();
        if (bottomLayoutType == BottomLayoutType.BIG){
            // Only the big layout gets the like container, which it uses for the like counter
            // updates above.
            bottomController = new BigPhotoGameCreationBottomController(bottomContentContainer, userManager, userManagerInited, this, user_like_container);
        } else {
            bottomController = new SmallGameCreationBottomController(bottomContentContainer, userManager, userManagerInited, this);
        }
    }

    @Override
    public void onFansClicked() {
        Intent intent = new Intent(GameCreatingActivity.this, MyFanActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_transition_right_to_left, R.anim.activity_transition_left_to_right);
        // Opening the fan screen saves the flag, so the next onStart leaves demo mode and rebuilds
        // the top controller.
        SharedPreferences settings = getSharedPreferences(ACTIVITY_PREFS, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(ACTIVITY_STATUS, true);
        editor.apply();
        FlurryAgent.logEvent(FlurryConst.GS_FANS);
    }

    @Override
    public void onFilterClicked() {
        Intent intent = new Intent(GameCreatingActivity.this, FilterActivity.class);
        // Passes the number of the Game filter type, so the filter screen edits the game-search
        // filter.
        intent.putExtra("USER_FILTER_TYPE", AllProtosRefList.UserFilterType.Game.getNumber());
        startActivityForResult(intent, FILTER_CODE);
        overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
        FlurryAgent.logEvent(FlurryConst.GS_FILTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CODE_SEARCH_LOCATION:
                if (resultCode == RESULT_OK) {
                    // Coordinates default to 0.0 when an extra is missing; the helper then sends
                    // the location.
                    double latitude = data.getDoubleExtra("LOCATION_LAT", 0.0);
                    double longtitude = data.getDoubleExtra("LOCATION_LON", 0.0);
                    LocationHelper.updateLocation(latitude, longtitude);
                }
                break;
            case FILTER_CODE:
                if (resultCode == RESULT_OK) {
                    // After a new filter, the manager's users are cleared and the bottom
                    // controller refreshes with them.
                    userManager.clear();
                    bottomController.update();

                }
                break;
        }
    }

    @Override
    public void onViewChangeEvent(BottomLayoutType bottomLayoutType) {
        // The new type is stored before the rebuild because initBottomController reads the field;
        // onStop later persists it.
        this.bottomLayoutType = bottomLayoutType;
        initBottomController();
        FlurryAgent.logEvent(FlurryConst.GS_CHANGE_VIEW);
    }

    @Override
    public void onUserClicked(User user) {
        CtrlReg.get().gameCreationController.likeSuggestedUser(user.userId, null);
    }

    @Override
    public void skipSuggestedUsers(List<String> userIds) {
        CtrlReg.get().gameCreationController.skipSuggestedUsers(userIds, null);
    }

    @Override
    public void onNoUsers(boolean noUsers) {
        // In demo mode an empty result switches to normal mode. If the top controller is not the
        // demo one yet, the check is retried once after 2000 ms on the app connection handler.
        if (activityStatus == ActivityStatus.DEMO_MODE && noUsers){
            if (topController != null && topController instanceof DemoGameCreationTopController){
                activityStatus = ActivityStatus.NORM_MODE;
                initTopController();
            } else {
                App.getConnHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (topController != null && topController instanceof DemoGameCreationTopController){
                            activityStatus = ActivityStatus.NORM_MODE;
                            initTopController();
                        }
                    }
                }, 2000);
            }

            // Saving the flag keeps demo mode from returning on the next start.
            SharedPreferences settings = getSharedPreferences(ACTIVITY_PREFS, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(ACTIVITY_STATUS, true);
            editor.apply();
        }
    }

    @Override
    public void onUserVisible(User user) {
        // The subscription moves only when the visible user changes. Example: A then B
        // unsubscribes A and subscribes B; A then A does nothing; A then null unsubscribes A and
        // clears previousUser.
        if (previousUser == null || user == null || !previousUser.userId.equalsIgnoreCase(user.userId)){
            if (previousUser != null){
                CtrlReg.get().gameCreationController.unsubscribeReviewUser(previousUser.userId, null);
            }
            if (user != null){
                CtrlReg.get().gameCreationController.subscribeReviewUser(user.userId, null);
            }

            previousUser = user;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in order: first by an open tooltip, then by the big bottom layout, then
        // by the normal top controller; only if none of them handles it does the activity close.
        if (toolTipControl != null && toolTipControl.isOpened()){
            toolTipControl.close();
        } else {
            if (bottomController != null && bottomController instanceof BigPhotoGameCreationBottomController) {
                if (((BigPhotoGameCreationBottomController) bottomController).onBackPressed())
                    return;
            }
            if (topController != null && topController instanceof GameCreationTopController) {
                if (((GameCreationTopController) topController).onBackPressed())
                    return;
            }
            super.onBackPressed();
        }
    }

    @Override
    protected int getDialogViewResource() {
        return R.layout.dialog_progress;
    }

    private enum ActivityStatus{
        DEMO_MODE, NORM_MODE,
    }

    @Override
    public void onLocationSend() {
        startGameSearch();
        LocationHelper.removeOnLocationSent(this);
    }

    @Override
    public void onGeoNameReceived() {

    }

    /**
     * Removes both keys, so the next creation starts in demo mode with the BIG layout. It uses the
     * application context, so it works without an instance.
     */
    public static void clear(){
        SharedPreferences settings = App.getContext().getSharedPreferences(ACTIVITY_PREFS, 0);
        settings.edit().remove(ACTIVITY_STATUS).apply();
        settings.edit().remove(BOTTOM_LAYOUT_TYPE).apply();
    }

    public enum BottomLayoutType{
        BIG, SMALL
    }

    private void initTipView(View bottomControllerLayout){
        RelativeLayout toolTipLayout = (RelativeLayout) findViewById(R.id.tooltip_container_fan_liked);
        // Inflated into the tooltip container; ToolTipControl then opens and closes it.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.new_fan_demo_mode, toolTipLayout, false);
        TextView text = (TextView) dialogView.findViewById(R.id.text);
        text.setText(getResources().getString(R.string.fanLiked));
        View newFanAddedLayout = dialogView.findViewById(R.id.newFanAddedLayout);

        toolTipLayout.addView(dialogView);
        toolTipControl = new ToolTipControl(toolTipLayout, dialogView);
        // Position the tooltip just above the bottom controller once it has been laid out
        toolTipControl.getDialogView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top,
                                       int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {

                    // Places the tooltip UIHelper.getPixel(27) pixels above the bottom container's
                    // on-screen top. The listener then removes itself, so this runs only on the
                    // first layout change.
                    int[] loc = new int[2];
                    bottomControllerLayout.getLocationOnScreen(loc);
                    toolTipControl.getDialogView().setY(loc[1] - UIHelper.getPixel(27));
                    toolTipControl.getDialogView().removeOnLayoutChangeListener(this);
            }
        });
        newFanAddedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tooltip opens the fan screen, which also ends demo mode, then closes
                // the tooltip.
                onFansClicked();
                toolTipControl.close();

            }
        });
    }

    private void demoModeFanAdded() {
        // Opens the tooltip only for the first fan in demo mode. toolTipControl is built in
        // onCreate only when the activity starts in demo mode.
        if (activityStatus == ActivityStatus.DEMO_MODE && topController.getFanCount() == 1) {
            toolTipControl.open();
        }
    }
}
