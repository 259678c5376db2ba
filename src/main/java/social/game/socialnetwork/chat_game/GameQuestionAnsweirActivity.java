/*
 * Shows one chat-game question from the idol and collects a typed answer, handing it back to the
 * calling activity as a result. onCreate reads the question text, its position and a starting time
 * from the launching intent, wires the views, and starts a one-second tick that pulses the clock
 * image. Sending through the button or the keyboard's send action returns RESULT_OK with the
 * answer and order, while an empty answer, ignore, close or back return RESULT_CANCELED. Between
 * onStart and onStop a receiver absorbs message broadcasts, and a one-shot layout pass plus
 * keyboard callbacks shift the lower part of the screen above the soft keyboard.
 */
package social.game.socialnetwork.chat_game;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;

public class GameQuestionAnsweirActivity extends BaseActivity {

    /**
     * QUESTION and ORDER are read from the launching intent, and ANSWER and ORDER are put on the
     * result intent.
     */
    public static final String ANSWER = "ANSWER";
    public static final String ORDER = "ORDER";
    public static final String QUESTION = "QUESTION";

    /**
     * Each tick scales the clock image to 1.2 times its size over DURATION_CLOCK milliseconds and
     * back again.
     */
    public static final float SCALE_CLOCK = 1.2f;
    public static final int DURATION_CLOCK = 200 ;
    /**
     * Starting count used when the intent has no AppConstants.TIME extra.
     */
    public static final int DEF_TIME = 25;

    private EditText            etAnsweir;
    private TextView            tvAnsweir;
    private TextView            tvQuestion;
    private TextView            tvIgnore;
    private TextView            tvTime;
    private TextView            tvDescription;
    private ImageView           ivProfileImage;
    private ViewGroup           mainLayout;
    private ImageView           clock;
    private ViewGroup           abContainer;

