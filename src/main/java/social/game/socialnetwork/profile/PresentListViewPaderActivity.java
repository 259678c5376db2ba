/*
 * Pages through the current user's presents one at a time, starting at the position passed in the
 * intent. The list is loaded from UserGift.getMyPresents before the pager is built, and the inner
 * adapter builds each page from that shared list. Gifts received by broadcast are appended to the
 * list and the adapter is notified. The receiver is registered in onCreate and removed in
 * onDestroy.
 */
package social.game.socialnetwork.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.App.helpers.ImageLoaderHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.present.UserGift;
import social.game.socialnetwork.model.user.User;

public class PresentListViewPaderActivity extends BaseProfileSettingsActivity {
    public static final String POSITION = "POSITION";

    private ViewPager presentContainer;
    private int position;
    private MyViewPagerAdapter pagerAdapter;
    private BroadcastReceiver giftReceiver;

    /**
     * Shared by the receiver and the adapter; getIntentData replaces the initial empty list before
     * any page reads it.
     */
    private List<UserGift> userGifts = new ArrayList<>();

    @Override
    protected void inflateVies() {
        setContentView(R.layout.activity_present_list_view_pader);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getABTitle().setText(getResources().getString(R.string.presents));
        getABLayout().setBackgroundColor(ColorManager.white);

        // getIntentData must run before init, because init sets the current item from position and
        // the adapter counts userGifts.
        getIntentData();
        init();
        initGiftReceiver();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(giftReceiver);
        super.onDestroy();
    }

    private void initGiftReceiver() {
        CtrlReg.get().tabController.readGifts();

        giftReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CtrlReg.get().tabController.readGifts();
                String userGiftId = intent.getStringExtra(AppConstants.USER_GIFT_ID);
                UserGift userGift = UserGift.selectById(userGiftId);

                // Appending at the end keeps existing page indices pointing at the same gifts.
                userGifts.add(userGift);
                pagerAdapter.notifyDataSetChanged();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConstants.BROADCAST_ACTION_ON_SEND_GIFT);
        intentFilter.setPriority(5);
        registerReceiver(giftReceiver, intentFilter, AppConstants.BROADCAST_PERMISSION, null);
    }

    private void getIntentData() {
        // Defaults to the first page when no position was passed.
        position = getIntent().getIntExtra(POSITION, 0);
        userGifts = UserGift.getMyPresents();
    }

    private void init() {
        presentContainer = (ViewPager)findViewById(R.id.pager);
        pagerAdapter = new MyViewPagerAdapter(this);
        presentContainer.setAdapter(pagerAdapter);
        // Keeps two pages on each side of the current one alive.
        presentContainer.setOffscreenPageLimit(2);
        presentContainer.setCurrentItem(position);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
    }

    /**
     * Builds one page per gift from userGifts, adding it to the container in instantiateItem and
     * removing it in destroyItem. The returned view itself is the page key, which isViewFromObject
     * compares by identity.
     */
    private class MyViewPagerAdapter extends PagerAdapter {
        private Context ctx;

        public MyViewPagerAdapter(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public int getCount() {
            return userGifts.size();
        }

        @Override
        public void startUpdate(View container) {}

        @Override
        public Object instantiateItem(final ViewGroup collection, final int position) {
            LayoutInflater inflater = LayoutInflater.from(ctx);
            final View view = inflater.inflate(R.layout.present_view, collection, false);
            RelativeLayout vgCover = (RelativeLayout)view.findViewById(R.id.vg_cover);

            ViewGroup.LayoutParams params = vgCover.getLayoutParams();
            // Card width is 83.7% of UIHelper.getW(); a value of 1080 gives 903 after the int cast
            // truncates 903.96.
            params.width = (int)(UIHelper.getW() * 0.837f);
            vgCover.setLayoutParams(params);

            UserGift userGift = userGifts.get(position);

            TextView tvName = (TextView)view.findViewById(R.id.tvName);
            TextView tvDescr = (TextView)view.findViewById(R.id.tvDescr);
            ImageView ivPresent = (ImageView)view.findViewById(R.id.ivPresent);
            ImageView ivProfileImage = (ImageView)view.findViewById(R.id.ivProfileImage);

            tvDescr.setText(userGift.presentMessage);

            // The sender may be missing from the local store, in which case the name and avatar
            // keep their layout defaults.
            User sender = User.selectById(userGift.senderId);
            if (sender != null) {
                tvName.setText(sender.firstName);

                AvatarLoader.display(ivProfileImage, sender);
            }

            // The present image is loaded through the shared ImageLoader with present-specific
            // display options.
            ImageLoader.getInstance().displayImage(userGift.gift.giftPath, ivPresent, ImageLoaderHelper.getPresentOptions());

            collection.addView(view);

            return view;
        }

        @Override
        public void finishUpdate(View container) {}

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            final View view = (View) object;
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the adapter keeps no state across save and restore;
            // restoreState likewise does nothing.
            return null;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {}
    }
}
