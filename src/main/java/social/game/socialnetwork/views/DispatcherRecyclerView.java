/*
 * A RecyclerView that reports every touch event to an optional callback before normal dispatch.
 * The callback only observes events and cannot consume them, because the result always comes from
 * the superclass.
 */
package social.game.socialnetwork.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DispatcherRecyclerView extends RecyclerView {

    private DispatcherCallback callback;


    public DispatcherRecyclerView(Context context) {
        super(context);
    }

    public DispatcherRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DispatcherRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDispatcherCallback(DispatcherCallback callback) {
        this.callback = callback;
    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With no callback set, dispatch behaves exactly like a plain RecyclerView.
        if (callback != null)
            callback.onDispatch(ev);
        return super.dispatchTouchEvent(ev);
    }

    public interface DispatcherCallback{

        void onDispatch(MotionEvent ev);

    }

}
