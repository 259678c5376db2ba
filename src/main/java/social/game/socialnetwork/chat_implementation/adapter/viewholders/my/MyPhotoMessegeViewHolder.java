/*
 * Row for the user's own message that only adds a photo image view to the shared own-message
 * layout and behaviour.
 */
package social.game.socialnetwork.chat_implementation.adapter.viewholders.my;

import android.view.View;
import android.widget.ImageView;

import social.game.socialnetwork.R;

public class MyPhotoMessegeViewHolder extends MyUserViewHolder{

    public ImageView ivPhoto;

    public MyPhotoMessegeViewHolder(View v) {
        super(v);
        ivPhoto = (ImageView) v.findViewById(R.id.ivPhoto);
    }
}
