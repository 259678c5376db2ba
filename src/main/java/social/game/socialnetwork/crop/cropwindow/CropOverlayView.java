/*
 * Keeps the crop window inside the bitmap's drawn rectangle, which CropImageView sets, and resets
 * the window whenever that rectangle, the ratio or the mode changes. A touch down picks a handle:
 * an edge, a corner or the whole window. Each move rebuilds the window from its snapshot at the
 * touch down plus the total drag. Resizing is clamped to the bitmap and to a minimum size. With a
 * fixed ratio the height then follows the width. onDraw reads the same cropRect and handle, so the
 * guidelines can appear only during a drag.
 */
package social.game.socialnetwork.crop.cropwindow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.crop.CropImageView;
import social.game.socialnetwork.crop.util.PaintUtil;

/**
 * Drawn over the photo of CropImageView. In RECTANGLE mode it shows a crop window inside the
 * drawn bitmap that the user moves by its inside and resizes by its edges and corners; the rest of
 * the bitmap is dimmed. In EFFECT mode it only paints the area around the bitmap.
 */
public class CropOverlayView extends View {

    /**
     * Distance, converted to pixels, within which a touch grabs an edge, both inside and outside
     * the window.
     */
    private static final int TOUCH_RADIUS_DP = 24;
    /**
     * Smallest side while resizing; it is lowered to the bitmap's shorter side when the bitmap is
     * smaller.
     */
    private static final int MIN_CROP_DP = 40;

    /**
     * Edge bits combine into corners, e.g. LEFT | TOP = 3.
     */
    private static final int LEFT = 1;
    private static final int TOP = 2;
    private static final int RIGHT = 4;
    private static final int BOTTOM = 8;
    /**
     * All four edge bits plus 16, i.e. 31, which no edge combination reaches. moveHandle tests it
     * first, so its edge bits never resize.
     */
    private static final int MOVE = LEFT | TOP | RIGHT | BOTTOM | 16;

    private final RectF bitmapRect = new RectF();
    private final RectF cropRect = new RectF();
    /**
     * Every move is applied to this snapshot rather than to the last frame, so clamping at a
     * border does not add up drift.
     */
    private final RectF startRect = new RectF();
    private float startX, startY;
    /**
     * 0 means no drag in progress; onDraw uses it for guideline mode 1.
     */
    private int handle = 0;

    private boolean fixedAspectRatio = false;
    private int aspectX = 1, aspectY = 1;
    /**
     * 0: no guidelines, 1: while touching, 2: always.
     */
    private int guidelines = 2;
    private CropImageView.CropShape cropShape = CropImageView.CropShape.RECTANGLE;

    private final Paint borderPaint = PaintUtil.newBorderPaint();
    private final Paint guidelinePaint = PaintUtil.newGuidelinePaint();
    private final Paint backgroundPaint = PaintUtil.newBackgroundPaint();
    private final Paint cornerPaint = PaintUtil.newCornerPaint();
    private final Paint effectBackgroundPaint = new Paint();

    public CropOverlayView(Context context) {
        super(context);
    }

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any new bitmap rectangle discards the user's window.
     */
    public void setBitmapRect(RectF rect) {
        bitmapRect.set(rect);
        resetCropWindow();
    }

    public RectF getCropRect() {
        // A copy, so callers cannot move the window.
        return new RectF(cropRect);
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        resetCropWindow();
    }

    public void setAspectRatio(int x, int y) {
        // Non-positive values keep the old ratio, but the window is still reset.
        if (x > 0 && y > 0) {
            aspectX = x;
            aspectY = y;
        }
        resetCropWindow();
    }

    public void setGuidelines(int mode) {
        guidelines = mode;
        invalidate();
    }

    public void setCropShape(CropImageView.CropShape shape) {
        cropShape = shape;
        resetCropWindow();
    }

    public void setEffectBackgroundColor(int color) {
        effectBackgroundPaint.setColor(color);
        invalidate();
    }

