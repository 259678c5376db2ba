/*
 * Shows the signed-in user's own profile: name, age, location, like and gift counts, the profile
 * photo, and a karma-colored gradient behind the name once the account has played at least one
 * game. onCreate finds the views and wires their handlers. onStart collapses the gradient to zero
 * width, and onResume reloads the avatar and text and replays the width animation, so each return
 * to the screen animates again. A failed, cancelled or empty avatar load clears
 * profileImageLoaded, and only then does tapping the placeholder open the photo picker dialog.
 * Picker and Facebook-login results arrive through onActivityResult and the PhotoPickerController
 * listener callbacks, which push the current user to the profile controller.
 */
package social.game.socialnetwork.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.FacebookLogInHelper;
import social.game.socialnetwork.App.helpers.UserHelper;
import social.game.socialnetwork.BaseTabActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.game.ui_control.ToolTipControl;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.profile.ui_control.KarmaColorSizeControl;
import social.game.socialnetwork.profile.ui_control.PhotoPickerController;
import social.game.socialnetwork.profile.utils.ProfileImagePickerDialig;
import social.game.socialnetwork.profile.utils.ResizeWidthAnimation;
import social.game.socialnetwork.views.appviews.AppImageView;

/**
 * Implements the picker listener so that a finished photo edit or avatar change calls back here
 * and is sent through sendPhotos.
 */
public class ProfileActivity extends BaseTabActivity implements PhotoPickerController.OnPhotoPickerControllerListener
{
	private AppImageView ivActiveNotifications;
	private AppImageView ivNotificationsIcon;
	private AppImageView ivProfileSettingsIcon;
	private TextView tvName;
	private TextView tvSurnameAndAge;
	private TextView tvLocation;
	private TextView tvLikes;
	private TextView tvPresents;
	private ImageView profileImage;
	private ImageView loadingImage;
	private ImageView noProfileImage;
	private ImageView ivOnlineIndicator;
	/**
	 * Starts true, so a tap on the placeholder does nothing until the loader reports a failure, a
	 * cancel or a null bitmap; onLoadingStarted sets it back to true on every reload.
	 */
	private boolean profileImageLoaded = true;
	/**
	 * Set by onFacebookPhotoAsk and cleared when the login finishes or is cancelled; a finished
	 * login uses its photo only while this is set.
	 */
	private boolean isFacebookPhotoAsk = false;
	
	/**
	 * Length of the gradient width animation in milliseconds.
	 */
	private final static int KARMA_GRADIENT_APPEAR_DURATION = 1200;
	/**
	 * Alpha values out of 255 for the two ends of the karma gradient: 51 is 20% opaque and 180 is
	 * about 71%.
	 */
	private final static int LOW_COLOR_ALPHA = 51;
	private final static int HIGH_COLOR_ALPHA = 180;
	
	/**
	 * Stays null when initKarmaBackground returns early for an account with no games; onStart,
	 * onResume and initHorizontalLine all branch on that null.
	 */
	private ImageView gradientView;
	private ResizeWidthAnimation anim;
	private RelativeLayout nameLayout;
	/**
	 * Also acts as a flag, so reinitAnimation registers its layout listener only once, however
	 * many times onResume runs.
	 */
	private View.OnLayoutChangeListener nameLayoutChangeListener;
	private PhotoPickerController photoPickerController;
	private ProfileImagePickerDialig pictureGetterDialog;
	private FacebookLogInHelper facebookLogIn;
	private ToolTipControl toolTipControl;
	
