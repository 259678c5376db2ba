package social.game.socialnetwork.custom.animatedviews.util;

import android.animation.AnimatorListenerAdapter;

/**
 * An animator listener whose callbacks all do nothing; subclasses override the ones they need.
 */
public abstract class PureAnimationListener extends AnimatorListenerAdapter {
}
