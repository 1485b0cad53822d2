package com.renvovia.pts.tracerplus.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.renvovia.pts.data.PTS_DBField;
import com.renvovia.pts.data.PTS_DBFilterField;
import com.renvovia.pts.data.PTS_DBFilterField.eFilterOperator;
import com.renvovia.pts.data.PTS_DBFilterField.eFilterType;
import com.renvovia.pts.data.PTS_SQLDBHelper;
import com.midanor.io.PTS_TCPHost;
import com.midanor.tpconnect.TPC_SyncClient;
import com.midanor.tpconnect.TPC_SyncFilter;
import com.midanor.tpconnect.TPC_SyncMgr;
import com.midanor.tpconnect.TPC_SyncSession;
import com.midanor.tpconnect.TPC_SyncSessionMgr;
import com.midanor.tracerplus.licensing.TPDeviceMgr;
import com.midanor.tracerplus.oem.TP_OEM;

import java.util.Iterator;
import java.util.Vector;

import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;

// Create, query and update the SQLite database for an application.
public class PTS_TPDB  
{
	static String STR_LOG_TAG = "PTS_TP_DB";
	
	public static int INT_TPCLIVEPROCESSES_PER_SESSION = 4;

	public static int INT_TPCLIVEPROCESSID_SELECT = 1;
	public static int INT_TPCLIVEPROCESSID_INSERT = 2;
	public static int INT_TPCLIVEPROCESSID_UPDATE = 3;
	public static int INT_TPCLIVEPROCESSID_DELETE = 4;
	
	public static String STR_FIELDNAME_RECID = "rec_id";
	
	public static String STR_TABLENAME_REGISTRATION = "Registration";
	public static String STR_FIELDNAME_DEVICEID = "DeviceId";
	public static String STR_FIELDNAME_OPMODE = "OpMode";
	public static String STR_FIELDNAME_REGCODE = "RegCode";
	
	static String STR_TABLENAME_SESSIONPREFIX = "Session";
	public static String STR_TABLENAME_LIVE_SUFFIX = "_Live";
	public static String STR_FIELDNAME_SESSIONDATAFIELDPREFIX = "Field";
	public static String STR_FIELDNAME_LIVEROWSTATE = "RowState";
	public static String STR_FIELDNAME_LIVEROW_KEYDATA = "TPCLive_KeyData";
	
	public static String STR_FIELDNAME_BLOBKEY = "key_id";
	public static String STR_FIELDNAME_BLOBFIELDINDEX = "field_index";
	public static String STR_FIELDNAME_BLOB = "blob";
	
	static String STR_TABLENAME_DROPDOWN_PREFIX = "_DD";
	static String STR_TABLENAME_BLOB_SUFFIX = "_Blob";
	
	static String STR_FIELDNAME_DISPLAYVALUE = "DisplayValue";
	static String STR_FIELDNAME_DBVALUE = "DBValue";
	static String STR_FIELDNAME_FILTERVALUE1 = "FilterValue";
	
	public static String STR_TABLENAME_USERS = "Users";
	public static String STR_FIELDNAME_USERNAME = "username";
	public static String STR_FIELDNAME_PASSWORD = "password";
	public static String STR_FIELDNAME_SESSIONMASK = "sessionmask";
	
	static String STR_TABLENAME_APPSTATE = "AppState";
	public static String STR_FIELDNAME_STATEVARIABLE = "variable";
	public static String STR_FIELDNAME_SESSIONINDEX = "sessionindex";
	public static String STR_FIELDNAME_FIELDINDEX = "fieldindex";
	public static String STR_FIELDNAME_VALUE = "value";
	
	public static String STR_ROWSTATE_INSERTED = "INSERTED";
	public static String STR_ROWSTATE_EDITED = "EDITED";
	public static String STR_ROWSTATE_SUCCESS = "SUCCESS";
		
	public static final Integer INT_DB_MAX_SESSIONS = 32;
	public static final Integer INT_DB_MAX_SESSIONFIELDS = 100;
	static final Integer INT_DBVERSION = 8;
	
	// Store a reference to the Cordova interface.
	private CordovaInterface m_pContext = null;
	
	// Store a reference to a SQL-based database access class.
	private PTS_SQLDBHelper m_pSQLDBHelper = null;
	
	// Tracks whether a local post is in progress.
	private Boolean m_bPostingLocal = false;
	
	// Vector to store result sets open from SELECTs.
	private Vector<Cursor> m_aResultSets = null;
	
	// Store instance of database writer.
	private SQLiteDatabase m_pDBWriter = null;
	
	// Store the sync manager used for TPC/Live.
	private TPC_SyncMgr m_pTPCLiveSyncMgr = null;
	
	// Store an instance of a sync client used for active TPC/Live operations (such as posts).
	private TPC_SyncClient m_pTPCLiveSyncClient = null;
	
	// Store de device manager used to check registration data and other device specific items.
	private TPDeviceMgr m_pDeviceMgr = null;
	
	// Vector of the last record count store for live (TPC Live) queries.
	Vector<PTS_DBRecordCountsStore> m_aDBLastRecordCounts = null;
	
	
	/***********************************************************************************
	 *  Constructors and destructors
	 * 
	 */
	public PTS_TPDB(CordovaInterface pContext)
	{
		m_pContext = pContext;
	}
		
	/***********************************************************************************
	 *  Auxiliary and helper methods
	 * 
	 *
	 * @return PTS_SQLDBHelper
	 */
	public PTS_SQLDBHelper getSQLDatabase() 
	{
		try
		{
			if ( m_pSQLDBHelper == null )
			{
				m_pSQLDBHelper = new PTS_SQLDBHelper( m_pContext, TP_OEM.getAppDBName(m_pContext), INT_DBVERSION );
			}
		}
		catch( Exception e ) { Log.d( STR_LOG_TAG, "getSQLDatabase: Exception: " + e.getMessage() ); }
		
		return m_pSQLDBHelper;
	}
	
	//
	// Returns the sync manager for TPC/Live-related operations.
	public TPC_SyncMgr getTPCLiveSyncMgr()
	{
		try
		{
			if ( m_pTPCLiveSyncMgr == null )
			{
				m_pTPCLiveSyncMgr = new TPC_SyncMgr( m_pContext );
				m_pTPCLiveSyncMgr.setTPDeviceMgr( getTPDeviceMgr() );
			}
		}
		catch( Exception e ) { Log.d( STR_LOG_TAG, "getTPCLiveSyncMgr: Exception: " + e.getMessage() ); }
		
		return m_pTPCLiveSyncMgr;
	}
	// end: getTPCLiveSyncMgr()
	
	//
	// Returns the device manager for the device.
	public TPDeviceMgr getTPDeviceMgr()	
	{
		if ( m_pDeviceMgr == null ) 
		{
			m_pDeviceMgr = new TPDeviceMgr( m_pContext );
		}
		
		return m_pDeviceMgr;
	}
	// end: getTPDeviceMgr()
	
	//
	// Store the last record count for the given session and grid ID key.  This will be used to
	// 	retrieve the count if live selects are unavailable or the return has no data (i.e. live data
	// 	was disconnected during the select and we default back to the local selection).
	public void setLastLiveRecordCount( int nSessionIndex, String sGridID, int nValue )
	{
		// Create a Vector if needed.
		if ( m_aDBLastRecordCounts == null )
		{
			m_aDBLastRecordCounts = new Vector<PTS_DBRecordCountsStore>();
		}
		
		// Iterate the Vector and check for matching session and key.
		Iterator<PTS_DBRecordCountsStore> iCounts = m_aDBLastRecordCounts.iterator();
		Boolean bFound = false;
		while( iCounts.hasNext() )
		{
			PTS_DBRecordCountsStore pTmpCount = iCounts.next();
			
			if ( pTmpCount != null )
			{
				if ( pTmpCount.getSessionIndex() == nSessionIndex )
				{
					if ( pTmpCount.getGridID().equalsIgnoreCase( sGridID ) )
					{
						pTmpCount.setLastRecordCount( nValue );
						bFound = true;
						break;
					}
				}
			}
		}
		
		// If nothing was found, create a new entry.
		if ( bFound == false )
		{
			PTS_DBRecordCountsStore pNewCount = new PTS_DBRecordCountsStore();
			pNewCount.setSessionIndex( nSessionIndex );
			pNewCount.setGridID( sGridID );
			pNewCount.setLastRecordCount( nValue );
			m_aDBLastRecordCounts.add( pNewCount );
		}
	}
	// end: setLastLiveRecordCount()
	
	
	// See if there is a last record count value for the given session and key.  If one is found,
	// 	return it.
	public int getLastLiveRecordCount( int nSessionIndex, String sGridID )
	{
		int nResult = 0;
		try
		{
			if ( m_aDBLastRecordCounts != null )
			{
				// Iterate the Vector and check for matching session and key.
				Iterator<PTS_DBRecordCountsStore> iCounts = m_aDBLastRecordCounts.iterator();
				while( iCounts.hasNext() )
				{
					PTS_DBRecordCountsStore pTmpCount = iCounts.next();
					
					if ( pTmpCount != null )
					{
						if ( pTmpCount.getSessionIndex() == nSessionIndex )
						{
							if ( pTmpCount.getGridID().equalsIgnoreCase( sGridID ) )
							{
								nResult = pTmpCount.getLastRecordCount();
								break;
							}
						}
					}
				}
				// end: while( iCounts.hasNext() )
			}
		}
		catch ( Exception e )
		{
			nResult = -1;
			Log.d( STR_LOG_TAG, "getLastLiveRecordCount: Exception: " + e.getMessage() );
		}
		
		return nResult;
	}
	// end: getLastLiveRecordCount();

	// Routine to return a JSONObject array of TPC/Live hosts and whether they are currently
	// 	connected.  If no live hosts are configured, null is returned.
	public JSONObject getTPCLiveConnectionStatus()
	{
		JSONObject jsonResult = null;
		JSONArray jsonTPCHosts = null;
		
		Vector<PTS_TCPHost> pTmpSyncHosts = null;
		
		pTmpSyncHosts = getTPCLiveSyncMgr().getHostsList();
		
		if ( pTmpSyncHosts != null )
		{
			try
			{
				// Check each host to see if it is live and then check to see if it is connected.
				Iterator<PTS_TCPHost> iHosts = pTmpSyncHosts.iterator();
				while ( iHosts.hasNext() )
				{
					PTS_TCPHost pTmpHost = iHosts.next();
					
					if ( pTmpHost != null )
					{					
						if ( pTmpHost.getIsLive() )
						{
							if ( jsonTPCHosts == null )
							{
								jsonTPCHosts = new JSONArray();
							}
							
							JSONObject jsonTPCHost = new JSONObject();
							jsonTPCHost.put( "host", pTmpHost.getHostAddress() );
							
							// Store the connection state.
							
							// See if we have a sync client connection for this host.
							TPC_SyncClient pTmpClient = _getTPCLiveSyncClient( pTmpHost.getHostId() );
							
							if ( pTmpClient == null )
							{
								jsonTPCHost.put( "connected", "false" );
							}
							else
							{	
								Boolean bLoginResult = false;

								// Test the connection.
								if ( pTmpClient.isConnectionActive() )
								{
									jsonTPCHost.put( "connected", "true" );
								}
								else
								{
									Boolean bConnected = false;
									
									// attempt to re-connect
									pTmpClient.fullyShutDownConnection();
									
									bLoginResult = pTmpClient.doLoginForTPCLiveStatus();
									if ( bLoginResult == true )
									{
										bConnected = true;
										
										// If the client is kept alive, send pending records for its live sessions.
										if ( pTmpClient.getKeepAlive() == true )
										{
											Vector<TPC_SyncSession> aSessions = pTmpClient.getSessionMgr().getSessionList();
											if ( aSessions != null )
											{
												int nSessionCount = aSessions.size();																						
												for ( int i = 0; i < nSessionCount; i++ )
												{
													TPC_SyncSession pSession = aSessions.get( i );
													
													if ( pSession != null )
													{
													   if ( pTmpHost.getHostId() == pSession.getTPCLiveHostID() )
													   {
														  // Only sessions that are live enabled are checked.
														  if ( pSession.getTPCLiveEnabled() == true )
														  {
															  // Send pending records if enabled.
															  if ( getTPCLiveSyncMgr().getAutoSendRecsOnReconnect() == true )
															  {
																  doSendPendingRecords( pSession.getIndex(), pSession.getTPCLiveHostID(), pSession.getTPCLiveProfileID() );
															  }
														  }
													   }
													}
												}
												// end: for ( int i = 0; i < nSessionCount; i++ )
											}
											// end: if ( aSessions != null )
										}
									}
									// end: if ( bLoginResult == true )
									else
									{
										pTmpClient.fullyShutDownConnection();
										bConnected = false;
									}
									
									if ( bConnected == true )
									{
										jsonTPCHost.put( "connected", "true" );
									}
									else
									{
										jsonTPCHost.put( "connected", "false" );
									}
								}
								// end else to: if ( pTmpClient.isConnectionActive() )
								
							}
							// end else to: if ( pTmpClient == null )
							
							jsonTPCHosts.put( jsonTPCHost );
						}
					
					}
					// end: if ( pTmpHost != null )
				}
				// end: while( iHosts.hasNext() )
				
				// Store the results.
				if ( jsonTPCHosts != null )
				{
					jsonResult = new JSONObject();
					jsonResult.put( "hosts", jsonTPCHosts );
				}
			}
			catch( Exception e ) 
			{ 
				Log.d( STR_LOG_TAG, "getTPCLiveConnectionStatus: Exception: " + e.getMessage() );
				jsonResult = null;
			}
		}
		// end: if ( pTmpSyncHosts != null )
		
		return jsonResult;
	}
	// end: getTPCLiveConnectionStatus()
		

