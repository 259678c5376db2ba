/*
 * Keeps the device owner's account state in one local ActiveAndroid table: game and edit counters,
 * karma, location, push-notification flags, Facebook credentials, the push token and cached like
 * and gift counts. Callers get the row through getCreateAccountUser, which reads the first stored
 * row and inserts a row with defaults when the table is empty. Every mutator assigns its field and
 * then writes the whole row at once through saveSafe. This keeps the in-memory object and the
 * database in step unless the save fails. saveSafe swallows any failure, so the object may be
 * changed but not persisted.
 */
package social.game.socialnetwork.model.user;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import social.game.socialnetwork.App.App;

@Table(name = "AccountUser")
public class AccountUser extends Model {

    /**
     * Column names refer to the constants declared below. These are compile-time constants, so
     * using them before their declaration is legal. Queries built from the constants match the
     * same columns as the literal names used on other fields.
     */
    @Column(name = GAME_COUNTER) public int gameCounter;

    @Column(name = LAT) public double latitude;

    @Column(name = LON) public double longtitude;

    @Column(name = "karma") public double karma;

    @Column(name = "wasProfileTooltipShown") public boolean wasProfileTooltipShown;

    @Column(name = "thisUserId") public String thisUserId;
    @Column(name = "questionEditCount") public int countQuestionEditLaunch;
    @Column(name = "showTutorial") public boolean showQuestionTutorial;
    @Column(name = "gsmToken") public String gsmToken;
    @Column(name = "pushInviteGame") public boolean inviteGameFlag;
    @Column(name = "pushMessages") public boolean messagesFlag;
    @Column(name = "pushLikes") public boolean likesFlag;
    @Column(name = "pushPresents") public boolean presentsFlag;
    @Column(name = FB_ACCES_ID) public String fbAccessId;
    @Column(name = FB_ACCES_TOKEN) public String fbAccessToken;
    @Column(name = VERSION) public int version;
    @Column(name = "giftsCount") public int giftsCount;
    @Column(name = "likesCount") public int likesCount;
    @Column(name = START_SEARCH_GAME_ONLINE) public boolean startSearchGameOnline;

    public static final String GAME_COUNTER = "gameCounter";
    public static final String LAT = "latitude";
    public static final String LON = "longtitude";
    public static final String WAS_PROFILE_TOOLTIP_SHOWN = "wasProfileTooltipShown";
    public static final String THIS_USER_ID = "thisUserId";
    public static final String COUNT_QUESTION_EDITLAUNCH = "questionEditCount";
    public static final String SHOW_QUESTION_TUTORIAL = "showTutorial";
    public static final String GSM_TOKEN = "gsmToken";
    public static final String PUSH_INVITE_GAME = "pushInviteGame";
    public static final String PUSH_MESSAGES = "pushMessages";
    public static final String PUSH_LIKES = "pushLikes";
    public static final String PUSH_PRESENTS = "pushPresents";
    public static final String FB_ACCES_ID = "fbAccessID";
    public static final String FB_ACCES_TOKEN = "fbAccessToken";
    public static final String VERSION = "version";
    public static final String LIKES_COUNT = "likesCount";
    public static final String GIFTS_COUNT = "giftsCount";
    public static final String KARMA = "karma";
    public static final String START_SEARCH_GAME_ONLINE = "startSearchGameOnline";

    /**
     * Returns the stored row, or builds one with defaults and saves it. Push flags start on, the
     * question tutorial starts shown, karma starts at 1.0, and the user id is "0000" until
     * setThisUserId replaces it. version and startSearchGameOnline are not set here, so they keep
     * the Java defaults 0 and false.
     */
    public static AccountUser getCreateAccountUser(){
        AccountUser acUser = getThisAcUser();
        if (acUser == null){
            acUser = new AccountUser();
            acUser.karma = 1.0;
            acUser.wasProfileTooltipShown = false;
            acUser.gameCounter = 0;
            acUser.thisUserId = "0000";
            acUser.countQuestionEditLaunch = 0;
            acUser.showQuestionTutorial = true;
            acUser.fbAccessToken = null;
            acUser.fbAccessId   = null;
            acUser.gsmToken     = null;
            acUser.latitude     = 0.0;
            acUser.longtitude   = 0.0;
            acUser.inviteGameFlag   = true;
            acUser.messagesFlag     = true;
            acUser.likesFlag        = true;
            acUser.presentsFlag     = true;
            acUser.giftsCount = 0;
            acUser.likesCount = 0;
            // Saving right away lets the next lookup find this row instead of building another. If
            // the save fails, the unsaved object is still returned, and a later call builds a new
            // one.
            acUser.saveSafe();
        }
        return acUser;
    }

    public void increaseGameCounter() {
        this.gameCounter++;
        saveSafe();
    }

    public void setCounts(int likesCount, int giftsCount) {
        this.likesCount = likesCount;
        this.giftsCount = giftsCount;
        saveSafe();
    }

    public void setWasProfileTooltipShown() {
        this.wasProfileTooltipShown = true;
        this.saveSafe();
    }

    public void setKarma(double karma) {
        this.karma = karma;
        saveSafe();
    }

    public void setGsmToken(String gsmToken) {
        this.gsmToken = gsmToken;
        saveSafe();
    }

    public void saveFacebookCredentials(String userId, String accessToken) {
        this.fbAccessToken = accessToken;
        this.fbAccessId = userId;
        saveSafe();
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longtitude =longitude;
        saveSafe();
    }

    public void setThisUserId(String thisUserId) {
        this.thisUserId = thisUserId;
        this.saveSafe();
    }

    /**
     * executeSingle yields null when the table is empty, which is what getCreateAccountUser tests
     * for. This method never creates a row itself.
     */
    public static AccountUser getThisAcUser() {
        AccountUser accountUser = new Select().from(AccountUser.class).executeSingle();
        return accountUser;
    }

    /**
     * Catches Throwable, so even Errors thrown by save are only reported through
     * App.printException and never reach the caller.
     */
    public void saveSafe() {
        try{
            save();
        }catch (Throwable th){
            App.printException(th);
        }
    }
}
