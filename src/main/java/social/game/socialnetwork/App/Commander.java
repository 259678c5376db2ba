/*
 * Singleton holding the present and effect providers. Each init call builds a new instance that
 * replaces the previous one; its constructor loads both catalogues and then initializes CtrlReg.
 * getInstance returns null until init has run.
 */
package social.game.socialnetwork.App;

import android.content.Context;

import social.game.socialnetwork.chat_implementation.keyboard_providers.EffectsProvider;
import social.game.socialnetwork.chat_implementation.keyboard_providers.PresentProvider;

public class Commander {

    /**
     * Volatile, so an instance assigned on InitTask's background thread is visible to reads on the
     * main thread.
     */
    private static volatile Commander instance;
    private static Context appContext;

    public PresentProvider presentProvider;
    public EffectsProvider effectsProvider;

    private Commander(boolean forseRestart){
        initPrivate(forseRestart);
    }

    private void initPrivate(boolean forseRestart){
        presentProvider = new PresentProvider(appContext);
        effectsProvider = new EffectsProvider(appContext);
        // the catalogues stored so far, so the pickers can open before any chat was opened
        presentProvider.load();
        effectsProvider.load();
        CtrlReg.init(appContext,forseRestart);
    }


    public static void init(Context c , boolean forseRestart){
        appContext = c;
        // The context is stored before construction because initPrivate reads appContext.
        instance = new Commander(forseRestart);
    }

    public static Commander getInstance(){
        return instance;
    }
}