	@Override
	protected void inflateVies()
	{
		setFullscreen();
		setContentView(R.layout.activity_profile);
		adjustFullscreen(false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
 	{
		super.onCreate(savedInstanceState);
		init();
		initLikeAndPresentBtns();
		initTopBtns();
		
		// Must run before initHorizontalLine, which decides the line's visibility from whether
		// this call assigned gradientView.
		initKarmaBackground();
		initHorizontalLine();
		
		initGradients();

		initFacebookLoginCallback();
		
		ivProfileButton.setSelected(true);
		FlurryAgent.logEvent(FlurryConst.Screen_Self_Profile);
	}

	private void initHorizontalLine()
	{
		View horizontalline = findViewById(R.id.belowProfileLIne);
		// The separator line is shown only when there is no karma gradient to take its place.
		if (gradientView == null)
		{
			horizontalline.setVisibility(View.VISIBLE);
		} else {
			horizontalline.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Released and cleared so that onActivityResult stops forwarding results to it after
		// destroy.
		if (photoPickerController != null) {
			photoPickerController.release();
			photoPickerController = null;
		}		
		super.onDestroy();
	}
	
	@Override
	public void onProfileCountChanged(int giftCount, int likeCount)
	{
		super.onProfileCountChanged(giftCount, likeCount);
		
		// The labels take their totals from tabController; the parameters only decide whether the
		// badge shows, e.g. gifts 0 and likes 2 give a sum of 2 and a visible, selected badge.
		tvLikes.setText("" + (CtrlReg.get().tabController.getLikesCount()));
		tvPresents.setText("" + (CtrlReg.get().tabController.getGiftsCount()));
		
		if (giftCount + likeCount > 0) {
			ivActiveNotifications.setVisibility(View.VISIBLE);
			ivActiveNotifications.setSelected(true);
		} else {
			ivActiveNotifications.setVisibility(View.INVISIBLE);
			ivActiveNotifications.setSelected(false);
		}
	}
	
	private void initGradients()
	{
		int color = Color.BLACK;
		// Both gradients fade from fully transparent black to black at alpha 130; the orientations
		// put the dark end at the top edge of the top view and at the bottom edge of the bottom
		// view.
		int lowColor = Color.argb(0, Color.red(color), Color.green(color), Color.blue(color));
		int highColor = Color.argb(130, Color.red(color), Color.green(color), Color.blue(color));
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int [] {lowColor, highColor});
		gd.setCornerRadius(0f);
		
		ImageView topGradient = (ImageView) findViewById(R.id.topGradient);
		topGradient.setImageDrawable(gd);
		ViewGroup.LayoutParams params = topGradient.getLayoutParams();
		// Heights are fractions of UIHelper.getH(): with a value of 1000 the top gradient gets 230
		// pixels and the bottom one 500.
		params.height = (int)(0.23f * UIHelper.getH());
		topGradient.setLayoutParams(params);
		
		GradientDrawable gd2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int [] {lowColor, highColor});
		gd2.setCornerRadius(0f);
		
		ImageView bottmomGradient = (ImageView) findViewById(R.id.bottmomGradient);
		bottmomGradient.setImageDrawable(gd2);
		params = bottmomGradient.getLayoutParams();
		params.height = (int)(0.5f * UIHelper.getH());
		bottmomGradient.setLayoutParams(params);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		User curUser = CtrlReg.get().profileController.getThisUser();
		AvatarLoader.loadProfile(curUser, profileImage, noProfileImage, loadingImage, new ImageLoadingListener()
		{
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				profileImageLoaded = true;
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				profileImageLoaded = false;
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)	{
				// A completed load with no bitmap counts as a failure, so the placeholder becomes
				// tappable.
				if (loadedImage == null) {
					profileImageLoaded = false;
				} else {
					profileImageLoaded = true;
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view)	{
				profileImageLoaded = false;
			}
		});
		
		UserHelper.setName(tvName, tvSurnameAndAge, curUser);
		UserHelper.setCityAndCountry(tvLocation, CtrlReg.get().profileController.getThisUser());
		
		// Starts the width animation again from the zero width that onStart set, and first makes
		// sure the gradient's height follows the name layout.
		if (gradientView != null)
		{
			reinitAnimation();
			gradientView.startAnimation(anim);
		}
	}

	private void initFacebookLoginCallback()
	{
		facebookLogIn = new FacebookLogInHelper();
		facebookLogIn.initLoginManager(false, new FacebookLogInHelper.OnFinishedListener()
		{
			@Override
			public void onFinished(String fbUserId, String fbAccessToken, User user, String profilePhoto)
			{
				// Logins not started by a photo request are ignored here.
				if (isFacebookPhotoAsk)
				{
					isFacebookPhotoAsk = false;

					User thisUser = CtrlReg.get().profileController.getThisUser();
					// The Facebook photo URL is saved on the local user before the image editor
					// opens with it.
					thisUser.profilePhotoUrl = profilePhoto;
					thisUser.saveSafe();
					
					photoPickerController.openImageEditorActivityForFB(profilePhoto);
				}
			}

			@Override
			public void onCancel()
			{
				isFacebookPhotoAsk = false;
				hideProgress();
			}

			@Override
			public void onStarted()
			{
				showProgress(false);
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (gradientView != null)
		{
			ViewGroup.LayoutParams params = gradientView.getLayoutParams();
			// The gradient is collapsed before each start so the onResume animation grows it from
			// nothing.
			params.width = 0;
			gradientView.setLayoutParams(params);
		}
	}
	
	private void init()
	{
		ivOnlineIndicator = (ImageView) findViewById(R.id.ivOnlineIndicator);
		
		tvSurnameAndAge = (TextView) findViewById(R.id.tvSurnameAndAge);
		tvName = (TextView) findViewById(R.id.tvName);
		profileImage = (ImageView) findViewById(R.id.profileImage);
		loadingImage = (ImageView) findViewById(R.id.loadingImage);
		
		noProfileImage = (ImageView) findViewById(R.id.noProfileImage);
		noProfileImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// A loaded photo keeps the placeholder inert; only a missing or failed avatar
				// opens the picker.
				if (!profileImageLoaded) {
					onAddProfileImage();
				}
			}
		});
		
		RelativeLayout.LayoutParams noProfileParams = ((RelativeLayout.LayoutParams) noProfileImage.getLayoutParams());
		noProfileParams.addRule(RelativeLayout.ABOVE, R.id.checkBoxLayout);
		ivOnlineIndicator.setSelected(true);
		
		User curUser = CtrlReg.get().profileController.getThisUser();
		UserHelper.setName(tvName, tvSurnameAndAge, curUser);
		
		tvLocation = (TextView) findViewById(R.id.tvLocation);
		UserHelper.setCityAndCountry(tvLocation, CtrlReg.get().profileController.getThisUser());
		
		// The checkbox row is removed from layout on this screen, even though the placeholder was
		// just anchored above it.
		findViewById(R.id.checkBoxLayout).setVisibility(View.GONE);
	}
	
	private void initTopBtns()	{
		ivNotificationsIcon = (AppImageView) findViewById(R.id.ivNotificationsIcon);
		ivNotificationsIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				onNotificationsClicked();
			}
		});
		ivActiveNotifications = (AppImageView) findViewById(R.id.ivActiveNotifications);

		ivProfileSettingsIcon = (AppImageView) findViewById(R.id.ivProfileSettingsIcon);
		ivProfileSettingsIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				onSettingsPressed();
			}
		});
	}
	
	private void initLikeAndPresentBtns()	{
		
		CtrlReg.get().profileController.getThisUser();
		
		ViewGroup llLikes = (ViewGroup)findViewById(R.id.llLikes);
		llLikes.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(ProfileActivity.this, LikePresentNotificationsActivity.class);
				// The likes row opens the notifications screen filtered to likes; the
				// notifications icon opens the same screen without this extra.
				intent.putExtra("ONLY_LIKES", true);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
				FlurryAgent.logEvent(FlurryConst.Self_Profile_Likes);
			}
		});
		tvLikes = (TextView)findViewById(R.id.tvLikes);
		tvLikes.setText("" + (CtrlReg.get().tabController.getLikesCount()));
		
		ViewGroup llPresents = (ViewGroup)findViewById(R.id.llPresents);
		llPresents.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onPresentsClicked();
				FlurryAgent.logEvent(FlurryConst.Self_Profile_Gifts);
			}
		});
		tvPresents = (TextView)findViewById(R.id.tvPresents);
		tvPresents.setText("" + (CtrlReg.get().tabController.getGiftsCount()));
		
	}
	
	private void reinitAnimation()	{
		// Returns early once the listener exists, so repeated resumes add no duplicate listeners.
		if (nameLayoutChangeListener != null)
			return;
		nameLayoutChangeListener = new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)	{
				// Keeps the gradient as tall as the name layout whenever the layout changes, for
				// example when a long name wraps onto two lines.
				gradientView.getLayoutParams().height = nameLayout.getHeight();
				gradientView.invalidate();
			}
		};
		nameLayout.addOnLayoutChangeListener(nameLayoutChangeListener);
	}

	private void initKarmaBackground()	{
		AccountUser thisAccountUser = AccountUser.getCreateAccountUser();
		// With no games played the method returns before nameLayout, gradientView and anim are
		// assigned, and every later use is guarded by the gradientView null check.
		if (thisAccountUser.gameCounter == 0)
			return;

		KarmaColorSizeControl karmaColorControl = new KarmaColorSizeControl(thisAccountUser.karma);

		int color = karmaColorControl.getColor();

		int lowColor = Color.argb(LOW_COLOR_ALPHA, Color.red(color), Color.green(color), Color.blue(color));
		int highColor = Color.argb(HIGH_COLOR_ALPHA, Color.red(color), Color.green(color), Color.blue(color));

		nameLayout = (RelativeLayout) findViewById(R.id.nameLayout);
		nameLayout.setBackgroundColor(lowColor);

		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { lowColor, highColor });
		gd.setCornerRadius(0f);

		gradientView = (ImageView) findViewById(R.id.ivGradient);
		ViewGroup.LayoutParams params = gradientView.getLayoutParams();

		Log.d("KARMA", "GET_KARMA karma = " + thisAccountUser.karma);

		// The animation target width comes from the karma control, so a different karma gives a
		// different final width and color.
		anim = new ResizeWidthAnimation(gradientView, karmaColorControl.getAnimSize());

		anim.setInterpolator(new FastOutSlowInInterpolator());
		anim.setDuration(KARMA_GRADIENT_APPEAR_DURATION);

		// Measuring with unspecified size gives the layout's natural height before the first
		// layout pass, so the gradient starts as tall as the name block.
		nameLayout.measure(0,0);
		params.height = nameLayout.getMeasuredHeight();
		params.width = 0;
		gradientView.setLayoutParams(params);
		gradientView.setImageDrawable(gd);

		// The karma tooltip is set up at most once per account, guarded by the stored flag; it
		// relies on anim, which is already created above.
		if (!thisAccountUser.wasProfileTooltipShown)	{
			showKarmaTooltipDialog();
			thisAccountUser.setWasProfileTooltipShown();
		}
	}	
	
	private void showKarmaTooltipDialog() {
		RelativeLayout tooltip_container = (RelativeLayout)findViewById(R.id.tooltip_container);
		// Inflated against the container without attaching, to get the right layout params, then
		// added by hand.
		View dialogView = LayoutInflater.from(this).inflate(R.layout.karma_tooltip_dlg, tooltip_container, false);
		TextView text = (TextView)dialogView.findViewById(R.id.text);
		text.setText(getResources().getString(R.string.karma_tooltip_dlg));
		tooltip_container.addView(dialogView);
		
		toolTipControl = new ToolTipControl(tooltip_container, dialogView);
		toolTipControl.getDialogView().addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				// Computes the tooltip's top from the name layout's on-screen y: with y 400,
				// getPixel(22) of 44 and a tooltip height of 120, setY gets 236.
				int[] loc = new int[2];
				nameLayout.getLocationOnScreen(loc);

				// place the tooltip just above the name layout
				toolTipControl.getDialogView().setY((loc[1] - UIHelper.getPixel(22)) - toolTipControl.getDialogView().getHeight());
				// Removed after the first layout so later layout passes do not move the tooltip
				// again.
				toolTipControl.getDialogView().removeOnLayoutChangeListener(this);
			}
		});
		
		// The tooltip opens only after the first gradient animation ends; the listener then
		// removes itself, so later replays in onResume do not reopen it.
		anim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				toolTipControl.open();
				anim.setAnimationListener(null);
			}
		});
	}
	
	private void onAddProfileImage() {
		// The controller and dialog are created together on first use and reused afterwards; the
		// dialog reports the user's choice to the controller.
		if (pictureGetterDialog == null) {
			photoPickerController = new PhotoPickerController(this);
			pictureGetterDialog = new ProfileImagePickerDialig(this);
			pictureGetterDialog.setPictureGetterDialogListener(photoPickerController);
		}
		pictureGetterDialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)	{
		// facebookLogIn is always created in onCreate, so every result goes to it first; the
		// picker gets results only if it has been created.
		facebookLogIn.onActivityResult(requestCode, resultCode, data);
		
		if (photoPickerController != null) {
			photoPickerController.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void onPresentsClicked()
	{
		Intent intent = new Intent(this, PresentListActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
	}
	
	public void onSettingsPressed()	{
		Intent intent = new Intent(this, ProfileSettingsActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
		FlurryAgent.logEvent(FlurryConst.Self_Profile_Settings);
	}
	
	public void onNotificationsClicked()
	{
		Intent intent = new Intent(this, LikePresentNotificationsActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
		FlurryAgent.logEvent(FlurryConst.Self_Profile_Notifications);
	}

	@Override
	public void onProfileUpdated()
	{
		sendPhotos();
	}

	@Override
	public void onAvatarUpdated()
	{
		sendPhotos();
	}

	/**
	 * The uploaded photo URLs are on the local user only; they reach the server as the settings
	 * screen sends its changes, with the stored Facebook credentials.
	 */
	private void sendPhotos()
	{
		// Sends the current user to the profile controller with the account's stored Facebook
		// token and id, passing null for the last argument.
		AccountUser accountUser = AccountUser.getCreateAccountUser();
		CtrlReg.get().profileController.updateUser(CtrlReg.get().profileController.getThisUser(),
				accountUser.fbAccessToken, accountUser.fbAccessId, null);
	}

	@Override
	public void onFacebookPhotoAsk()
	{
		// Marks that the next finished Facebook login should supply the profile photo.
		this.isFacebookPhotoAsk = true;
	}

	@Override
	public void onBackPressed()
	{
		// Back closes an open karma tooltip first; only when none is open does it leave the
		// screen.
		if (toolTipControl != null && toolTipControl.isOpened())
			toolTipControl.close();
		else
			super.onBackPressed();
	}
}
