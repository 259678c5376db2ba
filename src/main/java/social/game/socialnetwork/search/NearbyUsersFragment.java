/*
 * Nearby-users tab page. newInstance stores the content height in the fragment arguments, and
 * getUsers pages through nearby users with the chat controller.
 */
package social.game.socialnetwork.search;

import android.os.Bundle;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.chat_personal.control.BaseChatController;

public class NearbyUsersFragment extends BasePopularOrNearUserFragment
{
	public static BasePopularOrNearUserFragment newInstance(int contentHeight)
	{
		final BasePopularOrNearUserFragment fragment = new NearbyUsersFragment();

		final Bundle bndl = new Bundle();

		bndl.putInt("contentHeight", contentHeight);
		fragment.setArguments(bndl);
		return fragment;
	}

	@Override
	protected int getUsers(int offset, int maxElem, BaseChatController.OnUserReceive userReceiveListener)
	{
		// Passes offset and page size straight through and returns the controller's int result.
		return CtrlReg.get().chatController.getNearbyUsers(offset, maxElem, userReceiveListener);
	}
}
