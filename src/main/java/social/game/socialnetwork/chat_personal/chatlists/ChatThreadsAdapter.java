/*
 * Lists the current user's personal conversations that are not active in a game, each reloaded
 * from the database and ordered by Conversation.conversationComparator. Rows are bound from the
 * Conversation, its opposite user and its last message. Typing pushes go straight to the live
 * holders. Online pushes are kept in onlineMap and shown on the next bind. Removing a row deletes
 * the conversation from the database and tells the listener the new size.
 */
package social.game.socialnetwork.chat_personal.chatlists;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.App.helpers.TimeUtils;
import social.game.socialnetwork.App.helpers.UserHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.message.Conversation;
import social.game.socialnetwork.model.message.Message;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.model.user.UserConversationTable;

/**
 * The rows of the chat list: the current user's personal conversations, newest message first.
 * Each row shows the other member, the last message, its time and the unread count; typing and
 * online pushes change single rows.
 */
public class ChatThreadsAdapter extends RecyclerView.Adapter<ChatThreadViewHolder> implements ChatThreadViewHolder.OnItemListener {

    /**
     * Implemented by the list; the rows report their touches through it too.
     */
    public interface OnChatThreadAdapterListener {
        void onItemDown(View v, int pos);

        void onTouch(MotionEvent me);

        void onItemClicked(Conversation thread, int pos);

        /**
         * Gets the position the new conversation has after sorting, not where it was appended.
         */
        void itemAdded(int pos);

        /**
         * Gets the removed position and the list size after the removal.
         */
        void itemRemoved(int pos, int curSize);
    }

    private Context context;
    private OnChatThreadAdapterListener listener;
    private List<Conversation> conversations = new ArrayList<>();
    /**
     * Online state by conversation id, as the pushes told it, so a rebound row keeps its dot.
     */
    private Map<String, Boolean> onlineMap = new HashMap<>();
    /**
     * Every holder ever created is kept here and none is taken out, so onUserTyping can reach the
     * rows currently on screen.
     */
    private List<ChatThreadViewHolder> holders = new LinkedList<>();

    public ChatThreadsAdapter(Context c, OnChatThreadAdapterListener l) {
        this.context = c;
        this.listener = l;
    }

    /**
     * Reloads the personal conversations of the current user from the database.
     */
    public void update() {
        List<Conversation> list = new ArrayList<>();
        // A null id list leaves the list empty; update(list) still runs and clears the rows.
        List<String> convIds = UserConversationTable.getAllConversationForUser(CtrlReg.get().profileController.getThisUser().userId);
        if (convIds != null) {
            for (String convId : convIds) {
                Conversation conv = Conversation.selectByConversationId(convId);
                // The same filter sortConversations uses when it meets a conversation not listed
                // yet.
                if (conv != null && conv.isPersonalConversation && !conv.activeInGame) {
                    list.add(conv);
                }
            }
        }
        update(list);
    }

    public void update(List<Conversation> list) {
        // Copied, so later changes to the caller's list do not change the rows behind the
        // adapter's back.
        conversations = new ArrayList<>(list);
        Collections.sort(conversations, Conversation.conversationComparator);
        notifyDataSetChanged();
    }

    /**
     * The conversation of a new message gets its stored state and moves to its place (the top);
     * a personal conversation not listed yet is added.
     */
    public void sortConversations(Message newMessage) {
        // Reread from the database so the row shows the stored last message and unread counts. An
        // unknown id changes nothing.
        Conversation conv = Conversation.selectByConversationId(newMessage.conversationId);
        if (conv == null) {
            return;
        }
        int pos = indexOf(conv.conversationId);
        if (pos >= 0) {
            // The stale object is swapped for the fresh one; no position moves until the sort.
            conversations.set(pos, conv);
        } else if (conv.isPersonalConversation && !conv.activeInGame) {
            conversations.add(conv);
        } else {
            return;
        }
        Collections.sort(conversations, Conversation.conversationComparator);
        notifyDataSetChanged();
        // pos < 0 means the conversation was appended. Its index is looked up again because the
        // sort moved it: appended at 5 of 6, it may sort to 0.
        if (pos < 0) {
            listener.itemAdded(indexOf(conv.conversationId));
        }
    }

