/*
 * A switch control built from two child ImageViews in a RelativeLayout: a background sized w by h,
 * and a square h by h knob at x = 0 when off and x = w - h when on. Sizes, knob inset and colours
 * come from the toggle styleable, with fallbacks. The on and off knob bitmaps are drawn once in
 * init and swapped as the state changes. A release inside the bounds or performClick flips the
 * state, notifies the listener and animates the knob. The two setters move the knob instantly, one
 * with notification and one without, and SavedState keeps the selection across recreation.
 */
package social.game.socialnetwork.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;

/**
 *
 * Toggle selection class
 *
 */
public class Toggle extends RelativeLayout {

    /**
     * Fallback width, and HEIGHT below, used as raw pixel sizes when the attribute is absent.
     */
    private static final int WIDTH = 100;

    private static final int HEIGHT = 50;

    private static final int DURATION = 300;

    private boolean isToggleSelected = false;

    private OnToggleClickListener listener;

    private ImageView ivBack;

    private ImageView ivCircle;

    /**
     * -1 marks an unset dimension after reading attributes; init replaces it with WIDTH or HEIGHT.
     */
    private int w = -1;

    private int h = -1;

    private int duration = DURATION;

    private Bitmap bitmapOn;

    private Bitmap bitmapOff;

    private int circleOnColor = ColorManager.online;

    private int circleOffColor = ColorManager.iconGray;

    /**
     * 0 is a fully transparent colour, so by default only the background's stroke shows.
     */
    private int backColor = 0;

    private int strokeColor = ColorManager.iconGray;

    public Toggle(Context context) {
        super(context);
        init(null);
    }

