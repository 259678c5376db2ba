package social.game.socialnetwork.profile;

import android.os.Bundle;
import android.view.View;

import social.game.socialnetwork.R;
import social.game.socialnetwork.auth.BaseAuthActionBarActivity;

/**
 * Base for the profile and settings screens. It is the auth screens' action bar (abContainer,
 * tvABTitle, ivBack, all in block_profile_settings_bar) with the bar itself exposed, so a screen can
 * colour it. The back icon starts hidden there; a screen that wants it makes it visible through
 * getBackIcon(). Subclasses set their layout in inflateVies.
 */
public abstract class BaseProfileSettingsActivity extends BaseAuthActionBarActivity {

    private View abLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        abLayout = findViewById(R.id.abContainer);
        // Default title; subclasses can replace it after super.onCreate returns.
        setABTitle(getResources().getString(R.string.settings));
    }

    public View getABLayout() {
        return abLayout;
    }
}
