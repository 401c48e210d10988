/*
 * Builds the news-source settings list from the sources SQLite database and wires the form for
 * adding a source. The AsyncTask shows a progress dialog in onPreExecute, then doInBackground runs
 * doBGJob. doBGJob reads each category and its sources through SourcesSqliteDBHelper and collects
 * the views to show, in display order, in the static viewList. onPostExecute runs drawLayout,
 * which looks up the activity's views, sets listeners on the add-source form and appends every
 * collected view to the rows container. The myDbHelper field is shared: doBGJob and each click
 * handler reassign it, and the close calls act on whichever helper it holds at that moment.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.telritix.news.mobile.android.lib.R;

/**
 * Runs with no parameters and no result; doInBackground returns null and onPostExecute does not
 * use the result.
 */
public class SourcesLoadingBGTask extends AsyncTask
{
	/**
	 * Created in onPreExecute and reused later: the submit handler shows it again while the list
	 * is rebuilt.
	 */
	private ProgressDialog dialog;

	/**
	 * Static, and the constructor overwrites it, so drawLayout and the context menus use the
	 * activity of the most recently constructed task.
	 */
	public static Activity sourcesActicity = null;
	/**
	 * Views to attach, in display order: a category icon, then each of its sources' checkboxes,
	 * each followed by a delete label when the source is user-made.
	 */
	public static List<View> viewList = null; 
	Context ctx = null;
	/**
	 * Reassigned by doBGJob and by every click handler, so a close elsewhere applies to the helper
	 * assigned last.
	 */
	public SourcesSqliteDBHelper myDbHelper = null;

	/**
	 * Passed to each MyCustomCheckbox so the checkboxes follow the loaded theme.
	 */
	int currentLoadedTheme = -1 ;
	//Application Default Font Face
	Typeface defaultFontFace = null;
//Application Default Light Font Face 
	Typeface defaultFontFaceLight = null;

	public SourcesLoadingBGTask(Context ctx, Activity sourcesActicity,int currentLoadedTheme)
	{
		this.ctx = ctx;
		this.sourcesActicity = sourcesActicity;
		this.currentLoadedTheme = currentLoadedTheme;
		viewList = new ArrayList<View>();
		// The boolean picks the variant: false gives the default face and true the light one.
		defaultFontFace = MyCommonUtils.getCurrentTypeface(this.ctx,false);
		defaultFontFaceLight = MyCommonUtils.getCurrentTypeface(this.ctx,true);
	}

	@Override
	protected void onPreExecute() 
	{

		// Shown on the activity rather than ctx, because a dialog needs an activity window.
		dialog = new MyCustomProgressDialog(sourcesActicity,R.style.DialogCustomTheme2);
		dialog.setCancelable(true);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(ctx.getResources().getString(R.string.loading));
		dialog.show();
	}

