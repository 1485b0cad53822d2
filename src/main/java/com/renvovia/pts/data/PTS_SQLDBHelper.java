/*
 * Wraps an Android SQLite database behind one shared writable connection that is reference-counted
 * under a lock. Each query helper takes the connection with getPTSDBWriter, does one piece of
 * work, and hands it back with closePTSDBWriter in a finally block. When the count reaches zero
 * and closing is not disabled, fullyCloseDB closes and forgets the connection, so the next get
 * reopens it. Tables are not made when the database is created or upgraded; callers build them at
 * run time through createTable or createVirtualTable, which assemble DDL from PTS_DBField entries
 * and run it through _doSQL. Failures are logged and turned into false, -1 or empty-string results
 * rather than thrown.
 */
package com.renvovia.pts.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.cordova.CordovaInterface;

//==============================================================================
public class PTS_SQLDBHelper extends SQLiteOpenHelper
//==============================================================================
{
	static final String STR_LOG_TAG = "PTS_SqlDBHelper";
	private String m_sDBName = null;
	private int m_nVersion = 0;
	private SQLiteDatabase.CursorFactory m_pSQLCursor = null;
	/**
	 * Number of callers currently holding m_pDBWriter; it is raised only after a successful open
	 * in getPTSDBWriter and lowered by each closePTSDBWriter.
	 */
	private int m_nWriterRefCount = 0;
	private SQLiteDatabase m_pDBWriter = null;
	/**
	 * When true, closePTSDBWriter leaves the connection open even at a count of zero, so a run of
	 * helper calls reuses one connection; fullyCloseDB can still close it.
	 */
	private Boolean m_bDisableDBClose = false;
	/**
	 * A ReentrantLock, so fullyCloseDB can take it again while closePTSDBWriter already holds it
	 * on the same thread.
	 */
	private Lock m_lock = new ReentrantLock();

	public PTS_SQLDBHelper(CordovaInterface actContext, String nameOfDB, int DBVersion)
	{
		super(actContext.getActivity(), nameOfDB, null, DBVersion);
		try
		{
			m_sDBName = nameOfDB;
			m_nVersion = DBVersion;
		}
		catch (Exception e)
		{
			 Log.d(STR_LOG_TAG,"constructor: unknown exception");
		}
	}

    @Override
    protected void finalize()
    {
    	 // Releases one reference, so the connection is closed at collection time only if that
    	 // brings the count to zero and closing is not disabled.
    	 closePTSDBWriter();
    }

    
	
//==============================================================================
//  DATABASE HELPERS
//==============================================================================

	/* DB connections Member vars / notes
		================================
		
		m_pDBWriter = the shared connection handed out by getPTSDBWriter()
		m_nWriterRefCount = to track how many active references there are to the connection. Each caller increments / decrements via get and close connections
		m_lock = guards creation and closing of the shared connection across threads
		*/
	 
	public SQLiteDatabase getPTSDBWriter()
	{

			m_lock.lock();
		try
		{		
			// If getWritableDatabase throws, the count is not raised and null may be returned, so
			// a caller that got null must not release; the helpers below check db != null before
			// calling closePTSDBWriter.
			if (m_pDBWriter == null)
			{
					// open the shared connection on first use
					m_pDBWriter = this.getWritableDatabase();
			}
						
			// increment our reference count
			m_nWriterRefCount++;

		}
		catch (Exception e)
		{
        	Log.d(STR_LOG_TAG,"getPTSDBWriter: Exception: " + e.getMessage() );		
        	Log.d(STR_LOG_TAG,"getPTSDBWriter: OnException-RefCounter= " + Integer.toString(m_nWriterRefCount));
		}
		finally
		{
			m_lock.unlock();
		}
			
		// may be null if the database could not be opened
		return m_pDBWriter;
	}	

	public void setDisableDBCloseWriter(Boolean bValue)
	{
		m_bDisableDBClose = bValue;		
	}
	
	public Boolean getDisableDBCloseWriter( )
	{
		return m_bDisableDBClose;
	}
	
	public void closePTSDBWriter( )
	{
		// The same lock as getPTSDBWriter(), so the count and the close can't race an open
		m_lock.lock();
		try
		{
			// Example: two holders give a count of 2; the first close leaves 1 and keeps the
			// connection, the second reaches 0 and closes it. Surplus closes drive the count
			// negative, which still passes the <= 0 test.
			m_nWriterRefCount--;
			if ((m_nWriterRefCount <= 0) && (getDisableDBCloseWriter( ) == false))
			{
				 // Taking m_lock again inside fullyCloseDB works because ReentrantLock counts
				 // holds per thread.
				 fullyCloseDB();
			}
		}
		catch (Exception e)
		{
        	Log.d(STR_LOG_TAG,"closePTSDBWriter: Exception: " + e.getMessage() );
		}
		finally
		{
			m_lock.unlock();
		}
	}

	
	
	public void fullyCloseDB()
	{
			m_lock.lock();
		try
		{
			 // A direct call while references are still held does nothing; after closing, the
			 // count is reset to 0 so a negative count left by surplus closes does not carry into
			 // the next get.
			 if((m_pDBWriter != null) && (m_nWriterRefCount <= 0))
             {
            	 m_pDBWriter.close();
				 m_pDBWriter = null;
				 m_nWriterRefCount = 0;
             }
		}
		catch (Exception e)
		{
			
			
			Log.d(STR_LOG_TAG,"fullyCloseDB: Exception: " + e.getMessage() );

			StackTraceElement[] aStackTrace = e.getStackTrace();
			StackTraceElement pEle = null;
			int nStackTraceCount = aStackTrace.length;
			for (int i = 0; i < nStackTraceCount; i++)
			{
				pEle = aStackTrace[i];
				if (pEle != null)
				{
					Log.d(STR_LOG_TAG, pEle.getMethodName( ) + "on line: " + Integer.toString(pEle.getLineNumber( )) );
				}
			}
			
		}
		finally
		{
			m_lock.unlock();
		}			

	}
	
	//============================================================================== 
    @Override
    public void onCreate(SQLiteDatabase db)  
    //==============================================================================      
            {   
            try
	            {
	            // Only logs: no tables are created when the database file is first made, so
	            // callers must create them with createTable or createVirtualTable.
	            Log.d(STR_LOG_TAG,".oncreate");

            	}
        	catch (Exception e)
        		{
        		Log.d(STR_LOG_TAG,"oncreate: unknown exception");
        		}
            }     

    

	//============================================================================== 
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)  
    //==============================================================================      
            {   

            	try
            	{
	            // Only logs: a version change leaves existing tables and data untouched.
	            Log.d(STR_LOG_TAG,".onupgrade");
            	}
        	catch (Exception e)
        		{
        		Log.d(STR_LOG_TAG,"onUpgrade: unknown exception");
        		}
            }     
    
    
