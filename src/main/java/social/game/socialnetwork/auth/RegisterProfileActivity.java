/*
 * Second registration step: it collects gender, age and location. It preselects the current user's
 * gender (MALE when unset or NONE) and age (baseline 22 when unset), and shows city and country,
 * refreshing them once LocationHelper reports a geo name. Done saves the profile locally, then
 * registers through authController with the photo paths and Facebook credentials that
 * RegisterActivity put in the intent. Success opens GameCreatingActivity in a new cleared task. An
 * error shows the no-internet panel, whose retry button repeats Done.
 */
package social.game.socialnetwork.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.helpers.LocationHelper;
import social.game.socialnetwork.App.helpers.UserHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.auth.ui_control.SexButtonsSlider;
import social.game.socialnetwork.auth.ui_control.age.AgePickerControll;
import social.game.socialnetwork.game.GameCreatingActivity;
import social.game.socialnetwork.model.user.User;

public class RegisterProfileActivity extends BaseAuthActionBarActivity implements LocationHelper.OnLocationSent {
    /**
     * Extra keys that RegisterActivity uses for the avatar and profile photo paths.
     */
    public static final String AVATAR = "avatar";
    public static final String PROFILE = "profile";

    private SexButtonsSlider sexButtonsSlider;
    private TextView tvLocation;
    private AgePickerControll agePickerControll;
    private TextView tvDone;
    private User thisUser;
    private ViewGroup llLocation;
    private ViewGroup contentContainer;
    private ViewGroup recycleContainer;
    private ViewGroup noInternetConnectionContainer;
    /**
     * Age the picker starts from, used by flurryStat to tell whether the user changed it.
     */
    private int defAge = 0;

