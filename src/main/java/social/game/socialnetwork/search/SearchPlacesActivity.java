/*
 * Lets the user look up a place by phrase and returns the chosen place to the screen that started
 * it. Edits to the search field wait 300 ms, then ask the profile controller for matching places,
 * and the results fill a vertical list. Picking a row puts the chosen text in the field and sets
 * an OK result holding the typed text, the place name and its coordinates under the public key
 * constants, then closes the screen. If the caller passes a starting phrase under LOCATION, it is
 * filled in when the screen opens, which starts a search through the same text watcher.
 */
package social.game.socialnetwork.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.profile.BaseProfileSettingsActivity;
import social.game.socialnetwork.profile.control.ProfileController;
import social.game.socialnetwork.search.adapter.SearchItemsAdapter;
import social.game.socialnetwork.util.loggers.Informer;
import social.game.socialnetwork.views.AppearDisappearDecorator;

public class SearchPlacesActivity extends BaseProfileSettingsActivity {

    private static final int DURATION = 1000;
    /**
     * LOCATION is read as the starting phrase and written back as the chosen text; the other three
     * keys carry the picked place's name, latitude and longitude.
     */
    public static final String LOCATION = "Location";
    public static final String LOCATION_NAME = "LOCATION_NAME";
    public static final String LOCATION_LAT = "LOCATION_LAT";
    public static final String LOCATION_LON = "LOCATION_LON";

    private EditText etSearch;

    /**
     * Id of the latest place lookup, cancelled before each new lookup and when the clear button is
     * pressed.
     */
    private int taskNum = -23948;
    private RecyclerView rvItems;
    private ItemsAdapter adapter;

    private ImageView progressWheel;
    private ViewGroup noItemsContainer;
    private Animation anim;

    private AppearDisappearDecorator appearDisappearButton;
    private ImageView ivClearSearch;
    private boolean isAnimSTarted = false;

    /**
     * Posted with a delay by textChanged; removing it before each repost means only the last edit
     * in a burst triggers startSearch.
     */
    private Runnable geoRunnable = new Runnable() {
        @Override
        public void run() {
            startSearch();
        }
    };