    public void onUserTyping(String convId, String userId) {
        for (ChatThreadViewHolder holder : holders) {
            int pos = holder.getAdapterPosition();
            // A detached or recycled holder reports -1 and is skipped. The bounds check covers a
            // holder whose position outruns a shorter list after update.
            if (pos >= 0 && pos < conversations.size() && conversations.get(pos).conversationId.equalsIgnoreCase(convId)) {
                holder.animateTyping();
            }
        }
    }

    public void onUserOnlineChange(String convId, String userId, boolean isOnline) {
        if (convId == null) {
            return;
        }
        // Lowercased here and at the lookup in onBindViewHolder, so ids that differ only in case
        // share one entry.
        onlineMap.put(convId.toLowerCase(), isOnline);
        int pos = indexOf(convId);
        if (pos >= 0) {
            // The rebind reads the new state from onlineMap; no holder is touched directly.
            notifyItemChanged(pos);
        }
    }

    private int indexOf(String convId) {
        for (int i = 0; i < conversations.size(); i++) {
            if (conversations.get(i).conversationId.equalsIgnoreCase(convId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ChatThreadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent: the holder widens the row through its layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_thread_item, parent, false);
        ChatThreadViewHolder holder = new ChatThreadViewHolder(v, listener, this);
        // Set once per holder; binding changes only its visibility.
        holder.tvChatMessageCounterBackgound.setBackgroundStateDrawable(false, ColorManager.rose, null);
        holders.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(ChatThreadViewHolder holder, int position) {
        Conversation conv = conversations.get(position);
        // Holders are recycled, so state from an earlier conversation is cleared before binding.
        holder.toDefState();

        User opponent = UserConversationTable.getOppositeUser(conv.conversationId);
        if (opponent != null) {
            UserHelper.setName(holder.tvName, opponent);
            AvatarLoader.display(holder.ivProfile, opponent);
        } else {
            holder.tvName.setText("");
            holder.ivProfile.setImageDrawable(null);
        }

        Message last = conv.lastMessage;
        if (last != null) {
            holder.setDescr(getDescription(last));
            holder.tvTime.setText(TimeUtils.getTimeOrDate(last.timeStamp));
        } else {
            holder.setDescr("");
            holder.tvTime.setText("");
        }

        // For example, 2 unread locally and 3 on the server show "5". With 0, the counter and its
        // background are hidden but keep their space.
        int unread = conv.unreadMessagesInLocalDB + conv.unreadMessagesOnServer;
        int counterVisibility = unread > 0 ? View.VISIBLE : View.INVISIBLE;
        holder.tvChatMessageCounter.setText(unread + "");
        holder.tvChatMessageCounter.setVisibility(counterVisibility);
        holder.tvChatMessageCounterBackgound.setVisibility(counterVisibility);
        holder.setIsReadMessage(conv.isRead());

        Boolean online = onlineMap.get(conv.conversationId.toLowerCase());
        // A conversation with no push yet shows as offline.
        holder.setIsUserOnline(online != null && online);
    }

    /**
     * A text shows itself; a photo, effect or present is named.
     */
    private String getDescription(Message msg) {
        // A missing sender, or any gender other than FEMALE, picks the male strings.
        boolean female = msg.userId != null && msg.userId.gender == User.Gender.FEMALE;
        // A message without a content type is described as text.
        if (msg.messageContentType == null) {
            return msg.message == null ? "" : msg.message;
        }
        switch (msg.messageContentType) {
            case Image:
                return context.getString(female ? R.string.female_sent_photo : R.string.male_sent_photo);
            case Effect:
                return context.getString(female ? R.string.female_sent_effect : R.string.male_sent_effect);
            case Present:
                return context.getString(R.string.present);
            default:
                return msg.message == null ? "" : msg.message;
        }
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    @Override
    public void remove(int pos) {
        // Out-of-range positions are ignored, so a stale swipe cannot throw.
        if (pos < 0 || pos >= conversations.size()) {
            return;
        }
        Conversation conv = conversations.remove(pos);
        // The conversation is deleted from the database as well, so a later update() does not
        // bring it back.
        Conversation.delete(conv.conversationId);
        notifyItemRemoved(pos);
        listener.itemRemoved(pos, conversations.size());
    }

    @Override
    public void itemClicked(int pos) {
        // Only the upper bound is checked here; the position comes from the holder.
        if (pos < conversations.size()) {
            listener.onItemClicked(conversations.get(pos), pos);
        }
    }
}
