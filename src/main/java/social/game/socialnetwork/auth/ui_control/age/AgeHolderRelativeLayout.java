/*
 * One cell of a horizontal age picker: a square a fifth of the screen wide with a centred age
 * label. As the cell moves, onScroll scales and fades the label by its x position, largest at the
 * screen centre and shrinking linearly toward either edge. The label turns violet only near the
 * centre.
 */
package social.game.socialnetwork.auth.ui_control.age;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.App.helpers.FontSetter;
import social.game.socialnetwork.R;

public class AgeHolderRelativeLayout extends RelativeLayout{
    private int screenWidth;
    public TextView tvAge;
    private int size;

    private float slopeLeft;
    private float interceptLeft;
    private float slopeRight;
    private float interceptRight;

    private static final float SCALE_START =0.2f;

    public AgeHolderRelativeLayout(Context context, int screenWidth) {
        super(context);
        this.screenWidth = screenWidth;
        init();
    }

    private void init(){
        // Five cells fit across the screen.
        size = screenWidth / 5;
        RelativeLayout.LayoutParams llParams = new RelativeLayout.LayoutParams(size, size);
        setLayoutParams(llParams);
        tvAge = new TextView(getContext());
        tvAge.setTextSize(getResources().getInteger(R.integer.age_text_size));
        tvAge.setTextColor(ColorManager.violet);
        FontSetter.setHelveticaNeueThinFont(tvAge);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        tvAge.setLayoutParams(params);
        addView(tvAge);
        initVars();
    }

    // Linear scale functions of the x position, peaking at the center of the screen
    private void initVars(){
        // For screenWidth 1000 and size 200, slopeLeft = 1.6 / 1200 ≈ 0.001333 and interceptLeft =
        // 0.8 * 400 / 1200 + 0.2 ≈ 0.4667. That gives scale 1.0 at the centred x of 400 and 0.2 at
        // x = -200, fully off the left edge.
        slopeLeft = 2 * (1- SCALE_START) / (screenWidth + size);
        interceptLeft = ((float)(1- SCALE_START))*(size*2)/(screenWidth + size) + SCALE_START;

        // With the same numbers, slopeRight ≈ -0.001333 and interceptRight ≈ 0.2 + 0.8 * 2000 /
        // 1200 ≈ 1.5333. That gives 1.0 at x = 400 and 0.2 at x = 1000, so both lines meet at the
        // centre.
        slopeRight = -2 * (1- SCALE_START) / (screenWidth + size);
        interceptRight = SCALE_START - ((float)(1- SCALE_START)*(screenWidth*-2)/(screenWidth + size));
    }

    public void setText(String text){
        tvAge.setText(text);
    }

    public void onScroll(){
        // (screenWidth - size) / 2 is the x at which the cell sits centred. Alpha is 2.5 times the
        // scale, so it reaches 1 at scale 0.4 and is 0.5 at the edges.
        if( getX() > ((screenWidth - size)/2)) {
            float f = (slopeRight * getX()) + interceptRight;
            tvAge.setAlpha(f * 2.5f);
            tvAge.setScaleX(f);
            tvAge.setScaleY(f);
        }else {
            float f = slopeLeft * getX()  + interceptLeft;
            tvAge.setAlpha(f * 2.5f);
            tvAge.setScaleX(f);
            tvAge.setScaleY(f);
        }

        // Violet band is strictly within a tenth of the screen width of the centred x, for example
        // 300 < x < 500 in the example above.
        if(getX() > (((screenWidth - size)/2) - screenWidth/10) && getX() < (((screenWidth - size)/2) + screenWidth/10)) {
            tvAge.setTextColor(ColorManager.violet);
        } else {
            tvAge.setTextColor(ColorManager.iconGray);
        }
    }

}
