/*
 * Feeds a RecyclerView with chat rows built from a list of Message objects. It can add a header
 * row at adapter position 0 and a footer row after the last message; the footer shows who is
 * typing. While the header is on, an adapter position equals the list index plus one, and every
 * notify call here applies that shift. The list also holds date separator entries:
 * onNotifyDataSetChanged rebuilds them for the whole list, and onNotifyLastInserted adds one for a
 * single appended message. getItemViewType picks a row type from the sender, the message type and
 * the content type; onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it
 * and applies the sending state. Effect rows are paused, resumed and destroyed along with the view
 * lifecycle and onDestroy, and rows in movableViews slide sideways under moveItems and resetItems.
 */
package social.game.socialnetwork.chat_implementation.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.FileHelper;
import social.game.socialnetwork.App.helpers.ImageLoaderHelper;
import social.game.socialnetwork.App.helpers.TimeUtils;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.MyAnsweirViewHolder;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.UserTypersController;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.base.BaseChatViewHolder;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.base.EffectViewHolder;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.base.FooterViewHolder;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.base.HeaderViewHolder;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.base.PrivateChatBeginViewHolder;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.base.TimeViewHolder;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.base.UserViewHolder;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.my.IdolQuestionViewHolder;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.my.MyEffectViewHolder;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.my.MyPhotoMessegeViewHolder;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.my.MyPresentViewHolder;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.my.MyTextMessegeViewHolder;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.my.MyUserViewHolder;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.other_user.AnotherPresentViewHolder;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.other_user.AnotherUserEffectViewHolder;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.other_user.AnotherUserPhotoMessegeViewHolder;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.other_user.AnotherUserTextMessegeViewHolder;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.other_user.EmptyMessageViewHolder;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.service.SmbLeftViewHolder;
import social.game.socialnetwork.model.message.Conversation;
import social.game.socialnetwork.model.message.Message;
import social.game.socialnetwork.model.present.Gift;
import social.game.socialnetwork.model.user.User;

/**
 * Also serves as the typing callback of its own UserTypersController; showFooter and hideFooter
 * are the callback methods it implements.
 */
public class ChatMessagesAdapter extends RecyclerView.Adapter<BaseChatViewHolder> implements UserTypersController.OnUserTypingCallback {
    /**
     * Receives row clicks from this adapter. Each click listener set in this class checks for a
     * null listener before calling it.
     */
    public static interface OnChatAdapterClickListener {
        public boolean clickLikeAnswerBtn(Message msg);

        public boolean canClickLikeAnswerBtn(Message msg);

        public void onErrorClicked(View ivError, Message message);

        public void onPhotoClicked(String path);

        public void onEffectClicked(String path, String imagePath, double effPosX, double effPosY, int effectAlpha, double effektSize);

        public void onAvatarClicked(User userId);

        /**
         * Called from showFooter right after the footer insertion is reported, with no null check,
         * so a listener must be set before the footer can appear.
         */
        public void onFooterAdded();
    }

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder. They must stay distinct from each other and from TYPE_FOOTER and
     * TYPE_HEADER, or rows would get the wrong layout.
     */
    private static final int EMPTY_ANSWEIR = 1014;
    private static final int TYPE_IDOL_QUESTION = 1013;
    private static final int TYPE_TEXT_ME = 1001;
    private static final int TYPE_TEXT_OTHER = 1002;
    private static final int TYPE_PHOTO_ME = 1003;
    private static final int TYPE_PHOTO_OTHER = 1004;
    private static final int TYPE_PRESENT_MY = 1005;
    private static final int TYPE_PRESENT_OTHER = 1006;
    private static final int TYPE_ANSWEIR_ME = 1007;
    private static final int TYPE_ANSWEIR_OTHER = 1008;
    private static final int TYPE_ERR_ANSWEIR = -404;
    private static final int TYPE_SERVICE = 1009;
    private static final int TYPE_SERVICE_TIME = 1010;
    private static final int TYPE_EFFECT_ME = 1011;
    private static final int TYPE_EFFECT_OTHER = 1012;
    private static final int TYPE_SERVICE_PRIVATE_CHAT_BEGIN = 3111;

    /**
     * Length of the slide-back animation in resetItems, in milliseconds as
     * ViewPropertyAnimator.setDuration expects.
     */
    private static final int DURATION_RETURN = 200;
    /**
     * Upper bound for the drag distance in moveItems: the value 50 passed through
     * UIHelper.getPixel.
     */
    public static final int MOVE_DIST = UIHelper.getPixel(50);

    private DisplayImageOptions effectOptions;

    /**
     * Display options for gift thumbnails in both present row types.
     */
    private DisplayImageOptions presentOptions;

    private static final int TYPE_FOOTER = 3000;
    private static final int TYPE_HEADER = 4000;
    /**
     * Rows in display order, date separator entries included. Every full rebuild replaces it with
     * a new ArrayList, so after the constructor or setMessages it is no longer the list the caller
     * passed in.
     */
    private List<Message> messeges;

    private OnChatAdapterClickListener onChatAdapterClickListener;
    private UserTypersController userTypersController;