    /**
     * The whole bitmap, or with a fixed aspect ratio the largest centred window of that ratio.
     */
    private void resetCropWindow() {
        cropRect.set(bitmapRect);
        if (fixedAspectRatio && bitmapRect.width() > 0 && bitmapRect.height() > 0) {
            // Bitmap 300x200 at 1:1: w = 300 gives h = 300, which is over 200, so h = 200 and w =
            // 200, centred.
            float ratio = (float) aspectX / aspectY;
            float w = bitmapRect.width();
            float h = w / ratio;
            if (h > bitmapRect.height()) {
                h = bitmapRect.height();
                w = h * ratio;
            }
            cropRect.set(bitmapRect.centerX() - w / 2f, bitmapRect.centerY() - h / 2f,
                    bitmapRect.centerX() + w / 2f, bitmapRect.centerY() + h / 2f);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropShape == CropImageView.CropShape.EFFECT) {
            // In EFFECT mode the whole view outside the bitmap is painted and nothing else.
            drawOutside(canvas, bitmapRect, 0, 0, getWidth(), getHeight(), effectBackgroundPaint);
            return;
        }
        // Empty while no bitmap is laid out, so nothing is drawn and touches are refused.
        if (cropRect.isEmpty()) {
            return;
        }
        // Only the bitmap outside the window is dimmed, not the area around the photo.
        drawOutside(canvas, cropRect, bitmapRect.left, bitmapRect.top, bitmapRect.right, bitmapRect.bottom, backgroundPaint);
        if (guidelines == 2 || (guidelines == 1 && handle != 0)) {
            float w3 = cropRect.width() / 3f;
            float h3 = cropRect.height() / 3f;
            for (int i = 1; i <= 2; i++) {
                canvas.drawLine(cropRect.left + w3 * i, cropRect.top, cropRect.left + w3 * i, cropRect.bottom, guidelinePaint);
                canvas.drawLine(cropRect.left, cropRect.top + h3 * i, cropRect.right, cropRect.top + h3 * i, guidelinePaint);
            }
        }
        canvas.drawRect(cropRect, borderPaint);
        // Corner radius is twice the corner thickness, taken as dp. Each corner gets a fill and
        // then the circle paint over it.
        float r = UIHelper.getPixelF(PaintUtil.getCornerThickness() * 2);
        float[] xs = {cropRect.left, cropRect.right};
        float[] ys = {cropRect.top, cropRect.bottom};
        for (float x : xs) {
            for (float y : ys) {
                canvas.drawCircle(x, y, r, cornerPaint);
                canvas.drawCircle(x, y, r, PaintUtil.getCirclePaint());
            }
        }
    }

