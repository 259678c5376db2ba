/*
 * RecyclerView adapter that always shows six fan slots, three to a row. A position with no user,
 * or a null user, shows a gender-based placeholder with a fade animation and no click. A real user
 * gets an avatar, name, age and city, and taps go to the listener. The list is held by reference,
 * so addUser, removeUser and clear change the caller's list.
 */
package social.game.socialnetwork.game.ui_control;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.UserHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.User;

public class MyFansAdapter extends RecyclerView.Adapter<MyFansAdapter.UserViewHolder> {
    private List<User> users;
    private MyFansAdapter.OnUserClickListener listener;
    private FanPlaceholderProvider fanPlaceholderProvider;

    /**
     * The view type only sets the cell width. The central column is wider so that the three cells
     * fill the screen.
     */
    private final static int TYPE_PHOTO_CENTRAL = 0, TYPE_PHOTO_SIDE = 1;
    /**
     * getItemCount returns this constant whatever the list size, so users after index 5 are never
     * shown.
     */
    private final static int AMOUNT = 6;

    public MyFansAdapter(List<User> users) {
        this.users = users;
        fanPlaceholderProvider = new FanPlaceholderProvider();
        // One Animation instance is shared by every placeholder view that gets started with it.
        myFadeInAnimation = AnimationUtils.loadAnimation(App.getContext(), R.anim.fan_placeholder_anim);
    }

    public void setUsers(List<User> users){
        this.users = users;
        notifyDataSetChanged();
    }

    public List<User> getUsers(){
        return users;
    }

    public void addUser(User user){
        // Duplicates are detected with equals and skipped, but the list is still refreshed.
        if (!users.contains(user)) users.add(user);
        notifyDataSetChanged();
    }

    public void removeUser(User user){
        users.indexOf(user);
        users.remove(user);
        notifyDataSetChanged();
    }

    public void setOnUserClickListener(MyFansAdapter.OnUserClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 1 and 4 are the middle cells of the two rows.
        return position % 3 == 1 ? TYPE_PHOTO_CENTRAL : TYPE_PHOTO_SIDE;
    }

    @Override
    public MyFansAdapter.UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View fanItemParent = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_fan_item, parent, false);
        fanItemParent.getLayoutParams().width = UIHelper.getW() / 3;
        // The middle cell takes the leftover pixels: width 1081 gives 360, 361 and 360, so the
        // three cells add up to the full width.
        if (viewType == TYPE_PHOTO_CENTRAL) fanItemParent.getLayoutParams().width = UIHelper.getW() / 3 + UIHelper.getW() % 3;
        return new MyFansAdapter.UserViewHolder(fanItemParent);
    }

    Animation myFadeInAnimation;

    // Shows an animated placeholder for an empty fan slot
    private void animate(UserViewHolder holder, final int pos) {
        int resId = fanPlaceholderProvider.getProperPlaceholder(pos);
        holder.profileImage.setImageResource(resId);
        holder.profileImage.startAnimation(myFadeInAnimation);
        // The click listener is cleared so that a recycled holder does not still open the user it
        // showed before.
        holder.itemView.setOnClickListener(null);
        holder.tvName.setText("");
        holder.tvAge.setText("");
        holder.tvCity.setText("");
    }

    @Override
    public void onBindViewHolder(final MyFansAdapter.UserViewHolder holder, final int position) {
        // Slots past the end of the list are shown as placeholders.
        if (users.size() <= position){
            animate(holder, position);
        }else {
            final User curUser = users.get(position);
            if (curUser == null){
                animate(holder, position);
            }else{
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) listener.onClick(curUser);
                    }
                });

                // This stops any placeholder fade left on a recycled holder before the avatar is
                // loaded.
                holder.profileImage.clearAnimation();
                AvatarLoader.display(holder.profileImage, curUser);
                UserHelper.setOnlyName(holder.tvName, curUser);
                final String comma = ",";
                // A comma is appended after the name, ahead of the age shown next to it.
                holder.tvName.setText(holder.tvName.getText().toString() + comma);
                // Concatenating with an empty string turns the int age into text.
                holder.tvAge.setText(curUser.getAge() + "");
                UserHelper.setCity(holder.tvCity, curUser);
            }
        }
    }

    @Override
    public int getItemCount() {
        return AMOUNT;
    }

    public void clear(){
        int size = users.size();
        users.clear();
        notifyDataSetChanged();
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        public ImageView profileImage;
        public TextView tvName, tvAge, tvCity;

        public UserViewHolder(View fanItemParent) {
            super(fanItemParent);
            profileImage = (ImageView) fanItemParent.findViewById(R.id.profileImage);
            tvName = (TextView) fanItemParent.findViewById(R.id.tvName);
            tvAge = (TextView) fanItemParent.findViewById(R.id.tvAge);
            tvCity = (TextView) fanItemParent.findViewById(R.id.tvCity);

            // Square avatar: a third of the screen width minus padding
            int size = UIHelper.getW() / 3 - UIHelper.getPixel(15);
            profileImage.getLayoutParams().width = size;
            profileImage.getLayoutParams().height = size;
        }
    }

    public interface OnUserClickListener {
        public void onClick(User u);
    }

    public boolean isEmpty() {
        // A null list counts as empty here.
        return users == null || users.size() == 0;
    }
}
