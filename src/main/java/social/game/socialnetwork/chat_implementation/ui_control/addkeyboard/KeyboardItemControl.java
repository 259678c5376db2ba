/*
 * Fills one ViewPager with fixed-size thumbnails from a KeyboardItemProvider, arranged as
 * single-row pages, and keeps a row of dot indicators in step with the current page. The
 * constructor loads the provider and works out how many items fit across the screen and how much
 * spacing they need. It then builds every page and one dot per page up front. Finally it attaches
 * an adapter that only adds and removes those prebuilt pages. Tapping a thumbnail opens
 * GameMakeEffectOrPresentActivity for a result, passing the gift type, item position and user ids.
 */
package social.game.socialnetwork.chat_implementation.ui_control.addkeyboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.App.helpers.ImageLoaderHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.GameMakeEffectOrPresentActivity;
import social.game.socialnetwork.chat_implementation.keyboard_providers.EffectsProvider;
import social.game.socialnetwork.chat_implementation.keyboard_providers.KeyboardItemProvider;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.util.Setter;
import social.game.socialnetwork.views.appviews.AppImageView;

public class KeyboardItemControl {

    /**
     * Item side and minimum gap, both converted through UIHelper.getPixel before use.
     */
    private static final int ELEMENT_W = 60;
    private static final int ELEMENT_PAD = 15;

    /**
     * amount is items per page and offset the spare width per gap; both must be set before any
     * page or dot is built.
     */
    private int amount;
    private int offset;

    private Activity activity;
    private ViewPager pagerEffects;
    private KeyboardItemProvider keyboardItemProvider;
    private List<View> indicators;
    private GameMakeEffectOrPresentActivity.GiftType type;
    private List<User> users;

    private OnCheckPersonalPresentOrEffect onCheckPersonalPresentOrEffect;

    LinearLayout llIndicatorEffects;

    public KeyboardItemControl(Activity activity,
                               LinearLayout llIndicatorEffects,
                               ViewPager pagerEffects,
                               KeyboardItemProvider keyboardItemProvider,
                               GameMakeEffectOrPresentActivity.GiftType type, List<User> users,
                               OnCheckPersonalPresentOrEffect onCheckPersonalPresentOrEffect) {
        this.onCheckPersonalPresentOrEffect = onCheckPersonalPresentOrEffect;
        this.activity = activity;
        this.llIndicatorEffects = llIndicatorEffects;
        this.pagerEffects = pagerEffects;
        this.keyboardItemProvider = keyboardItemProvider;
        this.type = type;
        this.users = users;
        // load runs first because initEffects and initEffectsSlider both read getCount. The dots
        // must exist before initEffectsViewPager selects the first one.
        keyboardItemProvider.load();

        computeAmountOfEffectsAndPresentsInRow();
        List<LinearLayout> layouts = initEffects();
        initEffectsSlider();
        initEffectsViewPager(layouts);
    }

    /**
     * One dot per page, rounded up: 10 items with amount 4 gives 10 / 4 = 2, plus 1 for the
     * remainder, so 3 dots to match the 3 pages (4, 4, 2) that initEffects builds.
     */
    private void initEffectsSlider() {
        int am = keyboardItemProvider.getCount() / amount;
        if (keyboardItemProvider.getCount() % amount != 0) am++;
        indicators = new ArrayList<>(am);

        for (int i = 0; i < am; i++) {
            AppImageView iv = new AppImageView(activity);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(UIHelper.getPixel(10), UIHelper.getPixel(10));
            p.leftMargin = UIHelper.getPixel(4);
            p.rightMargin = UIHelper.getPixel(4);
            iv.setLayoutParams(p);
            iv.setEnabled(false);
            Setter.setBackground(iv, activity.getResources().getDrawable(R.drawable.ic_page_indicator));
            Map<Integer, Integer> map = new HashMap<>();
            map.put(android.R.attr.state_selected, ColorManager.inactive);
            // Selection is the only state the map names, and it is what onPageSelected toggles.
            iv.setBackgroundStateDrawable(false, ColorManager.myMessage, map);

            indicators.add(iv);
            llIndicatorEffects.addView(iv);
        }
    }

