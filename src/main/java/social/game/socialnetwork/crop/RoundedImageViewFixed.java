/*
 * Extends the rounded image view so that whatever image is set, as a drawable or as a bitmap, is
 * also kept as a plain bitmap that callers can read back through getOrigBitmap. The two overridden
 * setters store that bitmap before passing the image on to the parent view.
 */
package social.game.socialnetwork.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.makeramen.roundedimageview.RoundedImageView;

import social.game.socialnetwork.App.helpers.BitmapHelper;

public class RoundedImageViewFixed extends RoundedImageView {

    private Bitmap origBitmap;

    public RoundedImageViewFixed(Context context) {
        super(context);
    }

    public RoundedImageViewFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageViewFixed(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // BitmapHelper turns the drawable into a bitmap, so both setters leave the same kind of
        // value in origBitmap.
        origBitmap = BitmapHelper.drawableToBitmap(drawable);
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        origBitmap = bm;
        super.setImageBitmap(bm);
    }

    public Bitmap getOrigBitmap() {
        return origBitmap;
    }
}