    /**
     * Fills the part of (left, top, right, bottom) that lies outside inner.
     */
    private static void drawOutside(Canvas canvas, RectF inner, float left, float top, float right, float bottom, Paint paint) {
        // Top and bottom strips span the full width. The side strips cover only inner.top to
        // inner.bottom, so no pixel is painted twice.
        canvas.drawRect(left, top, right, inner.top, paint);
        canvas.drawRect(left, inner.bottom, right, bottom, paint);
        canvas.drawRect(left, inner.top, inner.left, inner.bottom, paint);
        canvas.drawRect(inner.right, inner.top, right, inner.bottom, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch go on to the parent, e.g. in EFFECT mode.
        if (cropShape != CropImageView.CropShape.RECTANGLE || !isEnabled() || cropRect.isEmpty()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handle = findHandle(x, y);
                if (handle == 0) {
                    // Declining the down means this view gets no more events of this gesture.
                    return false;
                }
                startX = x;
                startY = y;
                startRect.set(cropRect);
                // Stops the parent from taking the rest of the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (handle != 0) {
                    moveHandle(x - startX, y - startY);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the handle also hides mode-1 guidelines on the next draw.
                handle = 0;
                invalidate();
                return true;
        }
        return true;
    }

    private int findHandle(float x, float y) {
        float radius = UIHelper.getPixelF(TOUCH_RADIUS_DP);
        int h = 0;
        boolean inX = x > cropRect.left - radius && x < cropRect.right + radius;
        boolean inY = y > cropRect.top - radius && y < cropRect.bottom + radius;
        if (!inX || !inY) {
            return 0;
        }
        // Left is tested before right and top before bottom, so a window narrower than two radii
        // resizes from the left or top.
        if (Math.abs(x - cropRect.left) < radius) {
            h |= LEFT;
        } else if (Math.abs(x - cropRect.right) < radius) {
            h |= RIGHT;
        }
        if (Math.abs(y - cropRect.top) < radius) {
            h |= TOP;
        } else if (Math.abs(y - cropRect.bottom) < radius) {
            h |= BOTTOM;
        }
        boolean corner = ((h & (LEFT | RIGHT)) != 0) && ((h & (TOP | BOTTOM)) != 0);
        // With a fixed ratio only the corners resize; an edge moves the window.
        if (h == 0 || (fixedAspectRatio && !corner)) {
            // A touch inside with no edge near, or on an edge when the ratio is fixed, moves the
            // window. A touch only inside the outer margin of a fixed-ratio edge moves it too.
            return cropRect.contains(x, y) || h != 0 ? MOVE : 0;
        }
        return h;
    }

    private void moveHandle(float dx, float dy) {
        if (handle == MOVE) {
            // The drag is clamped so the whole snapshot stays in the bitmap: start left 50, bitmap
            // left 0 gives dx >= -50.
            dx = Math.max(bitmapRect.left - startRect.left, Math.min(bitmapRect.right - startRect.right, dx));
            dy = Math.max(bitmapRect.top - startRect.top, Math.min(bitmapRect.bottom - startRect.bottom, dy));
            cropRect.set(startRect);
            cropRect.offset(dx, dy);
            return;
        }
        float minSize = Math.min(UIHelper.getPixelF(MIN_CROP_DP), Math.min(bitmapRect.width(), bitmapRect.height()));
        cropRect.set(startRect);
        if ((handle & LEFT) != 0) {
            // Each side is clamped against the opposite side of the window being built, keeping
            // the window at least minSize on each side.
            cropRect.left = clamp(startRect.left + dx, bitmapRect.left, cropRect.right - minSize);
        }
        if ((handle & RIGHT) != 0) {
            cropRect.right = clamp(startRect.right + dx, cropRect.left + minSize, bitmapRect.right);
        }
        if ((handle & TOP) != 0) {
            cropRect.top = clamp(startRect.top + dy, bitmapRect.top, cropRect.bottom - minSize);
        }
        if ((handle & BOTTOM) != 0) {
            cropRect.bottom = clamp(startRect.bottom + dy, cropRect.top + minSize, bitmapRect.bottom);
        }
        if (fixedAspectRatio) {
            fixAspectRatio();
        }
    }

    /**
     * Sets the dragged corner's height from the width, shrinking both when that leaves the bitmap.
     */
    private void fixAspectRatio() {
        float ratio = (float) aspectX / aspectY;
        float h = cropRect.width() / ratio;
        // Room is the space from the fixed horizontal edge to the bitmap edge on the dragged side.
        float room = (handle & TOP) != 0 ? cropRect.bottom - bitmapRect.top : bitmapRect.bottom - cropRect.top;
        // Too tall for the room: the height is capped and the width shrunk to match, moving the
        // dragged side, e.g. ratio 2, width 400, room 150 gives h 150 and w 300.
        if (h > room) {
            h = room;
            float w = h * ratio;
            if ((handle & LEFT) != 0) {
                cropRect.left = cropRect.right - w;
            } else {
                cropRect.right = cropRect.left + w;
            }
        }
        if ((handle & TOP) != 0) {
            cropRect.top = cropRect.bottom - h;
        } else {
            cropRect.bottom = cropRect.top + h;
        }
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
