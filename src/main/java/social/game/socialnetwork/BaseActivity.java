/*
 * Base class for the app's activities. It locks the screen to portrait, runs App initialisation
 * first on any screen other than the splash, applies the current theme and reports each activity
 * change. Every instance registers ordered-broadcast receivers for game start, favourite selection
 * and idol leaving, using a static priority that rises with each created activity, so the newest
 * one receives the broadcast first and aborts it. It also watches layout passes to detect the soft
 * keyboard and notify listeners. Shared UI helpers include a lazily built spinning progress
 * dialog, a sliding error line, question panels, and gallery or camera launching that stretches
 * the disconnect timeout while they are open.
 */
package social.game.socialnetwork;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.ThemeController;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.conrollers.LifecycleController;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.InAppNotificationQuestionControll;
import social.game.socialnetwork.App.http_helpers.HttpHelper;
import social.game.socialnetwork.auth.SplashActivity;
import social.game.socialnetwork.chat_game.ChooseWinnerActivity;
import social.game.socialnetwork.chat_game.GameEndResultActivity;
import social.game.socialnetwork.chat_game.GameEndWaitingActivity;
import social.game.socialnetwork.chat_game.chat.ChatGameActivity;
import social.game.socialnetwork.chat_game.image.CameraActivity;
import social.game.socialnetwork.chat_personal.control.BaseChatController;
import social.game.socialnetwork.model.message.Message;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.search.SearchActivity;
import social.game.socialnetwork.util.movingpanel.MovingPanel;

@SuppressLint("Registered")
public abstract class BaseActivity extends ActionBarActivity {
	private static final String TAG = "BaseActivity";
	/**
	 * Ordered-broadcast receivers owned by this instance. The first three are registered in
	 * onCreate and unregistered in onDestroy. questionAskedReceiver is registered in onStart and
	 * unregistered in onStop.
	 */
	private BroadcastReceiver startGameReceiver, selectChampionReceiver,
			idolLeftReceiver, questionAskedReceiver;
	// this is a priority to skip broadcast message
	private static int priorityCounter = -1000;
	/**
	 * Captured once, when the class is first loaded, so closeCameraOrGalleryAcivity can restore
	 * the timeout after the gallery or camera has raised it.
	 */
	private static int DISCONNECT_TIMEOUT_MS_SAVED = AppConstants.DISCONNECT_TIMEOUT_MS;
	/**
	 * Set and cleared only by the global layout listener in initBase, so repeated layout passes
	 * fire each keyboard callback only once per show or hide.
	 */
	private boolean isKeyboardOpened = false;
	/**
	 * The window's content frame. The error line and question panels are added on top of the
	 * activity's own layout here.
	 */
	private FrameLayout rootLayout;

	/**
	 * Posted to hide the error line after a delay. hideError removes it again so a stale hide does
	 * not fire later.
	 */
	private Runnable inAppRunnable;
	/**
	 * Kept so onDestroy can dismiss the game-start dialog if it is still showing.
	 */
	private Dialog gameStartDialog;
	private MovingPanel inAppNotificationError;
	private InAppNotificationQuestionControll inAppNotificationQuestionControll;
	private TextView tvError;

	/**
	 * Notified in insertion order. Duplicates are not filtered, and listeners should not add or
	 * remove themselves inside a callback because the list is iterated directly.
	 */
	List<OnSoftKeyboardListener> onSoftKeyboardListeners = new ArrayList<BaseActivity.OnSoftKeyboardListener>();

	/**
	 * Implemented by screens that need to react to the soft keyboard. Register one through
	 * addOnSoftKeyboardListener.
	 */
	public interface OnSoftKeyboardListener {
		public void onSoftKeyboardShown();
		public void onSoftKeyboardHidden();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate must run before the window and content frame are used below.
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		rootLayout = (FrameLayout) findViewById(android.R.id.content);
		Log.i(TAG, getClass().getSimpleName() + " onCreate()");
		// The content frame is looked up before the subclass has called setContentView. The frame
		// itself already exists, so later children are added into this same view.
		LifecycleController.get().onCreate(this);
		Log.d("BASE",
				"BaseActivity onCreate   App.isInited() : "
						+ App.isInited()
						+ "   getClass() : "
						+ getClass()
								.toString()
								.equalsIgnoreCase(
										SplashActivity.class.toString()));

