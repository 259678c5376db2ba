/*
 * Shows the conversations in a RecyclerView, with pull-to-refresh, an empty view, a no-internet
 * banner and a swipe gesture that slides a row left to reveal its remove button. Row touch events
 * come in through the adapter listener methods and are passed to ChatFeedTouchListener. That
 * listener moves only the last touched row. While a horizontal swipe is in progress it turns off
 * vertical scrolling and pull-to-refresh through the shared scrollEnabled flag. Data from the host
 * activity's broadcasts goes straight to the adapter, and item clicks go back to the activity
 * through ChatListFragmentListener.
 */
package social.game.socialnetwork.chat_personal.chatlists;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;

import java.util.List;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.conrollers.InternetConnectionControl;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_personal.control.ChatController;
import social.game.socialnetwork.model.message.Conversation;
import social.game.socialnetwork.model.message.Message;
import social.game.socialnetwork.util.movingpanel.MovingPanel;
import social.game.socialnetwork.views.AppRecyclerView;

public class ChatListFragment extends Fragment implements ChatThreadsAdapter.OnChatThreadAdapterListener, InternetConnectionControl.OnInternetConnectionListener {
    private AppRecyclerView rvChatThreads;
    private ChatThreadsAdapter adapter;
    private ChatListFragmentListener listener;
    private View line;

    private ChatFeedTouchListener chatFeedTouchListener;

    /**
     * Distance a row slides open; ChatThreadViewHolder computes the same getPixel(80) for its
     * extra row width, so the two values must change together.
     */
    private static final int MOVE_DIST = UIHelper.getPixel(80);

    /**
     * Read by the layout manager override on every scroll check; false freezes vertical scrolling
     * during a row swipe.
     */
    private boolean scrollEnabled = true;
    private SwipeRefreshLayout swipeContainer;
    private ViewGroup parentView;
    protected MovingPanel inAppNotificationNoInternet;

    @Override
    public void onStart() {
        super.onStart();
        // Connectivity changes are heard only while started; onStop removes the listener so the
        // shared controller stops calling back into a stopped fragment.
        InternetConnectionControl.get().addListener(this);
    }

    @Override
    public void onStop() {
        InternetConnectionControl.get().removeListener(this);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        parentView = (ViewGroup) inflater.inflate(R.layout.fragment_chat_list, container, false);

        ViewGroup noMessagesContainer = (ViewGroup) parentView.findViewById(R.id.noMessagesContainer);
        rvChatThreads = (AppRecyclerView) parentView.findViewById(R.id.rvChatThreads);
        // AppRecyclerView shows noMessagesContainer in place of the list while the adapter is
        // empty.
        rvChatThreads.setEmptyView(noMessagesContainer);
        line = parentView.findViewById(R.id.line);


        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            public boolean canScrollVertically() {
                // Both conditions must hold, so the list scrolls only when it normally could and
                // no row swipe is in progress.
                return scrollEnabled && super.canScrollVertically();
            }
        };
        adapter = new ChatThreadsAdapter(getActivity(), this);