	/***********************************************************************************
	 * 
	 * Methods for TPC Live capability.
	 * 
	 */
	private TPC_SyncClient _getTPCLiveSyncClient( int nHostID )
	{
		TPC_SyncClient pResult = null;
	
		// Basic logic for re-using potentially active clients.  See if a sync client is already available
		// 	to try to re-use it.
		// If the saved client is still busy, then we allocate a new client.
		// If the saved client is still available, but the host's IP or port has changed, then we also need to allocate a new
		//  sync client.  We do not reset the client's host IP due to concurrency issues.
				
		
		try
		{
			// Start with the saved client.
			pResult = m_pTPCLiveSyncClient;
			
			// See if we have a live sync manager.
			TPC_SyncMgr pTmpMgr = getTPCLiveSyncMgr();
			if ( pTmpMgr != null )
			{
				if ( pResult == null )
				{
					m_pTPCLiveSyncClient = pTmpMgr.getNewSyncClient( nHostID );
					m_pTPCLiveSyncClient.setTPDatabase( this );
					m_pTPCLiveSyncClient.setKeepAlive( true );
					m_pTPCLiveSyncClient.setSessionMgr( pTmpMgr.getSessionSyncMgr() );
					
					// Store our new client.					
					pResult = m_pTPCLiveSyncClient;
				}
				else
				{
					// If the client is busy, we need to allocate a new one.
					if ( pResult.getIsBusy() == true )
					{
						pResult = pTmpMgr.getNewSyncClient( nHostID );
						pResult.setTPDatabase( this );
						pResult.setKeepAlive( false );
						pResult.setSessionMgr( pTmpMgr.getSessionSyncMgr() );
					}
					else
					{
						// If the client is available, see if the host info has changed for the given 
						// 	Host ID.
						PTS_TCPHost pNewHost = pTmpMgr.getHostById( nHostID );
						if ( pNewHost != null )
						{
							if (!pNewHost.getHostAddress().equals( pResult.getHostAddress() ) ||
								 pNewHost.getHostPort() != pResult.getHostPort() )
							{
								pResult = pTmpMgr.getNewSyncClient( nHostID );
								pResult.setTPDatabase( this );
								pResult.setKeepAlive( true );
								pResult.setSessionMgr( pTmpMgr.getSessionSyncMgr() );
								// The new client is saved in place of the old one, whose connection closes
								m_pTPCLiveSyncClient.fullyShutDownConnection();
								m_pTPCLiveSyncClient = pResult;
							}
						}
						// end: if ( pNewHost != null )
					}
					// end: else to: if ( pResult.getIsBusy() == true )
				}
				// end: else part of: if ( pResult == null )
			}
			// end: if ( pTmpMgr != null )
		}
		catch( Exception e ) 
		{ 
			Log.d( STR_LOG_TAG, "_getTPCLiveSyncClient: Exception: " + e.getMessage() );
			pResult = null;
		}
		
		return pResult;
	}
	// end: _getTPCLiveSyncClient()
	
	
	//
	// Drop all TPC/Live session tables from Tracer Plus DB.
	public void dropAllTPCLiveTempTables()
	{
		SQLiteDatabase db = _getDBWriter();
		Cursor pCursor = null;
		
		try
		{
			Boolean bNextTableFound = false;
			String sLikeTablename = "";
			if ( db != null )
			{
				// Iterate through the sessions and drop all tables found for TPC/Live sessions.
				for ( int i = 0; i < INT_DB_MAX_SESSIONS; i++ )
				{
					String sDropStatement = "";
					
					sLikeTablename = _getSessionTableName( i, true, "" ) + "_%";
					pCursor = db.rawQuery( "SELECT name FROM sqlite_master WHERE type = ? AND name LIKE ?", 
							new String[] {"table", sLikeTablename } );
					
					bNextTableFound = pCursor.moveToFirst();
					while( bNextTableFound )
					{
						sDropStatement = "DROP TABLE " + pCursor.getString( 0 );
						try { db.execSQL( sDropStatement ); }
						catch( Exception e ) { Log.d( STR_LOG_TAG, "Exception during " + sDropStatement + ": " + e.getMessage() ); }
						
						bNextTableFound = pCursor.moveToNext();
					}
					// end: while ( bNextTableFound )
					
					if ( pCursor != null )
					{
						pCursor.close();
						pCursor = null;
					}
				}
				// end: for ( int i = 0; i < INT_DB_MAX_SESSIONS; i++ )
			}
			// end: if ( db != null )
		} 
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "dropAllTPCLiveTempTables: Exception: " + e.getMessage() );
		} 
		finally
		{
			if ( pCursor != null ) { pCursor.close(); }
			if ( db != null ) { _closeDBWriter(); }
		}	
	}
	// end: dropAllTPCLiveTempTables()

	
	// Shut down any active TPC/Live connections.
	public void closeTPCLiveConnections()
	{		
		try
		{
			if ( m_pTPCLiveSyncClient != null ) 
			{ 
				m_pTPCLiveSyncClient.fullyShutDownConnection(); 
				m_pTPCLiveSyncClient = null;
			}
		}
		catch( Exception e ) 
		{ 
			Log.d( STR_LOG_TAG, "closeTPCLiveConnections: Exception: " + e.getMessage() );
		}
	}
	// end: closeTPCLiveConnections()

	
	/***********************************************************************************
	 * 
	 * Methods to access result sets as needed/used.
	 * 
	 */
	
	// Helper routine to close out a cursor's results and clear its memory allocation.
	// Rationale is to provide a common approach and any post-processing options as required.
	public void releaseResultSet( int nIndex )
	{
		try
		{
			Cursor pCursor = getResultSet( nIndex );
			if ( pCursor != null ) { pCursor.close(); }
			
			// Close DB Writer.
			_closeDBWriter();
			
			if ( _getResultSets().size() > nIndex )
			{
				_getResultSets().remove( nIndex );
			}
		}
		catch ( Exception e ) 
		{ 
			Log.d( STR_LOG_TAG, "releaseResultSet: Exception: " + e.getMessage() );
			e.printStackTrace();
		} 
	}
	
	
	//
	// Return the set of result sets.
	//
	private Vector<Cursor> _getResultSets()
	{
		Vector<Cursor> pResult = null;
		
		try
		{
			if ( m_aResultSets == null ) { m_aResultSets = new Vector<Cursor>(); }
			pResult = m_aResultSets;
		}
		catch( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "_getResultSets: Exception: " + e.getMessage() );
			pResult = null;
		}
		
		return pResult;
	}
	
	
	// 
	// Return a reference to the specific result set requested.
	//
	// Note: This routine is meant for local/internal use.  The Cursor is being returned and should be
	// 		 directly manipulated by the calling routine.  It should not be exposed to the bridge.
	public Cursor getResultSet( int nIndex )
	{
		Cursor pResult = null;
		
		try
		{
			if ( m_aResultSets != null )
			{
				if ( nIndex >= 0 && nIndex < m_aResultSets.size() )
				{
					pResult = m_aResultSets.get( nIndex );
				}
			}
		}
		catch( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "getResultSet: Exception: " + e.getMessage() );
			e.printStackTrace();
			pResult = null;
		}
		
		return pResult;
	}
	// end: getResultSet()
	
	
	/***********************************************************************************
	 * 
	 * Methods for creating tables in the DB
	 * 
	 */	
	//
	// Check whether a table exists in the database.
	//
	public Boolean doesTableExist( String sTablename )
	{
		Boolean bResult = false;
		
		try
		{
			bResult = getSQLDatabase().doesTableExist( sTablename );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "doesTableExist: Exception: " + e.getMessage() );
			bResult = false;
		}
		
		return bResult;
	}
	//
	//
	// Create the Registration table if it doesn't exist.
	//
	public Boolean createRegistrationTable()
	{
		Boolean bResult = false;
		
		try
		{
			// Check to see if the registration table exists.
			if ( doesTableExist( STR_TABLENAME_REGISTRATION ) == true )
			{
				bResult = true;
			}
			else
			{
				// Create the table as it doesn't exist.
				Vector<PTS_DBField> vFieldsList = new Vector<PTS_DBField>();
				PTS_DBField pField;
				
				// Build the fields for the table.
				PTS_DBField pKeyField = new PTS_DBField( STR_FIELDNAME_RECID, PTS_DBField.eDBFieldType.ftInteger, true );
				pKeyField.setAutoIncrement( true );
				vFieldsList.add( pKeyField );
				
				// DeviceID
				pField = new PTS_DBField( STR_FIELDNAME_DEVICEID, PTS_DBField.eDBFieldType.ftString, false );
				vFieldsList.add( pField );				
				
				// Operating Mode
				pField = new PTS_DBField( STR_FIELDNAME_OPMODE, PTS_DBField.eDBFieldType.ftString, false );
				vFieldsList.add( pField );				
				
				// Registration Code
				pField = new PTS_DBField( STR_FIELDNAME_REGCODE, PTS_DBField.eDBFieldType.ftString, false );
				vFieldsList.add( pField );				
				
				// Request the DB helper create the table.
				bResult = getSQLDatabase().createTable( STR_TABLENAME_REGISTRATION, vFieldsList, false );
			}
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "createRegistrationTable: Exception: " + e.getMessage() );
			bResult = false;
		}
		
		return bResult;
	}
	// end: createRegistrationTable()
	
	
	/**
	 * Check to see if the session table exists for a session.
	 * @param nSessionIndex	Index of the session to check for the table exist.
	 * @param bAsTPCLiveTable Indicates if we are checking the live table name
	 * @return
	 */
	public Boolean doesSessionTableExist( int nSessionIndex, Boolean bAsTPCLiveTable, String sTPCLiveGridID )	
	{
		Boolean bResult = false;
		try
		{
			String sTableName = _getSessionTableName( nSessionIndex, bAsTPCLiveTable, sTPCLiveGridID );
			bResult = doesTableExist( sTableName );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "doesSessionTableExist:" + e.getMessage() ); 
		}
		
		return bResult;
	}
	// end: doesSessionTableExist()

	
	public Boolean createUsersTable()
	{
		Boolean bResult = false;
		
		try
		{
			String sTableName = _getUsersTableName();
			bResult = createUsersTable( sTableName );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "createUsersTable: Exception: " + e.getMessage() );
			bResult = false;
		}

		return bResult;
	}
	// end: createUsersTable()
	
	
	//
	// Create application state database table.  This will be used to save/restore variables, such as screen
	//  orientation and screen number.
	//
	public Boolean createAppStateTable()
	{
		Boolean bResult = false;
		
		try
		{
			String sTableName = _getAppStateTableName();
			bResult = createAppStateTable( sTableName );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "createAppStateTable: Exception: " + e.getMessage() );
			bResult = false;
		}
		
		return bResult;
	}
	//
	// end: createAppStateTable()
	

	/**
	 * Creates the database table for Tracer Plus database user records on the device.
	 * @return
	 */
	public Boolean createUsersTable( String sTableName )
	{
		Boolean bResult = false;
		
		try
		{	
			
			if ( sTableName == null || sTableName.length() <= 0 )
			{
				return false;
			}
			
			// Check to see if the users table exists.
			if ( doesTableExist( sTableName ) == true )
			{
				bResult = true;
			}
			else
			{
				// Create the table as it doesn't exist.
				Vector<PTS_DBField> vFieldsList = new Vector<PTS_DBField>();
				PTS_DBField pField;
				
				// Build the fields for the table.
				PTS_DBField pKeyField = new PTS_DBField( STR_FIELDNAME_RECID, PTS_DBField.eDBFieldType.ftInteger, true );
				pKeyField.setAutoIncrement( true );
				vFieldsList.add( pKeyField );
				
				// Username
				pField = new PTS_DBField( STR_FIELDNAME_USERNAME, PTS_DBField.eDBFieldType.ftString, false );
				vFieldsList.add( pField );				
				
				// Password
				pField = new PTS_DBField( STR_FIELDNAME_PASSWORD, PTS_DBField.eDBFieldType.ftString, false );
				vFieldsList.add( pField );				
				
				// Session Mask
				pField = new PTS_DBField( STR_FIELDNAME_SESSIONMASK, PTS_DBField.eDBFieldType.ftString, false );
				vFieldsList.add( pField );				
				
				// Request the DB helper create the table.
				bResult = getSQLDatabase().createTable( sTableName, vFieldsList, false );
			}
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "createUsersTable: Exception: " + e.getMessage() );
			bResult = false;
		} 
		
		return bResult;
	}
	// end: createUsersTable( sTableName )


	public Boolean createAppStateTable( String sTableName )
	{
		Boolean bResult = false;
		
		try
		{	
			
			if ( sTableName == null || sTableName.length() <= 0 )
			{
				return false;
			}
			
			// Check to see if the app state table exists.
			if ( doesTableExist( sTableName ) == true )
			{
				bResult = true;
			}
			else
			{
				// Create the table as it doesn't exist.
				Vector<PTS_DBField> vFieldsList = new Vector<PTS_DBField>();
				PTS_DBField pField;
				
				// Build the fields for the table.
				PTS_DBField pKeyField = new PTS_DBField( STR_FIELDNAME_RECID, PTS_DBField.eDBFieldType.ftInteger, true );
				pKeyField.setAutoIncrement( true );
				vFieldsList.add( pKeyField );
				
				// State Variable
				pField = new PTS_DBField( STR_FIELDNAME_STATEVARIABLE, PTS_DBField.eDBFieldType.ftString, false );
				vFieldsList.add( pField );				
								
				// Session Index
				pField = new PTS_DBField( STR_FIELDNAME_SESSIONINDEX, PTS_DBField.eDBFieldType.ftString, false );
				vFieldsList.add( pField );				
				
				// Field Index
				pField = new PTS_DBField( STR_FIELDNAME_FIELDINDEX, PTS_DBField.eDBFieldType.ftString, false );
				vFieldsList.add( pField );				
				
				// Value
				pField = new PTS_DBField( STR_FIELDNAME_VALUE, PTS_DBField.eDBFieldType.ftString, false );
				vFieldsList.add( pField );				
				
				// Request the DB helper create the table.
				bResult = getSQLDatabase().createTable( sTableName, vFieldsList, false );
			}
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "createAppStateTable: Exception: " + e.getMessage() );
			bResult = false;
		} 
		
		return bResult;
	}
	// end: createAppStateTable( sTableName )


	
	public Boolean createSessionTable( int nSessionIndex, Boolean bAsTPCLiveTable, String sTPCLiveGridID )
	{
		Boolean bResult = false;
		
		try
		{
			String sTableName = _getSessionTableName( nSessionIndex, bAsTPCLiveTable, sTPCLiveGridID );
			bResult = createSessionTable( sTableName );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "createSessionTable: Exception: " + e.getMessage() );
			bResult = false;
		}
		
		return bResult;
	}
	//
	// Creates the fields for a session table.  If a session table already exists, it is left intact.
	public Boolean createSessionTable( String sTableName )
	{
		Boolean bResult = false;
		
		try
		{
			if ( sTableName == null || sTableName.length() <= 0 )
			{
				return false;
			}
			
			// Check to see if the table exists and is setup.
			if ( doesTableExist( sTableName ) == true )
			{
				bResult = true;
			}
			else
			{
				// Create the table as it doesn't exist.
				Vector<PTS_DBField> vFieldsList = new Vector<PTS_DBField>();
				PTS_DBField pField;
				
				// Build the fields for the table.
				PTS_DBField pKeyField = new PTS_DBField( STR_FIELDNAME_RECID, PTS_DBField.eDBFieldType.ftInteger, true );
				pKeyField.setAutoIncrement( true );
				vFieldsList.add( pKeyField );
								
				// Add all the pre-defined session fields.
				for ( int i = 1; i <= INT_DB_MAX_SESSIONFIELDS; i++ )
				{
					String sFieldname = STR_FIELDNAME_SESSIONDATAFIELDPREFIX + String.valueOf( i );
					
					pField = new PTS_DBField( sFieldname, PTS_DBField.eDBFieldType.ftString, false );
					vFieldsList.add( pField );
				}
				
				// Finally, add the TPC Live support fields.
				// RowState field:
				pField = new PTS_DBField( STR_FIELDNAME_LIVEROWSTATE, PTS_DBField.eDBFieldType.ftString, false );
				vFieldsList.add( pField );
				
				// KeyData field
				pField = new PTS_DBField( STR_FIELDNAME_LIVEROW_KEYDATA, PTS_DBField.eDBFieldType.ftString, false );
				vFieldsList.add( pField );
				
				// Request that the database create the table as request.
				bResult = getSQLDatabase().createTable( sTableName, vFieldsList, false );
			}
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "createSessionTable: Exception: " + e.getMessage() );
			bResult = false;
		}
		return bResult;
	}
	// end: createSessionTable()
	
	
	// Create a database table as defined within the parameters.
	public Boolean createTable( String sTableName, JSONArray jsFieldList )
	{
		Boolean bResult = false;
		
		try
		{
			if ( sTableName == null || sTableName.length() <= 0 )
			{
				return false;
			}
			
			// Check to see if the table exists.
			if ( doesTableExist( sTableName ) == true )
			{
				bResult = true;
			}
			else
			{
				Integer nFieldCount = 0;
				String sFieldName = "";
				
				if ( jsFieldList != null )
				{
					nFieldCount = jsFieldList.length();
				}

				// Create the table as it doesn't exist.
				Vector<PTS_DBField> vFieldsList = new Vector<PTS_DBField>();
				PTS_DBField pField;
				
				// Build the fields for the table.
				PTS_DBField pKeyField = new PTS_DBField( STR_FIELDNAME_RECID, PTS_DBField.eDBFieldType.ftInteger, true );
				pKeyField.setAutoIncrement( true );
				vFieldsList.add( pKeyField );
								
				// Add the fields from the field list, starting with the second entry.
				for ( int i = 1; i < nFieldCount; i++ )
				{
					sFieldName = jsFieldList.getJSONObject( i ).getString( "name" );
					
					pField = new PTS_DBField( sFieldName, PTS_DBField.eDBFieldType.ftString, false );
					vFieldsList.add( pField );
				}
				
				// Request that the database create the table as request.
				bResult = getSQLDatabase().createTable( sTableName, vFieldsList, false );
			}
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "createTable: Exception: " + e.getMessage() );
			bResult = false;
		}

		return bResult;
	}
	// end: createTable()
		
	
	
	/***********************************************************************************
	 * 
	 * Helper method to get database table names required by multiple routines or derived
	 *  by a formula.
	 * 
	 *************************************************************************************/
	
	/**
	 * Returns the next record id that should be used for the given session's table.
	 * @param nSessionIndex	Index of the session whose table the record is appended to.
	 * @return
	 */
	public long getNextRecId( Integer nSessionIndex, int nIncrementBy )
	{
		String sTableName = STR_TABLENAME_SESSIONPREFIX + Integer.toString( nSessionIndex + 1 );
		return getNextRecId( sTableName, nIncrementBy );
	}
	
	/**
	 * Returns the next record id that should be used for the given table.
	 * @param sTableName	Name of table to append record to.
	 * @return
	 */
	public long getNextRecId( String sTableName, int nIncrementBy )
	{
		return getSQLDatabase().getNextRecId( sTableName, nIncrementBy );
	}
	
	// Returns the name of the users table.
	public static String _getUsersTableName()
	{
		return STR_TABLENAME_USERS;
	}

	// Returns the name of the application state table.
	public static String _getAppStateTableName()
	{
		return STR_TABLENAME_APPSTATE;
	}

	
	/**
	 * Returns the name of the session table based on the session index.
	 * @param nSessionIndex
	 * @param bAsTPCLiveTable
	 * @return
	 */
	public static String _getSessionTableName( Integer nSessionIndex, Boolean bAsTPCLiveTable, String sTPCLiveGridID )
	{
		String sTableName = STR_TABLENAME_SESSIONPREFIX + Integer.toString( nSessionIndex + 1 );
		if ( bAsTPCLiveTable )
		{
			sTableName += STR_TABLENAME_LIVE_SUFFIX;
			
			// See if we need to append the grid ID if one was given.
			if ( sTPCLiveGridID != null && sTPCLiveGridID.length() > 0 )
			{
				sTableName += "_" + sTPCLiveGridID;
			}
		}
		
		return sTableName;
	}
	
	
	/**
	 * Returns the name of a drop-down table based on nDropDownIndex.
	 * @param nSessionIndex		Index of session this dropdown applies to.
	 * @param nDropDownIndex	Index of the drop down.
	 * @return String			Table name as determined by the logic.
	 */
	public static String _getSessionDropDownTableName( Integer nSessionIndex, Integer nDropDownIndex, Boolean bAsTPCLiveTable )
	{		
		String sTableName = _getSessionTableName( nSessionIndex, false, null ) + STR_TABLENAME_DROPDOWN_PREFIX + Integer.toString( nDropDownIndex + 1 );
		
		// Update the table name based on live enabled or not.
		if ( bAsTPCLiveTable )
		{
			sTableName += STR_TABLENAME_LIVE_SUFFIX;
		}
		
		return sTableName;
	}
	
	
	/**
	 * Returns the name of the blob table associated with session nSessionIndex.
	 * @param nSessionIndex
	 * @return String that is the table name.
	 */
	public static String _getSessionBlobTableName( Integer nSessionIndex, Boolean bAsTPCLiveTable )
	{
		String sTableName =  _getSessionTableName( nSessionIndex, false, null ) + STR_TABLENAME_BLOB_SUFFIX;
		
		// Update the table name based on live enabled or not.
		if ( bAsTPCLiveTable )
		{
			sTableName += STR_TABLENAME_LIVE_SUFFIX;
		}
		
		return sTableName;
	}
	
	
	/***********************************************************************************
	 * 
	 * Methods for creating tables in the DB for drop downs
	 * 
	 */	
	
	public Boolean doesSessionDropDownTableExist( int nSessionIndex, int nDropDownIndex, Boolean bAsTPCLiveTable )
	{
		Boolean bResult = false;
		try
		{
			String sDDTableName = _getSessionDropDownTableName( nSessionIndex, nDropDownIndex, bAsTPCLiveTable );
			bResult = getSQLDatabase().doesTableExist( sDDTableName );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "doesSessionDropDownTableExist: Exception: " + e.getMessage() );
			bResult = false;
		}
		return bResult;
	}
	// end: doesSessionDropDownTableExist()
	
	
	public Boolean createSessionDropDownTable( int nSessionIndex, int nDropDownIndex, Boolean bAsVirtualTPCTable )
	{
		Boolean bResult = false;
		try
		{			
			String sTableName = _getSessionDropDownTableName( nSessionIndex, nDropDownIndex, bAsVirtualTPCTable );
			bResult = createSessionDropDownTable( sTableName );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "createSessionDropDownTable: Exception: " + e.getMessage() );
			bResult = false;
		}
		return bResult;
	}
	// end: createSessionDropDownTable( nDropDownIndex )
	
	
	/**
	 * Creates session drop-down table in the database with table name sTableName.
	 * @param sTableName			Table name to use for drop-down data.
	 * @return
	 */
	public Boolean createSessionDropDownTable( String sTableName )
	{
		Boolean bResult = false;
		try
		{	
			Boolean bRecreateTable = false;
			
			if ( sTableName == null || sTableName.length() <= 0 )
			{
				return false;
			}
			
			// Check to see if the table exists and is setup.
			if ( bRecreateTable == false && doesTableExist( sTableName ) == true )
			{
				// Drop down table exists and it should so we don't need to anything.
				bResult = true;
			}
			else
			{
				// Create an instance of the DB. Create the table as it doesn't exist.
				Vector<PTS_DBField> vFieldsList = new Vector<PTS_DBField>();
				PTS_DBField pField;
				
				// Create a key field for the DB table.
				PTS_DBField pKeyField = new PTS_DBField( STR_FIELDNAME_RECID, PTS_DBField.eDBFieldType.ftInteger, true );
				pKeyField.setAutoIncrement( true );
				vFieldsList.add( pKeyField );

				pField = new PTS_DBField( STR_FIELDNAME_DISPLAYVALUE, PTS_DBField.eDBFieldType.ftString, false );
				vFieldsList.add( pField );
				
				pField = new PTS_DBField( STR_FIELDNAME_DBVALUE, PTS_DBField.eDBFieldType.ftString, false );
				vFieldsList.add( pField );
				
				pField = new PTS_DBField( STR_FIELDNAME_FILTERVALUE1, PTS_DBField.eDBFieldType.ftString, false );
				vFieldsList.add( pField );
				
				// Request that the DB helper create the table.
				bResult = getSQLDatabase().createTable( sTableName, vFieldsList, bRecreateTable );
			}
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "createSessionDropDownTable: Exception: " + e.getMessage() );
			bResult = false;
		}	
		return bResult;
	}
	// end: createSessionDDTable( sTableName )
	
	
	/***********************************************************************************
	 * 
	 * Methods for creating blob table in the DB
	 * 
	 */	
	/**
	 * Create database table for blob records if it doesn't already exist.
	 * @param nSessionIndex  Index of session.
	 * @param bAsVirtualTPCTable Indicates if the TPC/Live blob table name should be used.
	 * @return
	 */
	public Boolean createSessionBlobTable( int nSessionIndex, Boolean bAsVirtualTPCTable )
	{
		Boolean bResult = false;
		try
		{
			String sTableName = _getSessionBlobTableName( nSessionIndex, bAsVirtualTPCTable );
			bResult = createSessionBlobTable( sTableName );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "createSessionBlobTable: Exception: " + e.getMessage() );
			bResult = false;
		}
		
		return bResult;
	}
	// end: createSessionBlobTable( nSessionIndex, bAsVirtualTPCTable )
	
	
	/**
	 * Create database table for blob records if it doesn't already exist.
	 * @param sTableName	Table name to use for BLOB data.
	 * @return
	 */
	public Boolean createSessionBlobTable( String sTableName )
	{
		Boolean bResult = false;
		try
		{	
			Boolean bRecreateTable = false;

			if ( sTableName == null || sTableName.length() <= 0 )
			{
				return false;
			}
			
			// Check to see if the table exists and is setup.
			if ( bRecreateTable == false && doesTableExist( sTableName ) == true )
			{
				// Blob table exists and it should so we don't need to anything.
				bResult = true;
			}
			else
			{
				// Create an instance of the DB. Create the table as it doesn't exist.
				Vector<PTS_DBField> vFieldsList = new Vector<PTS_DBField>();
				
				// Create a key field for the DB table.
				PTS_DBField pKeyField = new PTS_DBField( STR_FIELDNAME_RECID, PTS_DBField.eDBFieldType.ftInteger, true );
				pKeyField.setAutoIncrement( true );
				vFieldsList.add( pKeyField );
				
				vFieldsList.add(new PTS_DBField( STR_FIELDNAME_BLOBKEY, PTS_DBField.eDBFieldType.ftInteger, false ) );				
				vFieldsList.add(new PTS_DBField( STR_FIELDNAME_BLOBFIELDINDEX, PTS_DBField.eDBFieldType.ftInteger, false ) );				
				vFieldsList.add(new PTS_DBField( STR_FIELDNAME_BLOB, PTS_DBField.eDBFieldType.ftText, false ) );				
				
				// Request that the DB helper create the table.
				bResult = getSQLDatabase().createTable( sTableName, vFieldsList, bRecreateTable );
			}
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "createSessionBlobTable: Exception: " + e.getMessage() );
			bResult = false;
		}	
		return bResult;
	}
	// end: createSessionBlobTable( sTableName )
	
	
	/***********************************************************************************
	 * 
	 * Methods for querying table data
	 * 
	 *************************************************************************************/

	/**
	 * Returns query record based upon the whereData/filterType parameters from the session table identified by nSessionIndex.
	 * @param nSessionIndex Index of session to query
	 * @param jsonFieldData	Map of DB fields to get values for.  Map contains an array with field name and returnfield index
	 * @param jsonWhereData Map of Fields and Values to use in the WHERE clause.
	 * @param pFilterType	Indicates if the where clause is an AND type filter or an OR type filter.
	 * @param jsonOrderBy Map of fields used to specify the sorting clause.
	 * @param nOffset       Offset position (i.e. row number) to start with for returning records.  If negative, no record offset is used.
	 * @param nLimit        Maximum number of records that the query should return.  If negative, no limit is set. 
	 * @param jsonTPCLiveData	JSON objects containing properties to indiciate that the query should be done don the server
	 * 				if the value "enabled" is set to the value true.
	 * @param bReturnRowIndex	Indiciates if the return set should include a field indicating the row location in the recordset.
	 * @param nRequestedRecId	If a recId is given, the return result will move to the record id's position in the
	 * 	matching record set and return it and the records after it as indicated (i.e. limit and offset given).
	 * @return
	 */
	public JSONObject selectSessionData( int nSessionIndex, JSONArray jsonFieldData, JSONArray jsonWhereData, 
										 eFilterType pFilterType, JSONArray jsonOrderBy, Integer nOffset, Integer nLimit, 
										 JSONObject jsonTPCLiveData, Boolean bReturnRowIndex, Integer nRequestedRecId  )
	{
		JSONObject pResultSet = null;
		TPC_SyncMgr pSyncMgr = null;
		TPC_SyncClient pTmpClient = null;
		
		try
		{
			Boolean bUseTPCLive = false;
			int nTPCLiveHostID = -1;
			int nTPCLiveProfileID = -1;
			Boolean bUseTPCLiveCacheData = false;
			String sTPCLiveGridID = "";
			
			if ( jsonTPCLiveData != null && jsonTPCLiveData.length() > 0 )
			{
				if ( jsonTPCLiveData.has( "enabled" ) == true )
				{
					bUseTPCLive = jsonTPCLiveData.getBoolean( "enabled" );
				}
				
				// Check to see if we should use live synchronization for this query.
				if ( bUseTPCLive == true )
				{
					if ( jsonTPCLiveData.has( "hostid" ) == true )
					{
						nTPCLiveHostID = jsonTPCLiveData.getInt( "hostid" );
					}
					if ( jsonTPCLiveData.has( "profileid" ) == true )
					{
						nTPCLiveProfileID = jsonTPCLiveData.getInt( "profileid" );
					}
					if ( jsonTPCLiveData.has( "usecachedata" ) == true )
					{
						bUseTPCLiveCacheData = jsonTPCLiveData.getBoolean( "usecachedata" );
					}
					if ( jsonTPCLiveData.has( "livegrid_id" ) == true )
					{
						sTPCLiveGridID = jsonTPCLiveData.getString( "livegrid_id" );
					}
				}
			}
			
			// When a query request is made with live use and cache data enabled, look up the live key data
			// 	in the local cache table and use it as the where clause for the live query.
			if ( bUseTPCLive == true && bUseTPCLiveCacheData == true )
			{
				int nResultSet = -1;
								
				try 
				{
					// Select the rec_id and live key data fields from the cache table.
					String[] aSelectFields = new String[2];
					aSelectFields[0] = STR_FIELDNAME_RECID;
					aSelectFields[1] = STR_FIELDNAME_LIVEROW_KEYDATA;
					
					Vector<PTS_DBFilterField> vWhereFields = _convertJSONWhereToVectorWhere( jsonWhereData );
					nResultSet = selectData( _getSessionTableName( nSessionIndex, bUseTPCLive, sTPCLiveGridID ),
											 aSelectFields,
											 vWhereFields, 
											 PTS_DBFilterField.eFilterType.eftAnd );
					
					// Use the stored live key data of the first record as the new jsonWhereData.
					Cursor cTmp = getResultSet( nResultSet );
					JSONArray jsonLiveWhereClause = null;
					if ( cTmp != null )
					{						
						cTmp.moveToFirst();
												
						String sJSONWhere = cTmp.getString( cTmp.getColumnIndex( STR_FIELDNAME_LIVEROW_KEYDATA ) );
						if ( sJSONWhere != null )
						{
							jsonLiveWhereClause = new JSONArray( sJSONWhere );
						}
					}
					
					// Set the return parameters.
					jsonWhereData = jsonLiveWhereClause;
					bUseTPCLiveCacheData = false;
				} 
				catch (Exception e) 
				{
					Log.d( STR_LOG_TAG, "selectSessionData(Live request) Exception: " + e.getMessage() );
				} 
				finally
				{
					releaseResultSet( nResultSet );
				}				
			}
			
			// Always create the dynamic session table before further use.
			Boolean bLiveSelectResult = bUseTPCLiveCacheData;
			createSessionTable( nSessionIndex, bUseTPCLive, sTPCLiveGridID );
					
			if ( bUseTPCLive == true && bUseTPCLiveCacheData == false )
			{
				// Always delete the current cache table before the live sync as the cached data from the last sync should be dropped.
				deleteAllSessionData( nSessionIndex, true, sTPCLiveGridID );
				
				try
				{
					pSyncMgr = getTPCLiveSyncMgr();
					int nProcessID = nSessionIndex + 1;
						
					// Get a live sync manager and select data based upon the where data.
					if( pSyncMgr != null )
					{
						pSyncMgr.setSyncFilters( nTPCLiveProfileID, nProcessID, jsonWhereData, pFilterType );
					}
					
					pTmpClient = _getTPCLiveSyncClient( nTPCLiveHostID );
					if ( pTmpClient != null )
					{			
						pTmpClient.setSyncFilters( nTPCLiveProfileID, nProcessID, jsonWhereData, pFilterType );						
						pTmpClient.setFilterType( pFilterType );
						pTmpClient.setSyncOverrideFields( nTPCLiveProfileID, nProcessID, jsonFieldData );
						bLiveSelectResult = pTmpClient.selectLiveData( nSessionIndex, nTPCLiveProfileID, sTPCLiveGridID, nOffset, nLimit );
						
						// Clear the override fields after a call so that if there are any saves/updates, they
						// 	are done properly.
						pTmpClient.getSyncOverrideFields().clear();
					}
				}
				catch ( Exception e )
				{
					pTmpClient = null;
				}
			}
			
			// If using information from a successful live lookup, we will not be applying a where/limit/offset
			//  as the server should have already done the record select retrieval.
			if ( bUseTPCLive == true && bUseTPCLiveCacheData == false && bLiveSelectResult == true )
			{
				// We want to perform a local select of all fields.  This way any server side return found ID's confirmed and
				//  output fields line up properly.
				nOffset = -1;
				nLimit = -1;
				jsonWhereData = null;
			}			
			
			// Do the query.
			if ( bLiveSelectResult == true )
			{			
				pResultSet = selectData( _getSessionTableName( nSessionIndex, bUseTPCLive, sTPCLiveGridID ),
						 		  	     jsonFieldData, 
						 		  	     jsonWhereData, 
						 		  	     pFilterType,
									     jsonOrderBy,
									     nOffset,
									     nLimit,
									     false,
									     bReturnRowIndex,
									     nRequestedRecId );
				
				if ( pResultSet != null )
				{
					pResultSet.put( "istpclive", true );
				}
			}
			else
			{
				// Regular data source path... always treat TPC Live data as if false to preserve table creation.
				pResultSet = selectData( _getSessionTableName( nSessionIndex, false, null ),
		 		  	     		    	 jsonFieldData, 
		 		  	     		    	 jsonWhereData, 
		 		  	     		    	 pFilterType,
									     jsonOrderBy,
									     nOffset,
									     nLimit,
									     false,
									     bReturnRowIndex,
									     nRequestedRecId );
				
				if ( pResultSet != null )
				{
					pResultSet.put( "istpclive", false );
				}
			}
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "selectSessionData: Exception: " + e.getMessage() );
		} 
		finally
		{
			if ( pSyncMgr != null )
			{
				pSyncMgr.clearAllSyncFilters();
			}
			// Clear filters on client.
			if ( pTmpClient != null ) 
			{ 
				pTmpClient.clearAllDBFilters(); 
				pTmpClient.clearAllSyncFilters();
			}
		}
		
		return pResultSet;
	}
	// end: selectSessionData()
	
	

	/**
	 * Returns a cursor for the records matching the whereData/filterType parameters from the session table identified by nSessionIndex.
	 * @param nSessionIndex Index of session to query
	 * @param jsonFieldData	Map of DB fields to get values for.  Map contains an array with field name and returnfield index
	 * @param jsonWhereData Map of Fields and Values to use in the WHERE clause.
	 * @param pFilterType	Indicates if the where clause is an AND type filter or an OR type filter.
	 * @param sOrderBy      Sorting clause.
	 * @param nOffset       Offset position (i.e. row number) to start with for returning records.  If negative, no record offset is used.
	 * @param nLimit        Maximum number of records that the query should return.  If negative, no limit is set. 
	 * @param jsonTPCLiveData	JSON objects containing properties to indiciate that the query should be done don the server
	 * 				if the value "enabled" is set to the value true.
	 * @return
	 */
	public Cursor selectSessionData_getCursor( int nSessionIndex, JSONArray jsonFieldData, JSONArray jsonWhereData, 
										 eFilterType pFilterType, String sOrderBy, Integer nOffset, Integer nLimit, 
										 JSONObject jsonTPCLiveData )
	{
		Cursor pResultSet = null;
		
		try
		{
			Boolean bUseTPCLive = false;
			int nTPCLiveHostID = -1;
			int nTPCLiveProfileID = -1;
			Boolean bUseTPCLiveCacheData = false;
			String sTPCLiveGridID = "";
			
			if ( jsonTPCLiveData != null && jsonTPCLiveData.length() > 0 )
			{
				if ( jsonTPCLiveData.has( "enabled" ) == true )
				{
					bUseTPCLive = jsonTPCLiveData.getBoolean( "enabled" );
				}
				
				// Check to see if we should use live synchronization for this query.
				if ( bUseTPCLive == true )
				{
					if ( jsonTPCLiveData.has( "hostid" ) == true )
					{
						nTPCLiveHostID = jsonTPCLiveData.getInt( "hostid" );
					}
					if ( jsonTPCLiveData.has( "profileid" ) == true )
					{
						nTPCLiveProfileID = jsonTPCLiveData.getInt( "profileid" );
					}
					if ( jsonTPCLiveData.has( "usecachedata" ) == true )
					{
						bUseTPCLiveCacheData = jsonTPCLiveData.getBoolean( "usecachedata" );
					}
					if ( jsonTPCLiveData.has( "livegrid_id" ) == true )
					{
						sTPCLiveGridID = jsonTPCLiveData.getString( "livegrid_id" );
					}
				}
			}
			
			// When a query request is made with live use and cache data enabled, look up the live key data
			// 	in the local cache table and use it as the where clause for the live query.
			if ( bUseTPCLive == true && bUseTPCLiveCacheData == true )
			{
				int nResultSet = -1;
								
				try 
				{
					// Select the rec_id and live key data fields from the cache table.
					String[] aSelectFields = new String[2];
					aSelectFields[0] = STR_FIELDNAME_RECID;
					aSelectFields[1] = STR_FIELDNAME_LIVEROW_KEYDATA;
					
					Vector<PTS_DBFilterField> vWhereFields = _convertJSONWhereToVectorWhere( jsonWhereData );
					if ( vWhereFields != null && vWhereFields.size() > 0 )
					{
						nResultSet = selectData( _getSessionTableName( nSessionIndex, bUseTPCLive, sTPCLiveGridID ),
												 aSelectFields,
												 vWhereFields, 
												 PTS_DBFilterField.eFilterType.eftAnd );
						
						// Use the stored live key data of the first record as the new jsonWhereData.
						Cursor cTmp = getResultSet( nResultSet );
						JSONArray jsonLiveWhereClause = null;
						if ( cTmp != null )
						{						
							cTmp.moveToFirst();
													
							String sJSONWhere = cTmp.getString( cTmp.getColumnIndex( STR_FIELDNAME_LIVEROW_KEYDATA ) );
							if ( sJSONWhere != null )
							{
								jsonLiveWhereClause = new JSONArray( sJSONWhere );
							}
						}					
						
						// Set the return parameters.
						jsonWhereData = jsonLiveWhereClause;
					}
					
					// Always set this to false and then re-enable it as required.
					bUseTPCLiveCacheData = false;
				} 
				catch (Exception e) 
				{
					Log.d( STR_LOG_TAG, "selectSessionData_getCursor(Live request) Exception: " + e.getMessage() );
				} 
				finally
				{
					if ( nResultSet >= 0 ) { releaseResultSet( nResultSet ); }
				}				
			}
			
			// Always create the dynamic session table before further use.
			Boolean bLiveSelectResult = bUseTPCLiveCacheData;
			createSessionTable( nSessionIndex, bUseTPCLive, sTPCLiveGridID );
					
			if ( bUseTPCLive == true && bUseTPCLiveCacheData == false )
			{
				// Always delete the current cache table before the live sync as the cached data from the last sync should be dropped.
				deleteAllSessionData( nSessionIndex, true, sTPCLiveGridID );
				
				try
				{
					TPC_SyncClient pTmpClient = null;

					TPC_SyncMgr pSyncMgr = getTPCLiveSyncMgr();					
					int nProcessID = nSessionIndex + 1;
						
					// Get a live sync manager and select data based upon the where data.
					if( pSyncMgr != null )
					{
						pSyncMgr.setSyncFilters( nTPCLiveProfileID, nProcessID, jsonWhereData, pFilterType );
					}
					
					pTmpClient = _getTPCLiveSyncClient( nTPCLiveHostID );
					if ( pTmpClient != null )
					{			
						pTmpClient.setFilterType( pFilterType );
						pTmpClient.setSyncOverrideFields( nTPCLiveProfileID, nProcessID, jsonFieldData );
						bLiveSelectResult = pTmpClient.selectLiveData( nSessionIndex, nTPCLiveProfileID, sTPCLiveGridID, nOffset, nLimit );
						
						// Clear the override fields after a call so that if there are any saves/updates, they
						// 	are done properly.
						pTmpClient.getSyncOverrideFields().clear();
					}
				}
				catch ( Exception e )
				{
				}
			}
			
			// If using information from a successful live lookup, we will not be applying a where/limit/offset
			//  as the server should have already done the record select retrieval.
			if ( bUseTPCLive == true && bUseTPCLiveCacheData == false && bLiveSelectResult == true )
			{
				// We want to perform a local select of all fields.  This way any server side return found ID's confirmed and
				//  output fields line up properly.
				nOffset = -1;
				nLimit = -1;
				jsonWhereData = null;
			}			
			
			// Do the query.
			if ( bLiveSelectResult == true )
			{			
				pResultSet = selectData_GetCursor( _getSessionTableName( nSessionIndex, bUseTPCLive, sTPCLiveGridID ),
						 		  	     jsonFieldData, 
						 		  	     jsonWhereData, 
						 		  	     pFilterType,
									     sOrderBy,
									     nOffset,
									     nLimit,
									     false );
			}
			else
			{
				// Regular data source path... always treat TPC Live data as if false to preserve table creation.
				pResultSet = selectData_GetCursor( _getSessionTableName( nSessionIndex, false, null ),
		 		  	     		    	 jsonFieldData, 
		 		  	     		    	 jsonWhereData, 
		 		  	     		    	 pFilterType,
									     sOrderBy,
									     nOffset,
									     nLimit,
									     false );
			}
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "selectSessionData_getCursor: Exception: " + e.getMessage() );
		} 
		
		return pResultSet;
	}
	// end: selectSessionData_getCursor()
	

	/**
	 * Performs a select based upon the SQL query built from the parameters.
	 * @param sTableName   Name of table to query into.
	 * @param jsonFieldData Map of DB fields to get values for.  Map contains an array with field name and returnfield index
	 * @param jsonWhereData Map of Fields and Values to use in the WHERE clause.
	 * @param pFilterType	Indicates if the where clause is an AND type filter or an OR type filter.
	 * @param jsonOrderBy Map of fields used to specify the sorting clause.
	 * @param nOffset       Offset position (i.e. row number) to start with for returning records.  If negative, no record offset is used.
	 * @param nLimit        Maximum number of records that the query should return.  If negative, no limit is set. 
	 * @return
	 */
	public JSONObject selectData( String sTableName, JSONArray jsonFieldData, JSONArray jsonWhereData, 
				  		      eFilterType pFilterType, JSONArray jsonOrderBy, Integer nOffset, Integer nLimit, Boolean bCreateTable,
				  		      Boolean bReturnRowIndex, Integer nRequestedRecId )
	{
		JSONObject pResultSet = null;
		
		SQLiteDatabase db = null;
		Cursor c = null;
		
		try
		{
			// Get an instance of the DB reader for the SQLite instance.
			db = _getDBWriter();

			if ( bCreateTable )
			{
				createTable( sTableName, jsonFieldData );
			}
			else
			{
				if ( getSQLDatabase().doesTableExist( sTableName ) == false )
				{
					return null;
				}
			}
			
			// If the caller wants to query all records, but return the recordset to a given
			// 	criteria, then we override the nOffset variable.
			if ( nRequestedRecId >= 0 )
			{
				// Convert the record id into the record index position via a record count query.
				String sWhereFieldForRecId = _getSQLWhereClause( jsonWhereData, pFilterType, false );
				String sRecIdToFind = nRequestedRecId.toString();	
				if ( sWhereFieldForRecId.length() > 0 ) { sWhereFieldForRecId = "(" + sWhereFieldForRecId + ") AND "; }
				sWhereFieldForRecId = sWhereFieldForRecId + STR_FIELDNAME_RECID + "<=" + sRecIdToFind;
				
				int nRowIndex = getRecordCount( sTableName, sWhereFieldForRecId );
				nOffset = nRowIndex - 1;
			}
			
			// Build an array of items representing the fields for the select.
			Boolean bNotFoundReturn = false; 
			Integer nFieldCount = 0;
			if ( jsonFieldData != null )
			{
				nFieldCount = jsonFieldData.length();
			}
			
			String aColumns[] = new String[nFieldCount];
			String aNotFoundValues[] = new String[nFieldCount];
			String aStaticReturnValues[] = new String[nFieldCount];
			int aReturnFieldIndexValues[] = new int[nFieldCount];
			
			// Store the field names to return in the output.
		    for ( int i = 0; i < nFieldCount; i++ )
		    {
		    	JSONObject pTmp = jsonFieldData.getJSONObject( i );
		    	aColumns[i] = pTmp.getString( "name" );
		    	if ( pTmp.has( "notfound" ) )
		    	{
		    		aNotFoundValues[i] = pTmp.getString( "notfound" );
		    		bNotFoundReturn = true;
		    	}
		    	if ( pTmp.has( "staticfound" ) )
		    	{
		    		aStaticReturnValues[i] = pTmp.getString( "staticfound" );
		    	}
		    	
		    	if ( pTmp.has( "returnfield" ) )
		    	{
		    		aReturnFieldIndexValues[i] = pTmp.getInt( "returnfield" );
		    	}
		    	else
		    	{
		    		aReturnFieldIndexValues[i] = -1;
		    	}
		    }
			
		    // Build the where clause.
		    String sWhereFieldClause = _getSQLWhereClause( jsonWhereData, pFilterType, false );
		    		    
		    // Build the sort clause.
		    String sOrderBy = _getSQLSortClause( jsonOrderBy, false );
		    Log.d( STR_LOG_TAG, "ORDER BY: " + sOrderBy );
		    
		    
		    // Build the limit expression (i.e. if one is needed).
		    String sLimitClause = null;
		    if ( nOffset >= 0 && nLimit >= 0 )
		    {
		    	sLimitClause = nOffset.toString() + ", " + nLimit.toString();
		    }
		    
		    // Make the DB request.
			c = db.query( sTableName, aColumns, sWhereFieldClause, null, null, null, sOrderBy, sLimitClause );
			c.moveToFirst();
			
			// store the record count for the return recordset.
			int nResultCount = c.getCount();
			
			// Store the results in a string array.
			String aResults[] = new String[nFieldCount];
			
			pResultSet = new JSONObject();
			
			JSONArray pRowset = new JSONArray();
			
			// Iterate the result set and append into return recordset.
			if ( nResultCount > 0 )
			{
				JSONArray pFieldList = null;
				for ( int j = 0; j < nResultCount; j++ ) 
				{
					pFieldList = new JSONArray();
					for ( int i = 0; i < nFieldCount; i++ ) 
					{
						JSONObject pFieldObj = new JSONObject();
						
						// Get all the field values for this row in the recordset.
						aResults[i] = c.getString( c.getColumnIndex( aColumns[i] ) );
						
						// Add the field into the jSON return for the field.
						pFieldObj.put( "name", c.getColumnName( i ) );
						
						// If the caller wants the row index included, then we must go and build the value
						//  if we hit the right field name.
						if ( bReturnRowIndex == true && c.getColumnName( i ).equals( STR_FIELDNAME_RECID ) )
						{
						    // Let's get the rec id value for the current row and now select that record id
							String sRecIdAtRow = aResults[i];
							Vector<PTS_DBFilterField> vWhereDataForRowId = new Vector<PTS_DBFilterField>();
							PTS_DBFilterField pRecIdField = new PTS_DBFilterField();
							pRecIdField.setName( STR_FIELDNAME_RECID );
							pRecIdField.setValue( sRecIdAtRow );
							pRecIdField.setFilterOperator( eFilterOperator.efoLessThanOrEqual );
							vWhereDataForRowId.add( pRecIdField );
							int nRowIndex = getRecordCount( sTableName, vWhereDataForRowId, eFilterType.eftAnd );
							nRowIndex--;
							
							// Verify the row index by moving to that position in the whole table and
							//  comparing the rec_id found there.
							Cursor tmpC = db.query( sTableName, aColumns, null, null, null, null, null, null );
							if ( tmpC.moveToPosition( nRowIndex ) == true )
							{
								int nRecIdSanityCheck = tmpC.getInt( tmpC.getColumnIndex( STR_FIELDNAME_RECID ) );
								if ( nRecIdSanityCheck == Integer.parseInt( sRecIdAtRow ) )
								{						
									pFieldObj.put( "rowindex", nRowIndex );
								}
								else
								{
									pFieldObj.put( "rowindex", 0 );
								}
							}
							else
							{
								pFieldObj.put( "rowindex", -1 );
							}
							tmpC.close();
						}
						// end: if ( c.getColumnName( i ) == STR_FIELDNAME_RECID )
						
						// Select the data point value to use.
						String sValue = "";
						if ( aStaticReturnValues[i] != null )
						{
							// Use the static value.
							sValue = aStaticReturnValues[i];
						}
						else if ( aResults[i] != null )
						{
							// use whatever the data value is.
							sValue = aResults[i];
						}
						
						if ( aReturnFieldIndexValues[i] != -1 )
						{
							// We always add the returnfield property if one is given.  This way the calling
							//  routine can know if the results value should actually go to a different field index.
							pFieldObj.put( "returnfield", aReturnFieldIndexValues[i] );
						}

						pFieldObj.put( "value", sValue );
						
						// Add the field object for the field into the field list for this row.
						pFieldList.put( pFieldObj );
					}
					// end: for ( int i = 0; i < nFieldCount; i++ ) 
					
					// Add the row/fields into the recordset.
					pRowset.put( pFieldList );
					c.moveToNext();
				}				
				// end: for ( int j = 0; j < nResultcount; j++ )	
			}
			else
			{
				// Check to see if we found nothing and we have a notfound value...if found and no notfound value exists
				//  for a particular field, then we do nothing.
				if ( bNotFoundReturn )
				{
					JSONArray pFieldList = new JSONArray();
					for ( int i = 0; i < nFieldCount; i++ ) 
					{
						if ( aNotFoundValues[i] == null || !aNotFoundValues[i].equals( "DO_NOTHING" ) )
						{
							JSONObject pFieldObj = new JSONObject();
							
							// Set the name of the field to the aColumn value.
							pFieldObj.put( "name", aColumns[i] );
							
							// Use whatever the results said.
							String sValue = "";
							if ( aNotFoundValues[i] != null )
							{
								sValue = aNotFoundValues[i];
							}
							
							if ( aReturnFieldIndexValues[i] != -1 )
							{
								// We always add the returnfield property if one is given.  This way the calling
								//  routine can know if the results value should actually go to a different field index.
								pFieldObj.put( "returnfield", aReturnFieldIndexValues[i] );
							}
							
							pFieldObj.put( "value", sValue );
							pFieldList.put( pFieldObj );								
						}
					}
					pRowset.put( pFieldList );
				}
			}
			
			pResultSet.put( "rowset", pRowset );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "selectData(using JSON): Exception: " + e.getMessage() );
		} 
		finally
		{
			if ( c != null ) { c.close(); }
			if ( db != null ) { _closeDBWriter(); }
		}
		
		return pResultSet;
	}
	
	
	// Return the cursor for a given query.
	public Cursor selectData_GetCursor( String sTableName, JSONArray jsonFieldData, JSONArray jsonWhereData, 
									     eFilterType pFilterType, String sOrderBy, Integer nOffset, Integer nLimit, Boolean bCreateTable )
	{
		Cursor c = null;
		
		SQLiteDatabase db = null;
		try
		{
			// Get an instance of the DB reader for the SQLite instance.
			db = _getDBWriter();

			if ( bCreateTable )
			{
				createTable( sTableName, jsonFieldData );
			}
			else
			{
				if ( getSQLDatabase().doesTableExist( sTableName ) == false )
				{
					return null;
				}
			}
			
			// Build an array of items representing the fields for the select.
			Integer nFieldCount = 0;
			if ( jsonFieldData != null )
			{
				nFieldCount = jsonFieldData.length();
			}
			
			String aColumns[] = new String[nFieldCount];
			
			// Store the field names to return in the output.
		    for ( int i = 0; i < nFieldCount; i++ )
		    {
		    	JSONObject pTmp = jsonFieldData.getJSONObject( i );
		    	aColumns[i] = pTmp.getString( "name" );
		    }
			
		    // make the where clause.
		    String sWhereFieldClause = _getSQLWhereClause( jsonWhereData, pFilterType, false );
		    		    
		    // Build the limit expression (i.e. if one is needed).
		    String sLimitClause = null;
		    if ( nOffset >= 0 && nLimit >= 0 )
		    {
		    	sLimitClause = nOffset.toString() + ", " + nLimit.toString();
		    }
		    
		    // Make the DB request.
			c = db.query( sTableName, aColumns, sWhereFieldClause, null, null, null, sOrderBy, sLimitClause );
			c.moveToFirst();	
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "selectData_GetCursor(using JSON): Exception: " + e.getMessage() );
			return c;
		} 
		finally
		{
			if ( db != null ) { _closeDBWriter(); }
		}
		
		return c;
	}
	// end: selectData_GetCursor()
	
	
	public String getBlobForKeyAndField(String sTableName, String sRecId, int nFieldIndex)
	{
		String sResult = "";
		Cursor c = null;
		
		SQLiteDatabase db = null;
		try
		{
			// Get an instance of the DB reader for the SQLite instance.
			db = _getDBWriter();
			
			// Build an array of items representing the fields for the select.
			String aColumns[] = new String[1];
			String sWhereFieldClause = STR_FIELDNAME_BLOBKEY + "=" + sRecId + " AND " + STR_FIELDNAME_BLOBFIELDINDEX + "=" + nFieldIndex;
			String sLimitClause = "0, 1";
		    aColumns[0] = STR_FIELDNAME_BLOB;
		    
		    // Make the DB request.
			c = db.query( sTableName, aColumns, sWhereFieldClause, null, null, null, null, sLimitClause );
			int nResultCount = c.getCount();
			if ( nResultCount > 0 )
			{
				c.moveToFirst();		
				sResult = c.getString( c.getColumnIndex( aColumns[0] ) );
			}
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "getBlobForKeyAndField: Exception: " + e.getMessage() );
			return sResult;
		} 
		finally
		{
			if ( c != null ) { c.close(); }
			if ( db != null ) { _closeDBWriter(); }
		}
		
		return sResult;		
	}
	// end: getBlobForKeyAndField()

	
	/**
	 * Returns the number of entries in the sTablename data table matching the where data.
	 * @param sTablename
	 * @param vWhereData
	 * @return
	 */
	public Integer getRecordCount( String sTablename, Vector<PTS_DBFilterField> vWhereData, eFilterType eAndOr )
	{
		Integer nResult = -1;
		
		SQLiteDatabase db = null;
    
		try
		{
			// Get an instance of the DB reader for the SQLite instance.
			db = _getDBWriter();
			
			if ( doesTableExist( sTablename ) == false )
			{
				nResult = 0;
				return nResult;
			}
		
		    // The count query is built and run directly.
			String sWhereClause = _getSQLWhereClause( vWhereData, eAndOr, false, sTablename, false );
			nResult = (int) queryNumEntries( db, sTablename, sWhereClause, null );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "getRecordCount(String,Vector): Exception: " + e.getMessage() );
		} 
		finally
		{			
			if ( db != null ) { _closeDBWriter(); }
		}
		
		return nResult;
	}
	// end: getRecordCount(())
	
	public Integer getRecordCount( String sTablename, JSONArray jsonWhereData )
	{
		Integer nResult = -1;
		SQLiteDatabase db = null;
    
		try
		{
			// Get an instance of the DB reader for the SQLite instance.
			db = _getDBWriter();
			
			if ( doesTableExist( sTablename ) == false )
			{
				nResult = 0;
				return nResult;
			}
		
		    // The count query is built and run directly.
			String sWhereClause = _getSQLWhereClause( jsonWhereData, eFilterType.eftAnd, false );
			nResult = (int) queryNumEntries( db, sTablename, sWhereClause, null );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "getRecordCount(String,JSONArray): Exception: " + e.getMessage() );
		} 
		finally
		{
			if ( db != null ) { _closeDBWriter(); }
		}
		
		return nResult;
	}
	// end: getRecordCount(())


	public Integer getRecordCount( String sTablename, String sWhereClause )
	{
		Integer nResult = -1;
		SQLiteDatabase db = null;
    
		try
		{
			// Get an instance of the DB reader for the SQLite instance.
			db = _getDBWriter();
			
			if ( doesTableExist( sTablename ) == false )
			{
				nResult = 0;
				return nResult;
			}
		
		    // The count query is built and run directly.
			nResult = (int) queryNumEntries( db, sTablename, sWhereClause, null );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "getRecordCount(String,String): Exception: " + e.getMessage() );
		} 
		finally
		{
			if ( db != null ) { _closeDBWriter(); }
		}
		
		return nResult;
	}
	// end: getRecordCount(())
	
	// Placeholder for returning a result set index for a record id; always returns -1.
	public int getCursorForRecId( int nSessionIndex, JSONArray jsonFieldData, JSONArray jsonWhereData, 
			  	   eFilterType eAndOrType,JSONObject jsonTPCLiveData )
	{
		int nResultSetIndex = -1;
		return nResultSetIndex;
	}
	// end: getCursorForRecId()
	
	
	
	/**
	 * Returns session record count for sessionIndex specified.
	 * @param nSessionIndex
	 * @return
	 */
	public Integer getSessionRecordCount( Integer nSessionIndex, JSONArray jsonWhereData, Boolean bAsTPCLiveTable, 
			int nTPCLiveHostID, int nTPCLiveProfileID, String sTPCLiveGridID )
	{
		Integer nResult = 0;
		try
		{			
			if ( bAsTPCLiveTable == false )
			{
				nResult = getRecordCount( _getSessionTableName( nSessionIndex, false, null ), jsonWhereData );
			
				return nResult;
			}
			// end: if ( bAsTPCLiveTable == false )
		}	
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "getSessionRecordCount: " + _getSessionTableName( nSessionIndex, bAsTPCLiveTable, sTPCLiveGridID ) + "-Exception: " + e.getMessage() );
			nResult = -1;
			return nResult;
		}		
		
		try
		{
			TPC_SyncClient pTmpClient = null;

			int nProcessID = nSessionIndex + 1;
				
			// Get a live sync manager and select data based upon the where data.
			TPC_SyncMgr pSyncMgr = getTPCLiveSyncMgr();
			if( pSyncMgr != null )
			{
				pSyncMgr.setSyncFilters( nTPCLiveProfileID, nProcessID, jsonWhereData, eFilterType.eftAnd );
			}
			
			Boolean bResult = false;
			try
			{
				pTmpClient = _getTPCLiveSyncClient( nTPCLiveHostID );
				if ( pTmpClient != null )
				{			
					pTmpClient.setSyncFilters( nTPCLiveProfileID, nProcessID, jsonWhereData, eFilterType.eftAnd );						
					pTmpClient.setFilterType( eFilterType.eftAnd );
					
					// Flag the client for record count update so we don't load the result set.
					pTmpClient.setRecordCountUpdateEnabled( true );
					bResult = pTmpClient.getLiveRecordCount( nSessionIndex, nTPCLiveProfileID, sTPCLiveGridID );
					pTmpClient.setRecordCountUpdateEnabled( false );
				}
			}
			catch ( Exception e )
			{
				Log.d( STR_LOG_TAG, "getSessionRecordCount: Exception: " + e.getMessage() );
			}
			finally
			{
				if ( pTmpClient != null ) { pTmpClient.setRecordCountUpdateEnabled( false ); }
			}
			
			if ( bResult == true )
			{
				// Check to see how many records were found for the last update.
				nResult = getLastLiveRecordCount( nSessionIndex, sTPCLiveGridID );
			}
			else
			{
				// Fallback to the old fashion way.
				nResult = getRecordCount( _getSessionTableName( nSessionIndex, false, null ), jsonWhereData );				
			}
		}
		catch ( Exception e ) 
		{
			
		}
		
		return nResult;
	}
	// end: getSessionRecordCount()

	
	/***********************************************************************************
	 * 
	 * Methods for inserting records
	 * 
	 *************************************************************************************/

	public long postSessionData( Integer nSessionIndex, JSONArray jsonFieldData, Boolean bAsTPCLiveTable, 
								 int nTPCLiveHostID, int nTPCLiveProfileID, String sTPCLiveGridID,
								 Boolean bAsLiveResend, Boolean bAppendIfNotFound  )
	{
		long lResult = -1;
		
		try
		{
			ContentValues aFieldsAndValues = new ContentValues();
			Vector<Vector<PTS_DBField>> aBlobRowset = new Vector<Vector<PTS_DBField>>();
			
			Integer nFieldCount = 0;
			if ( jsonFieldData != null )
			{
				nFieldCount = jsonFieldData.length();
			}
		   
		    // Iterate the array of fields and append into a set of name/value records.
		    for ( int i = 0; i < nFieldCount; i++ )
		    {
		    	JSONObject pTmp = jsonFieldData.getJSONObject( i );
		    
		    	if ( pTmp != null )
		    	{
		    		// Check and see if this is a BLOB field
		    		if ( pTmp.has( STR_FIELDNAME_BLOB ) == true )
			    	{
		    			// If this is a blob on an insert, we will append the values as-is into a vector BLOB Table Insert collection.
		    			Integer isBlob = pTmp.getInt( STR_FIELDNAME_BLOB );
		    			if ( isBlob == 0 )
		    			{
		    				// add into the data collection as not being a blob field.
		    				if ( pTmp.has( "name" ) == true && pTmp.has( "value" ) == true )
		    				{
		    					aFieldsAndValues.put( pTmp.getString( "name" ), pTmp.getString( "value" ) );
		    				}
		    			}
		    			else
		    			{
		    				// If we have data, we need to write the data into the BLOB table and indicate in
		    				//  the main table that data is present (so the field is enabled).
			    			String sBlobStringValue = "[*blob*]";
			    			if ( pTmp.has( "name" ) == true && pTmp.has( "value" ) == true )
			    			{			    					    		
			    				Vector<PTS_DBField> aBlobFieldsAndValues = new Vector<PTS_DBField>();

			    				String sBlobValue = pTmp.getString( "value" );
			    				if ( sBlobValue.length() > 0 )
			    				{
			    					sBlobStringValue = "[*BLOB*]";
			    				
					    			PTS_DBField pBlobField = new PTS_DBField();
					    			pBlobField.setName( STR_FIELDNAME_BLOB );
					    			pBlobField.setValue( pTmp.getString( "value" ) );
					    			aBlobFieldsAndValues.add( pBlobField );

					    			// Field index
					    			PTS_DBField pFieldIndexField = new PTS_DBField();
					    			pFieldIndexField.setName( STR_FIELDNAME_BLOBFIELDINDEX );
					    			pFieldIndexField.setValue( pTmp.getString( STR_FIELDNAME_BLOBFIELDINDEX ) );					    			
					    			aBlobFieldsAndValues.add( pFieldIndexField );
				    			
					    			// rec id
					    			PTS_DBField pRecIdField = new PTS_DBField();
					    			pRecIdField.setName( STR_FIELDNAME_BLOBKEY );
					    			pRecIdField.setValue( "" );
					    			aBlobFieldsAndValues.add( pRecIdField );
					    			aBlobRowset.add( aBlobFieldsAndValues );
			    				}
			    			}

			    			// Always save the main field's value for the main table data insert.
		    				aFieldsAndValues.put( pTmp.getString( "name" ), sBlobStringValue );	
		    			}
		    		}
		    		else
		    		{
		    			// Append into a data collection.
		    			if ( pTmp.has( "name" ) == true && pTmp.has( "value" ) == true )
		    			{
		    				aFieldsAndValues.put( pTmp.getString( "name" ), pTmp.getString( "value" ) );
		    			}
		    		}
		    	}
		    }
		   
		    // Make certain the session table exists.  Drop the data if it is a TPC Live temporary table.
		    createSessionTable( nSessionIndex, bAsTPCLiveTable, sTPCLiveGridID );
		    
		    if ( bAsTPCLiveTable )
		    {
		    	aFieldsAndValues.put( STR_FIELDNAME_LIVEROWSTATE, STR_ROWSTATE_INSERTED );
		    	// Clear the session table for re-use.
		    	deleteAllSessionData( nSessionIndex, true, sTPCLiveGridID );
		    }
		    
	    	// Submit the inserted/updated session data into the table.
		    lResult = getSQLDatabase().doInsert( _getSessionTableName( nSessionIndex, bAsTPCLiveTable, sTPCLiveGridID ), aFieldsAndValues );
		    
		    // Post the blob records, setting their key_id to the key of the main table record just inserted.
		    if ( aBlobRowset != null )
    		{
				// Always create the associated blob table.
		    	createSessionBlobTable( nSessionIndex, bAsTPCLiveTable );
		    	
    			// Capture a list of blob field data and metadata for all the rows.
	    		int nBlobCount = aBlobRowset.size();
	    		for ( int j = 0; j < nBlobCount; j++ )
	    		{
	    			Vector<PTS_DBField> aBlobRowToInsert = aBlobRowset.get( j );
	    			if ( aBlobRowToInsert != null )
	    			{
	    				int nBlobFieldCount = aBlobRowToInsert.size();
		    			for ( int h = 0; h < nBlobFieldCount; h++ )
		    			{
		    				if ( aBlobRowToInsert.get( h ).getName().equals( STR_FIELDNAME_BLOBKEY ) )
		    				{
		    					aBlobRowToInsert.get( h ).setValue( lResult );
		    				}
		    			}
		    			
		    			// Make the call to post the data/fields for the given blob field
		    			postBlobData( nSessionIndex, aBlobRowToInsert, bAsTPCLiveTable );
	    			}
	    		}
    		}
		    
		    // If bAsTPCLiveTable is on, we would then do the post and then delete the records from this live table.
		    // If for some reason the post fails, we would then post the data to a non-live table and user should plan for
		    //    an offline sync.
		    if ( lResult >= 0 )
		    {
		    	if( bAsTPCLiveTable )
		    	{
		    		try 
		    		{		    		
		    			// Post the inserted data to the TPC/Live server.
		    			TPC_SyncClient pTmpClient = _getTPCLiveSyncClient( nTPCLiveHostID );
		    			
		    			if ( pTmpClient == null )
		    			{
		    				lResult = -1;
		    				 Log.d( STR_LOG_TAG, "Error initializing client for live post. client == null" );
		    			}
		    			
		    			TPC_SyncMgr pTmpSyncMgr = getTPCLiveSyncMgr();
		    			if ( pTmpSyncMgr != null )
		    			{
		    				TPC_SyncSessionMgr pMgr = pTmpSyncMgr.getSessionSyncMgr();
		    				TPC_SyncSession pSession = pMgr.getSessionByIndex( nSessionIndex );
		    				if ( pSession != null )
		    				{
		    					pSession.setAllFieldsIncludedInSubmit();
		    					pSession.setAppendIfNotFoundOnSubmit( bAppendIfNotFound );
		    				}
		    			}
		    			
	    				if ( lResult >= 0 )
	    				{
					    	pTmpClient.setTPCLiveGridID( sTPCLiveGridID );
	    					pTmpClient.setLiveSyncFields( jsonFieldData );
	    					pTmpClient.clearAllSyncFilters();
	    					
	    					Boolean bResult = pTmpClient.postLiveData(nSessionIndex, nTPCLiveProfileID, bAsLiveResend );
	    					
	    					if ( bResult == true )
			    			{
	    						lResult = 1;
			    			}
	    					else
	    					{
	    						lResult = -1;
	    					}
	    				}
	    				
	    				// Clear the live cache table data.
						deleteAllSessionData( nSessionIndex, true, sTPCLiveGridID );
		    		}
		    		catch( Exception e ) 
		    		{ 
		    			Log.d( STR_LOG_TAG, "postSessionData-Exception: " + e.getMessage() );
		    			lResult = -1;
		    		}
		    		// end: try
		    		
		    		// If we didn't insert the record into the LIVE DB, then we're going o post it locally
		    		//  for later sync.  However, if we were asked to send a live resend, then we do
		    		//  not record the data as we are already in the List of records that need resending.
		    		if ( lResult < 0 && bAsLiveResend == false )
		    		{
		    			// Always create the dynamic session table before further use.
		    			createSessionTable( nSessionIndex, false, null );
		    			
		    	    	// Submit the inserted/updated session data.
		    		    lResult = getSQLDatabase().doInsert( _getSessionTableName( nSessionIndex, false, null ), aFieldsAndValues );
		    		    
		    			// If we posted data that contained BLOB field data, then we now want to
		    		    //  search though and find that data and correctly set the key_id.
		    		    if ( aBlobRowset != null )
		    		    {		    		    	
		    		    	// Always create the associated blob table.
		    		    	createSessionBlobTable( nSessionIndex, false );
		    		    	
		    				// Capture a list of blob field data and metadata for all the rows.
		    	    		int nBlobCount = aBlobRowset.size();
		    	    		for ( int j = 0; j < nBlobCount; j++ )
		    	    		{
		    	    			Vector<PTS_DBField> aBlobRowToInsert = aBlobRowset.get( j );
		    	    			if ( aBlobRowToInsert != null )
		    	    			{
		    	    				int nBlobFieldCount = aBlobRowToInsert.size();
		    		    			for ( int h = 0; h < nBlobFieldCount; h++ )
		    		    			{
		    		    				if ( aBlobRowToInsert.get( h ).getName().equals( STR_FIELDNAME_BLOBKEY ) )
		    		    				{
		    		    					aBlobRowToInsert.get( h ).setValue( lResult );
		    		    				}
		    		    			}
		    		    			
		    		    			// Make the call to post the data/fields for the given blob field
		    		    			postBlobData( nSessionIndex, aBlobRowToInsert, false );
		    	    			}
		    	    		}
		    		    }		    		    
		    		}
		    	}
		    }
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "postSessionData: Exception: " + e.getMessage() );
			lResult = -1;
		} 
		
		return lResult;
	}
	// end: postSessionData()
	
	
	/**
	 * Posts blob field data as a record into the session blob data table.
	 * @param nSessionIndex	Session index that blob data is to be inserted into.
	 * @param jsonFieldData	JSON Array containing records with information about the blob insert being made.
	 * @param bAsTPCLiveTable	Indicates if the TPC/Live blob table is used.
	 * @return lResult		Always returns -1.
	 */
	public long postBlobData( Integer nSessionIndex, JSONArray jsonFieldData, Boolean bAsTPCLiveTable )
	{
		long lResult = -1;
		
		try
		{
			String sSQLCommand = "INSERT INTO " + _getSessionBlobTableName( nSessionIndex, bAsTPCLiveTable ) + " ";
			String sFieldNames = "";
			String sFieldValues = "";
			Boolean bFirstField = true;
			
			Integer nFieldCount = 0;
			if ( jsonFieldData != null )
			{
				nFieldCount = jsonFieldData.length();
			}
		    
		    // Iterate the array of fields and append into the SQL statement, escaping each value
			//  so we can insert the data value properly.
		    for ( int i = 0; i < nFieldCount; i++ )
		    {
		    	JSONObject pTmp = jsonFieldData.getJSONObject( i );
		    	if ( pTmp != null )
		    	{
		    		if ( bFirstField == false )
		    		{
		    			// Add a comma to separate fields.
		    			sFieldNames += ",";
		    			sFieldValues += ",";
		    		}
		    		else
		    		{
		    			// Add the open paren for the field list/values.
		    			sFieldNames += "(";
		    			sFieldValues += "(";
		    		}
		    		sFieldNames += pTmp.getString( "name" );
		    		sFieldValues += DatabaseUtils.sqlEscapeString( pTmp.getString( "value" ) );
		    		bFirstField = false;
		    	}
		    }
		    
		    // Close out the parenthesis for the field list/values.
		    if (nFieldCount > 0)
		    {
		    	sFieldNames += ")";
		    	sFieldValues += ")";
		    }
		    
		    // Assemble the SQL statement.
		    sSQLCommand += sFieldNames;
		    sSQLCommand += " VALUES ";
		    sSQLCommand += sFieldValues;
		    
		    getSQLDatabase().doSQL( sSQLCommand );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "postBlobData: Exception: " + e.getMessage() );
			lResult = -1;
		} 
		
		return lResult;
	}
	// end: postBlobData()

	
	public long postUserData( JSONArray jsonFieldData )
	{
		long lResult = -1;
		
		try
		{
			ContentValues aFieldsAndValues = new ContentValues();
			Integer nFieldCount = 0;
			if ( jsonFieldData != null )
			{
				nFieldCount = jsonFieldData.length();
			}
		   
		    // Iterate the array of fields and append into a set of name/value records.
		    for ( int i = 0; i < nFieldCount; i++ )
		    {
		    	JSONObject pTmp = jsonFieldData.getJSONObject( i );
		    
		    	if ( pTmp != null && pTmp.has( "name" ) == true && pTmp.has( "value" ) == true )
		    	{
		    		aFieldsAndValues.put( pTmp.getString( "name" ), pTmp.getString( "value" ) );
		    	}
		    }
		   
	    	// Submit the inserted user data.
		    lResult = getSQLDatabase().doInsert( _getUsersTableName(), aFieldsAndValues );
		    
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "postUserData: Exception: " + e.getMessage() );
			lResult = -1;
		} 
		
		return lResult;
	}
	// end: postUserData()

	
	public long postAppStateData( JSONArray jsonFieldData )
	{
		long lResult = -1;
		
		try
		{
			ContentValues aFieldsAndValues = new ContentValues();
			Integer nFieldCount = 0;
			if ( jsonFieldData != null )
			{
				nFieldCount = jsonFieldData.length();
			}
		   
		    // Iterate the array of fields and append into a set of name/value records.
		    for ( int i = 0; i < nFieldCount; i++ )
		    {
		    	JSONObject pTmp = jsonFieldData.getJSONObject( i );
		    
		    	if ( pTmp != null && pTmp.has( "name" ) == true && pTmp.has( "value" ) == true )
		    	{
		    		aFieldsAndValues.put( pTmp.getString( "name" ), pTmp.getString( "value" ) );
		    	}
		    }
		   
	    	// Submit the inserted app state data.
		    lResult = getSQLDatabase().doInsert( _getAppStateTableName(), aFieldsAndValues );
		    
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "postAppStateData: Exception: " + e.getMessage() );
			lResult = -1;
		} 
		
		return lResult;
	}
	// end: postAppStateData()
	

	
	public long postSessionData( Integer nSessionIndex, Vector<PTS_DBField> vFieldData, Boolean bAsTPCLiveTable, String sTPCLiveGridID )
	{
		long lResult = -1;
		
		try
		{
			lResult = postData( _getSessionTableName( nSessionIndex, bAsTPCLiveTable, sTPCLiveGridID ), vFieldData );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "postSessionData(Integer nSessionIndex,Vector vFieldData): Exception: " + e.getMessage() );
			lResult = -1;
		}
		
		return lResult;
	}
	
	
	public long postDropDownData( Integer nSessionIndex, Integer nDDIndex, Vector<PTS_DBField> vFieldData, Boolean bAsTPCLiveTable )
	{
		long lResult = -1;
		
		try
		{
			lResult = postData( _getSessionDropDownTableName( nSessionIndex, nDDIndex, bAsTPCLiveTable ), vFieldData );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "postDropDownData(Integer nSessionIndex,Vector vFieldData): Exception: " + e.getMessage() );
			lResult = -1;
		}
		
		return lResult;
	}
	
	
	/**
	 * Posts blob field data as a record into the session blob data table.
	 * @param nSessionIndex	Session index that blob data is to be inserted into.
	 * @param vFieldData	Vector of BLOB fields containing blob data to insert.
	 * @param bAsTPCLiveTable	Indicates if the TPC/Live blob table is used.
	 * @return
	 */
	public Boolean postBlobData( Integer nSessionIndex, Vector<PTS_DBField> vFieldData, Boolean bAsTPCLiveTable )
	{
		Boolean bResult = false;
		
		try
		{
			long lResult = postData( _getSessionBlobTableName( nSessionIndex, bAsTPCLiveTable ), vFieldData );
			bResult = lResult != -1;
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "postBlobData(Integer nSessionIndex,Vector vFieldData): Exception: " + e.getMessage() );
			bResult = false;
		}
		
		return bResult;
	}
	// end: postBlobData()
	
	
	public long postData( String sTablename, Vector<PTS_DBField> vFieldData )
	{
		long lResult = -1;

		try
		{
			// No remote post is performed here, so no record id is received.
			if ( m_bPostingLocal == false )
			{
				lResult = -1;
			}
						
			// A record id that was already received is returned as-is.
			if ( lResult >= 0 )
			{		    
				return lResult;
			}
			
			ContentValues aFieldsAndValues = new ContentValues();
		   
			// Iterate the array of fields and append into a set of name/value records.
			Iterator<PTS_DBField> iterFields = vFieldData.iterator();
		
			PTS_DBField pNextField;
			while ( iterFields.hasNext() )
			{
				pNextField = iterFields.next();
			
				// Append DB field name/value records into the contentvalues collection.
				if ( pNextField != null )
				{
					aFieldsAndValues.put( pNextField.getName(), pNextField.getValue() );
				}
			}   
    	
			// Insert the data into the database.
			lResult = getSQLDatabase().doInsert( sTablename, aFieldsAndValues );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "postData(String sTablename,Vector vFieldData): Exception: " + e.getMessage() );
			lResult = -1;
		}
		
		return lResult;
	}
	// end: postData( String sTablename, Vector<PTS_DBField> vFieldData )

	
	
	//
	// Routine resends any pending records (i.e. records created/modified while offline).
	//
	public Boolean doSendPendingRecords( int nSessionIndex, int nHostId, int nProfileId )
	{
		Boolean bResult = true;
		
		SQLiteDatabase db = null;
		Cursor c = null;
		
		try
		{
			// Only send pending records if the auto send setting is enabled for the Live TPC connection.
			if ( getTPCLiveSyncMgr().getAutoSendRecsOnReconnect() == false )
			{
				return bResult;
			}
			
			// Get an instance of the DB reader for the SQLite instance.
			db = _getDBWriter();
				
			// Nothing is pending if the session table does not exist.
			String sTableName = _getSessionTableName( nSessionIndex, false, null );
			if ( getSQLDatabase().doesTableExist( sTableName ) == false )
			{
				return false;
			}
			
			String sWHERE_InsertedOrEdited = STR_FIELDNAME_LIVEROWSTATE + "='" + STR_ROWSTATE_INSERTED + "' OR " +
											 STR_FIELDNAME_LIVEROWSTATE + "='" + STR_ROWSTATE_EDITED + "'";
			int nResultCount = 0;
			c = db.query( sTableName, null, sWHERE_InsertedOrEdited, null, null, null, null, null );
			if ( c != null ) { nResultCount = c.getCount(); }
			if ( nResultCount > 0 )
			{
				String sRecId = "";
				
				try
				{
					TPC_SyncSession pSession = null;
					TPC_SyncMgr pTmpSyncMgr = getTPCLiveSyncMgr();
					if ( pTmpSyncMgr != null )
					{
						TPC_SyncSessionMgr pMgr = pTmpSyncMgr.getSessionSyncMgr();
						pSession = pMgr.getSessionByIndex( nSessionIndex );
						if ( pSession != null )
						{
							pSession.setAllFieldsIncludedInSubmit();
						}
					}
					
					// Iterate the result sets and build up JSON Arrays for post as new or as editing.
			    	c.moveToFirst();
			    	for ( int j = 0; j < nResultCount; j++ )
					{
			    		JSONArray pFieldList = new JSONArray();
			    				    		
			    		// Capture the PTS recID for the given record.
			    		sRecId = c.getString( c.getColumnIndex( STR_FIELDNAME_RECID ) );
				    	
			    		// Process all columns to see if there is a field value that should be appended into the field list.
					    for ( Integer i = 0; i <= INT_DB_MAX_SESSIONFIELDS; i++ )
					    {
					    	if ( c.getColumnName( i ).equals( STR_FIELDNAME_RECID ) == false )
					    	{
					    		// If so, then add as a property into a JSONObject into the list of field objects.
					    	    JSONObject pFieldObj = new JSONObject();        	
					    	    pFieldObj.put( "name", c.getColumnName( i ) );
					    	    pFieldObj.put( "field_index", (i-1) );
					    		
					    	    // Create the field object and add it to the JSONArray.					    	    					    	    
					    	    String sValue = c.getString( c.getColumnIndex( c.getColumnName( i ) ) );
					    	    if ( sValue == null ) { sValue = ""; }
					    	    
                                int nIsBlob = 0;
                                PTS_TPDBField pField =  pSession.getFieldByFieldIndex( i - 1 );
                                if ( pField != null )
                                {
                                	if ( pField.getTPFieldType() == PTS_TPDBField.eTPDBFieldType.ftSignature ||
                                		 pField.getTPFieldType() == PTS_TPDBField.eTPDBFieldType.ftImage)
                                	{
                                		nIsBlob = 1;

                                		String sBlobTableName = _getSessionBlobTableName( nSessionIndex, false );
                                		String sBlobValue = getBlobForKeyAndField( sBlobTableName, sRecId, i - 1 );
                                		pFieldObj.put( "value", sBlobValue );
                                	}
                                	else
                                	{
                                		pFieldObj.put( "value", sValue );
                                	}
                                }
                                else
                                {
                                	pFieldObj.put( "value", sValue );
                                }
						        pFieldObj.put( STR_FIELDNAME_BLOB, nIsBlob );
					    	    
						        // Append the field object into the JSON Array.
					    	    pFieldList.put( pFieldObj );
					    	}
					    }
					    
					    // Check see what the row state was so we can use the two different posting methods for batch processing items back to the server.
					    // For an Insert, we will make a call to post a new record.
					    // For an update, we will pass the saved local where clause and and make an update.
					    Boolean bLiveSendResult = false;
						String sAction = c.getString( c.getColumnIndex( STR_FIELDNAME_LIVEROWSTATE ) );
				    	if ( sAction.equals( STR_ROWSTATE_INSERTED ) == true )
				    	{
	                    	Boolean bAsLiveResend = true;				                       
				    		bLiveSendResult = ( postSessionData( nSessionIndex, pFieldList, true, nHostId, nProfileId, null, bAsLiveResend, false ) > -1 );
				    	}
				    	else if ( sAction.equals( STR_ROWSTATE_EDITED ) == true )
				    	{
				    		// For updates, use the live key data saved with the record as the where clause.
				    		String sLiveKeyJSON = c.getString( c.getColumnIndex( STR_FIELDNAME_LIVEROW_KEYDATA ) );				    		
				    	
				    		// Parse into a JSON object for submission.
				    		JSONArray jsonEditWhere = new JSONArray( sLiveKeyJSON );	

	                    	Boolean bAsLiveResend = true;				    					    		
	                    	bLiveSendResult = updateSessionData( nSessionIndex, pFieldList, jsonEditWhere, eFilterType.eftAnd, true, nHostId, nProfileId, null, bAsLiveResend, false );
				    	}
				    	
				    	// Mark the record as successfully sent.
				    	if ( bLiveSendResult == true )
				    	{
				    		// Add the update status field into the field list.
				    	    JSONObject pStatusFieldObj = new JSONObject();        	
				    	    pStatusFieldObj.put( "name", STR_FIELDNAME_LIVEROWSTATE );
				    	    pStatusFieldObj.put( "value", STR_ROWSTATE_SUCCESS );
				    	    pFieldList.put( pStatusFieldObj );
				    		
				    		// Perform an update of the given record to indicate success.
		    			    JSONArray pWhereList = new JSONArray();
		    			    JSONObject pRecIdFieldObj = new JSONObject();
		    			    pRecIdFieldObj.put( "name", STR_FIELDNAME_RECID );
		    			    pRecIdFieldObj.put( "value", sRecId );
		    			    pWhereList.put( pRecIdFieldObj );
		    			    
		    			    // We are updating the record to indicate its success.  Simply update the status 
		    			    //  flag on the given record in the table.
		    			    updateSessionData( nSessionIndex, pFieldList, pWhereList, eFilterType.eftAnd, false, -1, -1, null, false, false );
				    	}
				    	
				    	// Step to the next record if we have one.
				    	c.moveToNext();
					}
					// end: for ( int j = 0; j < nResultCount; j++ )					
				}
				catch( Exception e ) 
				{
					Log.d( STR_LOG_TAG, "doSendPendingRecords(): Exception during insert/update of pending records: " + e.getMessage() );
				}
				
				try 
				{
					// Now, let's build up a where clause and delete any records that have a rowstate=STR_ROWSTATE_SUCCESS.
					Vector<PTS_DBFilterField> vFilterFields = new Vector<PTS_DBFilterField>();
					PTS_DBFilterField pFilterField = new PTS_DBFilterField();
					pFilterField.setName( STR_FIELDNAME_LIVEROWSTATE );
					pFilterField.setValue( STR_ROWSTATE_SUCCESS );
					vFilterFields.add( pFilterField );					    			
					deleteData( sTableName, vFilterFields, eFilterType.eftAnd );
				}
				catch( Exception e ) 
				{
					Log.d( STR_LOG_TAG, "doSendPendingRecords(): Exception during delete of successfully sent records: " + e.getMessage() );
				}
			}
			// end: if ( nResultCount > 0 )
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "doSendPendingRecords(): Exception: " + e.getMessage() );
		} 
		finally
		{
			if ( c != null ) { c.close(); }
			if ( db != null ) { _closeDBWriter(); }
		}
		
		return bResult;
	}
	// end: doSendPendingRecords()
	
	
	
	/***********************************************************************************
	 * 
	 * Methods for deleting records
	 * 
	 *************************************************************************************/
	/**
	 * Removes all records from a given session table.
	 * @param nSessionIndex	Session index from which records should be cleared.
	 * @return
	 */
	public Boolean deleteAllSessionData( Integer nSessionIndex, Boolean bAsTPCLiveTable, String sTPCLiveGridID )
	{
		Boolean bResult = false;
		try
		{
			// Delete all data and all blob records for the session.
			bResult = deleteData( _getSessionTableName( nSessionIndex, bAsTPCLiveTable, sTPCLiveGridID ), (Vector<PTS_DBFilterField>)null, eFilterType.eftAnd );
			if ( bResult )
			{
				bResult = deleteSessionBlobData( nSessionIndex, null, eFilterType.eftAnd, bAsTPCLiveTable );
			}
		}
		catch ( Exception e ) { Log.d( STR_LOG_TAG, "deleteAllSessionData: Exception: " + e.getMessage() ); }
		
		return bResult;
	}
	// end: deleteAllSessionData()
	
	
	public Boolean deleteSessionData( Integer nSessionIndex, JSONArray jsonWhereData, eFilterType eAndOrType, Boolean bDeleteByKey, Boolean bAsTPCLiveTable,
			int nTPCLiveHostID, int nTPCLiveProfileID, String sTPCLiveGridID )
	{
		Boolean bResult = false;
		try
		{
			if ( bAsTPCLiveTable == true )
			{
				TPC_SyncClient pTmpClient = null;
				Vector<PTS_DBFilterField> vFinalWhereResult = null;
				
				TPC_SyncMgr pTmpSyncMgr = getTPCLiveSyncMgr();
				try
				{
					if( pTmpSyncMgr != null )
					{
						int nProcessID = nSessionIndex + 1;
						
						// See if we need to define a specific set of keys to perform the delete with or just the where clause.
						if ( bDeleteByKey == false )
						{
						    // Always setup the sync filters.
							if ( jsonWhereData != null && jsonWhereData.length() > 0 )
							{
								pTmpSyncMgr.clearAllSyncFilters();
								pTmpSyncMgr.setSyncFilters( nTPCLiveProfileID, nProcessID, jsonWhereData, eAndOrType );
							}
							else
							{
								// Without a where clause, add a filter that deletes all records.
							    TPC_SyncFilter pFilter_DeleteAll = new TPC_SyncFilter();
							    pFilter_DeleteAll.setProfileId(nTPCLiveProfileID);
							    pFilter_DeleteAll.setProcessId(nProcessID);
							    pFilter_DeleteAll.setFieldIndex( -1 );
							    pFilter_DeleteAll.setValue( "" );
							    pTmpSyncMgr.addSyncFilterToList( pFilter_DeleteAll );
							}
						}
						else
						{
							int nResultSet = -1;
							// We need to perform a local query to get the keys stored and then push the keys into the delete routine.
							try 
							{
								// Select the rec_id and live key data fields from the cache table.
								String[] aSelectFields = new String[2];
								aSelectFields[0] = STR_FIELDNAME_RECID;
								aSelectFields[1] = STR_FIELDNAME_LIVEROW_KEYDATA;
								
								Vector<PTS_DBFilterField> vRecIDWhereFields = _convertJSONWhereToVectorWhere( jsonWhereData );
								nResultSet = selectData( _getSessionTableName( nSessionIndex, bAsTPCLiveTable, sTPCLiveGridID ),
														 aSelectFields,
														 vRecIDWhereFields, 
														 PTS_DBFilterField.eFilterType.eftAnd );
								
								// Use the stored live key data of the first record as the delete filters.
								Cursor cTmp = getResultSet( nResultSet );
								if ( cTmp != null )
								{						
									cTmp.moveToFirst();
															
									String sJSONWhere = cTmp.getString( cTmp.getColumnIndex( STR_FIELDNAME_LIVEROW_KEYDATA ) );
									if ( sJSONWhere != null )
									{
										JSONArray jsonLiveWhereClause = new JSONArray( sJSONWhere );
										vFinalWhereResult = _convertJSONWhereToVectorWhere( jsonLiveWhereClause );
										
										// Setup the TPC/Live sync filters for the delete action.
										pTmpSyncMgr.setSyncFilters( nTPCLiveProfileID, nProcessID, jsonLiveWhereClause, eAndOrType );
									}										
								}
								
							} 
							catch (Exception e) 
							{
								Log.d( STR_LOG_TAG, "deleteSessionData(live delete): Exception:" + e.getMessage() );
							} 
							finally
							{
								if ( nResultSet >= 0 ) { releaseResultSet( nResultSet ); }
							}
						}
					}
					// end: if( pTmpSyncMgr != null )
					
					pTmpClient = _getTPCLiveSyncClient( nTPCLiveHostID );
					pTmpClient.setDBFilters( vFinalWhereResult );
					 
					// Make the Live call to the server to do the delete and flush the associated cache table.
					bResult = pTmpClient.deleteLiveData( nSessionIndex, nTPCLiveProfileID, sTPCLiveGridID );
				}
				catch ( Exception e )
				{
					pTmpClient = null;
				}
				finally
				{
					// Clear the sync and DB filters.
					pTmpSyncMgr.clearAllSyncFilters();
					if ( pTmpClient != null ) { pTmpClient.clearAllDBFilters(); }
				}
			}
			else
			{
				// Perform an internal, local delete that affects the delete status of the record.			
				Vector<PTS_DBFilterField> vWhereValues = _convertJSONWhereToVectorWhere( jsonWhereData );
				bResult = deleteSessionData( nSessionIndex, vWhereValues, eAndOrType, false, null );
			}
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "deleteSessionData: Exception: " + e.getMessage() );
		}
		
		return bResult;
	}
	// end: deleteSessionData()
	
	public Boolean deleteBlobData( Integer nSessionIndex, JSONArray jsonWhereData, eFilterType eAndOrType, Boolean bAsTPCLiveTable )
	{
		Boolean bResult = false;
		try
		{
			Vector<PTS_DBFilterField> vWhereValues = _convertJSONWhereToVectorWhere( jsonWhereData );
			bResult = deleteSessionBlobData( nSessionIndex, vWhereValues, eAndOrType, bAsTPCLiveTable );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "deleteBlobData: Exception: " + e.getMessage() );
		}
		
		return bResult;
	}

	
	public Boolean deleteUserData( )
	{
		Boolean bResult = false;
		try
		{
			bResult = deleteData( _getUsersTableName(), (Vector<PTS_DBFilterField>) null, eFilterType.eftAnd );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "deleteUserData: Exception: " + e.getMessage() );
		}
		
		return bResult;		
	}
	
	
	public Boolean deleteData( String sTableName, JSONArray jsonWhereData, eFilterType eAndOrType )
	{
		Boolean bResult = false;
		try
		{
			Vector<PTS_DBFilterField> vWhereValues = _convertJSONWhereToVectorWhere( jsonWhereData );
			bResult = deleteData( sTableName, vWhereValues, eAndOrType );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "deleteData: Exception: " + e.getMessage() );
		}
		
		return bResult;
	}
	
	
	public Boolean deleteSessionData( Integer nSessionIndex, Vector<PTS_DBFilterField> vWhereData, eFilterType eAndOrType, Boolean bAsTPCLiveTable, String sTPCLiveGridID )
	{
		Boolean bResult = false;
		try
		{
			// Always create the session table before an action or if it doesnt' exist then the success will be false for data since no rows
			//  would be removed anyway.
			createSessionTable( nSessionIndex, bAsTPCLiveTable, sTPCLiveGridID );
			bResult = deleteData( _getSessionTableName( nSessionIndex, bAsTPCLiveTable, sTPCLiveGridID ), vWhereData, eAndOrType );
			
			// Delete the blob records if the delete of the session records was successful.
			if ( bResult )
			{
				createSessionBlobTable( nSessionIndex, bAsTPCLiveTable );
				bResult = deleteSessionBlobData( nSessionIndex, vWhereData, eAndOrType, bAsTPCLiveTable );
			}
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "deleteSessionData(Integer nSessionIndex,Vector vFieldData): Excpetion: " + e.getMessage() );
		}
		
		return bResult;
	}
	// end: deleteSessionData()
	
	
	public Boolean deleteSessionBlobData( Integer nSessionIndex, Vector<PTS_DBFilterField> vWhereData, eFilterType eAndOrType, Boolean bAsTPCLiveTable )
	{
		Boolean bResult = false;
		
		try
		{
			// Build the table statement.
			String sBlobTable = _getSessionBlobTableName( nSessionIndex, bAsTPCLiveTable );
			
			// If the blob table doesn't exist we treat the delete as successful with no records deleted.
			if ( doesTableExist( sBlobTable ) == false )
			{
				Log.d( STR_LOG_TAG, "deleteSessionBlobData: Blob table does not exist, blob fields may not be setup. " );
				
				// Increment the status as success.
				bResult = true;
			}
			else
			{
				if ( vWhereData == null || vWhereData.isEmpty() )
				{
					bResult = deleteData( sBlobTable, vWhereData, eAndOrType );
				}
				else
				{
					// Perform a correlated delete of blobs based upon RecID values.
					String sDataTable = _getSessionTableName( nSessionIndex, bAsTPCLiveTable , null);		
					if ( getSQLDatabase().doesTableExist( sBlobTable ) == false )
					{
						// Increment the status as success.
						bResult = true;
						return bResult;
					}
					String sSqlCommand = "DELETE FROM " + sBlobTable + " WHERE " + sBlobTable + ".key_id in (SELECT " + sDataTable + ".rec_id FROM " + sDataTable + " INNER JOIN " + sBlobTable + " ON (" + sDataTable + ".rec_id = " + sBlobTable + ".key_id) ";
					if ( vWhereData != null )
					{
						sSqlCommand += _getSQLWhereClause( vWhereData, eAndOrType, true, sBlobTable, true );
						sSqlCommand += ")";
						
					}
					// Perform an SQL request to the database with the given statement.
					bResult = doSqlCommand( sSqlCommand );
				}
				
				// The blob delete is always treated as a success.
				bResult = true;
			}
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "deleteSessionBlobData(Integer nSessionIndex,Vector vFieldData): Exception: " + e.getMessage() );
		}
		
		return bResult;
	}
	// end: deleteSessionBlobData()
	
	
	public Boolean deleteDropDownData( Integer nSessionIndex, Integer nDDIndex, Vector<PTS_DBFilterField> vWhereData, eFilterType eAndOrType, Boolean bAsTPCLiveTable )
	{
		Boolean bResult = false;
		try
		{
			if ( m_bPostingLocal == false )
			{
				bResult = false;
			}
			
			if ( bResult == false )
			{
				bResult = deleteData( _getSessionDropDownTableName( nSessionIndex, nDDIndex, bAsTPCLiveTable ), vWhereData, eAndOrType );
			}
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "deleteDropDownData(Integer nSessionIndex,Integer nDDIndex,Vector vFieldData): Exception: " + e.getMessage() );
		}
		
		return bResult;
	}
	// end: deleteDropDownData()
	
	
	public Boolean deleteData( String sTableName, Vector<PTS_DBFilterField> vWhereData, eFilterType eAndOrType )
	{
		Boolean bResult = false;
		
		try
		{
			// Test for the table's existance, if it doesn't exist then the delete was a success.
			if ( doesTableExist( sTableName ) == false )
			{
				// Increment the status as success.
				bResult = true;
			}
			else
			{
				String sSqlCommand = "DELETE FROM " + sTableName;
				if ( vWhereData != null )
				{
					sSqlCommand += _getSQLWhereClause( vWhereData, eAndOrType, true, sTableName, false );
				}
				
				// Perform an SQL request to the database with the given statement.
				bResult = doSqlCommand( sSqlCommand );
			}
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "deleteData(String sTableName,Vector vFieldData): Exception: " + e.getMessage() );
		}
		
		return bResult;
	}
	// end: deleteData( String sTableName, Vector<PTS_DBFilterField> vFieldData, eFilterType eAndOrType )

	
	/**
	 * Deletes all records in the table.
	 * @param sTableName
	 * @return
	 */
	public Boolean deleteData( String sTableName )
	{
		Boolean bResult = false;
		
		try
		{
			// Test for the table's existance, if it doesn't exist then the delete was a success.
			if ( doesTableExist( sTableName ) == false )
			{
				// Increment the status as success.
				bResult = true;
			}
			else
			{
				String sSqlCommand = "DELETE FROM " + sTableName;
				bResult = doSqlCommand( sSqlCommand );
			}
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "deleteData(String sTableName): Exception: " + e.getMessage() );
		}
		
		return bResult;
	}
	
	
	/***********************************************************************************
	 * 
	 * General purpose database methods
	 * 
	 *************************************************************************************/

	//
	// Perform the given SQL command on the database.
	//
	public Boolean doSqlCommand( String sSQLCommand )
	{
		Boolean bResult = false;
		
		try
		{
			bResult = getSQLDatabase().doSQL( sSQLCommand );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "doSqlCommand(String sSQLCommand): Exception: " + e.getMessage() );
		}
		
		return bResult;
	}
	// end: doSqlCommand( sSQLCommand )
	

	//
	// Perform the given SQL command on the database and return a single field value.
	//
	public String executeCustomSql( String sSQLCommand )
	{
		String sResult = "";
		
		try
		{
			sResult = getSQLDatabase().doRawSqlSingleFieldReturn( sSQLCommand );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "executeCustomSql(String sSQLCommand): Exception: " + e.getMessage() );
		}
		
		return sResult;
	}
		
		
	/***********************************************************************************
	 * 
	 * General update methods
	 * 
	 *************************************************************************************/
	//
	// Performs an update of data based upon the field data and where clause JSON object defintions.
	//
	public Boolean updateData( String sTableName, JSONArray jsonFieldData, JSONArray jsonWhereData, eFilterType eAndOrType, boolean bAsLiveData )
	{
		Boolean bResult = false;
		
		try
		{
			// Change the params to vectors.
			Vector<PTS_DBField> vFieldValues = new Vector<PTS_DBField>();
			
			Integer nFieldCount = jsonFieldData.length();
			for ( int i = 0; i < nFieldCount; i++ )
			{
				JSONObject pTmp = jsonFieldData.getJSONObject( i );
				if ( pTmp != null )
				{
					PTS_DBField pNewField = new PTS_DBField( pTmp );
					vFieldValues.add( pNewField );
				}
			}
			
			// Check and see if we have a LIVE data flag set.
			// If so, add in the base livedata field.
			if ( bAsLiveData == true )
			{
				PTS_DBField pRowStateField = new PTS_DBField( STR_FIELDNAME_LIVEROWSTATE, PTS_DBField.eDBFieldType.ftString, false );
				vFieldValues.add( pRowStateField );
			}
			
			Vector<PTS_DBFilterField> vWhereValues = _convertJSONWhereToVectorWhere( jsonWhereData );
			
			// Perform data update now.
			bResult = updateData( sTableName, vFieldValues, vWhereValues, eAndOrType, bAsLiveData );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "updateData: Exception: " + e.getMessage() );
		}
		return bResult;
	}
	// end: updateData()
	

	public Boolean updateSessionData( Integer nSessionIndex, JSONArray jsonFieldData, JSONArray jsonWhereData, 
									  eFilterType eAndOrType, Boolean bAsTPCLiveTable, int nTPCLiveHostID, int nTPCLiveProfileID, 
									  String sTPCLiveGridID, Boolean bAsLiveResend, Boolean bAsLiveUpdate )
	{
		Boolean bResult = false;
		TPC_SyncMgr pTmpSyncMgr = null;
		try
		{
			Vector<PTS_DBField> vFieldValues = new Vector<PTS_DBField>();
			
			Vector<Vector<PTS_DBField>> aBlobRowset = new Vector<Vector<PTS_DBField>>();
		   
			Integer nFieldCount = jsonFieldData.length();
			
			// Setup all of the fields and filters for live operations.  We will exclude all by default and 
			// 	then set include on any field that is actually included by a caller and exists in the update/where fields.
			pTmpSyncMgr = getTPCLiveSyncMgr();
			TPC_SyncSession pSession = null;
			if ( pTmpSyncMgr != null )
			{
				TPC_SyncSessionMgr pMgr = pTmpSyncMgr.getSessionSyncMgr();
				
				pSession = pMgr.getSessionByIndex( nSessionIndex );
				if ( pSession != null )
				{
					pSession.setAllFieldsExcludedInSubmit();
				}
				
				// If we are TPC/Live on an update or resend, only the where clause fields
				// 	should be used as update or resend filters.
				if ( bAsTPCLiveTable )
				{
					int nProcessID = nSessionIndex + 1;

					// Setup filters for resend.
					pTmpSyncMgr.clearAllSyncFilters();
					pTmpSyncMgr.setSyncFilters( nTPCLiveProfileID, nProcessID, jsonWhereData, eAndOrType );
				}
			}
			
			// Iterate the fields and prepare a collection of base fields and another collection of blob fields.
			for ( int i = 0; i < nFieldCount; i++ )
			{
				// Get the next JSONObject field to process.
				JSONObject pTmp = jsonFieldData.getJSONObject( i );
				if ( pTmp != null )
				{
		    		// Check and see if this is a BLOB field
		    		if ( pTmp.has( STR_FIELDNAME_BLOB ) == true )
			    	{
		    			Integer isBlob = pTmp.getInt( STR_FIELDNAME_BLOB );
		    			if ( isBlob == 0 )
		    			{
		    				// add into the data collection as not being a blob field.
		    				PTS_DBField pNewField = new PTS_DBField( pTmp );
							vFieldValues.add( pNewField );
							
							// A session index with no sync session has no fields to include
							PTS_TPDBField pFieldToInclude = ( pSession != null ) ? pSession.getFieldByFieldIndex( pNewField.getFieldIndex() ) : null;
							if ( pFieldToInclude != null )
							{
								pFieldToInclude.setIncludeInSubmit( true );
							}
		    			}
		    			else
		    			{
		    				// If we have data, we need to write the data into the BLOB table and indicate in
		    				//  the main table that data is present (so the field is enabled).
			    			String sBlobStringValue = "[*blob*]";
			    			if ( pTmp.has( "name" ) == true && pTmp.has( "value" ) == true )
			    			{			    					    		
			    				String sValue = pTmp.getString( "value" );
			    				if ( sValue.length() > 0 ) { sBlobStringValue = "[*BLOB*]"; }			    				
			    				
			    				Vector<PTS_DBField> aBlobFieldsAndValues = new Vector<PTS_DBField>();
			    				
			    				// field index
				    			PTS_DBField pNewFieldIndex = new PTS_DBField();
				    			pNewFieldIndex.setName( STR_FIELDNAME_BLOBFIELDINDEX );
				    			pNewFieldIndex.setValue( pTmp.getString( STR_FIELDNAME_BLOBFIELDINDEX ) );					    			
				    			aBlobFieldsAndValues.add( pNewFieldIndex );

				    			// blob data.
				    			PTS_DBField pBlobField = new PTS_DBField();
				    			pBlobField.setName( STR_FIELDNAME_BLOB );
				    			pBlobField.setValue( pTmp.getString( "value" ) );
				    			aBlobFieldsAndValues.add( pBlobField );
				    			aBlobRowset.add( aBlobFieldsAndValues );
				    			
			    				// Always save the main field's value for the main table data update.			    				
				    			PTS_DBField pNewField = new PTS_DBField( pTmp );
				    			pNewField.setValue( sBlobStringValue );
								vFieldValues.add( pNewField );
								
								PTS_TPDBField pBlobToInclude = ( pSession != null ) ? pSession.getFieldByFieldIndex( pNewField.getFieldIndex() ) : null;
								if ( pBlobToInclude != null ) { pBlobToInclude.setIncludeInSubmit( true ); }
			    			}
		    			}
		    		}
		    		else
		    		{
		    			// Append into a data collection as a regular DB field.
		    			PTS_DBField pNewField = new PTS_DBField( pTmp );
		    			
	    				// Mark the field internal as included in a submit.
	    				if ( pSession != null )
	    				{
	    					PTS_TPDBField pTmpTPDBField = pSession.getFieldByFieldIndex( pNewField.getFieldIndex() );
	    					if ( pTmpTPDBField != null )
			    			{
	    						pTmpTPDBField.setIncludeInSubmit( true );
			    			}
	    				}
	    				
						vFieldValues.add( pNewField );
		    		}
				}
				// end: if ( pTmp != null )
			}
			// end: for ( int i = 0; i < nFieldCount; i++ )
			
			// Perform data update now.
			Vector<PTS_DBFilterField> vWhereValues = _convertJSONWhereToVectorWhere( jsonWhereData );
			bResult = updateSessionData( nSessionIndex, vFieldValues, vWhereValues, eAndOrType, bAsTPCLiveTable, nTPCLiveHostID, nTPCLiveProfileID, 
					sTPCLiveGridID, aBlobRowset, bAsLiveResend, bAsLiveUpdate );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "updateSessionData: Exception: " + e.getMessage() );
			e.printStackTrace();
			bResult = false;
		}
		finally
		{			
			if ( pTmpSyncMgr != null )
			{
				pTmpSyncMgr.clearAllSyncFilters();
			}
		}
		return bResult;
	}
	// end: updateSessionData( nSessionIndex, jsonFieldData, jsonWhereData )
	
	//
	// Updates data held in a session's main data table and its blob table.  For TPC/Live tables the update
	//  is also sent to the server, and saved locally for a later send if that fails.
	//
	public Boolean updateSessionData( Integer nSessionIndex, Vector<PTS_DBField> vFieldData, Vector<PTS_DBFilterField> vWhereData, 
				eFilterType eAndOrType, Boolean bAsTPCLiveTable, int nTPCLiveHostID, int nTPCLiveProfileID, 
				String sTPCLiveGridID, Vector<Vector<PTS_DBField>> aBlobRowset, Boolean bAsLiveResend, Boolean bAsLiveUpdate )
	{
		Boolean bResult = false;
		
		try
		{
			if ( bAsLiveResend )
			{
				// If we were given a request to resend, the data is posted into the live table instead
				//  of running the local update.
				bResult = postData( _getSessionTableName( nSessionIndex, true, "" ), vFieldData ) >= 0;
			}
			else
			{
				// For a live update, also insert the data into the live table.
				if (bAsLiveUpdate)
					bResult = postData( _getSessionTableName( nSessionIndex, true, "" ), vFieldData ) >= 0;
				
				// Update the main table.
				bResult = updateData( _getSessionTableName( nSessionIndex, bAsTPCLiveTable, sTPCLiveGridID ), vFieldData, vWhereData, eAndOrType, bAsTPCLiveTable );
			}
			
			if ( bResult == true )
			{
				// If there are associated blob records to be updated, then perform those updates as well.
				boolean bDeleteBlob = false;
				if ( aBlobRowset != null && vWhereData != null && vWhereData.size() > 0 )
		    	{
		    		// Check the blob where clause and full blob data rowset.
		    		int nBlobCount = aBlobRowset.size();
		    		if ( nBlobCount > 0 )
		    		{ 
		    			// Search for blobKeyID field index to see if there is, in fact, a value.
		    			boolean bBlobKeyExists = false;
		    			Vector<PTS_DBField> aBlobRowToCheckForRecIds = aBlobRowset.get( 0 );
		    			if ( aBlobRowToCheckForRecIds != null )
		    			{
		    				int count = aBlobRowToCheckForRecIds.size();
		    				for ( int k = 0; k < count; k++ )
		    				{
		    					PTS_DBField pField = aBlobRowToCheckForRecIds.get( k );
		    					if ( pField != null && pField.getName().equals( STR_FIELDNAME_BLOBKEY ) )
		    					{
		    						bBlobKeyExists = true;
		    						break;
		    					}
		    				}
		    			}
		    			
		    			PTS_DBFilterField pBlobKey = new PTS_DBFilterField();
		    			pBlobKey.setName( STR_FIELDNAME_BLOBKEY );
		    			pBlobKey.setFilterOperator( eFilterOperator.efoEqual );
		    			
		    			int nRecId =  selectRecIdForWhereList( _getSessionTableName( nSessionIndex, bAsTPCLiveTable, sTPCLiveGridID ), vWhereData, eAndOrType );
		    			pBlobKey.setValue( nRecId );
					
		    			PTS_DBFilterField pBlobFieldIndex = new PTS_DBFilterField();
		    			pBlobFieldIndex.setName( STR_FIELDNAME_BLOBFIELDINDEX );
		    			pBlobFieldIndex.setFilterOperator( eFilterOperator.efoEqual );
		    	
		    			// Combine the entries into a vector so we can search for existing record or do updates.
		    			Vector<PTS_DBFilterField> vBlobWhereValues = new Vector<PTS_DBFilterField>();
		    			vBlobWhereValues.add( pBlobKey );
		    			vBlobWhereValues.add( pBlobFieldIndex );

		    			// Iterate through the inbound collection of blob entries and create/update them per row/blob field.
		    			for ( int j = 0; j < nBlobCount; j++ )
		    			{
		    				Vector<PTS_DBField> aBlobRowToInsert = aBlobRowset.get( j );
		    				if ( aBlobRowToInsert != null )
		    				{
				    			int nFieldCount = aBlobRowToInsert.size();
				    			
		    					for ( int k = 0; k < nFieldCount; k++ )
				    			{
		    						PTS_DBField pField = aBlobRowToInsert.get( k );
		    						if ( pField != null )
		    						{
			    						if ( pField.getName().equals( STR_FIELDNAME_BLOBFIELDINDEX ) )
					    				{
			    							pBlobFieldIndex.setValue( pField.getValue() );
					    				}
			    						else if ( pField.getName().equals( STR_FIELDNAME_BLOBKEY ) )
				    					{
					    					if ( bBlobKeyExists == false )
					    					{
					    						pField.setValue( nRecId );
					    					}
				    					}
		    						}	    							    				
				    			}
		    					
		    					// Always add the blob key field with the main record's rec id.
		    					PTS_DBField pBlobField = new PTS_DBField();
				    			pBlobField.setName( STR_FIELDNAME_BLOBKEY );
				    			pBlobField.setValue( nRecId );
				    			aBlobRowToInsert.add( pBlobField );		    			
	
				    			// Update the blob record if one exists for the key and field index, otherwise post a new one.
		    					Integer nBlobRecordCount = 0;
		    					nBlobRecordCount = getRecordCount( _getSessionBlobTableName( nSessionIndex, bAsTPCLiveTable ), vBlobWhereValues, eAndOrType );
		    					if ( nBlobRecordCount <= 0 )
		    					{
		    						bResult = postBlobData( nSessionIndex, aBlobRowToInsert, bAsTPCLiveTable );
		    					}					
		    					else
		    					{
		    						bResult = updateBlobData( nSessionIndex, aBlobRowToInsert, vBlobWhereValues, eAndOrType, bAsTPCLiveTable );
		    					}
		    				}
		    			}
		    		}
		    		else
		    		{
		    			bDeleteBlob = true;
		    		}
		    	}
		    	else
		    	{
		    		bDeleteBlob = true;
		    	}
		    	
		    	if ( bDeleteBlob )
		    	{
		    		PTS_DBFilterField pBlobKey = new PTS_DBFilterField();
	    			pBlobKey.setName( STR_FIELDNAME_BLOBKEY );
	    			pBlobKey.setFilterOperator( eFilterOperator.efoEqual );
	    			pBlobKey.setValue( vWhereData.get(0).getValue() );
					
	    			PTS_DBFilterField pBlobFieldIndex = new PTS_DBFilterField();
	    			pBlobFieldIndex.setName( STR_FIELDNAME_BLOBFIELDINDEX );
	    			pBlobFieldIndex.setFilterOperator( eFilterOperator.efoEqual );
	    	
	    			// Combine the entries into a vector so we can search for existing record or do updates.
	    			Vector<PTS_DBFilterField> vBlobWhereValues = new Vector<PTS_DBFilterField>();
	    			vBlobWhereValues.add( pBlobKey );
	    			vBlobWhereValues.add( pBlobFieldIndex );
	    			
		    		// If there is no blob data to be saved, we just quickly delete any blob record associated with the main record table identified.
		    		deleteSessionBlobData( nSessionIndex, vBlobWhereValues, eAndOrType, bAsTPCLiveTable );
		    	}
			}
	    	// end: if ( bResult == true )
			
	    	// If the local edit was successful, perform the update on the TPC/Live server.
			if (  bResult == true && bAsTPCLiveTable  )
	    	{
				TPC_SyncClient pTmpClient = null;
				TPC_SyncMgr pTmpSyncMgr = getTPCLiveSyncMgr();
				try
				{
	    			pTmpClient = _getTPCLiveSyncClient( nTPCLiveHostID );
	    			
	    			int nProcessID = nSessionIndex + 1;
	    			if ( pTmpClient != null )
	    			{
	    				pTmpClient.clearAllDBFilters();
	    				pTmpClient.setLiveSyncFields( vFieldData );
	    				pTmpClient.setDBFilters( vWhereData );
	    				pTmpClient.setSyncFilters( nTPCLiveProfileID, nProcessID, vWhereData, eAndOrType );
	    			} else {bResult = false;}

	    			if ( bResult == true )
					{
				    	pTmpClient.setSessionMgr( getTPCLiveSyncMgr().getSessionSyncMgr() );
						bResult = pTmpClient.updateLiveData( nSessionIndex, nTPCLiveProfileID, sTPCLiveGridID, bAsLiveResend );
					}

					// If the posting of the update data to the server was not a success, then save the update
					//  locally so it is sent later when the connection is back.
					if ( bResult == false && !bAsLiveResend )
					{
						int nResultSet = -1;
						try
						{
						    // Select all cache fields based upon the 'where' clause.
							nResultSet = selectData( _getSessionTableName( nSessionIndex, bAsTPCLiveTable, sTPCLiveGridID ),
															 null,
															 vWhereData, 
															 PTS_DBFilterField.eFilterType.eftAnd );
							
							Cursor cTmp = getResultSet( nResultSet );
							if ( cTmp != null )
							{
								cTmp.getColumnCount();
								int nRowCount = cTmp.getCount();
								if ( nRowCount > 1 )
								{
									Log.d( STR_LOG_TAG, "More than 1 row found during update post for offline doSendPendingRecords.  Updating only first row." );
								}
								
								Boolean bFirstRowFound = cTmp.moveToFirst();
													
								if ( bFirstRowFound == true )
								{
									// If there is a record, then we need to grab its live key data.
									String sKeyValue = cTmp.getString( cTmp.getColumnIndex( STR_FIELDNAME_LIVEROW_KEYDATA ) );
									if ( sKeyValue != null )
									{
										// Post the data locally, marked as edited, together with the live key data.
										PTS_DBField fldSyncRowState = new PTS_DBField();
										fldSyncRowState.setName( STR_FIELDNAME_LIVEROWSTATE );
										fldSyncRowState.setValue( STR_ROWSTATE_EDITED );
										
										PTS_DBField fldLiveKeyData = new PTS_DBField();
										fldLiveKeyData.setName( STR_FIELDNAME_LIVEROW_KEYDATA );
										fldLiveKeyData.setValue( sKeyValue );
										
										vFieldData.add( fldSyncRowState );
										vFieldData.add( fldLiveKeyData );
										postSessionData( nSessionIndex, vFieldData, false, "" );
									}
									else
									{
										// Without live key data, update the local main table record.
										bResult = updateData( _getSessionTableName( nSessionIndex, false, sTPCLiveGridID ),
															  vFieldData,														   
															  vWhereData,
															  eAndOrType,
															  false );
									}
								}
							}
							// end: if ( cTmp != null )
						}
						catch( Exception e ) 
						{ 
							Log.d( STR_LOG_TAG, "Unexpected exception posting live data to local for later send- Exception: " + e.getMessage() );					
						}
						finally
						{
							// Release the result set (i.e. close the cursor).
							if ( nResultSet >= 0 ) { releaseResultSet( nResultSet ); }
						}
					}
				}
				catch( Exception e ) 
				{ 
					Log.d( STR_LOG_TAG, "updateSessionData-Exception: " + e.getMessage() );
					bResult = false;
				}
				finally
				{
					// Clear filters on client.
					if ( pTmpClient != null ) { pTmpClient.clearAllDBFilters(); }
					if ( pTmpSyncMgr != null )
					{
						pTmpSyncMgr.clearAllSyncFilters();
					}
					
					// Delete the cache table data.
					deleteAllSessionData( nSessionIndex, true, sTPCLiveGridID );
				}
				// end: finally of try
			}
		}
		catch ( Exception e ) 
		{
			bResult = false;
		}
		
		return bResult;
	}
	// end: updateSessionData()
	
	/**
	 * Updates the blob data records matching the where clause.
	 * @param nSessionIndex	Session index of the blob data.
	 * @param jsonFieldData	JSON Object containing records with information about the blob update being made.
	 * @param jsonWhereData	JSON where clause used to match records.
	 * @param eAndOrType		Enum indicating if where clause fields should be AND or OR'ed together.
	 * @return
	 */
	public Boolean updateBlobData( Integer nSessionIndex, JSONArray jsonFieldData, JSONArray jsonWhereData, eFilterType eAndOrType, Boolean bAsTPCLiveTable )
	{
		Boolean bResult = false;
		
		try
		{
			// Change the params to vectors.
			Vector<PTS_DBField> vFieldValues = new Vector<PTS_DBField>();
			
			Integer nFieldCount = jsonFieldData.length();
			for ( int i = 0; i < nFieldCount; i++ )
			{
				JSONObject pTmp = jsonFieldData.getJSONObject( i );
				if ( pTmp != null )
				{
					PTS_DBField pNewField = new PTS_DBField( pTmp );
					vFieldValues.add( pNewField );
				}
			}
			Vector<PTS_DBFilterField> vWhereValues = _convertJSONWhereToVectorWhere( jsonWhereData );
			
			// Perform data update now.
			bResult = updateBlobData( nSessionIndex, vFieldValues, vWhereValues, eAndOrType, bAsTPCLiveTable );
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "updateBlobData: Exception: " + e.getMessage() );
		}
		
		return bResult;
	}


	/**
	 * Updates the blob data records matching the where clause.
	 * @param nSessionIndex
	 * @param vFieldData	Vector of BLOB fields containing blob data to update.
	 * @param vWhereData	Vector containing filter fields used to calculate a record match.
	 * @param eAndOrType		Enum indicating if where clause fields should be AND or OR'ed together.
	 * @return
	 */
	public Boolean updateBlobData( Integer nSessionIndex, Vector<PTS_DBField> vFieldData, Vector<PTS_DBFilterField> vWhereData, 
						eFilterType eAndOrType, Boolean bAsTPCLiveTable )
	{
		Boolean bResult = false;
		
		try
		{
			bResult = updateData( _getSessionBlobTableName( nSessionIndex, bAsTPCLiveTable ), vFieldData, vWhereData, eAndOrType, false );
		}
		catch ( Exception e ) 
		{
			bResult = false;
		}
		
		return bResult;
	}
	// end: updateBlobData()
	
	public Boolean updateDropDownData( Integer nSessionIndex, Integer nDDIndex, Vector<PTS_DBField> vFieldData, Vector<PTS_DBFilterField> vWhereData, eFilterType eAndOrType, Boolean bAsTPCLiveTable )
	{
		Boolean bResult = false;
		
		try
		{
			bResult = updateData( _getSessionDropDownTableName( nSessionIndex, nDDIndex, bAsTPCLiveTable ), vFieldData, vWhereData, eAndOrType, false );
		}
		catch ( Exception e ) 
		{
			bResult = false;
		}
		
		return bResult;
	}
	// end: updateDropDownData()
	
	public Boolean updateData( String sTablename, Vector<PTS_DBField> vFieldData, Vector<PTS_DBFilterField> vWhereData, eFilterType eAndOrType, boolean bAsLiveData )
	{
		Boolean bResult = false;
		
		try
		{			
			String sSQLCommand = "UPDATE " + sTablename + " SET ";
			String sFieldNamesAndValues = "";
			Boolean bFirstField = true;

			// Iterate the array of fields and append into the SQL statement -- make sure a single qoute in the data is escaped.
			Iterator<PTS_DBField> iterFields = vFieldData.iterator();
			if ( iterFields != null )
			{
				PTS_DBField pNextField;
				while ( iterFields.hasNext() )
				{
					pNextField = iterFields.next();
					if ( pNextField != null )
					{
						if ( bFirstField == false )
						{
							// Add a comma to separate fields.
							sFieldNamesAndValues += ",";
						}
						sFieldNamesAndValues += pNextField.getName() + "=" + DatabaseUtils.sqlEscapeString( pNextField.getValue() );
						bFirstField = false;
					}
				}
			}
			
			if ( bAsLiveData == true )
			{
				sFieldNamesAndValues += "," + STR_FIELDNAME_LIVEROWSTATE + "=" + DatabaseUtils.sqlEscapeString( STR_ROWSTATE_EDITED );
			}
					    
		    // Assemble the SQL statement.
		    sSQLCommand += sFieldNamesAndValues;
		    
			String sWhereCommand = "";
			sWhereCommand = _getSQLWhereClause( vWhereData, eAndOrType, true, sTablename, false );
			sSQLCommand += sWhereCommand;
		    
			getSQLDatabase().doSQL( sSQLCommand );
			bResult = true;
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "updateData(String sTablename...): Exception: " + e.getMessage() );
			bResult = false;
		}
		
		return bResult;
	}
	// end: updateData()
		
	
	// Build the sort clause based upon the jsonSortData wehre sort fields with field names as properties
	//  in each JSON object listed.
	//
	// If bIncludeSortPrefix is true, then ORDERBY prefix statement is added.
	//
	// If clause is returned as "", then no sort fields were added.
	//
	// Inputs: jsonSortData		JSON object describing the sorting fields and directions.
	//							Properties should be set for at least "field" and "order" values.
	//						    field defines the DB field name and order defines the direction.
	private String _getSQLSortClause( JSONArray jsonSortData, Boolean bIncludeSortPrefix )
	{
		try
		{
			String sResult = "";

			Integer nSortCount = 0;
			if ( jsonSortData != null )
			{
				nSortCount = jsonSortData.length();
			}
  	  	    if ( nSortCount <= 0 ) { return ""; }
  	  	    	
  	  	    // Add the order by expression.
  	  	    if ( bIncludeSortPrefix == true )
  	  	    {
  	  	    	sResult = " ORDER BY ";
  	  	    }
  	  	    
  	  	    Boolean bFirstField = true;
  	  	    for ( int i = 0; i < nSortCount; i++ )
  	  	    {
  	  	    	JSONObject pTmp = jsonSortData.getJSONObject( i );
  	  	    	if ( bFirstField == false )
	    		{
  	  	    		sResult += ", ";
	    		}
  	  	    	
  	  	    	// If the user has given us a datatype property to the sort field, then we should convert the string
  	  	    	//  to a numerical value using the cast CAST(sField AS NUMBER).
  	  	    	if ( pTmp.has( "datatype" ) == true )
  	  	    	{
  	  	    		if ( pTmp.getString( "datatype" ).equalsIgnoreCase( "Number" ) == true )
  	  	    		{
  	  	    			sResult += "CAST(" + pTmp.getString( "field" ) + " AS NUMBER) " + pTmp.getString( "order" ); 	  	    					
  	  	    		}
  	  	    		else
  	  	    		{
  	  	    			// Otherwise we just use the string field name as-is
  	  	    			sResult += pTmp.getString( "field" ) + " " + pTmp.getString( "order" );
  	  	    		}
  	  	    	}
  	  	    	else
  	  	    	{
  	  	    		// Otherwise we just use the string field name as-is
  	  	    		sResult += pTmp.getString( "field" ) + " " + pTmp.getString( "order" );
  	  	    	}
  	  	    	
  	  	    	bFirstField = false;
  	  	    }
  	  	    
  	  	    return sResult;
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "_getSQLSortClause(JSON): Exception: " + e.getMessage() );
		}
    	
		return "";		
	}
	// end: _getSQLSortClause()
	
	/**
	 * Creates properly formatted/encoded WHERE clause based upon the field names/values present in jsonWhereData.
	 * @param jsonWhereData		JSONArray presumed to contain all fields for the WHERE clause.
	 * @param eAndOr			Indicates if fields should be AND or OR together.
	 * @param bIncludeWherePrefix	Indicates if the WHERE prefix is added.
	 * @return	If clause is returned as "", then no where fields were added.
	 */
	private String _getSQLWhereClause( JSONArray jsonWhereData, eFilterType eAndOr, Boolean bIncludeWherePrefix )
	{
		try
		{
			String sResult = "";
			Integer nWhereCount = 0;
			if ( jsonWhereData != null )
			{
				nWhereCount = jsonWhereData.length();
			}
			if ( nWhereCount <= 0 ) { return ""; }

			// Add the where clause prefix expression.
			if ( bIncludeWherePrefix == true ) { sResult = " WHERE "; }
	    	    	
			// Set the filter type
	    	String sFilterType = " AND ";
	    	if ( eAndOr == eFilterType.eftOr ) { sFilterType = " OR "; }
	    	
			Boolean bFirstField = true;
	  	    for ( int i = 0; i < nWhereCount; i++ )
	  	    {
	  	    	JSONObject pTmp = jsonWhereData.getJSONObject( i );
	  	    	if ( bFirstField == false )
	    		{
	  	    		sResult += sFilterType;
	    		}
	    		
	  	    	// What operator are we using to compare our value.
	  	    	String sOp = "=";
	  	    	if ( pTmp.has( "operator" ) == true )
  	  	    	{
	  	    		sOp = pTmp.getString( "operator" );
  	  	    	}
	  	    	
	  	    	int nValueLen = 0;
	  	    	Boolean bNeedsIsNullAdded = false;
	  	    	Boolean bNeedsIsNotNullAdded = false;
	  	    	String sValue = pTmp.getString( "value" );
	  	    	if ( sValue != null ) { nValueLen = sValue.length(); }
	  	    	if ( (sOp.equalsIgnoreCase( "<>") && nValueLen > 0 ) || 
	  	    		 (sOp.equalsIgnoreCase( "!=") && nValueLen > 0 ) ||
	  	    		 (sOp.equalsIgnoreCase( "=")  && nValueLen <= 0) )
	  	    	{
	  	    		// Also match NULL values.
	  	    		bNeedsIsNullAdded = true;
	  	    	}
	  	    	if ( (sOp.equalsIgnoreCase( "<>") && nValueLen <= 0 ) || 
	  	    		 (sOp.equalsIgnoreCase( "!=") && nValueLen <= 0 ) )
	  	    	{
	  	    		// Also require non-NULL values.
	  	    		bNeedsIsNotNullAdded = true;
	  	    	}
	  	    	if ( bNeedsIsNullAdded || bNeedsIsNotNullAdded ) { sResult += "("; }
	  	    	sResult += pTmp.getString( "name" ) + " " + sOp + " " + DatabaseUtils.sqlEscapeString( sValue );
	  	    	if ( bNeedsIsNullAdded )
	  	    	{
	    			sResult += " OR " + pTmp.getString( "name" ) + " IS NULL)";
	  	    	}
	  	    	else if ( bNeedsIsNotNullAdded )
	  	    	{
	  	    		sResult += " AND " + pTmp.getString( "name" ) + " IS NOT NULL)";
	  	    	}
	  	    	bFirstField = false;
	  	    }
	  	    
	  	    return sResult;
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "_getSQLWhereClause(JSON): Exception: " + e.getMessage() );
		}
    	
		return "";
	}
	// end: _getSQLWhereClause()
	
	
	private String _getSQLWhereClause( Vector<PTS_DBFilterField> vWhereData, eFilterType eAndOr, Boolean bIncludeWherePrefix, String sTableName, Boolean bUnAmbiguous )
	{
		String sResult = "";
		
		if ( vWhereData == null ) { return ""; }
		
		try
		{
			if ( vWhereData.size() <= 0 ) { return ""; }

			// Add the where clause prefix expression.
			if ( bIncludeWherePrefix == true ) { sResult = " WHERE "; }
	    	    	
			// Set the filter type
	    	String sAndOr = " AND ";
	    	if ( eAndOr == eFilterType.eftOr ) { sAndOr = " OR "; }
	    	
	    	// Set the table reference for an unambiguous field name.
	    	String sTableNamePrefix = "";
	    	if ( bUnAmbiguous ) { sTableNamePrefix = sTableName + "."; }
	    	
	    	// Tracks whether the AND/OR separator is needed before the next field.
	    	Boolean bFirstField = true;
	    	int nValueLen = 0;
			Iterator<PTS_DBFilterField> iWhereFields = vWhereData.iterator();
			while ( iWhereFields.hasNext() )
			{
				PTS_DBFilterField pNextField = iWhereFields.next();
				
				if ( pNextField != null )
	    		{
					if ( bFirstField == false )
					{
						sResult += sAndOr;
					}
					
					String sName = pNextField.getName();
	    			eFilterOperator eOp = pNextField.getFilterOperator();
	    			String sValue = "";
	    			if ( pNextField.getValue() != null ) 
	    			{
	    				sValue = pNextField.getValue();
	    			}
	    			
	    			nValueLen = 0;
	    			if ( sValue != null ) { nValueLen = sValue.length(); }
	    			Boolean bNeedsIsNullAdded = false;
			  	    Boolean bNeedsIsNotNullAdded = false;
			  	    if ( ( eOp == eFilterOperator.efoNotEqual && nValueLen > 0 ) || 	  	    		 
	  	    		     ( eOp == eFilterOperator.efoEqual && nValueLen <= 0 ) )
			  	    {
			  	    	// Also match NULL values.
			  	    	bNeedsIsNullAdded = true;
			  	    }
			  	    if ( ( eOp == eFilterOperator.efoNotEqual && nValueLen <= 0 ) )
			  	    {
			  	    	bNeedsIsNotNullAdded = true;
			  	    }
			  	    if ( bNeedsIsNullAdded || bNeedsIsNotNullAdded ) { sResult += "("; }
			  	    sResult += sTableNamePrefix + sName + " " + eFilterOperator.toSQLString( eOp ) + 
			  	    		   " " + DatabaseUtils.sqlEscapeString( sValue );	    			
	    			if ( bNeedsIsNullAdded )
	    			{
	    				sResult += " OR " + sTableNamePrefix + sName + " IS NULL)";
	    			}
	    			else if ( bNeedsIsNotNullAdded )
	    			{
	    				sResult += " AND " + sTableNamePrefix + sName + " IS NOT NULL)";
	    			}
	  	    		
	  	    		bFirstField = false;
	    		}
	    	}
			// end: while ( iWhereFields.hasNext() )
				
	    	return sResult;		    	
		}
		catch ( Exception e )
		{
			Log.e( STR_LOG_TAG, "_getSQLWhereClause: Exception: " + e.getMessage(), e );
		}		
    	
		return "";
	}
	// end: _getSQLWhereClause()
	
	//
	// Retrieve a reference to the database writer.
	//
	private SQLiteDatabase _getDBWriter()
	{
		// PTS database access is not concurrent.  Callers that get the writer must make sure
		// 	_closeDBWriter() is called, also on error, such as in a finally block.
		
		try
		{ 
			m_pDBWriter = getSQLDatabase().getPTSDBWriter();
		}
		catch ( Exception e ) 
		{ 
			Log.d( STR_LOG_TAG, "_getDBWriter: Exception: " + e.getMessage() ); 
		}
		
		return m_pDBWriter;
	}
	
	//
	// Helper method to close the opened instance of the db writer.
	//
	private void _closeDBWriter()
	{
		getSQLDatabase().closePTSDBWriter();
	}
	
	
	/***********************************************************************************
	 * 
	 * Helper method for insert statement management.
	 * 
	 *************************************************************************************/
	/**
	 * Returns the compiled SQL statement that can be used to insert a row into table sTableName with nFieldCount fields.
	 * @param nFieldCount
	 * @return
	 */
	public SQLiteStatement getCompiledInsertStatement( String sTableName, int nFieldCount )
	{
		String sSQL = "INSERT INTO " + sTableName + " (";
		for ( int i = 0; i < nFieldCount; i++ )
		{
			if ( i > 0 ) { sSQL += ","; }
			sSQL += "field" + (i + 1);
		}
		sSQL += ") values (";
		for ( int i = 0; i < nFieldCount; i++ )
		{
			if ( i > 0 ) { sSQL += ","; }
			sSQL += "?";
		}
		sSQL += ")";
		Log.d( STR_LOG_TAG, "getCompiledInsertStatement:: " + sSQL );
		return _getDBWriter().compileStatement( sSQL );
	}
	
	
	public SQLiteStatement getCompiledInsertStatement_ForDropDown( String sTableName, int nFieldCount )
	{
		String sSQL = "INSERT INTO " + sTableName + " (";
		for ( int i = 0; i < nFieldCount; i++ )
		{
			if ( i > 0 ) { sSQL += ","; }
	
			if ( i == 0 ) { sSQL += STR_FIELDNAME_DISPLAYVALUE; }
			else if ( i == 1 ) { sSQL += STR_FIELDNAME_FILTERVALUE1; }
			else if ( i == 2 ) { sSQL += STR_FIELDNAME_DBVALUE; }
			
		}
		sSQL += ") values (";
		for ( int i = 0; i < nFieldCount; i++ )
		{
			if ( i > 0 ) { sSQL += ","; }
			sSQL += "?";
		}
		sSQL += ")";
		Log.d( STR_LOG_TAG, "getCompiledInsertStatement_ForDropDown:: " + sSQL );
		return _getDBWriter().compileStatement( sSQL );
	}
	
	
	public void startTransaction()
	{
		try{ _getDBWriter().beginTransaction(); } 
		catch ( Exception e ) { Log.d( STR_LOG_TAG, "startTransaction: Exception: " + e.getMessage() ); }
	}
	
	
	public void commitTransaction()
	{
		try{ _getDBWriter().setTransactionSuccessful(); _getDBWriter().endTransaction(); } 
		catch ( Exception e ) { Log.d( STR_LOG_TAG, "commitTransaction: Exception: " + e.getMessage() ); }
	}

	/** Ends the transaction without marking it successful, so its changes are undone. */
	public void rollbackTransaction()
	{
		try{ _getDBWriter().endTransaction(); } 
		catch ( Exception e ) { Log.d( STR_LOG_TAG, "rollbackTransaction: Exception: " + e.getMessage() ); }
	}
	
	
	/***********************************************************************************
	 * 
	 * New TQDB Helper Methods
	 * 
	 *************************************************************************************/

	
	/**
	 * Perform an SQL query and store the results for future use.
	 * @param sTablename		Name of the table to query.
	 * @param aSelectFields		Array of field names to retrieve.
	 * @param vWhereFields		Filter fields used to calculate matching data records.
	 * @return	Index of the stored result set, or -1 on error.
	 */
	public int selectData( String sTablename, String[] aSelectFields, Vector<PTS_DBFilterField> vWhereFields, eFilterType eAndOrType )
	{
		int nResultSetIndex = -1;
		try
		{
			SQLiteDatabase pDB = _getDBWriter();
			
			// Form the query string and get a cursor to the results.
			String sWhereCommand = _getSQLWhereClause( vWhereFields, eAndOrType, false, sTablename, false );
			
			Cursor pCursor = pDB.query( sTablename, aSelectFields, sWhereCommand, null, null, null, null, null ); 
			
			// Add the cursor to a collection of active ResultSets.
			if ( _getResultSets() != null )
			{
				Boolean bAddResult = _getResultSets().add( pCursor );
				if ( bAddResult == true )
				{
					nResultSetIndex = _getResultSets().size() - 1;					
				}
			}
			
		}
		catch( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "selectData(using vectors): Exception: " + e.getMessage() );
			if ( nResultSetIndex >= 0 ) { releaseResultSet( nResultSetIndex ); }
			nResultSetIndex = -1;
		}
		
		return nResultSetIndex;
	}
	// end: selectData()
	
	public int selectRecIdForWhereList( String sTablename,
			Vector<PTS_DBFilterField> vWhereFields, eFilterType eAndOrType )
	{
		int nResult = -1;
		String[] aSelectFields = new String[1];
		
		try
		{
			SQLiteDatabase pDB = _getDBWriter();
			aSelectFields[0] = STR_FIELDNAME_RECID;
			
			// Form the query string and get a cursor to the results.
			String sWhereCommand = _getSQLWhereClause( vWhereFields, eAndOrType, false, sTablename, false );
			
			Cursor pCursor = pDB.query( sTablename, aSelectFields, sWhereCommand, null, null, null, null, null ); 
			if ( pCursor != null )
			{
				pCursor.moveToFirst();
				nResult = pCursor.getInt( 0 );				
				pCursor.close();
			}
			
			// Close the DB writer.
			_closeDBWriter();
		}
		catch( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "selectRecIdForWhereList: Exception: " + e.getMessage() );
			nResult = -1;
		}
		
		return nResult;
	}

	
	// Perform an SQl query for a session table and store the results for future use.
	// Parameters:
	// 		nSessionIndex			Session to get the field values from.
	//		aSelectFields			Array of field names to retrieve.
	//		vWhereFields			Vector to where filter fields for the query.
	//		eAndOrType				Indicates if the filter fields should be AND'ed or OR'ed together when
	//								forming the query where clause.
	public int selectSessionData( Integer nSessionIndex, String[] aSelectFields, Vector<PTS_DBFilterField> vWhereFields, 
			 eFilterType eAndOrType, Boolean bAsTPCLiveTable, String sTPCLiveGridID )
	{
		int nResult = -1;
		try
		{
			// Push the select up one level passing in the session table name.
			nResult = selectData( _getSessionTableName( nSessionIndex, bAsTPCLiveTable, sTPCLiveGridID ), aSelectFields, vWhereFields, eAndOrType );			
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "selectSessionData(nSession,aSelectFields,vWhereFields,eAndOrType: Exception: " + e.getMessage() );
			nResult = -1;
		}
		
		return nResult;
	}
	
	public int selectSessionDropDownData( Integer nSessionIndex, Integer nDDIndex, String[] aSelectFields, Vector<PTS_DBFilterField> vWhereFields, eFilterType eAndOrType, Boolean bAsTPCLiveTable )
	{
		int nResult = -1;
		try
		{
			// Push the select up one level passing in the session table name.
			nResult = selectData( _getSessionDropDownTableName( nSessionIndex, nDDIndex, bAsTPCLiveTable ), aSelectFields, vWhereFields, eAndOrType );			
		}
		catch ( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "selectSessionDropDownData(nSession,nDDIndex,aSelectFields,vWhereFields,eAndOrType: Exception: " + e.getMessage() );
			nResult = -1;
		}
		
		return nResult;
	}
	// end: selectSessionDropDownData()
	
	
	/**
	 * Fast method for getting the number of records in the database
	 * @param db
	 * @param table
	 * @param selection
	 * @param selectionArgs
	 * @return
	 */
	public static long queryNumEntries( SQLiteDatabase db, String table, String selection, String[] selectionArgs )
    {
	    return DatabaseUtils.longForQuery( db, "select count(*) from " + table +
	        (!TextUtils.isEmpty( selection ) ? " where " + selection : ""), selectionArgs);
    }
	// end: queryNumEntries()
    

	/**
	 * Returns a Vector of filter fields built from a JSON array containing where clause data.
	 * @param jsonWhereData
	 * @return
	 */
	private Vector<PTS_DBFilterField> _convertJSONWhereToVectorWhere( JSONArray jsonWhereData )
	{
		Vector<PTS_DBFilterField> pResult = null;
		
		try
		{
			if ( jsonWhereData != null && jsonWhereData.length() > 0 )
			{
				int nWhereCount = jsonWhereData.length();
				if ( nWhereCount > 0 ) { pResult = new Vector<PTS_DBFilterField>(); }
				for ( int i = 0; i < nWhereCount; i++ )
				{
					JSONObject pTmp = jsonWhereData.getJSONObject( i );
					if ( pTmp != null )
					{
						PTS_DBFilterField pNewField = new PTS_DBFilterField( pTmp );
						pResult.add( pNewField );
					}
				}
			}
		}
		catch( Exception e ) 
		{
			Log.d( STR_LOG_TAG, "_convertJSONWhereToVectorWhere: Exception: " + e.getMessage() );
		}
		
		return pResult;
	}
	// end: _convertJSONWhereToVectorWhere()

	
}
// end: PTS_TPDB
