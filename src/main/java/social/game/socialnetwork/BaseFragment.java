package social.game.socialnetwork;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Build;
import android.view.Window;

public class BaseFragment extends Fragment {

    private Dialog progressDialog;

    public BaseFragment() {

    }

    /**
     * Builds an untitled, non-cancelable dialog with a transparent background, unless one is
     * already showing, so hideProgress always holds the dialog that is on screen.
     */
    public void showProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = new Dialog(getActivity());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressDialog.show();
    }

    /**
     * Dismisses the progress dialog unless the host activity is already going away.
     */
    public void hideProgress() {
        if(progressDialog != null && progressDialog.isShowing()) {
            // Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices
            // check isFinishing instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!getActivity().isDestroyed()) {
                    progressDialog.dismiss();
                }
            } else {
                if (!getActivity().isFinishing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }
}
