/*
 * Shrinks ViewPager pages as they move off centre. Scale falls linearly from 1 at position 0 to
 * scaleMin at -1 and 1, and pages farther out are reset to full size.
 */
package social.game.socialnetwork.util;

import android.support.v4.view.ViewPager;
import android.view.View;

public class PresentListPageTransformer implements ViewPager.PageTransformer {

    private float scaleMin = SCALE_MIN;
    private static final float SCALE_MIN = 0.95f;

    public PresentListPageTransformer() {
        this.scaleMin = SCALE_MIN;
    }

    /**
     * @param scaleMin minimum value of scaling
     */
    public PresentListPageTransformer(float scaleMin) {
        this.scaleMin = scaleMin;
    }

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            page.setScaleX(1f);
            page.setScaleY(1f);
            return;
        }
        float factor;
        if (position < 0) {
            factor = 1 + (1 - scaleMin) * position;
        } else {
            // Both branches give 1 - (1 - scaleMin) * |position|. With 0.95 at position ±0.5 the
            // scale is 0.975.
            factor = 1 + (scaleMin - 1) * position;
        }
        page.setScaleX(factor);
        page.setScaleY(factor);
    }
}