	public void doBGJob()
	{
		myDbHelper = new SourcesSqliteDBHelper(ctx);
		// openDataBase opens the existing file read-write and does not copy it from assets, so the
		// database must already be in place.
		myDbHelper.openDataBase();

		if (viewList != null && viewList.size() > 0) 
		{
			// Emptied before refilling so a rebuild after adding a source does not duplicate rows.
			viewList.clear();
		}

		ArrayList <NewsSourceItem> allCategories = myDbHelper.getSourceCategories(); // first load all categories from db maintable
		MyLogger.d("SOSO", " " + allCategories.size());
		for(int i = 0 ; i < allCategories.size(); i++)
		{
			NewsSourceItem categoryItem = allCategories.get(i);

			ImageView sourceIcon = new ImageView(ctx); // create a new icon for source
			// The drawable is found by name, for example sourceId "12" gives source_12, and
			// getIdentifier returns 0 when no such drawable exists.
			sourceIcon.setImageResource(ctx.getResources().getIdentifier("source_" + categoryItem.sourceId, "drawable", ctx.getPackageName()));
			sourceIcon.setBackgroundColor(ctx.getResources().getColor(R.color.settings_title_color));
			sourceIcon.setPadding(5, 15, 5, 10);
			sourceIcon.setFadingEdgeLength(10);
			sourceIcon.setBackgroundResource(R.drawable.sources_category_background);
			LayoutParams iconParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

			iconParams.setMargins(0, 30, 0, 10);
			sourceIcon.setLayoutParams(iconParams);
			viewList.add(sourceIcon);

			// Children are the sources rows whose source_id equals this category's sourceId.
			ArrayList <NewsSourceItem> childSources = myDbHelper.getSourcesByCategory(categoryItem.sourceId);
			for (final NewsSourceItem newsSourceItem : childSources) 
			{
				MyCustomCheckbox sourceItemCB = new MyCustomCheckbox(ctx,currentLoadedTheme);

				// The view id is the row's ROWID and the tag holds its feed URL.
				sourceItemCB.setId(newsSourceItem.id);
				sourceItemCB.setText(newsSourceItem.category);
				sourceItemCB.setTag(newsSourceItem.mainFeedURL);

				sourceItemCB.setPadding(10, 0, 10, 0);
				// Only a stored value of 1 counts as selected; any other value leaves the box
				// unchecked.
				if(newsSourceItem.checked == 1)
				{
					sourceItemCB.setChecked(true);
				}  
				else
				{
					sourceItemCB.setChecked(false);
				}

				// checked is captured when the view is built and follows each toggle, so a second
				// click sends the new value to toggleSourceSelection.
				sourceItemCB.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						myDbHelper = new SourcesSqliteDBHelper(ctx);
						myDbHelper.openDataBase();

						// toggleSourceSelection writes the inverse of the value passed, so passing
						// 1 stores 0 and passing 0 stores 1.
						myDbHelper.toggleSourceSelection(newsSourceItem.checked, newsSourceItem.id);

						// The label carries the value from before the click; selecting a
						// previously unchecked source logs SOURCE_SELECTED_0.
						MyCommonUtils.logAnalyticsEvent(ctx, "EVENT_CONTENT_AND_INTERESTS", "SOURCE_SELECTED" + "_" + newsSourceItem.checked, newsSourceItem.category + "|" + newsSourceItem.mainFeedURL, 0);

						Log.d("SOSO"," " + newsSourceItem.checked +" " + newsSourceItem.id);
						// Flipped after the database write so the in-memory value matches the row
						// for the next click.
						newsSourceItem.checked = newsSourceItem.checked == 1 ? 0 : 1;
						myDbHelper.close();
					}
				});
				//setting source check box properties
				LayoutParams chBoxParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				chBoxParams.gravity = Gravity.CENTER_VERTICAL;
				chBoxParams.setMargins(10, 0, 0, 0);
				sourceItemCB.setLayoutParams(chBoxParams);
				viewList.add(sourceItemCB);
				//users can delete/edit their own sources
				if(newsSourceItem.userGenerated == 1)
				{
					final TextView editTV = new TextView(ctx); // create a new delete button
					editTV.setText(R.string.delete);
					editTV.setTextColor(Color.RED);

					editTV.setGravity(Gravity.START);
					editTV.setTypeface(defaultFontFace);

					// Padding is chosen by API level: 10 or lower gets (0,5,10,5); exactly 16 with
					// an RTL app language gets a right padding of 40; all others get 30.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) // 10
					{
						editTV.setPadding(0, 5, 10, 5);
					}       
					else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && MyCommonUtils.isAppLangRTL(ctx))
					{
						editTV.setPadding(18, 5, 40, 5);
					}
					else
					{
						editTV.setPadding(18, 5, 30, 5); 
					}
					viewList.add(editTV);

					// Captured as finals so the listener hides the matching checkbox and its own
					// label, and deletes that same row.
					final View toBeDeleted = sourceItemCB;
					final String sourceRowID = String.valueOf(newsSourceItem.id);
					editTV.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
							myDbHelper = new SourcesSqliteDBHelper(ctx);
							myDbHelper.openDataBase();

