/*
 * Shows and edits the signed-in user's profile settings: name, surname, age, gender, avatar photo,
 * location and Facebook link. onCreate loads the current user from the profile controller, wires
 * each row to a picker dialog or another screen, and snapshots the loaded values in the *Saved
 * fields. The pickers only change fields held here. Nothing is sent until back is pressed, when
 * onSaveAndExit compares the snapshot with the current values and either just finishes or sends
 * one update. The Facebook login listener serves two jobs, linking the account or fetching a
 * profile photo, and the isFacebookPhotoAsk flag chooses between them. Results from launched
 * screens all arrive through onActivityResult, which passes them to the Facebook helper and the
 * photo picker before handling the location search.
 */
package social.game.socialnetwork.profile;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.conrollers.ConnectionController;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.App.helpers.FacebookLogInHelper;
import social.game.socialnetwork.App.helpers.LocationHelper;
import social.game.socialnetwork.App.helpers.UserHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.auth.StartActivity;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.profile.ui_control.PhotoPickerController;
import social.game.socialnetwork.profile.utils.AgePickerDialog;
import social.game.socialnetwork.profile.utils.ProfileImagePickerDialig;
import social.game.socialnetwork.profile.utils.SexPickerDialog;
import social.game.socialnetwork.search.SearchPlacesActivity;
import social.game.socialnetwork.util.loggers.Informer;
import social.game.socialnetwork.views.Toggle;
import social.game.socialnetwork.views.appviews.AppImageView;

public class ProfileSettingsActivity extends BaseProfileSettingsActivity implements PhotoPickerController.OnPhotoPickerControllerListener {

    /**
     * Request code for the place search screen. onActivityResult matches it to read the chosen
     * location, after the same result has already been passed to the Facebook helper and the photo
     * picker.
     */
    private static final int CODE_SEARCH_LOCATION = 9821;
    private EditText etName, etSurname;
    private TextView tvAgePrefs;
    private TextView tvSexPrefs;
    private TextView tvLocation;
    private AppImageView ivSex;
    /**
     * Gender as currently picked in the dialog. On exit it is compared with genderSaved to decide
     * whether an update must be sent.
     */
    private User.Gender gender;
    private FacebookLogInHelper facebookLogIn;
    private Toggle toggleEnterFacebook;


    private ViewGroup avatarFrame;


    private PhotoPickerController photoPickerController;
    private ProfileImagePickerDialig pictureGetterDialog;

    /**
     * User loaded once in onCreate. On exit its photo URLs are compared with the snapshot, and
     * they are restored from the snapshot when the update fails.
     */
    private User thisUser;



    private ImageView ivAddPhoto;
    private ImageView mask;

    /**
     * Values as loaded in setInfoFromThisUser. onSaveAndExit sends an update only if a current
     * value differs from one of these, and its error path puts the photo URLs back from them.
     */
    private String nameSaved, surnameSaved, profilePhotoSaved, avaPhotoSaved;
    private User.Gender genderSaved;
    private int curUserAge, curUserAgeSaved;
    /**
     * Set by onFacebookPhotoAsk when the picker dialog asks for a Facebook photo. It makes the
     * next login result fetch a photo instead of linking the account, and it is cleared on that
     * result or on cancel.
     */
    private boolean isFacebookPhotoAsk = false;

    @Override
    protected void inflateVies() {
        setContentView(R.layout.activity_profile_settings);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initViews and setInfoFromThisUser, because both read thisUser;
        // initFacebookToggle logs its avatar URL.
        thisUser = CtrlReg.get().profileController.getThisUser();
        initViews();
        setInfoFromThisUser();
        setABTitle(getResources().getString(R.string.settings));
    }

    @Override
    protected void onDestroy() {
        // Sets the picker to null after releasing it, and onActivityResult checks for null before
        // forwarding to it.
        photoPickerController.release();
        photoPickerController = null;
        super.onDestroy();
    }

