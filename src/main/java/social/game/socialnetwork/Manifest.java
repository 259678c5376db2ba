/*
 * Permission names: the app's own C2D_MESSAGE permission and Android's flashlight permission.
 */
package social.game.socialnetwork;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "social.game.socialnetwork.permission.C2D_MESSAGE";
        public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
    }
}
