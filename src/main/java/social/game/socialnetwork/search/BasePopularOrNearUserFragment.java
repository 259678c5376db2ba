/*
 * Base fragment that shows a three-column grid of users with pull-to-refresh and leaves the actual
 * request to a subclass through getUsers. Building the view wires the swipe layout, adapter and
 * empty view, then starts a first load. Every reload, whether from update, a swipe or
 * updateFromStart, goes through getMoreUsers, which asks for a page from the current offset, hands
 * the result to the adapter and advances or resets the offset. A posted runnable turns the refresh
 * indicator on, and the OnFinished callback turns it off, with the cancel flag ordering the two.
 * User clicks go to the host activity, which must implement OnPopularOrNearUserClick.
 */
package social.game.socialnetwork.search;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_personal.control.BaseChatController;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.search.ui_control.UsersAdapter;
import social.game.socialnetwork.util.loggers.Informer;
import social.game.socialnetwork.views.AppRecyclerView;

/**
 * Abstract fragment. Used as parent for two fragmets with lists of popular and nearby user.
 * Inflate layout and handle basic UI events like click or swipe.
 */
public abstract class BasePopularOrNearUserFragment extends Fragment {

    public enum SearchType {POPULAR, NEARBY}

    /**
     * Argument key for the height handed to UsersAdapter; it is read in onCreate.
     */
    protected static final String CONTENT_HEIGTH = "contentHeight";
    protected static final String TAG = BasePopularOrNearUserFragment.class.getSimpleName();
    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    private OnPopularOrNearUserClick listener;
    private AppRecyclerView rvUsers;
    private SwipeRefreshLayout swipeLayout;
    private UsersAdapter usersAdapter;
    private int contentHeight;

    // search params
    private int offset = 0;
    /**
     * This is false while a load runs and true once it ends, so a posted runnable that arrives
     * after the load has finished does not turn the indicator back on.
     */
    boolean cancel = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ANT",  "onCreate this" + this);
        Log.d("ANT", "onCreate");
        // The retained instance keeps offset and the other fields across activity recreation, and
        // onCreate does not run again for it.
        setRetainInstance(true);
        // Without arguments, contentHeight stays 0.
        if (getArguments() != null) {
            contentHeight = getArguments().getInt(CONTENT_HEIGTH);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("ANT", "onActivityCreated this" + this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ANT", "onCreateView this" + this);
        View parentView = inflater.inflate(R.layout.fragment_popular_or_near_user, container, false);
        initViews(parentView);
        return parentView;
    }


    /**
     * Reloads the user list, showing the refresh indicator until loading is finished.
     */
    public void update(){
        Log.d("ANT", "update this" + this);
        cancel = false;
        // Posting defers the indicator until the swipe layout's message queue runs, which lets
        // update be called while the view is still being set up.
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                if(!cancel) {
                    swipeLayout.setRefreshing(true);
                }
            }
        });
        BasePopularOrNearUserFragment.this.getMoreUsers(new BasePopularOrNearUserFragment.OnFinished() {
            @Override
            public void onFinished() {
                // Stops the indicator and marks the load as done for the posted runnable.
                swipeLayout.setRefreshing(false);
                cancel = true;
            }
        });
    }

    /**
     * Reloads the list from its first page, as a new filter gives a new list.
     */
    public void updateFromStart() {
        // With offset 0, the next request starts at the first user.
        offset = 0;
        update();
    }

    private void initViews(View parentView) {
        swipeLayout = (SwipeRefreshLayout) parentView.findViewById(R.id.swipeContainer);
        swipeLayout.setColorSchemeColors(ColorManager.rose, ColorManager.violet);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                update();
            }
        });

        rvUsers = (AppRecyclerView) parentView.findViewById(R.id.rvUsers);

        GridLayoutManager mChatLayoutManager = new GridLayoutManager(getActivity(), 3) ;
        rvUsers.setLayoutManager(mChatLayoutManager);
        // The adapter starts with no users; getMoreUsers fills it.
        usersAdapter = new UsersAdapter(null, contentHeight);
        usersAdapter.setOnUserClickListener(new UsersAdapter.OnUserClickListener() {
            @Override
            public void onUserClicked(int position, User user) {
                // Forwards the clicked user to the host activity stored in onAttach.
                listener.onPopularOrNearUserClick(user);

            }
        });
        rvUsers.setAdapter(usersAdapter);
        rvUsers.setHasFixedSize(true);

        ViewGroup noPeopleNear = (ViewGroup) parentView.findViewById(R.id.noPeopleNear);
        rvUsers.setEmptyView(noPeopleNear);

        // Loads the first page as soon as the views exist.
        update();

    }

    /**
     * Loads the next users from the current offset and sets them to the adapter.
     * An empty result resets the offset.
     */
    private int getMoreUsers(final OnFinished onFinished) {
        BaseChatController.OnUserReceive userReceiveListener = new BaseChatController.OnUserReceive() {
            @Override
            public void onUserReceive(List<User> users) {
                // For a non-empty page, for example offset 0 with 30 users received, offset
                // becomes 30 and the next update asks from user 30.
                if (users != null && users.size() != 0) {
                        Log.d(TAG, "onUserReceive size:" + users.size() + "   offset:" + offset);
                        usersAdapter.setUsers(users);
                        offset += users.size();

                        if(onFinished != null) onFinished.onFinished();

                } else {
                    // For a null or empty result, the indicator is stopped, the adapter gets that
                    // same result and offset goes back to 0, so the next update starts over.
                    if(onFinished != null) onFinished.onFinished();
                    usersAdapter.setUsers(users);
                    offset = 0;
                }
            }

            @Override
            public void onError(Error err) {
                Log.d(TAG, "onError");

                // On error the offset is kept, so the next update asks for the same page; the host
                // is cast to BaseActivity to show the message.
                if(onFinished != null) onFinished.onFinished();

                Informer.informError((BaseActivity) getActivity(), R.string.no_intenet_connection_line);
            }
        };
        // The page size is the adapter's getMaxElement, and the subclass's int result is returned
        // unchanged.
        return getUsers(offset, usersAdapter.getMaxElement(), userReceiveListener);
    }

    /**
     * Requests up to max users starting at offset and delivers them to the listener.
     */
    protected abstract int getUsers(int offset, int max, BaseChatController.OnUserReceive userReceiveListener);



    /**
     * Callback for when loading users is finished.
     */
    public interface OnFinished {
        public void onFinished();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails here with a ClassCastException
            // that names the activity.
            listener = (OnPopularOrNearUserClick) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the fragment, which is retained across recreation, does not keep the old
        // activity.
        listener = null;
    }

    /**
     * Interface with implemented method could be retruned from fragment for notification about this fragment list item click.
     */
    public interface OnPopularOrNearUserClick {
        public void onPopularOrNearUserClick(User user);
    }


}