        rvChatThreads.setOnAdapterSizeChanged(new AppRecyclerView.OnAdapterSizeChanged() {
            @Override
            public void onEmptyViewVisible(boolean isEmptyViewVisible) {
                // The divider is made INVISIBLE rather than GONE while the empty view shows, so it
                // keeps its space in the layout.
                if (isEmptyViewVisible) {
                    if (line != null) {
                        line.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        chatFeedTouchListener = new ChatFeedTouchListener();
        rvChatThreads.setLayoutManager(mLayoutManager);
        rvChatThreads.setAdapter(adapter);
        rvChatThreads.setHasFixedSize(true);
        swipeContainer = (SwipeRefreshLayout) parentView.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setColorSchemeColors(ColorManager.rose,
                ColorManager.violet);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshChatList();
            }
        });

        return parentView;
    }


    private void refreshChatList() {

        // Both callbacks stop the spinner, so it does not stay on after a finished request; only
        // success replaces the adapter's rows with the fetched list.
        CtrlReg.get().chatController
                .getConversations(new ChatController.OnConversationListener() {

                    @Override
                    public void onError() {
                        Log.e("App", "ChatListFragment onRefresh error");
                        swipeContainer.setRefreshing(false);
                    }

                    @Override
                    public void onConversationReceived(List<Conversation> list) {
                        adapter.update(list);
                        swipeContainer.setRefreshing(false);
                    }
                });
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
        // Swipe refresh follows the scroll state
        swipeContainer.setEnabled(scrollEnabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter refresh without a list runs on every resume; a reload from the chat
        // controller happens only through refreshChatList.
        adapter.update();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // parentView exists by now because onCreateView has already run, so the banner can be
        // attached to it here.
        initinAppNotificationNoInternet();

        // If the activity was opened with the update flag then refresh conversations
        if (getActivity().getIntent() != null &&
                getActivity().getIntent().getBooleanExtra(ChatListActivity.UPDATE_FLAG, false)) {
            // setRefreshing(true) only shows the spinner and does not call the refresh listener,
            // so refreshChatList is called directly.
            swipeContainer.setRefreshing(true);
            refreshChatList();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ChatListFragmentListener, or this cast throws
        // ClassCastException.
        listener = (ChatListFragmentListener) activity;
    }

    public void onUserTyping(String convId, String userId) {
        adapter.onUserTyping(convId, userId);
    }

    public void onUserOnlineChange(String convId, String userId, boolean isOnline) {
        adapter.onUserOnlineChange(convId, userId, isOnline);
    }

    public void messageReceived(Message msg) {
        adapter.sortConversations(msg);
    }

    @Override
    public void onItemDown(View v, int pos) {
        // The row's touch handler calls this before onTouch for the same ACTION_DOWN, so a row
        // left open is closed before the new gesture is tracked.
        chatFeedTouchListener.onDownOccured(v);
    }

    @Override
    public void onTouch(MotionEvent me) {
        chatFeedTouchListener.onTouch(rvChatThreads, me);
    }

    @Override
    public void onItemClicked(Conversation thread, int pos) {
        listener.onItemClicked(thread);
    }

    @Override
    public void itemAdded(int pos) {

    }

    @Override
    public void itemRemoved(int pos, int curSize) {
        // Only an analytics event; the removal itself is handled by the adapter.
        FlurryAgent.logEvent(FlurryConst.Conversations_Delete_Conversation);
    }

    public interface ChatListFragmentListener {
        void onItemClicked(Conversation conversation);
    }

    /**
     * Tracks one row, lastView, as the swipe target. It uses raw screen coordinates because the
     * row moves under the finger, which would shift view-relative X.
     */
    private class ChatFeedTouchListener implements View.OnTouchListener {
        private PointF down = new PointF();
        private final int OFFSET = UIHelper.getPixel(40);
        private final int DURATION = 200;
        private boolean swipeBeginToLeft = false;
        private boolean swipeBeginToRight = false;
        private View lastView;

        public void onDownOccured(View v) {
            // Order matters: the previously open row is animated closed before lastView is
            // replaced, and only when a different row is touched.
            if (lastView != null && lastView.getTranslationX() < 0 && lastView != v) {
                resetItems(0);
            }
            lastView = v;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float x = event.getRawX();
            float y = event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.v("ANT", "ACTION_DOWN");
                    down.x = x;
                    down.y = y;
                    // Each gesture starts with no direction; one is fixed only after the finger
                    // travels more than OFFSET horizontally.
                    swipeBeginToLeft = swipeBeginToRight = false;
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    Log.v("ANT", "ACTION_UP");
                    // Release and cancel go to resetItems, which decides from the drag distance
                    // whether the row snaps open or closed; scrolling is restored in every case.
                    if (swipeBeginToLeft) {
                        resetItems((int) (down.x - x - OFFSET));
                    }
                    if (swipeBeginToRight) {
                        resetItems((int) (MOVE_DIST - (x - down.x) - OFFSET));
                    }
                    setScrollEnabled(true);
                    return false;
                case MotionEvent.ACTION_MOVE:
                    Log.v("ANT", "ACTION_MOVE");
                    if (swipeBeginToLeft) {
                        // Example, taking MOVE_DIST as 160 and OFFSET as 80 pixels: the finger 200
                        // pixels left of the down point gives dx = 200 - 80 = 120, so the row sits
                        // at -120. At 300 pixels, dx = 220 is clamped to 160.
                        moveItems(down.x - x - OFFSET);
                        return false;
                    }
                    if (swipeBeginToRight) {
                        // Closing an open row: dx starts at MOVE_DIST and falls as the finger
                        // moves right; with 160 and 80, a move of 120 pixels right gives 160 -
                        // (120 - 80) = 120.
                        moveItems(MOVE_DIST - (x - down.x - OFFSET));
                        return false;
                    }
                    if (down.x - x > OFFSET) {
                        // A left swipe cannot start on a row that is already open, and the
                        // right-swipe branch below cannot start on a row that is closed.
                        if (lastView.getTranslationX() < 0) {
                            return false;
                        }
                        swipeBeginToLeft = true;
                        // Once a direction is fixed, list scrolling and pull-to-refresh are turned
                        // off, so the list does not scroll under a horizontal drag.
                        setScrollEnabled(false);
                        moveItems(down.x - x - OFFSET);
                        return false;
                    }
                    if (x - down.x > OFFSET) {
                        if (lastView.getTranslationX() == 0) {
                            return false;
                        }
                        swipeBeginToRight = true;
                        setScrollEnabled(false);
                        moveItems(MOVE_DIST - (x - down.x - OFFSET));
                        return false;
                    }
                    break;
            }
            return false;
        }

        private void moveItems(float dx) {
            // dx is clamped to 0..MOVE_DIST, so a row never moves right of its rest position or
            // further left than fully open.
            if (dx > MOVE_DIST) {
                dx = MOVE_DIST;
            } else if (dx < 0) {
                dx = 0;
            }

            lastView.setTranslationX(-dx);

        }

        public void resetItems(int dist) {
            // Snap to the open position past half the distance, otherwise close
            if (dist > MOVE_DIST / 2) {
                // With MOVE_DIST 160, dist 81 opens the row to -160, and dist 80 or less closes
                // it; resetItems(0) always closes.
                lastView.animate().translationX(-MOVE_DIST).setDuration(DURATION).start();
            } else {
                lastView.animate().translationX(0).setDuration(DURATION).start();
            }
        }
    }

    @Override
    public void onInternetAppear() {
        // The null checks cover a connectivity callback that arrives before the banner is built.
        if (inAppNotificationNoInternet != null) {
            inAppNotificationNoInternet.disappear();
        }
    }

    @Override
    public void onInternetDisappear() {
        if (inAppNotificationNoInternet != null) {
            inAppNotificationNoInternet.appear();
        }
    }

    private void initinAppNotificationNoInternet() {
        // The banner is inflated with parentView only for its layout params, then added separately
        // at full width and its own height.
        inAppNotificationNoInternet = new MovingPanel(LayoutInflater.from(getActivity()).inflate(R.layout.no_internet_line, parentView, false));
        parentView.addView(inAppNotificationNoInternet.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
