/*
 * Shows the entry screen, which offers registration or Facebook login. The Facebook login runs
 * through FacebookLogInHelper, and its result is forwarded from onActivityResult. The resulting
 * token is checked with the auth controller, which answers with a user-exists or user-not-exists
 * string. That answer decides between opening the game screen and opening registration with the
 * Facebook IDs. A progress indicator appears when login starts and is hidden on cancel, on error
 * or on the registration route.
 */
package social.game.socialnetwork.auth;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.flurry.android.FlurryAgent;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.helpers.FacebookLogInHelper;
import social.game.socialnetwork.App.helpers.LocationHelper;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.game.GameCreatingActivity;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.util.loggers.Informer;

public class StartActivity extends BaseActivity {

    /**
     * Created in initFacebookButton during onCreate, so it is set before any activity result
     * arrives; onActivityResult depends on that.
     */
    private FacebookLogInHelper facebookLogIn;
    /**
     * Intent extra key; when it is true on the launching intent, onCreate wipes the local database
     * before showing the screen.
     */
    public static final String FLAG_CLEAR_DB="FLAG_CLEAR_DB";
    public static  final String TAG= StartActivity.class.getSimpleName();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to false, so a plain launch keeps the existing data.
        boolean clearDB = getIntent().getBooleanExtra(FLAG_CLEAR_DB,false);

        if (clearDB) {

            App.clearDB();
            // LocationHelper is initialised again right after the database is cleared.
            LocationHelper.init(App.getContext());
        }

        setContentView(R.layout.activity_start_simple);

        // Called only for its side effect; the returned account object is discarded.
        AccountUser.getCreateAccountUser();

        TextView tvRegister = (TextView) findViewById(R.id.tvRegister);
        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegisterClicked();
                FlurryAgent.logEvent(FlurryConst.CLICK_REGISTER);
            }
        });

        FlurryAgent.logEvent(FlurryConst.OPEN_START_SCREEN);

        initFacebookButton();

    }

    private void initFacebookButton() {
        TextView loginButton = (TextView) findViewById(R.id.tvEnterViaFacebook);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Starts the Facebook login flow with publish permissions; the outcome comes back
                // through onActivityResult to the listener registered below.
                LoginManager.getInstance().logInWithPublishPermissions(StartActivity.this, FacebookLogInHelper.getFBPermissions());
                FlurryAgent.logEvent(FlurryConst.CLICK_FB_LOGIN);
            }
        });


        facebookLogIn = new FacebookLogInHelper();
        // onStarted and onCancel only toggle the progress indicator, while onFinished passes the
        // Facebook token on to the server check.
        facebookLogIn.initLoginManager(true, new FacebookLogInHelper.OnFinishedListener() {
            @Override
            public void onFinished(final String fbUserId, final String fbAccessToken, final User thisUser, String profileUrl) {

                CtrlReg.get().authController.loginWithFacebookToken(fbAccessToken, new BaseController.OnCompletionListener() {

                    @Override
                    public void onComplete(String str) {
                        // These literals match AuthController.USER_EXISTS and USER_NOT_EXISTS; any
                        // other string falls to default, which does nothing and leaves the
                        // progress indicator as it is.
                        switch (str) {

                            case "USER_EXISTS":

                                Log.d("FB", "USER_EXISTS ");

                                Intent intent = new Intent(StartActivity.this, GameCreatingActivity.class);
                                // NEW_TASK combined with CLEAR_TASK empties the back stack, so
                                // back from the game screen cannot return here.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();

                                break;
                            case "USER_NOT_EXISTS":

                                Log.d("FB", "USER_NOT_EXISTS ");

                                // The user built from the Facebook data is stored locally and made
                                // the current user before the registration screen opens.
                                thisUser.saveSafe();
                                CtrlReg.get().profileController.setThisUser(thisUser);

                                Intent activityIntent = new Intent(StartActivity.this, RegisterActivity.class);
                                // The Facebook IDs travel as extras under these keys; the plain
                                // register button opens RegisterActivity without them.
                                activityIntent.putExtra("fbUserId", fbUserId);
                                activityIntent.putExtra("fbAccessToken", fbAccessToken);

                                startActivity(activityIntent);
                                overridePendingTransition(R.anim.tab_activity_transition_in,
                                        R.anim.tab_activity_transition_out);

                                hideProgress();

                                break;
                            default:

                                break;
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // Hides the progress indicator shown in onStarted before reporting the
                        // server's message.
                        hideProgress();
                        Informer.informError(StartActivity.this, "Error : "+ error);
                        Log.e(TAG, "ERROR when loginWithFacebookToken error::" +error);
                    }
                });
            }

            @Override
            public void onCancel() {
                hideProgress();
            }

            @Override
            public void onStarted() {
                showProgress(false);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the Facebook helper so its login flow can finish and call the
        // listener.
        facebookLogIn.onActivityResult(requestCode, resultCode, data);
    }


    public void onRegisterClicked() {



        Intent intent = new Intent(StartActivity.this, RegisterActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.tab_activity_transition_in,
                R.anim.tab_activity_transition_out);
    }


    @Override
    public void onBackPressed() {
        // Ends this activity directly instead of running the default back handling.
        finish();
    }
}
