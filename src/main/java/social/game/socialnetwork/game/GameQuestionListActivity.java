/*
 * Lets the user edit the texts of their game questions. The locally stored list is shown at once
 * and then replaced by the list the profile controller fetches. Each list gets a fresh
 * QuestionAdapter, and its texts are copied into oldQuestions so onDestroy can log which positions
 * changed. Selecting a field turns on an editing look with a character counter; Back leaves that
 * mode first, and only a Back outside it saves everything and closes the screen.
 */
package social.game.socialnetwork.game;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.game.base.BaseSettingsActionBarActivity;
import social.game.socialnetwork.game.ui_control.QuestionAdapter;
import social.game.socialnetwork.model.settings.GameQuestion;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.profile.control.ProfileController;
import social.game.socialnetwork.util.loggers.Informer;

public class GameQuestionListActivity extends BaseSettingsActionBarActivity {
    private RecyclerView lvQuestions;
    private View noInternetConnectionContainer;
    private View contentContainer;
    private QuestionAdapter adapter;
    private EditText etSelectedQuestion;
    /**
     * Mirrors the adapter's last selection report; onBackPressed uses it to choose between leaving
     * edit mode and closing the screen.
     */
    private boolean selected = false;
    /**
     * Set by any text change and read by saveAll to turn the question tutorial off.
     */
    private boolean isEditedQuestion = false;
    /**
     * Static but filled from a resource in every onCreate, so all instances share the same
     * character limit.
     */
    private static int MAX_TEXT_AMOUNT;
    @Override
    protected void inflateVies() {
        setContentView(R.layout.activity_game_question_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MAX_TEXT_AMOUNT = getResources().getInteger(R.integer.max_amount_of_chars_in_question);
        initViews();
        receiveQuestions();
        FlurryAgent.logEvent(FlurryConst.SCREEN_EDIT_QUESTION);
    }

    @Override
    protected void onDestroy() {
        // Log every question whose text differs from the one originally loaded
        if(oldQuestions != null && oldQuestions.size() == adapter.getQuestions().size()){
            int count = 0;
            for(String q: oldQuestions){
                if(!q.equalsIgnoreCase(adapter.getQuestions().get(count).text)){
                    Map<String,String> params = new HashMap<>();
                    params.put(FlurryConst.ITEM_INDEX,""+adapter.getQuestions().get(count).questionOrder);
                    FlurryAgent.logEvent(FlurryConst.EDIT_QUESTION_ITEM,params);
                }
                ++count;
            }
        }
        super.onDestroy();
    }

    /**
     * Saves each adapter question, asks the profile controller to store them with a null listener,
     * then counts this editor launch on the account user and saves it.
     */
    private void saveAll() {
        if(adapter != null){
            List<GameQuestion> quetions = adapter.getQuestions();
            for (GameQuestion q : quetions) {
                q.saveSafe();
            }
            CtrlReg.get().profileController.storeGameQuestions(null);
        }
        AccountUser accountUser = AccountUser.getCreateAccountUser();
        int launchCount = accountUser.countQuestionEditLaunch;
        ++launchCount;
        accountUser.countQuestionEditLaunch = launchCount;
        // The tutorial stays only after the first launch and only while no question was edited
        if (isEditedQuestion) {
            accountUser.showQuestionTutorial = false;
        } else if (launchCount < 2) {
            accountUser.showQuestionTutorial = true;
        } else {
            accountUser.showQuestionTutorial = false;
        }
        accountUser.saveSafe();
    }

    /**
     * Texts of the shown questions in order, refreshed with each loaded list; null until a
     * non-null list arrives.
     */
    List<String> oldQuestions;
    /**
     * Shows local questions immediately, then starts a fetch whose task id ties the progress
     * indicator to it; the callback rebuilds the adapter and the snapshot from the fetched list.
     */
    private void receiveQuestions() {
        List<GameQuestion> questions = GameQuestion.getAllForThisUser();
        if(questions != null){
            oldQuestions = new ArrayList<>(questions.size());
            for(GameQuestion q: questions){
                oldQuestions.add(q.text);
            }
        }
        onQuestionsReceived(questions);
        int taskId = CtrlReg.get().profileController.getGameQuestions(new ProfileController.OnQuestionReceiveListener() {
            @Override
            public void questionReceived(List<GameQuestion> questions) {
                hideProgress();
                onQuestionsReceived(questions);
                if(questions!=null){
                    oldQuestions = new ArrayList<>(questions.size());
                    for(GameQuestion q: questions){
                        oldQuestions.add(q.text);
                    }
                }
            }

            @Override
            public void onError() {
                // On failure the locally loaded list stays on screen and only an error message
                // appears.
                Informer.informError(GameQuestionListActivity.this, R.string.no_intenet_connection_line);
                hideProgress();
            }
        });
        showProgress(true, taskId);
    }

    private void showNoInternetLayout(boolean show) {
        if (show) {
            noInternetConnectionContainer.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
        } else {
            noInternetConnectionContainer.setVisibility(View.GONE);
            contentContainer.setVisibility(View.VISIBLE);
        }
    }

    private void onQuestionsReceived(List<GameQuestion> items) {
        // A new adapter is built on every call, so the tutorial flag is read fresh and adapter
        // always refers to the latest list.
        adapter = new QuestionAdapter(items, AccountUser.getCreateAccountUser().showQuestionTutorial);
        adapter.setOnEditTextSelected(new QuestionAdapter.OnEditTextSelected() {
            @Override
            public void onSelected(EditText et, boolean selected) {
                GameQuestionListActivity.this.selected = selected;
                etSelectedQuestion = et;
                if (selected) {
                    lvQuestions.setBackgroundColor(ColorManager.chatBg);
                    getABLayout().setBackgroundColor(ColorManager.chatBg);
                    showDescription(true);
                } else {
                    lvQuestions.setBackgroundColor(ColorManager.white);
                    getABLayout().setBackgroundColor(ColorManager.white);
                    showDescription(false);
                    hideKeyBoard();
                }
            }

            @Override
            public void onTesxtChanged(TextView view) {
                isEditedQuestion = true;
                // Shows the characters left; with a limit of 100 and 30 typed it reads "70 "
                // followed by the symbols string.
                getABDescr().setText((MAX_TEXT_AMOUNT - view.getText().length()) + " " + getString(R.string.symbols));
            }
        });
        lvQuestions.setAdapter(adapter);
    }

    private void initViews() {
        lvQuestions = (RecyclerView) findViewById(R.id.lvQuestions);
        lvQuestions.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        lvQuestions.setHasFixedSize(true);
        noInternetConnectionContainer = findViewById(R.id.noInternetConnectionContainer);
        contentContainer = findViewById(R.id.contentContainer);
        TextView tvTryAgain = (TextView) findViewById(R.id.tvTryAgain);
        tvTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTryConnectionAgain();
            }
        });
    }

    private void onTryConnectionAgain() {
        showNoInternetLayout(false);
        receiveQuestions();
    }

    @Override
    public void onBackPressed() {
        // While a field is being edited, Back only restores the normal look and drops focus;
        // nothing is saved and the screen stays open.
        if (selected) {
            lvQuestions.setBackgroundColor(ColorManager.white);
            getABLayout().setBackgroundColor(ColorManager.white);
            showDescription(false);
            hideKeyBoard();
            if (etSelectedQuestion != null && etSelectedQuestion.isFocused()) {
                etSelectedQuestion.clearFocus();
            }
        } else {
            // saveAll runs only on this path, before finish, so edits are persisted only when the
            // user leaves with Back.
            saveAll();
            finish();
            overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
        }
    }
}
