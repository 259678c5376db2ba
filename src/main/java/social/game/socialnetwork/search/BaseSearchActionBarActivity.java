/*
 * Base activity for search screens whose toolbar has a title, a search icon and a filter button.
 * onCreate inflates the views and then runs afterViews, which looks up the toolbar views. It
 * routes the filter button to onFilterPressed and both the search icon and the title to
 * onSearchPressed, which subclasses implement.
 */
package social.game.socialnetwork.search;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import social.game.socialnetwork.BaseTabActivity;
import social.game.socialnetwork.R;

/**
 * Abstract Activity with a search image and a filter button on the toolbar; clicking the title also triggers search.
 * Used as parent for Activity with search form.
 */
public abstract class BaseSearchActionBarActivity extends BaseTabActivity {

    private TextView tvABTitle;
    private View ivFilterButton;
    private ImageView ivSearch;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views are inflated before afterViews, which finds them by id.
        inflateVies();
        afterViews();
    }

    @Override
    protected void afterViews() {
        // The parent setup runs before the toolbar views are looked up.
        super.afterViews();

        tvABTitle = (TextView) findViewById(R.id.tvABTitle);
        ivFilterButton = findViewById(R.id.ivFilterButton);
        ivSearch = (ImageView) findViewById(R.id.ivSearch);

        ivFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFilterPressed();
            }
        });

        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchPressed();
            }
        });

        // Tapping the title starts a search in the same way as the icon.
        tvABTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchPressed();
            }
        });
    }

    protected abstract void onSearchPressed();

    protected abstract void onFilterPressed();

    /**
     * tvABTitle is set only in afterViews, so this works only after onCreate has run.
     */
    public void setABTitle(String str) {
        tvABTitle.setText(str);
    }

    public TextView getABTitle() {
        return tvABTitle;
    }
}
