/*
 * Shows the answers to one chat question as a scrolling list of rows, one row per answer message.
 * The adapter wraps a mutable list of Message objects. The single-item methods edit that list in
 * place and send the matching fine-grained RecyclerView notification, while setMessages and add
 * trigger a full refresh. getItemViewType sorts each row into an answer by the current user, an
 * answer by someone else, or an error row, and onBindViewHolder fills answer rows, drawing the
 * like star according to the listener.
 */
package social.game.socialnetwork.chat_implementation.ui_control.chat_question_container;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_implementation.ui_control.chat_question_container.viewholders.BaseAnswerViewHolder;
import social.game.socialnetwork.chat_implementation.ui_control.chat_question_container.viewholders.EmptyAnswerViewHolder;
import social.game.socialnetwork.chat_implementation.ui_control.chat_question_container.viewholders.OtherAnswerAnswerHolder;
import social.game.socialnetwork.model.message.Message;
import social.game.socialnetwork.util.ColorFilterStateDrawable;

public class ChatAnsweirMessageAdapter extends RecyclerView.Adapter<BaseAnswerViewHolder> {

    /**
     * canClickLikeAnswerBtn decides whether a row shows the star at all. clickLikeAnswerBtn
     * returning true tells the row to redraw its selected state from message.likedAnsweir.
     */
    public interface OnChatAdapterClickListener {
        boolean clickLikeAnswerBtn(Message message);
        boolean canClickLikeAnswerBtn(Message message);
    }
    private static final int TYPE_ANSWEIR_ME = 1007;
    private static final int TYPE_ANSWEIR_OTHER = 1008;


    /**
     * Rows that have no sender, or that are not answers, get this type and are shown with an empty
     * layout.
     */
    private static final int TYPE_ERR_ANSWEIR = -404;

    private OnChatAdapterClickListener onChatAdapterClickListener;
    private List<Message> messeges;
	
    /**
     * A null list becomes an empty ArrayList so the add and remove methods have something to
     * mutate. A non-null list is kept by reference, so the caller and the adapter edit the same
     * list.
     */
    public ChatAnsweirMessageAdapter(List<Message> messeges) {
        this.messeges = messeges;
        if(this.messeges == null){
            this.messeges = new ArrayList<>();
        }
        notifyDataSetChanged();
    }

    /**
     * The reference is stored as given, with no copy and no null replacement, and every row is
     * rebound.
     */
    public void setMessages(List<Message> messeges) {
        this.messeges = messeges;
        notifyDataSetChanged();
    }

    /**
     * Uses indexOf, so a match depends on Message.equals rather than on messageId. A message that
     * is not in the list is ignored.
     */
    public void removeMessage(Message msg){
        int pos = messeges.indexOf(msg);
        if(pos >= 0){
           messeges.remove(pos);
           notifyItemRemoved(pos);
        }
    }

    /**
     * Replaces the first row whose messageId matches, ignoring case, with a fresh copy from
     * Message.selectByMessageId, then rebinds only that row.
     */
    public void onNotifyItemChanged(String id){
        Message msg = Message.selectByMessageId(id);

        int counter = 0;
        for (Message m:messeges) {
            if(m.messageId.equalsIgnoreCase(id)){
                messeges.set(counter, msg);
                notifyItemChanged(counter);
                break;
            }
            counter++;
        }
    }

    /**
     * Searches from the end with findMessageIndexByLocalId, so when ids repeat the last match is
     * replaced. An unknown id changes nothing.
     */
    public void update(Message msg){
        if(messeges.size() != 0){
            int myMessagePos = findMessageIndexByLocalId(msg.messageId);
            if(myMessagePos >= 0){
                messeges.set(myMessagePos, msg);
                notifyItemChanged(myMessagePos);
            }
        }
    }

    /**
     * If the id is already present, the row is only rebound and the stored object is kept.
     * Otherwise the message is handed to addMessege, which appends it.
     */
    public void addMessegeCheck(Message message){
        int counter = 0;
        Log.d("Ooo", "addMessegeCheck message id : " + message.messageId);
        for (Message msg : messeges) {
            if(msg.messageId.equalsIgnoreCase(message.messageId)){
                Log.d("Ooo", "msg.messageId.equalsIgnoreCase(message.messageId)" + message.messageId);
                notifyItemChanged(counter);
                return;
            }
            counter++;
        }
        addMessege(message);
    }


    /**
     * Appends at the end and announces the insert at the new last index. For example, with 3 rows
     * the new message lands at index 3.
     */
    public void addMessege(Message message){
        for (Message addedMesage:messeges) {
            if(addedMesage.messageId.equalsIgnoreCase(message.messageId)){
                //ako polučava istu poruku dva puta
                return;
            }
        }
        messeges.add(message);
        notifyItemInserted(messeges.size()-1);
    }

