/*
 * Links a two-tab FragmentTabHost to a two-page ViewPager for the popular and nearby user lists.
 * The tab host only draws the tab headers; the pages are fragments from the pager adapter, which
 * creates each one on first request and keeps it in a map by search type. Choosing a tab moves the
 * pager, and a swipe moves the tab, with each page selection logged to Flurry. applyNewFilter asks
 * every page fragment created so far to reload from the start.
 */
package social.game.socialnetwork.search.ui_control;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.search.BasePopularOrNearUserFragment;
import social.game.socialnetwork.search.NearbyUsersFragment;
import social.game.socialnetwork.search.PopularUsersFragment;
import social.game.socialnetwork.search.SearchActivity;

public class SearchTabControl {
    private static final String TAB_POPULAR = "TAB_POPULAR";
    private static final String TAB_NEAR = "TAB_NEAR";

    private FragmentTabHost tabHost;
    private ViewPager viewPager;
    private SearchActivityViewPagerAdapter appActivtyPagerAdapter;
    private int contentHeight;
    private FragmentManager supportFragmentManager;

    public SearchTabControl(FragmentManager f, FragmentTabHost tabHost, ViewPager viewPager, int contentHeight) {
        this.tabHost = tabHost;
        this.viewPager = viewPager;
        this.supportFragmentManager = f;
        this.contentHeight = contentHeight;
        init();
    }

    private void init() {
        ViewGroup.LayoutParams params = tabHost.getLayoutParams();
        // The height comes from SearchActivity's shared constant rather than from the layout.
        params.height = SearchActivity.ACTIONBAR_AND_STATUSBAR_H;

        tabHost.setup(tabHost.getContext(), supportFragmentManager);
        tabHost.getTabWidget().setStripEnabled(false);
        tabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_NONE);

        // Tab order sets the indexes: 0 is popular and 1 is nearby, matching the positions used in
        // getItem and in the Flurry switch. Only the popular view is kept, as the listener's first
        // selected view.
        View tab = createTab(R.layout.popular_tab_item, TAB_POPULAR);
        createTab(R.layout.nearby_tab_item, TAB_NEAR);
        // Set after both tabs are added, so adding them does not call it.
        tabHost.setOnTabChangedListener(new TabChangeListener(tab));
        appActivtyPagerAdapter = new SearchActivityViewPagerAdapter(supportFragmentManager);
        viewPager.setAdapter(appActivtyPagerAdapter);
        // With only two pages, a limit of 2 keeps both fragments alive whichever page is shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // The pager position is used directly as the tab index, which holds because the
                // tabs and pages are in the same order.
                tabHost.setCurrentTab(position);
                switch (position) {
                    case 0:
                        FlurryAgent.logEvent(FlurryConst.Search_Tab_Popular);
                        break;
                    case 1:
                        FlurryAgent.logEvent(FlurryConst.Search_Tab_Nearby);
                        break;
                }
            }
        });
    }

    private View createTab(int view, String name) {
        View v = LayoutInflater.from(getContext()).inflate(view, tabHost, false);
        // Each tab is half the screen width from UIHelper.getW, so the two tabs together fill the
        // row.
        v.getLayoutParams().width = UIHelper.getW() / 2;
        // Fragment.class only fills the tab host's required content slot; the visible lists come
        // from the pager.
        tabHost.addTab(tabHost.newTabSpec(name).setIndicator(v), Fragment.class, null);
        return v;
    }


    public void applyNewFilter() {
        // Only fragments that getItem has created on this adapter instance are in the map, so a
        // page not yet requested is skipped.
        for (BasePopularOrNearUserFragment f : appActivtyPagerAdapter.fragments.values()) {
            f.updateFromStart();
        }
    }

    private Context getContext() {
        return tabHost.getContext();
    }

    private class SearchActivityViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Keyed by search type, so each page is created at most once per adapter and can be
         * reached later by applyNewFilter.
         */
        private Map<BasePopularOrNearUserFragment.SearchType, BasePopularOrNearUserFragment> fragments = new HashMap<BasePopularOrNearUserFragment.SearchType, BasePopularOrNearUserFragment>();

        public SearchActivityViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Positions other than 0 and 1 return null; getCount keeps the pager's requests within
            // those two.
            switch (position) {
                case 0:
                    if (fragments.get(BasePopularOrNearUserFragment.SearchType.POPULAR) == null) {
                        fragments.put(BasePopularOrNearUserFragment.SearchType.POPULAR, PopularUsersFragment.newInstance(contentHeight));
                    }
                    fragment = fragments.get(BasePopularOrNearUserFragment.SearchType.POPULAR);
                    break;
                case 1:
                    if (fragments.get(BasePopularOrNearUserFragment.SearchType.NEARBY) == null) {
                        fragments.put(BasePopularOrNearUserFragment.SearchType.NEARBY, NearbyUsersFragment.newInstance(contentHeight));
                    }
                    fragment = fragments.get(BasePopularOrNearUserFragment.SearchType.NEARBY);
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

    private class TabChangeListener implements TabHost.OnTabChangeListener {
        private View selectedView;

        public TabChangeListener(View startView) {
            this.selectedView = startView;
        }

        @Override
        public void onTabChanged(String tabId) {
            // Clears the previous header's selected state before marking the new one, so only one
            // header shows as selected.
            if (selectedView != null) {
                selectedView.setSelected(false);
            }
            tabHost.getCurrentTabView().setSelected(true);
            selectedView = tabHost.getCurrentTabView();
            // Moves the pager to the page whose index matches the chosen tab.
            viewPager.setCurrentItem(tabHost.getCurrentTab());
        }


    }
}
