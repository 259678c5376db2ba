/*
 * Shows and hides a dialog view inside a full-size parent overlay by fading the parent's alpha
 * over 300 ms, and closes it when the overlay around the dialog is tapped. Two flags hold the
 * state. isOpened changes only when a fade finishes. animInProgress blocks both open and close
 * while a fade runs, so a call made during a fade is dropped, not queued. The optional listener is
 * told when each fade starts, before the view has finished appearing or disappearing.
 */
package social.game.socialnetwork.game.ui_control;

import android.animation.Animator;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import social.game.socialnetwork.custom.animatedviews.util.PureAnimationListener;

public class ToolTipControl {
    private ViewGroup parent;
    private View dialog;
    /**
     * True only from the end of an open fade until the end of the next close fade.
     */
    private boolean isOpened = false;

    private OnOpenCloseListener listener;

    /**
     * Set when a fade starts and cleared in its end callback; open() and close() do nothing while
     * it is set.
     */
    private boolean animInProgress = false;

    public ToolTipControl(ViewGroup parent, View dialog, boolean darken) {
        this.parent = parent;
        this.dialog = dialog;
        init(darken);
    }

    public ToolTipControl(ViewGroup parent, View dialog) {
        this(parent, dialog,true);
    }

    public View getDialogView() {
        return dialog;
    }

    private void init(boolean darken) {
        // The overlay starts hidden and fully transparent, so the first open() fades in from alpha
        // 0.
        parent.setVisibility(View.GONE);
        if (darken)
            parent.setBackgroundColor(Color.parseColor("#80000000"));
        // Alpha stays 0 while hidden, which is the value the open fade starts from each time.
        parent.setAlpha(0);
        // consume clicks on the dialog so they don't reach the parent and close it
        dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // A tap anywhere on the overlay outside the dialog closes the tooltip.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

    }

    public void open() {
        if (!isOpened && !animInProgress) {
            parent.clearAnimation();
            // The view has to be visible before the alpha animation starts, or the fade would not
            // be seen.
            parent.setVisibility(View.VISIBLE);
            animInProgress = true;
            if (listener != null) {
                listener.onOpen();
            }
            parent.animate().alpha(1).setDuration(300L).
                    setListener(new PureAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The state flips only when the fade ends, so isOpened() reports false
                            // for the whole 300 ms fade-in.
                            isOpened = true;
                            animInProgress = false;

                        }
                    }).start();
        }
    }

    public void close() {
        if (isOpened && !animInProgress) {
            parent.clearAnimation();
            animInProgress = true;
            if (listener != null) {
                listener.onClose();
            }
            parent.animate().alpha(0).setDuration(300L).
                    setListener(new PureAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The overlay goes to GONE only after it has faded out, so it stops
                            // catching taps once it is invisible.
                            parent.setVisibility(View.GONE);
                            isOpened = false;
                            animInProgress = false;

                        }
                    })
                    .start();
        }
    }


    public boolean isOpened() {
        return isOpened;
    }


    public void setOnOpenCloseListener(OnOpenCloseListener onOpenCloseListener) {
        listener = onOpenCloseListener;
    }


    public interface OnOpenCloseListener {
        void onOpen();
        void onClose();
    }


}