    /**
     * Views that moveItems shifts: the whole row for the current user's messages and only the time
     * label for other users' rows and the left-game row. Entries are added when a holder is
     * created; nothing in this adapter removes them.
     */
    private List<View> movableViews;
    /**
     * Effect holders that exist now. Holders are added on creation and removed on recycling, and
     * onDestroy pauses and destroys all remaining ones.
     */
    private List<EffectViewHolder> effectViewHolders;

    /**
     * Each flag adds one row to getItemCount. The header is at position 0 and the footer at
     * messeges.size() plus one if the header is on.
     */
    private boolean isFooterEnabled = false;
    private boolean isHeaderEnabled = false;

    private Conversation thisConversation;

    /**
     * A null list is treated as empty. The rebuild runs before the other fields are set, which
     * works because it touches only the message list.
     */
    public ChatMessagesAdapter(List<Message> messeges) {
        this.messeges = messeges;
        if (this.messeges == null) {
            this.messeges = new ArrayList<Message>();
        }

        onNotifyDataSetChanged();

        movableViews = new LinkedList<View>();
        effectViewHolders = new LinkedList<EffectViewHolder>();
        effectOptions = ImageLoaderHelper.getEffectOptions();
        presentOptions = ImageLoaderHelper.getPresentOptions();
        // The controller gets this adapter as its typing callback, so it can call showFooter and
        // hideFooter.
        userTypersController = new UserTypersController(this);
    }

    /**
     * The rebuild copies the given list into a new one with fresh date separators, so later
     * changes to the caller's list do not reach the adapter. The list is iterated, so it must not
     * be null.
     */
    public void setMessages(List<Message> messeges, Conversation conversation) {
        this.messeges = messeges;
        thisConversation = conversation;
        onNotifyDataSetChanged();
    }

    /**
     * Matches by List.indexOf, so Message equality decides which entry goes. Only that entry is
     * removed; the date separator above it stays even if its day becomes empty.
     */
    public void removeMessage(Message messageId) {
        int pos = messeges.indexOf(messageId);
        if (pos >= 0) {
            messeges.remove(pos);
            // List index to adapter position: with the header on, index 3 is reported as position
            // 4.
            notifyItemRemoved(pos + (isHeaderEnabled ? 1 : 0));
        }
    }

    /**
     * Replaces the entry with the same messageId, found case-insensitively and searching from the
     * end. An id that is not found changes nothing.
     */
    public void update(Message msg) {
        if (messeges.size() != 0) {
            int myMessagePos = findMessageIndexByLocalId(msg.messageId);
            if (myMessagePos >= 0) {
                messeges.set(myMessagePos, msg);
                notifyItemChanged(myMessagePos + (isHeaderEnabled ? 1 : 0));
            }
        }
    }

    /**
     * An id already in the list, compared case-insensitively, only refreshes that row and leaves
     * the stored entry as it is. Otherwise the message is appended as the newest one.
     */
    public void addMessegeCheck(Message message) {
        int position = 0;
        Log.d("Ooo", "addMessegeCheck message id : " + message.messageId);
        for (Message msg : messeges) {
            if (msg.messageId.equalsIgnoreCase(message.messageId)) {
                Log.d("Ooo", "msg.messageId.equalsIgnoreCase(message.messageId)" + message.messageId);
                notifyItemChanged(position + (isHeaderEnabled ? 1 : 0));
                return;
            }
            position++;
        }

        addMessege(message);
    }

    /**
     * Appends at the end, so the message is treated as the newest; onNotifyLastInserted then
     * decides whether a date separator goes before it.
     */
    public void addMessege(Message message) {
        messeges.add(message);
        onNotifyLastInserted();
    }

    /**
     * Older messages go in front, then the full rebuild drops every old separator and recomputes
     * them. Example: [T(day B), b1] plus [a1 from day B] gives [a1, T(B), b1], which the rebuild
     * turns into [T(B), a1, b1].
     */
    public void add(List<Message> newMessages) {
        messeges.addAll(0, newMessages);
        onNotifyDataSetChanged();
    }

    public int getMessagesSize() {
        return messeges.size();
    }

    // Rebuilds the list, dropping old time separators and inserting one before each new day.
    public void onNotifyDataSetChanged() {
        List<Message> newMessages = new ArrayList<Message>();
        // -1 stands for no day seen yet, so the first message gets a separator unless its date
        // code is also -1.
        int code = -1;

        for (final Message message : messeges) {
            // Existing separators are skipped here, so separators never pile up across repeated
            // rebuilds.
            if (message.messageContentType != Message.MessageContentType.Time) {
                int curCode = TimeUtils.getDateCode(message.timeStamp);
                // A separator is added whenever the date code differs from that of the message
                // before it. Days A, A, B give [T(A), m1, m2, T(B), m3]. If the list is not in
                // date order, the same day can get more than one separator.
                if (curCode != code) {
                    Log.d("ANT", "!= code TimeUtils.getDateCode( messeges.get(i).timeStamp ) : " + TimeUtils.getDateCode(message.timeStamp) + "   Code:" + code);
                    newMessages.add(
                            Message.createTimeMessage(
                                    message.timeStamp
                            )
                    );
                    code = curCode;
                }
                newMessages.add(message);
            }
        }

        // The list is swapped before the notify, so views that are bound again read positions from
        // the rebuilt list.
        messeges = newMessages;
        super.notifyDataSetChanged();
    }