		// The class-name check keeps the splash screen from forcing a synchronous init, so it can
		// do its own startup. Every other screen blocks here until App is ready, because the code
		// below uses controllers from App.
		if (!App.isInited()
				&& !getClass().toString().equalsIgnoreCase(
						SplashActivity.class.toString())) {
			Log.d("BASE", "Call App.init synchronically");
			App.performInit();
		}
		onCreate();

		hideKeyBoard();
	}

	/**
	 * Per-instance setup that runs after App is known to be initialised: theme, status bar,
	 * broadcast receivers, the question panel controller, activity-change reporting and keyboard
	 * detection.
	 */
	private void onCreate() {
		setTheme(ThemeController.getInstance().getCurrentTheme());

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        }

		// Incremented before the receivers are registered, so all three share this activity's new
		// priority. That priority is higher than the one of any activity created earlier. The
		// counter is never lowered, so it grows by one per created activity.
		priorityCounter++;
		initStartGameReceiver();
		initSelectFavoriteReceiver();
		initIdolLeftReceiver();

		inAppNotificationQuestionControll = new InAppNotificationQuestionControll(
				this);

		// The splash screen is excluded from activity-change reporting. Every other screen sends
		// its simple class name both over HTTP and through the auth controller.
		if (!getClass().getSimpleName().equalsIgnoreCase(
				SplashActivity.class.getSimpleName())) {
			HttpHelper
					.getAsync("https://backend.example:8096/api/activity/activitychanged?deviceId="
							+ App.getDeviceId_2()
							+ "&activityName="
							+ getClass().getSimpleName());
			CtrlReg.get().authController.sendActivityChanged(getClass().getSimpleName());
		}

