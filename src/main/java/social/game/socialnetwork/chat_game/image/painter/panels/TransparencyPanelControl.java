/*
 * Builds a sliding opacity panel with a progress bar and a percentage label, adds it to the given
 * container and forwards every progress change to a listener. Both the bar and the label start at
 * 100. Showing, hiding and the open state are delegated to MovingPanel.
 */
package social.game.socialnetwork.chat_game.image.painter.panels;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import social.game.socialnetwork.R;
import social.game.socialnetwork.search.ui_control.SingleProgressBar;
import social.game.socialnetwork.util.movingpanel.MovingPanel;
import social.game.socialnetwork.util.movingpanel.animators.DrawingPanelAnimator;

public class TransparencyPanelControl implements IPanelControl {

    public interface OnTransparencyChangeListener {
        void onTrancparencyChanged(int transparency);
    }

    private MovingPanel transparencyPanel;
    private ViewGroup frameLayout;

    private TextView tvTransparency;
    private SingleProgressBar transparencyProgressBar;

    private OnTransparencyChangeListener onTransparencyChangeListener;

    public TransparencyPanelControl(ViewGroup frameLayout) {
        this.frameLayout = frameLayout;
        init();
    }

    /**
     * The layout is inflated without attaching it, because it goes into a MovingPanel whose view
     * is then added to frameLayout.
     */
    private void init() {
        View sizePickerLayout = LayoutInflater.from(frameLayout.getContext()).inflate(
                R.layout.trancparency_picker_layout, frameLayout, false);
        tvTransparency = (TextView) sizePickerLayout.findViewById(R.id.tvTransparency);
        transparencyProgressBar = (SingleProgressBar) sizePickerLayout
                .findViewById(R.id.transparencyProgressBar);

        // Label and bar are both set to 100 here, since the change listener is attached only
        // afterwards and would not update the label.
        tvTransparency.setText("100%");
        transparencyProgressBar.setProgress(100);

        transparencyProgressBar
                .setOnProgressChangeListener(new SingleProgressBar.OnProgressChangeListener() {

                    // The label is updated before the listener call, so it shows the value even
                    // with no listener set; progress is forwarded unchanged, so 40 becomes "40%"
                    // and 40.
                    @Override
                    public void onProgressChanged(int progress) {
                        tvTransparency.setText(progress + "%");
                        if (onTransparencyChangeListener != null) {
                            onTransparencyChangeListener.onTrancparencyChanged(progress);
                        }
                    }
                });

        transparencyPanel = new MovingPanel(sizePickerLayout, new DrawingPanelAnimator(
                sizePickerLayout));
        transparencyPanel.setMarginTop(-(int) frameLayout.getContext().getResources()
                .getDimension(R.dimen.imageEditPanelHeigth));
        frameLayout.addView(transparencyPanel.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnTransparencyChangeListener(
            OnTransparencyChangeListener onTransparencyChangeListener) {
        this.onTransparencyChangeListener = onTransparencyChangeListener;
    }

    /**
     * Bringing the view to front puts the most recently opened panel above any other views sharing
     * frameLayout.
     */
    @Override
    public void appear() {
        transparencyPanel.getView().bringToFront();
        transparencyPanel.appear();
    }

    @Override
    public void disappear() {
        transparencyPanel.disappear();
    }

    @Override
    public boolean isOpened() {
        return transparencyPanel.isOpened();
    }
}