    private void initViews() {
        etName = ((EditText) findViewById(R.id.etName));
        etSurname = ((EditText) findViewById(R.id.etSurname));
        tvAgePrefs = ((TextView) findViewById(R.id.tvAgePrefs));
        tvSexPrefs = ((TextView) findViewById(R.id.tvSexPrefs));
        ivSex = (AppImageView) findViewById(R.id.ivSex);
        avatarFrame = (ViewGroup) findViewById(R.id.avatarFrame);
        mask = (ImageView) findViewById(R.id.mask);
        TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
        tvVersion.setText("Version : 0.1.15" + (AppConstants.RELEASE ? " Release (Prod)" : " QA release"));
        ivAddPhoto = (ImageView) findViewById(R.id.ivAddPhoto);
        ivAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAvatarClicked();
            }
        });
        View llLocation = findViewById(R.id.llLocation);
        llLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileSettingsActivity.this, SearchPlacesActivity.class);
                // The chosen place comes back to onActivityResult under CODE_SEARCH_LOCATION.
                startActivityForResult(intent, CODE_SEARCH_LOCATION);
                ProfileSettingsActivity.this.overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
            }
        });
        tvLocation = (TextView) findViewById(R.id.tvLocation);

        UserHelper.setCityAndCountry(tvLocation, CtrlReg.get().profileController.getThisUser());


        // The dialog's choices go to photoPickerController, which reports back through this
        // activity's listener methods, onAvatarUpdated and onFacebookPhotoAsk.
        photoPickerController = new PhotoPickerController(this);
        pictureGetterDialog = new ProfileImagePickerDialig(this);
        pictureGetterDialog.initAvatarBtn();
        pictureGetterDialog.setPictureGetterDialogListener(photoPickerController);


        initTextViews(etName);
        initTextViews(etSurname);



        ViewGroup rlExitFromAccount = (ViewGroup) findViewById(R.id.rlExit);
        rlExitFromAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExitClicked();
            }
        });


         ViewGroup rlNotifications = (ViewGroup) findViewById(R.id.rlNotifications);
        rlNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNotificationClicked();
            }
        });

        ViewGroup rlAge  = (ViewGroup) findViewById(R.id.rlAge);
        rlAge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAgePickerClicked();
            }
        });

        ViewGroup rlSex  = (ViewGroup) findViewById(R.id.rlSex);
        rlSex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSexClicked();
            }
        });

        initFacebookToggle();
    }

    private void initFacebookToggle() {
        facebookLogIn = new FacebookLogInHelper();
        facebookLogIn.initLoginManager(false,new FacebookLogInHelper.OnFinishedListener() {
            @Override
            public void onFinished(final String fbUserId, final String fbAccessToken, User user, final String profilePhoto) {
                // A finished login is handled in one of two ways, depending on isFacebookPhotoAsk.
                final User thisUser = CtrlReg.get().profileController.getThisUser();
                // Captured before any change so that onError can restore the old photo URL.
                final String savedProfilePhoto = thisUser.profilePhotoUrl;
                // Photo request: the Facebook profile photo is stored locally as the user's
                // profile photo and handed to the image editor. No server update is made on this
                // path.
                if(isFacebookPhotoAsk){
                    isFacebookPhotoAsk = false;
                    thisUser.profilePhotoUrl = profilePhoto;
                    thisUser.saveSafe();
                    photoPickerController.openImageEditorActivityForFB(profilePhoto);
                }else {
                    // Link request: the Facebook id and token are sent to the server. Only on
                    // success are the credentials stored locally and the toggle shown as on.
                    CtrlReg.get().profileController.updateUser(thisUser, fbAccessToken, fbUserId,
                            new BaseController.OnCompletionListener() {
                                @Override
                                public void onComplete(String result) {
                                    Log.d("KeyHash", "User updated Successfully with fbUserId " + fbUserId);
                                    AccountUser.getCreateAccountUser().saveFacebookCredentials(fbUserId, fbAccessToken);
                                    toggleEnterFacebook.justSetToggleSelected(true);
                                    hideProgress();
                                }
                                @Override
                                public void onError(String error) {
                                    Informer.informError(ProfileSettingsActivity.this, R.string.no_intenet_connection_line);
                                    toggleEnterFacebook.justSetToggleSelected(false);
                                    User thisUser = CtrlReg.get().profileController.getThisUser();
                                    // Restores the photo URL captured before the login.
                                    thisUser.profilePhotoUrl = savedProfilePhoto;
                                    thisUser.saveSafe();
                                    hideProgress();

                                }
                            });

                }
            }
            @Override
            public void onCancel() {
                isFacebookPhotoAsk = false;
                hideProgress();
            }
            @Override
            public void onStarted() {
                showProgress(false);
            }
        });

        Log.d("KeyHash","thisUser.avatarPhotoUrl:"+thisUser.avatarPhotoUrl);


        toggleEnterFacebook = (Toggle) findViewById(R.id.toggleEnterFacebook);
        // The starting toggle state follows the SDK's login state, not the credentials stored in
        // AccountUser.
        if(FacebookLogInHelper.isLoggedIn()){
            toggleEnterFacebook.justSetToggleSelected(true);
        }else {
            toggleEnterFacebook.justSetToggleSelected(false);
        }

        toggleEnterFacebook.setOnToggleClickListener(new Toggle.OnToggleClickListener() {
            @Override
            public void onToggle(boolean isSelected) {
                Log.d("KeyHash","onToggle : isSelected:"+isSelected);
                // isSelected is the state the user asked for. Turning off logs out of the SDK and
                // then clears the server link by sending a null token and id. If that call fails,
                // the toggle goes back to on.
                if(!isSelected){
                    showProgress(false);
                    LoginManager.getInstance().logOut();
                    CtrlReg.get().profileController.updateUser(thisUser, null, null,
                            new BaseController.OnCompletionListener() {
                                @Override
                                public void onComplete(String result) {
                                    Log.d("KeyHash", "User updated Successfully with null null params");
                                    AccountUser.getCreateAccountUser().saveFacebookCredentials(null,null);
                                    toggleEnterFacebook.justSetToggleSelected(false);
                                    hideProgress();
                                }
                                @Override
                                public void onError(String error) {
                                    toggleEnterFacebook.justSetToggleSelected(true);
                                    Informer.informError(ProfileSettingsActivity.this, R.string.no_intenet_connection_line);
                                    hideProgress();
                                }
                            });
                }else{
                    // Turning on keeps the toggle off until the login finishes. The onFinished
                    // link path turns it on only after the server accepts the credentials.
                    toggleEnterFacebook.justSetToggleSelected(false);
                    LoginManager.getInstance().logInWithPublishPermissions(ProfileSettingsActivity.this, FacebookLogInHelper.getFBPermissions());
                }
            }
        });

    }


    private void onAvatarClicked() {
        pictureGetterDialog.show();
    }



    private void setInfoFromThisUser() {

        // curUserAge follows the age picker, while curUserAgeSaved keeps the loaded age for the
        // comparison on exit.
        curUserAge = thisUser.getAge();
        gender = thisUser.gender;

        curUserAgeSaved = thisUser.getAge();
        // valueOf(name()) yields the same enum constant. The snapshot is compared with equals on
        // exit.
        genderSaved = User.Gender.valueOf(thisUser.gender.name());

        updateAge();
        updateGender();

        AvatarLoader.display(ivAddPhoto,thisUser);

        nameSaved = thisUser.firstName;
        surnameSaved = thisUser.secondName;
        profilePhotoSaved = thisUser.profilePhotoUrl;
        avaPhotoSaved = thisUser.avatarPhotoUrl;



        updateName(thisUser.firstName);
        updateSurname(thisUser.secondName);

    }



    private void updateGender() {
        Drawable drawable;
        // Any gender other than MALE shows the woman icon and text.
        if(gender == User.Gender.MALE){
            drawable = getResources().getDrawable(R.drawable.ic_man_icon);
            tvSexPrefs.setText(getString(R.string.man));
        }else {
            drawable = getResources().getDrawable(R.drawable.ic_woman_icon);
            tvSexPrefs.setText(getString(R.string.woman));
        }
        ivSex.setStateDrawable(ColorManager.iconGray, drawable, null);
    }

    private void updateName(String name) {
        etName.setText(name);
    }

    private void updateSurname(String surname) {
        etSurname.setText(surname);
    }

    private void updateAge() {
        // For example, an age of 25 shows "25 " followed by the localized years string.
        tvAgePrefs.setText(curUserAge + " " + getString(R.string.years));
    }



    private void initTextViews(EditText editText){
        editText.setGravity(Gravity.CENTER);
    }



    private void onNotificationClicked() {
        Intent intent = new Intent(this, NotificationSettinfsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_transition_right_to_left, R.anim.activity_transition_left_to_right);
    }

    private void onSexClicked() {
        SexPickerDialog dialog = new SexPickerDialog(this, new SexPickerDialog.SexPickListener() {
            @Override
            public void onSexReseived(User.Gender sex) {
                gender = sex;
                updateGender();
            }
        }, gender);
        dialog.show();
    }

    private void onExitClicked() {
        AccountUser accountUser = AccountUser.getCreateAccountUser();
        // Without stored Facebook credentials, exit goes through ExitActivity. With them,
        // StartAuthConnAsync runs first, and then the app restarts at StartActivity with
        // FLAG_CLEAR_DB set.
        if(accountUser.fbAccessId == null && accountUser.fbAccessToken == null) {
            Intent intent = new Intent(ProfileSettingsActivity.this, ExitActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
        }else {
            showProgress(false);
            new ConnectionController.StartAuthConnAsync(new ConnectionController.OnFinished() {
                @Override
                public void onFinished() {
                    hideProgress();
                    Intent intent = new Intent(ProfileSettingsActivity.this, StartActivity.class);
                    intent.putExtra("FLAG_CLEAR_DB", true);
                    // NEW_TASK with CLEAR_TASK removes every activity in the task, so back cannot
                    // return to this screen. finish() also closes it explicitly.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.tab_activity_transition_in, R.anim.tab_activity_transition_out);
                    finish();

                }
            }).execute();
        }
    }

    private void onAgePickerClicked() {
        AgePickerDialog dialog = new AgePickerDialog(this, curUserAge, new AgePickerDialog.AgePickListener() {
            @Override
            public void onAgeReseived(String age) {
                Log.d("ANT", "age " + age);
                // The dialog delivers the age as a string, which is parsed to an int here.
                curUserAge = Integer.parseInt(age);
                updateAge();
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // super is not called. onSaveAndExit finishes the activity itself, either at once or after
        // the server replies.
        onSaveAndExit();
    }


    private void onSaveAndExit() {


        // An emptied name field is reset to the loaded name, so a blank name is replaced before
        // the comparison and before sending.
        if(etName.getText() == null || etName.getText().toString().equalsIgnoreCase("")){
            etName.setText(nameSaved);
        }

        // A null loaded surname is treated as "" so the equals check below can run. An empty
        // surname field then counts as unchanged.
        if(surnameSaved == null){
            surnameSaved = "";
        }

        // All six checks must match for a plain exit, and photo URLs are compared ignoring case.
        // For example, changing only the age from 25 to 26 makes curUserAgeSaved != curUserAge, so
        // the update is sent.
        if (profilePhotoSaved.equalsIgnoreCase(thisUser.profilePhotoUrl) &&
                avaPhotoSaved.equalsIgnoreCase(thisUser.avatarPhotoUrl) &&
                nameSaved.equals(etName.getText().toString()) &&
                surnameSaved.equals(etSurname.getText().toString()) &&
                curUserAgeSaved == curUserAge && genderSaved.equals(gender)) {

            finish();
            overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);

        } else {

            AccountUser accountUser = AccountUser.getCreateAccountUser();
            // One update carries all current values plus the stored Facebook token and id. The
            // returned task id is passed to showProgress.
            int taskId  = CtrlReg.get().profileController.updateUser(curUserAge, gender, etName.getText().toString(), etSurname.getText().toString(),
                    thisUser.avatarPhotoUrl,thisUser.profilePhotoUrl,accountUser.fbAccessToken,accountUser.fbAccessId,
                    new BaseController.OnCompletionListener() {
                        @Override
                        public void onComplete(String result) {
                            Log.d("KeyHash", "User updated Successfully");
                            // On success, the local profile values are set to what was sent, and
                            // then the screen closes.
                            CtrlReg.get().profileController.setNames(etName.getText().toString(), etSurname.getText().toString());
                            CtrlReg.get().profileController.setAge(curUserAge);
                            CtrlReg.get().profileController.setGender(gender);
                            finish();
                            overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
                        }
                        @Override
                        public void onError(String error) {
                            // On failure, the photo URLs revert to the snapshot and are saved
                            // locally. The name, age and gender edits are not applied locally, and
                            // the screen still closes.
                            Informer.informError(ProfileSettingsActivity.this, R.string.no_intenet_connection_line);

                            thisUser.profilePhotoUrl = profilePhotoSaved;
                            thisUser.avatarPhotoUrl = avaPhotoSaved;
                            thisUser.saveSafe();
                            hideProgress();
                            finish();
                            overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
                        }
                    });
            // Progress is shown after the update call returns its task id.
            showProgress(true, taskId);
        }
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook helper first, which drives the login listener above.
        // It then goes to the photo picker if that has not been released, and finally is checked
        // against the location code.
        facebookLogIn.onActivityResult(requestCode, resultCode, data);
        if(photoPickerController != null) {
            photoPickerController.onActivityResult(requestCode, resultCode, data);
        }
        switch (requestCode){
            case CODE_SEARCH_LOCATION:
                if(resultCode == RESULT_OK){
                    // Coordinates default to 0.0 when the extras are absent. The place name is
                    // shown, and the coordinates are passed to LocationHelper.
                    double latitude = data.getDoubleExtra("LOCATION_LAT",0.0);
                    double longtitude = data.getDoubleExtra("LOCATION_LON",0.0);
                    String locationName = data.getStringExtra("LOCATION_NAME");
                    tvLocation.setText(locationName);
                    LocationHelper.updateLocation(latitude,longtitude);
                }
                break;
        }
    }



    @Override
    public void onProfileUpdated() {

    }

    @Override
    public void onAvatarUpdated() {
        // Reloads the avatar image from thisUser after the picker changes the photo.
        AvatarLoader.display(ivAddPhoto,thisUser);
    }

    @Override
    public void onFacebookPhotoAsk() {
        // Marks the next Facebook login result to be used as a photo rather than as an account
        // link.
        isFacebookPhotoAsk = true;
    }
}
