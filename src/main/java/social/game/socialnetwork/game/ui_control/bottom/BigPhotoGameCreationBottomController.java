/*
 * Drives a swipeable stack of user photo cards. A right swipe or the Yes button likes the top
 * user, a left swipe or the Next button skips it, and pull-to-refresh on the empty state skips the
 * current first user and clears it from the manager. The adapter wraps the cache manager's
 * loaded-user list, and the stack is set up only after two events have both happened: the parent's
 * first global layout and the manager's initialisation, in either order. After each action the
 * controller reads the manager's first user and calls setNoPeopleNear to choose one of three
 * states: loading, empty, or cards showing. Each like and skip is logged to analytics with a flag
 * that says whether a swipe or a button caused it.
 */
package social.game.socialnetwork.game.ui_control.bottom;

import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.game.ui_control.LoadingControl;
import social.game.socialnetwork.game.ui_control.MyFutureIdolCacheManager;
import social.game.socialnetwork.game.ui_control.ToolTipControl;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.util.ClipChildHelper;

public class BigPhotoGameCreationBottomController extends BaseGameCreationBottomController {

    private TextView userLikedTextView;

    private SwipeFlingAdapterView swipeFlingView;
    private PhotoAdapter arrayAdapter;
    private ImageView loading;
    private LoadingControl loadingControl;
    private ViewGroup noPeopleNear, likedLayout, buttonsContainer;
    private SwipeRefreshLayout swipeLayout;
    private ImageView gradientLikedBtn;
    private ToolTipControl toolTipControl;
    /**
     * Set by skipUser(…, true). The next left exit then only refreshes the cards instead of
     * calling next(), so a removal made from outside is not reported as the user's skip.
     */
    private boolean justRemoveItem = false;
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;
    /**
     * Together with onUserManagerInited, this gates afetrInit; the adapter is built only once both
     * are true.
     */
    private boolean onGlobalLayout = false;
    private boolean onUserManagerInited = false;
    // false while a button (not a swipe) triggered the action, reported to analytics
    private boolean nextSwiped = true;
    /**
     * The same rule for the Yes button; it goes back to true after each logged like.
     */
    private boolean likeSwiped = true;

