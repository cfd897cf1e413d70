/*
 * Keeps persist-manager records, one PersistEntry per row, in a SQLite table named xmlRecords
 * whose database file sits under a fixed absolute directory. Each access method opens the database
 * through the helper, and most then reset the file's mode and owner through
 * MxPersistCSPService.scriptRunner before running one query or change and closing the connection.
 * Rows are looked up, updated and deleted by the name column, and the id column is stored but
 * never used to match rows. Most methods catch their own failures, which show only as a null
 * result, a -1 count or a silent return. rewriteAllRecords reads every row back, then rebuilds the
 * table around them.
 */
package com.symbol.mxmf.csp.persistmgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class XmlRecordDatabase extends SQLiteOpenHelper {

	/**
	 * Same directory as PERSIST_MGR_DIR but with no trailing separator; rewriteAllRecords writes
	 * this value into the path column of every row it keeps.
	 */
	private final String persistMgrPath = File.separator + "enterprise" + File.separator + "usr" + File.separator + "persist" + File.separator + "persistmgr";
	/**
	 * Ends with a separator so that a file name appended directly, as in the constructor, forms a
	 * full path inside the directory.
	 */
	private static final String PERSIST_MGR_DIR = File.separator + "enterprise" + File.separator + "usr"  +
			File.separator + "persist" + File.separator + "persistmgr" + File.separator;
	private static final String ENTERPRISE_PERSIST_MGR_DIR = File.separator + "enterprise" + File.separator + "usr"  +
			File.separator + "persist" + File.separator + "mxframework" + File.separator + "persistmgr" + File.separator;

	public XmlRecordDatabase(Context context) {
		// The database name is PERSIST_MGR_DIR plus "persistentXmlRecords", an absolute path
		// rather than a bare name; version 1 is the schema version that decides whether onCreate
		// or onUpgrade runs on open.
		super(context, PERSIST_MGR_DIR+"persistentXmlRecords", null, 1);
	}

	/**
	 * Run by the helper the first time a database is opened and holds no schema yet; it makes the
	 * directory if needed, creates the table, then applies mode 770 and owner system:system to the
	 * directory, the journal file and the database file, catching any exception including one from
	 * the CREATE statement.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		try
		{
       	 	File file = new File(PERSIST_MGR_DIR);
       	 	if (file.exists()==false)
       	 	{
       	 		if(DebugFlags.infoLogging)Log.i("MxPersistCSPService","DatabaseHandler: Making " + PERSIST_MGR_DIR);
       	 		file.mkdirs();
       	 	}
	
	        // The column order here fixes the indices 0 to 9 that getAllRecords and
	        // rewriteAllRecords read with getString, so a new column belongs at the end or those
	        // readers shift.
	        String CREATE_XML_RECORDS_TABLE = "CREATE TABLE " + "xmlRecords" + "("
	        	+ "id" + " INTEGER,"
	    		+ "name" + " TEXT,"
	    		+ "version" + " TEXT,"
	    		+ "path" + " TEXT,"
	    		+ "xmlOrder" + " INTEGER,"
	            + "persistIfError" + " INTEGER,"
	            + "reapply" + " INTEGER,"
	            + "profileMethod" + " INTEGER,"
	    		+ "profileFile" + " TEXT,"
	    		+ "profileData" + " TEXT" +  ")";
	
	        db.execSQL(CREATE_XML_RECORDS_TABLE);
	
	           // Each scriptRunner call takes a command prefix and one target path, so every
	           // command and path pair is a separate call.
	           MxPersistCSPService.scriptRunner.writeAndRunScript("chmod 770 ", File.separator + "enterprise" + File.separator + "usr"  +
					File.separator + "persist" + File.separator + "persistmgr");
	           MxPersistCSPService.scriptRunner.writeAndRunScript("chmod 770 ", PERSIST_MGR_DIR+File.separator+"persistentXmlRecords-journal");
	           MxPersistCSPService.scriptRunner.writeAndRunScript("chmod 770 ", PERSIST_MGR_DIR+File.separator+"persistentXmlRecords");
	           
	           MxPersistCSPService.scriptRunner.writeAndRunScript("chown system:system ", File.separator + "enterprise" + File.separator + "usr"  +
					File.separator + "persist" + File.separator + "persistmgr");
	       	MxPersistCSPService.scriptRunner.writeAndRunScript("chown system:system ", PERSIST_MGR_DIR+"persistentXmlRecords-journal");
	       	MxPersistCSPService.scriptRunner.writeAndRunScript("chown system:system ", PERSIST_MGR_DIR+"persistentXmlRecords");
		}
		catch(Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Runs when the stored version is below the one given to the constructor; the table is dropped
	 * and recreated empty, so every existing row is lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try
		{
			db.execSQL("DROP TABLE IF EXISTS " + "xmlRecords");
			onCreate(db);
		}
		catch(Exception e) {
			e.getMessage();
		}
		
	}
	
	/**
	 * Always adds a new row with no check for an existing name, so inserting the same name twice
	 * leaves two rows that updateRecord and deleteRecord both then affect.
	 */
	void insertRecord(PersistEntry mxPersistCSPRecord) {
		try
		{
			// Opening first lets the helper create the database through onCreate if needed, so the
			// mode and owner commands that follow act on a file that exists.
			SQLiteDatabase db = this.getWritableDatabase();
			
			MxPersistCSPService.scriptRunner.writeAndRunScript("chmod 770 ", PERSIST_MGR_DIR+File.separator+"persistentXmlRecords");
	       	MxPersistCSPService.scriptRunner.writeAndRunScript("chown system:system ", PERSIST_MGR_DIR+File.separator+"persistentXmlRecords");	
	       	
			ContentValues values = new ContentValues();
			values.put("id", mxPersistCSPRecord.getKey()); 
			values.put("name", mxPersistCSPRecord.getName());
			values.put("version", mxPersistCSPRecord.getVersion());
			values.put("path", mxPersistCSPRecord.getPath());
			values.put("xmlOrder", mxPersistCSPRecord.getOrder());
			values.put("persistIfError", mxPersistCSPRecord.getIfError());
			values.put("reapply", mxPersistCSPRecord.getReapply());
			values.put("profileMethod", mxPersistCSPRecord.getProfileMethod());
			values.put("profileFile", mxPersistCSPRecord.getProfileFile());
			values.put("profileData", mxPersistCSPRecord.getProfileData());		    

			// Inserting Row
			db.insert("xmlRecords", null, values);
	
			// Closing database connection
			db.close(); 
		}
		catch(Exception e) {
			e.getMessage();
		}
	}
	
	// Getting all records
	 public List<PersistEntry> getAllRecords() {
			// Rows come back sorted by xmlOrder and then name, so orders 2, 1, 1 with names b, c,
			// a give (1,a), (1,c), (2,b); any exception, including a null or non-numeric integer
			// column rejected by Integer.parseInt, returns null instead of a partial list, so
			// callers must tell null apart from an empty list.
			try
			{
			    List<PersistEntry> recordList = new ArrayList<>();
			    
				SQLiteDatabase db = this.getWritableDatabase();
				
				MxPersistCSPService.scriptRunner.writeAndRunScript("chmod 770 ", PERSIST_MGR_DIR+File.separator+"persistentXmlRecords");
		       	MxPersistCSPService.scriptRunner.writeAndRunScript("chown system:system ", PERSIST_MGR_DIR+File.separator+"persistentXmlRecords");	
		       	
			    // Select All Query
			    String SelectQuery = "SELECT  * FROM xmlRecords ORDER BY xmlOrder ASC, name ASC";
			    Cursor cursorAllRecords = db.rawQuery(SelectQuery, null);
			    
			    // Looping through all rows and adding to list
			    if (cursorAllRecords.moveToFirst()) {
			        do {
			        	PersistEntry mxPersistRecord = new PersistEntry();
			        	// Integer columns are read as text and parsed, which gives the same value
			        	// as reading them as integers when the stored value is a whole number.
			        	mxPersistRecord.setKey(Integer.parseInt(cursorAllRecords.getString(0)));
			        	mxPersistRecord.setName(cursorAllRecords.getString(1));
			        	mxPersistRecord.setVersion(cursorAllRecords.getString(2));
			        	mxPersistRecord.setPath(cursorAllRecords.getString(3));
			        	mxPersistRecord.setOrder(Integer.parseInt(cursorAllRecords.getString(4)));
			        	mxPersistRecord.setIfError(Integer.parseInt(cursorAllRecords.getString(5)));
			        	mxPersistRecord.setReapply(Integer.parseInt(cursorAllRecords.getString(6)));
			        	mxPersistRecord.setProfileMethod(Integer.parseInt(cursorAllRecords.getString(7)));
			        	mxPersistRecord.setProfileFile(cursorAllRecords.getString(8));
			        	mxPersistRecord.setProfileData(cursorAllRecords.getString(9));		
			        	
			            // Adding Record to list
			            recordList.add(mxPersistRecord);
			        } while (cursorAllRecords.moveToNext());
			    }
			    cursorAllRecords.close();
				// Closing the database here means the next getWritableDatabase or
				// getReadableDatabase call opens it again.
				db.close();	    
			    return recordList; 
			}
			catch(Exception e) {
				return null;
			}

	 }
	 
	 /**
	  * Returns the first row with this name. It returns null when no row matches, or when an
	  * integer column cannot be parsed.
	  */
	 PersistEntry loadRecord(String recordName)
	 {
		try
		{
			SQLiteDatabase db = this.getReadableDatabase();
			
			MxPersistCSPService.scriptRunner.writeAndRunScript("chmod 770 ", PERSIST_MGR_DIR+File.separator+"persistentXmlRecords");
	       	MxPersistCSPService.scriptRunner.writeAndRunScript("chown system:system ", PERSIST_MGR_DIR+File.separator+"persistentXmlRecords");	

	        Cursor dbCursor = db.query("xmlRecords", new String[] {"id", "name", "version", "path", "xmlOrder", "persistIfError","reapply", "profileMethod", "profileFile", "profileData" }, 
	        		"name" + "=?",new String[] { recordName }, null, null, null, null);
	        // The query has no ORDER BY, so when several rows share the name this code does not
	        // fix which one comes first.
	        if (dbCursor != null && !dbCursor.moveToFirst()) {
	        	dbCursor.close();
	        	db.close();
	        	return null;
	        }
	        int id = Integer.parseInt(dbCursor.getString(0));
	        String name = dbCursor.getString(1);
	        String version = dbCursor.getString(2);
	        String path = dbCursor.getString(3);
	        int xmlOrder = Integer.parseInt(dbCursor.getString(4));
	        int persistIfError = Integer.parseInt(dbCursor.getString(5));
	        int reapply = Integer.parseInt(dbCursor.getString(6));
	        int profileMethod = Integer.parseInt(dbCursor.getString(7));
	        String profileFile = dbCursor.getString(8);
	        String profileData = dbCursor.getString(9);
	                
	    	// Values are passed to the constructor in the same order as the table's columns.
	    	PersistEntry mxPersistCSPRecord = new PersistEntry (id, name, version, path, xmlOrder, persistIfError, reapply, profileMethod, profileFile,profileData);
	        dbCursor.close();	        
	        db.close();	
	        
	        return mxPersistCSPRecord;
		}
		catch(Exception e) {
			return null;
		}
	 }
	 
		// Deleting a record by name
		public void deleteRecord(PersistEntry mxPersistCSPRecord) {
			
			// Removes every row whose name equals the record's name; no other field of the record
			// is used, and any exception is dropped.
			try
			{
				SQLiteDatabase db = this.getWritableDatabase();
				
				MxPersistCSPService.scriptRunner.writeAndRunScript("chmod 770 ", PERSIST_MGR_DIR+File.separator+"persistentXmlRecords");
		       	MxPersistCSPService.scriptRunner.writeAndRunScript("chown system:system ", PERSIST_MGR_DIR+File.separator+"persistentXmlRecords");	
		       	
				db.delete("xmlRecords", "name" + " = ?",
						new String[] { String.valueOf(mxPersistCSPRecord.getName()) });
				db.close();
			}
			catch(Exception e) {
			}		
		}
	 
		// Updating a record by name
		public int updateRecord(PersistEntry mxPersistCSPRecord) {
		 	// Stays -1 only when an exception occurs; otherwise it becomes the number of rows
		 	// changed, which is 0 when no row has this name.
		 	int rows = -1;
			try
			{
				SQLiteDatabase db = this.getWritableDatabase();
					
				MxPersistCSPService.scriptRunner.writeAndRunScript("chmod 770 ", PERSIST_MGR_DIR+File.separator+"persistentXmlRecords");
		       	MxPersistCSPService.scriptRunner.writeAndRunScript("chown system:system ", PERSIST_MGR_DIR+File.separator+"persistentXmlRecords");	
		       	
				// The id column is not put here, so each matched row keeps its stored id while
				// every other column takes the record's values.
				ContentValues values = new ContentValues();
				values.put("name", mxPersistCSPRecord.getName());
				values.put("version", mxPersistCSPRecord.getVersion());
				values.put("path", mxPersistCSPRecord.getPath());
				values.put("xmlOrder", mxPersistCSPRecord.getOrder());
				values.put("persistIfError", mxPersistCSPRecord.getIfError());
				values.put("reapply", mxPersistCSPRecord.getReapply());
				values.put("profileMethod", mxPersistCSPRecord.getProfileMethod());
				values.put("profileFile", mxPersistCSPRecord.getProfileFile());
				values.put("profileData", mxPersistCSPRecord.getProfileData());		
						

				rows = db.update("xmlRecords", values, "name" + " = ?",
						new String[] { String.valueOf(mxPersistCSPRecord.getName()) });
				
			} catch (Exception e) {
			}
			return rows;
		}
		
		// Getting the number of records
		public int getRecordCount() {
			try
			{
				// Counts by loading every row into a cursor and taking its size; an empty table
				// gives 0 and a failed query gives -1, and unlike the other access methods no mode
				// or owner commands run first.
				int recordCount = -1;
					
				SQLiteDatabase db = this.getReadableDatabase();
			    String SelectQuery = "SELECT  * FROM xmlRecords";
			    Cursor cursor = db.rawQuery(SelectQuery, null);
			    recordCount = cursor.getCount();
			    cursor.close();
			    db.close();	    
			    
			    return recordCount; 
			}
			catch(Exception e)
			{
				return -1;
			}

	    }
		
		// Recreates the table, keeping the existing records with the default path and reset profile fields
		public void rewriteAllRecords()
		{
			// Rows are collected before the table is dropped. If reading fails partway, the table
			// is left as it was.
			int x;

			List<PersistEntry> recordList = new ArrayList<>();
			// Opening the database sits outside the try, so an exception here reaches the caller,
			// and so do failures of the DROP, CREATE and insert calls further down.
			SQLiteDatabase db = this.getWritableDatabase();

			try
			{
			    // Select All Query
			    String SelectQuery = "SELECT  * FROM xmlRecords ORDER BY xmlOrder ASC, name ASC";
			    Cursor cursorAllRecords = db.rawQuery(SelectQuery, null);
			    // Looping through all rows and adding to list
			    if (cursorAllRecords.moveToFirst()) {
			        do {
			        	 PersistEntry mxPersistCSPRecord = new PersistEntry();
				        	mxPersistCSPRecord.setKey(Integer.parseInt(cursorAllRecords.getString(0)));
				        	mxPersistCSPRecord.setName(cursorAllRecords.getString(1));
				        	mxPersistCSPRecord.setVersion(cursorAllRecords.getString(2));
				        	// The stored path in column 3 is not read; every kept row takes
				        	// persistMgrPath instead, and columns 7 to 9 are skipped because they
				        	// are reset before reinsertion.
				        	mxPersistCSPRecord.setPath(persistMgrPath);
				        	mxPersistCSPRecord.setOrder(Integer.parseInt(cursorAllRecords.getString(4)));
				        	mxPersistCSPRecord.setIfError(Integer.parseInt(cursorAllRecords.getString(5)));
				        	mxPersistCSPRecord.setReapply(Integer.parseInt(cursorAllRecords.getString(6)));
				        	
				            // Adding record to list
				            recordList.add(mxPersistCSPRecord);
			        	
			        } while (cursorAllRecords.moveToNext());
			    }

			    cursorAllRecords.close();
			}
			catch(Exception e)
			{
				if (DebugFlags.errorLogging)
				{
					Log.e("MxPersistCSPService", "get exception xmlRecords");
				}
				db.close();
				return;
			}
			    
			// From here until the loop below finishes, the rows exist only in recordList.
			db.execSQL("DROP TABLE IF EXISTS " + "xmlRecords");
			
			// Uses the same column list and order as onCreate, so the column indices read
			// elsewhere stay valid after the rebuild.
			String CREATE_XML_RECORDS_TABLE = "CREATE TABLE " + "xmlRecords" + "("
					+ "id" + " INTEGER,"
			        + "name" + " TEXT," + "version" + " TEXT,"
			        + "path" + " TEXT,"
			        + "xmlOrder" + " INTEGER,"
			        + "persistIfError" + " INTEGER,"
			        + "reapply" + " INTEGER,"
			        + "profileMethod" + " INTEGER,"
			        + "profileFile" + " TEXT,"
			        + "profileData" + " TEXT" +  ")";
			   
			db.execSQL(CREATE_XML_RECORDS_TABLE);
			
			// rebuild lists for all current records
			PersistEntry[] finalRecordArray = new PersistEntry[recordList.size()];
			finalRecordArray = recordList.toArray(finalRecordArray);
			
			 for(x=0; x < finalRecordArray.length; x++)
			 {
				
				// A row read as id 5 with profileMethod 1 and a profileFile value is written back
				// as id 5 with path persistMgrPath, profileMethod 3 and empty profileFile and
				// profileData; version, xmlOrder, persistIfError and reapply carry over unchanged.
				finalRecordArray[x].setProfileMethod(3);
				finalRecordArray[x].setProfileFile("");		    	
				finalRecordArray[x].setProfileData("");
					
				ContentValues values = new ContentValues();
				values.put("id", finalRecordArray[x].getKey()); 
				values.put("name", finalRecordArray[x].getName());
				values.put("version", finalRecordArray[x].getVersion());
				values.put("path", finalRecordArray[x].getPath());
				values.put("xmlOrder", finalRecordArray[x].getOrder());
				values.put("persistIfError", finalRecordArray[x].getIfError());
				values.put("reapply", finalRecordArray[x].getReapply());
				values.put("profileMethod", finalRecordArray[x].getProfileMethod());
				values.put("profileFile", finalRecordArray[x].getProfileFile());
				values.put("profileData", finalRecordArray[x].getProfileData());		    
	
				// Inserting Row
				db.insert("xmlRecords", null, values);
			 }
			
			// Closing database connection
			db.close(); 
		}


}