    /**
     * Supplies this screen's layout through the hook inherited from the base settings activity.
     */
    @Override
    protected void inflateVies() {
        setContentView(R.layout.activity_search_place);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    private void init() {
        initAcitonBar();
        initProgressWheel();
        initEditText();
        initRecyclerView();

        noItemsContainer = (ViewGroup) findViewById(R.id.noItemsContainer);
        noItemsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
            }
        });
        // Setting the text fires the text watcher, so a non-empty starting phrase runs a search
        // after the usual delay; the cursor is moved to the end so typing continues from there.
        String locationName = getIntent().getStringExtra(LOCATION);
        if (locationName != null && locationName.length() > 0) {
            etSearch.setText(locationName);
            etSearch.setSelection(etSearch.getText().length());
        }
    }

    private void initAcitonBar() {
        setABTitle(getString(R.string.filter));
        getABLayout().setBackgroundColor(ColorManager.chatBg);
        getBackIcon().setVisibility(View.VISIBLE);
        // The back icon returns RESULT_CANCELED with no data, so the caller keeps its current
        // location.
        getBackIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void initEditText() {

        etSearch = (EditText) findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                textChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean res = false;
                // Only the search action is consumed and just hides the keyboard; the search
                // itself was already scheduled by the text watcher.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    res = true;
                    hideKeyBoard();
                }
                return res;
            }
        });


        ivClearSearch = (ImageView) findViewById(R.id.ivClearSearch);
        ivClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which leads to startSearch hiding the clear
                // button for the now empty field.
                CtrlReg.get().authController.cancelTask(taskNum);
                etSearch.setText("");
            }
        });

        appearDisappearButton = new AppearDisappearDecorator(ivClearSearch);
    }

    /**
     * The previous task is cancelled even for empty text; with empty text no request is sent and
     * only the clear button is hidden, so earlier results stay in the list.
     */
    private void startSearch() {
        CtrlReg.get().authController.cancelTask(taskNum);
        if (etSearch.getText() != null && etSearch.getText().length() != 0) {
            appearDisappearButton.appear();
            noItemsContainer.setVisibility(View.GONE);
            startAnim();
            progressWheel.setVisibility(View.VISIBLE);
            rvItems.setVisibility(View.GONE);
            Log.d("SERACH", "text : " + etSearch.getText().toString());
            taskNum = CtrlReg.get().profileController.getLocationByPhrase(etSearch.getText().toString(), new ProfileController.OnLocationNamesListener() {
                @Override
                public void onReceive(List<ProfileController.Place> places) {
                    // A null or empty reply shows the empty-result area; setItems accepts null
                    // because getItemCount counts it as zero rows.
                    stopSearch();
                    adapter.setItems(places);
                    if (places == null || places.size() == 0) {
                        noItemsContainer.setVisibility(View.VISIBLE);
                    } else {
                        noItemsContainer.setVisibility(View.GONE);
                    }

                }

                @Override
                public void onError() {
                    stopSearch();
                    Informer.informError(SearchPlacesActivity.this, R.string.no_intenet_connection_line);
                }
            });
        } else {
            appearDisappearButton.disappear();
        }
    }

    /**
     * Debounces input: a change at 0 ms and another at 200 ms leave one lookup at about 500 ms.
     */
    private void textChanged() {
        App.getConnHandler().removeCallbacks(geoRunnable);
        App.getConnHandler().postDelayed(geoRunnable, 300);
    }

    /**
     * Undoes what startSearch showed: stops the spinner, hides it and brings the list back.
     */
    private void stopSearch() {
        stopAnim();
        progressWheel.setVisibility(View.GONE);
        rvItems.setVisibility(View.VISIBLE);
    }

    private void initRecyclerView() {
        rvItems = (RecyclerView) findViewById(R.id.rvItems);

        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        rvItems.setLayoutManager(manager);
        rvItems.setHasFixedSize(true);
        adapter = new ItemsAdapter(etSearch);
        rvItems.setAdapter(adapter);
    }

    private void initProgressWheel() {
        progressWheel = (ImageView) findViewById(R.id.progressWheel);
        progressWheel.setVisibility(View.GONE);
        // Spins the wheel around its own centre, one turn per DURATION ms, until stopAnim clears
        // it.
        anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(DURATION);
    }

    private class ItemsAdapter extends SearchItemsAdapter {
        private List<ProfileController.Place> items;

        @Override
        public void onItemClicked(int position, String textFromEt) {
            ProfileController.Place place = items.get(position);
            // setText triggers the watcher and posts a new lookup; removing the runnable right
            // after cancels that lookup before the screen closes.
            etSearch.setText(textFromEt);
            App.getConnHandler().removeCallbacks(geoRunnable);

            // The result carries the text as typed and the place's own name separately, plus its
            // coordinates, all under the public key constants.
            Intent data = new Intent();
            data.putExtra(LOCATION, textFromEt);
            data.putExtra(LOCATION_NAME, place.placeName);
            data.putExtra(LOCATION_LAT, place.lat);
            data.putExtra(LOCATION_LON, place.lon);
            setResult(RESULT_OK, data);
            finish();
        }

        public ItemsAdapter(EditText etSearch) {
            super(etSearch);
        }

        public void setItems(List<ProfileController.Place> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_item, parent, false);

            // create ViewHolder
            ViewHolder viewHolder = new ViewHolder(itemLayoutView);
            return viewHolder;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(SearchItemsAdapter.ViewHolder holder, int position) {
            ProfileController.Place p = items.get(position);

            // - replace the contents of the view with that element
            String pl = p.placeName;
            // Each row shows only the place name; the coordinates are used only when the row is
            // picked.
            holder.tvText.setText(pl);
            holder.setTextAndSelection(false);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
    }

    /**
     * The flag stops a running spin from being restarted when a new lookup starts before the last
     * one has returned.
     */
    private void startAnim() {
        if (!isAnimSTarted) {
            isAnimSTarted = true;
            progressWheel.startAnimation(anim);
        }
    }

    private void stopAnim() {
        isAnimSTarted = false;
        progressWheel.clearAnimation();
    }
}
