/*
 * Fills text views with a user's name, age and location, and runs the like toggle for a user.
 * Every name and location setter treats null and empty strings alike and falls back in a fixed
 * order to a placeholder text. likeUser sends the request through the profile controller from
 * CtrlReg. On success it updates the user object, saves it and refreshes the given views.
 */
package social.game.socialnetwork.App.helpers;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.profile.control.ProfileController;

public class UserHelper {

    /**
     * The second name, after the first name if any, is shown whenever the second name is
     * non-empty. Otherwise the first name is shown, or a fixed text.
     */
    public static void setName(TextView tv, User user) {
        if (user.secondName != null && !user.secondName.equalsIgnoreCase(""))
            tv.setText((user.firstName != null && !user.firstName.equalsIgnoreCase("") ? user.firstName + " " : "") + user.secondName);
        else if (user.firstName != null && !user.firstName.equalsIgnoreCase(""))
            tv.setText(user.firstName);
        else tv.setText("No name user");
    }

    /**
     * Prefers the first name, the reverse of the one-view setName, which leads with the second
     * name.
     */
    public static void setOnlyName(TextView tv, User user) {
        if (user.firstName != null && !user.firstName.equalsIgnoreCase(""))
            tv.setText(user.firstName);
        else if (user.secondName != null && !user.secondName.equalsIgnoreCase(""))
            tv.setText(user.secondName);
        else tv.setText("No name user");
    }


    public static void setName(TextView tvName, TextView tvSurname, User user) {
        // The second view always shows a name plus the age. The first view shows the first name
        // only when both names exist, giving a layout like "first" over "second, age"; otherwise
        // it is hidden.
        tvSurname.setVisibility(View.VISIBLE);


        if (user.secondName != null && !user.secondName.equalsIgnoreCase("")) {
            if (user.firstName != null && !user.firstName.equalsIgnoreCase("")) {
                tvName.setVisibility(View.VISIBLE);
                tvName.setText(user.firstName);
                tvSurname.setText(user.secondName + ", " + user.getAge());
            } else {
                tvName.setVisibility(View.GONE);
                tvSurname.setText(user.secondName + ", " + user.getAge());
            }
        } else if (user.firstName != null && !user.firstName.equalsIgnoreCase("")) {
            tvName.setVisibility(View.GONE);
            tvSurname.setText(user.firstName + ", " + user.getAge());
        } else {
            tvName.setVisibility(View.GONE);
            tvSurname.setText("No name user" + ", " + user.getAge());
        }
    }


    public static void setNameAndAge(TextView tv, User user) {
        // Builds on the one-view setName, so the age follows the full name or the fallback text.
        setName(tv, user);

        tv.setText(tv.getText() + ", " + user.getAge());
    }


    public static void setCity(TextView tv, User user) {
        boolean cityNotExist = user.city == null || user.city.equalsIgnoreCase("");
        boolean countryNotExist = user.country == null || user.country.equalsIgnoreCase("");


        // City wins over country, and the short no-location string appears only when both are
        // missing.
        if (!cityNotExist) tv.setText(user.city);
        else if (countryNotExist) tv.setText(App.getContext().getString(R.string.no_location_short));
        else if (!countryNotExist) tv.setText(user.country);

    }

    public static void setCityAndCountry(TextView tv, User user) {
        boolean cityNotExist = user.city == null || user.city.equalsIgnoreCase("");
        boolean countryNotExist = user.country == null || user.country.equalsIgnoreCase("");


        // When both parts exist they are joined with a comma, a single part is shown alone, and
        // none gives the long no-location string.
        if (cityNotExist && countryNotExist) tv.setText(App.getContext().getString(R.string.no_location));
        else if (!cityNotExist && !countryNotExist) tv.setText(user.city + ", " + user.country);
        else if (!cityNotExist) tv.setText(user.city);
        else tv.setText(user.country);

    }

    public static void likeUser(final User curUser, final TextView tvLikes, final View ivLikes, @Nullable final OnLikeErrorCallback callback) {
        // The controller toggles the like. isDislike tells which way it went, so isLiked becomes
        // its negation and likeCount takes the returned count.
        CtrlReg.get().profileController.likeDislikeUser(curUser.userId, new ProfileController.OnLikeDislike() {
            @Override
            public void onSuccess(int likeCount, boolean isDislike) {
                curUser.isLiked = !isDislike;
                curUser.likeCount = likeCount;
                curUser.saveSafe();

                // tvLikes may be null and is then skipped. ivLikes is not checked and must be
                // given; its selected state mirrors isLiked.
                if (tvLikes != null) {
                    tvLikes.setText("" + likeCount);
                }
                ivLikes.setSelected(curUser.isLiked);
            }

            @Override
            public void onError() {
                // On failure the user object and views stay unchanged, and only the optional
                // callback is told.
                if (callback != null)
                    callback.onLikeError();
            }
        });
    }

    public interface OnLikeErrorCallback {
        void onLikeError();
    }


}
