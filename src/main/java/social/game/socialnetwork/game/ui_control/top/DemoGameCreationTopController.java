/*
 * Demo variant of the top bar. It shows instructional text until the first fan avatar is added,
 * then switches to the fans section. The fans section is sized to the parent's height, which is
 * saved in private SharedPreferences so later instances can apply it at once without waiting for
 * layout.
 */
package social.game.socialnetwork.game.ui_control.top;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.User;

public class DemoGameCreationTopController extends BaseGameCreationTopController
{
    private ViewGroup youAreLiked;
    private View tvChooseWhoYouLike;
    private View tvInterestingGame;
    /**
     * These are the preferences file name and the key used for the saved height.
     */
    private static String DEMO_SETTINGS = "DEMO_SETTINGS";
    private static String HEIGHT = "HEIGHT";

    public DemoGameCreationTopController(ViewGroup parent, OnTopControllerCallback callback)
    {
        super(parent, callback);
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_game_top_demo, parent, true);
        youAreLiked = (ViewGroup) v.findViewById(R.id.youAreLiked);
        avatarContainer = (ViewGroup) v.findViewById(R.id.avatarContainer);
        tvChooseWhoYouLike = v.findViewById(R.id.tvChooseWhoYouLike);
        tvInterestingGame = v.findViewById(R.id.tvInterestingGame);
        youAreLiked.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                callback.onFansClicked();
            }
        });


        final int h = getHeight();

        // A value of 0 is the default when nothing has been saved yet. In that case the first
        // layout change of parent supplies the height, and the listener removes itself so it runs
        // only once.
        if(h == 0){
            parent.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    youAreLiked.getLayoutParams().height = parent.getHeight();
                    saveHeight(parent.getHeight());
                    parent.removeOnLayoutChangeListener(this);
                }
            });
        }else {
            // A saved height is applied directly, with no layout listener.
            youAreLiked.getLayoutParams().height = h;
        }
    }


    private void showFansSection(){
        youAreLiked.setVisibility(View.VISIBLE);
        tvChooseWhoYouLike.setVisibility(View.GONE);
        tvInterestingGame.setVisibility(View.GONE);
    }

    @Override
    public View addFanView(User user)
    {
        // Every addFanView call switches to the fans section, including the rebuilds in
        // reorderAll. Repeating the switch has no further effect.
        showFansSection();
        return super.addFanView(user);
    }

    public void saveHeight(int h)
    {
        SharedPreferences settings = App.getContext().getSharedPreferences(DEMO_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(HEIGHT, h);
        editor.apply();
    }

    /**
     * Returns 0 when no height has been saved.
     */
    public int getHeight()
    {
        SharedPreferences settings = App.getContext().getSharedPreferences(DEMO_SETTINGS, Context.MODE_PRIVATE);
        return settings.getInt(HEIGHT, 0);
    }


}
