/*
 * Slides the panel up from below: the start is marginTop plus getH() minus the status bar height,
 * and the end is raised by the view's measured height, e.g. getH() 1000, bar 50, height 300,
 * margin 0 give 950 to 650.
 */
package social.game.socialnetwork.util.movingpanel.animators;

import android.animation.ObjectAnimator;
import android.view.View;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.util.movingpanel.MovingPanelAnimator;

public class DrawingPanelAnimator extends MovingPanelAnimator {

    public DrawingPanelAnimator(View view) {
        super(view);
    }

    @Override
    public void setInterpolators(ObjectAnimator fadeIn, ObjectAnimator moverIn, ObjectAnimator fadeOut, ObjectAnimator moverOut) {

    }

    @Override
    protected int getStartTranslation() {
        return marginTop + UIHelper.getH() - UIHelper.getStatusBarHeight(parent.getContext());
    }

    @Override
    protected int getEndTranslation() {
        return marginTop + UIHelper.getH() - viewHeigth - UIHelper.getStatusBarHeight(parent.getContext());
    }
}