    @Override
    protected void inflateVies() {
        setContentView(R.layout.activity_register_profile);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        thisUser = CtrlReg.get().profileController.getThisUser();


        User.Gender selectedGender = User.Gender.MALE;

        if(thisUser.gender != null && thisUser.gender != User.Gender.NONE)
            selectedGender = thisUser.gender;

        sexButtonsSlider = new SexButtonsSlider(
                UIHelper.getW(),
                (ViewGroup) findViewById(R.id.llSexButtonsContainer),
                (ViewGroup) findViewById(R.id.llMan),
                (ViewGroup) findViewById(R.id.llWoman),
                selectedGender,
                false
        );

        agePickerControll = new AgePickerControll((RecyclerView) findViewById(R.id.lvAge),
                UIHelper.getW());
        
        // 22 is only the baseline for the edited-age statistic. The picker is moved only when the
        // stored age is nonzero; for example, age 30 sets the picker and defAge to 30.
        defAge = 22;
        if(thisUser.age != 0) {
            agePickerControll.setAge(thisUser.getAge());
            defAge = thisUser.getAge();
        }

        tvLocation = (TextView) findViewById(R.id.tvLocation);
        UserHelper.setCityAndCountry(tvLocation, thisUser);
        // The listener is removed again in onGeoNameReceived or onDestroy, whichever comes first.
        LocationHelper.setOnLocationSent(this);

        llLocation = (ViewGroup) findViewById(R.id.llLocation);
        llLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the location row asks LocationHelper to turn GPS on; the label updates
                // later through onGeoNameReceived.
                LocationHelper.turnGPSOn(RegisterProfileActivity.this);
            }
        });

        tvDone = (TextView) findViewById(R.id.tvDone);
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneButtonPressed();
            }
        });

        contentContainer = (ViewGroup) findViewById(R.id.contentContainer);
        recycleContainer = (ViewGroup) findViewById(R.id.recycleContainer);

        noInternetConnectionContainer = (ViewGroup) findViewById(R.id.noInternetConnectionContainer);
        TextView tvTryAgain = (TextView) findViewById(R.id.tvTryAgain);
        tvTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTryConnectionAgain();
            }
        });

        FlurryAgent.logEvent(FlurryConst.OPEN_REGISTER_PROFILE_ACTIVITY);
    }

    @Override
    protected void onDestroy() {
        LocationHelper.removeOnLocationSent(this);
        super.onDestroy();
    }

    /**
     * Switches between the error panel and the form with its Done button; exactly one of them is
     * visible.
     */
    private void showNoInternetLayout(boolean show) {
        if(show) {
            noInternetConnectionContainer.setVisibility(View.VISIBLE);

            contentContainer.setVisibility(View.GONE);
            recycleContainer.setVisibility(View.GONE);
            tvDone.setVisibility(View.GONE);
        } else {
            noInternetConnectionContainer.setVisibility(View.GONE);

            contentContainer.setVisibility(View.VISIBLE);
            recycleContainer.setVisibility(View.VISIBLE);
            tvDone.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBackPressed() {
        // Back from the error panel returns to the form instead of leaving the screen.
        if(noInternetConnectionContainer.getVisibility() == View.VISIBLE) {
            showNoInternetLayout(false);
            return;
        }
        finish();
        overridePendingTransition(R.anim.tab_activity_transition_in, R.anim.tab_activity_transition_out);
    }

    /**
     * Retry restores the form and resubmits with the values still in the controls.
     */
    private void onTryConnectionAgain() {
        showNoInternetLayout(false);
        onDoneButtonPressed();
    }

    public void onDoneButtonPressed() {

        // Reads the user again so the first name saved by RegisterActivity is used.
        User thisUser = CtrlReg.get().profileController.getThisUser();
        String name = thisUser.firstName;
        String lastName = thisUser.secondName;

        String avatarPath = getIntent().getStringExtra(AVATAR);
        String profilePath = getIntent().getStringExtra(PROFILE);

        // A null or empty first name is sent as "NoName".
        if(name == null || name.equalsIgnoreCase(""))
            name = "NoName";
        String fbUserId = getIntent().getStringExtra("fbUserId");
        String fbAccessToken = getIntent().getStringExtra("fbAccessToken");
        CtrlReg
                .get()
                .profileController
                .saveAllLocally(
                        sexButtonsSlider.getSelectedItem(),
                        name,
                        lastName,
                        Integer.parseInt(agePickerControll.getAge())
                );

        // The progress indicator is hidden only in onError; on success the screen is replaced by
        // the new task.
        showProgress(false);
        CtrlReg
                .get()
                .authController
                .onRegister(
                        CtrlReg.get().profileController.getThisUser(),
                        fbAccessToken,
                        fbUserId,
                        avatarPath,
                        profilePath,
                        new BaseController.OnCompletionListener() {
                            @Override
                            public void onComplete(String response) {
                                Intent intent = new Intent(RegisterProfileActivity.this, GameCreatingActivity.class);
                                // Clearing the task removes the registration screens, so back
                                // cannot return to them.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }

                            @Override
                            public void onError(final String error) {
                                hideProgress();
                                Log.d("App_ERROR", "Register error : " + error);
                                showNoInternetLayout(true);
                            }
                        }
        );

        // Statistics are sent as soon as the request starts, before its outcome is known.
        flurryStat();
    }

    /**
     * GENDER_EDITED is always "true". AGE_EDITED is "false" only when the picker text equals
     * defAge; for example, defAge 22 with picker "22" gives "false", and with "25" gives "true".
     */
    private void flurryStat() {
        Map<String, String> regParams = new HashMap<>();

        //gender stat
        regParams.put(FlurryConst.GENDER_EDITED, "true");

        //age stat
        boolean ageEdited = true;
        if(("" + defAge).equalsIgnoreCase(agePickerControll.getAge()))
            ageEdited = false;
        regParams.put(FlurryConst.AGE_EDITED, "" + ageEdited);

        FlurryAgent.logEvent(FlurryConst.REG_COMPLETE, regParams);
    }

    @Override
    public void onLocationSend() {

    }

    @Override
    public void onGeoNameReceived() {
        // Refreshes the label, then unregisters, so only the first reported geo name is applied.
        UserHelper.setCityAndCountry(tvLocation, thisUser);
        LocationHelper.removeOnLocationSent(this);
    }
}
