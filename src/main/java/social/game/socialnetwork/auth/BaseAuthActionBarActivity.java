/*
 * Base for the auth screens that share a custom action bar. onCreate asks the subclass to set its
 * layout through inflateVies, then finds the bar's container, title and back icon, wires the back
 * icon to onBackPressed and sets the registration title. Subclasses can replace the title with
 * setABTitle once super.onCreate has returned.
 */
package social.game.socialnetwork.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.views.appviews.AppImageView;

public abstract class BaseAuthActionBarActivity extends BaseActivity {


    private RelativeLayout abLayout;
    private TextView tvABTitle;
    private AppImageView ivBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before afterViews, because the bar views are looked up in the layout the
        // subclass sets here, so that layout has to contain abContainer, tvABTitle and ivBack.
        inflateVies();
        afterViews();

    }

    protected abstract void inflateVies();

    private void afterViews() {
        abLayout = (RelativeLayout) findViewById(R.id.abContainer);
        tvABTitle = (TextView) findViewById(R.id.tvABTitle);
        ivBack = (AppImageView) findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setABTitle(getResources().getString(R.string.registration));
    }

    public void setABTitle(String title) {
        tvABTitle.setText(title);
    }

    public TextView getABTitle() {
        return tvABTitle;
    }

    public AppImageView getBackIcon() {
        return ivBack;
    }
}
