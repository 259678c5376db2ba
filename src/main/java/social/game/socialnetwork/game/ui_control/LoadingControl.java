/*
 * Pulses an image's alpha from 0 to 1 over 900 ms and back, repeating until stopAnim is called.
 * The startedAnim flag makes repeated start or stop calls do nothing, so animators never stack.
 */
package social.game.socialnetwork.game.ui_control;

import android.animation.ObjectAnimator;
import android.widget.ImageView;

public class LoadingControl {
    private ImageView loading;
    private ObjectAnimator rotation;
    private boolean startedAnim = false;

    public LoadingControl(ImageView loading) {
        this.loading = loading;
    }

    public void startAnim(){
        if (!startedAnim) {
            rotation = ObjectAnimator.ofFloat(loading, "alpha", 0f, 1f).setDuration(900);
            rotation.setRepeatMode(ObjectAnimator.REVERSE);
            rotation.setRepeatCount(ObjectAnimator.INFINITE);
            rotation.start();
            startedAnim = true;
        }
    }

    public void stopAnim(){
        if (startedAnim) {
            if (rotation != null) rotation.cancel();
            startedAnim = false;
        }
    }
}
