package social.game.socialnetwork.chat_implementation.adapter.viewholders.my;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import social.game.socialnetwork.R;

/**
 * Own present message row: the present's picture and the text sent with it, on top of
 * MyUserViewHolder's avatars and error icon.
 */
public class MyPresentViewHolder extends MyUserViewHolder {

    public TextView tvMessage;
    public ImageView ivPhoto;

    public MyPresentViewHolder(View v) {
        super(v);

        tvMessage = (TextView) v.findViewById(R.id.tvMessage);
        ivPhoto = (ImageView) v.findViewById(R.id.ivPhoto);
    }
}
