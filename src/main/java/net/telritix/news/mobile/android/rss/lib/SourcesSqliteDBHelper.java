package net.telritix.news.mobile.android.rss.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sources Helper extends {@link SQLiteOpenHelper} <br/>
 * Helps to easily manage the sqlite DB
 */
public class SourcesSqliteDBHelper extends SQLiteOpenHelper
{
    //The Android's default system path of your application database.	
	private static String DB_PATH = "/data/data/net.telritix.news.mobile.android.rss.eg/databases/";
 
    /**
     * This must match both the file name under assets and the name passed to super.
     */
    private static String DB_NAME = "news-sources.db";
 
    private SQLiteDatabase myDataBase; 
 
    private final Context myContext;
 
    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    public SourcesSqliteDBHelper(Context context) 
    {
    	// Version 1 is paired with an empty onUpgrade, so a bump in the version number would not
    	// change the schema.
    	super(context, DB_NAME, null, 1);
    	
    	String packacgeName = context.getPackageName();
    	// This static path is rebuilt from the database folder of whichever context is used, which
    	// means the hard-coded default only holds until the first construction.
    	DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
    	DB_NAME = "news-sources.db";
    	
        this.myContext = context;
    }	
 
  /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    public void createDataBase() throws IOException
    {
    	boolean dbExist = checkDataBase();
     
    	if(!dbExist)
    	{
    		
			//By calling this method and empty database will be created into the default system path
               //of your application so we are gonna be able to overwrite that database with our database.
        	this.getReadableDatabase();
 
        	try 
        	{
    			copyDataBase();
    		} catch (IOException e) {
        		// This is thrown as an Error rather than an IOException, so ordinary
        		// catch(Exception) handlers will not catch it.
        		throw new Error("Error copying database");
        	}
    	}
    }
 
    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase()
    {
    	SQLiteDatabase checkDB = null;
     
    	try
    	{
    		String myPath = DB_PATH + DB_NAME;
    		// The database only counts as existing if it opens read-only. Any SQLiteException is
    		// treated as the file being absent.
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    	}catch(SQLiteException e)
    	{
    		//database does't exist yet.
    	}
     
    	if(checkDB != null)
    	{
    		checkDB.close();
    	}
     
    	return checkDB != null ? true : false;
    }
 
    /**
     * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     * */
    private void copyDataBase() throws IOException
    {
    	//Open your local db as the input stream
    	InputStream myInput = myContext.getAssets().open(DB_NAME);
     
    	// Path to the just created empty db
    	String outFileName = DB_PATH + DB_NAME;
     
    	//Open the empty db as the output stream
    	OutputStream myOutput = new FileOutputStream(outFileName);
     
    	//transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	int length;
    	// read returns -1 at end of stream. The copy also stops on a 0-byte read.
    	while ((length = myInput.read(buffer))>0)
    	{
    		myOutput.write(buffer, 0, length);
    	}
     
    	//Close the streams
    	myOutput.flush();
    	// If read or write throws, neither stream gets closed.
    	myOutput.close();
    	myInput.close();
     
    }
 
    public void openDataBase() throws SQLException
    {
     
    	//Open the database
        String myPath = DB_PATH + DB_NAME;
    	// This must be called before any query method, otherwise myDataBase is null. Opening it a
    	// second time replaces the earlier handle without closing it.
    	myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }
 
