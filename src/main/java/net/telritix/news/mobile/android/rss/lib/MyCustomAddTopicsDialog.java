/*
 * Dialog where the user types a topic name and saves it. On submit it capitalizes the first letter
 * and inserts the topic with the dialog's topic type through SourcesSqliteDBHelper. It then
 * recreates the parent activity on API 11 and up, and dismisses itself. The constructor sets the
 * layout, and onAttachedToWindow finds its views and wires the submit button.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import net.telritix.news.mobile.android.lib.R;

public class MyCustomAddTopicsDialog extends Dialog {
	int defaultColor = android.graphics.Color.WHITE;
	Context ctx = null;
	String topicType = null;
	Activity parentActicity = null;
	
	/**
	 * A theme of 0 switches defaultColor to gray; any other theme keeps white.
	 */
	public MyCustomAddTopicsDialog(Context ctx, int theme, String topicType, Activity parent) {
		super(ctx, theme);
		this.ctx = ctx;
		this.topicType = topicType;
		this.parentActicity = parent;
		setContentView(R.layout.add_topics_dialog);

		if(theme == 0){
			defaultColor = android.graphics.Color.GRAY;
		}
	}

	@Override
	public void onAttachedToWindow() {
		
		super.onAttachedToWindow();
		getWindow().setBackgroundDrawableResource(android.R.color.black);
		Typeface defaultFontFace = MyCommonUtils.getCurrentTypeface(getContext(), false);
		
		final EditText topicTextField = (EditText)findViewById(R.id.topicNameTF);
		Button submit = (Button)findViewById(R.id.submitNewTopicBut);
		final ProgressBar progress = (ProgressBar)findViewById(R.id.addTopicProgress);

		submit.setTypeface(defaultFontFace);

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The database is opened, written and closed synchronously inside this click
				// handler, between showing and hiding the progress bar.
				progress.setVisibility(View.VISIBLE);

				SourcesSqliteDBHelper myDbHelper = new SourcesSqliteDBHelper(ctx);
				myDbHelper.openDataBase();
				myDbHelper.insertNewTopic(MyCommonUtils.capitalizeFirstLetter(topicTextField.getText().toString()), topicType);
				myDbHelper.close();

				progress.setVisibility(View.GONE);
				
				// recreate exists only from HONEYCOMB, so on earlier versions the parent activity
				// is left as it is.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				    parentActicity.recreate();
				
				
				// The activity reference is cleared after one submit; the dialog is dismissed with it,
				// so no second click reaches it and its window goes before the activity is recreated.
				parentActicity = null;
				dismiss();
			}
		});
		
	}

	@Override
	public View onCreatePanelView(int featureId) {
		return super.onCreatePanelView(featureId);
	}


}