    /**
     * Must run right after exactly one message was appended at the end. It adds at most one
     * separator and reports only the new rows, so rows above need not be bound again.
     */
    public void onNotifyLastInserted() {
        Log.d("ANT", "onNotifyLastInserted()");
        // Nothing to insert, so everything is refreshed.
        if (messeges.size() == 0) {
            notifyDataSetChanged();
        } else if (messeges.size() <= 1) {
            // With one entry that is not a separator, a separator is put in front of it and
            // list positions 0 and 1 are reported together, shifted by one when the header is shown.
            if (messeges.get(0).messageContentType == Message.MessageContentType.Time) {
                notifyDataSetChanged();
            } else {
                messeges.add(0
                        , Message.createTimeMessage(messeges.get(0).timeStamp)
                );
                notifyItemRangeInserted(isHeaderEnabled ? 1 : 0, 2);
            }
        } else {
            // Counts the inserted rows: the message itself, plus one if a separator goes before
            // it.
            int addedOffset = 1;
            int lastPos = messeges.size() - 1;
            int curCode = TimeUtils.getDateCode(
                    messeges.get(lastPos).timeStamp
            );
            int prevCode = TimeUtils.getDateCode(
                    messeges.get(lastPos - 1).timeStamp
            );

            // Only the last two entries are compared, and the one before the new message may be a
            // separator. When the day changes, the separator goes at lastPos, right before the new
            // message, which moves to lastPos + 1.
            if (curCode != prevCode) {
                Log.d("ANT", "curCode != prevCode");
                messeges.add(
                        lastPos
                        , Message.createTimeMessage(messeges.get(lastPos).timeStamp)
                );
                addedOffset++;
            } else {
                Log.d("ANT", "curCode == prevCode");
            }
            // The footer is excluded so the start lands on the first new row. Example: 5 entries,
            // no header or footer, same day: start 5 - 1 = 4, count 1. New day: 6 entries, start 6
            // - 2 = 4, count 2. With the header on, the count is one higher, so the start is 5.
            notifyItemRangeInserted(getItemCount() - addedOffset - (isFooterEnabled ? 1 : 0), addedOffset);
        }
    }

    /**
     * Walks from the end toward index 0: with size 3, i = 1 checks index 2 and i = 3 checks index
     * 0. The last match wins, ids are compared case-insensitively, and -1 means none.
     */
    private int findMessageIndexByLocalId(String localId) {
        for (int i = 1; i <= messeges.size(); ++i) {
            if (messeges.get(messeges.size() - i).messageId.equalsIgnoreCase(localId)) {
                return messeges.size() - i;
            }
        }
        return -1;
    }

    /**
     * Like update, but the entry is looked up by localId and not by msg.messageId, so the new
     * message may carry a different id than the one it replaces.
     */
    public void onNotifyMessageChanged(Message msg, String localId) {
        Log.d("ANT", "onNotifyLastChanged()");
        if (messeges.size() != 0) {

            int myMessagePos = findMessageIndexByLocalId(localId);
            if (myMessagePos >= 0) {
                messeges.set(myMessagePos, msg);
                Log.d("ANT", "onNotifyLastChanged() : " + msg.messageInternalFlag + "    msg.text" + msg.message);
                notifyItemChanged(myMessagePos + (isHeaderEnabled ? 1 : 0));
            }

        }
    }

    /**
     * Reloads the message with Message.selectByMessageId and puts it in place of the first entry
     * with that id, compared case-insensitively. An id that is not found changes nothing.
     */
    public void onNotifyItemChanged(String messageId) {
        Message msg = Message.selectByMessageId(messageId);

        int position = 0;
        for (Message message : messeges) {
            if (message.messageId.equalsIgnoreCase(messageId)) {
                // set does not change the list size, so it is allowed inside the for-each loop;
                // the loop ends right after.
                messeges.set(position, msg);
                if (isHeaderEnabled) {
                    position++;
                }
                notifyItemChanged(position);
                break;
            }
            position++;
        }
    }

    /**
     * Returns the timestamp of the first entry, which after a rebuild is the oldest day's
     * separator. An empty list gives the current time in Unix seconds.
     */
    public int getLastMessageTime() {
        return (messeges == null || messeges.size() == 0) ? (int) (System.currentTimeMillis() / 1000) : messeges.get(0).timeStamp;
    }

    public List<Message> getMesseges() {
        return messeges;
    }

    /**
     * The flag is set first, so getItemCount already counts the footer and getItemCount() - 1 is
     * its position. Calling it again while shown does nothing.
     */
    @Override
    public void showFooter() {
        if (!isFooterEnabled) {
            isFooterEnabled = true;
            notifyItemInserted(getItemCount() - 1);
            onChatAdapterClickListener.onFooterAdded();
        }
    }

    /**
     * The flag is cleared first, so the new getItemCount equals the old footer position. Example:
     * 10 entries, no header: the footer was at 10, and after the change the count is 10.
     */
    @Override
    public void hideFooter() {
        if (isFooterEnabled) {
            isFooterEnabled = false;
            notifyItemRemoved(getItemCount());
        }
    }

    /**
     * The header is always at position 0. A call that does not change the state does nothing,
     * which keeps insert and remove events matched.
     */
    public void showHeader(boolean show) {
        if (isHeaderEnabled == show) {
            return;
        }
        isHeaderEnabled = show;
        if (show) {
            notifyItemInserted(0);
        } else {
            notifyItemRemoved(0);
        }
    }

