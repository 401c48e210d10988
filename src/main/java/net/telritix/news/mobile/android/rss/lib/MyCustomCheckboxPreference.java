/*
 * A settings checkbox row that can also mirror its state into a topics table. When bound, it
 * styles the title, adjusts alignment by language and platform level, and attaches one click
 * handler to both the checkbox and the whole row. That handler asks any registered change
 * listener, flips the checked state if allowed, and for rows marked as topics writes or removes a
 * database entry named by the row title. The database helper is created once per preference and
 * opened and closed around each write.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.telritix.news.mobile.android.lib.R;

public class MyCustomCheckboxPreference extends CheckBoxPreference implements Preference.OnPreferenceChangeListener
{
	public SourcesSqliteDBHelper myDbHelper = null;
	/**
	 * Set only by setIsRepresentingATopic and never cleared; topicType is meaningful only once
	 * this is true.
	 */
	boolean representsATopic = false;
	String topicType;
	public MyCustomCheckboxPreference(Context ctx)
	{
		super(ctx);
		setLayoutResource(R.layout.preference_checkbox_layout);
		myDbHelper = new SourcesSqliteDBHelper(ctx);
	}

	@Override
    protected void onBindView(View view) {
		super.onBindView(view);
		Typeface defaultFontFace = MyCommonUtils.getCurrentTypeface(getContext(),true);
		
		LinearLayout linearLayout = (LinearLayout) view;
		// Padding here is in raw pixels, not dp.
		linearLayout.setPadding(5, 0, 5, 0);
		
		LinearLayout checkboxLayoutContainer = (LinearLayout) linearLayout.findViewById(R.id.checkboxLayoutContainer);
		TextView textView = (TextView) linearLayout.findViewById(android.R.id.title);
		CheckBox chkBox = (CheckBox) linearLayout.findViewById(android.R.id.checkbox);
		textView.setTypeface(defaultFontFace);
		if("en".equals(MyCommonUtils.getStringResByName(getContext(),"LANGUAGE_PREFIX"))){
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.HONEYCOMB_MR1	&& android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
					checkboxLayoutContainer.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
				} else {
					checkboxLayoutContainer.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
				}
			}
		}else{
			if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
				textView.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			}
		}
		View.OnClickListener clickListener =  new View.OnClickListener() {
			   public void onClick(View view) { 
				    MyLogger.d("SOSO","Checkbox clicked:" + view.getId());
				   // Without a registered listener the change is always accepted.
				   boolean acceptedChanges = true;
				   if(getOnPreferenceChangeListener() != null){
					   // The listener is offered the value the box will have after the toggle, not
					   // its current value.
					   acceptedChanges = getOnPreferenceChangeListener().onPreferenceChange(MyCustomCheckboxPreference.this, isChecked() ? false:true);
				   }
				   MyLogger.d("SOSO", "IR:"+acceptedChanges);
				   if(acceptedChanges){
					   // Toggling first lets persistTopic read the new state through isChecked.
					   setChecked(isChecked()? false:true);
					   if(isRepresentingATopic()){
						   persistTopic(topicType);
					   }
				   }
			   	}
			};
		chkBox.setOnClickListener(clickListener);
		linearLayout.setOnClickListener(clickListener);
    }
	
	@Override
	protected void onSetInitialValue (boolean restorePersistedValue,  Object defaultValue)
	{
		super.onSetInitialValue(restorePersistedValue,defaultValue);
		MyLogger.d("SOSO", "IN onSetInitialValue: " + restorePersistedValue+ " " + defaultValue + " " + getPersistedBoolean(false));
		// When not restoring, defaultValue must be a non-null Boolean, since it is cast and
		// unboxed.
		setChecked(restorePersistedValue?getPersistedBoolean(false):(Boolean)defaultValue);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a,  int index)
	{
		MyLogger.d("SOSO", "IN onGetDefaultValue: " + a.getBoolean(index, false));
		return super.onGetDefaultValue(a, index);
	}
	
	@Override
	public void setChecked (boolean checked)
	{
		MyLogger.d("SOSO", "IN setChecked: " + checked);
		super.setChecked(checked);
	}
	
	@Override
	protected void onClick ()
	{
		MyLogger.d("SOSO", "IN onClick: " + (isChecked()?false:true));
		setChecked(isChecked()?false:true);
		super.onClick();
	}

	public boolean isRepresentingATopic() {
		return representsATopic;
	}

	public void setIsRepresentingATopic(String topicType) {
		this.representsATopic = true;
		this.topicType = topicType;
	}

	public void persistTopic(String topicType) {
	    MyLogger.d("SOSO", "checkbox selected:" + getTitle().toString() + " " + topicType);		
		// Opens before and closes after each write; a checked row inserts or replaces the title
		// and type pair, and an unchecked one deletes it.
		myDbHelper.openDataBase();
		if(isChecked())
			myDbHelper.addOrReplaceTopic(getTitle().toString(),topicType);
		else
			myDbHelper.deleteTopic(getTitle().toString(),topicType);
		myDbHelper.close();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		MyLogger.d("SOSO", "onPreferenceChange in");
		// Returns false, so a preference that uses this object as its change listener never
		// toggles through the click handler.
		return false;
	}

}