    public Toggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public Toggle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs){

        // Null attrs from the one-argument constructor yield only the defaults below. The
        // TypedArray must be recycled, hence the finally.
        TypedArray custom = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.toggle, 0, 0);
        int radius;
        try {
            w = (int) custom.getDimension(R.styleable.toggle_custom_toggle_width, -1);
            h = (int) custom.getDimension(R.styleable.toggle_custom_toggle_height, -1);
            // This is the inset between the knob bitmap's edge and its circle, not the circle's
            // radius.
            radius = (int) custom.getDimension(R.styleable.toggle_custom_toggle_pading, -1);

            circleOnColor = custom.getColor(R.styleable.toggle_custom_circle_on, ColorManager.online);
            circleOffColor = custom.getColor(R.styleable.toggle_custom_circle_off, ColorManager.iconGray);
            backColor = custom.getColor(R.styleable.toggle_custom_background_color, 0);
            strokeColor = custom.getColor(R.styleable.toggle_custom_border_color, ColorManager.iconGray);

        } finally {
            custom.recycle();
        }

        if (w == -1){
            w = WIDTH;
        }

        if (h == -1){
            h = HEIGHT;
        }

        if (radius == -1){
            radius = UIHelper.getPixel(2);
        }




        ivBack = new ImageView(getContext());
        // mutate gives this view its own drawable state, so recolouring it leaves other users of
        // the same resource unchanged. The cast requires the resource to be a shape drawable.
        GradientDrawable drawableNorm = (GradientDrawable) getContext().getResources().getDrawable(R.drawable.sex_buttons_background).mutate();

        drawableNorm.setColor(backColor);
        drawableNorm.setStroke(UIHelper.getPixel(1), strokeColor);

        LayoutParams params = new LayoutParams(w, h);
        ivBack.setLayoutParams(params);
        ivBack.setImageDrawable(drawableNorm);

        addView(ivBack);

        ivCircle = new ImageView(getContext());
        // The knob is square with side h, so it fits the track height and can travel w - h pixels.
        params = new LayoutParams(h, h);
        ivCircle.setLayoutParams(params);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        bitmapOn = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888);
        paint.setColor(circleOnColor);

        Canvas canvas = new Canvas(bitmapOn);

        // With h = 50 and an inset of 4, the circle has centre 25,25 and radius 21.
        canvas.drawCircle(h / 2, h / 2, h / 2 - radius, paint);

        bitmapOff = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888);
        paint.setColor(circleOffColor);

        canvas = new Canvas(bitmapOff);
        canvas.drawCircle(h / 2, h / 2, h / 2 - radius, paint);

        // Starts with the off look to match isToggleSelected = false.
        ivCircle.setImageBitmap(bitmapOff);

        addView(ivCircle);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        boolean res = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                // Only releases inside the view's own bounds count as a tap. The state is flipped
                // before notifying, so the listener gets the new value.
                if (0<=x && x<=getWidth()+0 && 0<=y && y<=getHeight()+0){
                    Log.v("TAG", "INSIDE view");
                    isToggleSelected = !isToggleSelected;
                    if (getOnToggleClickListener() != null)
                        getOnToggleClickListener().onToggle(isToggleSelected());
                    animateToggle();
                }
                // falls through to the default handling
            default:
                // Inside and outside releases alike then reach the superclass handling, whose
                // result is returned.
                res = super.onTouchEvent(event);
        }

        return res;
    }

    @Override
    public boolean performClick() {
        isToggleSelected = !isToggleSelected;
        if (getOnToggleClickListener() != null)
            getOnToggleClickListener().onToggle(isToggleSelected());
        animateToggle();

        return super.performClick();
    }

    private void animateToggle(){
        if (isToggleSelected){
            // The knob slides right by w - h, for example 50 pixels on a 100 by 50 toggle. Its
            // bitmap switches at once rather than when the slide ends.
            ivCircle.animate().x(w - h).setDuration(duration).start();
            ivCircle.setImageBitmap(bitmapOn);
        }else{
            ivCircle.animate().x(0).setDuration(duration).start();
            ivCircle.setImageBitmap(bitmapOff);
        }
    }

    public boolean isToggleSelected(){
        return isToggleSelected;
    }

    /**
     * Sets the state without animation and without calling the listener; does nothing when the
     * state already matches.
     */
    public void justSetToggleSelected(boolean isSelected){
        if (isToggleSelected != isSelected) {
            if (isSelected) {
                ivCircle.setX(w - h);
                ivCircle.setImageBitmap(bitmapOn);
            } else {
                ivCircle.setX(0);
                ivCircle.setImageBitmap(bitmapOff);
            }
            isToggleSelected = isSelected;
        }
    }

    /**
     * The same instant move as justSetToggleSelected, but it notifies the listener when the state
     * actually changes.
     */
    public void setToggleSelected(boolean isSelected){
        if (isToggleSelected != isSelected) {
            if (isSelected) {
                ivCircle.setX(w - h);
                ivCircle.setImageBitmap(bitmapOn);
            } else {
                ivCircle.setX(0);
                ivCircle.setImageBitmap(bitmapOff);
            }
            isToggleSelected = isSelected;
            if (getOnToggleClickListener() != null)
                getOnToggleClickListener().onToggle(isToggleSelected);
        }
    }

    public void setOnToggleClickListener(OnToggleClickListener listener){
        this.listener = listener;
    }

    public OnToggleClickListener getOnToggleClickListener(){
        return listener;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        //begin boilerplate code so parent classes can save state
        Parcelable superState = super.onSaveInstanceState();

        SavedState ss = new SavedState(superState);
        //end

        ss.isToggleSelectedInt = isToggleSelected ? 1 : 0;

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());

            // Going through setToggleSelected means the listener fires on restore only when the
            // saved state differs from the current one.
            if (ss.isToggleSelectedInt == 1)
                this.setToggleSelected(true);
            else
                this.setToggleSelected(false);
        }
    }

    // Interfaces
    public interface OnToggleClickListener{
        public void onToggle(boolean isToggleSelected);
    }

    static class SavedState extends BaseSavedState {

        /**
         * The boolean is kept as 1 or 0 because it is written with Parcel.writeInt.
         */
        int isToggleSelectedInt;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads fields in the order writeToParcel wrote them: superclass state first, then the
         * flag.
         */
        private SavedState(Parcel in) {
            super(in);
            this.isToggleSelectedInt = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.isToggleSelectedInt);
        }

        /**
         * Parcelable requires this so the framework can rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
