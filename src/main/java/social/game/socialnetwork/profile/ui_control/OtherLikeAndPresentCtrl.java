/*
 * Binds a user's like and present counts into views found under a parent view group, and handles
 * taps on the likes and presents areas. A like tap goes through UserHelper.likeUser; a present tap
 * opens GameMakeEffectOrPresentActivity for result with this user as the single recipient. The
 * host activity must route that result to onPresentReceived, which sends the gift and writes the
 * new count back into both the stored user and curUser. An optional CtrlListener is told after
 * each tap.
 */
package social.game.socialnetwork.profile.ui_control;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.helpers.UserHelper;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.GameMakeEffectOrPresentActivity;
import social.game.socialnetwork.model.present.Gift;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.util.loggers.Informer;

public class OtherLikeAndPresentCtrl {

    private BaseActivity activity;
    private ViewGroup parent;
    private User curUser;
    private TextView tvLikes;
    private TextView tvPresents;
    private CtrlListener ctrlListener;

    public OtherLikeAndPresentCtrl(BaseActivity activity, ViewGroup parent, User curUser) {
        this.activity = activity;
        this.parent = parent;
        this.curUser = curUser;
        init();
    }

    public void setCtrlListener(CtrlListener ctrlListener) {
        this.ctrlListener = ctrlListener;
    }

    private void init() {
        ViewGroup llLikes = (ViewGroup) parent.findViewById(R.id.llLikes);
        final ImageView ivLikes = (ImageView) parent.findViewById(R.id.ivLikes);
        // Initial selected state of the like icon reflects whether curUser is already liked.
        ivLikes.setSelected(curUser.isLiked);

        tvLikes = (TextView) parent.findViewById(R.id.tvLikes);
        tvPresents = (TextView) parent.findViewById(R.id.tvPresents);
        // Counts are written once here; later changes need updateUserLikes or updateUserGifts to
        // be called again.
        updateUserLikes();
        updateUserGifts();

        llLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tvLikes and ivLikes are handed to UserHelper.likeUser along with the user; only
                // an error callback is handled here, which shows a connection error.
                UserHelper.likeUser(curUser, tvLikes, ivLikes, new UserHelper.OnLikeErrorCallback() {
                    @Override
                    public void onLikeError() {
                        Informer.informError(activity, R.string.no_intenet_connection_line);
                    }
                });

                if (ctrlListener != null) {
                    ctrlListener.onLikePressed();
                }
            }
        });

        ViewGroup llPresents = (ViewGroup) parent.findViewById(R.id.llPresents);
        llPresents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, GameMakeEffectOrPresentActivity.class);
                // Extras describe a one-user list: POSITION 0 of SIZE 1, with the recipient's id
                // under USER and under USERS0.
                intent.putExtra("TYPE", GameMakeEffectOrPresentActivity.GiftType.PRESENT);
                intent.putExtra("POSITION", 0);
                intent.putExtra("SIZE", 1);
                intent.putExtra("USER", curUser.userId);
                // Runs once, writing key USERS0; the key is the USERS prefix plus the index.
                for (int i = 0; i < 1; i++) {
                    intent.putExtra("USERS" + i, curUser.userId);
                }
                // The host must pass the result for request code 2386 on to onPresentReceived.
                activity.startActivityForResult(intent, 2386);
                activity.overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
                if (ctrlListener != null) {
                    ctrlListener.onGiftPressed();
                }
            }
        });
    }


    public void updateUserLikes() {
        tvLikes.setText(curUser.likeCount + "");
    }

    public void updateUserGifts() {
        tvPresents.setText(curUser.giftCount + "");
    }


    /**
     * Expects the result intent to carry USER_ID, OBJECT (the gift id) and MESSAGE; the user and
     * gift are looked up from local storage by those ids.
     */
    public void onPresentReceived(Intent data) {
        String userId = data.getStringExtra("USER_ID");
        final User user = User.selectById(userId);
        final Gift present = Gift.selectById(data.getStringExtra("OBJECT"));
        String message = data.getStringExtra("MESSAGE");
        // sendGift returns a task id that is handed to the progress dialog below; both callbacks
        // close that dialog.
        int taskId = CtrlReg.get().profileController.sendGift(user.userId, present.presentId, message, new BaseController.OnCompletionListener() {
            @Override
            public void onComplete(String guid) {
                // Increments the looked-up user's gift count and saves it, then copies the value
                // into curUser so the label shows it; with giftCount 4 the label becomes 5.
                user.giftCount++;
                user.saveSafe();
                curUser.giftCount = user.giftCount;
                updateUserGifts();
                activity.hideProgress();
            }

            @Override
            public void onError(String error) {
                Informer.informError(activity, R.string.no_intenet_connection_line);
                activity.hideProgress();
            }
        });
        activity.showProgress(true, taskId);
    }

    public interface CtrlListener {
        void onGiftPressed();

        void onLikePressed();
    }
}
