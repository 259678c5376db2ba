/*
 * Runs a people search screen: typing in the search field waits 300 ms after the last change, then
 * sends the phrase through the profile controller, and the returned users fill a vertical list. A
 * two-value state decides which toolbar buttons show: typing mode shows search, clear and cancel,
 * while filter mode shows back and filter, and a key-up or the search button switches between
 * them. The common user filter is reset when the screen opens, and a confirmed result from the
 * filter screen reruns the current search. Tapping a user opens that user's profile.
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
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.UserHelper;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.Filter;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.profile.OtherUserProfileActivity;
import social.game.socialnetwork.profile.control.ProfileController;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import social.game.socialnetwork.search.adapter.SearchItemsAdapter;
import social.game.socialnetwork.util.loggers.Informer;
import social.game.socialnetwork.views.AppearDisappearDecorator;

public class SearchPersonActivity extends BaseActivity {
    /**
     * STATE_TYPE is the editing mode and STATE_FILTER the mode with the keyboard hidden and the
     * filter button shown; updateViews and onResume both read it.
     */
    private enum State {STATE_TYPE, STATE_FILTER}

    private static final int REQUEST_CODE_FILTER = 328;
    private EditText etSearch;

    private TextView tvCancel;
    private ImageView ivSearch;
    private ImageView ivClearSearch;
    private ImageView ivFilter;
    private ImageView ivBack;

    private RecyclerView rvItems;

    /**
     * Id of the latest searchUsers task, passed to cancelTask before each new search and when the
     * clear button is pressed, so a newer phrase replaces the older request.
     */
    private int lastTaskId = -4928;

    private ItemsAdapter adapter;

    private State state = State.STATE_TYPE;

    /**
     * Posted with a delay by textChanged and removed before each repost, so only the last edit in
     * a burst starts a search.
     */
    private Runnable geoRunnable;
    private ImageView progressWheel;
    private ViewGroup noItemsContainer;

    private AppearDisappearDecorator appearDisappearButton;

    private Animation anim;
    private static final int DURATION = 1000;

    /**
     * The common filter is reset before the views are built, so each visit starts from the default
     * filter rather than the one chosen last time.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_person);
        Filter.reset(AllProtosRefList.UserFilterType.Common);
        init();
    }

    /**
     * Redraws the rows, for example after coming back from a profile, and sets the keyboard to
     * match the current mode: shown while typing, hidden in filter mode.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("TT", "onResume");
        adapter.notifyDataSetChanged();

        switch (state) {
            case STATE_FILTER:
                hideKeyBoard();
                break;
            case STATE_TYPE:
                UIHelper.showKeyboard(this, etSearch);
                break;
        }
    }

    /**
     * The order matters: initEditText must run before initRecyclerView because the adapter is
     * built with etSearch, and the progress wheel and its animation must exist before any search
     * can show them.
     */
    private void init() {
        initProgressWheel();
        initEditText();
        initRecyclerView();

        geoRunnable = new Runnable() {
            @Override
            public void run() {
                search();
            }
        };
        noItemsContainer = (ViewGroup) findViewById(R.id.noItemsContainer);
        // Tapping the empty-result area only hides the keyboard.
        noItemsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
            }
        });
    }

    private void initEditText() {
        etSearch = (EditText) findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            // Any edit, including setText("") from the clear button, puts the screen back in
            // typing mode and schedules a search.
            public void afterTextChanged(Editable s) {
                state = State.STATE_TYPE;
                updateViews();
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
                // Only the IME search action is consumed; other actions return false so the
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    res = true;
                    hideKeyBoard();
                    state = State.STATE_FILTER;
                    updateViews();
                }
                return res;
            }
        });
        tvCancel = (TextView) findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ivSearch = (ImageView) findViewById(R.id.ivSearch);
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                state = State.STATE_FILTER;
                updateViews();
            }
        });

        ivClearSearch = (ImageView) findViewById(R.id.ivClearSearch);
        ivClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the running request and stops the spinner before clearing the text;
                // clearing then fires the text watcher, but search() skips empty text, so the list
                // keeps its last results.
                CtrlReg.get().profileController.cancelTask(lastTaskId);
                stopAnim();
                etSearch.setText("");
            }
        });

        ivFilter = (ImageView) findViewById(R.id.ivFilter);
        ivFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter screen is told which filter type to edit through the USER_FILTER_TYPE
                // extra; its result is handled in onActivityResult under REQUEST_CODE_FILTER.
                Intent intent = new Intent(SearchPersonActivity.this, FilterActivity.class);
                intent.putExtra("USER_FILTER_TYPE", AllProtosRefList.UserFilterType.Common.getNumber());
                startActivityForResult(intent, REQUEST_CODE_FILTER);
                overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
            }
        });

        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                state = State.STATE_TYPE;
                updateViews();
            }
        });

        appearDisappearButton = new AppearDisappearDecorator(ivClearSearch);
    }

    /**
     * Debounces input: with edits at 0, 100 and 250 ms, each edit removes the pending runnable, so
     * one search runs at about 550 ms.
     */
    private void textChanged() {
        App.getConnHandler().removeCallbacks(geoRunnable);
        App.getConnHandler().postDelayed(geoRunnable, 300);
    }

    private boolean isAnimInRun = false;

    /**
     * Runs only when the field holds at least one character; it cancels the previous task, shows
     * the spinner and hides the empty-result area before sending the new request.
     */
    private void search() {
        if (etSearch.getText().toString().length() >= 1) {
            if (etSearch.getText() != null && etSearch.getText().length() != 0) {
                appearDisappearButton.appear();
            } else {
                appearDisappearButton.disappear();
            }
            startAnim();
            noItemsContainer.setVisibility(View.GONE);
            CtrlReg.get().profileController.cancelTask(lastTaskId);
            lastTaskId = CtrlReg.get().profileController.searchUsers(etSearch.getText().toString(), new ProfileController.OnSearchListener() {
                @Override
                public void onComplete(String phrase, List<User> users) {
                    stopAnim();
                    adapter.setItems(users);
                    if (users == null || users.size() == 0) {
                        noItemsContainer.setVisibility(View.VISIBLE);
                    } else {
                        noItemsContainer.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(String phrase) {
                    stopAnim();
                    Informer.informError(SearchPersonActivity.this, R.string.no_intenet_connection_line);
                }
            });
        }
    }

    /**
     * The flag stops the animation from restarting when a new search begins while one is still
     * spinning; the list stays hidden until stopAnim runs.
     */
    private void startAnim() {
        if (!isAnimInRun) {
            isAnimInRun = true;
            rvItems.setVisibility(View.GONE);
            progressWheel.startAnimation(anim);
            progressWheel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Has no guard, so it can be called from the clear button and from each callback without
     * checking whether the spinner is running.
     */
    private void stopAnim() {
        isAnimInRun = false;
        rvItems.setVisibility(View.VISIBLE);
        progressWheel.clearAnimation();
        progressWheel.setVisibility(View.GONE);
    }

    /**
     * The two modes show opposite groups of buttons; typing mode also focuses the field and opens
     * the keyboard, while filter mode only clears focus.
     */
    private void updateViews() {
        switch (state) {
            case STATE_FILTER:
                etSearch.clearFocus();
                ivSearch.setVisibility(View.GONE);
                ivClearSearch.setVisibility(View.GONE);
                tvCancel.setVisibility(View.GONE);

                ivBack.setVisibility(View.VISIBLE);
                ivFilter.setVisibility(View.VISIBLE);
                break;
            case STATE_TYPE:
                etSearch.requestFocus();
                ivSearch.setVisibility(View.VISIBLE);
                ivClearSearch.setVisibility(View.VISIBLE);
                tvCancel.setVisibility(View.VISIBLE);

                ivBack.setVisibility(View.GONE);
                ivFilter.setVisibility(View.GONE);
                UIHelper.showKeyboard(this, etSearch);
                break;
        }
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
        // Spins the wheel around its own centre (0.5 of its width and height), one full turn per
        // DURATION ms, repeating until cleared.
        anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(DURATION);
    }

    /**
     * Holds the latest search results; items stays null until the first reply arrives.
     */
    private class ItemsAdapter extends SearchItemsAdapter {
        private List<User> items;


        @Override
        public void onItemClicked(int position, String textFromEt) {
            // The chosen user is saved before the profile screen opens, and only the userId is
            // passed under the USER extra.
            User user = items.get(position);
            user.saveSafe();
            Intent intent = new Intent(SearchPersonActivity.this, OtherUserProfileActivity.class);
            intent.putExtra("USER", user.userId);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
        }

        public ItemsAdapter(EditText etSearch) {
            super(etSearch);
        }

        public void setItems(List<User> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public class ViewHolder extends SearchItemsAdapter.ViewHolder {
            public ImageView ivProfile;

            public ViewHolder(View v) {
                super(v);
                ivProfile = (ImageView) v.findViewById(R.id.ivProfile);
            }
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_person, parent, false);

            // create ViewHolder
            ViewHolder viewHolder = new ViewHolder(itemLayoutView);
            return viewHolder;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(SearchItemsAdapter.ViewHolder holder, int position) {
            // The cast to this class's ViewHolder works because onCreateViewHolder here only
            // creates that subclass.
            User user = items.get(position);

            // - replace the contents of the view with that element
            UserHelper.setName(holder.tvText, user);
            AvatarLoader.display(((ViewHolder) holder).ivProfile, user);
            holder.setTextAndSelection(false);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed filter result reruns the search; a cancelled filter screen leaves the
        // list and mode unchanged.
        if (requestCode == REQUEST_CODE_FILTER) {
            if (resultCode == RESULT_OK) {
                hideKeyBoard();
                state = State.STATE_FILTER;
                updateViews();
                search();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
    }
}
