/*
 * Feeds the ages 1 to 99 into AgeHolderRelativeLayout cells and keeps every cell it creates, so
 * the picker can rescale them all and find the one nearest the centre. The middle cell is the
 * attached cell whose horizontal centre lies closest to half the screen width. getAge and
 * isMiddleElementOnTheRight both build on that search.
 */
package social.game.socialnetwork.auth.ui_control.age;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ScalableRecyclerViewAdapter extends RecyclerView.Adapter<ScalableRecyclerViewAdapter.ViewHolder> {

    ArrayList<Integer> items;
    /**
     * Gains one entry per created holder and is never trimmed, so it includes recycled and
     * detached cells.
     */
    List<AgeHolderRelativeLayout> views;
    int width;

    private int getWidth() {
        return width;
    }

    public ScalableRecyclerViewAdapter(int screenWith) {
        this.width = screenWith;
        items = new ArrayList<>();
        for(int i = 1; i <= 99; i++)
            items.add(i);
        views = new LinkedList<>();
    }

    // Provide a reference to the views for each data item
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public AgeHolderRelativeLayout ageHolder;
        public ViewHolder(AgeHolderRelativeLayout v) {
            super(v);
            ageHolder = v;
        }
    }

    @Override
    public ScalableRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                     int viewType) {
        AgeHolderRelativeLayout v = new AgeHolderRelativeLayout(parent.getContext(), width);
        views.add(v);
        ViewHolder vh = new ViewHolder(v);

        return vh;
    }

    private float getMiddleX(View v){
        // v.getWidth() / 2 is integer division done before adding the float x.
        return v.getWidth()/2 + v.getX();
    }

    public AgeHolderRelativeLayout getMiddleElement(){
        // Starts from a large value so the first attached cell always wins. With no attached cell
        // the result is null, and getAge or isMiddleElementOnTheRight would then throw.
        float min = 2.387498E06F;
        AgeHolderRelativeLayout middle = null;
        for(AgeHolderRelativeLayout v : views){
            // Cells without a parent are skipped; on a tie the earlier cell in views is kept.
            if(v.getParent() != null && Math.abs(getWidth()/2 - getMiddleX(v)) < min) {
                min = Math.abs(getWidth() / 2 - getMiddleX(v));
                middle = v;
            }
        }
        return middle;
    }

    public boolean isMiddleElementOnTheRight(){
        AgeHolderRelativeLayout middle = getMiddleElement();
        // With width 1000, a cell at x 380 and width 200 gives 500 - 480 = 20 > 0, so the result
        // is true.
        return getWidth()/2 - getMiddleX(middle) > 0;
    }

    public String getAge(){
        return getMiddleElement().tvAge.getText().toString();
    }


    public void onScroll(){
        for(AgeHolderRelativeLayout v : views)
            v.onScroll();
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // - replace the contents of the view with that element
        holder.ageHolder.setText("" + String.valueOf(items.get(position)));
    }
    @Override
    public int getItemCount() {
        return items.size();
    }
}
