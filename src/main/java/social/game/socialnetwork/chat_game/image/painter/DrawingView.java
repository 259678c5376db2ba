/*
 * Implements a finger-painting view that draws pen strokes and transparent eraser strokes onto a
 * bitmap shown through a transform matrix supplied by the TouchImageView callbacks. Finished
 * strokes are kept as recorded paths with their paint settings, oldest first; once more than STEPS
 * are stored, the oldest is burned permanently into baseBitmap, so undo only reaches the retained
 * ones. After a stroke ends, a cancel or an undo, onDraw rebuilds currentBitmap by copying
 * baseBitmap and replaying every retained stroke. Touch coordinates are mapped into bitmap pixels
 * with the inverse matrix. A second finger ends the current stroke and hands the gesture to
 * TouchCallback. Touches are ignored until applyMatrix has run, and the bitmaps exist only after
 * onBitmapSizesCounted.
 */
package social.game.socialnetwork.chat_game.image.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.LinkedList;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.BitmapHelper;

public class DrawingView extends ImageView implements TouchImageView.TouchImageViewCallback {

    /**
     * Maximum number of strokes kept for undo; when savePath pushes the list past it, the oldest
     * stroke is drawn into baseBitmap for good.
     */
    private static final int STEPS = 15;
    /**
     * Fraction of UIHelper.getW() a finger must travel from its down point before the touch counts
     * as drawing; if getW() returns 1080, the threshold is 54.
     */
    private static final float COEF_MOVE = 0.05f;

    public enum MODE {DRAW_PEN, ERASER, NONE}

    /**
     * With NONE, touches neither draw nor erase; ACTION_DOWN reaches the break and the view
     * returns false.
     */
    private MODE mode = MODE.NONE;

    /**
     * Holds only strokes that dropped out of undo history; it starts blank and is never rebuilt.
     */
    private Bitmap baseBitmap;
    private Canvas baseCanvas;

    /**
     * Base plus a replay of the retained strokes; this is the bitmap displayed outside eraser
     * strokes and returned by getFinalDrawable.
     */
    private Bitmap currentBitmap;
    private Canvas currentCanvas;

    private Paint paint;
    private Paint paintEraser;

    private Path pointPath;

    private boolean firstTime = true;
    /**
     * Tells the next onDraw to rebuild currentBitmap from baseBitmap and lineInfos.
     */
    private boolean haveToRedrawBtm = false;

    /**
     * Opacity on the 0 to 255 scale, reapplied after setPaintColor because Paint.setColor also
     * replaces alpha with the color's own.
     */
    private int savedAlpha = 255;

    /**
     * Bitmap-to-view transform; null until applyMatrix, and onTouchEvent ignores all touches while
     * it is null.
     */
    private Matrix matrix;

    /**
     * Scales stroke widths so they stay proportional to the bitmap's width rather than to the
     * screen.
     */
    private float multiplier = 1;

    private Rect rect = new Rect();

    private Bitmap eraserDrawBitmap;
    private Canvas eraserDrawCanvas;

    /**
     * Last brush size as passed to UIHelper.getPixel, kept so onBitmapSizesCounted can reapply it
     * once multiplier is known.
     */
    private int size = 3;

    private LinkedList<LineInfo> lineInfos = new LinkedList<>();

    /**
     * True once the touch has moved past the threshold or lifted; decides whether a second finger
     * commits the stroke or throws it away.
     */
    private boolean drawingOccured = false;

    /**
     * Once true, drawing ignores the rest of the gesture and multi-finger events go to
     * onMoveTouch; only ACTION_DOWN clears it.
     */
    private boolean touchCancelled = false;

    private TouchCallback onCallback;

    /**
     * Down position in bitmap coordinates, used for the movement threshold.
     */
    private PointF downPoint = new PointF();

    /**
     * Snapshot of one finished stroke; color and alpha are filled only for pen strokes, since the
     * eraser clears pixels whatever its color.
     */
    private class LineInfo {
        public int color;
        public int alpha;
        public float size;
        public Path path;
        public MODE mode;
    }

    public interface TouchCallback {
        void onMoveTouch(MotionEvent ev);

        void onStartMultiTouch(MotionEvent ev1, MotionEvent ev2);