    private int                 order;
    private String              question;
    private BroadcastReceiver   messageReceiver;
    private int                 time;
    private int                 amount;
    /**
     * Public and static, reassigned from an integer resource in onCreate before the length filter
     * is built from it.
     */
    public static int     MAX_CHAR_COUNT;
    private ViewGroup vg_cover;
    /**
     * Combined height of the ignore and answer views, measured in the first layout pass and zero
     * until then.
     */
    private int dist;
    /**
     * Holds the pending tick runnables so onDestroy can drop them all at once.
     */
    private final Handler tickHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_question_answeir);

        MAX_CHAR_COUNT = getResources().getInteger(R.integer.max_amount_of_chars_in_question);

        // doTick lowers this by one per tick.
        time = getIntent().getIntExtra(AppConstants.TIME, DEF_TIME);

        question = getIntent().getStringExtra(QUESTION);
        order = getIntent().getIntExtra(ORDER, 0);
        // Total question count, shown with order as a progress label: order 0 and amount 5 show 1,
        // the "of" string, then 5.
        amount = CtrlReg.get().chatGameController.getQuestionAmount();

        tvTime = (TextView) findViewById(R.id.tvTime);
        tvTime.setText((order+1)+" "+getString(R.string.of)+" "+amount);
        mainLayout = (ViewGroup) findViewById(R.id.mainLayout);
        tvIgnore = (TextView) findViewById(R.id.tvIgnore);
        tvAnsweir = (TextView) findViewById(R.id.tvAnsweir);
        vg_cover = (ViewGroup) findViewById(R.id.vg_cover);

        etAnsweir = (EditText) findViewById(R.id.etAnsweir);
        tvQuestion = (TextView) findViewById(R.id.tvQuestion);
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        // Set here for the empty field, giving 0, and afterwards refreshed by the text watcher
        // below.
        tvDescription.setText("" + etAnsweir.getText().length() + " " + getString(R.string.symbols));
        // The length filter stops typed or pasted text at MAX_CHAR_COUNT characters.
        etAnsweir.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_CHAR_COUNT)});

        // A null or empty extra leaves the question view with whatever text the layout gives it.
        if (question != null && question.length() > 0) {
            tvQuestion.setText(question);
        }

        initActionBar();
        initTimer();
        initResizeBehavior();

        tvAnsweir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTVAnsweirClicked();
            }
        });

        tvIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onIgnoreClicked();
            }
        });

        etAnsweir.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                tvDescription.setText("" + etAnsweir.getText().length() + " " + getString(R.string.symbols));
            }
        });

        etAnsweir.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the IME send action submits; any other action returns false so the default
                // handling applies.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onTVAnsweirClicked();
                    handled = true;
                }
                return handled;
            }
        });

        ivProfileImage = (ImageView) findViewById(R.id.ivProfileImage);
        AvatarLoader.display(ivProfileImage, CtrlReg.get().chatGameController.getIdol());

        // With horizontal scrolling off and no line cap the answer wraps onto as many lines as
        // needed, and the scrolling movement method set below lets the field scroll through them.
        etAnsweir.setHorizontallyScrolling(false);
        etAnsweir.setMaxLines(Integer.MAX_VALUE);
        // Swallows incoming message broadcasts while this screen is shown
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // abortBroadcast only takes effect on an ordered broadcast, where it stops the
                // message from reaching receivers that come after this one.
                abortBroadcast();
            }
        };

        tvQuestion.setEllipsize(TextUtils.TruncateAt.END);
        etAnsweir.setMovementMethod(new ScrollingMovementMethod());

        Map<String, String> params = new HashMap<>();
        params.put(FlurryConst.QuestionOrder, ""+order);
        // Logs the screen view with the question's position as a parameter.
        FlurryAgent.logEvent(FlurryConst.Screen_Answer_Question , params) ;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with unregisterReceiver in onStop, so the receiver is active only between these
        // two callbacks.
        registerMessageBroadcastReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onDestroy() {
        // Removing every callback stops the self-rescheduling tick from running after the activity
        // is gone.
        tickHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void registerMessageBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConstants.BROADCAST_ACTION_MESSAGE);
        // Priority 7 ranks this receiver in ordered delivery of the message action; the permission
        // argument admits only senders holding AppConstants.BROADCAST_PERMISSION.
        intentFilter.setPriority(7);
        registerReceiver(messageReceiver, intentFilter, AppConstants.BROADCAST_PERMISSION, null);
    }

    private void initActionBar() {
        View ivClose = findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is reported the same way as ignoring the question.
                sendNegativeResult();
            }
        });

        TextView tvTitle = (TextView) findViewById(R.id.tvABTitle);
        tvTitle.setText(R.string.question_from_idol);
        tvTitle.setTextColor(ColorManager.headerTitle);

        abContainer = (ViewGroup) findViewById(R.id.abContainer);
        abContainer.setBackgroundColor(ColorManager.white);
    }

    private void initTimer() {
        clock = (ImageView) findViewById(R.id.ivQuestion);

        // With a single value the animator runs from the current scale to 1.2, and reverse mode
        // with one repeat brings it back, so each pulse takes two 200 ms phases, about 400 ms.
        ObjectAnimator animX = ObjectAnimator.ofFloat(clock, "scaleX", SCALE_CLOCK);
        ObjectAnimator animY = ObjectAnimator.ofFloat(clock, "scaleY", SCALE_CLOCK);

        animX.setRepeatMode(ObjectAnimator.REVERSE);
        animX.setRepeatCount(1);
        animY.setRepeatMode(ObjectAnimator.REVERSE);
        animY.setRepeatCount(1);

        final AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.setDuration(DURATION_CLOCK);
        animSetXY.playTogether(animX, animY);

        // The first tick runs at once; later ones follow one second apart.
        doTick(animSetXY);
    }

    /**
     * Each call starts the pulse, lowers time by one and posts itself again after 1000 ms, so time
     * counts down once per second from its starting value.
     */
    private void doTick(final AnimatorSet animSetXY) {
        animSetXY.start();
        time--;

        tickHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doTick(animSetXY);
            }
        }, 1000);
    }

    private void initResizeBehavior() {
        mainLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Pinning vg_cover to its measured height with weight 0 fixes its size from the
                // first layout, so later passes do not resize it by weight; the listener removes
                // itself so this runs only once.
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) vg_cover.getLayoutParams();
                p.height = vg_cover.getHeight();
                p.weight = 0;
                mainLayout.removeOnLayoutChangeListener(this);

                dist = tvIgnore.getHeight()+tvAnsweir.getHeight();
            }
        });

        addOnSoftKeyboardListener(new OnSoftKeyboardListener() {
            @Override
            public void onSoftKeyboardShown() {
                Log.d("KEY", "onSoftKeyboardShown");
                // Example: a keyboard height of 800 and dist of 300 give a translation of -500,
                // moving the cover up by the keyboard height less the space taken by the two
                // buttons.
                vg_cover.setTranslationY(-UIHelper.getKeyboardHeight() + dist);
                tvDescription.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSoftKeyboardHidden() {
                Log.d("KEY", "onSoftKeyboardHidden");
                vg_cover.setTranslationY(0);
                // The character counter is visible only while the keyboard is shown.
                tvDescription.setVisibility(View.GONE);
            }
        });
    }


    public void onTVAnsweirClicked() {
        // An empty answer takes the same path as ignoring the question.
        if (etAnsweir.getText().length() == 0) {
            sendNegativeResult();
        } else {
            Intent intent = new Intent();
            intent.putExtra(ANSWER, etAnsweir.getText().toString());
            intent.putExtra(ORDER, order);
            setResult(Activity.RESULT_OK, intent);
            finish();
            // Called right after finish to replace the default exit animation.
            overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
            FlurryAgent.logEvent(FlurryConst.Answer_Question_Make_Answer) ;
        }
    }

    public void onIgnoreClicked() {
        sendNegativeResult();
    }

    private void sendNegativeResult() {
        // RESULT_CANCELED carries no intent, so the caller receives no ANSWER or ORDER for a
        // skipped question.
        setResult(Activity.RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
        FlurryAgent.logEvent(FlurryConst.Answer_Quesiton_Cancel) ;
    }


    @Override
    public void onBackPressed() {
        sendNegativeResult();
    }
}
