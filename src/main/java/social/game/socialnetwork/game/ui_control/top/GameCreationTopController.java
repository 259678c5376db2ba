/*
 * Full top bar with fan avatars, a filter button and a switch that opens a tooltip for choosing
 * the BIG or SMALL bottom layout. The tooltip view is built once in the constructor, added to
 * toolTipLayout and wrapped in a ToolTipControl. The chosen layout is held in bottomLayoutType,
 * and the callback is told only when the choice actually changes. onBackPressed lets the host
 * close an open tooltip before handling back itself.
 */
package social.game.socialnetwork.game.ui_control.top;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.game.GameCreatingActivity;
import social.game.socialnetwork.game.ui_control.ToolTipControl;

public class GameCreationTopController extends BaseGameCreationTopController
{
    private View viewSwitcher, ivFilterButton;
    private ToolTipControl toolTipControl;
    /**
     * Starts from the constructor argument and is updated by the tooltip's two options.
     */
    private GameCreatingActivity.BottomLayoutType bottomLayoutType;


    public GameCreationTopController(ViewGroup parent, OnTopControllerCallback callback, RelativeLayout toolTipLayout, GameCreatingActivity.BottomLayoutType bottomLayoutType)
    {
        super(parent, callback);
        this.bottomLayoutType = bottomLayoutType;
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_game_top, parent, true);
        avatarContainer = (ViewGroup) v.findViewById(R.id.avatarContainer);
        viewSwitcher = v.findViewById(R.id.viewSwitcher);
        viewSwitcher.setVisibility(View.VISIBLE);

        ivFilterButton = v.findViewById(R.id.ivFilterButton);

        ViewGroup llFans = (ViewGroup) v.findViewById(R.id.llFans);

        ivFilterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                callback.onFilterClicked();
            }
        });

        viewSwitcher.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // toolTipControl is assigned at the end of initTipView, which the constructor
                // calls, so it is set before any click can arrive.
                toolTipControl.open();
            }
        });

        // The fans strip is as tall as the status bar plus the action bar.
        llFans.getLayoutParams().height = UIHelper.getStatusBarHeight(parent.getContext()) + UIHelper.getActionBarHeight();
        llFans.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                callback.onFansClicked();

            }
        });

        initTipView(toolTipLayout);
    }


    private void initTipView(RelativeLayout toolTipLayout)
    {
        // parent is used only for layout params. The view is not attached, because it is added to
        // toolTipLayout below.
        View dialogView = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_search_layout_type_dlg, parent, false);
        final View bigLayout = dialogView.findViewById(R.id.bigLayout);
        final View smallLayout = dialogView.findViewById(R.id.smallLayout);

        // The initial highlight follows the passed type, and any value other than SMALL highlights
        // the big option.
        if (bottomLayoutType == GameCreatingActivity.BottomLayoutType.SMALL)
        {
            smallLayout.setSelected(true);
        }
        else
        {
            bigLayout.setSelected(true);
        }


        bigLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                smallLayout.setSelected(false);
                bigLayout.setSelected(true);
                // Tapping the option that is already selected only closes the tooltip. For
                // example, from SMALL, tapping big switches to BIG and calls back; tapping big
                // again just closes.
                if (bottomLayoutType == GameCreatingActivity.BottomLayoutType.SMALL)
                {
                    bottomLayoutType = GameCreatingActivity.BottomLayoutType.BIG;
                    callback.onViewChangeEvent(bottomLayoutType);
                }

                toolTipControl.close();

            }
        });

        smallLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                bigLayout.setSelected(false);
                smallLayout.setSelected(true);
                if (bottomLayoutType == GameCreatingActivity.BottomLayoutType.BIG)
                {
                    bottomLayoutType = GameCreatingActivity.BottomLayoutType.SMALL;
                    callback.onViewChangeEvent(bottomLayoutType);
                }


                toolTipControl.close();
            }
        });
        toolTipLayout.addView(dialogView);
        toolTipControl = new ToolTipControl(toolTipLayout, dialogView);
    }



    /**
     * Intentionally does nothing in this variant.
     */
    public void onChangeUsersSize(int size)
    {
    }

    /**
     * Returns true when the back press was used to close the tooltip. The null check covers a
     * press before toolTipControl exists.
     */
    public boolean onBackPressed()
    {
        if (toolTipControl!=null && toolTipControl.isOpened())
        {
            toolTipControl.close();
            return true;
        }
        return false;
    }
}
