/*
 * Lets the viewer report a player by picking one reason from a fixed list and pressing send. The
 * user is loaded by the id passed under SELECTED_USER. The adapter keeps the chosen reason as a
 * flag on its models, and onSendComplain reads it back and sends it with the user id through the
 * profile controller. A progress indicator tied to the returned task id shows until the request
 * either completes, which closes the screen, or fails, which shows a connection error and leaves
 * the screen open for another try.
 */
package social.game.socialnetwork.chat_game;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import social.game.socialnetwork.util.loggers.Informer;
import social.game.socialnetwork.views.appviews.AppImageView;

public class ComplainActivity extends BaseActivity  {

  public static final String SELECTED_USER = "SELECTED_USER";

  private ImageView ivBack;

  private ComplainsAdapter complainsAdapter;

  private RecyclerView rvComplains;

  private TextView tvSendComplain;

  private User user;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_complain);
    // Only the id travels in the intent; the user is looked up here, and only its userId is used
    // later.
    user = User.selectById(getIntent().getStringExtra(SELECTED_USER));
    init();
  }

  private void init() {

    ivBack = (ImageView) findViewById(R.id.ivBack);
    ivBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    tvSendComplain = (TextView) findViewById(R.id.tvSendComplain);
    tvSendComplain.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onSendComplain();
      }
    });

    rvComplains = (RecyclerView) findViewById(R.id.rvComplains);
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
    complainsAdapter = new ComplainsAdapter(this);
    rvComplains.setLayoutManager(mLayoutManager);
    rvComplains.setAdapter(complainsAdapter);
    rvComplains.setHasFixedSize(true);
  }

  /**
   * With no reason chosen the tap does nothing: no request and no progress indicator.
   */
  private void onSendComplain() {
    ComplainModel selectedModel = complainsAdapter.getSelectedItem();
    if(selectedModel != null){

      // reportUser returns a task id, which showProgress below ties the progress indicator to.
      int taskId =  CtrlReg.get().profileController.reportUser(user.userId,
          selectedModel.complainType, new BaseController.OnCompletionListener() {
            @Override
            public void onComplete(String result) {
              hideProgress();
              onBackPressed();
            }

            @Override
            public void onError(String error) {
              hideProgress();
              Informer.informError(ComplainActivity.this, R.string.no_intenet_connection_line);
            }
          });

      // Shown after the call returns; both callbacks hide it again.
      showProgress(true, taskId);

    }
  }

  @Override
  public void onBackPressed() {
    // Closes with a left-slide animation; used by the back arrow and after a successful report.
    finish();
    overridePendingTransition(R.anim.activity_transition_enter_left_anim, R.anim.activity_transition_exit_left_anim);
  }

  /**
   * One report reason: the label shown, the reason type passed to reportUser, and whether it is
   * the current choice.
   */
  private static class ComplainModel{
    private String complains;
    private AllProtosRefList.UserReportReasonType  complainType;
    private boolean isSelected;

    public ComplainModel(String complains, AllProtosRefList.UserReportReasonType reasonType) {
      this.complains = complains;
      isSelected = false;
      complainType = reasonType;
    }
  }

  private static class ComplainsAdapter extends RecyclerView.Adapter<ComplainsAdapter.ViewHolder> {

    /**
     * Holder of the row selected last, used to clear its highlight when another row is tapped.
     */
    private ViewHolder lastSelectedHolder = null;
    private List<ComplainModel> complains = new ArrayList<ComplainModel>();

    /**
     * Builds the five reasons in display order; the list is not changed afterwards.
     */
    public ComplainsAdapter(Context context) {
      complains.add(new ComplainModel(context.getResources().getString(R.string.porn_content),
          AllProtosRefList.UserReportReasonType.Nude));
      complains.add(new ComplainModel(context.getResources().getString(R.string.hate_propagand),
          AllProtosRefList.UserReportReasonType.Propaganda));
      complains.add(new ComplainModel(context.getResources().getString(R.string.spam_or_deceive),
          AllProtosRefList.UserReportReasonType.Spam));
      complains.add(new ComplainModel(context.getResources().getString(R.string.validation_of_rules),
          AllProtosRefList.UserReportReasonType.MyRightsAbuse));
      complains.add(new ComplainModel(context.getResources().getString(R.string.other),
          AllProtosRefList.UserReportReasonType.Other));
    }

    /**
     * Returns the first flagged model, or null when none is chosen; the click handler clears every
     * flag before setting one, so at most one is flagged.
     */
    public ComplainModel getSelectedItem() {
      for(ComplainModel complain : complains){
        if(complain.isSelected){
          return complain;
        }
      }
      return null;
    }

    @Override
    public ComplainsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.complain_item, parent, false);
      ComplainsAdapter.ViewHolder vh = new ComplainsAdapter.ViewHolder(view);
      return vh;
    }

    @Override
    public void onBindViewHolder(final ComplainsAdapter.ViewHolder holder, final int position) {
      // The check mark follows the model flag, so a rebound row shows the saved choice.
      if(complains.get(position).isSelected){
        holder.iv.setVisibility(View.VISIBLE);
      }else{
        holder.iv.setVisibility(View.INVISIBLE);
      }
      holder.text.setText(complains.get(position).complains);
      holder.parent.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Old highlight state of the tapped row. Tapping unselected row B while A is chosen
          // leaves only B flagged, unhighlights A through lastSelectedHolder and highlights B.
          // Tapping the chosen row again clears its flag, and the two calls below highlight and
          // then unhighlight it, leaving nothing chosen.
          boolean isSelected = holder.parent.isSelected();
          // Only one reason is chosen at a time, so the previous one is dropped from the models too.
          for(ComplainModel complain : complains){
            complain.isSelected = false;
          }
          complains.get(position).isSelected = !isSelected;
          if(lastSelectedHolder != null){
            setItemSelected(lastSelectedHolder,isSelected?false:true);
          }

          setItemSelected(holder,isSelected);
          lastSelectedHolder = holder;

        }
      });
    }

    /**
     * Takes the row's old state and flips it: false highlights the row and shows the check, true
     * clears both.
     */
    private void setItemSelected(ComplainsAdapter.ViewHolder holder, boolean isSelected) {
      holder.parent.setSelected(!isSelected);
      if(!isSelected){
        holder.iv.setVisibility(View.VISIBLE);
      }else{
        holder.iv.setVisibility(View.INVISIBLE);
      }
    }

    @Override
    public int getItemCount() {
      return complains.size();
    }

    /**
     * Caches the row view, its check-mark image and its label.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
      private View parent;
      private AppImageView iv;
      private TextView text;

      public ViewHolder(View view) {
        super(view);
        parent = view;
        iv = (AppImageView)view.findViewById(R.id.ivOk);
        text = (TextView)view.findViewById(R.id.tvText);
      }
    }
  }
}
