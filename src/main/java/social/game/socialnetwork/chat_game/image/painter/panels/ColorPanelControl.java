/*
 * Builds a sliding panel of five color swatches, adds it to the given container and reports each
 * tapped swatch's color to a listener. Single selection is kept by remembering the last tapped
 * swatch and unselecting it before selecting the new one. Showing, hiding and the open state are
 * delegated to MovingPanel.
 */
package social.game.socialnetwork.chat_game.image.painter.panels;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.util.movingpanel.MovingPanel;
import social.game.socialnetwork.util.movingpanel.animators.DrawingPanelAnimator;

public class ColorPanelControl implements IPanelControl {
    
    /**
     * Color of the first, preselected swatch; getDefault lets the caller start the paint with the
     * color already highlighted.
     */
    private static final int DEF_COLOR = ColorManager.rose;

    public interface OnColorPickerListener {
        void onColorSelected(int color);
    }

    private MovingPanel colorPanelPicker;
    private OnColorPickerListener onColorPickerListener;
    private View lastSelected = null;

    private ViewGroup frameLayout;

    public ColorPanelControl(ViewGroup frameLayout) {
        this.frameLayout = frameLayout;
        init();
    }
    
    public int getDefault() {
        return DEF_COLOR;
    }

    /**
     * The layout is inflated without attaching it, because it goes into a MovingPanel whose view
     * is then added to frameLayout.
     */
    private void init() {
        View colorPickerLayout = LayoutInflater.from(frameLayout.getContext())
                .inflate(R.layout.color_picker_layout, frameLayout, false);
        View ivColor1 = colorPickerLayout.findViewById(R.id.color1);
        View ivColor2 = colorPickerLayout.findViewById(R.id.color2);
        View ivColor3 = colorPickerLayout.findViewById(R.id.color3);
        View ivColor4 = colorPickerLayout.findViewById(R.id.color4);
        View ivColor5 = colorPickerLayout.findViewById(R.id.color5);

        setOnCLick(ivColor1, DEF_COLOR);
        setOnCLick(ivColor2, ColorManager.violet);
        setOnCLick(ivColor3, ColorManager.colorDraw);
        setOnCLick(ivColor4, ColorManager.notification);
        setOnCLick(ivColor5, ColorManager.online);

        ivColor1.setSelected(true);
        lastSelected = ivColor1;

        colorPanelPicker = new MovingPanel(colorPickerLayout,
                new DrawingPanelAnimator(colorPickerLayout));
        colorPanelPicker.setMarginTop(-(int) frameLayout.getContext().getResources()
                .getDimension(R.dimen.imageEditPanelHeigth));

        frameLayout.addView(colorPanelPicker.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnColorPickerListener(OnColorPickerListener onColorPickerListener) {
        this.onColorPickerListener = onColorPickerListener;
    }

    /**
     * A tap moves the selection even when no listener is set; the listener is called after the
     * highlight changes.
     */
    private void setOnCLick(View iv, final int color) {
        iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (lastSelected != null) {
                    lastSelected.setSelected(false);
                }
                lastSelected = iv;
                iv.setSelected(true);
                if (onColorPickerListener != null) {
                    onColorPickerListener.onColorSelected(color);
                }
            }
        });
    }
    
    /**
     * Bringing the view to front puts the most recently opened panel above any other views sharing
     * frameLayout.
     */
    @Override
    public void appear() {
        colorPanelPicker.getView().bringToFront();
        colorPanelPicker.appear();
    }
    
    @Override
    public void disappear() {
        colorPanelPicker.disappear();
    }
    
    @Override
    public boolean isOpened() {
       return colorPanelPicker.isOpened();
    }
}
