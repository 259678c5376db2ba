package social.game.socialnetwork.util;

import android.view.View;

/**
 * PageTransformer used to animate ViewPagers in present list
 */
public class DimPresentListPageTransformer extends PresentListPageTransformer {

    /**
     * COEF is static, so it is already set when this instance field reads it.
     */
    private float dimCoef = COEF;
    private static final float COEF = 1.2f;

    public DimPresentListPageTransformer() {
    }

    /**
     * @param scaleMin minimum value of scaling
     * @param dimCoef  coef of ratio of alpha(position) to it's hiding impact
     */
    public DimPresentListPageTransformer(float scaleMin, float dimCoef) {
        super(scaleMin);
        this.dimCoef = dimCoef;
    }

    /**
     * @param scaleMin minimum value of scaling
     */
    public DimPresentListPageTransformer(float scaleMin) {
        this(scaleMin, COEF);
    }

    /**
     * Scales the page and changes its alpha depending on its position
     *
     * @param page     page being transformed
     * @param position position of the page relative to the centre
     */
    @Override
    public void transformPage(View page, float position) {
        super.transformPage(page, position);
        if (position < -1 || position > 1) {
            // Pages beyond one step stay faintly visible rather than vanishing.
            page.setAlpha(.1f);
            return;
        }
        /**
         * in range [0f, 0.5f] hiding goes straight, after that hiding coef increases
         */
        if (Math.abs(position) > .5f) {
            // With the default 1.2, alpha is 0.4 at position 0.5 and 0.1 at 0.75.
            page.setAlpha(1 - Math.abs(position) * dimCoef);
            return;
        }
        // shifted down so both branches meet at position 0.5
        page.setAlpha(1 - Math.abs(position) - (dimCoef - 1) * .5f);
    }
}
