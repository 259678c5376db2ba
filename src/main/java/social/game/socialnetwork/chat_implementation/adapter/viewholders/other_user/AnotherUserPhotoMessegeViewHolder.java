/*
 * Chat row for a photo message from another user: adds the photo view and lays a rounded mask
 * drawable, tinted with ColorManager.whiteHack through ColorFilterStateDrawable, over it; the
 * not-sent marker does nothing.
 */
package social.game.socialnetwork.chat_implementation.adapter.viewholders.other_user;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.util.ColorFilterStateDrawable;
import social.game.socialnetwork.views.appviews.AppImageView;

public class AnotherUserPhotoMessegeViewHolder extends AnotherUserViewHolder {

    public  ImageView ivPhoto;
    public  AppImageView ivMask2;
    private Drawable maskFan;


    public AnotherUserPhotoMessegeViewHolder(View v) {
        super(v);
        maskFan = new ColorFilterStateDrawable(getContext().getResources().getDrawable(R.drawable.rounded_corner_btn_20_3dp), ColorManager.whiteHack, null);
        // Each holder gets its own mutated mask, so its state is not shared with other drawables
        // from the same resource.
        maskFan.mutate();

        ivPhoto       = (ImageView)    v.findViewById(R.id.ivPhoto);
        ivMask2       = (AppImageView) v.findViewById(R.id.ivMask2);
        ivMask2.setImageDrawable(maskFan);
    }

    @Override
    public void setNotSend(boolean notSend) {

    }
}