    /**
     * Passes the id on to the typing controller, which decides whether the footer appears.
     */
    public void onUserTyping(final String userId) {
        userTypersController.addUserTyper(userId);
    }

    /**
     * Takes an adapter position, not a list index. The checks run in order: footer, header,
     * separator, missing sender, answer or idol question, then content type.
     */
    @Override
    public int getItemViewType(int position) {
        if (isFooter(position)) {
            return TYPE_FOOTER;
        }

        if (position == 0 && isHeaderEnabled) {
            return TYPE_HEADER;
        }
        // Turns the adapter position into a list index for the lookups below.
        position = isHeaderEnabled ? --position : position;

        if (messeges.get(position).messageContentType == Message.MessageContentType.Time) {
            return TYPE_SERVICE_TIME;
        }

        // A message with no sender or sender id gets a blank row type, so the ownership check
        // below never reads a null id.
        if (messeges.get(position).userId == null || messeges.get(position).userId.userId == null) {
            Log.d("msg", "size : " + messeges.size() + "   pos : " + position);
            Log.d("msg", "id : " + messeges.get(position).messageId);
            return TYPE_ERR_ANSWEIR;
        }

        // A message counts as the current user's when its sender id matches the profile user id,
        // ignoring case.
        if (messeges.get(position).userId.userId.equalsIgnoreCase(CtrlReg.get().profileController.getThisUser().userId)) {
            // The message type is checked before the content type, so an answer or idol question
            // never gets a text, photo, present or effect layout.
            if (messeges.get(position).messageType == Message.MessageType.Answeir) {
                return TYPE_ANSWEIR_ME;
            }
            if (messeges.get(position).messageType == Message.MessageType.IdolQuestion) {
                return TYPE_IDOL_QUESTION;
            }

            switch (messeges.get(position).messageContentType) {
                case Text:
                    return TYPE_TEXT_ME;
                case Image:
                    return TYPE_PHOTO_ME;
                case Present:
                    return TYPE_PRESENT_MY;
                case Effect:
                    return TYPE_EFFECT_ME;
            }

        } else {
            if (messeges.get(position).messageType == Message.MessageType.Answeir) {
                return TYPE_ANSWEIR_OTHER;
            }

            // An idol question from another user gets the blank row, not the question layout.
            if (messeges.get(position).messageType == Message.MessageType.IdolQuestion) {
                return EMPTY_ANSWEIR;
            }

            switch (messeges.get(position).messageContentType) {
                case Text:
                    return TYPE_TEXT_OTHER;
                case Image:
                    return TYPE_PHOTO_OTHER;
                case Present:
                    return TYPE_PRESENT_OTHER;
                case Effect:
                    return TYPE_EFFECT_OTHER;
            }
        }
        // Only content types that neither switch handles reach here, for either sender.
        if (messeges.get(position).messageContentType == Message.MessageContentType.Service) {
            return TYPE_SERVICE;

        }
        if (messeges.get(position).messageContentType == Message.MessageContentType.ServiceChatOnGameFinished) {
            return TYPE_SERVICE_PRIVATE_CHAT_BEGIN;
        }
        return -1;
    }

    /**
     * The drag distance is clamped to [0, MOVE_DIST], and views are moved left by that amount.
     * Example: with MOVE_DIST = 100 px, dX = 150 gives a translation of -100 and dX = -20 gives 0.
     * Views that are not shown keep their current offset.
     */
    public void moveItems(float dX) {
        dX = dX > MOVE_DIST ? MOVE_DIST : dX;
        dX = dX < 0 ? 0 : dX;

        for (View itemView : movableViews) {
            if (itemView.isShown()) {
                itemView.setTranslationX(-dX);
            }
        }
    }


    /**
     * Visible views animate back over DURATION_RETURN; hidden ones snap to 0 at once, so they do
     * not come back into view still shifted.
     */
    public void resetItems() {
        for (View itemView : movableViews) {
            if (itemView.isShown()) {
                itemView.animate().translationX(0).setDuration(DURATION_RETURN).start();
            } else {
                itemView.setTranslationX(0);
            }
        }
    }

