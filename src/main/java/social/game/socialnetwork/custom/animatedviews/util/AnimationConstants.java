/*
 * Holds shared scale factors, with 1.0 as full size, and a duration value for the animated views.
 */
package social.game.socialnetwork.custom.animatedviews.util;

public class AnimationConstants {
    public static final float FINAL_SCALE_FACTOR  = 1.0f;
    public static final float SCALE_FACTOR        = 0.8f;
    public static final float SCALE_FACTOR_APPEAR = 0.4f;
    public static final int   DURATION            = 2000;
}
