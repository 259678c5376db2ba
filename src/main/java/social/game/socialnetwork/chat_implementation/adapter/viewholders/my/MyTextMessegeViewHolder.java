/*
 * Row for the user's own text message, with a rounded, solid violet message bubble.
 */
package social.game.socialnetwork.chat_implementation.adapter.viewholders.my;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.util.Setter;

public class MyTextMessegeViewHolder extends MyUserViewHolder{

    public TextView tvMessege;
    /**
     * Built from the red, green and blue of ColorManager.violet with alpha forced to 255, so the
     * bubble stays opaque even if violet carries transparency. It is computed once for the class.
     */
    private static final int backgroundColor = Color.argb(255, Color.red(ColorManager.violet),Color.green(ColorManager.violet),Color.blue(ColorManager.violet));

    public MyTextMessegeViewHolder(View v) {
        super(v);
        tvMessege = (TextView) v.findViewById(R.id.tvMessege);

        // Each holder gets its own drawable with an 8-unit corner radius.
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(backgroundColor);
        backgroundDrawable.setCornerRadius(UIHelper.getPixel(8));
        Setter.setBackground(messegeContainer, backgroundDrawable);
    }
}