							// The views are hidden, not removed; they stay in the layout until the
							// next rebuild clears it.
							toBeDeleted.setVisibility(View.GONE);
							editTV.setVisibility(View.GONE);
							myDbHelper.deleteSource(sourceRowID);
							myDbHelper.close();
						}
					});
				}
			}
		}
	}


	@Override
	protected Object doInBackground(Object... param) 
	{
		// All database reads and view construction happen here; nothing is published through
		// onProgressUpdate.
		doBGJob();

		return null;
	}   

	@Override
	protected void onProgressUpdate(Object... progress) {}

	@Override
	protected void onPostExecute(Object result) 
	{

		drawLayout();
		dialog.dismiss();

		// Closes the helper held by the field now, which is the one doBGJob opened unless a click
		// handler has reassigned it.
		myDbHelper.close();

	}

	public void drawLayout()
	{
		// With no activity there is nothing to attach to, so the dialog is dismissed and the rows
		// are not drawn.
		if(sourcesActicity == null)
		{
			dialog.dismiss();
			MyLogger.d("SOSO","WATCHOUT: EMPTY sourcesActicity");
		} 
		else
		{
			// Each lookup assumes the activity's layout contains these ids.
			final LinearLayout mainLayout = (LinearLayout) sourcesActicity.findViewById(R.id.linearLayoutRows); 
			final ImageView addSourceBut = (ImageView) sourcesActicity.findViewById(R.id.addNewSourceImage);
			final LinearLayout addNewsSourceArea = (LinearLayout) sourcesActicity.findViewById(R.id.addNewsSourceArea);
			final Button submitNewSource = (Button) sourcesActicity.findViewById(R.id.submitNewSource);
			submitNewSource.setTypeface(defaultFontFace);
			final ProgressBar addSourceProgress = (ProgressBar) sourcesActicity.findViewById(R.id.addSourceProgress); 

			//add source ImageView OnClick
			addSourceBut.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View view) 
				{

					// The add-source button toggles the form; the analytics event is logged only
					// when opening it.
					if(addNewsSourceArea.getVisibility() == View.VISIBLE)
					{
						addNewsSourceArea.setVisibility(View.GONE);
					}
					else
					{
						addNewsSourceArea.setVisibility(View.VISIBLE);

						MyCommonUtils.logAnalyticsEvent(ctx, "EVENT_UI_CLICKS", "ADD_NEW_SOURCE_CLICKED", "", 0);

					}
				}
			});

			//source name
			final EditText sourceName = (EditText) sourcesActicity.findViewById(R.id.sourceNameTF); 
			//source RSS url
			final EditText sourceRSS = (EditText) sourcesActicity.findViewById(R.id.sourceRSSTF); 

			sourceName.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() 
			{
				@Override
				public void onCreateContextMenu( ContextMenu menu ,
						View v ,
						ContextMenuInfo menuInfo ) 
				{
					// Clearing the menu drops the default entries, so only the custom header and
					// the single paste item remain.
					menu.clear();

					LayoutInflater inflater = (LayoutInflater) sourcesActicity.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ;
					ViewGroup hed = (ViewGroup) inflater.inflate( R.layout.custom_context_menu , null ) ;
					hed.setBackgroundColor( Color.BLACK ) ;

					TextView tit = (TextView) hed.findViewById( R.id.context_menu_header ) ;
					tit.setText( R.string.options ) ;
					tit.setBackgroundResource( android.R.color.transparent ) ;
					tit.setTextColor( Color.WHITE ) ;
					tit.setTextSize( 16 ) ;
					tit.setGravity( Gravity.CENTER_HORIZONTAL ) ;

					menu.setHeaderView( hed ) ;
					tit.setTypeface(defaultFontFace);
					
					// The item's id is set to the field's view id.
					menu.add(Menu.NONE, v.getId(), 0, R.string.paste);
				} 
			}) ;
			
			// Same menu as for the name field: a custom header and one paste item.
			sourceRSS.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() 
			{
				@Override
				public void onCreateContextMenu( ContextMenu menu , View v , ContextMenuInfo menuInfo ) 
				{
					menu.clear();

					LayoutInflater inflater = (LayoutInflater) sourcesActicity.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ;
					ViewGroup hed = (ViewGroup) inflater.inflate( R.layout.custom_context_menu , null ) ;
					hed.setBackgroundColor( Color.BLACK ) ;

					TextView tit = (TextView) hed.findViewById( R.id.context_menu_header ) ;
					tit.setText( R.string.options ) ;
					tit.setBackgroundResource( android.R.color.transparent ) ;
					tit.setTextColor( Color.WHITE ) ;
					tit.setTextSize( 16 ) ;
					tit.setGravity( Gravity.CENTER_HORIZONTAL ) ;

					menu.setHeaderView( hed ) ;
					tit.setTypeface(defaultFontFace);
					
					menu.add(Menu.NONE, v.getId(), 0, R.string.paste);
				} 
			}) ;
			//new source button
			submitNewSource.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View view) 
				{
					// The helper is opened before validation and closed on both paths.
					myDbHelper = new SourcesSqliteDBHelper(ctx);
					myDbHelper.openDataBase();
									
					//this is a not valid source - Show Error Message
					if(sourceName.getText().toString().length() == 0 || sourceRSS.getText().toString().length() == 0)
					{
						MyUtils.makeToast(ctx, ctx.getString(R.string.empty_fields));
						myDbHelper.close();
						
						// The label joins the RSS text and the name, in that order, with "|".
						MyCommonUtils.logAnalyticsEvent(ctx, "EVENT_CONTENT_AND_INTERESTS", "NEWS_RSS_SOURCE_EMPTY", sourceRSS.getText().toString() + "|" + sourceName.getText().toString(), 0);

					}
					else
					{
						sourceName.clearFocus();
						sourceRSS.clearFocus();

						// The progress bar is shown and hidden within this one click, around the
						// insert, which runs synchronously.
						addSourceProgress.setVisibility(View.VISIBLE);

						// The row is stored with source_id 100, checked 1 and user_source 1, using
						// CONFLICT_REPLACE.
						myDbHelper.addNewSource(sourceName.getText().toString(),sourceRSS.getText().toString());

						addSourceProgress.setVisibility(View.GONE);
						addNewsSourceArea.setVisibility(View.GONE);
						//hide keypad
						if( sourcesActicity != null && sourcesActicity.getCurrentFocus() != null )
						{
							InputMethodManager imm = (InputMethodManager) sourcesActicity.getSystemService( Context.INPUT_METHOD_SERVICE );
							imm.hideSoftInputFromWindow( sourcesActicity.getCurrentFocus().getWindowToken() , InputMethodManager.HIDE_NOT_ALWAYS ) ;
						}

						// Old rows are removed because drawLayout adds every view in viewList
						// again; without this, rows would repeat.
						mainLayout.removeAllViews();
						dialog.show();

						// doBGJob reassigns myDbHelper, so the insert's helper is closed first and the
						// close below applies to the helper opened by doBGJob.
						myDbHelper.close();
						// The reload runs synchronously in the click handler, and drawLayout also
						// sets the form listeners again.
						doBGJob();
						drawLayout();
						dialog.dismiss();
						
						
						// The text fields are not cleared, so the event still reads the URL that
						// was just submitted.
						MyCommonUtils.logAnalyticsEvent(ctx, "EVENT_CONTENT_AND_INTERESTS", "NEWS_RSS_SOURCE_SUBMITTED", sourceRSS.getText().toString(), 0);

						myDbHelper.close();
					}
				}
			});

			LayoutParams layoutParams =  new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			mainLayout.setLayoutParams(layoutParams);

			mainLayout.setOrientation(LinearLayout.VERTICAL);
			// Rows are aligned to the right edge of the vertical container.
			mainLayout.setGravity(Gravity.RIGHT);
			mainLayout.requestFocus();
			//set typeface
			TextView sourceNameTV = (TextView)  sourcesActicity.findViewById(R.id.sourceNameTV);
			sourceNameTV.setTypeface(defaultFontFaceLight);
			TextView sourceLinkTV = (TextView) sourcesActicity.findViewById(R.id.sourceLinkTV);
			sourceLinkTV.setTypeface(defaultFontFaceLight);

			// Views are added in list order, so each category icon comes directly before its
			// sources.
			if (viewList != null && viewList.size() > 0) 
			{
				for(View viewItem:viewList)
				{
					mainLayout.addView(viewItem);
				}
			}

		}
	}
}