		initBase();
	}

	/**
	 * Shows the progress dialog. When it is cancellable, Back with no listener finishes the
	 * activity.
	 */
	public void showProgress(boolean isCancellable) {
		showProgress(isCancellable, null);
	}

	/**
	 * Handles an idol leaving the game. The broadcast is aborted so activities registered at lower
	 * priority never see it. This activity opens the result screen with a GAME_STATE chosen in
	 * order: IDOL_CHOOSE_NOONE true gives 4, otherwise IS_IDOL true gives 5, otherwise 3. It then
	 * finishes itself.
	 */
	private void initIdolLeftReceiver() {
		idolLeftReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				abortBroadcast();
				Intent intentGame = new Intent(BaseActivity.this,
						GameEndResultActivity.class);
				if (intent.getBooleanExtra(AppConstants.IDOL_CHOOSE_NOONE,
						false)) {
					intentGame.putExtra("GAME_STATE", 4);
				} else {
					if (intent.getBooleanExtra(AppConstants.IS_IDOL, false)) {
						intentGame.putExtra("GAME_STATE", 5);
					} else {
						intentGame.putExtra("GAME_STATE", 3);
					}
				}
				// The idol is read from the game controller at receive time, not from the intent,
				// so that controller must still hold the current game.
				intentGame.putExtra("IDOL_USER_ID", CtrlReg.get().chatGameController.getIdol().userId);
				startActivity(intentGame);
				overridePendingTransition(R.anim.activity_transition_in,
						R.anim.noanim);
				finish();
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AppConstants.BROADCAST_ACTION_IDOL_LEFT_GAME);
		intentFilter.setPriority(priorityCounter);
		registerReceiver(idolLeftReceiver, intentFilter,
				AppConstants.BROADCAST_PERMISSION, null);
	}

	/**
	 * Registered on every onStart and unregistered on every onStop. In ChatGameActivity it is
	 * skipped entirely, so this base class never swallows the question-asked broadcast there.
	 */
	private void initBroadcastQuestionAsked() {
		if (!getClass().getSimpleName().equalsIgnoreCase(
				ChatGameActivity.class.getSimpleName())) {
			questionAskedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Only aborts, so activities created earlier and holding lower priorities
					// never receive the broadcast.
					abortBroadcast();
				}
			};
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(AppConstants.BROADCAST_ACTION_QUESTION_ASKED);
			intentFilter.setPriority(priorityCounter);
			registerReceiver(questionAskedReceiver, intentFilter,
					AppConstants.BROADCAST_PERMISSION, null);
		}
	}

	/**
	 * Handles the game-start broadcast. If this user is the idol, the game opens at once.
	 * Otherwise a full-screen, non-cancellable invite dialog shows the idol's avatar, one 40dp
	 * avatar for each other player and the idol's first name. The game opens after a delay.
	 */
	private void initStartGameReceiver() {
		startGameReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				abortBroadcast();

				if (CtrlReg.get().chatGameController.getIdol().userId.equalsIgnoreCase(CtrlReg.get().profileController.getThisUser().userId)) {
					startGame();
				} else {
					View parent = LayoutInflater.from(BaseActivity.this)
							.inflate(R.layout.game_start_dialog, null, false);
					View progress = parent.findViewById(R.id.progress);

					ImageView avatar = (ImageView) parent
							.findViewById(R.id.ivProfileImage);

					LinearLayout fanUserContainer = (LinearLayout) parent
							.findViewById(R.id.fanUserContainer);
					TextView tvGameInvite = (TextView) parent
							.findViewById(R.id.tvGameInvite);

					// Ensures the shared spinner animation exists. It is the same object the
					// progress dialog uses.
					initAnimation();

					User idol = CtrlReg.get().chatGameController.getIdol();
					AvatarLoader.display(avatar, idol);

					List<User> fans = CtrlReg.get().chatGameController.getUsers();
					// The fan list from the controller includes the idol, so the idol is skipped
					// here and only the other players get an avatar.
					for (User fan : fans) {
						if (!fan.userId
								.equalsIgnoreCase(idol.userId)) {
							CircleImageView civ = new CircleImageView(
									BaseActivity.this);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									UIHelper.getPixel(40),
									UIHelper.getPixel(40));
							params.topMargin = UIHelper.getPixel(2.5f);
							params.leftMargin = UIHelper.getPixel(2.5f);
							params.bottomMargin = UIHelper.getPixel(2.5f);
							params.rightMargin = UIHelper.getPixel(2.5f);
							civ.setLayoutParams(params);
							fanUserContainer.addView(civ);
							AvatarLoader.display(civ,  fan);
						}
					}
					// The layout's invite text is kept as a suffix and the idol's name is placed
					// in front of it.
					tvGameInvite.setText(idol.firstName + " "
							+ tvGameInvite.getText());

					Dialog dialog = new Dialog(BaseActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(parent);
					Window window = dialog.getWindow();
					window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					// A transparent background plus MATCH_PARENT size lets the layout cover the
					// whole screen.
					window.setBackgroundDrawable(new ColorDrawable(0));
					dialog.setCancelable(false);
					dialog.show();
					gameStartDialog = dialog;

					progress.startAnimation(anim);

					AccountUser thisAcc = AccountUser.getThisAcUser();
					int time = AppConstants.SHOW_GAME_DLG_TIME;
					// Accounts with fewer than 2 games, so gameCounter 0 or 1, get the longer
					// delay. A null account or gameCounter 2 or more uses the default delay.
					if (thisAcc != null && thisAcc.gameCounter < 2) {
						time = AppConstants.SHOW_GAME_DLG_TIME_LONG;
					}

					// Posted on the shared connection handler, not tied to this dialog. onDestroy
					// dismisses the dialog, but this posted start still runs.
					App.getConnHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							startGame();
						}
					}, time);
					FlurryAgent.logEvent(FlurryConst.POPUP_START_GAME);
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AppConstants.BROADCAST_ACTION_START_GAME);
		intentFilter.setPriority(priorityCounter);
		registerReceiver(startGameReceiver, intentFilter,
				AppConstants.BROADCAST_PERMISSION, null);
	}

	/**
	 * NEW_TASK together with CLEAR_TASK replaces the whole task with the game screen, so Back
	 * cannot return to earlier screens. finish() also closes this one.
	 */
	private void startGame() {
		Intent intentGame = new Intent(BaseActivity.this, ChatGameActivity.class);
		intentGame.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intentGame);
		overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
		finish();
	}

	/**
	 * Handles the favourite-selection broadcast. The idol is sent to the winner chooser and every
	 * other player to the waiting screen. Both receive the TIME extra, which defaults to 0 when it
	 * is missing. This activity is not finished.
	 */
	private void initSelectFavoriteReceiver() {
		selectChampionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int time = intent.getIntExtra(AppConstants.TIME, 0);
				boolean isIdol = intent.getBooleanExtra(AppConstants.IS_IDOL, false);

				if (isIdol) {
					Intent intentChooserActivity = new Intent(BaseActivity.this,
							ChooseWinnerActivity.class);
					intentChooserActivity.putExtra(AppConstants.TIME, time);
					startActivity(intentChooserActivity);
					overridePendingTransition(R.anim.activity_transition_in,
							R.anim.noanim);
				} else {
					Intent intentWaitingActivity = new Intent(BaseActivity.this,
							GameEndWaitingActivity.class);
					intentWaitingActivity.putExtra(AppConstants.USER_ID,
							CtrlReg.get().chatGameController.getIdol().userId);
					intentWaitingActivity.putExtra(AppConstants.TIME, time);
					startActivity(intentWaitingActivity);
					overridePendingTransition(R.anim.activity_transition_in,
							R.anim.noanim);
				}
				// Aborting at the end still prevents activities with lower priority from opening a
				// second copy of the screen.
				abortBroadcast();
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AppConstants.BROADCAST_ACTION_SELECT_FAVORITE);
		intentFilter.setPriority(priorityCounter);
		registerReceiver(selectChampionReceiver, intentFilter,
				AppConstants.BROADCAST_PERMISSION, null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, getClass().getSimpleName() + " onStop()");
		LifecycleController.get().onStop(this);

		// unregisterReceiver throws when the receiver is not registered, and the empty catch
		// swallows that. ChatGameActivity never registers it, so the call is skipped there.
		try {
			if (!getClass().getSimpleName().equalsIgnoreCase(
					ChatGameActivity.class.getSimpleName())){
				unregisterReceiver(questionAskedReceiver);
			}
		} catch (Throwable e) {
		}
	}

	@Override
	protected void onDestroy() {
		LifecycleController.get().onDestroy(this);

		// Catching Throwable keeps onDestroy running even if unregistering fails, so the dialog
		// and layout listener below are still released.
		try {
			unregisterReceiver(startGameReceiver);
			unregisterReceiver(selectChampionReceiver);
			unregisterReceiver(idolLeftReceiver);
		} catch (Throwable e) {
		}

		if (gameStartDialog != null && gameStartDialog.isShowing()) {
			gameStartDialog.dismiss();
		}

		// removeOnGlobalLayoutListener only exists from API 16 (JELLY_BEAN), so older devices
		// cannot remove the listener added in initBase.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().getDecorView().getViewTreeObserver()
					.removeOnGlobalLayoutListener(onGlobalLayoutListener);
		}
		super.onDestroy();
		Log.i(TAG, getClass().getSimpleName() + " onDestroy()");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, getClass().getSimpleName() + " onStart()");
		LifecycleController.get().onStart(this);
		// Registered here rather than in onCreate so that only started activities swallow
		// question-asked broadcasts.
		initBroadcastQuestionAsked();
	}

	/**
	 * On API 21 and up, lets content draw behind a transparent status bar. On older versions it
	 * does nothing.
	 */
	public void setFullscreen() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
	}
	
	/**
	 * Needs a view with id statusBarHolder in the current layout, on API 21 and up. It sizes that
	 * view to the status bar height so content is not covered. With applyGradient it fills the
	 * space with opaque black.
	 */
	public void adjustFullscreen(boolean applyGradient) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			ImageView space = (ImageView) findViewById(R.id.statusBarHolder);
			space.getLayoutParams().height = UIHelper.getStatusBarHeight();
			if (applyGradient) {
				space.setImageDrawable(new ColorDrawable(0xFF000000));
			}
		}
	}

	private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;

	/**
	 * Installs the keyboard detector. On each global layout it compares the root view's height
	 * with the content child's height. A gap of at least a quarter of the screen height counts as
	 * an open keyboard.
	 */
	private void initBase() {
		onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
				// The first child of the content frame is the activity's own layout. This assumes
				// setContentView has been called before the first layout pass.
				View container = parent.getChildAt(0);
				int heightDiff = container.getRootView().getHeight()
						- container.getHeight();

				if (heightDiff >= UIHelper.getH() / 4 && !isKeyboardOpened) { // if more
																		// than
																		// 25%
																		// of
																		// the
																		// screen
																		// then
																		// its
																		// visible
																		// keyboard
					Rect r = new Rect();
					View view = getWindow().getDecorView();
					view.getWindowVisibleDisplayFrame(r);
					// Example: with a screen height H of 1920 and a visible frame bottom of 1120,
					// the stored keyboard height is 800. If the frame bottom equals H, no height
					// is stored here.
					if (r.bottom != UIHelper.getH()) {
						isKeyboardOpened = true;
						int diff = UIHelper.getH() - r.bottom;
						UIHelper.setKeyboardHeight(diff);
					}
					onSoftKeyboardShown();
					isKeyboardOpened = true;
					Configuration config = getResources().getConfiguration();
					// Integer math: with H = 1920, H/5*3 = 1152, so a heightDiff of 800 passes.
					// The keyboard height is then recomputed from the root view height minus the
					// visible frame bottom, overriding the value stored above.
					if ((config.orientation == Configuration.ORIENTATION_PORTRAIT)
							&& ((UIHelper.getH() / 5 * 3) > heightDiff)) {
						Rect viewRect = new Rect();

						container.getWindowVisibleDisplayFrame(viewRect);

						int screenHeight = container.getRootView().getHeight();

						int heightDifference = screenHeight - viewRect.bottom;
						UIHelper.setKeyboardHeight(heightDifference);

					}

				} else if (heightDiff < UIHelper.getH() / 4 && isKeyboardOpened) { // if
																			// less
																			// than
																			// 25%
																			// of
																			// the
																			// screen
																			// then
																			// its
																			// keyboard
																			// is
																			// hidden
					onSoftKeyboardHidden();
					isKeyboardOpened = false;
				}
			}
		};

		getWindow().getDecorView().getViewTreeObserver()
				.addOnGlobalLayoutListener(onGlobalLayoutListener);

	}

	/**
	 * Listeners stay registered until removed, so screens should remove them when they are
	 * destroyed.
	 */
	public void addOnSoftKeyboardListener(OnSoftKeyboardListener onSoftKeyboardListener) {
		onSoftKeyboardListeners.add(onSoftKeyboardListener);
	}

	public void removeOnSoftKeyboardListener(OnSoftKeyboardListener onSoftKeyboardListener) {
		onSoftKeyboardListeners.remove(onSoftKeyboardListener);
	}

	private void onSoftKeyboardShown() {

		for (OnSoftKeyboardListener onSoftKeyboardListener : onSoftKeyboardListeners) {
			onSoftKeyboardListener.onSoftKeyboardShown();
		}
	}

	private void onSoftKeyboardHidden() {
		for (OnSoftKeyboardListener onSoftKeyboardListener : onSoftKeyboardListeners) {
			onSoftKeyboardListener.onSoftKeyboardHidden();
		}
	}

	/**
	 * Hides the soft keyboard for this activity. It is also called at the end of onCreate so new
	 * screens start with the keyboard closed.
	 */
	public void hideKeyBoard() {
		UIHelper.hideKeyboard(this);
	}
	
	public void hideKeyBoard(IBinder binder) {
		UIHelper.hideKeyboard(this, binder);
	}

	public boolean isKeyboardOpened() {
		return isKeyboardOpened;
	}

	private Animation anim;

	/**
	 * Cancellable progress tied to a profile-controller task. On Back, the task is cancelled, and
	 * the dialog is hidden only if cancelTaskIfPending returns true, meaning the task was still
	 * pending.
	 */
	public void showProgress(boolean isCancellable, final int taskId) {

		showProgress(isCancellable, new OnDialogCancel() {
			@Override
			public void onCancel(BaseActivity activity, DialogInterface dialog) {
				if (CtrlReg.get().profileController.cancelTaskIfPending(taskId)) {
					activity.hideProgress();
				}
			}
		});
	}

	/**
	 * Built once per activity and reused by later show and hide calls.
	 */
	private Dialog progressDialog;

	/**
	 * Override to use another layout. It must contain a view with id progress, because the spinner
	 * animation runs on that view.
	 */
	protected int getDialogViewResource() {
		return R.layout.dialog_progress;
	}

	public void showProgress(boolean isCancellable,
			final OnDialogCancel onDialogCancelListener) {

		// The dialog is built only on the first call. Later calls reuse it and only replace the
		// key listener.
		if (progressDialog == null) {
			initAnimation();
			progressDialog = new Dialog(this);
			// Not cancellable by the system. Back is handled only through the key listener set
			// below.
			progressDialog.setCancelable(false);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(getDialogViewResource());
			progressDialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
			progress = progressDialog.getWindow().findViewById(R.id.progress);
		}

		if (isCancellable) {
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (onDialogCancelListener != null) {
							onDialogCancelListener.onCancel(BaseActivity.this,
									dialog);
						} else {
							finish();
						}
					}
					// Returns false, so the key event is not consumed.
					return false;
				}
			});
		} else {
			progressDialog.setOnKeyListener(null);
		}

		// isShownDialog makes repeated showProgress calls a no-op while the dialog is up. Without
		// it, the animation would be restarted on each call.
		if (!isShownDialog) {
			isShownDialog = true;

			// isDestroyed needs API 17. Older versions fall back to isFinishing, so the dialog is
			// never shown on a dead activity.
			if (Build.VERSION.SDK_INT >= 17) {
				// use the new API
				if (!isDestroyed()) {
					progressDialog.show();
					animateView();
				}
			} else {
				if (!isFinishing()) {
					progressDialog.show();
					animateView();
				}
			}
		}
	}

	/**
	 * Tracks whether showProgress has shown the dialog. It is set before the window check, so it
	 * may be true even when the activity was already gone.
	 */
	private boolean isShownDialog = false;

	/**
	 * Does nothing unless showProgress set the flag. It stops the spinner first, then dismisses
	 * only if the window is still alive, using the same API-17 split as showProgress.
	 */
	public void hideProgress() {
		if (isShownDialog) {
			stopAnimateView();
			isShownDialog = false;
			if (progressDialog != null && progressDialog.isShowing()) {
				if (Build.VERSION.SDK_INT >= 17) {
					// use the new API
					if (!isDestroyed()) {
						progressDialog.dismiss();
					}
				} else {
					if (!isFinishing()) {
						progressDialog.dismiss();
					}
				}
			}
		}
	}

	/**
	 * The spinner view from the progress dialog. It is set when the dialog is built, and
	 * animateView and stopAnimateView rely on it.
	 */
	private View progress;

	/**
	 * Built once and shared by the progress dialog and the game-start dialog. It turns the view
	 * from 360 to 0 degrees around its centre, repeats forever, and each turn lasts 3000 ms at
	 * constant speed.
	 */
	private void initAnimation() {
		if (anim == null) {
			anim = new RotateAnimation(360.0f, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setDuration(3000);
		}
	}

	private void animateView() {
		progress.startAnimation(anim);
	}

	private void stopAnimateView() {
		progress.clearAnimation();
	}

	/**
	 * True only while the progress dialog exists and its window is showing.
	 */
	boolean getProgressVisible() {
		return progressDialog != null && progressDialog.isShowing();
	}

	/**
	 * Builds the error line on first use. It is placed below the action bar and added to the
	 * content frame at full width.
	 */
	private void initinAppNotificationNoInternet() {
		inAppNotificationError = new MovingPanel(LayoutInflater.from(this)
				.inflate(R.layout.no_internet_line, rootLayout, false));
		inAppNotificationError.setMarginTop(UIHelper.getActionBarHeight());
		// The search screen has its own bar height, so the offset is recomputed. On API 21 and up
		// it is twice that height minus the status bar. On older versions it is that height plus
		// the action bar.
		if (getClass().getSimpleName().equalsIgnoreCase(
				SearchActivity.class.getSimpleName())) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				inAppNotificationError.setMarginTop(SearchActivity.ACTIONBAR_AND_STATUSBAR_H * 2 - UIHelper.getStatusBarHeight(this));
			} else {
				inAppNotificationError.setMarginTop(SearchActivity.ACTIONBAR_AND_STATUSBAR_H + UIHelper.getActionBarHeight());
			}
		}

		inAppRunnable = new Runnable() {
			@Override
			public void run() {
				hideError();
			}
		};
		inAppNotificationError.getView().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideError();
					}
				});
		tvError = (TextView) inAppNotificationError.getView().findViewById(
				R.id.tvError);
		rootLayout.addView(inAppNotificationError.getView(),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		inAppNotificationError.appear();
	}

	/**
	 * Creates the panel on first call, shows it and schedules it to hide after 2000 ms. Tapping it
	 * hides it at once.
	 */
	public void showError(String text) {
		if (inAppNotificationError == null) {
			initinAppNotificationNoInternet();
		}
		inAppNotificationError.appear();
		App.getConnHandler().postDelayed(inAppRunnable, 2000);
		tvError.setText(text);
	}

	/**
	 * Safe to call before showError: it does nothing until the panel exists. It also removes any
	 * pending hide.
	 */
	private void hideError() {
		if (inAppNotificationError != null) {
			App.getConnHandler().removeCallbacks(inAppRunnable);
			inAppNotificationError.disappear();
		}
	}

	/**
	 * The question panel is attached to the content frame lazily, on the first question.
	 */
	public void showQuestion(String text, int order, int time) {
		if (!inAppNotificationQuestionControll.isInited()) {
			inAppNotificationQuestionControll.initInAppNotifQuestion(rootLayout);
		}
		inAppNotificationQuestionControll.showQuestion(text, order, time);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with request code 3823 are answers to be sent to the game chat. All other codes
		// go to the superclass.
		if (requestCode == 3823) {
			onAnsweirReceived(resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Only RESULT_OK is handled. The answer text and its ORDER are read from the intent, with
	 * ORDER defaulting to 0. The message is sent with false and a listener that ignores the
	 * outcome.
	 */
	private void onAnsweirReceived(int result, Intent data) {
		if (result == RESULT_OK) {
			String answeir = data.getStringExtra("ANSWER");
			int order = data.getIntExtra("ORDER", 0);
			CtrlReg.get().chatGameController.sendAnsweirMessage(answeir, order, false,
					new BaseChatController.OnMessageSendListener() {
						@Override
						public void onMessageSent(BaseChatController.Status status, Message msg,
								String localId) {
						}
					});
		}
	}

	/**
	 * Returns the file path for an image Uri. It uses the media store's DATA column and returns
	 * null for a null Uri or an empty cursor.
	 */
	public String getPath(Uri uri) {
		String path = null;
		if (uri == null) {
			Log.d("RTY", "  if( uri == null )");
		} else {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			if (cursor != null) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (cursor.moveToFirst()) {
					path = cursor.getString(column_index);
				}
			} else {
				// Not a media provider Uri (e.g. a file:// Uri picked with a
				// file browser), so fall back to the Uri's own path
				path = uri.getPath();
			}
		}
		return path;
	}

	/**
	 * Opens the system image picker with request code 192. It also raises the disconnect timeout
	 * so the session is kept while the user is in another app.
	 */
	public void openGalleryAcivity() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent,
				getString(R.string.select_picture_from_gallery)),
				192);
		overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
		// The timeout stays raised until closeCameraOrGalleryAcivity is called. Callers must call
		// it when the picker returns.
		AppConstants.DISCONNECT_TIMEOUT_MS = 900000000;
	}

	/**
	 * Restores the disconnect timeout captured when this class was loaded.
	 */
	public void closeCameraOrGalleryAcivity() {
		AppConstants.DISCONNECT_TIMEOUT_MS = DISCONNECT_TIMEOUT_MS_SAVED;
	}

	/**
	 * Returns the path the photo will be written to. It returns null if no file could be created,
	 * or if the in-app camera is used instead.
	 */
	public String openCameraAcivity() {
		String filePath = null;
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
						.format(new Date());
				// The name is JPEG followed by a yyyyMMddHHmmss timestamp. createTempFile adds a
				// unique suffix before .jpg, so two shots taken in the same second still get
				// different files.
				String imageFileName = "JPEG" + timeStamp;
				File storageDir = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				photoFile = File.createTempFile(imageFileName, /* prefix */
						".jpg", /* suffix */
						storageDir /* directory */
				);

				filePath = photoFile.getAbsolutePath();

			} catch (IOException ex) {
				// Error occurred while creating the File

			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photoFile));
				startActivityForResult(takePictureIntent,
						2182);
				// The timeout is raised only in this branch. The in-app camera below leaves it
				// unchanged.
				AppConstants.DISCONNECT_TIMEOUT_MS = 900000000;
			}
		} else {
			// No camera app can handle the capture intent, so the in-app camera is started with
			// the same request code 2182.
			Intent intent = new Intent(this, CameraActivity.class);
			startActivityForResult(intent, 2182);
			overridePendingTransition(R.anim.activity_transition_in,
					R.anim.noanim);
		}
		return filePath;
	}

	/**
	 * Called when Back is pressed on a cancellable progress dialog. The activity is passed so the
	 * handler can hide the dialog or finish the screen.
	 */
	public interface OnDialogCancel {
		public void onCancel(BaseActivity activity, DialogInterface dialog);
	}
}
