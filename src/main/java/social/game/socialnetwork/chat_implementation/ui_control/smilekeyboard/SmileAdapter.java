/*
 * Feeds one group of emoji records into a RecyclerView grid. Each cell is a square emoji TextView
 * sized from the SmileKeyboardControl constants, and a tap passes the cell's current text to the
 * OnSmileListener.
 */
package social.game.socialnetwork.chat_implementation.ui_control.smilekeyboard;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.FontSetter;
import social.game.socialnetwork.model.settings.SmileRecord;
import social.game.socialnetwork.views.appviews.AppEmojiconTextView;

public class SmileAdapter extends RecyclerView.Adapter<SmileAdapter.ViewHolder> {

    /**
     * The list is held by reference. Item count and binding follow whatever it contains when they
     * are called.
     */
    private List<SmileRecord> smile;
    private SmileKeyboardControl.OnSmileListener smileListener;

    public SmileAdapter(List<SmileRecord> smileMap, SmileKeyboardControl.OnSmileListener smileListener) {
        smile = smileMap;
        this.smileListener = smileListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final AppEmojiconTextView tv = new AppEmojiconTextView(parent.getContext());
        tv.setEmojiconSize(SmileKeyboardControl.EMOJI_SIZE);
        FontSetter.setHelveticaNeueLightFont(tv);
        tv.setTextColor(Color.BLACK);
        // Square cell whose side is ELEMENT_WIDTH + 2 × ELEMENT_PADDING = 25 + 14 = 39 units, the
        // same width getColumnCount divides the screen by.
        tv.setLayoutParams(new ViewGroup.LayoutParams(UIHelper.getPixel(SmileKeyboardControl.ELEMENT_WIDTH +
                SmileKeyboardControl.ELEMENT_PADDING * 2), UIHelper.getPixel(SmileKeyboardControl.ELEMENT_WIDTH +
                SmileKeyboardControl.ELEMENT_PADDING * 2)));
        tv.setPadding(UIHelper.getPixel(SmileKeyboardControl.ELEMENT_PADDING)
                , UIHelper.getPixel(SmileKeyboardControl.ELEMENT_PADDING)
                , UIHelper.getPixel(SmileKeyboardControl.ELEMENT_PADDING)
                , UIHelper.getPixel(SmileKeyboardControl.ELEMENT_PADDING));
        // Reads the text at click time, so a recycled cell reports the emoji it is currently bound
        // to and no position needs capturing.
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smileListener.addSmile(tv.getText().toString());
            }
        });
        return new ViewHolder(tv);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tvSmile.setText(smile.get(position).smile);
    }

    @Override
    public int getItemCount() {
        return smile.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvSmile;
        public ViewHolder(TextView v) {
            super(v);
            tvSmile = v;

        }
    }
}
