/*
 * Shows one pager page for a single present or effect at a given position, taking its image, id
 * and cost from Commander's presentProvider or effectsProvider, and reports the user's pick to the
 * host activity through OnPresentOrEffectSelected. newInstance stores the gift type and position
 * as arguments, onCreate reads them back, and onCreateView builds the page and wires the apply
 * button. For presents a message box is shown and its text goes out with the pick, while effects
 * send a null message. An effect with a preloaded AnimationDrawable animates only between
 * setActive and setDisactive calls, which share the saved one-shot flag.
 */
package social.game.socialnetwork.chat_game;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import social.game.socialnetwork.App.Commander;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.App.helpers.ImageLoaderHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.effect.Effect;
import social.game.socialnetwork.views.appviews.AppTextView;

public class PresentEffectFragment extends Fragment {
    public static final String POSITION = "POSITION";
    private GameMakeEffectOrPresentActivity.GiftType type;
    private int pos;
    private ImageView ivPresent;
    /**
     * Set only for an effect whose drawable is preloaded; it stays null for presents, for the
     * paint entry and for effects loaded from a thumb path, so setActive and setDisactive then do
     * nothing.
     */
    private Drawable effectDrawable;
    /**
     * The drawable's own one-shot setting, saved by setActive and written back by setDisactive; it
     * is false until setActive has run.
     */
    private boolean isOneShot;
    private EditText etMessage;
    private AppTextView tvApply;
    private ViewGroup noInternetConnectionContainer;
    /**
     * Fraction of UIHelper.getW() given to the cover layout's width.
     */
    private static final float PAGER_WIDTH_PERCENTAGE =0.837f;

    private OnPresentOrEffectSelected listener;