    private void initEffectsViewPager(List<LinearLayout> layouts) {
        // The pager is one item side tall, since each page holds a single row.
        pagerEffects.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        UIHelper.getPixel(ELEMENT_W)));


        pagerEffects.setAdapter(new ItemsAdapter(layouts));
        // Keeps one page on either side attached; pages further away go through destroyItem and
        // come back through instantiateItem.
        pagerEffects.setOffscreenPageLimit(1);
        pagerEffects.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d("ANT", "onPageScrolled");

            }

            @Override
            public void onPageSelected(int position) {
                Log.d("ANT", "onPageSelected");
                // Clears every dot, then selects the dot for this page; dots and pages have the
                // same count, so position indexes a dot.
                for (int i = 0; i < indicators.size(); i++) {
                    indicators.get(i).setSelected(false);
                }
                indicators.get(position).setSelected(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                Log.d("ANT", "onPageScrollStateChanged");
            }
        });
        // The first dot is selected directly here; the size check covers a provider with no items,
        // where no dots exist.
        pagerEffects.setCurrentItem(0);
        if (indicators.size() > 0) {
            indicators.get(0).setSelected(true);
        }
    }

    /**
     * amount counts whole ELEMENT_W + ELEMENT_PAD slots across the width; offset spreads what is
     * left after amount items over amount + 1 gaps. If getW() is 1080 and getPixel gives 225 for
     * 75 and 180 for 60, amount = 4 and offset = (1080 - 720) / 5 = 72.
     */
    private void computeAmountOfEffectsAndPresentsInRow() {
        amount = (UIHelper.getW()) / (UIHelper.getPixel(ELEMENT_W + ELEMENT_PAD));

        offset = (int) ((float) (UIHelper.getW() - amount * UIHelper.getPixel(ELEMENT_W)) / (amount + 1));
    }

    private List<LinearLayout> initEffects() {
        List<LinearLayout> effectsList = new ArrayList<>();
        int counter = 0;
        boolean exit;
        // Each pass builds one page of up to amount items and stops once counter reaches getCount.
        do {
            LinearLayout ll = new LinearLayout(activity);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.setLayoutParams(params);
            ll.setPadding(offset / 2, 0, offset / 2, 0);
            exit = false;

            DisplayImageOptions opt;

            if (keyboardItemProvider instanceof EffectsProvider) {
                opt = ImageLoaderHelper.getEffectOptions();
            } else {
                opt = ImageLoaderHelper.getPresentOptions();
            }
            for (int i = 0; i < amount; i++) {
                if (counter == keyboardItemProvider.getCount()) {
                    exit = true;
                    break;
                }
                ImageView iv = new ImageView(activity);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        UIHelper.getPixel(ELEMENT_W),
                        UIHelper.getPixel(ELEMENT_W));

                // The row padding of offset / 2 plus two half-offset margins per item puts a full
                // offset at both edges and between neighbours: with offset 72, 36 + 4 × (36 + 180
                // + 36) + 36 = 1080.
                p.leftMargin = offset / 2;
                p.rightMargin = offset / 2;
                iv.setLayoutParams(p);

                // the paint item shows a local pen icon instead of a loaded thumbnail
                if ("!!!paint_id".equalsIgnoreCase(keyboardItemProvider.getItemId(counter))) {
                    iv.setImageResource(R.drawable.pen_icon);
                } else {
                    ImageLoader.getInstance().displayImage(keyboardItemProvider.getThumbPath(counter), iv, opt);
                }
                // Copied into a final local so each listener keeps its own index rather than the
                // moving counter.
                final int position = counter;
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, GameMakeEffectOrPresentActivity.class);
                        intent.putExtra("TYPE", type);
                        intent.putExtra("POSITION", position);
                        // SIZE tells the receiver how many USERSn extras follow, numbered from
                        // USERS0; a null list sends 0 and no user extras.
                        intent.putExtra("SIZE", users == null ? 0 : users.size());
                        // USER is added only when the callback exists and returns a user.
                        if (onCheckPersonalPresentOrEffect != null && onCheckPersonalPresentOrEffect.onCheckPersonalPresentOrEffect() != null) {
                            intent.putExtra("USER", onCheckPersonalPresentOrEffect.onCheckPersonalPresentOrEffect().userId);
                        }
                        int count = 0;
                        if (users != null) {
                            for (User u : users) {
                                intent.putExtra("USERS" + count, u.userId);
                                count++;
                            }
                        }
                        // The result returns to this activity's onActivityResult under request
                        // code 2386.
                        activity.startActivityForResult(intent, 2386);
                        activity.overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
                    }
                });
                ll.addView(iv);
                counter++;
            }
            // When the item count is zero or an exact multiple of amount, the last pass adds
            // nothing and its empty row is dropped here.
            if (ll.getChildCount() > 0) {
                effectsList.add(ll);
            }

        } while (!exit);
        return effectsList;
    }

    /**
     * Serves the prebuilt pages by identity: instantiateItem attaches the stored layout and
     * returns it as the key, so isViewFromObject is a reference check.
     */
    private class ItemsAdapter extends PagerAdapter {

        private List<LinearLayout> layouts;

        public ItemsAdapter(List<LinearLayout> layouts) {
            this.layouts = layouts;
        }

        @Override
        public int getCount() {
            return layouts.size();
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            collection.addView(layouts.get(position));
            return layouts.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public void finishUpdate(View container) {

        }

    }

    /**
     * Asked on each item tap for a single target user; returning null leaves the USER extra out.
     */
    public interface OnCheckPersonalPresentOrEffect {
        User onCheckPersonalPresentOrEffect();

    }
}
