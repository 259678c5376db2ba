/*
 * Base for game screens: it builds the shared action bar, sends its two icon taps to hooks that
 * subclasses must implement, and sets a default title. onCreate calls inflateVies before
 * afterViews, so the subclass layout is in place before the views are looked up.
 */
package social.game.socialnetwork.game.base;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import social.game.socialnetwork.BaseTabActivity;
import social.game.socialnetwork.R;

public abstract class BaseGameActionBarActivity extends BaseTabActivity {
    private TextView tvABTitle;
    private ImageView ivSettings, ivQuestion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before afterViews, because afterViews finds the action bar views in the
        // layout inflated here and calls methods on them.
        inflateVies();
        afterViews();
    }

    @Override
    protected void afterViews() {
        super.afterViews();
        tvABTitle = (TextView) findViewById(R.id.tvABTitle);
        ivSettings = (ImageView) findViewById(R.id.ivSettings);
        ivQuestion = (ImageView) findViewById(R.id.ivQuestion);

        ivSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSettingsPressed();
            }
        });
        ivQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onQuestionPressed();
            }
        });

        // This default can be replaced by calling setABTitle once afterViews has run.
        setABTitle(getResources().getString(R.string.game));
    }

    public void setABTitle(String title){
        // tvABTitle is null until afterViews has run, so a call made before that throws a
        // NullPointerException.
        tvABTitle.setText(title);
    }

    public TextView getABTitle(){
        return tvABTitle;
    }

    protected abstract void onQuestionPressed();
    protected abstract void onSettingsPressed();
}
