/*
 * Builds a sliding panel of five brush-size buttons carrying the values 3, 6, 9, 12 and 16, adds
 * it to the given container and reports the tapped value to a listener. Single selection is kept
 * by remembering the last tapped button and unselecting it first. setColor recolors all five
 * buttons from the same two drawables, one for the icon and one for the background. Showing,
 * hiding and the open state are delegated to MovingPanel.
 */
package social.game.socialnetwork.chat_game.image.painter.panels;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.util.movingpanel.MovingPanel;
import social.game.socialnetwork.util.movingpanel.animators.DrawingPanelAnimator;
import social.game.socialnetwork.views.appviews.AppImageView;

public class SizePanelControl implements IPanelControl {

    /**
     * Value of the fifth, preselected button; getDefault lets the caller start with the size
     * already highlighted.
     */
    private static final int DEF_SIZE = 16;

    public interface OnSizePanelClickListener {
        void onSizePanelClicked(int size);
    }

    private MovingPanel drawingPanelSizePicker;
    private ViewGroup frameLayout;

    /**
     * The buttons are kept as fields so setColor can recolor them later.
     */
    private AppImageView ivSize1;
    private AppImageView ivSize2;
    private AppImageView ivSize3;
    private AppImageView ivSize4;
    private AppImageView ivSize5;

    private View lastSelected = null;
    private OnSizePanelClickListener onSizePanelClickListener;

    public SizePanelControl(ViewGroup frameLayout) {
        this.frameLayout = frameLayout;
        init();
    }

    public int getDefault() {
        return DEF_SIZE;
    }

    private void init() {

        View sizePiskerLayout = LayoutInflater.from(frameLayout.getContext())
                .inflate(R.layout.size_picker_layout, frameLayout, false);
        ivSize1 = (AppImageView) sizePiskerLayout.findViewById(R.id.ivSize1);
        ivSize2 = (AppImageView) sizePiskerLayout.findViewById(R.id.ivSize2);
        ivSize3 = (AppImageView) sizePiskerLayout.findViewById(R.id.ivSize3);
        ivSize4 = (AppImageView) sizePiskerLayout.findViewById(R.id.ivSize4);
        ivSize5 = (AppImageView) sizePiskerLayout.findViewById(R.id.ivSize5);

        // Values are passed to the listener exactly as given here; their unit depends on the
        // receiver.
        setOnCLick(ivSize1, 3);
        setOnCLick(ivSize2, 6);
        setOnCLick(ivSize3, 9);
        setOnCLick(ivSize4, 12);
        setOnCLick(ivSize5, DEF_SIZE);

        ivSize5.setSelected(true);

        lastSelected = ivSize5;

        drawingPanelSizePicker = new MovingPanel(sizePiskerLayout,
                new DrawingPanelAnimator(sizePiskerLayout));
        drawingPanelSizePicker.setMarginTop(-(int) frameLayout.getContext().getResources()
                .getDimension(R.dimen.imageEditPanelHeigth));

        frameLayout.addView(drawingPanelSizePicker.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnSizePanelClickListener(
            OnSizePanelClickListener onSizePanelClickListener) {
        this.onSizePanelClickListener = onSizePanelClickListener;
    }

    /**
     * A tap moves the selection even when no listener is set; the listener is called after the
     * highlight changes.
     */
    private void setOnCLick(AppImageView iv, final int size) {
        iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (lastSelected != null) {
                    lastSelected.setSelected(false);
                }
                lastSelected = iv;
                iv.setSelected(true);
                if (onSizePanelClickListener != null) {
                    onSizePanelClickListener.onSizePanelClicked(size);
                }
            }
        });
    }

    /**
     * The icon drawable is loaded once and the same instance is handed to all five buttons, while
     * setColorToIV loads a separate background drawable for each.
     */
    public void setColor(int c) {
        Drawable srcDrawable = frameLayout.getResources().getDrawable(
                R.drawable.ic_size_picker_panel);
        setColorToIV(ivSize1, srcDrawable, c);
        setColorToIV(ivSize2, srcDrawable, c);
        setColorToIV(ivSize3, srcDrawable, c);
        setColorToIV(ivSize4, srcDrawable, c);
        setColorToIV(ivSize5, srcDrawable, c);
    }

    /**
     * The icon gets the color with no state map. The background gets ColorManager.chatBg plus a
     * map assigning the color to the pressed and selected states. The background drawable is
     * mutated so this button's drawable does not share state with others loaded from the same
     * resource.
     */
    private void setColorToIV(AppImageView iv, Drawable srcDrawable, int color) {

        iv.setStateDrawable(color, srcDrawable, null);

        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        map.put(android.R.attr.state_pressed, color);
        map.put(android.R.attr.state_selected, color);

        Drawable backDrawable = frameLayout.getResources()
                .getDrawable(R.drawable.ic_select_size_picker).mutate();

        iv.setBackgroundStateDrawable(backDrawable, ColorManager.chatBg, map);
    }

    /**
     * Bringing the view to front puts the most recently opened panel above any other views sharing
     * frameLayout.
     */
    @Override
    public void appear() {
        drawingPanelSizePicker.getView().bringToFront();
        drawingPanelSizePicker.appear();
    }

    @Override
    public void disappear() {
        drawingPanelSizePicker.disappear();
    }

    @Override
    public boolean isOpened() {
        return drawingPanelSizePicker.isOpened();
    }
}
