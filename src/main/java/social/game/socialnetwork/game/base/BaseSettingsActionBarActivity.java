/*
 * Base for settings-style screens: it provides an action bar with a title, an optional description
 * line and a close icon that acts as back. onCreate lets the subclass inflate its layout first and
 * then binds the shared views. showDescription switches the title between filling the bar and
 * sitting at the top above the visible description. If the layout has a no-internet block, its
 * try-again button gets a tinted background.
 */
package social.game.socialnetwork.game.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.util.ColorFilterStateDrawable;
import social.game.socialnetwork.util.Setter;

public abstract class BaseSettingsActionBarActivity extends BaseActivity {
    private TextView tvABTitle, tvDescription;
    private RelativeLayout abLayout;
    private ImageView ivClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateVies();
        afterViews();
    }

    /**
     * The same LayoutParams object is changed and set back on the view, so each call undoes the
     * other's rule and margin.
     */
    public void showDescription(boolean show){
        if (show){
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) tvABTitle.getLayoutParams();
            lParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            // -1 is RelativeLayout.TRUE, so the title is pinned to the top of the bar, with a
            // 6-unit margin, to leave room for the description below it.
            lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
            lParams.topMargin = UIHelper.getPixel(6);
            tvABTitle.setLayoutParams(lParams);

            tvDescription.setVisibility(View.VISIBLE);
        }else{
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) tvABTitle.getLayoutParams();
            lParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            // A value of 0 removes the ALIGN_PARENT_TOP rule, so the full-height title is centred
            // by its layout again.
            lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            lParams.topMargin = UIHelper.getPixel(0);
            tvABTitle.setLayoutParams(lParams);

            tvDescription.setVisibility(View.GONE);
        }
    }

    /**
     * Subclasses must set a content view that contains abContainer, tvABTitle, tvDescription and
     * ivClose, because afterViews calls methods on the title and close views without null checks.
     */
    protected abstract void inflateVies();

    private void afterViews() {
        abLayout = (RelativeLayout) findViewById(R.id.abContainer);
        tvABTitle = (TextView) findViewById(R.id.tvABTitle);
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        ivClose = (ImageView) findViewById(R.id.ivClose);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // This default title is set for every subclass and can be replaced with setABTitle.
        setABTitle(getResources().getString(R.string.question_list));

        ViewGroup noInternetConnectionContainer = (ViewGroup) findViewById(R.id.noInternetConnectionContainer);
        // Only some layouts include the no-internet block, so the tinting is skipped when it is
        // absent.
        if (noInternetConnectionContainer != null){
            TextView tvTryAgain = (TextView) findViewById(R.id.tvTryAgain);
            // The try-again button's current background is wrapped in a ColorFilterStateDrawable
            // that uses ColorManager.rose.
            ColorFilterStateDrawable cDrawable = new ColorFilterStateDrawable(tvTryAgain.getBackground(), ColorManager.rose, null);
            Setter.setBackground(tvTryAgain, cDrawable);
        }
    }

    public void setABTitle(String title){
        tvABTitle.setText(title);
    }

    public View getABLayout(){
        return abLayout;
    }

    public TextView getABTitle(){
        return tvABTitle;
    }

    public TextView getABDescr(){
        return tvDescription;
    }
}
