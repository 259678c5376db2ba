/*
 * Maps the app-wide theme choice to an Android style resource id. init stores the choice in a
 * static field and creates the object that getInstance returns, which stays null until init runs.
 */
package social.game.socialnetwork.App;

import social.game.socialnetwork.R;

public class ThemeController {
    private static THEME_TYPE themeType = THEME_TYPE.ORIGINAL;
    private static ThemeController themeController;

    public static enum THEME_TYPE{
        ORIGINAL,
        VERSION_3_THEME
    }

    private void ThemeController(){

    }

    public static void init(THEME_TYPE t){
        themeType = t;
        themeController = new ThemeController();
    }

    public static ThemeController getInstance(){
        return  themeController;
    }


    public int getCurrentTheme(){
       // 0 is returned only for an enum value that has no case; a null themeType makes the switch
       // throw.
       int styleId = 0;
        switch(themeType){
            case ORIGINAL:
                styleId = R.style.BaseTheme_OriginalColorTheme;
                break;
            case VERSION_3_THEME :
                styleId = R.style.BaseTheme_VERSION_3_THEME;
                break;
        }

        return styleId;

    }
}
