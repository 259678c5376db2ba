/*
 * Base RecyclerView adapter for search result rows, whose holders highlight the part of each row's
 * text that matches the query typed in the shared search EditText. Each holder's touch listener
 * turns the highlight on after a short press delay or a hold-and-move. It turns the highlight off
 * on cancel or on a release outside the row, and a release inside the row reports the row through
 * the abstract onItemClicked. setTextAndSelection rebuilds the row text as HTML each time it runs,
 * reading the query from etSearch at that moment rather than keeping a copy.
 */
package social.game.socialnetwork.search.adapter;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;

public abstract class SearchItemsAdapter extends RecyclerView.Adapter<SearchItemsAdapter.ViewHolder> {
    /**
     * Read on every highlight change; its current text is the query whose match is shown in bold.
     */
    private EditText etSearch;

    public SearchItemsAdapter(EditText etSearch) {
        this.etSearch = etSearch;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private Handler selectionHandler = new Handler();
        /**
         * Whether the row is currently highlighted; lets ACTION_UP and ACTION_MOVE skip rebuilding
         * text that is already highlighted.
         */
        private boolean selecetd;
        /**
         * Posted on ACTION_DOWN with a 100 ms delay so a held press shows the highlight; removed
         * on release or cancel so it cannot fire after the gesture ends.
         */
        private Runnable selectionRunnable = new Runnable() {
            @Override
            public void run() {
                setTextAndSelection(true);
            }
        };
        private String endColor = "</font>";

        private String tegB = "<b>";

        private String tegBEnd = "</b>";

        public TextView tvText;

        public ViewHolder(View v) {
            super(v);
            tvText = (TextView) v.findViewById(R.id.tvText);
            tvText.setOnTouchListener(new View.OnTouchListener() {

                private long startTime;
                private static final long MIN_TIME = 100;


                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    float x = event.getX();
                    float y = event.getY();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP: {
                            // Event coordinates are relative to tvText, so this checks that the
                            // finger was lifted inside the row's bounds.
                            if (0 <= x && x <= tvText.getWidth() && 0 <= y && y <= tvText.getHeight()) {
                                if(!selecetd) {
                                    setTextAndSelection(true);
                                }
                                // Runs after any needed highlight and passes the row's plain text;
                                // the row stays highlighted afterwards.
                                onItemClicked(getAdapterPosition(), tvText.getText().toString());
                            } else {
                                setTextAndSelection(false);
                            }
                            selectionHandler.removeCallbacks(selectionRunnable);
                            return false;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            if (0 <= x && x <= tvText.getWidth() && 0 <= y && y <= tvText.getHeight()) {
                                // A move counts as a press only once more than MIN_TIME ms have
                                // passed since ACTION_DOWN, which matches the delay on
                                // selectionRunnable.
                                if((System.currentTimeMillis() - startTime) > MIN_TIME && !selecetd) {
                                    setTextAndSelection(true);
                                }
                            } else {
                                return false;
                            }
                            return true;
                        }
                        case MotionEvent.ACTION_DOWN: {
                            startTime = System.currentTimeMillis();
                            selectionHandler.postDelayed(selectionRunnable, 100);
                            // Returning true claims the gesture, so the later MOVE, UP and CANCEL
                            // events reach this listener.
                            return true;
                        }
                        case MotionEvent.ACTION_CANCEL: {
                            selectionHandler.removeCallbacks(selectionRunnable);
                            setTextAndSelection(false);
                            return false;
                        }
                        default:
                            return false;
                    }
                }
            });
        }

        /**
         * The background always changes, but the text is rebuilt only when the query is non-empty.
         * Matching is case-insensitive on the first occurrence: the query "ann" on "Joanna" gives
         * pos 2, so "Jo", a bold "ann" and "a" each get their own font tag. If the query is not
         * found, indexOf returns -1 and substring throws, so the method returns with the old text
         * and the new background.
         */
        public void setTextAndSelection(boolean selecetd) {
            this.selecetd = selecetd;
            // toString yields the plain characters, so tags from an earlier call are not nested
            // into the new HTML.
            String str = tvText.getText().toString();
            int color ;
            int colorUsual;
            if(selecetd) {
                color = ColorManager.whiteHack;
                colorUsual = ColorManager.helpText;
                tvText.setBackgroundColor(ColorManager.rose);
            } else {
                color = ColorManager.violet;
                colorUsual = ColorManager.headerTitle;
                tvText.setBackgroundColor(ColorManager.chatBg);
            }
            if (etSearch.getText().toString().length() != 0) {
                String strLowCase = str.toLowerCase();
                int pos = strLowCase.indexOf(etSearch.getText().toString().toLowerCase());
                try {
                    String selectable = str.substring(pos, pos + etSearch.getText().toString().length());
                    String firstPart = str.substring(0, pos);
                    String lastPart = str.substring(pos + etSearch.getText().toString().length(), str.length());
                    // Each piece is HTML-escaped before the tags are added, so characters such as
                    // < in a name stay literal.
                    str = startColor(colorUsual) + TextUtils.htmlEncode(firstPart) + endColor + startColor(color) + tegB + TextUtils.htmlEncode(selectable) + tegBEnd + endColor
                            + startColor(colorUsual) + TextUtils.htmlEncode(lastPart) + endColor;
                } catch (StringIndexOutOfBoundsException E) {
                    return;
                }
                tvText.setText(Html.fromHtml(str), TextView.BufferType.SPANNABLE);
            }
        }

        private String startColor(int color) {
            // The int color is written in decimal form inside the attribute.
            return "<font color='" + color + "'>";
        }

    }
    public abstract void onItemClicked(int index, String name);
}