    @Override
	public synchronized void close() 
    {
    	    // This closes the handle opened by openDataBase as well as the one the base helper
    	    // manages.
    	    if(myDataBase != null)
    		    myDataBase.close();
    	    super.close();
	}
 
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}
 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * Execute inserts/updates/delete in one single call
	 * @param sql
	 */
	public void execSql(String sql)
	{
		myDataBase.execSQL(sql);
	}
        
        /**
         * 
         * @return All Sources list
         */
    	public ArrayList getAllSources()
	{
		ArrayList<NewsSourceItem> newsSources = new ArrayList<NewsSourceItem>();

		Cursor sourcesCursor = myDataBase.query("sources", new String[] {"ROWID","source_name", "news_category","url","checked"}, null, null, null, null, null);
		
		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop simply
		// runs zero times.
		sourcesCursor.moveToFirst();
		while (sourcesCursor.isAfterLast() == false) 
	    {
				  NewsSourceItem nItem = new NewsSourceItem();
				  nItem.id = sourcesCursor.getInt(0);
				  nItem.sourceName = sourcesCursor.getString(1);
				  nItem.category = sourcesCursor.getString(2);
				  nItem.mainFeedURL = sourcesCursor.getString(3);
				  nItem.checked = sourcesCursor.getInt(4);
				  
	        	newsSources.add(nItem);
	          	sourcesCursor.moveToNext();
	    } 
		sourcesCursor.close();
		return newsSources;
		 
	}
	
	public ArrayList getSourceCategories()
	{
		ArrayList<NewsSourceItem> newsSources = new ArrayList<NewsSourceItem>();

		Cursor sourcesCursor = myDataBase.query("source_categories", new String[] {"ROWID","source_id","source_name"}, null, null, null, null, null);
		
		sourcesCursor.moveToFirst();
		while (sourcesCursor.isAfterLast() == false) 
	    {
			NewsSourceItem nItem = new NewsSourceItem();
			nItem.id = sourcesCursor.getInt(0);
			nItem.sourceId = sourcesCursor.getString(1);
			nItem.sourceName = sourcesCursor.getString(2);
			
	        newsSources.add(nItem);
	        sourcesCursor.moveToNext();
	    } 
		sourcesCursor.close();
		return newsSources;
		 
	}
	
	public ArrayList getSourcesByCategory(String sourceId)
	{
		ArrayList<NewsSourceItem> newsSources = new ArrayList<NewsSourceItem>();

		// The user_source column feeds userGenerated, which controls whether a delete label is
		// shown.
		Cursor sourcesCursor = myDataBase.query("sources", 	new String[] {"ROWID","source_id", "news_category","url","checked","user_source"}, "source_id = ? ", new String[]{sourceId}, null, null,  null);
		
		sourcesCursor.moveToFirst();
		while (sourcesCursor.isAfterLast() == false) 
	    {
				  NewsSourceItem nItem = new NewsSourceItem();
				  nItem.id = sourcesCursor.getInt(0);
				  nItem.sourceId = sourcesCursor.getString(1);
				  nItem.category = sourcesCursor.getString(2);
				  nItem.mainFeedURL = sourcesCursor.getString(3);
				  nItem.checked = sourcesCursor.getInt(4);
				  nItem.userGenerated = sourcesCursor.getInt(5);
				  
				  newsSources.add(nItem);
				  sourcesCursor.moveToNext();
	    } 
		sourcesCursor.close();
		return newsSources;
		 
	}

	public ArrayList getUserCheckedSources()
	{
		ArrayList<NewsSourceItem> newsSources = new ArrayList<NewsSourceItem>();

		// The inner join drops checked sources whose source_id has no category row.
		Cursor sourcesCursor = myDataBase.rawQuery("SELECT s.ROWID,s.source_id,  source_name, news_category,url,checked from sources s INNER JOIN source_categories sc ON s.source_id=sc.source_id WHERE checked = 1", null);
		
		sourcesCursor.moveToFirst();
		while (sourcesCursor.isAfterLast() == false) 
	    {
				NewsSourceItem nItem = new NewsSourceItem();
				nItem.id = sourcesCursor.getInt(0);
				nItem.sourceId = sourcesCursor.getString(1);
				nItem.sourceName = sourcesCursor.getString(2);
				nItem.category = sourcesCursor.getString(3);
				nItem.mainFeedURL = sourcesCursor.getString(4);
				nItem.checked = sourcesCursor.getInt(5);
				  
	        	newsSources.add(nItem);
	          	sourcesCursor.moveToNext();
	    } 
		sourcesCursor.close();
		return newsSources;
		 
	}
	
	/**
	 * The new value is computed from the caller's stale value, not read from the row. Any value
	 * other than 1 becomes 1.
	 */
	public void toggleSourceSelection(int currentCheckedValue,int id)
	{
		int newChecked = 0;
		if(currentCheckedValue == 1)
		{
			newChecked = 0;
		} 
		else
		{
			newChecked = 1;
		}
		
		ContentValues values = new ContentValues();
		values.put("checked",newChecked);

		// The id is an int concatenated into the where clause, so only numbers can end up there.
		myDataBase.update("SOURCES", values, " ROWID = "+id, null);
	}
	/***
	 * Saves Topic to Topics table
	 * @param topic
	 * @param topicsTable
	 */
	public void addOrReplaceTopic(String topic,String topicsTable)
	{
		ContentValues values = new ContentValues();
		values.put("name", topic);
		myDataBase.insertWithOnConflict(topicsTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	public void deleteTopic(String topic,String topicsTable)
	{
		ContentValues values = new ContentValues();
		values.put("name", topic);
		myDataBase.delete(topicsTable," name = ?", new String[]{topic});
	}

	/**
	 * Loads the saved topics
	 * @return HashMap<String,Integer> -- topic name mapped to its row ID
	 */
	public HashMap getUserCheckedTopics(String topicsTable)
	{
		HashMap <String,Integer> selectedNewsTopics = new HashMap<String,Integer>();

		Cursor topicsCursor = myDataBase.query(topicsTable, 	new String[] {"ROWID","name"}, null, null, null, null,  null);
		
		topicsCursor.moveToFirst();
		while (topicsCursor.isAfterLast() == false) 
	    {
			
			int id = topicsCursor.getInt(0);
			String topic = topicsCursor.getString(1);
			
			selectedNewsTopics.put(topic, id);
			
			topicsCursor.moveToNext();
	    } 
		topicsCursor.close();
		return selectedNewsTopics;
		 
	}
	/**
	 * Adds a user defined source, checked by default
	 * @param sourceName
	 * @param sourceRSS
	 */
	public void addNewSource(String sourceName,String sourceRSS)
	{
		ContentValues values = new ContentValues();
		// Every user-added source goes under source_id 100. It only appears in the list if
		// source_categories has a row with that id.
		values.put("source_id", 100);
		values.put("news_category", sourceName);
		values.put("url", sourceRSS);
		values.put("checked", 1);
		values.put("user_source", 1);
		
		// With REPLACE, a conflict on any unique constraint replaces the existing row rather than
		// failing.
		myDataBase.insertWithOnConflict("sources", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	public void deleteSource(String rowId)
	{
		// The row id is bound as a parameter, so it does not need to be quoted.
		myDataBase.delete("sources", " ROWID = ?" , new String[] {rowId});
	}
	
	/**
	 * Saves Topic to Topics table
	 * @param topic
	 * @param topicsTable
	 */
	public void insertNewTopic(String topic,String topicsTable)
	{
		ContentValues values = new ContentValues();
		values.put("name", topic);
		myDataBase.insertWithOnConflict(topicsTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