        void onTouchDownOccured();
    }

    public void setOnTouchCallback(TouchCallback onCallback) {
        this.onCallback = onCallback;
    }

    public void setPaintColor(int color) {
        paint.setColor(color);
        paint.setAlpha(savedAlpha);
    }

    /**
     * Converts a percentage to the 0 to 255 scale; 50 gives 255 * 50 / 100 = 127.5, truncated to
     * 127.
     */
    public void setPaintAlpha(int alpha) {
        savedAlpha = (int) ((255f * alpha) / 100f);
        paint.setAlpha(savedAlpha);
    }

    /**
     * Pen and eraser always get the same width, UIHelper.getPixel(size) times multiplier.
     */
    public void setPaintSize(int size) {
        this.size = size;
        paint.setStrokeWidth(multiplier * UIHelper.getPixel(size));
        paintEraser.setStrokeWidth(multiplier * UIHelper.getPixel(size));
    }

    public DrawingView(Context context) {
        super(context);
        init();
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * MATRIX scale type makes setImageMatrix take effect. The pen draws over existing pixels with
     * round joins and caps, while the eraser's CLEAR mode makes every pixel it touches
     * transparent.
     */
    private void init() {
        setScaleType(ScaleType.MATRIX);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setPathEffect(new PathEffect());
        paint.setStrokeWidth(UIHelper.getPixel(10f));
        paint.setColor(Color.RED);

        paintEraser = new Paint();
        paintEraser.setStyle(Paint.Style.STROKE);
        paintEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paintEraser.setAlpha(0);
        paintEraser.setDither(true);
        paintEraser.setStrokeJoin(Paint.Join.ROUND);
        paintEraser.setStrokeCap(Paint.Cap.ROUND);
        paintEraser.setPathEffect(new PathEffect());
        paintEraser.setStrokeWidth(UIHelper.getPixel(10f));

        pointPath = new Path();
    }

    public void setMode(MODE mode) {
        this.mode = mode;
    }

    /**
     * The stored matrix is used both for mapping touches and for drawing the live pen path in
     * onDraw.
     */
    @Override
    public void applyMatrix(Matrix matrix) {
        this.matrix = matrix;
        setImageMatrix(matrix);
        invalidate();
    }

    /**
     * Runs once. It creates a blank bitmap at the drawable's size and displays a copy of it.
     * Multiplier is bitmap width over three quarters of getW(): a 1500 pixel bitmap with getW() of
     * 1000 gives 2.0, doubling every stroke width set afterwards.
     */
    @Override
    public void onBitmapSizesCounted(Matrix matrix, int drawabledWidth, int drawabledHeigth) {
        if (firstTime) {
            firstTime = false;
            baseBitmap = Bitmap.createBitmap(drawabledWidth, drawabledHeigth, Bitmap.Config.ARGB_8888);
            baseCanvas = new Canvas(baseBitmap);
            setImageMatrix(matrix);
            createCopyBtm();
            setImageBitmap(currentBitmap);
            multiplier = (float) baseCanvas.getWidth() / (0.75f * UIHelper.getW());
            setPaintSize(size);
            Log.d("rrr", "onCanvasReady size : " + baseCanvas.getWidth() + " : " + baseCanvas.getHeight());
        }
    }

    /**
     * Wraps currentBitmap, so a stroke still in progress is not included.
     */
    public Drawable getFinalDrawable() {
        return new BitmapDrawable(getResources(), currentBitmap);
    }

    /**
     * Redraws the whole eraser path so far on each call; does nothing before the first eraser
     * stroke has created the temporary canvas.
     */
    public void eraseOnTmpBtm() {
        if (eraserDrawCanvas != null) {
            eraserDrawCanvas.drawPath(pointPath, paintEraser);
        }
    }

    /**
     * Stores the finished path with the settings of the current mode, then starts a fresh Path so
     * the stored one is never extended. An empty path is not stored, but the trim below still
     * runs. At most one stroke is trimmed per call: the sixteenth stored stroke pushes the first
     * into baseBitmap.
     */
    private void savePath() {
        if (!pointPath.isEmpty()) {
            LineInfo line = new LineInfo();
            line.path = pointPath;
            if (mode == MODE.DRAW_PEN) {
                line.mode = MODE.DRAW_PEN;
                line.color = paint.getColor();
                line.alpha = paint.getAlpha();
                line.size = paint.getStrokeWidth();
            } else if (mode == MODE.ERASER) {
                line.size = paintEraser.getStrokeWidth();
                line.mode = MODE.ERASER;
            }
            lineInfos.add(line);
            pointPath = new Path();
        }
        if (lineInfos.size() > STEPS) {
            // Удаляем самый первый рисунок и применим его к базе
            baseCanvas.getClipBounds(rect);
            baseCanvas.clipRect(rect);
            LineInfo l = lineInfos.removeFirst();
            drawLine(l, baseCanvas);
        }
    }

    /**
     * Temporarily loads the stroke's recorded width, color and alpha into the shared paint and
     * restores them afterwards, so the user's current brush settings are unchanged.
     */
    private void drawLine(LineInfo l, Canvas c) {
        if (l.mode == MODE.DRAW_PEN) {
            int color = paint.getColor();
            int alpha = paint.getAlpha();
            float size = paint.getStrokeWidth();
            paint.setColor(l.color);
            paint.setAlpha(l.alpha);
            paint.setStrokeWidth(l.size);
            c.drawPath(l.path, paint);
            paint.setColor(color);
            paint.setAlpha(alpha);
            paint.setStrokeWidth(size);
        } else if (l.mode == MODE.ERASER) {
            float size = paintEraser.getStrokeWidth();
            paintEraser.setStrokeWidth(l.size);
            c.drawPath(l.path, paintEraser);
            paintEraser.setStrokeWidth(size);
        }
    }

    /**
     * Removes only the newest retained stroke; strokes already folded into baseBitmap cannot be
     * undone.
     */
    public void undo() {
        if (lineInfos.size() == 0) {
            Log.d("rrr", "lineInfos.size() == 0");
            return;
        }
        lineInfos.removeLast();
        haveToRedrawBtm = true; // перерисовываем тмп канвас
        invalidate();
    }

    /**
     * Replaces currentBitmap and its canvas with a fresh copy of baseBitmap, discarding any
     * strokes replayed earlier.
     */
    private void createCopyBtm() {
        currentBitmap = BitmapHelper.createCopyBtm(baseBitmap);
        currentCanvas = new Canvas(currentBitmap);
    }

    /**
     * The rebuild replays strokes oldest first so later strokes and erasers land over earlier
     * ones. The live pen path is then drawn through the matrix, clipped to the bitmap's bounds so
     * it cannot spill outside the image. Eraser strokes are not drawn here because they are
     * applied directly to eraserDrawBitmap.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        if (haveToRedrawBtm && currentCanvas != null && baseCanvas != null) {
            createCopyBtm();
            setImageBitmap(currentBitmap);
            baseCanvas.getClipBounds(rect);
            currentCanvas.clipRect(rect);
            for (LineInfo l : lineInfos) {
                drawLine(l, currentCanvas);
            }
            haveToRedrawBtm = false;
        }
        super.onDraw(canvas);
        canvas.save();
        canvas.concat(matrix);
        if (mode == MODE.DRAW_PEN && !pointPath.isEmpty()) {
            if (baseCanvas != null) {
                baseCanvas.getClipBounds(rect);
                canvas.clipRect(rect);
                canvas.drawPath(pointPath, paint);
            }
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (matrix == null)
            return false;

        // A copy is transformed so x and y are in bitmap pixels, while the original event is
        // passed on to the callbacks untouched.
        MotionEvent ev = MotionEvent.obtain(event);
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        ev.transform(inverse);
        float x = ev.getX();
        float y = ev.getY();
        ev.recycle();

        // On the first multi-finger event of a gesture, the stroke is committed if drawingOccured
        // is set, or discarded otherwise, with an eraser view switched back to currentBitmap. The
        // callback then gets synthetic DOWN and POINTER_DOWN copies to start its own gesture, and
        // later multi-finger events go to onMoveTouch.
        if (event.getPointerCount() >= 2) {
            if (touchCancelled) {
                onCallback.onMoveTouch(event);
            } else {
                if (drawingOccured) {
                    Log.d("MOVE", "EMULATED ACTION_UP");
                    if ((mode == MODE.DRAW_PEN || mode == MODE.ERASER)) {
                        pointPath.lineTo(x, y);
                        haveToRedrawBtm = true;
                        if (mode == MODE.ERASER) {
                            setImageBitmap(currentBitmap);
                        }
                        savePath();
                        invalidate();
                    }
                } else {
                    pointPath.reset();
                    if (mode == MODE.ERASER) {
                        setImageBitmap(currentBitmap);
                        invalidate();
                    }
                }

                MotionEvent ev1 = MotionEvent.obtain(event);
                ev1.setAction(MotionEvent.ACTION_DOWN);
                MotionEvent ev2 = MotionEvent.obtain(event);
                ev2.setAction(MotionEvent.ACTION_POINTER_DOWN);
                onCallback.onStartMultiTouch(ev1, ev2);
                ev1.recycle();
                ev2.recycle();
                touchCancelled = true;
            }
            return false;
        } else {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (onCallback != null)
                        onCallback.onTouchDownOccured();
                    touchCancelled = false;
                    drawingOccured = false;
                    downPoint.x = x;
                    downPoint.y = y;
                    Log.d("MOVE", "ACTION_DOWN");
                    // The one-pixel segment makes a plain tap leave a visible dot.
                    if (mode == MODE.DRAW_PEN) {
                        pointPath.moveTo(x, y);
                        pointPath.lineTo(x + 1, y + 1);
                        invalidate();
                        return true;
                    } else if (mode == MODE.ERASER) {
                        // erase on a temporary copy until the stroke ends
                        pointPath.moveTo(x, y);
                        pointPath.lineTo(x + 1, y + 1);
                        // Erasing happens on a displayed copy. On ACTION_UP the view switches back
                        // to currentBitmap, which is rebuilt with this eraser path replayed.
                        eraserDrawBitmap = BitmapHelper.createCopyBtm(currentBitmap);
                        eraserDrawCanvas = new Canvas(eraserDrawBitmap);
                        setImageBitmap(eraserDrawBitmap);
                        eraseOnTmpBtm();
                        invalidate();
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchCancelled)
                        return false;
                    // From a down point of (100, 100), a move to (130, 140) is 50 away, under a
                    // threshold of 54, so drawingOccured stays false.
                    if (Math.sqrt(Math.pow(downPoint.x - x, 2) + Math.pow(downPoint.y - y, 2)) > COEF_MOVE * UIHelper.getW()) {
                        Log.d("MOVE", " drawingOccured = true;");
                        drawingOccured = true;
                    }
                    Log.d("MOVE", "ACTION_MOVE");
                    if (mode == MODE.DRAW_PEN) {
                        pointPath.lineTo(x, y);
                        invalidate();
                        return true;
                    } else if (mode == MODE.ERASER) {
                        pointPath.lineTo(x, y);
                        eraseOnTmpBtm();
                        invalidate();
                        return true;
                    }
                    break;
                // Adds the final point, stores the stroke and schedules the rebuild that makes it
                // part of currentBitmap.
                case MotionEvent.ACTION_UP:
                    if (touchCancelled)
                        return false;
                    drawingOccured = true;
                    Log.d("MOVE", "ACTION_UP");
                    if (mode == MODE.DRAW_PEN || mode == MODE.ERASER) {
                        pointPath.lineTo(x, y);
                        haveToRedrawBtm = true;
                        if (mode == MODE.ERASER) {
                            setImageBitmap(currentBitmap);
                        }
                        savePath();
                        invalidate();
                        return true;
                    }
                    break;
                // Drops the in-progress path without storing it and rebuilds from the retained
                // strokes.
                case MotionEvent.ACTION_CANCEL:
                    if (touchCancelled) {
                        return false;
                    }
                    Log.d("MOVE", "ACTION_CANCEL");
                    pointPath.reset();
                    invalidate();
                    haveToRedrawBtm = true;
                    break;
            }
            // Any event not handled above, including every event in NONE mode, ends the gesture
            // for drawing and returns false.
            touchCancelled = true;
            return false;
        }
    }

}
