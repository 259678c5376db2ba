/*
 * Holds the app's palette as static int fields filled from color resources for the active theme.
 * init stores the context and picks a resource set. The ORIGINAL theme reads the base names and
 * any other theme reads the v3_ variants, while white, whiteHack, chatColor, karma40 and
 * lineAddEffect use the same resources in both. init has to run before the fields are read, since
 * they stay 0 until then, and before getColorDrawable, which needs the stored context.
 */
package social.game.socialnetwork.App.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import social.game.socialnetwork.App.ThemeController;
import social.game.socialnetwork.R;

public class ColorManager {

    /**
     * Plain mutable statics that callers read directly; a later init with another theme overwrites
     * them in place, and views that were already colored keep the old values.
     */
    public static int white, headerTitle, gradient, chatColor, roseLine, line1, PlayMyGame, line2, nextButton, colorDraw,
            errorClick, onlineClick, chatBgClick, karma40, lineAddEffect, violetClick, violetInput, violetGameLine,
            violetLine, error, helpText, notification, online, myMessage, chatText, inactive, chatBg, iconGray, rose, violet, whiteHack;

    /**
     * Set by init and used by every resource lookup in this class.
     */
    private static Context context;

    private ColorManager() {
    }

    public static void init(ThemeController.THEME_TYPE THEME_TYPE, Context context) {
        ColorManager.context = context;
        initDefaultColors(THEME_TYPE);
    }

    private static void initDefaultColors(ThemeController.THEME_TYPE THEME_TYPE) {

        // Only ORIGINAL selects the base set; any other THEME_TYPE value goes to the v3_ branch.
        if (THEME_TYPE == ThemeController.THEME_TYPE.ORIGINAL) {
            white = getColor(R.color.white);
            whiteHack = getColor(R.color.white_hack);
            headerTitle = getColor(R.color.headerTitle);
            violet = getColor(R.color.violet);
            rose = getColor(R.color.rose);
            iconGray = getColor(R.color.iconGray);
            chatBg = getColor(R.color.chatBg);
            inactive = getColor(R.color.inactive);
            chatText = getColor(R.color.chatText);
            myMessage = getColor(R.color.myMessage);
            online = getColor(R.color.online);
            notification = getColor(R.color.notification);
            helpText = getColor(R.color.helpText);
            error = getColor(R.color.error);
            violetLine = getColor(R.color.violetLine);
            violetGameLine = getColor(R.color.violetGameLine);
            violetInput = getColor(R.color.violetInput);
            violetClick = getColor(R.color.violetClick);

            chatBgClick = getColor(R.color.chatBgClick);
            onlineClick = getColor(R.color.onlineClick);
            errorClick = getColor(R.color.errorClick);
            colorDraw = getColor(R.color.colorDraw);
            gradient = getColor(R.color.gradient);
            nextButton = getColor(R.color.nextButton);
            line2 = getColor(R.color.line2);
            PlayMyGame = getColor(R.color.PlayMyGame);
            line1 = getColor(R.color.line1);

            roseLine = getColor(R.color.roseLine);

            chatColor = getColor(R.color.chatColor);
            karma40 = getColor(R.color.karma40);
            lineAddEffect = getColor(R.color.lineAddEffect);
        } else {
            white = getColor(R.color.white);
            whiteHack = getColor(R.color.white_hack);
            headerTitle = getColor(R.color.v3_headerTitle);
            violet = getColor(R.color.v3_violet);
            rose = getColor(R.color.v3_rose);
            iconGray = getColor(R.color.v3_iconGray);
            chatBg = getColor(R.color.v3_chatBg);
            inactive = getColor(R.color.v3_inactive);
            chatText = getColor(R.color.v3_chatText);
            myMessage = getColor(R.color.v3_myMessage);
            online = getColor(R.color.v3_online);
            notification = getColor(R.color.v3_notification);
            helpText = getColor(R.color.v3_helpText);
            error = getColor(R.color.v3_error);
            violetLine = getColor(R.color.v3_violetLine);
            violetGameLine = getColor(R.color.v3_violetGameLine);
            violetInput = getColor(R.color.v3_violetInput);
            violetClick = getColor(R.color.v3_violetClick);

            chatBgClick = getColor(R.color.v3_chatBgClick);
            onlineClick = getColor(R.color.v3_onlineClick);
            errorClick = getColor(R.color.v3_errorClick);
            colorDraw = getColor(R.color.v3_colorDraw);
            gradient = getColor(R.color.v3_gradient);
            nextButton = getColor(R.color.v3_nextButton);
            line2 = getColor(R.color.v3_line2);
            PlayMyGame = getColor(R.color.v3_PlayMyGame);
            line1 = getColor(R.color.v3_line1);

            roseLine = getColor(R.color.v3_roseLine);

            // These three read the unprefixed resources even in the v3 branch, so they look the
            // same in both themes.
            chatColor = getColor(R.color.chatColor);
            karma40 = getColor(R.color.karma40);
            lineAddEffect = getColor(R.color.lineAddEffect);
        }

    }

    /**
     * Uses the one-argument Resources.getColor, which resolves the id without a Theme.
     */
    private static int getColor(int id) {
        return context.getResources().getColor(id);
    }

    public static Drawable getColorDrawable() {
        Drawable drawable = context.getResources().getDrawable(R.drawable.filled_button);
        // mutate gives this drawable its own state, so tinting or recoloring it leaves other
        // drawables loaded from filled_button unchanged.
        drawable = drawable.mutate();
        return drawable;
    }
}
