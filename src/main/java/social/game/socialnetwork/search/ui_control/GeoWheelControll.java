/*
 * Switches one image view between a location icon and a spinning wheel. showWheel disables the
 * view and starts an endless rotation. hideWheel and resetColor both stop the rotation, restore
 * the icon and enable the view; hideWheel also marks it selected, while resetColor clears the
 * selection. Both drawables and the animation are built once in the constructor and reused on
 * every switch.
 */
package social.game.socialnetwork.search.ui_control;

import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import java.util.HashMap;
import java.util.Map;

import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.util.ColorFilterStateDrawable;
import social.game.socialnetwork.views.appviews.AppImageView;

public class GeoWheelControll {
    private static final int DURATION = 1000;

    private Animation anim;

    private AppImageView view;

    private Drawable geoDrawable;
    private Drawable wheel;

    public GeoWheelControll(AppImageView view) {
        this.view = view;
        Drawable d = view.getContext().getResources().getDrawable(R.drawable.ic_wheel);
        // The wheel gets rose with no state map. The icon gets iconGray with violet mapped to the
        // selected state, so setSelected decides which of those colors it gets.
        wheel = new ColorFilterStateDrawable(d , ColorManager.rose, null);
        d = view.getContext().getResources().getDrawable(R.drawable.ic_location_icon);
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        map.put(android.R.attr.state_selected, ColorManager.violet);
        geoDrawable = new ColorFilterStateDrawable(d, ColorManager.iconGray, map);
        view.setImageDrawable(geoDrawable);
        initAnimation();
    }

    public void showWheel() {
        // Disabled while the wheel spins, so the view cannot be used again until hideWheel or
        // resetColor runs.
        view.setEnabled(false);
        view.setSelected(false);
        view.setImageDrawable(wheel);
        animateView();
    }

    public void hideWheel() {
        view.setEnabled(true);
        view.setSelected(true);
        view.setImageDrawable(geoDrawable);
        stopAnimateView();
    }

    public void resetColor() {
        view.setSelected(false);
        stopAnimateView();
        view.setImageDrawable(geoDrawable);
        view.setEnabled(true);
    }

     private void initAnimation(){
        // One full turn about the view's centre every DURATION ms, repeated without end; the
        // linear interpolator keeps the speed constant.
        anim = new  RotateAnimation(0,360,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(DURATION);
    }

    private void animateView(){
        view.startAnimation(anim);
    }

    private void stopAnimateView() {
        view.clearAnimation();
    }
}
