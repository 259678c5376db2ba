/*
 * Holds the views of one conversation row and handles its touches, its remove button and its "Is
 * typing" animation. The row is made MOVE_DIST wider than the screen, and the remove button is
 * placed at the screen edge, so the button shows only when the fragment slides the row left.
 * ChatTouchListener forwards every event to the adapter listener for the swipe. It reports a click
 * to the item listener only for a tap that stayed near its down point. toDefState clears
 * translation, the online indicator and typing, so a recycled holder starts clean.
 */
package social.game.socialnetwork.chat_personal.chatlists;

import android.graphics.PointF;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.views.appviews.AppImageView;
import social.game.socialnetwork.views.appviews.AppLinearLayout;
import social.game.socialnetwork.views.appviews.AppTextView;

public class ChatThreadViewHolder extends RecyclerView.ViewHolder {
    private static final int MOVE_DIST = UIHelper.getPixel(80);
    public AppTextView tvName, tvTime, tvChatMessageCounterBackgound;
    private TextView tvDescription;
    public AppImageView ivRemove;
    public ImageView ivProfile;
    public AppImageView ivOnlineIndicator;
    public TextView tvChatMessageCounter;
    public AppLinearLayout llContent;
    /**
     * Tap tolerance: moving more than this on either axis means the touch is no longer a click.
     */
    private static final int OFFSET = UIHelper.getPixel(30);
    private OnItemListener itemListener;
    private ChatThreadsAdapter.OnChatThreadAdapterListener listener;
    private Handler typingHandler;
    private TypeRunnable typeRunnable;
    /**
     * Last text passed to setDescr; restored whenever the typing animation stops.
     */
    private String savedText;

    public ChatThreadViewHolder(View v, ChatThreadsAdapter.OnChatThreadAdapterListener listener, OnItemListener itemListener) {
        super(v);
        this.itemListener = itemListener;
        this.listener = listener;
        init();
    }

    private class ChatTouchListener implements View.OnTouchListener {
        private boolean onDown = false;
        private PointF down = new PointF();

        @Override
        public boolean onTouch(View w, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // onItemDown must go first so the fragment closes any other open row before
                    // its swipe listener sees this down event; returning true keeps the following
                    // MOVE and UP events coming here.
                    listener.onItemDown(itemView, getAdapterPosition());
                    down.x = event.getX();
                    down.y = event.getY();
                    onDown = true;
                    // The selected state switches the background to the pressed color set up in
                    // setIsReadMessage.
                    llContent.setSelected(true);
                    listener.onTouch(event);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    llContent.setSelected(false);
                    listener.onTouch(event);
                    break;
                case MotionEvent.ACTION_UP:
                    llContent.setSelected(false);
                    listener.onTouch(event);
                    // A click fires only if the finger stayed inside the row and within OFFSET,
                    // and the holder still has an adapter position.
                    if (!onDown || getAdapterPosition() == RecyclerView.NO_POSITION) {
                        break;
                    } else {
                        if (getAdapterPosition() < 0) {
                            itemListener.itemClicked(0);
                        } else {
                            itemListener.itemClicked(getAdapterPosition());
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    listener.onTouch(event);
                    // Leaving the item or moving too far cancels the click
                    if (0 > event.getX() || event.getX() > itemView.getWidth() ||
                            0 > event.getY() || event.getY() > itemView.getHeight() ||
                            Math.abs(down.x - event.getX()) > OFFSET ||
                            Math.abs(down.y - event.getY()) > OFFSET) {
                        onDown = false;
                        llContent.setSelected(false);
                    }
                    return true;
            }
            return false;
        }
    }

