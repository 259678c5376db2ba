/*
 * Hosts the search screen: a tab host with a view pager of user lists, sized by a computed content
 * height, plus the action-bar callbacks. The filter button opens FilterActivity for the Game
 * filter type and, on RESULT_OK, asks the tab control to apply the new filter. The search button
 * opens SearchPersonActivity, and tapping a listed user saves that user and opens their profile by
 * id.
 */
package social.game.socialnetwork.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;

import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.profile.OtherUserProfileActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import social.game.socialnetwork.search.ui_control.SearchTabControl;

public class SearchActivity extends BaseSearchActionBarActivity implements BasePopularOrNearUserFragment.OnPopularOrNearUserClick
{
	// height of actionbar that new version of actionbar has
	public final static int ACTIONBAR_AND_STATUSBAR_H = UIHelper.getPixel(64);
	// Request codes
	private static final int FILTER_REQUEST_CODE = 3827;
	// controls
	private SearchTabControl searchTabControl;

	@Override
	protected void inflateVies()
	{
		this.setContentView(R.layout.activity_search);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// From API 21 the window must draw the system bar background for setStatusBarColor to take
		// effect; the bar is tinted violet.
		if (Build.VERSION.SDK_INT >= 21)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(ColorManager.violet);
		}

		ivSearchButton.setSelected(true);

		FragmentTabHost tabHost = (FragmentTabHost) findViewById(R.id.tabhost);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpagerFragmentContainer);
		// getContentHeight also resizes the action-bar container, and it runs before the tab
		// control receives the height.
		searchTabControl = new SearchTabControl(getSupportFragmentManager(), tabHost, viewPager, getContentHeight());

		FlurryAgent.logEvent(FlurryConst.Screen_Search_Tab);


	}

	private int getContentHeight()
	{
		final View actionBarParent = findViewById(R.id.abContainer);
		final int contentHeight;
		if (Build.VERSION.SDK_INT >= 21)
		{
			// On API 21+ the container is 64dp minus the status bar. The content height subtracts
			// 64dp twice, 1dp and the bottom buttons. For example, with H 1920, getPixel(64) 192,
			// getPixel(1) 3 and buttons 168: 1920 − 384 − 3 − 168 = 1365.
			actionBarParent.getLayoutParams().height = (ACTIONBAR_AND_STATUSBAR_H - UIHelper.getStatusBarHeight(this));
			contentHeight = UIHelper.getH() - (ACTIONBAR_AND_STATUSBAR_H * 2) - UIHelper.getPixel(1) - (int)getResources().getDimension(R.dimen.bottom_buttons_height);
		}
		else
		{
			// Older versions use the system action-bar height for the container. Besides 64dp, 1dp
			// and the bottom buttons, they also subtract that height and the status bar
			// separately.
			actionBarParent.getLayoutParams().height = UIHelper.getActionBarHeight();
			contentHeight = UIHelper.getH() - ACTIONBAR_AND_STATUSBAR_H - UIHelper.getPixel(1) - UIHelper.getActionBarHeight() - UIHelper.getStatusBarHeight(this) - (int)getResources().getDimension(R.dimen.bottom_buttons_height);
		}

		return contentHeight;
	}

	/**
	 * ACTIONBAR CALLBACKS
	 */
	@Override
	protected void onFilterPressed()
	{
		Intent intent = new Intent(this, FilterActivity.class);
		// The search screen always edits the Game filter type.
		intent.putExtra(FilterActivity.USER_FILTER_TYPE, AllProtosRefList.UserFilterType.Game.getNumber());
		startActivityForResult(intent, FILTER_REQUEST_CODE);
		overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);

		FlurryAgent.logEvent(FlurryConst.Search_Tab_Filter_Click);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case FILTER_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK)
				{
					// Only an applied filter triggers a reload; a cancel or back leaves the tabs
					// as they are.
					searchTabControl.applyNewFilter();
				}
				break;
			default:super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	protected void onSearchPressed()
	{
		Intent intent = new Intent(this, SearchPersonActivity.class);
		this.startActivity(intent);
		overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);

		FlurryAgent.logEvent(FlurryConst.Search_Tab_Search);
	}

	@Override
	public void onPopularOrNearUserClick(User user)
	{
		// The user is saved locally first, and only its userId goes into the intent under "USER".
		user.saveSafe();
		
		Intent intent = new Intent(this, OtherUserProfileActivity.class);
		intent.putExtra("USER", user.userId);
		this.startActivity(intent);
		overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
	}
}
