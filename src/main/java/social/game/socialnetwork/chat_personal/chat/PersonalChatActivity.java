/*
 * Hosts the personal chat fragment, stores it in the inherited chatFragment field, and handles
 * that fragment's callbacks. Pressing the profile opens the opponent's profile screen, and going
 * back finishes the activity with a left-slide transition.
 */
package social.game.socialnetwork.chat_personal.chat;

import android.content.Intent;
import android.os.Bundle;

import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_implementation.BaseChatActivity;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.profile.OtherUserProfileActivity;

public class PersonalChatActivity extends BaseChatActivity implements PersonalChatFragment.OnPersonalChatFragmentListener {

    /**
     * Intent extras read by PersonalChatFragment to find the opponent and the conversation.
     */
    public static final String USER_ID = "User id";
    public static final String CONVERSATION_ID = "CONVERSATION_ID";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_chat);
        chatFragment = (PersonalChatFragment) getFragmentManager().findFragmentById(R.id.chatFragment);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        chatFragment = null;
    }

    @Override
    public void onLockDrawer(boolean locked) {
        // do nothing
    }

    @Override
    public void onProfilePressed(User opponentUser) {
        Intent intent = new Intent(this, OtherUserProfileActivity.class);
        // The profile screen receives the opponent's userId under the "USER" extra.
        intent.putExtra("PATH", "PATH_FROM_CHAT");
        intent.putExtra("USER", opponentUser.userId);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
    }

    @Override
    public void goBack() {
        finish();
        overridePendingTransition(R.anim.activity_transition_enter_left_anim, R.anim.activity_transition_exit_left_anim);
    }
}
