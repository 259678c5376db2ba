/*
 * Edits one search filter, chosen by a filter-type number in the launching intent, and returns
 * RESULT_OK when it is applied. The Filter row is read from the local table, or fetched from the
 * server first if it is absent. Only then does init copy it into the gender buttons, the age and
 * distance bars and the location label. Apply writes the widget values back into that same
 * myFilter and saves it, either locally alone (Common) or after a server update succeeds (Game).
 * Clear resets the filter on the server and reloads the defaults into the widgets. The location
 * comes from the user's own city or from SearchPlacesActivity.
 */
package social.game.socialnetwork.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.App.helpers.UserHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.Filter;
import social.game.socialnetwork.profile.BaseProfileSettingsActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import social.game.socialnetwork.search.ui_control.DualProgressBar;
import social.game.socialnetwork.search.ui_control.GeoWheelControll;
import social.game.socialnetwork.search.ui_control.SexButtonsControll;
import social.game.socialnetwork.search.ui_control.SingleProgressBar;
import social.game.socialnetwork.util.loggers.Informer;
import social.game.socialnetwork.views.appviews.AppImageView;
import social.game.socialnetwork.views.appviews.AppTextView;

public class FilterActivity extends BaseProfileSettingsActivity
{
	//REQUEST CODES
	private static final int CODE_SEARCH_LOCATION = 32;

	/**
	 * Intent extra key holding the UserFilterType number; a missing extra reads as 0.
	 */
	public static final String USER_FILTER_TYPE = "USER_FILTER_TYPE";
	private AllProtosRefList.UserFilterType userFilterType;

	private SexButtonsControll sexButtonsControll;

	private DualProgressBar ageProgressBar;
	/**
	 * ageFrom, ageTo, distance, isMale and isFemale are a snapshot taken in initStartValues when
	 * the form is filled. onSendFilterFlurry compares the applied values against them, and a later
	 * Clear does not refresh them.
	 */
	private int ageFrom;
	private int ageTo;

	private int distance;
	private SingleProgressBar distanceProgressBar;

	private boolean isMale;
	private boolean isFemale;

	private GeoWheelControll geoWheelControll;

	/**
	 * Shared by every handler: it must be non-null before init runs, and apply and clear both
	 * change it in place.
	 */
	private Filter myFilter;

	// CONTROLS
	private AppTextView tvClearFilter;
	private AppTextView tvApply;
	private AppTextView tvLocation;

