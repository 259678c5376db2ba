/*
 * Shows the current user's received presents in a three-column grid, with a no-presents layout
 * when the list is empty. The grid is first filled from locally stored presents and is replaced
 * when the profile controller finishes fetching gifts. Gifts announced by broadcast are appended
 * to the adapter while the screen is open. Tapping an item opens the pager screen at that
 * position.
 */
package social.game.socialnetwork.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.ViewGroup;

import java.util.List;

import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.present.UserGift;
import social.game.socialnetwork.profile.ui_control.PresentsAdapter;
import social.game.socialnetwork.views.AppRecyclerView;

public class PresentListActivity extends BaseProfileSettingsActivity {
    private AppRecyclerView rvPresents;
    private PresentsAdapter adapter;
    private BroadcastReceiver giftReceiver;

    /**
     * Holds the list last handed to the adapter and is reassigned on each reload.
     */
    List<UserGift> userGifts;

    @Override
    protected void inflateVies() {
        setContentView(R.layout.activity_present_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getABTitle().setText(getResources().getString(R.string.presents));
        getABLayout().setBackgroundColor(ColorManager.white);

        init();
        initGiftReceiver();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(giftReceiver);
        super.onDestroy();
    }

    private void initGiftReceiver() {
        // readGifts is called once on open and again for each incoming gift broadcast.
        CtrlReg.get().tabController.readGifts();

        giftReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CtrlReg.get().tabController.readGifts();
                String userGiftId = intent.getStringExtra(AppConstants.USER_GIFT_ID);
                // The gift is looked up locally by the id carried in the broadcast and then
                // appended to the adapter.
                UserGift userGift = UserGift.selectById(userGiftId);
                adapter.add(userGift);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConstants.BROADCAST_ACTION_ON_SEND_GIFT);
        intentFilter.setPriority(5);
        registerReceiver(giftReceiver, intentFilter, AppConstants.BROADCAST_PERMISSION, null);
    }

    private void init() {
        rvPresents = (AppRecyclerView)findViewById(R.id.rvPresents);

        ViewGroup rlNoPresents = (ViewGroup)findViewById(R.id.rlNoPresents);
        // The no-presents layout serves as the recycler view's empty view.
        rvPresents.setEmptyView(rlNoPresents);

        adapter = new PresentsAdapter(new PresentsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                itemClicked(pos);
            }
        });

        // GridLayoutManager is a subclass of LinearLayoutManager, so the declared type accepts it;
        // 3 is the span count.
        LinearLayoutManager mLayoutManager = new GridLayoutManager(this, 3);
        rvPresents.setLayoutManager(mLayoutManager);

        rvPresents.setAdapter(adapter);
        rvPresents.setHasFixedSize(true);

        userGifts = UserGift.getMyPresents();
        // Local data is shown at once so the grid has content while the fetch runs.
        adapter.setData(userGifts);

        CtrlReg.get().profileController.getUserGifts(new BaseController.OnCompletionListener() {
            @Override
            public void onComplete(String result) {
                // On completion the list is reread from the local store rather than parsed from
                // result; an error leaves the local list in place.
                userGifts = UserGift.getMyPresents();
                adapter.setData(userGifts);
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
    }

    public void itemClicked(int pos) {
        Intent intent = new Intent(this, PresentListViewPaderActivity.class);
        // The grid position is passed on so the pager opens on the same present; both screens
        // build their lists from UserGift.getMyPresents.
        intent.putExtra(PresentListViewPaderActivity.POSITION, pos);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
    }
}
