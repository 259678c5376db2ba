/*
 * Shows a user's gifts as square thumbnail cells, each a third of the screen width, loaded through
 * the universal image loader, and reports taps by position to the listener given at construction.
 * Data is replaced with setData or extended with add, and both refresh the whole list.
 */
package social.game.socialnetwork.profile.ui_control;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.ImageLoaderHelper;
import social.game.socialnetwork.model.present.UserGift;
import social.game.socialnetwork.views.appviews.AppImageView;

public class PresentsAdapter extends RecyclerView.Adapter<PresentsAdapter.ViewHolder> {
    private List<UserGift> userGifts;
    private OnItemClickListener listener;

    public PresentsAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setData(List<UserGift> userGifts) {
        this.userGifts = userGifts;
        notifyDataSetChanged();
    }

    /**
     * Requires setData to have supplied a list that accepts additions; the full refresh also
     * rebinds the new last cell.
     */
    public void add(UserGift userGift) {
        userGifts.add(userGift);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AppImageView iv = new AppImageView(parent.getContext());
        // Cell side is a third of the screen width, so with 1080 px each cell is 360 by 360.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(UIHelper.getW() / 3, UIHelper.getW() / 3);
        iv.setLayoutParams(params);
        // Equal padding of 18 units, converted by UIHelper.getPixel, on all four sides keeps the
        // thumbnail centered in the square.
        iv.setPadding(UIHelper.getPixel(18), UIHelper.getPixel(18), UIHelper.getPixel(18), UIHelper.getPixel(18));

        ViewHolder vh = new ViewHolder(iv);

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        UserGift userGift = userGifts.get(position);
        String path = userGift.gift.giftThumbPath;
        ImageLoader.getInstance().displayImage(path, holder.ivPresents, ImageLoaderHelper.getPresentOptions());
        // The position is captured at bind time; since add and setData refresh every row, the
        // captured value stays current.
        holder.ivPresents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Zero until setData has been called with a list.
        return userGifts != null ? userGifts.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public AppImageView ivPresents;

        public ViewHolder(AppImageView v) {
            super(v);
            ivPresents = v;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }
}
