package social.game.socialnetwork.profile;

import android.app.Activity;
import android.util.Base64;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.proto_model.AllProtosRefList;

/** Steps the own-profile tests share: the profile tab and its settings opened, a user as others see it. */
public final class ProfileSteps {

    private ProfileSteps() {
    }

    /** Taps the profile tab of a tab screen and returns the profile screen. */
    public static ProfileActivity openProfile(Activity tabScreen) throws Exception {
        tabScreen.findViewById(R.id.vProfileButton).performClick();
        return (ProfileActivity) AppHost.follow(tabScreen, 10000, ProfileActivity.class);
    }

    /** Taps the settings icon of the profile screen and returns the settings screen. */
    public static ProfileSettingsActivity openSettings(ProfileActivity profile) throws Exception {
        profile.findViewById(R.id.ivProfileSettingsIcon).performClick();
        return (ProfileSettingsActivity) AppHost.follow(profile, 10000, ProfileSettingsActivity.class);
    }

    /** The user as another person's app gets it (GetGameUserById). */
    static AllProtosRefList.GameUserDto seenBy(Player other, String userId) throws Exception {
        return AllProtosRefList.GameUserDto.parseFrom(Base64.decode(other.call("UserProfile", "GetGameUserById", userId, "en"), Base64.DEFAULT));
    }
}
