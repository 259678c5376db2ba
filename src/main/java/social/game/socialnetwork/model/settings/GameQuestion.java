/*
 * Holds question texts in two groups split by the my_questions flag: rows with
 * isCurrentGameQuestion true are the ones clearGameQuestions deletes, and rows with it false are
 * the ones getAllForThisUser returns. Questions are upserted by the pair of order number and flag,
 * listed sorted by order, and turned back into GameQuestionDto with the app language code
 * attached.
 */
package social.game.socialnetwork.model.settings;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.proto_model.AllProtosRefList;

@Table(name = "GameQuestion")
public class GameQuestion extends Model {

    public static final String TEXT = "text";
    /**
     * The column name differs from the field; the stored value is the order number from the DTO.
     */
    public static final String QUESTION_ORDER = "questionId";
    public static final String IS_CURRENT_GAME_QUESTION = "my_questions";

    @Column(name = TEXT) public String text;
    @Column(name = QUESTION_ORDER) public int questionOrder;
    @Column(name = IS_CURRENT_GAME_QUESTION) public boolean isCurrentGameQuestion;

    // Selects

    public static List<GameQuestion> getAllForThisUser() {
        // Sorting happens in memory with questionComparator, not in SQL.
        List<GameQuestion> gameQuestionList = new Select().from(GameQuestion.class).where(IS_CURRENT_GAME_QUESTION + " = ?", false).execute();
        Collections.sort(gameQuestionList, questionComparator);
        return gameQuestionList;
    }

    public static GameQuestion selectByQuestionOrder(int questionOrder, boolean isCurrentGameQuestion) {
        return new Select().from(GameQuestion.class).where(QUESTION_ORDER + " = ?", questionOrder).where(IS_CURRENT_GAME_QUESTION + " = ?", isCurrentGameQuestion).executeSingle();
    }

    // Creates

    public static GameQuestion createQuestionFromGameQuestion(AllProtosRefList.GameQuestionDto gameQuestionDto, boolean isCurrentGameQuestion) {
        int questionOrder = gameQuestionDto.getOrder();
        // An order number can appear once in each group, so the lookup needs both values; order 3
        // with flag true and order 3 with flag false are separate rows.
        GameQuestion gameQuestion = selectByQuestionOrder(questionOrder, isCurrentGameQuestion);
        if (gameQuestion == null) {
            gameQuestion = new GameQuestion();
            gameQuestion.questionOrder = questionOrder;
            gameQuestion.isCurrentGameQuestion = isCurrentGameQuestion;
        }
        // On an existing row only the text changes, since order and flag form its identity.
        gameQuestion.text = gameQuestionDto.getQuestion();
        gameQuestion.saveSafe();
        return gameQuestion;
    }

    // Updates

    public static void clearGameQuestions() {
        new Delete().from(GameQuestion.class).where(IS_CURRENT_GAME_QUESTION + " = ?", true).execute();
    }

    // Dto Creates

    public static AllProtosRefList.GameQuestionDto createGameQuestionDto(GameQuestion gameQuestion) {
        AllProtosRefList.GameQuestionDto.Builder builder = AllProtosRefList.GameQuestionDto.newBuilder();
        builder.setOrder(gameQuestion.questionOrder);
        builder.setQuestion(gameQuestion.text);
        // The language code comes from the app's current setting, not from the stored row.
        builder.setLanguageCode(App.getLangCode());
        return builder.build();
    }

    // Getters & Setters

    public static Comparator<GameQuestion> questionComparator = new Comparator<GameQuestion>() {
        @Override
        public int compare(GameQuestion question1, GameQuestion question2) {
            int compare;
            // Orders ascending: order 2 against order 5 gives -1, so 2 comes first.
            compare = question1.questionOrder <= question2.questionOrder ? -1 : 1;
            return compare;
        }
    };

    public void saveSafe() {
        try {
            save();
        } catch (Throwable e) {
            App.printException(e);
        }
    }
}