	@Override
	protected void inflateVies()
	{
		setContentView(R.layout.activity_filter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getABLayout().setBackgroundColor(ColorManager.white);
		// Starts the filter load; widgets are wired up only once a Filter is available.
		getIntentInfo();
	}

	private void sendFlurryFilterType(AllProtosRefList.UserFilterType userFilterType)
	{
		// Starts with the common event name, so any type other than Game is logged as a
		// common-search filter.
		String type = FlurryConst.Users_Search_Filter;
		switch (userFilterType)
		{
			case Common:
				type = FlurryConst.Users_Search_Filter;
				break;
			case Game:
				type = FlurryConst.Game_Search_Filter;
				break;
		}

		final Map<String, String> params = new HashMap<>();
		params.put(FlurryConst.Type, type);

		FlurryAgent.logEvent(FlurryConst.SCREEN_FILTER, params);
	}

	private void getIntentInfo()
	{
		// A missing extra yields 0, which valueOf maps to whichever constant carries number 0.
		int filterNum = getIntent().getIntExtra(USER_FILTER_TYPE, 0);
		userFilterType = AllProtosRefList.UserFilterType.valueOf(filterNum);
		switch (userFilterType)
		{
			case Common:
				setABTitle(getString(R.string.filter_common));
				break;
			case Game:
				setABTitle(getString(R.string.filter_game));
				break;
		}
		sendFlurryFilterType(userFilterType);

		// Only a stored row counts: selectByFilterType would save the defaults in its place.
		myFilter = new Select().from(Filter.class).where(Filter.FILTERTYPE + " = ?", userFilterType).executeSingle();

		// With no local row, the form waits for the server. Progress is shown under the returned
		// task id, and init runs only in the success callback.
		if (myFilter == null)
		{
			int taskId = CtrlReg.get().profileController.getUserFilter(userFilterType, new BaseController.OnCompletionListener()
			{
				@Override
				public void onComplete(String result)
				{
					hideProgress();

					// Reads the row through selectByFilterType once the fetch has completed, so
					// init always gets a non-null filter.
					myFilter = Filter.selectByFilterType(userFilterType);

					init();
				}

				@Override
				public void onError(String error)
				{
					hideProgress();

					Informer.informError(FilterActivity.this, R.string.can_not_get_filter_from_server);

					// On failure the screen closes with RESULT_CANCELED, so the caller does not
					// reapply a filter.
					setResult(Activity.RESULT_CANCELED);

					FilterActivity.this.finish();
				}
			});
			showProgress(true, taskId);
		}
		else
		{
			init();
		}
	}

	private void initStartValues()
	{
		ageFrom = myFilter.agetFrom;
		ageTo = myFilter.agetTo;
		distance = myFilter.searchRadius;
		isFemale = myFilter.isFemale;
		isMale = myFilter.isMale;
	}

	private void init()
	{
		// The snapshot must come before widget setup, because initGeoWidgets may already rewrite
		// location fields through receiveLocation.
		initStartValues();

		initGeoWidgets();

		sexButtonsControll = new SexButtonsControll((ViewGroup) findViewById(R.id.llMan), (ViewGroup) findViewById(R.id.llWoman));
		sexButtonsControll.setManSelecetd(myFilter.isMale);
		sexButtonsControll.setWomanSelecetd(myFilter.isFemale);

		initDistance();

		initAgeProgressbar();

		initFilterBtns();
	}

	private void initFilterBtns()
	{
		tvClearFilter = (AppTextView) findViewById(R.id.tvClearFilter);
		tvClearFilter.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClearFilter();
				FlurryAgent.logEvent(FlurryConst.FILTER_CLEAR);
			}
		});

		tvApply = (AppTextView) findViewById(R.id.tvApply);
		tvApply.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onApplyFilter();
				// Flurry is logged after apply has copied the widget values into myFilter, which
				// makes the change comparison meaningful. For Game this runs before the server
				// replies.
				onSendFilterFlurry();
			}
		});
	}

	private void initAgeProgressbar()
	{
		ageProgressBar = (DualProgressBar) findViewById(R.id.ageProgressBar);
		ageProgressBar.setLeftProgress(myFilter.agetFrom);
		ageProgressBar.setRightProgress(myFilter.agetTo);
	}

	private void initDistance()
	{
		final TextView tvDistanceKM = (TextView) findViewById(R.id.tvDistanceKM);
		distanceProgressBar = (SingleProgressBar) findViewById(R.id.distanceProgressBar);
		// The listener is attached before the first setProgress, so any notification that call
		// triggers already reaches the label.
		distanceProgressBar.setOnProgressChangeListener(new SingleProgressBar.OnProgressChangeListener()
		{
			@Override
			public void onProgressChanged(int progress)
			{
				// For example, progress 25 shows "25 " followed by the km string.
				tvDistanceKM.setText(progress + " " + getString(R.string.km));
			}
		});
		distanceProgressBar.setProgress(myFilter.searchRadius);
	}

	private void initGeoWidgets()
	{
		AppImageView ivCurrentLocation = (AppImageView) findViewById(R.id.ivCurrentLocation);
		geoWheelControll = new GeoWheelControll(ivCurrentLocation);
		ivCurrentLocation.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onReceiveLocation();
				FlurryAgent.logEvent(FlurryConst.FILTER_FIND_LOCATION_BY_GPS);
			}
		});
		View ivLocationIcon = findViewById(R.id.ivLocationIcon);
		tvLocation = (AppTextView) findViewById(R.id.tvLocation);
		OnClickListener searchPersonListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onLocationTextClicked();
				FlurryAgent.logEvent(FlurryConst.FILTER_FIND_LOCATION_BY_NAME);
			}
		};
		ivLocationIcon.setOnClickListener(searchPersonListener);
		tvLocation.setOnClickListener(searchPersonListener);
		// A stored place name is shown as it is. A null or empty name falls back to the user's own
		// city, which also zeroes the coordinates; tvLocation and geoWheelControll already exist
		// at that point.
		if (myFilter.locationName != null && myFilter.locationName.length() > 0)
		{
			tvLocation.setTextColor(ColorManager.violet);
			tvLocation.setText(myFilter.locationName);
		}
		else
			receiveLocation();
	}

	private void onLocationTextClicked()
	{
		Intent intent = new Intent(this, SearchPlacesActivity.class);
		// The current label text is handed over under "Location", and the result arrives in
		// onActivityResult with CODE_SEARCH_LOCATION.
		intent.putExtra("Location", tvLocation.getText());
		startActivityForResult(intent, CODE_SEARCH_LOCATION);
		overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
	}

	private void onClearFilter()
	{
		// The server reset comes first. Its task id drives the progress indicator, which stays up
		// through the nested fetch until that fetch finishes or fails.
		int taskId = CtrlReg.get().profileController.resetUserFilter(userFilterType, new BaseController.OnCompletionListener()
		{
			@Override
			public void onError(String error)
			{
				hideProgress();
				Informer.informError(FilterActivity.this, R.string.no_intenet_connection_line);
			}

			@Override
			public void onComplete(String result)
			{
				// After the reset succeeds, the defaults are fetched and read back with
				// selectByFilterType, replacing myFilter.
				CtrlReg.get().profileController.getUserFilter(userFilterType, new BaseController.OnCompletionListener()
				{
					@Override
					public void onError(String error)
					{
						hideProgress();
						Informer.informError(FilterActivity.this, R.string.error_while_retreive_default_filter);
					}

					@Override
					public void onComplete(String result)
					{
						hideProgress();

						myFilter = Filter.selectByFilterType(userFilterType);

						sexButtonsControll.setManSelecetd(myFilter.isMale);
						sexButtonsControll.setWomanSelecetd(myFilter.isFemale);
						ageProgressBar.setLeftProgress(myFilter.agetFrom);
						ageProgressBar.setRightProgress(myFilter.agetTo);
						distanceProgressBar.setProgress(myFilter.searchRadius);

						tvLocation.setTextColor(ColorManager.headerTitle);
						tvLocation.setText("");
						geoWheelControll.resetColor();

						// The location is dropped again on the fresh row and saved, so the cleared
						// state persists locally; latitude and longitude are left as read.
						myFilter.locationName = null;
						myFilter.saveSafe();
					}
				});
			}
		});
		showProgress(true, taskId);

		// These lines run at once, before any server reply, clearing the label and the old row's
		// location. If the reset fails, that row keeps no location but is not saved.
		tvLocation.setText("");
		tvLocation.setTextColor(ColorManager.headerTitle);
		geoWheelControll.resetColor();
		myFilter.latitude = 0;
		myFilter.longtitude = 0;
		myFilter.locationName = null;
	}

	private void onApplyFilter()
	{
		// Widget values overwrite myFilter in place before any save, so a failed Game update
		// leaves the edited, unsaved values in memory for the next Apply.
		myFilter.isFemale = sexButtonsControll.isWomanSelected();
		myFilter.isMale = sexButtonsControll.isManSelected();
		myFilter.searchRadius = distanceProgressBar.getProgress();
		myFilter.agetFrom = ageProgressBar.getLeftValue();
		myFilter.agetTo = ageProgressBar.getRightValue();
		switch (userFilterType)
		{
			// Common filters are stored only locally, and the screen closes at once.
			case Common:
				myFilter.saveSafe();
				setResult(Activity.RESULT_OK, null);
				FilterActivity.this.finish();
				break;
			case Game:
				// Game filters go to the server first. The local save and RESULT_OK happen only on
				// success; on error the screen stays open.
				int taskId = CtrlReg.get().profileController.addUpdateUserFilter(myFilter, new BaseController.OnCompletionListener()
				{
					@Override
					public void onComplete(String result)
					{
						hideProgress();
						myFilter.saveSafe();
						setResult(Activity.RESULT_OK);
						FilterActivity.this.finish();
					}

					@Override
					public void onError(String error)
					{
						hideProgress();

						Informer.informError(FilterActivity.this, R.string.no_intenet_connection_line);
					}
				});
				showProgress(true, taskId);
				break;
		}
	}

	private void onReceiveLocation()
	{
		// The wheel shows for a fixed 1000 ms before the location is read, and receiveLocation
		// hides it again.
		geoWheelControll.showWheel();

		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				receiveLocation();
			}
		}, 1000);
	}

	private void receiveLocation()
	{
		// Shows the current user's city and country, and drops any place picked in
		// SearchPlacesActivity by zeroing the coordinates and nulling the name.
		UserHelper.setCityAndCountry(tvLocation, CtrlReg.get().profileController.getThisUser());
		tvLocation.setTextColor(ColorManager.violet);
		myFilter.latitude = 0;
		myFilter.longtitude = 0;
		myFilter.locationName = null;

		geoWheelControll.hideWheel();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case CODE_SEARCH_LOCATION:
				if (resultCode == Activity.RESULT_OK)
				{
					// The label uses the "Location" extra, while the saved name comes from
					// "LOCATION_NAME"; missing coordinates read as 0.
					String location = data.getStringExtra("Location");
					myFilter.latitude = data.getDoubleExtra("LOCATION_LAT", 0);
					myFilter.longtitude = data.getDoubleExtra("LOCATION_LON", 0);
					myFilter.locationName = data.getStringExtra("LOCATION_NAME");
					tvLocation.setText(location);
					tvLocation.setTextColor(ColorManager.violet);
					geoWheelControll.hideWheel();
				}
				break;
			default:super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back discards any edits not yet applied: nothing is saved and the caller gets
		// RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
		this.finish();
		overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
	}

	private void onSendFilterFlurry()
	{
		final Map<String, String> regParams = new HashMap<String, String>();
		// Compares the applied values with the snapshot from initStartValues. For example, opening
		// with ages 18–30 and applying 20–30 gives FILTER_EDIT_AGE "true".
		if (myFilter.agetFrom != ageFrom || myFilter.agetTo != ageTo)
		{
			regParams.put(FlurryConst.FILTER_EDIT_AGE, "true");
		}
		else
			regParams.put(FlurryConst.FILTER_EDIT_AGE, "false");

		if (myFilter.searchRadius != distance)
		{
			regParams.put(FlurryConst.FILTER_EDIT_DISTANCE, "true");
		}
		else
		{
			regParams.put(FlurryConst.FILTER_EDIT_DISTANCE, "false");
		}

		// A difference in either gender flag marks the gender as edited.
		if (myFilter.isFemale != isFemale || myFilter.isMale != isMale)
		{
			regParams.put(FlurryConst.FILTER_EDIT_GENDER, "true");
		}
		else
		{
			regParams.put(FlurryConst.FILTER_EDIT_GENDER, "false");
		}

		FlurryAgent.logEvent(FlurryConst.FILTER_APPLY, regParams);
	}
}
