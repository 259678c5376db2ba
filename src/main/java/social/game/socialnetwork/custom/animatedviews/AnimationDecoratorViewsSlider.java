/*
 * Makes a group of decorated views act as a single-choice selector. One shared
 * OnTouchInteractionListener is installed on every decorator. A touch on one view disables clicks
 * on the others. The release re-enables them all and, if it was a click, moves the view selected
 * state to that view and reports its tag. Selection changes at release time, not at the end of the
 * click animation.
 */
package social.game.socialnetwork.custom.animatedviews;

import android.view.View;

import java.util.LinkedList;
import java.util.List;

public class AnimationDecoratorViewsSlider {
    private List<AnimationDecorator> viewsContainer = new LinkedList<>();
    /**
     * Null until a click or setSelected picks a view; getSelectionTag needs it set.
     */
    private AnimationDecorator selectedView;

    public interface OnSliderClickListener{
        void OnSliderClick(Object selectionTag);
    }

    private OnSliderClickListener onSliderClickListener;

    public void setOnSliderClickListener(OnSliderClickListener onSliderClickListener) {
        this.onSliderClickListener = onSliderClickListener;
    }

    public OnSliderClickListener getOnSliderClickListener() {
        return onSliderClickListener;
    }

    public AnimationDecorator getSelectedView() {
        return selectedView;
    }

    public Object getSelectionTag(){
        return  selectedView.getView().getTag();
    }

    /**
     * Installing the shared listener replaces any touch interaction listener the decorators
     * already had.
     */
    public AnimationDecoratorViewsSlider(AnimationDecorator... views) {
        for(AnimationDecorator v : views){
            viewsContainer.add(v);
        }
        init();
    }

    private void init(){
        AnimationDecorator.OnTouchInteractionListener onTouchInteractionListener = new AnimationDecorator.OnTouchInteractionListener() {
            @Override
            public void onStartedTouch(View view) {
                for (AnimationDecorator deco : viewsContainer){
                    if(deco.getView() != view)
                        deco.setEnableClick(false);
                }
            }

            @Override
            public void onTouchCancelled(View view, boolean onClickOccured) {
                AnimationDecorator cancelledTouchDeco = null;
                for (AnimationDecorator deco : viewsContainer){
                    deco.setEnableClick(true);
                    if(view == deco.getView()){
                        cancelledTouchDeco = deco;
                    }
                }

                // Only clicks change selection; a release outside keeps the previous choice.
                if(onClickOccured){
                    if(getOnSliderClickListener() != null)
                        getOnSliderClickListener().OnSliderClick(view.getTag());

                    // The previous view is cleared before the new one is marked, so the two do not
                    // both stay selected.
                    if(selectedView != null)
                        selectedView.getView().setSelected(false);
                    view.setSelected(true);
                    selectedView = cancelledTouchDeco;
                }
            }
        };

        for(AnimationDecorator v : viewsContainer){
            v.setOnTouchInteractionListener(onTouchInteractionListener);
        }
    }

    /**
     * Marks the view selected without firing the slider listener and without clearing the previous
     * view's selected state. A view outside the group changes nothing.
     */
    public void setSelected(View v) {
        for (AnimationDecorator deco : viewsContainer){
            if(v == deco.getView()){
                selectedView = deco;
                selectedView.getView().setSelected(true);
            }
        }
    }


}
