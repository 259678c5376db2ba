/*
 * Chat row that shows another user's photo with an animated effect on top. The constructor hands
 * the photo, effect and spinner views to one EffectViewHolderCtrl, and each EffectViewHolder
 * lifecycle call (create, resume, pause, destroy) is passed straight to it, so the adapter drives
 * playback through this holder in the controller's order: create, then resume to play.
 */
package social.game.socialnetwork.chat_implementation.adapter.viewholders.other_user;

import android.view.View;
import android.widget.ImageView;

import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.base.EffectViewHolder;
import social.game.socialnetwork.chat_implementation.ui_control.EffectViewHolderCtrl;
import social.game.socialnetwork.model.message.Message;
import social.game.socialnetwork.views.appviews.AppImageView;

public class AnotherUserEffectViewHolder extends AnotherUserViewHolder implements EffectViewHolder {
    public ImageView ivPhoto;
    public AppImageView ivMask2;
    public ImageView ivEffect;
    public ImageView progress;

    private EffectViewHolderCtrl effectViewHolderCtrl;
    private Message message;

    public AnotherUserEffectViewHolder(View v){
        super(v);
        ivPhoto   = (ImageView) v.findViewById(R.id.ivPhoto);
        ivEffect   = (ImageView) v.findViewById(R.id.ivEffect);
        progress   = (ImageView) v.findViewById(R.id.progress);
        effectViewHolderCtrl = new EffectViewHolderCtrl(ivPhoto, ivEffect, progress);
    }

    @Override
    public void createEffect(boolean isInProgress, Message message) {
        this.message=message;
        effectViewHolderCtrl.createEffect(message.effectId, message.bigImageUrl, message.effectPosX, message.effectPosY, message.effectAlpha, message.effectSize);
    }

    @Override
    public void resumeEffect(){
        effectViewHolderCtrl.resumeEffect();
    }

    @Override
    public void pauseEffect(){
        effectViewHolderCtrl.pauseEffect();

    }

    @Override
    public void destroyEffect(){
        effectViewHolderCtrl.destroyEffect();
    }

    @Override
    public void setNotSend(boolean notSend) {

    }
}
