/*
 * Keeps an empty view in step with a RecyclerView by registering one shared observer on whichever
 * adapter is set. A single check runs on adapter swaps, empty-view changes and item inserts,
 * removals and full changes.
 */
package social.game.socialnetwork.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView with an empty view: while the adapter has no items the empty view shows and the
 * list is hidden, and the reverse otherwise. Each check is reported to OnAdapterSizeChanged after
 * the visibilities are set, so the callback may override them.
 */
public class AppRecyclerView extends RecyclerView {

    private View emptyView;
    private OnAdapterSizeChanged onAdapterSizeChanged;

    public interface OnAdapterSizeChanged {
        void onEmptyViewVisible(boolean isEmptyViewVisible);
    }

    /**
     * Only these three notifications are handled, because a range change or a move leaves the item
     * count as it was.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public AppRecyclerView(Context context) {
        super(context);
    }

    public AppRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AppRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer comes off the old adapter first, so a replaced adapter can no longer toggle
        // this view's visibility.
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        // The check runs right away because the items a new adapter already holds send no
        // notification.
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        // The empty view may be set before or after the adapter; whichever comes last triggers the
        // first real check.
        checkIfEmpty();
    }

    public void setOnAdapterSizeChanged(OnAdapterSizeChanged onAdapterSizeChanged) {
        // Setting the listener does not call it; it first hears from the next check.
        this.onAdapterSizeChanged = onAdapterSizeChanged;
    }

    private void checkIfEmpty() {
        // Until both exist nothing changes, so a null adapter leaves the last visibilities in
        // place.
        if (emptyView == null || getAdapter() == null) {
            return;
        }
        boolean empty = getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        // The list goes INVISIBLE rather than GONE and keeps its layout space; for example, 0
        // items gives an empty view VISIBLE, the list INVISIBLE and the callback true.
        setVisibility(empty ? INVISIBLE : VISIBLE);
        if (onAdapterSizeChanged != null) {
            onAdapterSizeChanged.onEmptyViewVisible(empty);
        }
    }
}
