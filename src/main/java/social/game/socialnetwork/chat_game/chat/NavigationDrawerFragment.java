/*
 * Keeps a local copy of the running game chat's other players for a drawer list, reloaded from the
 * chat game controller when the view is created and on every resume, and trimmed when a player
 * leaves. Tapping a row finds that player again in the controller's list and opens the profiles
 * screen at that index. isDrawerOpen reports false until setUp has supplied the drawer layout and
 * the fragment's container view.
 */
package social.game.socialnetwork.chat_game.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.UserHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.BaseUserProfileActivity;
import social.game.socialnetwork.chat_game.UsersProfilesActivity;
import social.game.socialnetwork.model.user.User;

/**
 * The players drawer of the game chat: the other players of the running game. Tapping one opens
 * the players' profiles at that player. ChatGameActivity owns the drawer toggle; this fragment
 * only keeps the DrawerLayout to answer isDrawerOpen.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Both stay null until setUp runs, and isDrawerOpen checks each of them before asking the
     * drawer.
     */
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private PlayersAdapter adapter;
    /**
     * The adapter reads this field on every call, so a replaced list and a notify are enough to
     * refresh the rows.
     */
    private List<User> players = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        ListView lvPlayers = (ListView) v.findViewById(R.id.lvPlayers);
        adapter = new PlayersAdapter();
        lvPlayers.setAdapter(adapter);
        lvPlayers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes players, the same list the adapter shows, so it stays valid
                // while every change is followed by a notify.
                openProfile(players.get(position));
            }
        });
        loadPlayers();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadPlayers();
    }

    /**
     * fragmentId is the id of this fragment's view in the activity's layout.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mFragmentContainerView != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Matches ids ignoring case and removes only the first match; an unknown id leaves the list as
     * it was but still notifies. Only the local copy changes, so the next loadPlayers brings the
     * controller's list back.
     */
    public void userLeftGame(String userId) {
        for (int i = 0; i < players.size(); i++) {
            if (players.get(i).userId.equalsIgnoreCase(userId)) {
                players.remove(i);
                break;
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void loadPlayers() {
        // A fresh list filled by copying, so removals here never touch the controller's list; a
        // null from the controller gives an empty drawer.
        players = new ArrayList<>();
        List<User> others = CtrlReg.get().chatGameController.getOtherUsers();
        if (others != null) {
            players.addAll(others);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The profiles screen pages through the controller's other users, so its index is looked up
     * there; a player no longer in the game is not opened.
     */
    private void openProfile(User user) {
        List<User> others = CtrlReg.get().chatGameController.getOtherUsers();
        if (others == null) {
            return;
        }
        // The index passed is the player's place in the controller's list, not the drawer
        // position: with others [A, B, C] and B removed locally, the drawer shows [A, C] and
        // tapping C (position 1) opens index 2.
        for (int i = 0; i < others.size(); i++) {
            if (others.get(i).userId.equalsIgnoreCase(user.userId)) {
                Intent intent = new Intent(getActivity(), UsersProfilesActivity.class);
                intent.putExtra(BaseUserProfileActivity.CURRENT_USER, i);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
                return;
            }
        }
    }

    private class PlayersAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return players.size();
        }

        @Override
        public User getItem(int position) {
            return players.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids are not stable across changes to the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                // Rows are recycled, so every view below is set on each call, including the crown
                // in both states, to keep stale data from showing.
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_drawer_item, parent, false);
            }
            User user = players.get(position);
            AvatarLoader.display((ImageView) v.findViewById(R.id.ivProfile), user);
            UserHelper.setName((TextView) v.findViewById(R.id.tvName), user);
            UserHelper.setCity((TextView) v.findViewById(R.id.tvCity), user);
            // The crown shows only for players the controller reports as idol.
            v.findViewById(R.id.ivCrown).setVisibility(CtrlReg.get().chatGameController.isIdol(user) ? View.VISIBLE : View.GONE);
            return v;
        }
    }
}