    /**
     * The batch is put in front of the existing rows, so it ends up above them in the list.
     */
    public void add(List<Message> newMessages){
        messeges.addAll(0, newMessages);
        notifyDataSetChanged();
    }

    public int getMessagesSize() {
        return messeges.size();
    }

    /**
     * Walks backwards: with size 3, c = 1, 2, 3 reads indices 2, 1, 0, and the index of the last
     * match is returned, or -1 if none matches.
     */
    private int findMessageIndexByLocalId(String id) {
        for (int c = 1; c <= messeges.size(); c++) {
            Message msg = messeges.get(messeges.size() - c);

            if(msg.messageId.equalsIgnoreCase(id)){
                return messeges.size()-c;
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        // A missing sender or sender id would make the comparison below fail, so such rows are
        // given the error type first.
        if(messeges.get(position).userId == null || messeges.get(position).userId.userId == null){
            Log.d("msg", "size : " + messeges.size() + "   pos : " + position);
            Log.d("msg", "id : " + messeges.get(position).messageId);
            return TYPE_ERR_ANSWEIR;
        }
        // The sender id is compared, ignoring case, with the logged-in user from CtrlReg. A
        // message that is not of type Answeir falls through to the error type.
        if(messeges.get(position).userId.userId.equalsIgnoreCase(CtrlReg.get().profileController.getThisUser().userId)) {
            if (messeges.get(position).messageType == Message.MessageType.Answeir) {
                return TYPE_ANSWEIR_ME;
            }
        } else {
            if (messeges.get(position).messageType == Message.MessageType.Answeir) {
                return TYPE_ANSWEIR_OTHER;
            }
        }

        return TYPE_ERR_ANSWEIR;
    }
    @Override
    public BaseAnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseAnswerViewHolder holder = null;
        View convertView;
        switch (viewType) {
            case TYPE_ERR_ANSWEIR:
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_chat_question, parent, false);
                holder = new EmptyAnswerViewHolder(convertView);
                break;
            case TYPE_ANSWEIR_ME:
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.other_answer_answer, parent, false);
                holder = new OtherAnswerAnswerHolder(convertView);
                break;
            case TYPE_ANSWEIR_OTHER:
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.other_answer_answer, parent, false);
                holder = new OtherAnswerAnswerHolder(convertView);
                break;

        }
        return holder;
    }
    @Override
    public void onBindViewHolder(BaseAnswerViewHolder holder, int position) {
        final Message thisMessage = messeges.get(position);

        int type = getItemViewType(position);

         switch (type) {
            case TYPE_ANSWEIR_ME:
            case TYPE_ANSWEIR_OTHER:
                final OtherAnswerAnswerHolder h = (OtherAnswerAnswerHolder)holder;
                h.setUserName(thisMessage.userId.firstName, thisMessage.userId.gender);
                AvatarLoader.display(h.ivSenderAvatar, thisMessage.userId);
                h.tvMessege.setText(thisMessage.message);

                // The listener is called here with no null check, so setOnChatAdapterClickListener
                // must be called before any row is bound. The star drawable tints ic_star_off with
                // karma40 when selected and whiteHack otherwise, and it is mutated so rows do not
                // share its state.
                if(onChatAdapterClickListener.canClickLikeAnswerBtn(thisMessage)){
                    Map<Integer, Integer> map = new HashMap<>();
                    map.put(android.R.attr.state_selected, ColorManager.karma40);
                    ColorFilterStateDrawable d = new ColorFilterStateDrawable(App.getContext().getResources().getDrawable(R.drawable.ic_star_off), ColorManager.whiteHack, map);
                    d.mutate();
                    h.realIvHeart.setImageDrawable(d);
                } else {
                    h.realIvHeart.setImageDrawable(null);
                }

                // Each bind installs a new click listener that captures this row's message and
                // holder.
                h.realIvHeart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(onChatAdapterClickListener.clickLikeAnswerBtn(thisMessage)){
                            h.setHeartSelected(thisMessage.likedAnsweir);
                        }
                    }
                });
                 // Sets the selected state for the current value of likedAnsweir, whichever branch
                 // built the drawable.
                 h.setHeartSelected(thisMessage.likedAnsweir);
                break;

             // Error rows return here, before the alpha reset below is applied.
             case TYPE_ERR_ANSWEIR:
                Log.d("msg", "we ignore message, with type TYPE_ERR_ANSWEIR");

                 // ignored items keep their current alpha
                 return;

        }
        // Answer rows are forced back to full opacity each time they are bound.
        holder.itemView.setAlpha(1);
        holder.itemView.invalidate();
    }
    @Override
    public int getItemCount() {
        int size = 0;
        // Guards against a null list, which setMessages can store.
        if (messeges != null) {
            size = messeges.size();
        }

        return size;
    }
    public void setOnChatAdapterClickListener(OnChatAdapterClickListener onChatAdapterClickListener) {
        this.onChatAdapterClickListener = onChatAdapterClickListener;
    }
}
