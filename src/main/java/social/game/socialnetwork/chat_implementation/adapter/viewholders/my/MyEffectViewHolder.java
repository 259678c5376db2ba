/*
 * Row for the user's own message that shows a photo with an effect on top. All effect work goes to
 * an EffectViewHolderCtrl built over the photo, effect and progress views. createEffect records
 * the message and the progress flag, then passes the message's effect id, image URL, position,
 * alpha and size to the controller. The other lifecycle calls forward unchanged.
 */
package social.game.socialnetwork.chat_implementation.adapter.viewholders.my;

import android.view.View;
import android.widget.ImageView;

import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.base.EffectViewHolder;
import social.game.socialnetwork.chat_implementation.ui_control.EffectViewHolderCtrl;
import social.game.socialnetwork.model.message.Message;

public class MyEffectViewHolder extends MyUserViewHolder implements EffectViewHolder {

    public ImageView ivPhoto;
    public ImageView ivEffect;
    public ImageView progress;

    private EffectViewHolderCtrl effectViewHolderCtrl;

    private Message message;
    private boolean isInProgress;

    public MyEffectViewHolder(View v) {
        super(v);
        ivPhoto = (ImageView) v.findViewById(R.id.ivPhoto);
        ivEffect = (ImageView) v.findViewById(R.id.ivEffect);
        progress = (ImageView) v.findViewById(R.id.progress);

        // Each holder has one controller, tied to these three views for the holder's whole life.
        effectViewHolderCtrl = new EffectViewHolderCtrl(ivPhoto,ivEffect,progress);
    }

    @Override
    public void createEffect(boolean isInProgress,Message message) {
        this.message = message;
        this.isInProgress = isInProgress;
        // message must be non-null, because its fields are read directly.
        effectViewHolderCtrl.createEffect(message.effectId, message.bigImageUrl, message.effectPosX,message.effectPosY,message.effectAlpha,message.effectSize,isInProgress);
    }

    @Override
    public void resumeEffect() {
        effectViewHolderCtrl.resumeEffect();
    }

    @Override
    public void pauseEffect() {
        effectViewHolderCtrl.pauseEffect();
    }

    @Override
    public void destroyEffect() {
        effectViewHolderCtrl.destroyEffect();
    }
}
