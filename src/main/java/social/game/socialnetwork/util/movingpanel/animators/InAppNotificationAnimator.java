/*
 * Slides the panel down into place: it starts one measured view height above marginTop and ends at
 * marginTop, e.g. height 200 and margin 80 give -120 to 80.
 */
package social.game.socialnetwork.util.movingpanel.animators;

import android.animation.ObjectAnimator;
import android.view.View;

import social.game.socialnetwork.util.movingpanel.MovingPanelAnimator;

public class InAppNotificationAnimator extends MovingPanelAnimator {

    public InAppNotificationAnimator(View view) {
        super(view);
    }

    @Override
    public void setInterpolators(ObjectAnimator fadeIn, ObjectAnimator moverIn, ObjectAnimator fadeOut, ObjectAnimator moverOut) {
    }

    @Override
    protected int getStartTranslation() {
        return -viewHeigth + marginTop;
    }

    @Override
    protected int getEndTranslation() {
        return marginTop;
    }
}
