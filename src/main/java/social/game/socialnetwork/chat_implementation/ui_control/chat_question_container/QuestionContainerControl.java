/*
 * Runs a tooltip panel that pages through a game's questions, each page listing the answers given
 * to it. Answers are kept in the answeirs map, keyed by question order, which is shared by the
 * page adapter. onAnswerReceived merges a single message into that map, and onMessagesUpdated
 * reloads every order from the database. Both then push the change into any page already built,
 * recompute how many pages are active, refresh the "n of m" title and notify the pager. The page
 * count is questionAmount for an idol, and otherwise the highest question order that has an
 * answer.
 */
package social.game.socialnetwork.chat_implementation.ui_control.chat_question_container;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.game.ui_control.ToolTipControl;
import social.game.socialnetwork.model.message.Message;

public class QuestionContainerControl {

    public interface QuestionContainerCallback {
        /**
         * onPageSelected reports the new page index. onActiveQuestionCount fires only when the
         * active page count changes.
         */
        void onPageSelected(int pame);
        void onActiveQuestionCount(int active);
    }
    public RelativeLayout questionTooltip;
    private TextView tvTitle;
    private View arrowLeft;
    private View arrowRight;

    private ToolTipControl toolTipControl;
    private int questionAmount;
    private AnsweirAdapter answeirAdapter;


    /**
     * Handed to each page when that page is first built, so it must be set before pages are
     * instantiated to reach their rows.
     */
    private ChatAnsweirMessageAdapter.OnChatAdapterClickListener listener;
    private ViewPager pagerQuestions;
    private int viewPagerPosition = 0;

    public int curAnswerCount = 0;
    private boolean isIdol;

    public void setQuestionContainerCallback(QuestionContainerCallback questionContainerCallback) {
        this.questionContainerCallback = questionContainerCallback;
    }

    private QuestionContainerCallback questionContainerCallback;

    /**
     * Question order mapped to the answers received so far. Orders with no entry read as null.
     */
    private Map<Integer, List<Message>> answeirs = new HashMap<>();

