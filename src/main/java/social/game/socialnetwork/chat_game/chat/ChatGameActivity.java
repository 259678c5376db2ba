/*
 * Runs the in-game chat screen: a chat fragment next to a left navigation drawer, where the main
 * content slides sideways as the drawer opens. onCreate wires the drawer and registers three
 * broadcast receivers. They pass question, player-left and start-game events to the chat fragment
 * and the drawer, and onDestroy unregisters the same three. The drawer's open state is kept across
 * recreation in the instance bundle, and both goBack and onExitPressed open ExitGameActivity
 * instead of finishing this screen.
 */
package social.game.socialnetwork.chat_game.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;

import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.conrollers.LifecycleController;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.ExitGameActivity;
import social.game.socialnetwork.chat_implementation.BaseChatActivity;

public class ChatGameActivity extends BaseChatActivity implements GameChatFragment.OnGameChatFragmentListener, LifecycleController.OnAppDestroy {

    /**
     * The receivers are kept in fields so onDestroy can unregister the exact instances registered
     * in onCreate.
     */
    private BroadcastReceiver questionAskedReceiver;
    private BroadcastReceiver startGameReceiver;
    private BroadcastReceiver userLeftGame;
    private DrawerLayout mDrawerLayout;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Shifted horizontally in step with the drawer by onDrawerSlide and onRestoreInstanceState.
     */
    private ViewGroup ll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_game);
        // The drawer fragment comes from the support fragment manager, while the inherited
        // chatFragment comes from the platform manager and is cast to GameChatFragment wherever
        // game calls are needed.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        chatFragment = (GameChatFragment) getFragmentManager().findFragmentById(R.id.chatFragment);
        ll = (ViewGroup) findViewById(R.id.ll);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
                this, /* host Activity */
                mDrawerLayout, /* DrawerLayout object */
                R.drawable.ic_drawer, /* nav drawer icon to replace 'Up' caret */
                R.string.navigation_drawer_open, /* "open drawer" description */
                R.string.navigation_drawer_close /* "close drawer" description */
        ) {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Keyboards close only once the drawer is more than 10% open, so a slight touch on
                // the edge does not dismiss them.
                if (slideOffset > 0.1f) {
                    chatFragment.hideAllKeyboards();
                }

                // The offset tracks the drawer edge; for example, with a 240px drawer width and
                // slideOffset 0.5, the content moves 120px right.
                float moveFactor = (getResources().getDimension(R.dimen.navigation_drawer_width) * slideOffset);
                ll.setTranslationX(moveFactor);
            }

        };
        // A transparent scrim leaves the shifted content undimmed.
        mDrawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent));
        // The toggle must be the drawer listener, or onDrawerSlide never fires and the content
        // stops following the drawer.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Each receiver registered here must stay paired with an unregister call in onDestroy.
        initBroadcastQuestionAsked();
        initBroadcastUserLeftGame();
        initStartGameReceiver();
        LifecycleController.get().addListener(this);
        FlurryAgent.logEvent(FlurryConst.Screen_Game_Chat);
    }

    private void initStartGameReceiver() {
        // Consumes start-game broadcasts while this game screen is open
        startGameReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For ordered broadcasts, aborting at priority 1000 stops lower-priority receivers
                // from handling a start-game request while this screen exists.
                abortBroadcast();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConstants.BROADCAST_ACTION_START_GAME);
        intentFilter.setPriority(1000);
        registerReceiver(startGameReceiver, intentFilter, AppConstants.BROADCAST_PERMISSION, null);

    }

    private void initBroadcastQuestionAsked() {
        questionAskedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When the clicked flag is true, the question is hidden; otherwise it is shown,
                // and a missing time or order defaults to 0.
                boolean questionWasClicked = intent.getBooleanExtra(AppConstants.QUESTION_WAS_CLICKED, false);
                if (questionWasClicked) {
                    ((GameChatFragment) chatFragment).hideQuestion(false);
                } else {
                    String questionText = intent.getStringExtra(AppConstants.TEXT);
                    int time = intent.getIntExtra(AppConstants.TIME, 0);
                    int order = intent.getIntExtra(AppConstants.ORDER, 0);
                    ((GameChatFragment) chatFragment).showQuestion(questionText, order, time);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConstants.BROADCAST_ACTION_QUESTION_ASKED);
        // The maximum priority lets this receiver see ordered question broadcasts first, and since
        // it never aborts, later receivers still get them.
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(questionAskedReceiver, intentFilter, AppConstants.BROADCAST_PERMISSION, null);
    }

    private void initBroadcastUserLeftGame() {
        userLeftGame = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String userId = intent.getStringExtra(AppConstants.USER_ID);
                // The chat fragment hears about the departure only when isIdolThisUser is true,
                // but the drawer is always told.
                if (CtrlReg.get().chatGameController.isIdolThisUser()) {
                    ((GameChatFragment) chatFragment).userLeftGame(userId);
                }
                mNavigationDrawerFragment.userLeftGame(userId);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConstants.BROADCAST_ACTION_USER_LEFT_GAME);
        registerReceiver(userLeftGame, intentFilter, AppConstants.BROADCAST_PERMISSION, null);
    }

    @Override
    protected void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // these calls rely on onCreate having registered all three.
        this.unregisterReceiver(questionAskedReceiver);
        this.unregisterReceiver(userLeftGame);
        this.unregisterReceiver(startGameReceiver);
        LifecycleController.get().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onAppGoForeground() {

    }

    @Override
    public void onAppDestroy() {
    }

    @Override
    public void onLockDrawer(boolean lockSwipe) {
        // LOCK_MODE_LOCKED_CLOSED keeps the drawer closed and blocks swipe opening; passing false
        // restores normal swiping.
        if (lockSwipe) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public void onAppGoBackground() {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The "DRAWER" key must match the key read in onRestoreInstanceState.
        outState.putBoolean("DRAWER", mNavigationDrawerFragment.isDrawerOpen());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        final boolean opened = savedState.getBoolean("DRAWER");
        // Only the end state is restored: the full drawer width, which equals what onDrawerSlide
        // produces at slideOffset 1.
        if (opened) {
            float moveFactor = getResources().getDimension(R.dimen.navigation_drawer_width);
            ll.setTranslationX(moveFactor);
        }
    }

    @Override
    public void goBack() {
        // Back navigation goes through the same exit screen as the exit button.
        onExitPressed();
    }

    @Override
    public void onProfileActionBarPressed() {
        // The drawer opens and the analytics event is logged only when the drawer is currently
        // closed.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
            FlurryAgent.logEvent(FlurryConst.Game_User_Profiles);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with request code 3823 go to the chat fragment as an answer; every other code
        // goes to the base class.
        if (requestCode == 3823) {
            ((GameChatFragment) chatFragment).onAnsweirReceived(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onExitPressed() {
        // This screen is not finished here, and noanim keeps it in place while ExitGameActivity
        // animates in over it.
        Intent intent = new Intent(this, ExitGameActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
        FlurryAgent.logEvent(FlurryConst.Game_Leave_Game);
    }

}
