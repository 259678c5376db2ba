/*
 * Lets the user pick a present or an effect for one person in a list and sends the choice back to
 * the calling screen. The intent gives the gift type, the start page, the user ids and a
 * preselected user. Two MultiViewPagers share the screen: pagerPeople shows one avatar per user,
 * and pager shows one PresentEffectFragment per present or effect. A fragment reports a choice
 * through onPresentOrEffectSelected. A present ends the screen at once, while an effect first
 * opens the painter or PlaceEffectActivity and passes on that screen's result. While the soft
 * keyboard is up, the content moves up and a count of remaining message characters shows under the
 * title.
 */
package social.game.socialnetwork.chat_game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pixplicity.multiviewpager.MultiViewPager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import social.game.socialnetwork.App.Commander;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.image.ImageEditActivity;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.util.DimPresentListPageTransformer;

public class GameMakeEffectOrPresentActivity extends BaseActivity implements
		PresentEffectFragment.OnPresentOrEffectSelected {

	private MultiViewPager pager;
	private TextView tvDescription;
	/**
	 * Caps the message through a LengthFilter and drives the countdown; with 30 characters typed,
	 * tvDescription shows 70 followed by the symbols string.
	 */
	private static final int MAX_SYMBOLS = 100;

	/**
	 * USERS is a prefix: the ids are read from USERS0, USERS1 and so on, up to SIZE minus one.
	 */
	public static final String USERS = "USERS";
	public static final String POSITION = "POSITION";
	public static final String TYPE = "TYPE";
	public static final String USER = "USER";

	/**
	 * Keys of the result intent sent back to the caller, together with TYPE.
	 */
	public static final String MESSAGE = "MESSAGE";
	public static final String OBJECT = "OBJECT";
	public static final String USER_ID = "USER_ID";
	public static final String SIZE = "SIZE";
	public static final String IS_PAINTER = "IS_PAINTER";

	/**
	 * Index in users of the user named by the USER extra; it stays 0 when the extra is missing or
	 * matches no one, and it sets the first page of pagerPeople.
	 */
	private int currentUser = 0;

	private PresentEffectAdapter giftEffectAdapter;
	private TextView tvABTitle;
	private GiftType type;
	/**
	 * Gift page to open first, taken from the POSITION extra, default 0.
	 */
	private int selectedPos;

	private List<User> users;
	private PeopleAdapter peopleAdapter;
	private static final String TAG = GameMakeEffectOrPresentActivity.class
			.toString();
	private TextView tvPeopleName;
	private MultiViewPager pagerPeople;

	public enum GiftType implements Serializable {
		PRESENT, EFFECT
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_make_effect_or_present);
		parseIntentData();
		initActionBar();

		pagerPeople = (MultiViewPager) findViewById(R.id.pagerPeople);
		pager = (MultiViewPager) findViewById(R.id.pager);

		tvPeopleName = (TextView) findViewById(R.id.tvPeopleName);
		giftEffectAdapter = new PresentEffectAdapter(getSupportFragmentManager());
		pager.setAdapter(giftEffectAdapter);
		pager.setOffscreenPageLimit(1);
		final ViewPager.OnPageChangeListener onItemSelected = new ViewPager.OnPageChangeListener() {

			// One shared watcher moves from page to page, so removeTextChangedListener can find it
			// and the same field never holds two copies.
			private final TextWatcher messageWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					int len = s.length();

					tvDescription.setText((MAX_SYMBOLS - len) + " "
							+ getString(R.string.symbols));
				}
			};

			@Override
			public void onPageSelected(int position) {
				// justGetItem returns only fragments that getItem has already made; when the
				// page's fragment does not exist yet, the page change does nothing.
				final PresentEffectFragment f = giftEffectAdapter
						.justGetItem(position);
				if (f != null) {
					giftEffectAdapter.setSelectedPos(position);

					final EditText curEditText = f.getEtMessage();
					if (null != curEditText) {
						// setFilters replaces every filter already on the field with this single
						// length filter.
						curEditText
								.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
										MAX_SYMBOLS) });

						int len = curEditText.getText().length();

						tvDescription.setText((MAX_SYMBOLS - len) + " "
								+ getString(R.string.symbols));

						curEditText.removeTextChangedListener(messageWatcher);
						curEditText.addTextChangedListener(messageWatcher);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
		pager.setOnPageChangeListener(onItemSelected);

		// Posted so the jump to the intent's POSITION happens after the pager's first layout;
		// false skips the scroll animation. The pager tells no change when it already shows that
		// item (POSITION 0), so the item is selected here too.
		pager.post(new Runnable() {
			@Override
			public void run() {
				pager.setCurrentItem(selectedPos, false);
				onItemSelected.onPageSelected(selectedPos);
			}
		});

		peopleAdapter = new PeopleAdapter(this);
		pagerPeople.setAdapter(peopleAdapter);
		// Keeps up to ten avatar pages alive on each side of the current one, so their mask views
		// remain in the masks map.
		pagerPeople.setOffscreenPageLimit(10);

		pagerPeople.setPageTransformer(true, new DimPresentListPageTransformer(
				0.3f));
		pagerPeople.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				callOnPageSelected(position);
			}
		});

		// No animation; the name label and mask for this page are set by the callOnPageSelected
		// that onResume posts.
		pagerPeople.setCurrentItem(currentUser, false);
		initResizeBehavior();
	}

	/**
	 * With show true, the title wraps its content and is pinned to the top (-1 is
	 * RelativeLayout.TRUE) with a UIHelper.getPixel(6) margin, making room for the counter. With
	 * show false, it fills the bar height, the rule is cleared with 0 and the counter is removed
	 * from layout.
	 */
	public void showDescription(boolean show) {
		if (show) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvABTitle
					.getLayoutParams();
			params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			params.topMargin = UIHelper.getPixel(6);
			tvABTitle.setLayoutParams(params);

			tvDescription.setVisibility(View.VISIBLE);
		} else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvABTitle
					.getLayoutParams();
			params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			params.topMargin = UIHelper.getPixel(0);
			tvABTitle.setLayoutParams(params);

			tvDescription.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reactivates the fragment that was active last, after stopLastEffect or another screen
		// paused it.
		giftEffectAdapter.setSelectedPos();
	}

	/**
	 * On the first layout, content gets a fixed pixel height and weight 0. The keyboard then can't
	 * shrink it, and it is shifted with a translation instead. The listener removes itself, so the
	 * height is taken only once.
	 */
	private void initResizeBehavior() {
		final ViewGroup mainLayout = (ViewGroup) findViewById(R.id.mainLayout);
		final ViewGroup content = (ViewGroup) findViewById(R.id.content);

		mainLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				android.widget.LinearLayout.LayoutParams p = (android.widget.LinearLayout.LayoutParams) content
						.getLayoutParams();
				p.height = content.getHeight();
				p.weight = 0.0f;
				mainLayout.removeOnLayoutChangeListener(this);
			}
		});

		addOnSoftKeyboardListener(new OnSoftKeyboardListener() {
			@Override
			public void onSoftKeyboardShown() {

				// Moves content up by the keyboard height less UIHelper.getPixel(100).
				content.setTranslationY(-UIHelper.getKeyboardHeight()
						+ UIHelper.getPixel(100));
				showDescription(true);
			}

			@Override
			public void onSoftKeyboardHidden() {
				Log.d("KEY", "onSoftKeyboardHidden");
				content.setTranslationY(0);
				showDescription(false);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Posted so it runs after layout, when the pager's current item and page views are in
		// place.
		pagerPeople.post(new Runnable() {
			@Override
			public void run() {
				callOnPageSelected(pagerPeople.getCurrentItem());
			}
		});
	}

	/**
	 * Shows the first name of user i and moves the visible mask to page i; i must be a valid index
	 * into users.
	 */
	private void callOnPageSelected(int i) {
		Log.d(TAG, "callOnPageSelected  pos:" + i);

		if (null != users) {
			tvPeopleName.setText(users.get(i).firstName);
		}
		peopleAdapter.setVisibleItem(i);
	}

	private void parseIntentData() {
		// type is null when the extra is missing. The title is then left as laid out, and the gift
		// adapter counts effects.
		type = (GiftType) getIntent().getSerializableExtra(TYPE);
		selectedPos = getIntent().getIntExtra(POSITION, 0);
		int size = getIntent().getIntExtra(SIZE, 0);

		users = new ArrayList<User>(size);
		// Each listed user is looked up by the id under USERS plus its index, in order, so list
		// position matches page position.
		for (int i = 0; i < size; i++) {
			users.add(User.selectById(getIntent().getStringExtra(USERS + i)));
		}

		User selectedUser = User.selectById(getIntent().getStringExtra(USER));

		if (null != selectedUser) {
			int counter = 0;
			for (User u : users) {
				// Ids are compared ignoring case, and the first match wins.
				if (u.userId.equalsIgnoreCase(selectedUser.userId)) {
					currentUser = counter;
					break;
				}

				counter++;
			}
		}
	}

	private void initActionBar() {
		tvDescription = (TextView) findViewById(R.id.tvDescription);
		View ivClose = findViewById(R.id.ivClose);
		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		tvABTitle = (TextView) findViewById(R.id.tvABTitle);
		if (type == GiftType.PRESENT)
			tvABTitle.setText(R.string.present);
		else if (type == GiftType.EFFECT) {
			tvABTitle.setText(R.string.effect);
		}
	}

	/**
	 * The effect id "!!!paint_id" (any case) opens the painter on the current user's photo, and
	 * other effect ids open PlaceEffectActivity. A present returns at once.
	 */
	@Override
	public void onPresentOrEffectSelected(GiftType type, String itemId,
			String message) {
		if (type == GiftType.EFFECT) {
			if (itemId.equalsIgnoreCase("!!!paint_id")) {
				launchPainter();
			} else {
				launchEffectFlow(itemId);
			}

		} else if (type == GiftType.PRESENT) {
			returnPresent(itemId, message);
		}
	}

	/**
	 * The result names the user currently shown in pagerPeople, not the one passed in as USER.
	 */
	private void returnPresent(String giftId, String message) {
		Intent data = new Intent();
		data.putExtra(TYPE, type);
		data.putExtra(MESSAGE, message);
		data.putExtra(OBJECT, giftId);
		data.putExtra(USER_ID, users.get(pagerPeople.getCurrentItem()).userId);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Request codes that let onActivityResult tell the painter's result apart from the effect
	 * screen's.
	 */
	private final static int REQCODE_PAINTER = 2317;

	private void launchPainter() {
		String profilePhotoUrl = users.get(pagerPeople.getCurrentItem()).profilePhotoUrl;
		Intent intent = new Intent(this, ImageEditActivity.class);
		intent.putExtra("IMAGE_URL", profilePhotoUrl);

		intent.putExtra("Arrived_from_activity", 192);
		startActivityForResult(intent, REQCODE_PAINTER);
		overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
	}

	private final static int REQCODE_EFFECT = 9322;

	private void launchEffectFlow(String effectId) {
		final Intent it = new Intent(this, PlaceEffectActivity.class);

		it.putExtra("effect_id", effectId);
		it.putExtra(USER_ID, users.get(pagerPeople.getCurrentItem()).userId);
		startActivityForResult(it, REQCODE_EFFECT);

		overridePendingTransition(
				social.game.socialnetwork.R.anim.tab_activity_transition_in,
				social.game.socialnetwork.R.anim.tab_activity_transition_out);
	}

	/**
	 * Effect screen: OK with data is passed on and this screen finishes; OK without data finishes
	 * as cancelled. Any other result keeps this screen open for another choice. Painter: this
	 * screen always finishes; OK with data adds IS_PAINTER and the current user's id as
	 * PRIVATE_USER_ID, and anything else is cancelled.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQCODE_EFFECT:
			if (resultCode == RESULT_OK) {
				if (data == null) {
					setResult(RESULT_CANCELED, data);
					finish();
					return;
				} else {
					setResult(RESULT_OK, data);
					finish();
				}

			}
			break;
		case REQCODE_PAINTER:
			if (resultCode == RESULT_OK && data != null) {
				data.putExtra(IS_PAINTER, true);
				data.putExtra("PRIVATE_USER_ID",
						users.get(pagerPeople.getCurrentItem()).userId);
				setResult(RESULT_OK, data);
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Deactivates the running fragment before closing so its effect does not outlive the
		// screen.
		giftEffectAdapter.stopLastEffect();
		finish();
		overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
	}

	/**
	 * One avatar page per user. masks maps each created position to its mask image, so
	 * setVisibleItem can move the highlight without finding page views. destroyItem leaves map
	 * entries in place.
	 */
	private class PeopleAdapter extends PagerAdapter {

		private Context ctx;
		private Map<Integer, View> masks;
		private int prev = 0;

		public PeopleAdapter(Context ctx) {
			this.ctx = ctx;
			masks = new HashMap<Integer, View>();
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Moving from page 0 to page 3 hides mask 0, shows mask 3 and sets prev to 3. A position
		 * with no mask yet is skipped, but prev still changes.
		 */
		private void setVisibleItem(int pos) {

			if (null != masks.get(prev)) {
				Log.d(TAG, "setVisibility  GONE   prev:" + prev);
				masks.get(prev).setVisibility(View.GONE);
			}

			if (null != masks.get(pos)) {
				Log.d(TAG, "setVisibility  VISIBLE   pos:" + pos);
				masks.get(pos).setVisibility(View.VISIBLE);
			}

			prev = pos;
		}

		@Override
		public Object instantiateItem(ViewGroup collection, final int position) {
			View view = LayoutInflater.from(ctx).inflate(R.layout.people_view,
					collection, false);
			RelativeLayout layout = (RelativeLayout) view
					.findViewById(R.id.vg_cover);

			ImageView ivProfile = (ImageView) view
					.findViewById(R.id.ivProfile);
			ivProfile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping an avatar scrolls the pager to it with animation, which then fires
					// onPageSelected.
					pagerPeople.setCurrentItem(position);
				}
			});
			ImageView ivProfileImageMask = (ImageView) view
					.findViewById(R.id.ivProfileImageMask);
			masks.put(position, ivProfileImageMask);
			AvatarLoader.display(ivProfile, users.get(position));

			collection.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView((View) object);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, so restoreState gets nothing to restore.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}
	}

	/**
	 * frags records each fragment made by getItem and drops it in destroyItem, so it holds only
	 * live pages. last is the fragment made active most recently.
	 */
	private class PresentEffectAdapter extends FragmentStatePagerAdapter {

		private PresentEffectFragment last = null;
		private SparseArray<PresentEffectFragment> frags = new SparseArray<PresentEffectFragment>();

		public PresentEffectAdapter(FragmentManager fm) {
			super(fm);
		}

		public void setSelectedPos() {
			if (last != null) {
				last.setActive();
			}

		}

		public void stopLastEffect() {
			if (null != last) {
				last.setDisactive();
			}
		}

		/**
		 * Activates the fragment at pos and deactivates the previous one, unless both are the same
		 * instance (compared by hashCode). When pos has no fragment, the previous one is still
		 * deactivated and last keeps pointing at it.
		 */
		public void setSelectedPos(int pos) {
			Log.d("III", "setSelectedPos : " + pos);
			PresentEffectFragment f = frags.get(pos);
			if (last == null || f == null
					|| last.hashCode() != frags.get(pos).hashCode()) {
				if (last != null) {
					last.setDisactive();
				}
				if (f != null) {
					f.setActive();
					last = f;
				}
			}

		}

		@Override
		public int getCount() {
			// Any type other than PRESENT, null included, takes the count from the effects
			// provider.
			return type == GiftType.PRESENT ? Commander.getInstance().presentProvider
					.getCount() : Commander.getInstance().effectsProvider
					.getCount();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			frags.remove(position);
			Log.v(TAG, "remove  |  position: " + position);
			super.destroyItem(container, position, object);
		}

		public PresentEffectFragment justGetItem(int position) {
			Log.v(TAG, "justGetItem  |  position: " + position);
			return frags.get(position);
		}

		@Override
		public PresentEffectFragment getItem(int position) {
			Log.i(TAG, "size of array :: " + frags.size());
			PresentEffectFragment f = PresentEffectFragment.newInstance(type,
					position);
			Log.i(TAG, "PresentEffectFragment.newInstance  |  position: "
					+ position);
			frags.append(position, f);
			return f;
		}

	}
}
