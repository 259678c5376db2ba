package social.game.socialnetwork.game.ui_control;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.settings.GameQuestion;

/**
 * An optional tutorial row at position 0 shifts every question index by one.
 */
public class QuestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	public interface OnEditTextSelected
	{
		void onSelected(EditText editText, boolean hasFocus);
		void onTesxtChanged(TextView editText);
	}

	private static final int TUTORIAL = 1;
	private static final int QUESTION = 0;

	private List<GameQuestion> items;
	private boolean showTutorial = false;

	public QuestionAdapter(List<GameQuestion> items, boolean showTutorial)
	{
		this.items = items;
		this.showTutorial = showTutorial;
	}
	private OnEditTextSelected listener;

	public List<GameQuestion> getQuestions()
	{
		return items;
	}

	@Override
	public int getItemViewType(int position)
	{
		// With the tutorial, position 0 is the tutorial and position 1 maps to items[0].
		return (showTutorial && position == 0) ? TUTORIAL : QUESTION;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		RecyclerView.ViewHolder holder = null;

		switch (viewType)
		{
			case QUESTION:
			{
				// create a new view
				View itemLayoutView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.question_item, parent, false);
				holder = new QuestionViewHolder(itemLayoutView);
			}
				break;
			case TUTORIAL:
			{
				// create a new view
				View tutorialView =  LayoutInflater.from(parent.getContext())
						.inflate(R.layout.question_tutorial, parent, false);
				holder = new TutorialViewHolder(tutorialView);
			}
				break;
		}

		return holder;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos)
	{
		switch (getItemViewType(pos))
		{
			case QUESTION:
				int position = pos;

				if(showTutorial)
				{
					position--;
				}
				QuestionViewHolder h = (QuestionViewHolder) holder;
				// Shows a 1-based question number that excludes the tutorial row.
				h.number.setText("" + (position+1));
				// setText here also fires the TextWatcher, which finds the stored text unchanged.
				// A null text is shown as an empty field.
				String questionText = items.get(position).text;
				h.text.setText(questionText == null ? "" : questionText);
				break;
		}
	}

	/**
	 * Shared by all holders so that only the last focused row stays highlighted.
	 */
	private View prev;
	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount()
	{
		// Adds one row for the tutorial.
		return showTutorial ? items.size() + 1 : items.size();
	}

	public void setOnEditTextSelected(OnEditTextSelected listener)
	{
		this.listener = listener;
	}

	// Provides a reference to the views for each data item
	// Complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view holder
	public class QuestionViewHolder extends RecyclerView.ViewHolder
	{
		public TextView number;
		public EditText text;

		public QuestionViewHolder(final View v)
		{
			super(v);
			number = (TextView) v.findViewById(R.id.tvNumber);
			text =  (EditText) v.findViewById(R.id.etText);
			text.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View view, boolean hasFocus)
				{
					if(listener != null)
						listener.onSelected(text, hasFocus);
					// Clears the previous highlight before the new row is highlighted.
					if(prev != null)
						prev.setBackgroundColor(Color.TRANSPARENT);
					if(hasFocus)
					{
						// highlight the whole item row, not only the edit field
						v.setBackgroundColor(ColorManager.white);
						prev = v;

						if(listener != null)
							listener.onTesxtChanged(text);
					}
				}
			});
			text.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Converts the adapter position to an items index by removing the tutorial
					// offset.
					int pos = getPosition();
					if(showTutorial)
					{
						pos--;
					}


					// Binding sets the stored text again; only a text that differs is an edit.
					String stored = items.get(pos).text;
					boolean edited = !text.getText().toString().equals(stored == null ? "" : stored);
					if(edited)
						items.get(pos).text = text.getText().toString();

					if(listener != null && edited)
						listener.onTesxtChanged(text);
				}

				@Override
				public void afterTextChanged(Editable s)
				{

				}
			});
		}
	}

	public class TutorialViewHolder extends RecyclerView.ViewHolder
	{
		public TutorialViewHolder(View v)
		{
			super(v);
		}
	}
}
