/*
 * Shows a three-column grid of suggested users and builds its adapter only when two conditions
 * both hold: the user manager has been initialized and the parent has finished a layout pass. Each
 * condition sets its own flag and calls afetrInit, and whichever arrives second creates the
 * adapter and unregisters the layout listener. Until the adapter exists, refresh, skip, update and
 * size events do nothing. The empty-view callback switches between a loading animation and a
 * no-people panel depending on whether the user manager is still loading.
 */
package social.game.socialnetwork.game.ui_control.bottom;

import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;

import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.game.ui_control.LoadingControl;
import social.game.socialnetwork.game.ui_control.MyFutureIdolCacheManager;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.search.ui_control.UsersAdapter;
import social.game.socialnetwork.views.AppRecyclerView;

public class SmallGameCreationBottomController extends BaseGameCreationBottomController
{

    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;
    private LoadingControl loadingControl;

    /**
     * Set by the global layout callback. Together with onUserManagerInited it gates adapter
     * creation in afetrInit.
     */
    private boolean onGlobalLayout = false;
    private boolean onUserManagerInited = false;
    private AppRecyclerView rvUsers;
    private SwipeRefreshLayout swipeLayout;
    private UsersAdapter usersAdapter;

    /**
     * Passing onInited as true means the manager is already initialized, so only the layout pass
     * is awaited. The layout is inflated with attachToRoot true, so it goes straight into parent.
     */
    public SmallGameCreationBottomController(ViewGroup parent, MyFutureIdolCacheManager userManager, boolean onInited, OnBottomControllerCallback callback)
    {
        super(parent, userManager, callback);
        this.onUserManagerInited = onInited;
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_game_small_photo, parent, true);
        init(v);
    }


    private void init(View v)
    {
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainer);
        swipeLayout.setColorSchemeColors(ColorManager.rose, ColorManager.violet);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Before afetrInit has built the adapter there is nothing to refresh, so the
                // spinner is just stopped.
                if(usersAdapter==null){
                    swipeLayout.setRefreshing(false);
                }else {
                    // getMaxElement bounds how many users count as shown. Their ids are read and
                    // reported as skipped before clearFirstAmount changes the manager's list, so
                    // swapping these two calls would report ids taken from the already-cleared
                    // list.
                    callback.skipSuggestedUsers(userManager.getUserIdList( usersAdapter.getMaxElement()));
                    userManager.clearFirstAmount( usersAdapter.getMaxElement());
                    usersAdapter.notifyDataSetChanged();
                    swipeLayout.setRefreshing(false);
                    FlurryAgent.logEvent(FlurryConst.GS_MULTIPLE_REFRESH);
                }
            }
        });

        rvUsers = (AppRecyclerView) v.findViewById(R.id.rvUsers);

        // The grid has three columns per row.
        GridLayoutManager mChatLayoutManager = new GridLayoutManager(v.getContext(), 3);

        rvUsers.setLayoutManager(mChatLayoutManager);

        final ImageView loading = (ImageView) v.findViewById(R.id.loading);
        loadingControl = new LoadingControl(loading);
        // The animation starts at once because no adapter is set yet and the grid is empty.
        loadingControl.startAnim();

        final ViewGroup noPeopleNear = (ViewGroup) v.findViewById(R.id.noPeopleNear);

        rvUsers.setEmptyView(noPeopleNear);
        rvUsers.setOnAdapterSizeChanged(new AppRecyclerView.OnAdapterSizeChanged() {
            @Override
            public void onEmptyViewVisible(boolean isEmptyViewVisible) {
                // There are three cases. If the grid is empty and users are still loading, the
                // spinner shows. If it is empty and loading has finished, the no-people panel
                // shows. If the grid has items, only the spinner is hidden.
                if(isEmptyViewVisible && userManager.isLoading()){
                    loading.setVisibility(View.VISIBLE);
                    noPeopleNear.setVisibility(View.GONE);
                    loadingControl.startAnim();
                }else if(isEmptyViewVisible && !userManager.isLoading()){
                    loading.setVisibility(View.GONE);
                    noPeopleNear.setVisibility(View.VISIBLE);
                    loadingControl.stopAnim();
                }else {
                    loadingControl.stopAnim();
                    loading.setVisibility(View.GONE);
                }
            }
        });
        initAdapter();
    }

    private void initAdapter()
    {
        // The listener is kept in a field so afetrInit can unregister it. Until then it fires on
        // every layout pass of parent.
        onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                onGlobalLayout = true;
                Log.d("RRR", "onGlobalLayout");
                // If the manager is not initialized yet this call does nothing, and the listener
                // stays registered for later passes.
                afetrInit();
            }

        };
        parent.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    /**
     * Both parameters are ignored. The grid is only redrawn from the manager's current data.
     */
    @Override
    public void skipUser(User user, boolean removeFirstFinal)
    {
        if(usersAdapter==null){
            return;
        }
        usersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUserManagerInited()
    {
        // The flag is set before afetrInit so that, if layout already happened, this call builds
        // the adapter.
        this.onUserManagerInited = true;
        Log.d("RRR", "onGlobalLayout");
        afetrInit();
    }

    @Override
    public void update()
    {
        if(usersAdapter==null){
            return;
        }
        usersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onChangeUsersSize(User newUser)
    {
        if(newUser == null || usersAdapter==null){
            return;
        }
        usersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCallToServerEnd(int size)
    {
        if(usersAdapter==null){
            return;
        }
        usersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView()
    {

    }

    // The adapter needs both the loaded users and the parent's measured height
    private void afetrInit(){
        // Nothing happens unless both flags are true, so calls that arrive early are harmless
        // no-ops.
        Log.d("RRR", "onUserManagerInited : " + onUserManagerInited + "    onGlobalLayout : " + onGlobalLayout);
        if (onUserManagerInited && onGlobalLayout)
        {
            Log.d("RRR", "afetrInit");
            usersAdapter = new UsersAdapter(userManager.getLoadedUsers(), parent.getHeight());
            usersAdapter.setOnUserClickListener(new UsersAdapter.OnUserClickListener()
            {
                @Override
                public void onUserClicked(int position, User user)
                {
                    // The callback is told first. The manager then replaces the user at position,
                    // that cell is redrawn, and notifyItemRemoved uses the list size after the
                    // replace, which is the index just past the last remaining user.
                    callback.onUserClicked(user);
                    userManager.replace(position, true);
                    usersAdapter.notifyItemChanged(position);
                    usersAdapter.notifyItemRemoved(userManager.getLoadedUsers().size());
                    FlurryAgent.logEvent(FlurryConst.GS_MULTIPLE_LIKE);
                }
            });
            rvUsers.setAdapter(usersAdapter);
            rvUsers.setHasFixedSize(true);
            rvUsers.invalidate();
            // removeOnGlobalLayoutListener exists from API 16; older versions use the differently
            // spelled removeGlobalOnLayoutListener. Removing it stops later layout passes from
            // building a new adapter.
            if (Build.VERSION.SDK_INT >= 16)
            {
                parent.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
            }
            else
            {
                parent.getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
            }
        }
    }


}
