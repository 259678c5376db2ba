/*
 * Loads six Roboto typefaces from the app's assets into static fields and applies them to text
 * views, either one view at a time or to every text view under a view group. init must run before
 * any setter or setFont call that passes these fields, because they stay null until then.
 */
package social.game.socialnetwork.App.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class FontSetter {
    public static Typeface HelveticaNeue, HelveticaNeueBold, HelveticaNeueUltraLight, HelveticaNeueLight, HelveticaNeueThin, HelveticaNeueMedium;
    public static final String PathHelveticaNeue = "fonts/Roboto-Regular.ttf";
    public static final String PathHelveticaNeueBold = "fonts/Roboto-Bold.ttf";
    public static final String PathHelveticaNeueUltraLight = "fonts/Roboto-Light.ttf";
    /**
     * This is the same file as the ultra-light path, so init loads two separate Typeface objects
     * with identical glyphs.
     */
    public static final String PathHelveticaNeueLight = "fonts/Roboto-Light.ttf";
    public static final String PathHelveticaNeueThin = "fonts/Roboto-Thin.ttf";
    public static final String PathHelveticaNeueMedium = "fonts/Roboto-Medium.ttf";
    private static final String FONT_PATH = "fonts/";

    private FontSetter() {
    }

    /**
     * Each call reads the asset files again and replaces all six fields.
     */
    public static void init(Context context) {
        HelveticaNeue = Typeface.createFromAsset(context.getAssets(), PathHelveticaNeue);
        HelveticaNeueBold = Typeface.createFromAsset(context.getAssets(), PathHelveticaNeueBold);
        HelveticaNeueUltraLight = Typeface.createFromAsset(context.getAssets(), PathHelveticaNeueUltraLight);
        HelveticaNeueLight = Typeface.createFromAsset(context.getAssets(), PathHelveticaNeueLight);
        HelveticaNeueThin = Typeface.createFromAsset(context.getAssets(), PathHelveticaNeueThin);
        HelveticaNeueMedium = Typeface.createFromAsset(context.getAssets(), PathHelveticaNeueMedium);
    }

    public static void setHelveticaNeueMediumFont(TextView view) {
        view.setTypeface(HelveticaNeueMedium);
    }

    public static void setHelveticaNeueThinFont(TextView view) {
        view.setTypeface(HelveticaNeueThin);
    }

    public static void setHelveticaNeueFont(TextView view) {
        view.setTypeface(HelveticaNeue);
    }

    public static void setHelveticaNeueUltraLightFont(TextView view) {
        view.setTypeface(HelveticaNeueUltraLight);
    }

    public static void setHelveticaNeueBoldFont(TextView view) {
        view.setTypeface(HelveticaNeueBold);
    }

    public static void setHelveticaNeueLightFont(TextView view) {
        view.setTypeface(HelveticaNeueLight);
    }

    /**
     * Walks the view tree depth first and sets the font on every TextView it finds, including
     * subclasses such as Button and EditText.
     */
    public static void setFont(ViewGroup parent, Typeface font) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = parent.getChildAt(i);
            // A view matched as a text view is not descended into; any other ViewGroup is
            // recursed, so nested layouts are covered.
            if (v instanceof TextView || v instanceof Button) {
                ((TextView) v).setTypeface(font);
            } else if (v instanceof ViewGroup) {
                setFont((ViewGroup) v, font);
            }
        }
    }
}
