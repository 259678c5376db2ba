package social.game.socialnetwork.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.App.helpers.TimeUtils;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.notif.BaseNotif;
import social.game.socialnetwork.profile.control.ProfileController;
import social.game.socialnetwork.profile.ui_control.NotificationAdapter;
import social.game.socialnetwork.views.AppRecyclerView;

/**
 * The likes and presents the user received, newest first. With ONLY_LIKES set to true only the
 * likes are listed. The stored rows show at once, newer ones are fetched from the server on open
 * and older ones page in when the list is scrolled to its end. Everything listed is then marked
 * viewed, locally and on the server; the unviewed rows keep their highlight while the screen is
 * open. A row opens the profile of the user who sent the like or present.
 */
public class LikePresentNotificationsActivity extends BaseProfileSettingsActivity implements NotificationAdapter.OnNotifClickListener {
    private static final int PAGE_SIZE = 20;

    private boolean onlyLikes;
    private NotificationAdapter adapter;
    private LinearLayoutManager layoutManager;
    private boolean isLoadingOlder = false;
    private boolean isAllLoaded = false;

    @Override
    protected void inflateVies() {
        setContentView(R.layout.activity_like_present_notifications);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onlyLikes = getIntent().getBooleanExtra("ONLY_LIKES", false);

        setABTitle(getString(onlyLikes ? R.string.likes : R.string.notifications));
        getABLayout().setBackgroundColor(ColorManager.white);

        init();
        loadNewer();
    }

    private void init() {
        AppRecyclerView rvNotifications = (AppRecyclerView) findViewById(R.id.rvNotifications);
        ViewGroup rlNoNotifications = (ViewGroup) findViewById(R.id.rlNoNotifications);
        rvNotifications.setEmptyView(rlNoNotifications);

        adapter = new NotificationAdapter(this);
        adapter.setOnNotifClickListener(this);
        layoutManager = new LinearLayoutManager(this);
        rvNotifications.setLayoutManager(layoutManager);
        rvNotifications.setAdapter(adapter);
        rvNotifications.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    loadOlder();
                }
            }
        });

        // The adapter adds to this list in place, so it gets its own copy.
        adapter.setNotifications(new ArrayList<BaseNotif>(BaseNotif.select(onlyLikes, Integer.MAX_VALUE, PAGE_SIZE)));
    }

    /**
     * Asks the server for what came after the newest stored row. The answer is stored as
     * BaseNotif rows; the ones above the first listed row go on top.
     */
    private void loadNewer() {
        BaseNotif newest = BaseNotif.getNewestNotif(onlyLikes);
        // Stored times are server times plus TimeUtils.getTimeDiff(); the server gets its own.
        int fromTime = newest == null ? 0 : newest.timestamp - TimeUtils.getTimeDiff();
        int toTime = TimeUtils.getCurrentTime() - TimeUtils.getTimeDiff();
        CtrlReg.get().profileController.getNotifications(fromTime, toTime, PAGE_SIZE, new ProfileController.OnNotificationListener() {
            @Override
            public void onReceived(List<BaseNotif> notifications) {
                // Newest first; everything from the first listed row on is already shown.
                String firstId = adapter.getFirstNotifID();
                List<BaseNotif> newer = new ArrayList<BaseNotif>();
                for (BaseNotif notif : notifications) {
                    if (notif.id.equals(firstId)) break;
                    if (!onlyLikes || notif.isLike) {
                        newer.add(notif);
                    }
                }
                adapter.addTop(newer);
                layoutManager.scrollToPosition(0);
                setViewed();
            }

            @Override
            public void onError() {
                setViewed();
            }
        });
    }

    /**
     * The next page below the last listed row: from the stored rows, or, when none are left, from
     * the server first. An empty page from both ends the paging.
     */
    private void loadOlder() {
        if (isLoadingOlder || isAllLoaded || adapter.getItemCount() == 0) return;
        final int lastTime = adapter.getLastNotificationTime();
        List<BaseNotif> older = BaseNotif.select(onlyLikes, lastTime, PAGE_SIZE);
        if (older.size() > 0) {
            adapter.addBottom(older);
            return;
        }
        isLoadingOlder = true;
        CtrlReg.get().profileController.getNotifications(0, lastTime - TimeUtils.getTimeDiff(), PAGE_SIZE, new ProfileController.OnNotificationListener() {
            @Override
            public void onReceived(List<BaseNotif> notifications) {
                isLoadingOlder = false;
                // The received rows are stored by now; the local query keeps the order and filter.
                List<BaseNotif> older = BaseNotif.select(onlyLikes, lastTime, PAGE_SIZE);
                isAllLoaded = older.size() == 0;
                adapter.addBottom(older);
            }

            @Override
            public void onError() {
                isLoadingOlder = false;
            }
        });
    }

    /**
     * Likes are always among the listed rows; presents only without ONLY_LIKES, and then the tab
     * badge is cleared through the tab controller.
     */
    private void setViewed() {
        BaseNotif.setAllRead(onlyLikes);
        CtrlReg.get().profileController.setLikesViewed();
        if (!onlyLikes) {
            CtrlReg.get().tabController.readGifts();
        }
    }

    @Override
    public void onLikeClick(String userID) {
        openUserProfile(userID);
    }

    @Override
    public void onGiftClick(String userID) {
        openUserProfile(userID);
    }

    private void openUserProfile(String userId) {
        Intent intent = new Intent(this, OtherUserProfileActivity.class);
        intent.putExtra(OtherUserProfileActivity.USER, userId);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
    }
}
