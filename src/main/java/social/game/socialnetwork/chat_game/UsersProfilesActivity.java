/*
 * Shows the chat game's profile pages for viewing only, hiding the choose button and pinning the
 * presents-and-like layout to the bottom.
 */
package social.game.socialnetwork.chat_game;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import social.game.socialnetwork.R;

public class UsersProfilesActivity extends BaseUserProfileActivity {
    @Override
    protected void initViews() {
        setContentView(R.layout.activity_users_profiles);
    }

    /**
     * hides the choose text and moves the layout under it to the bottom
     */
    @Override
    protected void initAdapterViews(View parent) {
        TextView tvChoose = (TextView) parent.findViewById(R.id.tvChoose);
        tvChoose.setVisibility(View.GONE);
        View image = parent.findViewById(R.id.presentsAndLikeLayout);
        RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
        // Passing 0 removes the ABOVE rule tied to the now hidden choose button, so the bottom
        // alignment alone places the layout.
        imageLayoutParams.addRule(RelativeLayout.ABOVE, 0);
        imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
