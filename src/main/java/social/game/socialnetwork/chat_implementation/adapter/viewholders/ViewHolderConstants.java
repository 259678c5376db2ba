/*
 * Display constants for chat rows: opacity values, and pixel sizes converted once through
 * UIHelper.getPixel when the class is initialized.
 */
package social.game.socialnetwork.chat_implementation.adapter.viewholders;

import social.game.socialnetwork.App.UIHelper;

public class ViewHolderConstants {
    public static final float SENDER_OPACITY = 0.5F;
    public static final float FULL_OPACITY = 1.0F;
    public static final int MESSAGE_CONTAINER_MARGIN_RIGHT_NORM = UIHelper.getPixel(61);
    public static final int MESSAGE_CONTAINER_MARGIN_RIGHT_PERSONAL = UIHelper.getPixel(11);
    public static final int TIME_TOP_MARGIN = UIHelper.getPixel(18);

}
