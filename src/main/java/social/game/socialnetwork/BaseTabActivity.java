/*
 * Base for the bottom-tab screens. The subclass inflates its layout, then the base wires the like,
 * chat, profile and search buttons. Each button opens its screen and finishes the current one,
 * with a tab animation, and Back leads to GameCreatingActivity. While resumed, the activity is
 * registered with the tab controller, which calls back with unread-thread and profile counts for
 * the badges. onCreate also records its class name as the last tab.
 */
package social.game.socialnetwork;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.conrollers.TabController;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.App.helpers.StartActivityLauncher;
import social.game.socialnetwork.chat_personal.chatlists.ChatListActivity;
import social.game.socialnetwork.game.GameCreatingActivity;
import social.game.socialnetwork.profile.ProfileActivity;
import social.game.socialnetwork.search.SearchActivity;
import social.game.socialnetwork.util.ColorFilterStateDrawable;
import social.game.socialnetwork.util.Setter;
import social.game.socialnetwork.views.appviews.AppImageView;
import social.game.socialnetwork.views.appviews.AppTextView;

public abstract class BaseTabActivity extends BaseActivity implements TabController.OnTabControllerCallback {

    protected AppImageView ivLikeButton;
    private ViewGroup vChat;
    protected AppImageView ivChatButton;
    private ViewGroup vProfileButton;
    protected AppImageView ivProfileButton;
    protected AppImageView ivSearchButton;
    private TextView tvChatCounter;
    private TextView tvProfileCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // inflateVies must set the content view first, because afterViews looks up the button ids
        // in it.
        inflateVies();
        afterViews();
        // Stores the simple class name, for example "SearchActivity".
        StartActivityLauncher.getInstance().saveLastTab(this.getClass().getSimpleName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so counter callbacks reach only the
        // visible tab.
        CtrlReg.get().tabController.register(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        CtrlReg.get().tabController.unregister(this);
    }
    protected abstract void inflateVies();
    /**
     * Subclasses that override this must call super, or the bottom buttons stay unwired.
     */
    protected void afterViews(){
        initBottomBtns();
    }

    private void initBottomBtns() {
        ivLikeButton = (AppImageView) findViewById(R.id.ivLikeButton);
        ivLikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    startActivity(GameCreatingActivity.class);
            }
        });

        // Chat and profile take clicks on their container groups, so the counter badge area is
        // clickable too; like and search take clicks on the image.
        vChat = (ViewGroup)findViewById(R.id.vChat);
        ivChatButton = (AppImageView) findViewById(R.id.ivChatButton);
        vChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    startActivity(ChatListActivity.class);
            }

        });

        vProfileButton = (ViewGroup)findViewById(R.id.vProfileButton);
        ivProfileButton = (AppImageView)findViewById(R.id.ivProfileButton);
        vProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    startActivity(ProfileActivity.class);
            }
        });

        ivSearchButton = (AppImageView) findViewById(R.id.ivSearchButton);
        ivSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SearchActivity.class);
            }
        });

        // The cast requires these views to be AppTextView in every tab layout.
        tvChatCounter = (AppTextView) findViewById(R.id.tvChatCounter);
        tvProfileCounter = (AppTextView) findViewById(R.id.tvProfileCounter);

        paintIcons(ivLikeButton);
        paintIcons(ivChatButton);
        paintIcons(ivProfileButton);
        paintIcons(ivSearchButton);
        paintPointers(tvChatCounter);
        paintPointers(tvProfileCounter);
    }

    /**
     * Compares class toString() values ignoring case. Tapping the current tab does nothing;
     * otherwise the target starts and this activity finishes, so the tab being left is not kept
     * underneath.
     */
    private void startActivity(final Class<?> clazz) {
        if (!this.getClass().toString().equalsIgnoreCase(clazz.toString())) {
            Intent i = new Intent(BaseTabActivity.this, clazz);
            this.startActivity(i);
            overridePendingTransition(R.anim.tab_activity_transition_in,
                    R.anim.tab_activity_transition_out);
            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // From any other tab, Back goes to GameCreatingActivity; only from GameCreatingActivity
        // does it fall through to the default behaviour.
        if(!this.getClass().toString().equalsIgnoreCase(GameCreatingActivity.class.toString())){
            Intent i = new Intent(BaseTabActivity.this, GameCreatingActivity.class);
            this.startActivity(i);
            overridePendingTransition(R.anim.tab_activity_transition_in,
                    R.anim.tab_activity_transition_out);
            this.finish();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Wraps the current drawable so its tint follows the view state, using the map below and gray
     * otherwise.
     */
    private void paintIcons(ImageView iv) {
        //Colors for bottom icons: SELECTED -> rose, PRESSED -> violet, otherwise gray.
        Map<Integer, Integer> map = new HashMap<>();
        map.put(android.R.attr.state_selected, ColorManager.rose);
        map.put(android.R.attr.state_pressed, ColorManager.violet);
        iv.setImageDrawable(new ColorFilterStateDrawable(iv.getDrawable(), ColorManager.iconGray, map));
    }

    private void paintPointers(TextView tv) {
        // Passing a null state map tints the badge background rose in every state.
        Setter.setBackground(tv, new ColorFilterStateDrawable(tv.getBackground(), ColorManager.rose, null));
    }

    @Override
    public void onUnreadThreadsChange(int unreadThreads) {
        // A count of 3 shows "3". Zero or less hides the badge with INVISIBLE, which keeps its
        // layout space.
        if(unreadThreads > 0){
            tvChatCounter.setVisibility(View.VISIBLE);
            tvChatCounter.setText(unreadThreads + "");
        }else {
            tvChatCounter.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onProfileCountChanged(int giftCount, int likeCount) {
        // Gifts and likes are summed: 2 gifts and 1 like show "3".
        if(giftCount + likeCount > 0 ) {
            tvProfileCounter.setVisibility(View.VISIBLE);
            tvProfileCounter.setText((giftCount + likeCount) + "");
        }else {
            tvProfileCounter.setVisibility(View.INVISIBLE);
        }
    }
}
