package social.game.socialnetwork.crop.util;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.ColorManager;

/**
 * Paint object utilities
 */
public final class PaintUtil {

    private static final float DEFAULT_CORNER_THICKNESS_DP = 3F;
    private static final float DEFAULT_GUIDELINE_THICKNESS_PX = 1F;
    private static final int DEFAULT_LINE_THICKNESS_DP = 1;
    private static final String SEMI_TRANSPARENT = "#AAFFFFFF";
    private static final int DEFAULT_CORNER_COLOR = ColorManager.violet;
    public static final String DEFAULT_BACKGROUND_COLOR_ID = "#CC000000";
    private static Paint cornerPaintCircle;
    private static boolean cornerPaintCircleInited = false;

    /**
     * Create a new Paint object for inner border of the crop window.
     */
    public static Paint newBorderPaint() {
        Paint borderPaint = new Paint();
        borderPaint.setColor(ColorManager.whiteHack);

        borderPaint.setStrokeWidth(UIHelper.getPixelF(DEFAULT_LINE_THICKNESS_DP));

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        return borderPaint;
    }

    /**
     * Create a new Paint object for the guidelines of the crop window.
     */
    public static Paint newGuidelinePaint() {
        Paint paint = new Paint();
        paint.setColor(Color.parseColor(SEMI_TRANSPARENT));
        // Set straight as pixels, without UIHelper.getPixelF, so the guideline stays one pixel
        // wide at every density.
        paint.setStrokeWidth(DEFAULT_GUIDELINE_THICKNESS_PX);
        return paint;
    }

    /**
     * Create a new Paint object for the background of the outside crop window
     * overlay.
     */
    public static Paint newBackgroundPaint() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor(DEFAULT_BACKGROUND_COLOR_ID));
        return paint;
    }

    /**
     * Create a new Paint object for the corners of the crop window.
     */
    public static Paint newCornerPaint() {
        // A new Paint on every call, so a caller can change it without affecting others.
        Paint cornerPaint = new Paint();
        cornerPaint.setColor(DEFAULT_CORNER_COLOR);
        cornerPaint.setStrokeWidth(UIHelper.getPixelF(DEFAULT_CORNER_THICKNESS_DP));
        cornerPaint.setStyle(Paint.Style.FILL);
        return cornerPaint;
    }

    /**
     * Returns the corner thickness.
     */
    public static float getCornerThickness() {
        // Returns the raw constant, not the value passed through UIHelper.getPixelF that
        // newCornerPaint uses for its stroke width.
        return DEFAULT_CORNER_THICKNESS_DP;
    }

    /**
     * Returns the line thickness.
     */
    public static float getLineThickness() {
        // Likewise returns the raw constant rather than the value newBorderPaint passes through
        // UIHelper.getPixelF.
        return DEFAULT_LINE_THICKNESS_DP;
    }

    /**
     * Built on first call, then the same Paint is returned to every caller. A change made by one
     * caller shows up for all of them.
     */
    public static Paint getCirclePaint() {
        if (!cornerPaintCircleInited) {
            cornerPaintCircleInited = true;
            cornerPaintCircle = new Paint();
            cornerPaintCircle.setColor(ColorManager.rose);
            cornerPaintCircle.setStrokeWidth(UIHelper.getPixelF(2F));
            // On KitKat and earlier the stroke is drawn thicker, at 3 instead of 2 before
            // conversion.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                cornerPaintCircle.setStrokeWidth(UIHelper.getPixelF(3F));
            cornerPaintCircle.setStyle(Paint.Style.STROKE);
        }
        return cornerPaintCircle;
    }

}
