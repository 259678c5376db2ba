/*
 * Draws a circular countdown: the current time value as centred text, a full background ring, and
 * a foreground arc. The arc's sweep is the progress fraction of a full turn, starting at twelve
 * o'clock and running clockwise. setProgress stores both values and invalidates, so onDraw
 * repaints with them.
 */
package social.game.socialnetwork.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.App.helpers.FontSetter;

public class TickerView extends View {

    private RectF mOval;

    /**
     * Read as a fraction of a full turn; any value of 1 or more draws a complete ring, including
     * this initial 100.
     */
    private float progress = 100;
    private int time;

    private Paint mPaint;
    private Paint backPaint;
    private Paint mTextPaint;

    public TickerView(Context context) {
        super(context);
        init();
    }

    public TickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(ColorManager.whiteHack);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(UIHelper.getPixel(1));
        mPaint.setDither(true);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setPathEffect(new PathEffect());

        backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backPaint.setColor(ColorManager.roseLine);
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setStrokeWidth(UIHelper.getPixel(1));
        backPaint.setDither(true);
        backPaint.setStrokeJoin(Paint.Join.ROUND);
        backPaint.setStrokeCap(Paint.Cap.ROUND);
        backPaint.setPathEffect(new PathEffect());

        measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
        mOval = new RectF(0, 0, getMeasuredWidth() , getMeasuredHeight());

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(ColorManager.whiteHack);
        mTextPaint.setTypeface(FontSetter.HelveticaNeueLight);
        mTextPaint.setTextSize(UIHelper.getPixel(15));
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        // Left and top are inset by the stroke width here. Right and bottom are reset on every
        // draw from the current size, since width and height are not known before layout.
        mOval = new RectF(UIHelper.getPixel(1), UIHelper.getPixel(1), getWidth(), getHeight());
    }

    public void setProgress(float persent, int time){
        this.progress = persent;
        this.time = time;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // ascent is negative, so (height - ascent) / 2 puts the baseline half the ascent below the
        // middle, which centres the digits; a height of 100 with ascent -14 gives a baseline of
        // 57.
        canvas.drawText("" + time, getWidth() / 2, (getHeight() - mTextPaint.ascent()) / 2, mTextPaint);

        mOval.right = getWidth() - UIHelper.getPixel(1);
        mOval.bottom = getHeight() - UIHelper.getPixel(1);

        canvas.drawArc(mOval, 0, 360, false, backPaint);

        // A progress of 0.25 gives a 90-degree sweep from -90 to 0, the top-right quarter; the
        // cast drops fractional degrees.
        int angle = (int)(progress * 360);
        canvas.drawArc(mOval, -90, angle, false, mPaint);
    }
}