    /**
     * Creates one holder per view type. Types without a case here get a null holder.
     */
    @Override
    public BaseChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseChatViewHolder viewHolder = null;
        View view = null;
        switch (viewType) {
            // The blank row reuses the time layout, so binding can clear its time text.
            case TYPE_ERR_ANSWEIR:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.time_chat, parent, false);
                viewHolder = new TimeViewHolder(view);
                break;
            case TYPE_TEXT_ME:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_chat_messege, parent, false);
                // For the current user's messages the whole row slides; for other users' rows only
                // tvTime is registered.
                movableViews.add(view);
                viewHolder = new MyTextMessegeViewHolder(view);
                break;
            case TYPE_TEXT_OTHER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_messege_another_user, parent, false);
                viewHolder = new AnotherUserTextMessegeViewHolder(view);
                movableViews.add(viewHolder.tvTime);
                break;
            case TYPE_PHOTO_ME:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_chat_photo_messege, parent, false);
                movableViews.add(view);
                viewHolder = new MyPhotoMessegeViewHolder(view);
                break;
            case TYPE_PHOTO_OTHER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.other_chat_photo_messege, parent, false);
                viewHolder = new AnotherUserPhotoMessegeViewHolder(view);
                movableViews.add(viewHolder.tvTime);
                break;
            case TYPE_EFFECT_ME:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_chat_effect_messege, parent, false);
                movableViews.add(view);
                viewHolder = new MyEffectViewHolder(view);
                // Registered so onDestroy can stop the effect even if the holder is never
                // recycled.
                effectViewHolders.add((EffectViewHolder) viewHolder);
                break;
            case TYPE_EFFECT_OTHER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.other_chat_effect_messege, parent, false);
                viewHolder = new AnotherUserEffectViewHolder(view);
                movableViews.add(viewHolder.tvTime);
                effectViewHolders.add((EffectViewHolder) viewHolder);
                break;
            case TYPE_SERVICE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.somebody_left_chat, parent, false);
                viewHolder = new SmbLeftViewHolder(view);
                movableViews.add(((SmbLeftViewHolder) viewHolder).tvTime);
                break;
            case TYPE_SERVICE_TIME:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.time_chat, parent, false);
                viewHolder = new TimeViewHolder(view);
                break;
            case TYPE_PRESENT_MY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_present_messege, parent, false);
                viewHolder = new MyPresentViewHolder(view);
                movableViews.add(view);
                break;
            case TYPE_PRESENT_OTHER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.other_present_messege, parent, false);
                viewHolder = new AnotherPresentViewHolder(view);
                movableViews.add(viewHolder.tvTime);
                break;
            // The answer types and the other user's idol question share the same blank question
            // layout, and binding leaves them empty.
            case TYPE_ANSWEIR_ME:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_chat_question, parent, false);
                viewHolder = new EmptyMessageViewHolder(view);
                break;
            case TYPE_ANSWEIR_OTHER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_chat_question, parent, false);
                viewHolder = new EmptyMessageViewHolder(view);
                break;
            case TYPE_IDOL_QUESTION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_game_idol_question, parent, false);
                viewHolder = new IdolQuestionViewHolder(view);
                break;
            case EMPTY_ANSWEIR:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_chat_question, parent, false);
                viewHolder = new EmptyMessageViewHolder(view);
                break;
            case TYPE_FOOTER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_message, parent, false);
                FooterViewHolder footerHolder = new FooterViewHolder(view);
                // The typing controller writes into the footer's text view, so typing text shows
                // only after the footer holder has been created.
                userTypersController.setTextView(footerHolder.tvFooter);
                viewHolder = footerHolder;
                break;
            case TYPE_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_game_header, parent, false);
                HeaderViewHolder headerHolder = new HeaderViewHolder(view);
                viewHolder = headerHolder;
                break;
            case TYPE_SERVICE_PRIVATE_CHAT_BEGIN:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.start_private_chat, parent, false);
                viewHolder = new PrivateChatBeginViewHolder(view);
                break;
        }
        return viewHolder;
    }

    /**
     * The footer sits right after the last entry. Example: 4 entries with the header on puts it at
     * position 5, and only while isFooterEnabled is set.
     */
    private boolean isFooter(int pos) {
        int size = messeges.size();
        if (isHeaderEnabled) {
            size++;
        }
        return pos == size && isFooterEnabled;
    }

    /**
     * Pauses and destroys every tracked effect, then releases the typing controller. After this
     * the adapter must not get typing events or create a footer, since userTypersController is
     * null.
     */
    public void onDestroy() {
        Log.e("ANIM", " onDestroy adapter ");
        for (EffectViewHolder holder : effectViewHolders) {
            holder.pauseEffect();
            holder.destroyEffect();
        }
        userTypersController.onDestroy();
        // onViewRecycled checks effectViewHolders for null because it may still run after this.
        userTypersController = null;
        effectViewHolders.clear();
        effectViewHolders = null;
        System.gc();
    }

    /**
     * A recycled effect holder is untracked and its effect destroyed; binding creates a new effect
     * through createEffect.
     */
    @Override
    public void onViewRecycled(BaseChatViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof EffectViewHolder) {
            Log.d("ANIM", " Holder deleted " + holder.toString());
            if (effectViewHolders != null) {
                effectViewHolders.remove(holder);
            }
            ((EffectViewHolder) holder).destroyEffect();

        }
    }

    /**
     * Effects are paused while their row is off screen and resumed in onViewAttachedToWindow.
     */
    @Override
    public void onViewDetachedFromWindow(BaseChatViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof EffectViewHolder) {
            Log.d("ANIM", "Holder pause " + holder.toString());
            ((EffectViewHolder) holder).pauseEffect();
        }
    }

    @Override
    public void onViewAttachedToWindow(BaseChatViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof EffectViewHolder) {
            Log.d("ANIM", "Holder resume " + holder.toString());
            ((EffectViewHolder) holder).resumeEffect();
        }
    }

    /**
     * The header and footer are not bound. Listeners are set again on every bind so that clicks
     * report the message now shown, not one bound earlier to the reused holder.
     */
    @Override
    public void onBindViewHolder(BaseChatViewHolder holder, int position) {
        if (isFooter(position)) {
            return;
        }

        if (position == 0 && isHeaderEnabled) {
            return;
        }
        // The list index is used for the lookup, while getItemViewType gets the adapter position
        // because it applies the header shift itself.
        int messagePos = isHeaderEnabled ? position - 1 : position;

        final Message thisMessage = messeges.get(messagePos);
        final int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            case TYPE_SERVICE_TIME:
                holder.tvTime.setText(thisMessage.message);
                break;
            // Blank rows have no content to bind and skip the sending-state styling below.
            case EMPTY_ANSWEIR:
                return;
            case TYPE_ANSWEIR_ME:
                return;
            case TYPE_ANSWEIR_OTHER:
                return;
            case TYPE_IDOL_QUESTION:
                IdolQuestionViewHolder idolHolder = (IdolQuestionViewHolder) holder;
                // answerOrder is zero-based, so order 0 shows as 1; the total passed to the string
                // is fixed at 5.
                idolHolder.tvQuestionForFans.setText(idolHolder.tvQuestionForFans.getContext().getResources().getString(R.string.question_for_fans_num, thisMessage.answerOrder + 1, 5));
                idolHolder.tvQuestion.setText(thisMessage.answerQuestion);
                // The idol avatar and fans show only when the chat game controller has a
                // conversation and its id matches the message's, ignoring case.
                if (CtrlReg.get().chatGameController.getConversation() != null && thisMessage.conversationId.equalsIgnoreCase(CtrlReg.get().chatGameController.getConversation().conversationId)) {
                    idolHolder.setFansVisible(true);
                    AvatarLoader.display(idolHolder.ivIdolAvatar, thisMessage.userId);
                    idolHolder.setFans(CtrlReg.get().chatGameController.getOtherUsers());
                } else {
                    idolHolder.setFansVisible(false);
                }
                break;
            case TYPE_SERVICE_PRIVATE_CHAT_BEGIN:
                PrivateChatBeginViewHolder chatBeginHolder = (PrivateChatBeginViewHolder) holder;
                AvatarLoader.display(chatBeginHolder.ivIdol, thisMessage.userId);
                AvatarLoader.display(chatBeginHolder.ivFavorite, thisMessage.toUserId);
                break;
            default:
                // Every other row type, the blank one included, first gets its time text and, if
                // it has avatars, avatar click listeners.
                holder.tvTime.setText(TimeUtils.getTime(thisMessage.timeStamp));

                if (holder instanceof UserViewHolder) {
                    UserViewHolder uvh = (UserViewHolder) holder;
                    uvh.ivSenderAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (onChatAdapterClickListener != null) {
                                onChatAdapterClickListener.onAvatarClicked(thisMessage.userId);
                            }
                        }
                    });

                    uvh.ivToPersonAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (onChatAdapterClickListener != null) {
                                onChatAdapterClickListener.onAvatarClicked(thisMessage.toUserId);
                            }
                        }
                    });
                }


                switch (itemViewType) {
                    // Clears the time set above and returns before the state handling, leaving the
                    // row empty.
                    case TYPE_ERR_ANSWEIR:
                        Log.d("msg", "we ignore message, with type TYPE_ERR_ANSWEIR");
                        holder.tvTime.setText("");
                        return;
                    case TYPE_TEXT_ME:
                        MyTextMessegeViewHolder h = (MyTextMessegeViewHolder) holder;
                        h.tvMessege.setText(thisMessage.message);
                        setOnErrorClickListener(h.ivError, thisMessage);
                        // Both avatars load only when setPersonal returns true for a personal
                        // message.
                        if (h.setPersonal(thisMessage.messageType == Message.MessageType.Personal)) {
                            AvatarLoader.display(h.ivSenderAvatar, thisMessage.userId);
                            AvatarLoader.display(h.ivToPersonAvatar, thisMessage.toUserId);
                        }
                        break;
                    case TYPE_TEXT_OTHER:
                        AnotherUserTextMessegeViewHolder h2 = (AnotherUserTextMessegeViewHolder) holder;
                        h2.tvMessege.setText(thisMessage.message);
                        h2.setIdol(thisMessage.isIdolMessage);
                        AvatarLoader.display(h2.ivSenderAvatar, thisMessage.userId);

                        if (h2.setPersonal(thisMessage.messageType == Message.MessageType.Personal)) {
                            AvatarLoader.display(h2.ivToPersonAvatar, thisMessage.toUserId);
                        }
                        // Reads userId.firstName; messages with a null userId never get this type,
                        // because getItemViewType catches them.
                        h2.setUserName(thisMessage.isInPersonalChat, thisMessage.userId.firstName);

                        break;
                    case TYPE_PHOTO_ME:
                        MyPhotoMessegeViewHolder h3 = (MyPhotoMessegeViewHolder) holder;

                        if (FileHelper.fileExists(thisMessage.bigImageLocalPath)) {
                            setOnPhotoClickListener(h3.ivPhoto, "file:///" + thisMessage.bigImageLocalPath);
                        } else {
                            setOnPhotoClickListener(h3.ivPhoto, thisMessage.bigImageUrl);
                        }
                        setOnErrorClickListener(h3.ivError, thisMessage);
                        if (h3.setPersonal(thisMessage.messageType == Message.MessageType.Personal)) {
                            AvatarLoader.display(h3.ivSenderAvatar, thisMessage.userId);
                            AvatarLoader.display(h3.ivToPersonAvatar, thisMessage.toUserId);
                        }

                        if (FileHelper.fileExists(thisMessage.smallImageLocalPath)) {
                            ImageLoader.getInstance().displayImage("file:///" + thisMessage.smallImageLocalPath, h3.ivPhoto, ImageLoaderHelper.getImageOptions());
                        } else {
                            ImageLoader.getInstance().displayImage(thisMessage.smallImageUrl, h3.ivPhoto, ImageLoaderHelper.getImageOptions());
                        }
                        break;
                    case TYPE_PHOTO_OTHER:
                        AnotherUserPhotoMessegeViewHolder h4 = (AnotherUserPhotoMessegeViewHolder) holder;
                        h4.setIdol(thisMessage.isIdolMessage);

                        if (FileHelper.fileExists(thisMessage.bigImageLocalPath)) {
                            setOnPhotoClickListener(h4.ivPhoto, "file:///" + thisMessage.bigImageLocalPath);
                        } else {
                            setOnPhotoClickListener(h4.ivPhoto, thisMessage.bigImageUrl);
                        }
                        AvatarLoader.display(h4.ivSenderAvatar, thisMessage.userId);
                        if (h4.setPersonal(thisMessage.messageType == Message.MessageType.Personal)) {
                            AvatarLoader.display(h4.ivToPersonAvatar, thisMessage.toUserId);
                        }

                        if (FileHelper.fileExists(thisMessage.smallImageLocalPath)) {
                            ImageLoader.getInstance().displayImage("file:///" + thisMessage.smallImageLocalPath, h4.ivPhoto, ImageLoaderHelper.getImageOptions());
                        } else {
                            ImageLoader.getInstance().displayImage(thisMessage.smallImageUrl, h4.ivPhoto, ImageLoaderHelper.getImageOptions());
                        }
                        String sentPhoto;

                        // Any gender other than FEMALE gets the male string. The string gets a
                        // leading space and is appended to the sender's first name.
                        if (thisMessage.userId.gender == User.Gender.FEMALE) {
                            sentPhoto = " " + h4.ivPhoto.getContext().getString(R.string.female_sent_photo);
                        } else {
                            sentPhoto = " " + h4.ivPhoto.getContext().getString(R.string.male_sent_photo);
                        }

                        h4.setUserName(thisMessage.isInPersonalChat, thisMessage.userId.firstName + sentPhoto);
                        break;
                    case TYPE_PRESENT_MY:
                        MyPresentViewHolder h5 = (MyPresentViewHolder) holder;

                        setOnErrorClickListener(h5.ivError, thisMessage);

                        if (h5.setPersonal(thisMessage.messageType == Message.MessageType.Personal)) {
                            AvatarLoader.display(h5.ivSenderAvatar, thisMessage.userId);
                            AvatarLoader.display(h5.ivToPersonAvatar, thisMessage.toUserId);
                        }

                        // Without a presentId the text and thumbnail are not set, so a reused
                        // holder keeps what it showed before.
                        if (null != thisMessage.presentId) {
                            h5.tvMessage.setText(
                                    thisMessage.message
                            );

                            // A gift id with no stored Gift leaves the image as it is.
                            Gift gift = Gift.selectById(thisMessage.presentId);
                            if (gift != null) {
                                ImageLoader.getInstance().displayImage(gift.giftThumbPath, h5.ivPhoto, presentOptions);
                            }
                        }
                        break;
                    case TYPE_PRESENT_OTHER:
                        AnotherPresentViewHolder h6 = (AnotherPresentViewHolder) holder;
                        h6.setIdol(thisMessage.isIdolMessage);
                        AvatarLoader.display(h6.ivSenderAvatar, thisMessage.userId);

                        if (h6.setPersonal(thisMessage.messageType == Message.MessageType.Personal)) {
                            AvatarLoader.display(h6.ivToPersonAvatar, thisMessage.toUserId);
                        }
                        if (null != thisMessage.presentId) {
                            h6.tvMessage.setText(
                                    thisMessage.message
                            );
                            Gift gift = Gift.selectById(thisMessage.presentId);
                            if (gift != null) {
                                ImageLoader.getInstance().displayImage(gift.giftThumbPath, h6.ivPhoto, presentOptions);
                            }
                        }
                        h6.setUserName(thisMessage.isInPersonalChat, thisMessage.userId.firstName);
                        break;
                    case TYPE_SERVICE:
                        final SmbLeftViewHolder h7 = (SmbLeftViewHolder) holder;
                        if (thisMessage.userId.gender == User.Gender.FEMALE) {
                            h7.tvDescription.setText(thisMessage.userId.firstName + " " + h7.tvDescription.getResources().getString(R.string.has_left_game_female));
                        } else {
                            h7.tvDescription.setText(thisMessage.userId.firstName + " " + h7.tvDescription.getResources().getString(R.string.has_left_game_male));
                        }
                        break;
                    case TYPE_EFFECT_ME:
                        MyEffectViewHolder h8 = (MyEffectViewHolder) holder;
                        setOnEffectClickListener(h8.ivPhoto, thisMessage);
                        setOnErrorClickListener(h8.ivError, thisMessage);

                        if (h8.setPersonal(thisMessage.messageType == Message.MessageType.Personal)) {
                            AvatarLoader.display(h8.ivSenderAvatar, thisMessage.userId);
                            AvatarLoader.display(h8.ivToPersonAvatar, thisMessage.toUserId);
                        }

                        Log.d("ANIM", "Holder created " + holder.toString());

                        // The current user's effect starts in its in-progress form while the
                        // message is IN_PROGRESS; another user's effect always starts with false.
                        h8.createEffect(thisMessage.messageInternalFlag == Message.MessageState.IN_PROGRESS, thisMessage);
                        break;
                    case TYPE_EFFECT_OTHER:
                        AnotherUserEffectViewHolder h9 = (AnotherUserEffectViewHolder) holder;
                        h9.setIdol(thisMessage.isIdolMessage);
                        setOnEffectClickListener(h9.ivPhoto, thisMessage);
                        AvatarLoader.display(h9.ivSenderAvatar, thisMessage.userId);

                        if (h9.setPersonal(thisMessage.messageType == Message.MessageType.Personal)) {
                            AvatarLoader.display(h9.ivToPersonAvatar, thisMessage.toUserId);
                        }
                        h9.createEffect(false, thisMessage);
                        String sentEffect;

                        if (thisMessage.userId.gender == User.Gender.FEMALE) {
                            sentEffect = " " + h9.ivPhoto.getContext().getString(R.string.female_sent_effect);
                        } else {
                            sentEffect = " " + h9.ivPhoto.getContext().getString(R.string.male_sent_effect);
                        }

                        h9.setUserName(thisMessage.isInPersonalChat, thisMessage.userId.firstName + sentEffect);
                        break;
                }

                // Holders are reused, so the not-sent mark, alpha and default state are reset
                // before the current message's state is applied.
                holder.setNotSend(false);
                holder.itemView.setAlpha(1);

                if (holder instanceof MyUserViewHolder) {
                    ((MyUserViewHolder) holder).toDefSTate();
                }
                if (holder instanceof MyAnsweirViewHolder) {
                    ((MyAnsweirViewHolder) holder).toDefSTate();
                }
                // Effect rows of the current user skip the state switch, so IN_PROGRESS and
                // NOT_SENT do not change their alpha or error mark.
                if (holder instanceof MyEffectViewHolder) {
                    holder.itemView.invalidate();
                } else {
                    Log.d("ANT", "onBindViewHolder msg: " + thisMessage.message + "messageInternalFlag : " + thisMessage.messageInternalFlag);
                    // IN_PROGRESS dims the row to half opacity and NOT_SENT shows the not-sent
                    // state. DEFAULT keeps the reset values, and other states keep them too.
                    switch (thisMessage.messageInternalFlag) {
                        case DEFAULT:
                            holder.itemView.setAlpha(1);
                            break;
                        case IN_PROGRESS:
                            holder.itemView.setAlpha(0.5f);
                            break;
                        case NOT_SENT:
                            holder.setNotSend(true);
                            break;
                    }
                    holder.itemView.invalidate();
                }
        }
    }

    private void setOnPhotoClickListener(ImageView ivPhoto, final String path) {
        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onChatAdapterClickListener != null) {
                    onChatAdapterClickListener.onPhotoClicked(path);
                }
            }
        });
    }

    /**
     * The message's effectId goes in as the first argument and its bigImageUrl as the image path,
     * along with its position, alpha and size.
     */
    private void setOnEffectClickListener(final ImageView ivPhoto, final Message msg) {
        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onChatAdapterClickListener != null) {
                    onChatAdapterClickListener.onEffectClicked(msg.effectId, msg.bigImageUrl, msg.effectPosX, msg.effectPosY, msg.effectAlpha, msg.effectSize);
                }
            }
        });
    }

    /**
     * The error icon view goes back to the listener together with the message, so the listener can
     * anchor UI to it.
     */
    private void setOnErrorClickListener(final ImageView ivError, final Message msg) {
        ivError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onChatAdapterClickListener != null) {
                    onChatAdapterClickListener.onErrorClicked(ivError, msg);
                }
            }
        });
    }

    /**
     * Number of list entries, separators included, without the header or footer rows.
     */
    public int getCount() {
        int size = 0;
        if (messeges != null) {
            size = messeges.size();
        }
        return size;
    }

    /**
     * Entries plus one for each shown header or footer. Every header and footer position check in
     * this class relies on this count.
     */
    @Override
    public int getItemCount() {
        int size = 0;
        if (messeges != null) {
            size = messeges.size();
        }

        if (isFooterEnabled) {
            size++;
        }
        if (isHeaderEnabled) {
            size++;
        }

        return size;
    }

    public boolean isHeaderEnabled() {
        return isHeaderEnabled;
    }

    /**
     * Timestamp of the second-to-last entry, or 0 with fewer than two entries. That entry may be a
     * date separator.
     */
    public int getLastReceivedMessageTime() {
        return messeges != null && messeges.size() > 1 ? messeges.get(messeges.size() - 2).timeStamp : 0;
    }

    /**
     * Also needed before the footer can be shown, since showFooter calls onFooterAdded without a
     * null check.
     */
    public void setOnChatAdapterClickListener(OnChatAdapterClickListener onChatAdapterClickListener) {
        this.onChatAdapterClickListener = onChatAdapterClickListener;
    }

}