    public BigPhotoGameCreationBottomController(ViewGroup parent, MyFutureIdolCacheManager userManager, boolean userManagerInited,
                                                OnBottomControllerCallback callback, RelativeLayout userLikeContainer) {
        super(parent, userManager, callback);
        onUserManagerInited = userManagerInited;
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_game_big_photo, parent,
                true);
        loading = (ImageView) v.findViewById(R.id.loading);
        loadingControl = new LoadingControl(loading);
        loadingControl.startAnim();
        View NextBtn = v.findViewById(R.id.NextBtn);
        View YesBtn = v.findViewById(R.id.YesBtn);
        userLikedTextView = (TextView) v.findViewById(R.id.userLikedTextView);
        buttonsContainer = (ViewGroup) v.findViewById(R.id.buttonsContainer);
        buttonsContainer.setVisibility(View.GONE);
        noPeopleNear = (ViewGroup) v.findViewById(R.id.noPeopleNear);
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainer);
        noPeopleNear.setVisibility(View.GONE);
        swipeLayout.setVisibility(View.GONE);

        swipeFlingView = (SwipeFlingAdapterView) v.findViewById(R.id.swipeFlingView);
        // Clipping is turned off here and on every ancestor, so a card dragged past the stack's
        // bounds is still drawn.
        ClipChildHelper.disableClipOnParents(swipeFlingView);
        swipeFlingView.setClipChildren(false);
        swipeFlingView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Log.d("EEER", "left " + left + "  top " + top);
                // Each layout pass sends the card area's current size to the manager.
                userManager.setBigBottomContlSize(swipeFlingView.getWidth(), swipeFlingView.getHeight());
            }
        });
        swipeFlingView.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            @Override
            public void removeFirstObjectInAdapter() {
                Log.d("LIST", "empty removeFirstObjectInAdapter");
            }

            @Override
            public void onLeftCardExit(Object dataObject) {
                Log.d("LIST", "onLeftCardExit");
                // A left exit is either a card removed from outside, which only refreshes and
                // reports the new top user, or a real skip.
                if (justRemoveItem) {
                    justRemoveItem = false;
                    arrayAdapter.notifyDataSetChanged();
                    newUserVisible();
                } else {
                    next();
                }

            }

            @Override
            public void onRightCardExit(Object dataObject) {
                Log.d("LIST", "onRightCardExit");
                like();
            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
                Log.d("LIST", "notified");
            }

            @Override
            public void onScroll(float v) {
                Log.d("LIST", "onScroll" + " v : " + v);
                View firstItem = swipeFlingView.getSelectedView();
                if (firstItem != null) {
                    // The tag is the ViewHolder that PhotoAdapter.getView stores on each card.
                    PhotoAdapter.ViewHolder holder = (PhotoAdapter.ViewHolder) firstItem.getTag();
                    // The drag offset sets one mask icon and hides the other. For example, v = 0.5
                    // gives the like mask alpha 0.4, and v = -0.5 gives the next mask alpha 0.4.
                    float fullalpha = Math.abs(v) * 0.8f;
                    if (v > 0) {
                        holder.ivMaskIconLike.setAlpha(fullalpha);
                        holder.ivMaskIconNext.setAlpha(0);
                    } else {
                        holder.ivMaskIconNext.setAlpha(fullalpha);
                        holder.ivMaskIconLike.setAlpha(0);
                    }
                }
            }
        });
        initAdapter();
        likedLayout = (ViewGroup) v.findViewById(R.id.likedLayout);
        likedLayout.setVisibility(View.GONE);
        gradientLikedBtn = (ImageView) v.findViewById(R.id.gradientLikedBtn);
        gradientLikedBtn.setVisibility(View.GONE);
        swipeLayout.setColorSchemeColors(ColorManager.rose, ColorManager.violet);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // If there is a current first user, that one user is reported as skipped and
                // cleared. With no first user, zero are cleared. The spinner is then stopped at
                // once.
                int amountSkipped = 0;
                if (userManager.getFirst() != null) {
                    List<String> users = new ArrayList<>(1);
                    users.add(userManager.getFirst().userId);
                    callback.skipSuggestedUsers(users);
                    amountSkipped = 1;
                }
                userManager.clearFirstAmount(amountSkipped);
                setNoPeopleNear(true);
                swipeLayout.setRefreshing(false);
            }
        });
        NextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored when there are no cards. The flag is cleared before the
                // programmatic swipe, so the next() it triggers logs swiped = false.
                if (arrayAdapter == null || arrayAdapter.getCount() == 0) return;
                nextSwiped = false;
                swipeFlingView.getTopCardListener().selectLeft();
            }
        });
        YesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (arrayAdapter == null || arrayAdapter.getCount() == 0) return;
                // As with Next, the programmatic right swipe ends in like(), which logs swiped =
                // false and resets the flag.
                likeSwiped = false;
                swipeFlingView.getTopCardListener().selectRight();
            }
        });
        likedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the "liked" badge opens the tooltip explaining it.
                toolTipControl.open();
            }
        });
        initGradient();
        initTipView(userLikeContainer, likedLayout);
    }

    private void initAdapter() {
        // A global layout listener fires on every layout pass until afetrInit removes it once both
        // conditions hold.
        onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onGlobalLayout = true;
                Log.d("RRR", "onGlobalLayout");
                afetrInit();
            }
        };
        parent.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    @Override
    public void onUserManagerInited() {
        onUserManagerInited = true;
        Log.d("RRR", "onGlobalLayout");
        afetrInit();
    }

    private void afetrInit() {
        Log.d("RRR",
                "onUserManagerInited : " + onUserManagerInited + "    onGlobalLayout : " + onGlobalLayout);
        // Whichever of the two events arrives second builds the adapter, shows the first user or
        // the empty state, and forces a layout so the cards appear.
        if (onUserManagerInited && onGlobalLayout) {
            arrayAdapter = new PhotoAdapter(userManager.getLoadedUsers(), userManager);
            swipeFlingView.setAdapter(arrayAdapter);
            newUserVisible();
            if (userManager.getLoadedUsers().size() == 0) {
                setNoPeopleNear(true);
            } else {
                setNoPeopleNear(false);
            }
            swipeFlingView.invalidate();
            swipeFlingView.requestLayout();
            // The listener-removal method has a different name before API 16.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                parent.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
            } else {
                parent.getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
            }
        }
    }

    private void like() {
        // The first user is reported as clicked before it is skipped locally, so the callback sees
        // the user that was liked and not the next one.
        if (userManager.getFirst() == null) {
            setNoPeopleNear(true);
        } else {
            setNoPeopleNear(false);
            likedLayout.setVisibility(View.GONE);
            gradientLikedBtn.setVisibility(View.GONE);
            callback.onUserClicked(userManager.getFirst());
            privateSkip(userManager.getFirst());
            likeCalled();
        }
    }

    private void next() {
        if (userManager.getFirst() == null) {
            setNoPeopleNear(true);
        } else {
            setNoPeopleNear(false);
            List<String> users = new ArrayList<>(1);
            users.add(userManager.getFirst().userId);
            // A skip is reported through skipSuggestedUsers. A like goes through onUserClicked
            // instead, and both then drop the user from the manager.
            callback.skipSuggestedUsers(users);
            likedLayout.setVisibility(View.GONE);
            gradientLikedBtn.setVisibility(View.GONE);
            privateSkip(userManager.getFirst());
            nextCalled();
        }
    }

    /**
     * Picks the screen state. A true flag while the manager is loading shows only the spinner. A
     * true flag when not loading shows the empty view with pull-to-refresh. A false flag shows the
     * cards and buttons and keeps the spinner visible. onNoUsers(true) is sent only in the empty
     * state.
     */
    private void setNoPeopleNear(boolean flag) {
        if (flag && userManager.isLoading()) {
            Log.d("EEER", "loading.setVisibility(View.VISIBLE);");
            loading.setVisibility(View.VISIBLE);
            loadingControl.startAnim();
            noPeopleNear.setVisibility(View.GONE);
            swipeLayout.setVisibility(View.GONE);
            buttonsContainer.setVisibility(View.GONE);
            swipeFlingView.setVisibility(View.GONE);
            likedLayout.setVisibility(View.GONE);
            gradientLikedBtn.setVisibility(View.GONE);
            callback.onNoUsers(false);
        } else {
            Log.d("EEER", "loading.setVisibility(View.GONE);");

            if (flag) {
                loadingControl.stopAnim();
                loading.setVisibility(View.INVISIBLE);
                buttonsContainer.setVisibility(View.GONE);
                swipeFlingView.setVisibility(View.GONE);
                likedLayout.setVisibility(View.GONE);
                gradientLikedBtn.setVisibility(View.GONE);
                noPeopleNear.setVisibility(View.VISIBLE);
                swipeLayout.setVisibility(View.VISIBLE);
                callback.onNoUsers(true);

            } else {
                loading.setVisibility(View.VISIBLE);
                loadingControl.startAnim();
                buttonsContainer.setVisibility(View.VISIBLE);
                swipeFlingView.setVisibility(View.VISIBLE);
                noPeopleNear.setVisibility(View.GONE);
                swipeLayout.setVisibility(View.GONE);
                callback.onNoUsers(false);
            }
        }
    }

    private void initGradient() {
        // A vertical gradient from fully transparent at the top to ColorManager.gradient at the
        // bottom, drawn at alpha 120 of 255, behind the liked badge.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0,
                ColorManager.gradient});
        gd.setCornerRadius(0f);
        gd.setAlpha(120);
        gradientLikedBtn.setImageDrawable(gd);
    }

    private void initTipView(RelativeLayout toolTipLayout, final View likedLayout) {
        // The dialog is inflated with parent's layout params but without attaching, then added to
        // the tooltip container.
        View dialogView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_like_info, parent,
                false);
        toolTipLayout.addView(dialogView);
        toolTipControl = new ToolTipControl(toolTipLayout, dialogView);
        // place the tooltip above the liked layout once its height is known
        toolTipControl.getDialogView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                int[] loc = new int[2];
                likedLayout.getLocationOnScreen(loc);
                Log.d(TAG,
                        "toolTipControl.getDialogView().getHeight():: "
                                + toolTipControl.getDialogView().getHeight());
                toolTipControl.getDialogView().setY(
                        loc[1] - UIHelper.getPixel(22) - toolTipControl.getDialogView().getHeight());
                // Removed after the first pass, so the dialog's position is worked out once, when
                // its height is first known.
                toolTipControl.getDialogView().removeOnLayoutChangeListener(this);
            }
        });
    }

    /**
     * Refreshes the screen state, and when a first user exists, reports it as the card now on top.
     */
    private void newUserVisible() {
        if (userManager.getFirst() == null) {
            setNoPeopleNear(true);
        } else {
            setNoPeopleNear(false);
            callback.onUserVisible(userManager.getFirst());
        }
    }

    /**
     * Shows the like counter only when the user it is for is still the top card. An amount of 0
     * returns after the state refresh and leaves the badge as it was.
     */
    public void updateLikeCounter(User user, int amount, int maxLikes) {
        if (userManager.getFirst() == null) {
            setNoPeopleNear(true);
        } else {
            setNoPeopleNear(false);
            if (amount == 0) {
                return;
            }
            if (userManager.getFirst().userId.equalsIgnoreCase(user.userId)) {
                likedLayout.setVisibility(View.VISIBLE);
                gradientLikedBtn.setVisibility(View.VISIBLE);
                String liked;
                if (user.gender == User.Gender.FEMALE) {
                    liked = getString(R.string.liked_woman);
                } else {
                    liked = getString(R.string.liked);
                }
                // The text is built as "<liked> <amount> <of> <maxLikes>", for example amount 3
                // and maxLikes 10 give "<liked> 3 <of> 10"; the liked word comes from a feminine
                // string for female users.
                userLikedTextView.setText(liked + " " + amount + " " + getString(R.string.of) + " " + maxLikes);
            }
        }
    }

    private String getString(int id) {
        return parent.getResources().getString(id);
    }

    @Override
    public void skipUser(User user, boolean removeFirstFinal) {
        if (userManager.getFirst() == null) {
            setNoPeopleNear(true);
        } else {
            setNoPeopleNear(false);
            if (removeFirstFinal) {
                justRemoveItem = true;
                swipeFlingView.getTopCardListener().selectLeft();
            } else {
                if (arrayAdapter != null) {
                    arrayAdapter.notifyDataSetChanged();
                }
                newUserVisible();
            }
        }
    }

    /**
     * The user is removed from the manager and the adapter is refreshed. newUserVisible then
     * reports the user who is now first.
     */
    private void privateSkip(User user) {
        userManager.skipUser(user, false);
        if (arrayAdapter != null) {
            arrayAdapter.notifyDataSetChanged();
        }
        setNoPeopleNear(userManager.getFirst() == null ? true : false);
        newUserVisible();
    }

    @Override
    public void update() {
        if (arrayAdapter != null) {
            arrayAdapter.notifyDataSetChanged();
        }
        newUserVisible();
    }

    @Override
    public void onChangeUsersSize(User newUser) {
        if (newUser != null) {
            if (arrayAdapter != null) {
                arrayAdapter.addUser(newUser);
            }
            newUserVisible();
        }
    }

    @Override
    public void onCallToServerEnd(int userLoadedCount) {
        Log.d("EEER", "onCallToServerEnd size : " + userLoadedCount);
        // After a server call, shows the empty or loading state if no first user is available, or
        // shows the cards otherwise.
        setNoPeopleNear((userManager.getFirst() == null ? true : false));
    }

    @Override
    public void onDestroyView() {
        // Stops the spinner animation before its view is removed from parent.
        loadingControl.stopAnim();
        parent.removeView(loading);
    }

    /**
     * Returns true when the back press was used to start closing an open tooltip, so the screen
     * should not handle it too.
     */
    public boolean onBackPressed() {
        boolean result = false;
        if (toolTipControl != null && toolTipControl.isOpened()) {
            toolTipControl.close();
            result = true;
        }
        return result;
    }

    /**
     * Logs a skip with the swipe-or-button flag, then resets the flag to true so later skips count
     * as swipes unless Next sets it again.
     */
    private void nextCalled() {
        Map<String, String> swipeParams = new HashMap<>();
        swipeParams.put(FlurryConst.SWIPED, "" + nextSwiped);
        FlurryAgent.logEvent(FlurryConst.GS_SINGLE_NEXT, swipeParams);
        nextSwiped = true;
    }

    private void likeCalled() {
        Map<String, String> swipeParams = new HashMap<>();
        swipeParams.put(FlurryConst.SWIPED, "" + likeSwiped);
        FlurryAgent.logEvent(FlurryConst.GS_SINGLE_LIKE, swipeParams);
        likeSwiped = true;
    }

    public void hidePreloader() {
        loading.setVisibility(View.INVISIBLE);
    }

    public void showPreloader() {
        loading.setVisibility(View.VISIBLE);
    }


    /**
     * Counts and binds cards from the list it was built with, and a null list counts as empty.
     * Item ids are list positions.
     */
    private static class PhotoAdapter extends BaseAdapter {
        private List<User> users;
        private MyFutureIdolCacheManager userManager;

        public PhotoAdapter(List<User> users, MyFutureIdolCacheManager userManager) {
            this.users = users;
            this.userManager = userManager;
            notifyDataSetChanged();
        }

        /**
         * Only triggers a rebind; the user is not added to the adapter's list here.
         */
        public void addUser(User newUser) {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return users == null ? 0 : users.size();
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public static class ViewHolder {
            ImageView ivPhoto;
            ImageView ivMaskIconLike;
            ImageView ivMaskIconNext;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled card view reuses the ViewHolder stored in its tag, so the child views are
            // looked up only when a card is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.game_photo_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.ivPhoto = (ImageView) convertView.findViewById(R.id.ivPhoto);
                viewHolder.ivMaskIconLike = (ImageView) convertView.findViewById(R.id.ivMaskIconLike);
                viewHolder.ivMaskIconNext = (ImageView) convertView.findViewById(R.id.ivMaskIconNext);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            AvatarLoader.loadGSProfile(viewHolder.ivPhoto, users.get(position));
            return convertView;
        }
    }


}
