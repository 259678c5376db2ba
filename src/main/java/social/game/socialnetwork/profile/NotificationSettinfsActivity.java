/*
 * Shows notification preference switches and saves each change as soon as it is toggled. The
 * game-invite, message and present switches read and write flags on the account user object and
 * persist it with saveSafe. The likes switch is read from and written to PushSettingsHelper
 * instead. Initial states are applied to every switch before any listener is attached.
 */
package social.game.socialnetwork.profile;

import android.os.Bundle;
import android.view.View;

import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.App.push.PushSettingsHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.views.Toggle;

public class NotificationSettinfsActivity extends BaseProfileSettingsActivity {
    private Toggle toggleInviteGame, Messages, Likes,  Presents;

    /**
     * Supplies this screen's layout through the base settings activity's inflate hook.
     */
    @Override
    protected void inflateVies() {
        setContentView(R.layout.activity_notification_settinfs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getABLayout().setBackgroundColor(ColorManager.whiteHack);
        getBackIcon().setVisibility(View.VISIBLE);
        getBackIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        toggleInviteGame=(Toggle)findViewById(R.id.toggleInviteGame);
        Messages=(Toggle)findViewById(R.id.Messages);
        Likes=(Toggle)findViewById(R.id.Likes);
        Presents=(Toggle)findViewById(R.id.Presents);

        // Only the likes switch stays visible; the other three are hidden but are still
        // initialised and wired below.
        toggleInviteGame.setVisibility(View.GONE);
        Messages.setVisibility(View.GONE);
        Presents.setVisibility(View.GONE);

        // One account user instance is captured here, so all three flag listeners modify and save
        // the same object.
        final AccountUser thisUser = AccountUser.getCreateAccountUser();
        toggleInviteGame.justSetToggleSelected(thisUser.inviteGameFlag);
        Messages.justSetToggleSelected(thisUser.messagesFlag);
        Likes.justSetToggleSelected(PushSettingsHelper.getLike());
        Presents.justSetToggleSelected(thisUser.presentsFlag);



        toggleInviteGame.setOnToggleClickListener(new Toggle.OnToggleClickListener() {
            @Override
            public void onToggle(boolean isChecked) {
                thisUser.inviteGameFlag =isChecked;

                thisUser.saveSafe();

            }
        });
        Messages.setOnToggleClickListener(new Toggle.OnToggleClickListener() {
            @Override
            public void onToggle(boolean isChecked) {
                thisUser.messagesFlag =isChecked;

                thisUser.saveSafe();

            }
        });
        Likes.setOnToggleClickListener(new Toggle.OnToggleClickListener() {
            @Override
            public void onToggle(boolean isChecked) {
               // The likes preference is stored through the helper rather than on the account
               // user, which matches where its initial state was read.
               PushSettingsHelper.saveLike(isChecked);

            }
        });
        Presents.setOnToggleClickListener(new Toggle.OnToggleClickListener() {
            @Override
            public void onToggle(boolean isChecked) {
                thisUser.presentsFlag =isChecked;

                thisUser.saveSafe();

            }
        });


    }



    @Override
    public void onBackPressed() {
        finish();
        // Plays the left-slide transition after finishing instead of the default animation.
        overridePendingTransition(R.anim.activity_transition_enter_left_anim, R.anim.activity_transition_exit_left_anim);
    }


}