//==============================================================================
//  TABLE DEFINITION HELPERS
//==============================================================================
    //===========================================================================
    public Boolean doesTableExist(String sTablename )
    {
    Boolean bResult = false;
    Cursor pCursor = null;
    SQLiteDatabase db = null;                            
    
    try 
    {
    	// The connection is taken before the name check, so the early return below still passes
    	// through finally, which releases it.
    	db = getPTSDBWriter();
        
    	if (sTablename == null || sTablename.length() <= 0)
    	{		// nothing to look up - just exit
    		return false;
    		
    	}
    	
        if (db != null)
        {
	        // sqlite_master holds one row per schema object; binding type and name as parameters
	        // counts only tables with exactly this name, so a missing table yields 0 and false.
	        pCursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] {"table", sTablename});
            if (pCursor.moveToFirst())
            {
            	int count = pCursor.getInt(0);
            	if (count > 0)
            	{
                    bResult = true;
            	}
            	else
            	{
            		bResult = false;
            	}
            }
        }
    }
    
	catch (Exception e) 
		{       
		bResult = false;
		Log.d(STR_LOG_TAG,"EXCEPTION doesTableExist: " + e.getMessage());         
		StackTraceElement[] aStackTrace = e.getStackTrace();
		StackTraceElement pEle = null;
		int nStackTraceCount = aStackTrace.length;
		for (int i = 0; i < nStackTraceCount; i++) 
		{
			pEle = aStackTrace[i];
			if (pEle != null) 
			{
				Log.d(STR_LOG_TAG, pEle.getMethodName( ) + "on line: " + Integer.toString(pEle.getLineNumber( )) );
			}
		}
		}
 
    finally 
    {
        if (pCursor != null) 
        {
            pCursor.close();
        }
        if (db != null) 
        {
            closePTSDBWriter();
        }
    }
 
    return bResult;
    }
	 
    //===========================================================================
    public Boolean createTable(String sTablename, Vector<PTS_DBField> vFieldList, Boolean bDeleteIfExists)
    {

    try
	    {
	    if (bDeleteIfExists) 
	    	{
            // The drop runs as its own _doSQL call, taking and releasing the shared connection
            // separately from the create.
            _doSQL("DROP TABLE IF EXISTS " + sTablename);
        	}
	    
	    //*****************************************************
	    //  build table creation sql
	    //*****************************************************
	    String sCommand;
	    // IF NOT EXISTS makes a repeat call without bDeleteIfExists leave the existing table and
	    // its columns as they are.
	    sCommand = "CREATE TABLE IF NOT EXISTS " + sTablename ;
	    if (vFieldList.isEmpty() == false)
	    	{
	    	Boolean bFirstField = true;
	        sCommand = sCommand + "(";
	    	// Column definitions come from each field's getSQLStringForTableCreate, joined by
	    	// commas: for fields yielding A and B on table T the command ends in T(A,B). An empty
	    	// list appends no parentheses at all.
	    	for (PTS_DBField pTmpField : vFieldList) 
	    	{
	    		if (!bFirstField)
	    		{
	    			sCommand += ",";
	    		}
	    		sCommand += pTmpField.getSQLStringForTableCreate();
	    		
	    		bFirstField = false;
	    	}
	    	sCommand +=  ")";
	    	}
	    
        _doSQL(sCommand);
        } 
	    
	    catch (Exception e) 
		{       
		Log.d(STR_LOG_TAG,"createTable Exception: " + e.getMessage());         
		}
        
        // The _doSQL result is not used, so true is returned whether or not the statement ran;
        // failures show only in the log.
        return true;
    }
       
	 //===========================================================================
	 public Boolean createVirtualTable(String sTablename, Vector<PTS_DBField> vFieldList, Boolean bDeleteIfExists)
	 {
	
	 try
	     {
	     if (bDeleteIfExists) 
	    	 {
	         _doSQL("DROP TABLE IF EXISTS " + sTablename);
	    	 }
	     
	     //*****************************************************
	     //  build table creation sql
	     //*****************************************************
	     String sCommand;
	     // Uses the fts3 full-text module and has no IF NOT EXISTS, so creating a table that
	     // already exists fails inside _doSQL unless bDeleteIfExists dropped it first; the method
	     // still returns true.
	     sCommand = "CREATE VIRTUAL TABLE " + sTablename + " USING fts3 " ;
	     if (vFieldList.isEmpty() == false)
	     	{
	     	Boolean bFirstField = true;
	         sCommand = sCommand + "(";
	     	for (PTS_DBField pTmpField : vFieldList) 
	     	{
	     		if (!bFirstField)
	     		{
	     			sCommand += ",";
	     		}
	     		sCommand += pTmpField.getSQLStringForTableCreate();
	     		
	     		bFirstField = false;
	     	}
	     	sCommand +=  ")";
	     	}
	     
	         _doSQL(sCommand);
	         } 
	     
	     catch (Exception e) 
	 		{       
				Log.d(STR_LOG_TAG,"createVirtualTable Exception: " + e.getMessage());         
			}
	         
	     return true;
     }
	 //===========================================================================
	 
	 
	public Boolean doSQL(String sCommand)
	{
		return _doSQL(sCommand);
	}
	
    private Boolean _doSQL(String sCommand)
    {
        Boolean bResult = false;
        SQLiteDatabase db = null;              
        
        try
        {
			db = getPTSDBWriter();
	        // If getPTSDBWriter returned null this throws and lands in the catch with false; db
	        // stays null, so finally releases nothing, matching the count that was never raised.
	        db.execSQL(sCommand);
	        bResult = true;
        }
        
    	catch (Exception e) {
    		Log.d(STR_LOG_TAG,"_doSQL:Exception: " + e.getMessage());
    		
			StackTraceElement[] aStackTrace = e.getStackTrace();
			StackTraceElement pEle = null;
			int nStackTraceCount = aStackTrace.length;
			for (int i = 0; i < nStackTraceCount; i++)
			{
				pEle = aStackTrace[i];
				if (pEle != null)
				{
					Log.d(STR_LOG_TAG, pEle.getMethodName( ) + "on line: " + Integer.toString(pEle.getLineNumber( )) );
				}
			}
    		// Returning here still runs the finally block, which releases the connection.
    		return false;
    	}
    	
        finally
         {
            if (db != null)
            {
            	try
            	{
            		closePTSDBWriter();
            	}
            	catch (Exception e)
            	{
            		Log.d(STR_LOG_TAG,"_doSQL: Exception in finally clause: " +e.getMessage( ));
            	}
           }
         }

        return bResult;
    }    
    
	public long doInsert(String sTableName, ContentValues aFieldsAndValues)
	{
		return _doInsert(sTableName, aFieldsAndValues);
	}

    private long _doInsert(String sTableName, ContentValues aFieldsAndValues)
    {
        long nResult = -1;
        SQLiteDatabase db = null;              
        
        try
        {
			db = getPTSDBWriter();
			 
			if (db != null)
			{
				 // SQLiteDatabase.insert returns the new row ID, or -1 on error, which matches
				 // this method's own failure value.
				 nResult = db.insert(sTableName, null, aFieldsAndValues);
			}

        }
        catch (Exception e)
        {
    		Log.d(STR_LOG_TAG,"_doInsert: Exception - " + e.getMessage() );
            nResult = -1;
        }
        finally
         {
            if (db != null)
            {
                closePTSDBWriter();
           }
         }

        return nResult;
    }    
    
    // get next ROWID for a given table
    public long getNextRecId(String sTableName, int nIncrementBy)
    {
        long lResult = 000000;
        SQLiteDatabase db = null;              
        Cursor c = null;            
        
        try
        {
			db = getPTSDBWriter();
			// Example: highest ROWID 41 and nIncrementBy 1 give 42; an empty table gives 0 + 1 =
			// 1. The value is only read, so the table is unchanged.
			String query = "SELECT ROWID FROM " + sTableName + " ORDER BY ROWID DESC limit 1";
			c = db.rawQuery(query, null);
			if ((c != null) && c.moveToFirst()) 
			{
				lResult = c.getLong(0);
			}
			 
			else  
			{
				// we must init to start at 0
				lResult = 0;
			}
			
			lResult = lResult + nIncrementBy;	// add Increment Count
        }
        
        catch (Exception e)
        {
    		Log.d(STR_LOG_TAG,"getNextRecId: Exception - " + e.getMessage() );
            // Any failure, such as a missing table, returns nIncrementBy, the same value an empty
            // table gives.
            lResult = nIncrementBy;
        }
        finally
         {
        	if (c != null)
        	{
        		c.close();
        	}
            if (db != null)
            {
                closePTSDBWriter();
            }
         }
		 
        return lResult;
		 
    }  
    
    // pass any SQL
    // returns the first field of the first row
    // if no row is returned and the query is not a SELECT - returns count of affected rows (uses changes())
    // on error - returns empty string
    public String doRawSqlSingleFieldReturn(String query)
    {
        String sResult = "";
        SQLiteDatabase db = null;              
        Cursor c = null;            
        
        try
        {
			db = getPTSDBWriter();
			
			Boolean bIsSelectClause = false;
			if (query != null)
			{
				// Case-sensitive prefix test: a lowercase select counts as non-SELECT and goes
				// down the changes() path when it returns no rows.
				bIsSelectClause = query.startsWith("SEL");
			}
			
			 
			c = db.rawQuery(query, null);
			
			if ((c != null) && c.moveToFirst()) 
			{
				sResult = c.getString(0);
			}
			else
			{
				if (bIsSelectClause == true)
				{
					sResult = "";
				}
				else
				{
					 // A non-SELECT that returned no rows is answered with SQLite's changes(), the
					 // row count of the most recent INSERT, UPDATE or DELETE on this connection;
					 // an UPDATE matching 3 rows yields "3".
					 if (c != null)
					 {
						 // The first cursor is closed before c is reassigned, since finally only
						 // closes whichever cursor c holds last.
						 c.close();
					 }
					 // try to get row affected
					 c = db.rawQuery("SELECT changes() AS affected_row_count", null);
					 if ((c != null) && c.moveToFirst()) 
					{
						sResult = c.getString(0);		// rows affected count
					}
				}
			}
        }
        catch (Exception e)
        {
    		Log.d(STR_LOG_TAG,"doRawSqlSingleFieldReturn: Exception - " + e.getMessage() );
            // Errors give the same empty string as a SELECT with no rows, so the two cases can't
            // be told apart by the result.
            sResult = "";
        }
        finally
         {
        	if (c != null)
        	{
        		c.close();
        	}
            if (db != null)
            {
                closePTSDBWriter();
            }
         }
		 
        return sResult;
		 
    }  
}
