/*
 * Builds one pager page for a single question order: the question text, a list of its answers and
 * a placeholder shown when the list is empty. QuestionContainerControl creates it and feeds it
 * either a whole answer list through update(List) or a single message through update(Message,
 * boolean). After each of these, the placeholder visibility is recomputed from the adapter's row
 * count.
 */
package social.game.socialnetwork.chat_implementation.ui_control.chat_question_container;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import social.game.socialnetwork.R;
import social.game.socialnetwork.model.message.Message;
import social.game.socialnetwork.model.settings.GameQuestion;
import social.game.socialnetwork.views.AppRecyclerView;

public class QuestionContainerItem {


    private int position;
    private ViewGroup rlNoAnswers;
    private TextView tvQuestion;
    public View parentView;
    private ChatAnsweirMessageAdapter chatMessagesAnswerAdapter;
    private RecyclerView rvAnsweirMesseges;

    public QuestionContainerItem(Context context, ViewGroup collection, int position) {
        this.position = position;
        // Inflated without attaching to the pager, which adds the view itself in instantiateItem.
        parentView = LayoutInflater.from(context).inflate(R.layout.question_container_item, collection, false);
        initViews(parentView);
    }


    /**
     * Swaps in the given list by reference, so the rows then reflect the shared map entry for this
     * order.
     */
    public void update(List<Message> answeirMessages) {
        chatMessagesAnswerAdapter.setMessages(answeirMessages);
        checkItemCount();
        Log.d("CNT", "update position : " + position + ((answeirMessages != null ? "    answeirMessages.size : " + answeirMessages.size() : "answeirMessages == null")));

    }

    public void checkItemCount() {
        // A null list also counts as zero rows, because the adapter's getItemCount guards against
        // null.
        if (chatMessagesAnswerAdapter.getItemCount() == 0) {
            rlNoAnswers.setVisibility(View.VISIBLE);
        } else {
            rlNoAnswers.setVisibility(View.GONE);
        }
    }

    public void update(final Message message, boolean isUpdate) {


        // A new answer is appended or refreshed and the list scrolls to the last row. An update
        // only reloads the matching row from the database.
        if (!isUpdate) {
            chatMessagesAnswerAdapter.addMessegeCheck(message);
            rvAnsweirMesseges.scrollToPosition(chatMessagesAnswerAdapter.getItemCount() - 1);
        } else {
            chatMessagesAnswerAdapter.onNotifyItemChanged(message.messageId);

        }
        checkItemCount();

    }

    public void setListener(ChatAnsweirMessageAdapter.OnChatAdapterClickListener listener) {
        chatMessagesAnswerAdapter.setOnChatAdapterClickListener(listener);
    }

    private void initViews(View parentView) {

        rvAnsweirMesseges = (AppRecyclerView) parentView.findViewById(R.id.rvAnsweirMesseges);
        rlNoAnswers = (ViewGroup) parentView.findViewById(R.id.rlNoAnswers);

        final LinearLayoutManager mChatLayoutManager = new LinearLayoutManager(parentView.getContext(), LinearLayoutManager.VERTICAL, false);
        rvAnsweirMesseges.setLayoutManager(mChatLayoutManager);

        // A null list gives the adapter its own empty list until the first update call.
        chatMessagesAnswerAdapter = new ChatAnsweirMessageAdapter(null);
        rvAnsweirMesseges.setAdapter(chatMessagesAnswerAdapter);
        rvAnsweirMesseges.setHasFixedSize(true);


        tvQuestion = (TextView) parentView.findViewById(R.id.tvQuestion);
        // The question text is looked up by this page's order. If no question is found, the text
        // view is left as inflated.
        GameQuestion question = GameQuestion.selectByQuestionOrder(position, true);
        if (question != null) {
            tvQuestion.setText(question.text);
        }
        checkItemCount();


    }


}