    /**
     * Reads the idol flag and question count once, here, so later changes in chatGameController
     * are not reflected in these fields.
     */
    public QuestionContainerControl(RelativeLayout _questionTooltip, View dialogView) {
        questionTooltip = _questionTooltip;

        isIdol = CtrlReg.get().chatGameController.isIdolThisUser();


        tvTitle = (TextView) dialogView.findViewById(R.id.tvTitle);
        pagerQuestions = (ViewPager) dialogView.findViewById(R.id.pagerQuestions);
        arrowLeft = dialogView.findViewById(R.id.arrowLeft);
        arrowRight = dialogView.findViewById(R.id.arrowRight);

        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves left only while not on the first page.
                if(pagerQuestions.getCurrentItem() >= 1){
                    pagerQuestions.setCurrentItem(pagerQuestions.getCurrentItem() - 1);
                }
            }
        });
        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves right only while a next page exists within the current active page count.
                if(pagerQuestions.getCurrentItem() < getCurAnswerAmount() - 1){
                    pagerQuestions.setCurrentItem(pagerQuestions.getCurrentItem() + 1);
                }
            }
        });

        View mainParent = dialogView.findViewById(R.id.mainParent);
        RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) mainParent.getLayoutParams();
        // Places the panel just under the action bar, overlapping it by a 15-unit margin converted
        // through UIHelper.getPixel. Its height is the screen height minus the action bar and the
        // status bar.
        p1.topMargin = UIHelper.getActionBarHeight() - UIHelper.getPixel(15);
        p1.height = UIHelper.getH() - UIHelper.getActionBarHeight() - UIHelper.getStatusBarHeight();

        _questionTooltip.addView(dialogView);
        toolTipControl = new ToolTipControl(_questionTooltip, dialogView, false);

        questionAmount = CtrlReg.get().chatGameController.getQuestionAmount();
        initAnsweirsViewPager();
    }

    private void initAnsweirsViewPager() {
        answeirAdapter = new AnsweirAdapter(getContext());
        pagerQuestions.setAdapter(answeirAdapter);
        // Keeps up to five pages on each side alive, so more pages stay reachable through
        // getElement.
        pagerQuestions.setOffscreenPageLimit(5);
        pagerQuestions.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d("ANT", "onPageScrolled");
            }

            @Override
            public void onPageSelected(int position) {
                viewPagerPosition = position;
                // The title shows the page as 1-based against the current page count.
                tvTitle.setText(App.getContext().getResources().getString(R.string.num_of_num, position + 1, getCurAnswerAmount()));
                if(questionContainerCallback != null){
                    questionContainerCallback.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d("ANT", "onPageScrollStateChanged");
            }
        });
        pagerQuestions.setCurrentItem(0);
        viewPagerPosition = 0;
        tvTitle.setText(App.getContext().getResources().getString(R.string.num_of_num, 1, getCurAnswerAmount()));
    }

    // the active count is the highest question order that has at least one answer
    private void countCurAnswerCount(){
        // Scans from the highest order down and stops at the first non-empty list. For example,
        // with questionAmount 5 and answers only at orders 0 and 2, i = 4 and 3 are skipped and i
        // = 2 sets curAnswerCount to 3.
        for (int i = questionAmount-1; i >= 0; i--) {
            List<Message> list = answeirs.get(i);
            if(list != null && list.size() > 0){
                if(questionContainerCallback != null){
                    if(curAnswerCount != i+1){
                        questionContainerCallback.onActiveQuestionCount(i+1);
                    }
                }
                curAnswerCount = i+1;
                return;
            }
        }
        // No answers at all means zero active pages, reported only if the count was non-zero
        // before.
        if(questionContainerCallback != null){
            if(curAnswerCount != 0){
                questionContainerCallback.onActiveQuestionCount(0);
            }
        }
        curAnswerCount = 0;
    }

    public int getCurAnswerAmount(){
        if(isIdol) {
            return questionAmount;
        }
        return curAnswerCount;
    }

    /**
     * A new answer replaces a stored one with the same id or else is appended. An update only
     * replaces a stored one and never appends.
     */
    public void onAnswerReceived(Message msg, boolean isUpdate) {
        // Null when that page is not currently instantiated. That page then picks up the stored
        // list the next time it is built.
        QuestionContainerItem questionContainerItem = answeirAdapter.getElement(msg.answerOrder);
        List<Message> msgs = answeirs.get(msg.answerOrder);
        if(msgs == null) {
            msgs = new ArrayList<>();
            answeirs.put(msg.answerOrder, msgs);
        }
        if(!isUpdate){
            int counter = 0;
            boolean toBeAdded = true;
            for (Message m:msgs) {
                if(m.messageId.equalsIgnoreCase(msg.messageId)){
                    msgs.set(counter, msg);
                    toBeAdded = false;
                    break;
                }
                counter++;
            }
            if(toBeAdded) {
                msgs.add(msg);
            }
        } else {
            int counter = 0;
            for (Message m:msgs) {
                if(m.messageId.equalsIgnoreCase(msg.messageId)){
                    msgs.set(counter, msg);
                    break;
                }
                counter++;
            }
        }

        if(questionContainerItem != null){
            questionContainerItem.update(msg, isUpdate);
        }
        countCurAnswerCount();
        tvTitle.setText(App.getContext().getResources().getString(R.string.num_of_num, viewPagerPosition + 1, getCurAnswerAmount()));

        // Lets the pager notice that the page count may have changed.
        answeirAdapter.notifyDataSetChanged();
    }

    public void onMessagesUpdated() {
        Log.d("CNT", "onMessagesUpdated   questionAmount : " + CtrlReg.get().chatGameController.getQuestionAmount());
        // The loop bound is read fresh from chatGameController on every pass, while
        // countCurAnswerCount scans up to the questionAmount cached in the constructor.
        for (int i = 0; i < CtrlReg.get().chatGameController.getQuestionAmount(); i++) {
            List<Message> answeirList = getAnswers(i);
            answeirs.put(i, answeirList);
            QuestionContainerItem questionContainerItem = answeirAdapter.getElement(i);
            if(questionContainerItem != null){
                questionContainerItem.update(answeirList);
            }
        }
        countCurAnswerCount();
        tvTitle.setText(App.getContext().getResources().getString(R.string.num_of_num, viewPagerPosition + 1, getCurAnswerAmount()));

        answeirAdapter.notifyDataSetChanged();
    }


    protected List<Message> getAnswers(int order) {

        // Uses an ActiveAndroid query that filters by the current conversation, by Answeir type
        // and by answer order, oldest first. The type and order are concatenated into the SQL
        // text, while the conversation id is bound as a parameter.
        List<Message> list  = new Select()
                .from(Message.class)
                .where("conversationId = ?", CtrlReg.get().chatGameController.getConversation().conversationId)

                .orderBy("timeStamp ASC")
                .where("messageType = '" + Message.MessageType.Answeir + "'")
                .where("answeirOrder = " + order)
                .execute();
        Log.d("CNT", "conId : " + CtrlReg.get().chatGameController.getConversation().conversationId);
        Log.d("CNT", "getAnswers : " + order + "    list.size : " + list.size());
        return list;
    }

    public void setListener(ChatAnsweirMessageAdapter.OnChatAdapterClickListener listener) {
        this.listener = listener;
    }
    protected Context getContext(){
        return questionTooltip.getContext();
    }

    /**
     * Opens the tooltip and then jumps to the given page. A page at or beyond the current page
     * count is clamped by the pager.
     */
    public void open(int position) {
        toolTipControl.open();
        pagerQuestions.setCurrentItem(position);
    }

    public void close() {
        toolTipControl.close();
    }

    public boolean isOpened() {
        return toolTipControl.isOpened();
    }

    public void setOnOpenCloseListener(ToolTipControl.OnOpenCloseListener onOpenCloseListener) {
        toolTipControl.setOnOpenCloseListener(onOpenCloseListener);
    }


    private class AnsweirAdapter extends PagerAdapter {
        private Context ctx;
        /**
         * Holds a cache of the pages that are currently instantiated, keyed by position.
         * destroyItem drops them from the cache, so getElement returns null for pages that are off
         * screen.
         */
        private Map<Integer, QuestionContainerItem> map;

        public AnsweirAdapter(Context ctx) {
            this.ctx = ctx;
            map = new HashMap<>();
        }

        public int getCount() {
            return getCurAnswerAmount();
        }

        public QuestionContainerItem getElement(final int pos) {

            return map.get(pos);
        }

        /**
         * Builds a page only if it is missing, attaching the listener at creation. It always
         * refreshes the page from the shared map, even when that map holds null, and returns the
         * page view itself as the key object.
         */
        public Object instantiateItem(ViewGroup collection, final int position) {

            Log.d("ANT", "instantiateItem : " + position);
            if (map.get(position) == null) {

                QuestionContainerItem item = new QuestionContainerItem(getContext(), collection, position);
                map.put(position, item);
                item.setListener(listener);
            }

            QuestionContainerItem item = map.get(position);
            List<Message> answeirForOrder = answeirs.get(position);

            item.update(answeirForOrder);
            collection.addView(map.get(Integer.valueOf(position)).parentView);
            return item.parentView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            map.remove(Integer.valueOf(position));
            Log.d("ANT", "instantiateItem : " + position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity works because instantiateItem returns the page view as its key object.
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public void startUpdate(View view) {
        }

        @Override
        public void finishUpdate(View view) {
        }
    }

}
