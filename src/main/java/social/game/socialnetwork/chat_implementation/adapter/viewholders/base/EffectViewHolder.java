/*
 * Lifecycle for rows that play an effect: create it from a message, then resume, pause and destroy
 * it.
 */
package social.game.socialnetwork.chat_implementation.adapter.viewholders.base;

import social.game.socialnetwork.model.message.Message;

public interface EffectViewHolder {
    void createEffect(boolean isInProgress, Message message);
    void resumeEffect();
    void pauseEffect();
    void destroyEffect();
}
