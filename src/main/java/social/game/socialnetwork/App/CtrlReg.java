/*
 * Builds and holds a single registry of the app's feature controllers, all created from one
 * Context that init stores in a static field. get returns null until init has run, and each later
 * init call replaces the instance with a new set of controllers. Once every controller field is
 * assigned, the constructor asks ConnectionController to start the auth connection sync, passing
 * the forseRestart flag through.
 */
package social.game.socialnetwork.App;

import android.content.Context;

import social.game.socialnetwork.App.conrollers.ConnectionController;
import social.game.socialnetwork.App.conrollers.TabController;
import social.game.socialnetwork.auth.control.AuthController;
import social.game.socialnetwork.chat_game.control.GameChatController;
import social.game.socialnetwork.chat_personal.control.ChatController;
import social.game.socialnetwork.game.control.GameCreationController;
import social.game.socialnetwork.profile.control.ProfileController;

public class CtrlReg {
    private static final String TAG = CtrlReg.class.toString();
    private static volatile CtrlReg instance;
    private static Context appContext;

    public AuthController authController;
    public ProfileController profileController;
    public ChatController chatController;
    public GameChatController chatGameController;
    public GameCreationController gameCreationController;
    public TabController tabController;



    private CtrlReg(boolean forseRestart){
        initPrivate(forseRestart);
    }
    private void initPrivate(boolean forseRestart){
        ConnectionController.get();
        profileController = new ProfileController(appContext);
        authController = new AuthController(appContext);
        chatController = new ChatController(appContext);
        chatGameController = new GameChatController(appContext);
        gameCreationController = new GameCreationController(appContext);
        tabController = new TabController(appContext);

        ConnectionController.get().onStartAuthConnectionSync(forseRestart);

    }


    public static void init(Context c, boolean forseRestart){
        // Must come before the constructor runs, because initPrivate passes appContext to every
        // controller; swapping these lines would hand them null on the first call.
        appContext = c;
        instance = new CtrlReg(forseRestart);
    }
    public static CtrlReg get(){
        return instance;
    }
}
