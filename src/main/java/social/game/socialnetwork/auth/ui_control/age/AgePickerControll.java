/*
 * Drives a horizontal RecyclerView of ages as a picker that snaps into place. init attaches a
 * custom layout manager, the adapter and a scroll listener, and every scroll pass asks the adapter
 * to rescale its cells. When scrolling goes idle, the listener picks the first or last visible
 * item, depending on which side of the screen centre the middle cell lies, and smooth-scrolls to
 * it. The nested layout manager bases scroll time on the distance to travel, and getAge reads the
 * label of the attached cell nearest the centre.
 */
package social.game.socialnetwork.auth.ui_control.age;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.RelativeLayout;

public class AgePickerControll {
    private static final String TAG = AgePickerControll.class.toString();

    private ScrollingLinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private ScalableRecyclerViewAdapter adapter;

    public AgePickerControll(RecyclerView recyclerView, int screenWidth){
        this.mRecyclerView = recyclerView;
        init(screenWidth);
    }

    /**
     * Used as an adapter position, so it refers to the item showing age 23.
     */
    public static final int START_POSITION = 22;
    public void setAge(int startPosition){
        // Adapter position is age minus one because the items start at 1. scrollToPosition only
        // brings the item into view and may not centre it.
        mRecyclerView.scrollToPosition(startPosition - 1);
    }

    private void init(int width){
        adapter = new ScalableRecyclerViewAdapter(width);
        // 1000 ms is the snap duration used for distances of TARGET_SEEK_SCROLL_DISTANCE_PX or
        // more.
        mLayoutManager = new ScrollingLinearLayoutManager(mRecyclerView.getContext(), LinearLayoutManager.HORIZONTAL,false, 1000);
        // use a linear layout manager

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setOnScrollListener(new AgeScrollListener());
        // Height is width / 5, the same as one AgeHolderRelativeLayout cell.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, width/5);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mRecyclerView.setLayoutParams(params);
        mRecyclerView.scrollToPosition(START_POSITION);

        // Posted so the first scale pass runs after layout, when cells are attached and have
        // positions.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                adapter.onScroll();
            }
        });
    }

    public void scrollToPos(int pos){
        mRecyclerView.scrollToPosition(pos - 3);
    }

    public String getAge(){
        return adapter.getAge();
    }

    private class AgeScrollListener extends RecyclerView.OnScrollListener{
        private long timeLeft;
        boolean settlingStarted = false;


        @Override
        public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            String scrollState = null;
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                scrollState = "SCROLL_STATE_DRAGGING";
            } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                // timeLeft holds the time settling started, and on idle it becomes the elapsed
                // milliseconds.
                timeLeft = System.currentTimeMillis();
                settlingStarted = true;
                scrollState = "SCROLL_STATE_SETTLING";
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                scrollState = "SCROLL_STATE_IDLE";
                timeLeft = System.currentTimeMillis() - timeLeft;
                int itemLast = mLayoutManager.findLastVisibleItemPosition();
                int itemFirst = mLayoutManager.findFirstVisibleItemPosition();
                // The check is true when the middle cell's centre lies left of the screen centre;
                // the list then snaps toward the first visible item, otherwise toward the last.
                // The boolean tells smoothScrollToPosition which visible edge to measure from.
                if(adapter.isMiddleElementOnTheRight()){
                    mLayoutManager.smoothScrollToPosition(mRecyclerView, null, itemFirst, false);
                } else {
                    mLayoutManager.smoothScrollToPosition(mRecyclerView, null, itemLast, true);
                }
                settlingStarted = false;
            }
            Log.d(TAG, scrollState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Rescales every cell the adapter has created, attached or not, on each scroll pass.
            adapter.onScroll();
        }

    }

    public class ScrollingLinearLayoutManager extends LinearLayoutManager {

        private final int duration;

        public ScrollingLinearLayoutManager(
                Context context,
                int orientation,
                boolean reverseLayout,
                int duration) {
            super(context, orientation, reverseLayout);
            this.duration = duration;
        }

        /**
         * Distance is the item count between the chosen visible edge and the target, multiplied by
         * the first child's width. For example, with itemW 200, current 25 and target 21, it is
         * 800 px. When that is zero, the middle cell's absolute y is used instead.
         */
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                           int position, boolean right) {
            final int currentPosition;
            if(right)
                currentPosition = mLayoutManager.findFirstVisibleItemPosition();
            else
                currentPosition = mLayoutManager.findLastVisibleItemPosition();
            // Requires at least one attached child and a non-null middle cell from the adapter.
            final int itemW = recyclerView.getChildAt(0).getWidth();
            float y = adapter.getMiddleElement().getY();
            int distanceInPixels = Math.abs((currentPosition - position) * itemW);
            if (distanceInPixels == 0) {
                distanceInPixels = (int) Math.abs(y);
            }
            SmoothScroller smoothScroller =
                    new SmoothScroller(mRecyclerView.getContext(), distanceInPixels, duration);
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        private class SmoothScroller extends LinearSmoothScroller {

            private static final int TARGET_SEEK_SCROLL_DISTANCE_PX = 100;

            private final float distanceInPixels;
            private final float duration;

            public SmoothScroller(Context context, int distanceInPixels, int duration) {
                super(context);
                this.distanceInPixels = distanceInPixels;
                float millisecondsPerPx =
                        calculateSpeedPerPixel(context.getResources().getDisplayMetrics());
                // Below 100 px the duration is the distance times the platform's per-pixel scroll
                // speed. From 100 px up, the fixed duration passed in is used whatever the
                // distance.
                this.duration =
                        distanceInPixels < TARGET_SEEK_SCROLL_DISTANCE_PX ?
                                (int) (Math.abs(distanceInPixels) * millisecondsPerPx) :
                                duration;
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Delegates so the scroller uses the outer manager's direction toward the target.
                return ScrollingLinearLayoutManager.this
                        .computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected int calculateTimeForScrolling(int dx) {
                // Scales the duration in proportion to the distance requested. With
                // distanceInPixels 800 and duration 1000, a 200 px step gets 250 ms.
                float proportion = (float) dx / distanceInPixels;
                return (int) (duration * proportion);
            }
        }
    }
}
