/*
 * Shows a list of users as a grid of square avatar images, three to a row, capped at as many items
 * as fit the content height given to the constructor. The constructor computes the square side and
 * the cap once. getItemCount returns the smaller of the list size and that cap, so users past the
 * cap are never bound. Each bound ImageView loads an avatar and reports clicks with position and
 * user to the registered listener. The list is held by reference, so setUsers, clear and update
 * all call notifyDataSetChanged.
 */
package social.game.socialnetwork.search.ui_control;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.model.user.User;

public class UsersAdapter
        extends RecyclerView.Adapter<UsersAdapter.UserViewHolder> {

    private static final int TYPE_PHOTO_CENTRAL = 0;
    private static final int TYPE_PHOTO_SIDE = 1;
    private int itemAmount = 12;
    private List<User> users;
    private int itemHeigth;
    private OnUserClickListener onUserClickListener;

    public UsersAdapter(List<User> al, int contentHeigth) {
        users = al;
        adjustItemAmountAndSizes(contentHeigth);
    }

    public void setUsers(List<User> l) {
        users = l;
        notifyDataSetChanged();
    }

    public List<User> getUsers() {
        return users;
    }

    public void update() {
        notifyDataSetChanged();
    }

    /**
     * The side is a third of UIHelper.getW(). A partial row still counts when its leftover height
     * is at least a tenth of the side. Example: getW() 1080 gives side 360. Content height 1500
     * gives 4 full rows with 60 left, and 60 >= 36 adds a fifth row, so 15 items.
     */
    private void adjustItemAmountAndSizes(int contentHeigth) {
        int itemSide = UIHelper.getW() / 3;
        int itemAmountInCol = contentHeigth / itemSide;
        itemHeigth = itemSide;
        if (contentHeigth % itemSide >= (int) (itemSide * .1f))
            itemAmountInCol += 1;
        itemAmount = itemAmountInCol * 3;
    }

    public int getMaxElement() {
        return itemAmount;
    }

    @Override
    public int getItemViewType(final int pos) {
        // Position 1 of each row of three is the middle column.
        return pos % 3 == 1 ? TYPE_PHOTO_CENTRAL : TYPE_PHOTO_SIDE;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup vg, int i) {
        ImageView image = new ImageView(vg.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int itemSide = UIHelper.getW() / 3;
        if (i == TYPE_PHOTO_CENTRAL) {
            // The middle column takes the remainder of getW() divided by three, so the three
            // widths add up to getW(). With 1000 that is 333, 334, 333.
            itemSide += UIHelper.getW() % 3;
        }
        image.setLayoutParams(new RecyclerView.LayoutParams(itemSide, itemHeigth));
        UserViewHolder uvh = new UserViewHolder(image);

        return uvh;
    }

    @Override
    public void onBindViewHolder(UserViewHolder uvh, final int pos) {
        AvatarLoader.displaySquare(uvh.image, users.get(pos));

        uvh.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pos is the position at bind time. If the list shrank since then, get throws and
                // the grid is refreshed instead.
                try {

                    if (onUserClickListener != null)
                        onUserClickListener.onUserClicked(pos, users.get(pos));
                }
                catch (IndexOutOfBoundsException ex) {
                    UsersAdapter.this.notifyDataSetChanged();
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return users == null ? 0 : (users.size() > itemAmount ? itemAmount : users.size());
    }

    public void clear() {
        users.clear();
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return users == null || users.size() == 0;
    }

    public static class UserViewHolder
            extends RecyclerView.ViewHolder {

        public ImageView image;

        public UserViewHolder(View v) {
            super(v);
            image = (ImageView) v;
        }

    }

    public void setOnUserClickListener(OnUserClickListener listener) {
        onUserClickListener = listener;
    }

    public interface OnUserClickListener {

        public void onUserClicked(int pos, User user);

    }

}