    private void init() {
        tvTime = (AppTextView) itemView.findViewById(R.id.tvTime);
        tvName = (AppTextView) itemView.findViewById(R.id.tvName);
        tvDescription = (AppTextView) itemView.findViewById(R.id.tvDescription);
        ivProfile = (ImageView) itemView.findViewById(R.id.ivProfile);
        tvChatMessageCounter = (TextView) itemView.findViewById(R.id.tvChatMessageCounter);
        ivOnlineIndicator = (AppImageView) itemView.findViewById(R.id.ivOnlineIndicator);
        ivRemove = (AppImageView) itemView.findViewById(R.id.ivRemove);
        llContent = (AppLinearLayout) itemView.findViewById(R.id.llContent);
        tvChatMessageCounterBackgound = (AppTextView) itemView.findViewById(R.id.tvChatMessageCounterBackgound);
        itemView.setOnTouchListener(new ChatTouchListener());
        ivRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View w) {
                // After removal the holder is reset, so when it is reused the row does not show up
                // slid open or still animating typing.
                itemListener.remove(getAdapterPosition());
                toDefState();
            }
        });

        // The remove button sits just past the screen width and is revealed by swiping
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivRemove.getLayoutParams();
        params.leftMargin = UIHelper.getW();

        ViewGroup.LayoutParams p = itemView.getLayoutParams();
        // Row width is screen width plus MOVE_DIST, so translating the row by -MOVE_DIST brings
        // the remove button into view.
        p.width = UIHelper.getW() + MOVE_DIST;
        itemView.setLayoutParams(p);

        // A Handler built with no arguments binds to the constructing thread's looper; every
        // typing step is posted to it.
        typingHandler = new Handler();
        typeRunnable = new TypeRunnable();
    }

    public void toDefState() {
        itemView.setTranslationX(0);
        setIsUserOnline(false);

        removeTyping();
    }

    private void removeTyping() {
        // Counters are reset and pending posts removed before the text is restored, so no queued
        // step can overwrite savedText afterwards.
        typeRunnable.toDefState();
        typingHandler.removeCallbacks(typeRunnable);
        tvDescription.setText(savedText);
    }

    public void animateTyping() {
        // Restarting clears any animation in progress, so each typing event begins a fresh
        // ten-step cycle.
        removeTyping();
        typingHandler.post(typeRunnable);
    }

    private class TypeRunnable implements Runnable {

        int amount = 0;
        int tries = 0;
        private static final int MAX_AMOUNT = 10;

        public void toDefState() {
            amount = 0;
            tries = 0;
        }

        @Override
        public void run() {
            // Trace: runs 1, 2 and 3 show one, two and three dots, then tries wraps to 0 and run 4
            // shows one dot again. amount reaches 10 on the tenth run, nine 300 ms delays after
            // the first post, and the saved description comes back.
            amount++;
            tries++;
            String points = "";
            for (int i = 0; i < tries; ++i) {
                points += ".";
            }
            tvDescription.setText("Is typing " + points);
            if (tries == 3) {
                tries = 0;
            }

            if (amount < MAX_AMOUNT) {
                typingHandler.postDelayed(typeRunnable, 300);
            } else {
                removeTyping();
            }
        }
    }

    public void setDescr(String descr) {
        tvDescription.setText(descr);
        savedText = descr;
    }

    public void setIsUserOnline(boolean isOnline) {
        if (isOnline) {
            ivOnlineIndicator.setVisibility(View.VISIBLE);
        } else {
            ivOnlineIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Read rows rest on whiteHack and turn chatBg while selected; unread rows rest on chatBg and
     * turn chatBgClick while selected.
     */
    public void setIsReadMessage(boolean isRead) {
        Map<Integer, Integer> map = new HashMap<>();
        if (isRead) {
            map.put(android.R.attr.state_selected, ColorManager.chatBg);
            llContent.setBackgroundStateDrawable(true, ColorManager.whiteHack, map);
        } else {
            map.put(android.R.attr.state_selected, ColorManager.chatBgClick);
            llContent.setBackgroundStateDrawable(true, ColorManager.chatBg, map);
        }
    }

    public interface OnItemListener {
        void remove(int pos);

        void itemClicked(int pos);
    }
}
