/*
 * Reacts to a refreshed push instance ID token by running sendToken with the service itself as the
 * Context. sendToken is static and takes any Context, so the same step can also run outside the
 * service.
 */
package social.game.socialnetwork.App.push;

import android.content.Context;

import com.google.android.gms.iid.InstanceIDListenerService;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.auth.control.AuthController;
import social.game.socialnetwork.model.user.AccountUser;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        sendToken(this);
    }

    /**
     * Fetches the push token with GsmIniter and sends it to the server with UpdateUser.
     */
    public static void sendToken(Context context) {
        new AuthController.GsmIniter(context, new BaseController.OnCompletionListener() {
            @Override
            public void onComplete(String gsmRegToken) {

                // The update carries accountUser's Facebook token and id; when GsmIniter reports
                // an error, onError does nothing and no update is sent.
                AccountUser accountUser = AccountUser.getCreateAccountUser();

                CtrlReg.get().profileController.updateUser(CtrlReg.get().profileController.getThisUser(),
                        accountUser.fbAccessToken, accountUser.fbAccessId, null);

            }

            @Override
            public void onError(String error) {

            }
        }).execute();

    }
}
