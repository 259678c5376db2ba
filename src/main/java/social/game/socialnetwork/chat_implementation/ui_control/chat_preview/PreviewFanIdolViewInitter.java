/*
 * Lays out the avatar picture at the top of the preview. It picks a background image for the
 * number of fans and scales it to the screen width minus getPixel(50), keeping its aspect ratio.
 * It then places round avatar views for the fans and the idol over it in rlFansContainer. Every
 * position and size is written in the background image's own pixels and multiplied by scaleFactor,
 * which init computes before it calls the placing methods.
 */
package social.game.socialnetwork.chat_implementation.ui_control.chat_preview;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.User;

public class PreviewFanIdolViewInitter {

  /**
   * Avatar diameters in background-image pixels, scaled by scaleFactor when each view is created.
   */
  private static final int FAN_SIZE = 84;
  private static final int IDOL_SIZE = 174;
  private View dialogView;
  private RelativeLayout rlFansContainer;
  /**
   * Ratio of displayed image width to the drawable's intrinsic width, set in init and read by
   * every view created afterwards.
   */
  private float scaleFactor;

  public PreviewFanIdolViewInitter(View dialogView) {
    this.dialogView = dialogView;
  }

  public void init() {
    ImageView fanIdolBackground = (ImageView) dialogView.findViewById(R.id.fanIdolImage);
    rlFansContainer = (RelativeLayout) dialogView.findViewById(R.id.rlFansContainer);

    List<User> userFanList = CtrlReg.get().chatGameController.getUsers();
    User idolUser = CtrlReg.get().chatGameController.getIdol();
    // Removes the idol so the list holds only fans; the remaining size chooses the background and
    // the slot layout.
    userFanList.remove(idolUser);

    // Starts at 3 for the default branch: any fan count other than 4, 5 or 6, including fewer than
    // 3 or more than 6, uses the three-fan image and positions.
    int fanCountImageUsed = 3;
    Drawable drawable;

    switch (userFanList.size()) {
      case 4: {
        fanCountImageUsed = 4;
        drawable = dialogView.getContext().getResources().getDrawable(R.drawable.game4);
        break;
      }
      case 5: {
        fanCountImageUsed = 5;
        drawable = dialogView.getContext().getResources().getDrawable(R.drawable.game5);
        break;
      }
      case 6: {
        fanCountImageUsed = 6;
        drawable = dialogView.getContext().getResources().getDrawable(R.drawable.game6);
        break;
      }
      default: {
        drawable = dialogView.getContext().getResources().getDrawable(R.drawable.game3);
      }
    }

    int imageW = UIHelper.getW() - UIHelper.getPixel(50);
    // Keeps the drawable's aspect ratio: for an intrinsic 600 by 400 image and an imageW of 900,
    // imageH is 400 / 600 * 900 = 600.
    int imageH = (int) (drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth() * imageW);

    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fanIdolBackground.getLayoutParams();
    params.width = imageW;
    params.height = imageH;

    fanIdolBackground.setImageDrawable(drawable);

    // Maps image pixels to screen pixels; with the same numbers, scaleFactor is 900 / 600 = 1.5.
    scaleFactor = (float) imageW / drawable.getIntrinsicWidth();

    setFanImageViews(userFanList, fanCountImageUsed);
    setIdolImageViews(idolUser);
  }

  // Positions are given in the background image's own pixel coordinates
  private void setFanImageViews(List<User> userFanList, int fanCountImageUsed) {
    // counter is the fan's index in the list, and each index and layout pair picks one slot. Pairs
    // with no case, such as a fourth fan on the three-fan image or any seventh fan, create no
    // view.
    int counter = 0;
    for (User fan : userFanList) {
      // The first fan always goes at (28, 16), and the last slot of every layout is (434, 16).
      switch (counter) {
        case 0: {
          createView(fan, 28, 16);
        }
        break;
        case 1: {
          switch (fanCountImageUsed) {
            case 3:
              createView(fan, 231, 272);
              break;
            case 4:
              createView(fan, 93, 223);
              break;
            case 5:
              createView(fan, 53, 193);
              break;
            case 6:
              createView(fan, 33, 153);
              break;
          }
        }
        break;
        case 2: {
          switch (fanCountImageUsed) {
            case 3:
              createView(fan, 434, 16);
              break;
            case 4:
              createView(fan, 369, 223);
              break;
            case 5:
              createView(fan, 231, 272);
              break;
            case 6:
              createView(fan, 138, 252);
              break;
          }
        }
        break;
        case 3: {
          switch (fanCountImageUsed) {
            case 4:
              createView(fan, 434, 16);
              break;
            case 5:
              createView(fan, 409, 193);
              break;
            case 6:
              createView(fan, 324, 252);
              break;
          }
        }
        break;
        case 4: {
          switch (fanCountImageUsed) {
            case 5:
              createView(fan, 434, 16);
              break;
            case 6:
              createView(fan, 429, 153);
              break;
          }
        }
        break;
        case 5: {
          switch (fanCountImageUsed) {
            case 6:
              createView(fan, 434, 16);
              break;
          }
        }
        break;
      }
      counter++;
    }
  }

  /**
   * Scales both size and margins: with scaleFactor 1.5, a fan at (231, 272) gets a 126-pixel
   * square at left (int) (346.5 + 1) = 347 and top (int) (408 + 1) = 409.
   */
  private void createView(User fan, int leftMargin, int topMargin) {
    CircleImageView ivFan = new CircleImageView(dialogView.getContext());
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        (int) (FAN_SIZE * scaleFactor),
        (int) (FAN_SIZE * scaleFactor)
    );
    params.leftMargin = (int) (leftMargin * scaleFactor + 1);
    params.topMargin = (int) (topMargin * scaleFactor + 1);
    ivFan.setLayoutParams(params);

    AvatarLoader.display(ivFan, fan);
    rlFansContainer.addView(ivFan);
  }

  /**
   * Places the idol at image position (187, 21) with IDOL_SIZE. Unlike the fan margins, these are
   * truncated without the added 1, so at scaleFactor 1.5 the left margin is 280 and the top margin
   * is 31.
   */
  private void setIdolImageViews(User idol) {
    CircleImageView ivIdol = new CircleImageView(dialogView.getContext());
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        (int) (IDOL_SIZE * scaleFactor),
        (int) (IDOL_SIZE * scaleFactor)
    );
    params.leftMargin = (int) (187 * scaleFactor);
    params.topMargin = (int) (21 * scaleFactor);
    ivIdol.setLayoutParams(params);

    AvatarLoader.display(ivIdol, idol);
    rlFansContainer.addView(ivIdol);
  }

}