    /**
     * Packs the gift type under "TYPE" and the position under POSITION so they survive fragment
     * re-creation; onCreate reads both back.
     */
    public static PresentEffectFragment newInstance(GameMakeEffectOrPresentActivity.GiftType type, int position) {
        PresentEffectFragment fragment = new PresentEffectFragment();
        Bundle args = new Bundle();
        args.putSerializable("TYPE", type);
        args.putInt(POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    public EditText getEtMessage() {
        return etMessage;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnPresentOrEffectSelected, otherwise this cast throws
        // ClassCastException.
        listener = (OnPresentOrEffectSelected) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getArguments() != null ? (GameMakeEffectOrPresentActivity.GiftType) getArguments().getSerializable("TYPE") : null;
        // Without arguments the type is null and the position falls back to 1; a null type follows
        // the effect branches everywhere below.
        pos = getArguments() != null ? getArguments().getInt(POSITION) : 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.present_effect_view, container, false);
        tvApply = (AppTextView) view.findViewById(R.id.tvApply);
        ivPresent = (ImageView) view.findViewById(R.id.ivPresent);
        noInternetConnectionContainer = (ViewGroup) view.findViewById(R.id.noInternetConnectionContainer);
        // The no-connection panel starts hidden and the apply button shown.
        noInternetConnectionContainer.setVisibility(View.GONE);
        tvApply.setVisibility(View.VISIBLE);
        RelativeLayout coverLayout = (RelativeLayout) view.findViewById(R.id.vg_cover);
        ViewGroup.LayoutParams layoutParams = coverLayout.getLayoutParams();
        // For example, a getW() of 1080 gives (int) 903.96, so a width of 903.
        layoutParams.width = (int) (UIHelper.getW()* PAGER_WIDTH_PERCENTAGE);
        tvApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The animation is stopped and its one-shot flag restored before the pick is
                // handed to the listener.
                setDisactive();
                if (type == GameMakeEffectOrPresentActivity.GiftType.PRESENT) {
                    etMessage = (EditText) view.findViewById(R.id.etMessage);
                    // The item id comes from the provider model at this page's position, and the
                    // message is whatever the user typed.
                    listener.onPresentOrEffectSelected(type, Commander.getInstance().presentProvider.getModel(pos).presentId, etMessage.getText().toString());
                } else {
                    listener.onPresentOrEffectSelected(type, Commander.getInstance().effectsProvider.getModel(pos).effectId, null);
                }
            }
        });
        if (type == GameMakeEffectOrPresentActivity.GiftType.PRESENT) {
            etMessage = (EditText) view.findViewById(R.id.etMessage);
            etMessage.setVisibility(View.VISIBLE);
            etMessage.setHorizontallyScrolling(false);
            // No horizontal scrolling plus an unlimited line count lets a long message wrap onto
            // new lines.
            etMessage.setMaxLines(Integer.MAX_VALUE);
            if (type== GameMakeEffectOrPresentActivity.GiftType.PRESENT) {
                etMessage.setVisibility(View.VISIBLE);
            }

            etMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the Done action is consumed after hiding the keyboard; any other action
                    // returns false and gets default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        UIHelper.hideKeyboard(getActivity());
                        handled = true;
                    }
                    return handled;
                }
            });

            tvApply.setText(R.string.doPresent);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivPresent.getLayoutParams();
            // Passing 0 removes CENTER_IN_PARENT so CENTER_HORIZONTAL and the top margin, 40
            // converted by UIHelper.getPixel, decide where the image sits.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.topMargin = UIHelper.getPixel(40f);
        }
        initImages();
        initNoInternetConnection(view);
        return view;
    }

    /**
     * Stops a preloaded effect animation and restores the one-shot flag saved by setActive; if
     * called before setActive, the flag written back is false.
     */
    public void setDisactive() {
        Log.i("TRT","setDisactive");
        if (effectDrawable != null && effectDrawable instanceof AnimationDrawable) {
            Log.d("TRT","setDisactive");
            ((AnimationDrawable) effectDrawable).setOneShot(isOneShot);
            ((AnimationDrawable) effectDrawable).stop();
        }
    }

    /**
     * Saves the drawable's one-shot flag, forces looping and starts the animation, so the effect
     * repeats while its page is active.
     */
    public void setActive() {
        Log.i("TRT","setActive");
        if (effectDrawable != null && effectDrawable instanceof AnimationDrawable) {
            Log.d("TRT","setActive");
            isOneShot = ((AnimationDrawable) effectDrawable).isOneShot();
            ((AnimationDrawable) effectDrawable).setOneShot(false);
            ((AnimationDrawable) effectDrawable).start();
        }
    }

    /**
     * Chooses the image and button label for three cases: a present loaded from its big thumb
     * path, the paint entry showing the pen icon, and any other effect using its preloaded
     * drawable or else its thumb path.
     */
    private void initImages() {
        if (type == GameMakeEffectOrPresentActivity.GiftType.PRESENT) {
            ImageLoader.getInstance().displayImage(Commander.getInstance().presentProvider.getBigThumbPath(pos), ivPresent, ImageLoaderHelper.getPresentOptions());
            tvApply.setText(R.string.doPresent);
        } else {
            // The effect whose item id equals "!!!paint_id", ignoring case, is the paint tool and
            // gets a fixed icon and label instead of an effect image.
            if (Commander.getInstance().effectsProvider.getItemId(pos).equalsIgnoreCase("!!!paint_id")) {
                ivPresent.setImageResource(R.drawable.pen_icon);
                tvApply.setText(R.string.paint);
            } else {
                tvApply.setText(R.string.use);
                effectDrawable = Effect.getPreloadedEffect(Commander.getInstance().effectsProvider.getItemId(pos));
                if (effectDrawable != null) {
                    ivPresent.setImageDrawable(effectDrawable);
                } else {
                    ImageLoader.getInstance().displayImage(Commander.getInstance().effectsProvider.getBigThumbPath(pos), ivPresent, ImageLoaderHelper.getEffectOptions());
                    // A nonzero cost replaces the label with a price, so a cost of 5 shows "$ 5";
                    // this only happens when no preloaded drawable was found.
                    if (Commander.getInstance().effectsProvider.getModel(pos).cost != 0) {
                        setChargeToTextView(tvApply, Commander.getInstance().effectsProvider.getModel(pos).cost + "");
                    }
                }
            }
        }

    }

    /**
     * The try-again button reruns initImages so the image and label are requested again.
     */
    private void initNoInternetConnection(View view) {
        View tvTryAgain = noInternetConnectionContainer.findViewById(R.id.tvTryAgain);
        tvTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initImages();
            }
        });
    }

    /**
     * Gives the apply button a rounded background tinted with ColorManager.online, switching to
     * ColorManager.onlineClick while pressed, and shows the cost after a dollar sign.
     */
    private void setChargeToTextView(AppTextView tvApply, String cost) {
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        map.put(android.R.attr.state_pressed, ColorManager.onlineClick);
        tvApply.setBackgroundResource(R.drawable.rounded_filled_button_10);
        tvApply.setBackgroundStateDrawable(false, ColorManager.online, map);
        tvApply.setText("$ " + cost);
    }

    /**
     * Implemented by the host activity; receives the gift type, the chosen item id and, for
     * presents only, the typed message.
     */
    public interface OnPresentOrEffectSelected {
        public void onPresentOrEffectSelected(GameMakeEffectOrPresentActivity.GiftType type, String itemId, String message);
    }
}
