/*
 * Drives an emoji keyboard: a ViewPager with one grid page per emoji group, a row of group buttons
 * and a remove button. The constructor starts a thread that fills smileMap and groupNames, and
 * init joins that thread before building any views. init runs its body only once, guarded by
 * inited. Page 0 pairs with the layout's ivRecentEmojii button and later pages with generated
 * buttons, and taps and swipes keep them in step. Chosen emoji go to the outer listener and to
 * SmileParserAndSaver.add.
 */
package social.game.socialnetwork.chat_implementation.ui_control.smilekeyboard;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.settings.SmileRecord;
import social.game.socialnetwork.views.appviews.AppImageView;

public class SmileKeyboardControl {

    /**
     * Sizes in units passed through UIHelper.getPixel; one cell spans ELEMENT_WIDTH + 2 ×
     * ELEMENT_PADDING = 39 units.
     */
    public static final int ELEMENT_PADDING = 7;
    public static final int ELEMENT_WIDTH = 25;

    public static final int EMOJI_SIZE = UIHelper.getPixel(ELEMENT_WIDTH);

    public interface OnSmileListener {
        void addSmile(String smile);

        void removeSmile();
    }

    private boolean inited = false;

    private OnSmileListener listener;

    private ViewGroup llEmoji;

    private ViewPager pagerEmoji;

    private ViewGroup llButtons;

    private SmileParserAndSaver smileParserAndSaver;

    /**
     * Filled on the parser thread. Pages look groups up with smiles.get(position), so groups are
     * expected under keys 0 to size-1.
     */
    private Map<Integer, List<SmileRecord>> smileMap;

    private List<String> groupNames;

    /**
     * Left and right margin that centres the grid's whole columns on the screen.
     */
    private int offset = 0;

    private Thread xmlParserThread;

    private int spanCount;

    public SmileKeyboardControl(final ViewGroup llEmoji, OnSmileListener listener) {
        this.llEmoji = llEmoji;
        this.listener = listener;
        smileParserAndSaver = new SmileParserAndSaver();
        smileMap = new LinkedHashMap<>();
        groupNames = new ArrayList<>();
        // The parser thread writes smileMap and groupNames, which are read only after init joins
        // this thread.
        xmlParserThread = new Thread(new Runnable() {
            @Override
            public void run() {
                smileParserAndSaver.parse(smileMap, groupNames);
            }
        });
        xmlParserThread.start();
        spanCount = getColumnCount();
        // For example, a width of 1080 and getPixel(39) = 117 give spanCount 9, which uses 1053,
        // so the offset is (1080 - 1053) / 2 = 13.
        offset = (UIHelper.getW() - spanCount * UIHelper.getPixel(ELEMENT_WIDTH +
                ELEMENT_PADDING * 2)) / 2;
    }

    /**
     * Integer division rounds down, so only whole cells fit across the width.
     */
    public static int getColumnCount() {
        return UIHelper.getW() / UIHelper.getPixel(ELEMENT_WIDTH + ELEMENT_PADDING * 2);
    }

    public void init() {
        if (!inited) {
            try {
                // An interruption is logged and init goes on.
                xmlParserThread.join();
            } catch (InterruptedException e) {
                App.printException(e);
            }
            llButtons = (ViewGroup) llEmoji.findViewById(R.id.llButtons);
            pagerEmoji = (ViewPager) llEmoji.findViewById(R.id.pagerEmoji);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pagerEmoji.getLayoutParams();
            params.rightMargin = offset;
            params.leftMargin = offset;
            pagerEmoji.setAdapter(new EmojiGroupAdapter(smileMap, groupNames));
            // Keeps one page on each side of the current page alive.
            pagerEmoji.setOffscreenPageLimit(1);
            inited = true;
            initViews();
            initRemoveBtn();
        }
    }

    /**
     * Inflates a fresh page for each position and returns the page view itself as the key, so
     * isViewFromObject compares by identity and destroyItem removes that view.
     */
    private class EmojiGroupAdapter extends PagerAdapter {
        private Map<Integer, List<SmileRecord>> smiles;
        private List<String> groupNames;

        public EmojiGroupAdapter(Map<Integer, List<SmileRecord>> smiles, List<String> groupNames) {
            this.smiles = smiles;
            this.groupNames = groupNames;

        }

        @Override
        public int getCount() {
            return smiles.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            View v = LayoutInflater.from(collection.getContext()).inflate(R.layout.smile_item, null, false);
            TextView tvName = (TextView) v.findViewById(R.id.tvName);
            tvName.setText(groupNames.get(position));
            RecyclerView rvEmoji = (RecyclerView) v.findViewById(R.id.rvSmile);
            RecyclerView.LayoutManager manager = new GridLayoutManager(collection.getContext(),
                    spanCount,
                    GridLayoutManager.VERTICAL,
                    false);
            rvEmoji.setLayoutManager(manager);
            // Wraps the outer listener so each chosen emoji also goes to smileParserAndSaver.add.
            // removeSmile is left empty here because grid cells only add.
            rvEmoji.setAdapter(new SmileAdapter(smiles.get(position), new OnSmileListener() {
                @Override
                public void addSmile(String smile) {
                    listener.addSmile(smile);
                    smileParserAndSaver.add(smile);
                }

                @Override
                public void removeSmile() {
                }
            }));
            collection.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }

        /**
         * Returns null, so the pager keeps no adapter state across saves.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }

    /**
     * Icons for the generated group buttons, in page order from page 1. initViews reads indexes 0
     * to smileMap.size()-2, so this covers up to six groups.
     */
    private static final int[] smileTitle = new int[]{
            R.drawable.ic_people_smile,
            R.drawable.ic_nature,
            R.drawable.ic_objects,
            R.drawable.ic_places,
            R.drawable.ic_symbols,
    };

    /**
     * Square button sized ab_icon_size with a violet icon. Its circle background is tinted chatBg,
     * or myMessage while selected.
     */
    private AppImageView createAppImageView(ViewGroup llButtons, int drawableId) {
        AppImageView image = new AppImageView(llButtons.getContext());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int) llButtons.getContext().getResources()
                .getDimension(R.dimen.ab_icon_size), (int) llButtons.getContext().getResources()
                .getDimension(R.dimen.ab_icon_size));
        image.setPadding(UIHelper.getPixel(2), UIHelper.getPixel(2), UIHelper.getPixel(2), UIHelper.getPixel(2));
        p.leftMargin = (int) llButtons.getContext().getResources().getDimension(R.dimen.smile_control_btn_left_margin);
        image.setLayoutParams(p);
        image.setImageDrawable(llButtons.getContext().getResources().getDrawable(drawableId));
        image.setBackgroundResource(R.drawable.circle_fill_25);
        Map<Integer, Integer> map = new HashMap<>();
        map.put(android.R.attr.state_selected, ColorManager.myMessage);
        image.setBackgroundStateDrawable(false, ColorManager.chatBg, map);
        image.setDrawableColor(ColorManager.violet);
        return image;
    }

    private void initRemoveBtn() {
        AppImageView removeSmileImage = new AppImageView(llButtons.getContext());
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams((int) llButtons.getContext().getResources()
                .getDimension(R.dimen.ab_icon_size), (int) llButtons.getContext().getResources()
                .getDimension(R.dimen.ab_icon_size));
        // Pushes the remove button toward the right edge. n = smileMap.size() counts n-1 generated
        // buttons plus the recent and remove buttons, giving n + 1 icons. For example, W 1080,
        // icon 72, n 6, margin 12 and getPixel(30) 90 give 1080 - 504 - 90 - 60 = 426.
        p1.leftMargin = UIHelper.getW() - (int) llButtons.getContext().getResources()
                .getDimension(R.dimen.ab_icon_size) * (smileMap.size() - 1 + 2)
                - UIHelper.getPixel(30) - (smileMap.size() - 1) *
                (int) llButtons.getContext().getResources()
                        .getDimension(R.dimen.smile_control_btn_left_margin);
        removeSmileImage.setLayoutParams(p1);
        removeSmileImage.setImageDrawable(llButtons.getContext().getResources().getDrawable(R.drawable.ic_clear_smile));
        removeSmileImage.setDrawableColor(ColorManager.violet);
        removeSmileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.removeSmile();
            }
        });
        llButtons.addView(removeSmileImage);
    }

    private void initViews() {
        final List<View> radioBtns = new ArrayList<>();
        // One generated button for each page after page 0, which belongs to ivRecentEmojii.
        for (int i = 0; i < smileMap.size() - 1; i++) {
            final AppImageView image = createAppImageView(llButtons, smileTitle[i]);
            llButtons.addView(image);
            radioBtns.add(image);
        }
        final View ivRecentEmojii = llButtons.findViewById(R.id.ivRecentEmojii);
        ivRecentEmojii.setSelected(true);
        // Starts at 1, so generated button i opens page i + 1; onPageSelected maps back with
        // position - 1.
        int c = 1;
        for (final View v : radioBtns) {
            final int pos = c;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View btnV) {
                    pagerEmoji.setCurrentItem(pos);
                    resetSelection(radioBtns, ivRecentEmojii);
                    btnV.setSelected(true);
                }
            });
            c++;
        }
        ivRecentEmojii.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagerEmoji.setCurrentItem(0);
                resetSelection(radioBtns, ivRecentEmojii);
                v.setSelected(true);
            }
        });

        // Swiping pages selects the matching button, so tapping and swiping stay in step.
        pagerEmoji.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                resetSelection(radioBtns, ivRecentEmojii);
                if (position > 0) {
                    radioBtns.get(position - 1).setSelected(true);
                } else {
                    ivRecentEmojii.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Clears the selection on every generated button and on the recent button before one is
     * selected again.
     */
    private void resetSelection(List<View> radioBtns, View ivRecentEmojii) {
        for (View vv : radioBtns) {
            vv.setSelected(false);
            ivRecentEmojii.setSelected(false);
        }
    }
}
