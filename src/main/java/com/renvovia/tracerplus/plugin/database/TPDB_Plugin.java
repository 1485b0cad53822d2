/*
 * Connects JavaScript calls from a Cordova web view to the local database helper, the user manager
 * and the file importer/exporter. execute matches the action name. Most actions then hand the
 * request to a Runnable on Cordova's thread pool. That Runnable unpacks positional JSON elements
 * (table, fields, where, limits, sort, TPCLive settings), calls PTS_TPDB, TPUserMgr or
 * PTS_ImporterExporter, and answers through the CallbackContext. The three helpers are created
 * lazily on first use and shared by every later request on this plugin instance. The init action
 * resets live connections, configures the device and sync managers, creates the session tables and
 * initializes the user manager.
 */
package com.renvovia.tracerplus.plugin.database;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.renvovia.pts.data.PTS_DBFilterField;
import com.renvovia.pts.tracerplus.data.PTS_ImporterExporter;
import com.renvovia.pts.tracerplus.data.PTS_TPDB;
import com.midanor.lib.general.PTS_GenLib;
import com.midanor.tpconnect.TPC_SyncMgr;
import com.midanor.tracerplus.oem.TP_OEM;
import com.midanor.tracerplus.security.TPUserMgr;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova sets the inherited cordova field before calling execute, and the lazy getters below pass
 * that interface to each helper they construct.
 */
public class TPDB_Plugin extends CordovaPlugin {

    /**
     * Tag for every Log.d call in this class; failures are logged here and also reported back
     * through the callback.
     */
    static String  STR_LOG_TAG	                	= "TPDB_Plugin";
	/**
	 * Action names below are compared with equalsIgnoreCase in execute, so "Select" and "select"
	 * reach the same handler.
	 */
	static String  STR_PLUGINACTION_INIT			= "init";
	static String  STR_PLUGINACTION_POST			= "post";
	static String  STR_PLUGINACTION_UPDATE			= "update";
	static String  STR_PLUGINACTION_SELECT			= "select";
	static String  STR_PLUGINACTION_DELETE			= "delete";
	static String  STR_PLUGINACTION_RECCOUNT		= "recordcount";
	static String  STR_PLUGINACTION_RECID		    = "nextrecid";
	static String  STR_PLUGINACTION_GETTABLENAME	= "getTableName";
	static String  STR_PLUGINACTION_LIVESTATUS	    = "getconnectionstatus";
	static String  STR_PLUGINACTION_VALIDATEUSER	= "validateuser";
	static String  STR_PLUGINACTION_IMPORT	        = "import";
	static String  STR_PLUGINACTION_EXPORT	        = "export";
	static String  STR_PLUGINACTION_EXECUTESQL		= "executeSql";
    static String  STR_PLUGINACTION_REFRESHDEVICEMGR    = "refreshdevicemgr";
	
	/**
	 * Keys looked up inside the request objects. For example, a post's first element must look
	 * like {"table": {...}}, its second like {"fields": [...]} and its optional fourth like
	 * {"tpclive": {...}}.
	 */
	static String  STR_JSON_TABLE					= "table";
	static String  STR_JSON_FIELDS					= "fields";
	static String  STR_JSON_TPCLIVE					= "tpclive";
	static String  STR_JSON_WHERE					= "where";
	static String  STR_JSON_TYPE					= "type";
	static String  STR_JSON_LIMITS					= "limits";
	static String  STR_JSON_SORT					= "sort";
    /**
     * Read from the limits object of a select and passed on as the requested record id; it stays
     * -1 when the key is absent.
     */
    static String  STR_JSON_REQUESTEDRECID          = "req_recid";
	static String  STR_JSON_SESSIONINDEX			= "sessionindex";
	static String  STR_JSON_NAME					= "name";	
    static String  STR_JSON_USER                    = "user";
    static String  STR_JSON_USERNAME                = "username";
    static String  STR_JSON_PASSWORD                = "password";
    static String  STR_JSON_IMPORTDATA              = "importdata";
    static String  STR_JSON_EXPORTDATA              = "exportdata";
    static String  STR_JSON_AUTOIMPORT              = "autoimport";
    static String  STR_JSON_ARCHIVE                 = "archive";
    static String  STR_JSON_DELIMITER               = "delimiter";
    static String  STR_JSON_REGISTERED              = "registered";
    static String  STR_JSON_APPENDTOEXISTING        = "appendtoexisting";
    static String  STR_JSON_FIELDNAMESINHEADER      = "fieldnamesinheader";
    static String  STR_JSON_DELETEAFTEREXPORT       = "deleteafterexport";
    static String  STR_JSON_RESPECTFILTERFORDELETE  = "respectfilterfordelete";
    static String  STR_JSON_WRAPINQUOTES            = "wrapinquotes";
    static String  STR_JSON_FILENAME                = "filename";
    static String  STR_JSON_CUSTOMPATH              = "custompath";
    static String  STR_JSON_FILEFORMAT              = "fileformat";
    
    /**
     * Export format strings take a 1-based session number: session index 0 formats as "S01_data"
     * and index 9 as "S10_data". %02d only pads, so index 99 gives "S100_data".
     */
    protected static String  STR_FORMATTER_SESSIONEXPORT_FILENAME_NOEXT    = "S%02d_data";
    protected static String  STR_FORMATTER_SESSIONEXPORT_EXT_TXT           = ".txt";
    protected static String  STR_FORMATTER_SESSIONEXPORT_EXT_XML           = ".xml";
    protected static String  STR_FORMATTER_SESSIONEXPORT_EXT_HTML          = ".html";
    /**
     * Import names are later used as case-insensitive regular expressions, so "." matches any
     * character and ".*" matches any tail. With session index 0, "S01_data.*" matches
     * "S01_data.txt", "S01_Data_extra.txt" and also "S01_data_auto.txt".
     */
    protected static String  STR_FORMATTER_SESSIONIMPORT_FILENAME          = "S%02d_data.*";
    protected static String  STR_FORMATTER_AUTOSESSIONIMPORT_FILENAME      = "S%02d_data_auto.txt";
    /**
     * Drop-down names carry both the session and the field number, each 1-based: session index 0
     * with field index 2 gives "S01F03.txt", or "S01F03_auto.txt" for an auto import.
     */
    protected static String  STR_FORMATTER_DDIMPORT_FILENAME               = "S%02dF%02d.txt";
    protected static String  STR_FORMATTER_AUTODDIMPORT_FILENAME           = "S%02dF%02d_auto.txt";

    /**
     * Row cap handed to the importer when the import request is not marked registered; registered
     * requests pass -1 instead.
     */
    protected static int     INT_TRIAL_MAXROWS      = 5;

	/**
	 * Created by getTPDatabase on first use and reused by every request afterwards;
	 * _initSessionTables reads this field directly instead of going through the getter.
	 */
	public PTS_TPDB m_pTPDatabase = null;
	public TPUserMgr m_pUserMgr = null;
    public PTS_ImporterExporter m_pImporterExporter = null;

	/**
	 * On the first call, builds the database helper with the plugin's Cordova interface and then
	 * returns that same instance every time. The delete-after-export step in _exportData builds
	 * its own separate instance instead.
	 */
	public PTS_TPDB getTPDatabase()
	{
		if(m_pTPDatabase == null) {
			m_pTPDatabase = new PTS_TPDB(cordova);
		}
		return m_pTPDatabase;
	}

    /**
     * Same lazy pattern for the user manager. The init action calls initialize on it, and
     * validateuser asks it to check credentials.
     */
    public TPUserMgr getTPUserMgr() 
    {
    	if(m_pUserMgr == null) {
			m_pUserMgr = new TPUserMgr(cordova);
		}
		return m_pUserMgr;
    }

    /**
     * Lazy importer/exporter shared by import and export requests. Settings such as delimiter, row
     * cap, archive flag, file format and append mode stay on this instance between requests. Each
     * operation sets the ones it uses before running.
     */
    public PTS_ImporterExporter getDBImporterExporter()
    {
        if(m_pImporterExporter == null) {
            m_pImporterExporter = new PTS_ImporterExporter(this.cordova);
        }
        return m_pImporterExporter;
    }

	/**
	 * Cordova instantiates plugins with no arguments; all setup is deferred to the lazy getters
	 * and the init action.
	 */
	public TPDB_Plugin()
	{
	}
	
    /**
     * Returns false only for an unrecognized action, which Cordova reports to JavaScript as an
     * invalid action. A thrown exception still returns true but sends ERROR with the exception
     * message. Every action except executeSql only schedules work on the thread pool and returns
     * at once, so its result arrives later through pContext.
     */
    @Override
    public boolean execute(String sCommand, JSONArray jsonData, final CallbackContext pContext)
    {
	    boolean bExecResult = true;

        try {
            if(sCommand.equalsIgnoreCase(STR_PLUGINACTION_INIT)) {
                _pluginInit(jsonData, pContext);
            } else if(sCommand.equalsIgnoreCase(STR_PLUGINACTION_REFRESHDEVICEMGR)) {
                _pluginRefreshDeviceMgr(pContext);
            } else if(sCommand.equalsIgnoreCase(STR_PLUGINACTION_POST)){
                _pluginPost(jsonData, pContext);
            } else if(sCommand.equalsIgnoreCase(STR_PLUGINACTION_UPDATE)){
                _pluginUpdate(jsonData, pContext);
            } else if(sCommand.equalsIgnoreCase(STR_PLUGINACTION_SELECT)){
                _pluginSelect(jsonData, pContext);
            } else if(sCommand.equalsIgnoreCase(STR_PLUGINACTION_DELETE)){
                _pluginDelete(jsonData, pContext);
            } else if(sCommand.equalsIgnoreCase(STR_PLUGINACTION_RECCOUNT)){
                _pluginRecCount(jsonData, pContext);
            } else if(sCommand.equalsIgnoreCase(STR_PLUGINACTION_GETTABLENAME)){
                _pluginGetTableName(jsonData, pContext);
            } else if(sCommand.equalsIgnoreCase(STR_PLUGINACTION_RECID)){
                _pluginRecId(jsonData, pContext);
            } else if(sCommand.equalsIgnoreCase(STR_PLUGINACTION_LIVESTATUS)){
                _pluginLiveStatus(pContext);
            } else if(sCommand.equalsIgnoreCase(STR_PLUGINACTION_VALIDATEUSER)){
                _pluginValidateUser(jsonData, pContext);
            } else if(sCommand.equalsIgnoreCase(STR_PLUGINACTION_IMPORT)){
                _pluginImport(jsonData, pContext);
            } else if(sCommand.equalsIgnoreCase(STR_PLUGINACTION_EXPORT)){
                _pluginExport(jsonData, pContext);
            } else if(sCommand.equalsIgnoreCase(STR_PLUGINACTION_EXECUTESQL)){
                // executeSql is the only action run synchronously on the calling thread. A null
                // result would be replaced by "" so the OK result always carries a string.
                String sExecuteSqlResult = _executeSql(jsonData);
                if(sExecuteSqlResult != null) {
                    pContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, sExecuteSqlResult));
                } else {
                    pContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ""));
                }
            } else {
                Log.d(STR_LOG_TAG, "Invalid Command received.");
                bExecResult = false;
            }
        } catch (Exception e) {
            // Only failures during dispatch land here. The handlers just schedule Runnables, so
            // errors inside the scheduled work are caught and reported by those Runnables
            // themselves.
            Log.d(STR_LOG_TAG, "TPDB_Plugin.execute: Exception: " + e.getMessage());
            pContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
        }
		return bExecResult;
    }

    /**
     * Init arguments arrive as one array nested at index 0. _initDB rethrows its failures, so a
     * bad init request reaches JavaScript as ERROR with the message, while success sends OK with
     * 0.
     */
    private void _pluginInit(final JSONArray jsonData, final CallbackContext pContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    TPDB_Plugin.this._initDB( jsonData.getJSONArray( 0 ) );
                    pContext.sendPluginResult( new PluginResult( PluginResult.Status.OK, 0 ) );
                } catch (Exception e) {
                    Log.d( STR_LOG_TAG, "TPDB_Plugin._pluginInit: Exception: " + e.getMessage() );
                    pContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, e.getMessage() ) );
                }
            }
        });
    }

    /**
     * Asks the device manager to reload its settings from the database; success carries no
     * payload.
     */
    private void _pluginRefreshDeviceMgr(final CallbackContext pContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    TPDB_Plugin.this.getTPDatabase().getTPDeviceMgr().refreshSettingsFromDB();
                    pContext.sendPluginResult( new PluginResult( PluginResult.Status.OK ) );
                } catch (Exception e) {
                    Log.d( STR_LOG_TAG, "TPDB_Plugin._pluginRefreshDeviceMgr: Exception: " + e.getMessage() );
                    pContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, e.getMessage() ) );
                }
            }
        });
    }

    /**
     * _postJSONArray catches its own errors and returns -1. A failed post therefore arrives as OK
     * with -1. ERROR is sent only when element 0 is missing or is not a JSONArray, which makes the
     * cast throw.
     */
    private void _pluginPost(final JSONArray jsonData, final CallbackContext pContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    long lIdentity = TPDB_Plugin.this._postJSONArray( (JSONArray) jsonData.get(0) );
                    pContext.sendPluginResult( new PluginResult( PluginResult.Status.OK, lIdentity ) );
                }
                catch (Exception e) {
                    Log.d(STR_LOG_TAG, "TPDB_Plugin._pluginPost: Exception: " + e.getMessage());
                    pContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, e.getMessage() ) );
                }
            }
        });
    }

    /**
     * _updateJSONArray logs and rethrows, so update failures arrive as ERROR with the message;
     * success carries no payload.
     */
    private void _pluginUpdate(final JSONArray jsonData, final CallbackContext pContext) {
        cordova.getThreadPool().execute( new Runnable() {
            public void run() {
                try {
                    TPDB_Plugin.this._updateJSONArray( (JSONArray) jsonData.get(0) );
                    pContext.sendPluginResult( new PluginResult( PluginResult.Status.OK ) );
                }
                catch (Exception e) {
                    Log.d(STR_LOG_TAG, "TPDB_Plugin._pluginUpdate: Exception: " + e.getMessage());
                    pContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, e.getMessage()) );
                }
            }
        });
    }

    /**
     * _selectJSONArray adds a table entry to every non-null result. So the ERROR branch, which
     * carries no message, is reached when that method returned null after a failure or an
     * unresolvable target.
     */
    private void _pluginSelect(final JSONArray jsonData, final CallbackContext pContext) {
        cordova.getThreadPool().execute( new Runnable() {
            public void run() {
                try {
                    JSONObject pSelectResultSet = TPDB_Plugin.this._selectJSONArray( (JSONArray) jsonData.get(0) );
                    if (pSelectResultSet != null && pSelectResultSet.length() > 0) {
                        pContext.sendPluginResult( new PluginResult( PluginResult.Status.OK, pSelectResultSet ) );
                    } else {
                        pContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR ) );
                    }
                } catch (Exception e) {
                    Log.d(STR_LOG_TAG, "TPDB_Plugin._pluginSelect: Exception: " + e.getMessage());
                    pContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, e.getMessage() ) );
                }
            }
        });
    }

    /**
     * _deleteJSONArray rethrows its failures, so a failed delete arrives as ERROR with the
     * message; success always sends true.
     */
    private void _pluginDelete(final JSONArray jsonData, final CallbackContext pContext) {
        cordova.getThreadPool().execute( new Runnable() {
            public void run() {
                try {
                    TPDB_Plugin.this._deleteJSONArray( (JSONArray) jsonData.get(0) );
                    pContext.sendPluginResult( new PluginResult( PluginResult.Status.OK, true ) );
                }
                catch(Exception e) {
                    Log.d(STR_LOG_TAG, "TPDB_Plugin._pluginDelete: Exception: " + e.getMessage());
                	pContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, e.getMessage() ) );
                }
            }
        });
    }

    /**
     * Unlike the other handlers, this passes the whole argument array rather than element 0.
     * _getRecordCount reports its own failures as -1, which arrives here as OK with -1.
     */
    private void _pluginRecCount(final JSONArray jsonData, final CallbackContext pContext) {
        cordova.getThreadPool().execute( new Runnable() {
            public void run() {
                try {
                    int nRecordCount = TPDB_Plugin.this._getRecordCount( jsonData );
                    pContext.sendPluginResult( new PluginResult( PluginResult.Status.OK, nRecordCount ) );
                }
                catch (Exception e) {
                    Log.d(STR_LOG_TAG, "TPDB_Plugin._pluginRecCount: Exception: " + e.getMessage());
                    pContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, e.getMessage() ) );
                }
            }
        });
    }

    /**
     * An empty string arrives as OK both when no session index was given and when parsing failed.
     */
    private void _pluginGetTableName(final JSONArray jsonData, final CallbackContext pContext) {
        cordova.getThreadPool().execute( new Runnable() {
            public void run() {
                try {
                    String sTableName = TPDB_Plugin.this._getTableName( (JSONArray) jsonData.get(0) );
                    pContext.sendPluginResult( new PluginResult( PluginResult.Status.OK, sTableName ) );
                }
                catch(Exception e) {
                    Log.d(STR_LOG_TAG, "TPDB_Plugin._pluginGetTableName: Exception: " + e.getMessage());
                    pContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, e.getMessage() ) );
                }
            }
        });
    }

    /**
     * The long record id is narrowed to int for the result. _getNextRecId gives 0 when no session
     * index was supplied and -1 on failure, and both are sent as OK.
     */
    private void _pluginRecId(final JSONArray jsonData, final CallbackContext pContext) {
        cordova.getThreadPool().execute( new Runnable() {
            public void run() {
                try {
                    int nRecId = (int) TPDB_Plugin.this._getNextRecId( (JSONArray) jsonData.get(0) );
                    pContext.sendPluginResult( new PluginResult( PluginResult.Status.OK, nRecId ) );
                } catch(Exception e) {
                    Log.d(STR_LOG_TAG, "TPDB_Plugin._pluginRecId: Exception: " + e.getMessage());
                    pContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, e.getMessage() ) );
                }
            }
        });
    }

    /**
     * A null or empty status object is sent as ERROR without a message; any non-empty object from
     * the database is passed through unchanged.
     */
    private void _pluginLiveStatus(final CallbackContext pContext) {
        cordova.getThreadPool().execute( new Runnable() {
            public void run() {
                try {
                    JSONObject pHostResult = TPDB_Plugin.this._getCurrentTPCLiveStatus();
                    if (pHostResult != null && pHostResult.length() > 0) {
                        pContext.sendPluginResult( new PluginResult( PluginResult.Status.OK, pHostResult ) );
                    } else {
                        pContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR ) );
                    }
                }
                catch(Exception e) {
                    Log.d(STR_LOG_TAG, "TPDB_Plugin._pluginLiveStatus: Exception: " + e.getMessage());
                    pContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, e.getMessage() ) );
                }
            }
        });
    }

    /**
     * A null user, whether it comes from TPUserMgr.validateUser or from a caught exception, is
     * sent as OK with an empty string. JavaScript therefore has to test the payload rather than
     * the status.
     */
    private void _pluginValidateUser(final JSONArray jsonData, final CallbackContext pContext) {
        cordova.getThreadPool().execute( new Runnable() {
            public void run() {
                try {
                    JSONObject pUser = TPDB_Plugin.this._validateUser( (JSONArray) jsonData.get(0) );
                    if (pUser != null) {
                        pContext.sendPluginResult( new PluginResult( PluginResult.Status.OK, pUser ) );
                    } else {
                        pContext.sendPluginResult( new PluginResult( PluginResult.Status.OK, "" ) );
                    }
                } catch(Exception e) {
                    Log.d(STR_LOG_TAG, "TPDB_Plugin._pluginValidateUser: Exception: " + e.getMessage());
                    pContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, e.getMessage() ) );
                }
            }
        });
    }

    /**
     * A failed or empty import returns null and is sent as OK with an empty string. A successful
     * one sends {"filename": ...}.
     */
    private void _pluginImport(final JSONArray jsonData, final CallbackContext pContext) {
        cordova.getThreadPool().execute( new Runnable() {
            public void run() {
                try {
                    JSONObject pImportResult = TPDB_Plugin.this._importData( (JSONArray) jsonData.get(0) );
                    if (pImportResult != null) {
                        pContext.sendPluginResult( new PluginResult( PluginResult.Status.OK, pImportResult ) );
                    } else {
                        pContext.sendPluginResult( new PluginResult( PluginResult.Status.OK, "" ) );
                    }
                } catch(Exception e) {
                    Log.d(STR_LOG_TAG, "TPDB_Plugin._pluginImport: Exception: " + e.getMessage());
                    pContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, e.getMessage() ) );
                }
            }
        });
    }

    /**
     * Same reporting as import: null becomes OK with "", and success sends {"filename": ...} with
     * the name of the written file.
     */
    private void _pluginExport(final JSONArray jsonData, final CallbackContext pContext) {
        cordova.getThreadPool().execute( new Runnable() {
            public void run() {
                try {
                    JSONObject pExportResult = TPDB_Plugin.this._exportData( (JSONArray) jsonData.get(0) );
                    if (pExportResult != null) {
                        pContext.sendPluginResult( new PluginResult( PluginResult.Status.OK, pExportResult ) );
                    } else {
                        pContext.sendPluginResult( new PluginResult( PluginResult.Status.OK, "" ) );
                    }
                } catch(Exception e) {
                    Log.d(STR_LOG_TAG, "TPDB_Plugin._pluginExport: Exception: " + e.getMessage());
                    pContext.sendPluginResult( new PluginResult( PluginResult.Status.ERROR, e.getMessage() ) );
                }
            }
        });
    }

    /**
     * Expects the device values at index 0, host values at index 1, sessions at index 3 and
     * TPCLive config at index 4. getJSONObject throws for a missing index, so all four must be
     * present objects. The steps run in order: clear the live state, configure the device manager,
     * configure the sync manager, create the session tables, then initialize the user manager. Any
     * exception is logged and rethrown so _pluginInit reports ERROR.
     */
    private void _initDB(JSONArray jsonData) throws Exception
    {
        JSONObject joDeviceValues = null;
        JSONObject joHostValues = null;
        JSONObject joSessions = null;
        JSONObject joTPCConfig = null;

        try {
            PTS_TPDB pDB = this.getTPDatabase();

            //kill any connections that are in midflight.
            if (pDB != null) {
                pDB.dropAllTPCLiveTempTables();
                pDB.closeTPCLiveConnections();
            }

            // Reading these objects also sets up the precondition for _initSessionTables:
            // getTPDatabase has already stored the helper in m_pTPDatabase by this point.
            joDeviceValues = jsonData.getJSONObject(0);
            joHostValues = jsonData.getJSONObject(1);
            joSessions = jsonData.getJSONObject(3);
            joTPCConfig = jsonData.getJSONObject(4);

            //initialize the DeviceMgr
            if (pDB != null) {
                pDB.getTPDeviceMgr().initFromJSON(joDeviceValues);
            }

            //initialize the LiveSyncMgr
            TPC_SyncMgr pLiveSyncMgr = pDB.getTPCLiveSyncMgr();
            // The host list and the session definitions go to the sync manager before the
            // auto-send flag is applied.
            if (pLiveSyncMgr != null) {
                pLiveSyncMgr.initHostsFromJSON(joHostValues);
                pLiveSyncMgr.setSyncSessionMgr(joSessions);
                // The config object must contain a "tpcconfig" object, or getJSONObject throws and
                // init fails. Inside it, "autosendrecsonreconnect" is optional and defaults to
                // true when absent.
                if (joTPCConfig != null) {
                    boolean bAutoSendRecsOnConnect = true;
                    JSONObject joTPCConfigProperties = joTPCConfig.getJSONObject("tpcconfig");
                    if (joTPCConfigProperties.has("autosendrecsonreconnect")) {
                        bAutoSendRecsOnConnect = joTPCConfigProperties.getBoolean("autosendrecsonreconnect");
                    }
                    pLiveSyncMgr.setAutoSendRecsOnReconnect(bAutoSendRecsOnConnect);
                }
            }

            //setup the session tables (if needed).
            _initSessionTables(joSessions);

            //setup current users table
            this.getTPUserMgr().initialize();
        }
        catch (Exception e) {
            // Rethrown after logging so the Runnable in _pluginInit sends ERROR with the same
            // message.
            Log.d(STR_LOG_TAG, "Exception during DB Init: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Expects {"sessions":[{"session":[{"sessionindex":n}, ...]}, ...]} and creates one session
     * table per entry, without TPCLive. Without a "sessions" key nothing happens. A malformed
     * entry throws a JSONException, which stops the loop at that entry. Tables already created for
     * earlier entries remain, and the error is only logged, so init still succeeds.
     */
    private void _initSessionTables(JSONObject joSessionsVar)
    {
        try {
            if (joSessionsVar.has("sessions")) {
                JSONArray jaSessions = joSessionsVar.getJSONArray("sessions");
                int nCount = jaSessions.length();
                for (int i = 0; i < nCount; i++) {
                    //parse the JSON.
                    JSONObject joSession = jaSessions.getJSONObject(i);
                    JSONArray jaSessionProperties = joSession.getJSONArray("session");
                    JSONObject joSessionIndex = jaSessionProperties.getJSONObject(0);
                    int nSessionIndex = joSessionIndex.getInt(STR_JSON_SESSIONINDEX);
                    //create the table.
                    m_pTPDatabase.createSessionTable(nSessionIndex, false, null);
                }
            }
        }
        catch (JSONException je) {
            Log.d(STR_LOG_TAG, "_initSessionTables: " + je.getMessage());
        }
    }

    /**
     * Expects [{"table":{...}}, {"fields":[...]}, any object, optional {"tpclive":{...}}]. A
     * session index plus "sessiondata" posts session rows. A session index plus "blobdata" creates
     * the blob table and posts blob data. Without a session index, "appstatedata" creates the
     * app-state table and posts to it. Returns the identity from the database call, or -1 when no
     * branch matches or anything throws. _updateJSONArray also calls this with its own update
     * array.
     */
    private long _postJSONArray(JSONArray jsonData)
    {
        try
        {
            long nResult                 = -1;
    		JSONObject pTable            = jsonData.getJSONObject( 0 );
	        JSONObject pFields           = jsonData.getJSONObject( 1 );
    		// The value read here is never used. Because getJSONObject throws when index 2 is
    		// missing or not an object, such a request ends with -1. When called from
    		// _updateJSONArray this element is the where object.
    		jsonData.getJSONObject( 2 );
    		JSONObject pTPCLive          = null;

            // The fourth element is optional. A failure reading it is swallowed, so a missing or
            // non-object element 3 simply leaves TPCLive disabled.
            try
            {
		        if( jsonData.length() >= 4 ) {
			        pTPCLive = jsonData.getJSONObject( 3 );
                }
            }
            catch(Exception e)
            {
            }
		
		    JSONObject pTableProperties  = pTable.getJSONObject( STR_JSON_TABLE );
	        JSONArray  pFieldList        = pFields.getJSONArray( STR_JSON_FIELDS );
    		JSONObject pTPCLiveProperties = null;

            if(pTPCLive != null) {
			    // If element 3 is an object but lacks a "tpclive" key, getJSONObject throws here.
			    // That failure is not swallowed, so the post returns -1.
			    pTPCLiveProperties = pTPCLive.getJSONObject( STR_JSON_TPCLIVE );
            }

    		PTS_TPDB   pDB               = getTPDatabase();
  		    Boolean    bUseTPCLive       = false;
            int        nTPCLiveHostID    = -1;
            int        nTPCLiveProfileID = -1;
            String     sTPCLiveGridID    = "";

            // Values are read with getString and then parsed, so both "enabled":"true" and
            // "enabled":true give true, and any other text gives false. "hostid" and "profileid"
            // accept 12 or "12". Non-numeric text throws NumberFormatException, which ends the
            // post with -1. Absent keys keep -1, -1 and "".
            if(pTPCLiveProperties != null && pTPCLiveProperties.has( "enabled" )) {
                bUseTPCLive       = Boolean.parseBoolean(pTPCLiveProperties.getString("enabled"));
                if(pTPCLiveProperties.has( "hostid" )) {
                    nTPCLiveHostID    = Integer.parseInt(pTPCLiveProperties.getString("hostid"));
                }
                if(pTPCLiveProperties.has( "profileid" )) {
                    nTPCLiveProfileID = Integer.parseInt(pTPCLiveProperties.getString("profileid"));
                }
                if(pTPCLiveProperties.has( "livegrid_id" )) {
                    sTPCLiveGridID    = pTPCLiveProperties.getString("livegrid_id");
                }
		    }

            // The session index is checked first. A table object with both "sessionindex" and
            // "appstatedata" takes the session branch. One with a session index but neither
            // "sessiondata" nor "blobdata" posts nothing and returns -1.
            if(pTableProperties.has( STR_JSON_SESSIONINDEX ))
            {
                boolean bPostIfUpdateFails = false;
                // "appendifnotfound" defaults to false and is handed to postSessionData as its
                // last argument.
                if(pTableProperties.has( "appendifnotfound" ))
                {
                    bPostIfUpdateFails = pTableProperties.getBoolean("appendifnotfound");
                }

                if(pTableProperties.has( "sessiondata" ))
                {
                    // The session index is read as a string and parsed, so 3 and "3" both select
                    // session index 3.
                    nResult = pDB.postSessionData( Integer.parseInt( pTableProperties.getString( STR_JSON_SESSIONINDEX ) ),
                                                   pFieldList,
                                                   bUseTPCLive,
                                                   nTPCLiveHostID,
                                                   nTPCLiveProfileID,
                                                   sTPCLiveGridID,
                                                   false,
                                                   bPostIfUpdateFails );
                } else if(pTableProperties.has( "blobdata" ))
                {
                    int nSessionIndex = Integer.parseInt( pTableProperties.getString( STR_JSON_SESSIONINDEX ) );
                    // createSessionBlobTable is called before every blob post, so the blob table
                    // is requested even on the first post for a session.
                    pDB.createSessionBlobTable( nSessionIndex, false );
                    nResult = pDB.postBlobData( nSessionIndex,
                                                pFieldList,
                                                false );
                }
            }
            else if(pTableProperties.has( "appstatedata" ))
            {
                // createAppStateTable is likewise called before every app-state post.
                pDB.createAppStateTable();
                nResult = pDB.postAppStateData(pFieldList);
            }
            
            return nResult;
        }
        catch (Exception e)
        {
            // The error is only logged. Callers see -1 rather than an exception.
            Log.d(STR_LOG_TAG, "Post Exception: " + e.getMessage());
        }
        return -1;
    }

    /**
     * Takes the same layout as a post, but element 2 must be {"where":[...]} with an optional
     * "type". The method parses the options, creates the session table when there is a session
     * index, and optionally counts matches and posts instead. Otherwise it updates session, blob
     * or app-state data. Errors are logged and rethrown.
     */
    private void _updateJSONArray(JSONArray jsonData) throws Exception
    {
        try {
            Boolean bRecordUpdateOptionsEnabled = false;
            JSONObject pTable              = jsonData.getJSONObject( 0 );
            JSONObject pFields             = jsonData.getJSONObject( 1 );
            JSONObject pWhere              = jsonData.getJSONObject( 2 );
            JSONObject pTPCLive            = null;

            // An optional fourth element that fails to read is ignored, leaving TPCLive disabled.
            try
            {
                if( jsonData.length() >= 4 )
                {
                    pTPCLive = jsonData.getJSONObject( 3 );
                }
            }
            catch(Exception e)
            {
            }
		
            JSONObject pTableProperties    = pTable.getJSONObject( STR_JSON_TABLE );
            JSONArray  pFieldList          = pFields.getJSONArray( STR_JSON_FIELDS );
            JSONArray  pWhereList          = pWhere.getJSONArray(  STR_JSON_WHERE  );
            JSONObject pTPCLiveProperties  = null;
            PTS_DBFilterField.eFilterType  eFilterTypeFromJson = PTS_DBFilterField.eFilterType.eftAnd;

            // "type" is an integer code read as a string and mapped by eFilterType.fromInt.
            // Without it the where list is combined with eftAnd.
            if(pWhere.has(STR_JSON_TYPE)) {
                Integer nFilterType = Integer.parseInt(pWhere.getString(STR_JSON_TYPE));
                eFilterTypeFromJson = PTS_DBFilterField.eFilterType.fromInt(nFilterType);
            }

            if(pTPCLive != null) {
                // An element 3 that lacks "tpclive" throws here, and that exception is rethrown to
                // the caller as ERROR.
                pTPCLiveProperties = pTPCLive.getJSONObject( STR_JSON_TPCLIVE );
            }

            // -1 marks a request without a session index. It skips session-table creation and
            // sends the record count below to the named-table path.
            int        nSessionIndex      = -1;
            if(pTableProperties.has(STR_JSON_SESSIONINDEX)) {
                nSessionIndex = Integer.parseInt(pTableProperties.getString(STR_JSON_SESSIONINDEX));
            }

            boolean     bPostIfUpdateFails = false;
            if(pTableProperties.has( "appendifnotfound" )) {
                bPostIfUpdateFails = pTableProperties.getBoolean("appendifnotfound");
            }

            if(pTableProperties.has( "recordupdateenabled" )) {
                bRecordUpdateOptionsEnabled = pTableProperties.getBoolean("recordupdateenabled");
            }

            String      sTableName         = "";
            if(pTableProperties.has(STR_JSON_NAME)) {
                sTableName = pTableProperties.getString(STR_JSON_NAME);
            }

            Boolean    bUseTPCLive        = false;
            int        nTPCLiveHostID     = -1;
            int        nTPCLiveProfileID  = -1;
            String     sTPCLiveGridID     = "";

            if(pTPCLiveProperties != null && pTPCLiveProperties.has( "enabled" )) {
                bUseTPCLive         = Boolean.parseBoolean(pTPCLiveProperties.getString("enabled"));
                if(pTPCLiveProperties.has( "hostid" )) {
                    nTPCLiveHostID    = Integer.parseInt(pTPCLiveProperties.getString("hostid"));
                }
                if(pTPCLiveProperties.has( "profileid" )) {
                    nTPCLiveProfileID = Integer.parseInt(pTPCLiveProperties.getString("profileid"));
                }
                if(pTPCLiveProperties.has( "livegrid_id" )) {
                    sTPCLiveGridID    = pTPCLiveProperties.getString("livegrid_id");
                }
            }

           PTS_TPDB     pDB                = getTPDatabase();

            // The session table is created with the TPCLive flag and grid id before any counting
            // or updating, so the count and update have a table to work on.
            if(nSessionIndex >= 0) {
                pDB.createSessionTable(nSessionIndex, bUseTPCLive, sTPCLiveGridID);
            }

            // Upsert path. With "appendifnotfound" true, matching rows are counted first: by
            // session count when there is a session index, otherwise by table name when that table
            // exists. A count of 0 or less means the whole request array goes to _postJSONArray
            // and no update runs. That includes a missing named table or a request with neither
            // index nor name. For example, a where list matching no rows gives count 0, so the
            // record is posted. The post's identity is not returned from here.
            if(bPostIfUpdateFails) {
                int nRecCount = 0;
                if(nSessionIndex >= 0) {
                    nRecCount = pDB.getSessionRecordCount(
                            nSessionIndex,
                            pWhereList,
                            bUseTPCLive,
                            nTPCLiveHostID,
                            nTPCLiveProfileID,
                            sTPCLiveGridID);
                } else if(sTableName.length() > 0 && pDB.doesTableExist(sTableName)) {
                    nRecCount = pDB.getRecordCount(sTableName, pWhereList);
                }

                if(nRecCount <= 0) {
                    this._postJSONArray(jsonData);
                    return;
                }
            }
            // "recordupdateenabled" has an effect only together with TPCLive enabled; both true
            // passes the live record-update flag to updateSessionData.
            boolean bIsLiveModeRecordUpdate = bRecordUpdateOptionsEnabled && bUseTPCLive;
            // The kinds are tested in order "sessiondata", "blobdata", "appstatedata", and only
            // the first present one is applied.
            if(pTableProperties.has("sessiondata")) {
                pDB.updateSessionData(nSessionIndex,
                                        pFieldList,
                                        pWhereList,
                                        eFilterTypeFromJson,
                                        bUseTPCLive,
                                        nTPCLiveHostID,
                                        nTPCLiveProfileID,
                                        sTPCLiveGridID,
                                        false,
                                        bIsLiveModeRecordUpdate);
            } else if(pTableProperties.has("blobdata")) {
                // The blob table is requested before the blob update, as in the post path.
                pDB.createSessionBlobTable(nSessionIndex, false);
                pDB.updateBlobData(nSessionIndex,
                                   pFieldList,
                                   pWhereList,
                                   eFilterTypeFromJson,
                                   false);
            } else if(pTableProperties.has("appstatedata")) {
                // App-state updates need a non-empty "name". If updateData returns false, the same
                // field list is posted as a new app-state row. This fallback does not depend on
                // "appendifnotfound". With an empty name nothing is written.
                if(sTableName.length() > 0) {
                    pDB.createAppStateTable();
                    if(!pDB.updateData(sTableName, pFieldList, pWhereList, eFilterTypeFromJson, false)) {
                        Log.d(STR_LOG_TAG, "State data update failed--Posting new record");
                        pDB.postAppStateData(pFieldList);
                    }
                }
            }
        } catch (Exception e) {
            // Rethrown after logging so _pluginUpdate sends ERROR with the message.
            Log.d(STR_LOG_TAG, "_updateJSONArray: Exception: " + e.getMessage());
            throw e;
        }
    }

	/**
	 * All elements are positional and optional: 0 table, 1 fields, 2 where, 3 limits, 4 sort, 5
	 * tpclive. A session index of 0 or more selects session data. Otherwise a non-empty "name"
	 * selects from that table. Otherwise the method logs and returns null. A successful result
	 * gets "table":{"currentoffset":offset}, replacing any "table" key the database put there. Any
	 * exception returns null.
	 */
	private JSONObject _selectJSONArray(JSONArray jsonData)
	{
		JSONObject jsonResultSet = null;

        try
	    {
	        JSONObject pTable        = null;
	        JSONObject pFields       = null;
	        JSONObject pWhere        = null;
	        JSONObject pLimit        = null;
	        JSONObject pSort         = null;
	        JSONObject pTPCLive      = null;

		    // Each element is read only when the array is long enough. An element that is present
		    // but not an object throws, and the select returns null.
		    if( jsonData.length() >= 1 )
		    {
			    pTable = jsonData.getJSONObject(0);
		    }

		    if( jsonData.length() >= 2 )
		    {
			    pFields = jsonData.getJSONObject(1);
		    }

		    if( jsonData.length() >= 3 )
		    {
			    pWhere = jsonData.getJSONObject(2);
		    }

		    if( jsonData.length() >= 4 )
		    {
			    pLimit = jsonData.getJSONObject(3);
		    }

		    if( jsonData.length() >= 5 )
		    {
			    pSort = jsonData.getJSONObject(4);
		    }

	        if( jsonData.length() >= 6 )
            {
                pTPCLive = jsonData.getJSONObject(5);
            }

		    // Without a table element this stays null. The has() calls that follow then throw, and
		    // the request ends with a null result.
		    JSONObject pTableProperties  = null;
		    if(pTable != null)
		    {
			    pTableProperties = pTable.getJSONObject( STR_JSON_TABLE );
		    }

		    int nSessionIndex       = -1;
            // getInt accepts 3 or "3". A value it cannot convert is logged and reset to -1, so the
            // table name is tried instead.
            try
		    {
		        if(pTableProperties.has(STR_JSON_SESSIONINDEX))
		        {
			        nSessionIndex = pTableProperties.getInt(STR_JSON_SESSIONINDEX);
		        }
            }
            catch(Exception e)
            {
	            Log.d(STR_LOG_TAG, "_selectJSONArray: Unexpected value for Session Index: Exception: " + e.getMessage());
                nSessionIndex = -1;
            }

		    String sTablename = "";
		    if(pTableProperties.has(STR_JSON_NAME))
		    {
			    sTablename = pTableProperties.getString( STR_JSON_NAME );
		    }

            Boolean bCreateTable = false;
            // "create" is only passed to selectData for named tables; session selects ignore it.
            if(pTableProperties.has("create"))
            {
                bCreateTable = pTableProperties.getBoolean("create");
            }

            // "returnrowindex" defaults to false and is passed to both the session and the
            // named-table select.
            Boolean bReturnRowIndex	= false;
		    if(pTableProperties.has("returnrowindex"))
		    {
			    bReturnRowIndex = pTableProperties.getBoolean( "returnrowindex" );
		    }

		    JSONArray pFieldList = null;
		    if(pFields != null)
		    {
			    pFieldList = pFields.getJSONArray(STR_JSON_FIELDS);
		    }

		    JSONArray pWhereList = null;
		    if(pWhere != null)
		    {
			    pWhereList = pWhere.getJSONArray(  STR_JSON_WHERE );
		    }

		    // Without a limits element, a select asks for one row from offset 0 with no requested
		    // record id.
		    Integer nOffset = 0;
		    Integer nLimit  = 1;
            Integer nRequestedRecId = -1;

		    JSONObject pLimits = null;
		    if(pLimit != null)
		    {
			    pLimits = pLimit.getJSONObject( STR_JSON_LIMITS );
		    }

            // Limit values are read as strings and parsed, so
            // {"limits":{"offset":"20","limit":"10"}} and the numeric form both give offset 20 and
            // limit 10. Non-numeric text throws, and the select returns null.
            if(pLimits != null && pLimits.has( "offset" ))
            {
                nOffset = Integer.parseInt( pLimits.getString( "offset" ) );
            }

		    if(pLimits != null && pLimits.has( "limit" ))
		    {
			    nLimit = Integer.parseInt( pLimits.getString( "limit" ) );
		    }

            if(pLimits != null && pLimits.has( STR_JSON_REQUESTEDRECID ))
            {
                nRequestedRecId = Integer.parseInt(pLimits.getString(STR_JSON_REQUESTEDRECID));
            }

		    JSONArray pSortList = null;
		    // A sort element without a "sort" key just leaves the sort list null. A fields or
		    // where element without its key throws instead.
		    if(pSort != null)
		    {
			    if(pSort.has( STR_JSON_SORT ))
			    {
				    pSortList = pSort.getJSONArray( STR_JSON_SORT );
			    }
		    }

		    // Defaults to eftAnd; a "type" code in the where object maps to another filter type
		    // through fromInt.
		    PTS_DBFilterField.eFilterType eFilterTypeFromJson = PTS_DBFilterField.eFilterType.eftAnd;

		    if(pWhere != null && pWhere.has(STR_JSON_TYPE)) {
			    Integer nFilterType = Integer.parseInt(pWhere.getString(STR_JSON_TYPE));
                eFilterTypeFromJson = PTS_DBFilterField.eFilterType.fromInt(nFilterType);
		    }

	        JSONObject jsonTPCLiveProperties = null;
	        // Unlike post, update and delete, a tpclive element without the "tpclive" key is only
	        // logged here. The properties object is passed whole to selectSessionData rather than
	        // being parsed into host, profile and grid values.
	        if(pTPCLive != null) {
            try
            {
		        jsonTPCLiveProperties = pTPCLive.getJSONObject( STR_JSON_TPCLIVE );
            }
            catch(Exception e)
            {
	            Log.d(STR_LOG_TAG, "_selectJSONArray: TPCLive properties not found in JSON element.");
                jsonTPCLiveProperties = null;
            }
	        }

		    PTS_TPDB pDB = getTPDatabase();

		    if(pDB != null) {
			    // The session index wins over the table name when both are supplied.
			    if(nSessionIndex >= 0) {
				    jsonResultSet = pDB.selectSessionData( nSessionIndex, 
				                                           pFieldList, 
				                                           pWhereList, 
				                                           eFilterTypeFromJson,
				                                           pSortList,
				                                           nOffset, 
				                                           nLimit, 
				                                           jsonTPCLiveProperties, 
				                                           bReturnRowIndex,
                                                           nRequestedRecId);
			    } else if(sTablename.length() > 0) {
				    jsonResultSet = pDB.selectData( sTablename, 
				                                    pFieldList, 
				                                    pWhereList, 
				                                    eFilterTypeFromJson,
				                                    pSortList,
				                                    nOffset, 
				                                    nLimit, 
				                                    bCreateTable,
				                                    bReturnRowIndex,
                                                    nRequestedRecId);
			    } else {
    			    Log.d(STR_LOG_TAG, "_selectJSONArray: Unexpected result: Neither Session Index or Tablename supplied for SELECT request.");
			    }

			    // Records the offset used, for example "table":{"currentoffset":20}. This also
			    // makes every non-null result non-empty, which _pluginSelect relies on.
			    if(jsonResultSet != null) {
			        JSONObject pTableObj = new JSONObject();
				    pTableObj.put( "currentoffset", nOffset );
				    jsonResultSet.put(STR_JSON_TABLE, pTableObj);
			    }
		    }
		}
		catch (Exception e)
		{
			// Any failure, including a missing table element, ends as a null result.
			Log.d(STR_LOG_TAG, "_selectJSONArray Exception: " + e.getMessage());
		}
		
		return jsonResultSet;
	}
	
    /**
     * Expects table at index 0, where at index 2 and optional tpclive at index 3. Index 1 is not
     * read, but index 2 must exist. A "name" takes priority over "sessionindex". Both paths always
     * combine the where list with eftAnd, and a "type" key is not read here. Errors are logged and
     * rethrown.
     */
    private void _deleteJSONArray(JSONArray jsonData) throws Exception
    {
        try
	    {
	        JSONObject pTable         = jsonData.getJSONObject( 0 );
	        JSONObject pWhere         = jsonData.getJSONObject( 2 );
	        JSONObject pTPCLive       = null;
		
	        // A failure reading the optional fourth element is swallowed, leaving TPCLive
	        // disabled.
	        try
	        {
		        if( jsonData.length() >= 4 )
		        {
			        pTPCLive = jsonData.getJSONObject( 3 );
		        }
		    }
	        catch(Exception e)
	        {
	        }
		
		    JSONObject pTableProperties   = pTable.getJSONObject( STR_JSON_TABLE );
		    JSONArray  pWhereList         = pWhere.getJSONArray( STR_JSON_WHERE );
		    JSONObject pTPCLiveProperties = null;
		    Boolean    bUseTPCLive        = false;
		    int        nTPCLiveHostID     = -1;
		    int        nTPCLiveProfileID  = -1;
		    String     sTPCLiveGridID     = "";

		    if(pTPCLive != null)
		    {
			    // An element 3 without a "tpclive" key throws. That exception reaches the outer
			    // catch and is rethrown.
			    pTPCLiveProperties = pTPCLive.getJSONObject( STR_JSON_TPCLIVE );
		    }

		    // Parsed the same way as in post: "enabled" as text compared to "true", and the ids
		    // parsed from strings. Absent keys keep -1, -1 and "".
		    if(pTPCLiveProperties != null)
		    {
			    if(pTPCLiveProperties.has( "enabled" ))
			    {
				    bUseTPCLive         = Boolean.parseBoolean(pTPCLiveProperties.getString("enabled"));
			    }

			    if(pTPCLiveProperties.has( "hostid" ))
			    {
				    nTPCLiveHostID    = Integer.parseInt(pTPCLiveProperties.getString("hostid"));
			    }

			    if(pTPCLiveProperties.has( "profileid" ))
			    {
				    nTPCLiveProfileID = Integer.parseInt(pTPCLiveProperties.getString("profileid"));
			    }

			    if(pTPCLiveProperties.has( "livegrid_id" ))
			    {
				    sTPCLiveGridID    = pTPCLiveProperties.getString("livegrid_id");
			    }
		    }

		    // "bykey" defaults to false and is only read for session deletes.
		    Boolean bDeleteByKey = false;

		    try
		    {
    		    Integer nSessionIndex = -1;
			
		        // Named-table delete. A "sessionindex" in the same table object is ignored when
		        // "name" is present.
		        if(pTableProperties.has( STR_JSON_NAME))
		        {
			        String sTablename = pTableProperties.getString( STR_JSON_NAME );
                    PTS_TPDB pDB = this.getTPDatabase();
                    pDB.deleteData(sTablename, pWhereList, PTS_DBFilterField.eFilterType.eftAnd);
			    }
		        else if(pTableProperties.has( STR_JSON_SESSIONINDEX ))
		        {
			        nSessionIndex = pTableProperties.getInt( STR_JSON_SESSIONINDEX );
			        if(pTableProperties.has( "bykey" ))
			        {
				        bDeleteByKey = pTableProperties.getBoolean( "bykey" );
			        }

                    PTS_TPDB pDB = this.getTPDatabase();
                    pDB.deleteSessionData(nSessionIndex,
                                          pWhereList,
                                          PTS_DBFilterField.eFilterType.eftAnd,
                                          bDeleteByKey,
                                          bUseTPCLive,
                                          nTPCLiveHostID,
                                          nTPCLiveProfileID,
                                          sTPCLiveGridID);
			    }
            }
		    catch(Exception e)
		    {
		        // Fallback when either delete throws. The table named in "name" is created with
		        // createSessionTable(name), and the delete is retried once. A request with only
		        // "sessionindex" has no "name", so getString throws here. That exception goes to
		        // the outer catch and is rethrown.
		        String sTable = pTableProperties.getString(STR_JSON_NAME);
			    PTS_TPDB pDB = this.getTPDatabase();
			    pDB.createSessionTable(sTable);
                pDB.deleteData(sTable, pWhereList, PTS_DBFilterField.eFilterType.eftAnd);
		    }
		}
		catch(Exception e)
		{
			// Rethrown after logging so _pluginDelete sends ERROR with the message.
			Log.d(STR_LOG_TAG, "_deleteJSONArray Exception: " + e.getMessage());
			throw e;
		}
	}

    /**
     * Expects [{"user":{"username":...,"password":...}}]. A missing element, user object or key
     * throws and yields null. Otherwise whatever TPUserMgr.validateUser returns is passed straight
     * back; this method does not inspect it.
     */
    private JSONObject _validateUser(JSONArray jsonData)
    {
        JSONObject jsonResult = null;

        try
        {
            JSONObject pValidate         = null;
            JSONObject pUserProps        = null;
            String     sUserName         = "";
            String     sPassword         = "";
            
		    if( jsonData.length() >= 1 )
		    {
			    pValidate = jsonData.getJSONObject(0);
		    }
		    
		    if(pValidate != null)
		    {
		        pUserProps = pValidate.getJSONObject(STR_JSON_USER);
		    }
		    
		    sUserName = pUserProps.getString(STR_JSON_USERNAME);
		    sPassword = pUserProps.getString(STR_JSON_PASSWORD);
		    
		    jsonResult = this.getTPUserMgr().validateUser(sUserName, sPassword);
		}
		catch(Exception e) 
		{
			Log.d(STR_LOG_TAG, "_validateUser Exception: " + e.getMessage());		
		    jsonResult = null;
		}
		
		return jsonResult;
    }
    
    /**
     * Expects [{"importdata":{...}}]. Required keys are autoimport, archive, delimiter (a
     * character code) and sessionindex; registered, customfile and fieldindex are optional. The
     * method builds the import folder under external storage and creates it if missing. It then
     * runs a session import or a drop-down import depending on fieldindex. It returns {"filename":
     * name} when the import reports success, otherwise null.
     */
    private JSONObject _importData(JSONArray jsonData)
    {
        JSONObject jsonResult = null;
        
        try 
        {
            JSONObject pImport        = null;
            JSONObject pImportProps   = null;
            boolean    bAsAutoImport  = false;
            boolean    bArchiveAfterImport = false;
            boolean    bIsRegistered  = false;
            String     sCustomFile    = "";
            char       cDelimiter     = '\t';
            int        nSessionIndex  = -1;
            int        nFieldIndex    = -1;
            
			PTS_ImporterExporter pImporter = null;

		    if( jsonData.length() >= 1 )
		    {
			    pImport = jsonData.getJSONObject(0);
		    }
		    
		    if(pImport != null)
		    {
		        pImportProps = pImport.getJSONObject(STR_JSON_IMPORTDATA);
		    }
		    
		    // These two keys and the delimiter and session index below are required. A missing one
		    // throws, and the import returns null.
		    bAsAutoImport = pImportProps.getBoolean(STR_JSON_AUTOIMPORT);
		    bArchiveAfterImport = pImportProps.getBoolean(STR_JSON_ARCHIVE);
		    
		    if(pImportProps.has(STR_JSON_REGISTERED))
            {
                bIsRegistered = pImportProps.getBoolean(STR_JSON_REGISTERED);
            }
		    
		    if(pImportProps.has("customfile"))
		    {
		        sCustomFile = pImportProps.getString("customfile");
		    }
		    
		    // The delimiter arrives as a character code, so 9 gives a tab and 44 gives ','.
		    cDelimiter = (char) pImportProps.getInt(STR_JSON_DELIMITER);
		    nSessionIndex = pImportProps.getInt(STR_JSON_SESSIONINDEX);
		    
		    // The default of -1 selects a session import. Any other value selects a drop-down
		    // import for that field.
		    if(pImportProps.has("fieldindex"))
		    {
		        nFieldIndex = pImportProps.getInt("fieldindex");
		    }
		    
		    pImporter = getDBImporterExporter();
		    
		    // Unregistered requests cap the import at INT_TRIAL_MAXROWS (5) rows, and registered
		    // ones pass -1. The value stays set on the shared importer/exporter.
		    if(!bIsRegistered) {
		        pImporter.setMaxRowsToImportExport(INT_TRIAL_MAXROWS);
		    } else if (bIsRegistered) {
		        pImporter.setMaxRowsToImportExport(-1);
		    }
		    
		    // The path is the storage root, then the app subdirectory, the major version and the
		    // import subfolder. They are concatenated without adding separators, so each piece
		    // supplies its own.
		    String sImportFilePath =  Environment.getExternalStorageDirectory()
                    + TP_OEM.getAppSubDirectoryNoVersion(cordova) + PTS_GenLib.getAppMajorVersion(cordova) 
                    + PTS_ImporterExporter.STR_SUBDIR_FOLDERPATH_IMPORT;
        
		    boolean bImportSuccessful = false;
		    String  sImportedFilename = "";

		    File pFile = new File(sImportFilePath);
			
		    // A missing folder is created. On success the media scanner is asked to scan it, and a
		    // failed broadcast is only logged. If mkdirs fails the import ends with null.
		    if(!pFile.exists()) {
		        boolean bResult = pFile.mkdirs();
				
				if(bResult) {
					try {
                        cordova.getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(pFile)));
                        Log.d(STR_LOG_TAG, "_importData - Refresh media.");
                    } catch (Exception e)
                    {
                        Log.d(STR_LOG_TAG, "_importData Broadcast Exception: " + e.getMessage());
                    }
				} else {
					Log.d(STR_LOG_TAG, "Failure creating dir: " + sImportFilePath);
					return null;
				}
			}
			
		    String sTableName = "";

		    // Session import. With session index 0 the name is the pattern "S01_data.*", or
		    // exactly "S01_data_auto.txt" for an auto import.
		    if(nFieldIndex == -1) {
		        //Session Import
		        sImportedFilename = String.format(STR_FORMATTER_SESSIONIMPORT_FILENAME, nSessionIndex+1 );
		        // The auto-import name is also used as a pattern. Its "." still matches any
		        // character, so "S01_data_auto.txt" and "S01_DATA_AUTO.TXT" both match.
		        if(bAsAutoImport) {
		            sImportedFilename = String.format(STR_FORMATTER_AUTOSESSIONIMPORT_FILENAME, nSessionIndex+1 );
		        } 
			
		        String sFileNameWithPath =  sImportFilePath + sImportedFilename;
			
		        // The custom file is taken relative to the storage root and bypasses the import
		        // folder and the name pattern. _isWithinFolder rejects any custom path that
		        // resolves outside the root, such as one climbing out with "..", and the import
		        // then returns null.
		        if(sCustomFile.length() > 0) {
		            sFileNameWithPath = Environment.getExternalStorageDirectory() + sCustomFile;
		            if(!_isWithinFolder(Environment.getExternalStorageDirectory(), new File(sFileNameWithPath))) {
		                Log.d(STR_LOG_TAG, "_importData - Invalid import file: " + sCustomFile);
		                return null;
		            }
		        }
			
		        //match dynamic import file names (i.e. "S01_Data_20190326145416.txt")
		        File dir = new File(sImportFilePath);
		        final String sFileMatch = sImportedFilename;
		        // Lists every file in the import folder whose whole name matches the pattern,
		        // ignoring case. The non-auto pattern "S01_data.*" therefore also matches
		        // "S01_data_auto.txt".
		        File[] matchingFiles = dir.listFiles(new FilenameFilter() {
		            @Override
		            public boolean accept(File dir, String name) {
		                // "(?i:...)" makes the group case-insensitive, and matches() requires the
		                // entire file name to fit the pattern.
		                return name.matches("(?i:" + sFileMatch + ")");
		            }
		        });
			
		        //table name is based on the session index
		        sTableName = PTS_TPDB._getSessionTableName(nSessionIndex, false, null);
			
		        // Archive and delimiter are set on the shared importer before every session
		        // import, because earlier requests may have changed them.
		        pImporter.setArchiveAfterImport(bArchiveAfterImport);
		        pImporter.setDelimiter(cDelimiter);
			
		        if(sCustomFile.length() <= 0) {
		            // Each matching file is imported into the same table, in whatever order
		            // listFiles returns. bImportSuccessful keeps only the last file's outcome.
		            // With no matching files it stays false and the request returns null.
		            for(File file : matchingFiles) 
		            {
		                bImportSuccessful = pImporter.importFromFile( file.getAbsolutePath(), sTableName );
		            }
		        } else {
                    // With a custom file only that single file is imported, and the matching list
                    // is not used.
                    bImportSuccessful = pImporter.importFromFile( sFileNameWithPath, sTableName );
                }
		    } else {
		        //Drop Down Import
		        sImportedFilename = String.format(STR_FORMATTER_DDIMPORT_FILENAME, nSessionIndex+1, nFieldIndex+1 );
		        if(bAsAutoImport) {
		            sImportedFilename = String.format(STR_FORMATTER_AUTODDIMPORT_FILENAME, nSessionIndex+1, nFieldIndex+1 );
		        }
			
		        String sDDImportFileNameWithPath = sImportFilePath + sImportedFilename;
			
		        // The target table comes from both the session and field indexes rather than the
		        // session table name.
		        sTableName = PTS_TPDB._getSessionDropDownTableName(nSessionIndex, nFieldIndex, false);
			
		        // Archive and delimiter are set on the shared importer before the drop-down
		        // import, as for session imports.
		        pImporter.setArchiveAfterImport(bArchiveAfterImport);
		        pImporter.setDelimiter(cDelimiter);
			
		        bImportSuccessful = pImporter.importDropDownFromFile( sDDImportFileNameWithPath, sTableName );
		    }
			
		    // The reported name is the formatted default. For a session import that is the pattern
		    // itself, such as "S01_data.*", and a custom-file import still reports that default
		    // rather than the custom path.
		    if(bImportSuccessful) 
            {
                jsonResult = new JSONObject();
                jsonResult.put(STR_JSON_FILENAME, sImportedFilename);
            }			
        } 
        catch (Exception e) {
            // Any failure, including a missing required key, returns null, and JavaScript receives
            // an empty string.
            Log.d(STR_LOG_TAG, "_importData Exception: " + e.getMessage());
            jsonResult = null;
        }        
        return jsonResult;
    }
    
    /**
     * Expects [{"exportdata":{...}}, optional {"fields":[...]}, optional {"where":[...]}].
     * Required keys are sessionindex, appendtoexisting, fieldnamesinheader, deleteafterexport,
     * respectfilterfordelete, wrapinquotes and fileformat; filename and custompath are optional.
     * The method builds and checks the target path, prepares the folder and file, and configures
     * the shared exporter. It then writes the file and optionally deletes the exported rows. It
     * returns {"filename": name} on success, otherwise null.
     */
    private JSONObject _exportData(JSONArray jsonData)
    {
        JSONObject jsonResult = null;
        try
        {
            JSONObject pExport          = null;
            JSONObject pFields          = null;
            JSONObject pWhere           = null;
            JSONObject pExportProps     = null;
    
            int        nSessionIndex    = 0;
            boolean    bAppend          = false;
            boolean    bFieldNamesInHdr = false;
            boolean    bDeleteAft       = false;
            boolean    bRespectFilter   = false;
            boolean    bWrapInQuotes    = false;

            char       cDelimiter       = '\t';
            JSONArray  pFieldList       = null;
            JSONArray  pWhereList       = null;
            PTS_ImporterExporter.ePTS_FileFormat eFormat = PTS_ImporterExporter.ePTS_FileFormat.eDelimited;
    
            if(jsonData.length() >= 1)
            {
                pExport = jsonData.getJSONObject(0);
            }
    
            if(jsonData.length() >= 2)
            {
                pFields = jsonData.getJSONObject(1);
            }
    
            if(jsonData.length() >= 3)
            {
                pWhere = jsonData.getJSONObject(2);
            }

            if(pExport != null) {
                pExportProps = pExport.getJSONObject(STR_JSON_EXPORTDATA);
            }

            if(pFields != null) {
                pFieldList = pFields.getJSONArray(STR_JSON_FIELDS);
            }

            if(pWhere != null) {
                pWhereList = pWhere.getJSONArray(STR_JSON_WHERE);
            }

            // Without an exportdata element pExportProps is null and these reads throw, so the
            // export returns null. A missing required key behaves the same way.
            nSessionIndex    = pExportProps.getInt(STR_JSON_SESSIONINDEX);
            bAppend          = pExportProps.getBoolean(STR_JSON_APPENDTOEXISTING);
            bFieldNamesInHdr = pExportProps.getBoolean(STR_JSON_FIELDNAMESINHEADER);
            bDeleteAft       = pExportProps.getBoolean(STR_JSON_DELETEAFTEREXPORT);
            bRespectFilter   = pExportProps.getBoolean(STR_JSON_RESPECTFILTERFORDELETE);
            bWrapInQuotes    = pExportProps.getBoolean(STR_JSON_WRAPINQUOTES);
            
            String sSessionExportFileName = "";
            String sCustomExportFileName  = "";
            String sFileExtension         = STR_FORMATTER_SESSIONEXPORT_EXT_TXT;
            String sCustomExtension       = "";
            // The default folder is the storage root, then the app subdirectory, the major version
            // and the export subfolder, concatenated without added separators.
            String sFilePath              = Environment.getExternalStorageDirectory()
                    + TP_OEM.getAppSubDirectoryNoVersion(this.cordova) + PTS_GenLib.getAppMajorVersion(this.cordova) 
                    + PTS_ImporterExporter.STR_SUBDIR_FOLDERPATH_EXPORT;
            boolean bIsCustomExtension    = false;
            boolean bIsCustomFileName     = false;

            // Base name without extension; session index 0 gives "S01_data".
            sSessionExportFileName = String.format(STR_FORMATTER_SESSIONEXPORT_FILENAME_NOEXT, nSessionIndex+1 );

            // A "filename" starting with "." replaces only the extension: ".csv" gives
            // "S01_data.csv". Any other non-empty value replaces the whole name: "scan.txt" stays
            // "scan.txt". An empty value is ignored.
            if(pExportProps.has(STR_JSON_FILENAME) && pExportProps.getString(STR_JSON_FILENAME) != null) {                
                if(pExportProps.getString(STR_JSON_FILENAME).length() > 0) {
                    // check if extension or filename specified
                    sCustomExportFileName = pExportProps.getString(STR_JSON_FILENAME);
                    if(sCustomExportFileName.startsWith(".")) {
                        bIsCustomExtension = true;
                        sCustomExtension = sCustomExportFileName;
                    } else {
                        bIsCustomFileName = true;
                    }
                }
            }
            
            // The custom path is appended to the storage root, and the file name is later appended
            // to it with no separator between them. A non-empty value therefore ends up as root +
            // custompath + name, checked below.
            if(pExportProps.has(STR_JSON_CUSTOMPATH) && pExportProps.getString(STR_JSON_CUSTOMPATH) != null) {                
                if(pExportProps.getString(STR_JSON_CUSTOMPATH).length() > 0) {
                    sFilePath = Environment.getExternalStorageDirectory() + pExportProps.getString(STR_JSON_CUSTOMPATH);
                }
            }
            
            // "fileformat" is required and matched ignoring case. An unrecognized value keeps a
            // tab delimiter, the ".txt" extension, delimited format and the request's wrapinquotes
            // value.
            String sFileFormat = pExportProps.getString(STR_JSON_FILEFORMAT);
            if(sFileFormat.equalsIgnoreCase("Tab")) {
                cDelimiter = '\t';
                sFileExtension = STR_FORMATTER_SESSIONEXPORT_EXT_TXT;
            }
            else if(sFileFormat.equalsIgnoreCase("Comma")) {
                // "Comma" forces quoting on whatever wrapinquotes said. "CommaNoQuotes" only sets
                // the delimiter, so the request's wrapinquotes value still applies.
                cDelimiter = ',';
                sFileExtension = STR_FORMATTER_SESSIONEXPORT_EXT_TXT;
                bWrapInQuotes = true;
            }
            else if(sFileFormat.equalsIgnoreCase("CommaNoQuotes")) {
                cDelimiter = ',';
                sFileExtension = STR_FORMATTER_SESSIONEXPORT_EXT_TXT;
            }
            else if(sFileFormat.equalsIgnoreCase("FixedWidth")) {
                // FixedWidth, Xml and Html each set ',' as delimiter together with their own
                // format; Xml and Html also switch the extension to ".xml" and ".html".
                cDelimiter = ',';
                eFormat = PTS_ImporterExporter.ePTS_FileFormat.eFixedWidth;
                sFileExtension = STR_FORMATTER_SESSIONEXPORT_EXT_TXT;
            }
            else if(sFileFormat.equalsIgnoreCase("Xml")) {
                cDelimiter = ',';
                eFormat = PTS_ImporterExporter.ePTS_FileFormat.eXml;
                sFileExtension = STR_FORMATTER_SESSIONEXPORT_EXT_XML;
            }
            else if(sFileFormat.equalsIgnoreCase("Html")) {
                cDelimiter = ',';
                eFormat = PTS_ImporterExporter.ePTS_FileFormat.eHtml;
                sFileExtension = STR_FORMATTER_SESSIONEXPORT_EXT_HTML;
            }
            
            // A custom extension beats the format's extension: ".csv" with Xml gives
            // "S01_data.csv".
            if(bIsCustomExtension == true) {
                sSessionExportFileName = sSessionExportFileName + sCustomExtension;
            } else {
                sSessionExportFileName = sSessionExportFileName + sFileExtension;
            }
            
            // A full custom file name overrides everything above, so "scan.txt" with Html still
            // writes "scan.txt".
            if(bIsCustomFileName == true) {
                sSessionExportFileName = sCustomExportFileName;
            }
            
            File pFile = new File(sFilePath);
            // The folder must resolve to the storage root or inside it. A custompath that climbs
            // out through ".." is rejected before any folder is created.
            if(!_isWithinFolder(Environment.getExternalStorageDirectory(), pFile)) {
                Log.d(STR_LOG_TAG, "_exportData - Invalid export path: " + sFilePath);
                return null;
            }
            // A missing folder is created, and the media scanner is then asked to scan the storage
            // root. A failed broadcast is only logged, while a failed mkdirs returns null.
            if(!pFile.exists()) {
                boolean bResult = pFile.mkdirs();

                if(bResult) {
                    try {
                        cordova.getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    } catch (Exception e) {
                        Log.d(STR_LOG_TAG, "_exportData Broadcast Exception: " + e.getMessage());
                    }
                } else {
                    Log.d(STR_LOG_TAG, "Failure creating dir: " + sFilePath);
                    return null;
                }
            }
            
            // The full file is checked separately because a custom file name such as "../x.txt"
            // can leave an accepted folder.
            String sFileNameWithPath = sFilePath + sSessionExportFileName;
            if(!_isWithinFolder(Environment.getExternalStorageDirectory(), new File(sFileNameWithPath))) {
                Log.d(STR_LOG_TAG, "_exportData - Invalid export file: " + sFileNameWithPath);
                return null;
            }
            
            //remove the existing file if 'overwrite' mode is selected.
            if(!bAppend) {
                // Overwrite mode deletes an existing file before exporting. The result of delete
                // is not checked.
                File fExistingFile = new File(sFileNameWithPath);
                if(fExistingFile.exists()) {
                    fExistingFile.delete();
                }
            }
            
            // Only delimiter, quoting, format and append mode are set here. Other settings keep
            // whatever value the shared instance last held.
            PTS_ImporterExporter pExporter = this.getDBImporterExporter();
            pExporter.setDelimiter(cDelimiter);
            pExporter.setWrapInQuotes(bWrapInQuotes);
            pExporter.setFileFormat(eFormat);
            pExporter.setAppendToExisting(bAppend);
            
            // The field and where lists are null when their elements were not supplied.
            boolean bExportSuccessful = pExporter.exportToFile(sFileNameWithPath, nSessionIndex, pFieldList, pWhereList, bFieldNamesInHdr);
            
            // Deletion runs only after a successful export, through a newly built PTS_TPDB rather
            // than the cached helper, and always with TPCLive disabled. With
            // respectfilterfordelete the export's where list is used with eftAnd; otherwise a null
            // where list is passed.
            if(bExportSuccessful && bDeleteAft) 
            {
                PTS_TPDB pTPDB = new PTS_TPDB(this.cordova);
                if(pTPDB != null)
                {
                    if(bRespectFilter) {
                        pTPDB.deleteSessionData(nSessionIndex, 
                                                pWhereList, 
                                                PTS_DBFilterField.eFilterType.eftAnd,
                                                false,
                                                false,
                                                -1,
                                                -1,
                                                null);
                    } else {
                        pTPDB.deleteSessionData(nSessionIndex, 
                                                null, 
                                                PTS_DBFilterField.eFilterType.eftAnd,
                                                false,
                                                false,
                                                -1,
                                                -1,
                                                null);
                    }
                }
            }

            // The returned name is the file name alone, without the folder.
            if(bExportSuccessful) 
            {
                jsonResult = new JSONObject();
                jsonResult.put(STR_JSON_FILENAME, sSessionExportFileName);
            }			
        } catch (Exception e) {
            Log.d(STR_LOG_TAG, "_exportData Exception: " + e.getMessage());
            jsonResult = null;
        }
        
        return jsonResult;
    }
	
    /**
     * Expects [{"sql":"..."}] and returns executeCustomSql's string. An empty array, a missing
     * "sql" key or any exception gives "".
     */
    private String _executeSql(JSONArray jsonData) 
    {
        String sResult = "";
        JSONObject pSql             = null;
        
		try
		{
            if( jsonData.length() >= 1 )
            {
                pSql = jsonData.getJSONObject(0);
            }

            if( pSql != null )
            {
                String sSql = pSql.getString("sql");
                
                PTS_TPDB pDB = getTPDatabase();
                sResult = pDB.executeCustomSql(sSql);
            }		    
		}
		catch(Exception e) {
            Log.d(STR_LOG_TAG, "_executeSql: Exception:: " + e.getMessage());
            sResult = "";
        }
		
		
		return sResult;
    }

	
	/**
	 * Receives the whole argument array: [{"table":{"sessionindex":...}}, optional
	 * {"where":[...]}, optional {"tpclive":{...}}]. It returns 0 for an empty array, -1 on any
	 * failure including a missing session index, and otherwise the session record count.
	 */
	private int _getRecordCount(JSONArray jsonData)
	{
		int nResult = -1;
		JSONObject pTable = null;
		JSONObject pWhere = null;
		JSONObject pTPCLive = null;

		try
		{
			if( jsonData.length() >= 1 )
			{
				pTable = jsonData.getJSONObject(0);
			}

			if(pTable == null)
			{
				nResult = 0;
			}
			else
			{				
				if( jsonData.length() >= 2 )
				{
					pWhere = jsonData.getJSONObject(1);
				}
	
				if( jsonData.length() >= 3 )
				{
					pTPCLive = jsonData.getJSONObject(2);
				}

				JSONObject pTableProperties = null;
				if(pTable != null)
				{
					pTableProperties = pTable.getJSONObject( STR_JSON_TABLE );
				}

				// The session index is required and read as a string, so 2 and "2" both work.
				// Without it the count is -1.
				Integer nSessionIndex = Integer.parseInt( pTableProperties.getString( STR_JSON_SESSIONINDEX ) );
                JSONArray pWhereList = null;

                if(pWhere != null)
		        {
			        pWhereList = pWhere.getJSONArray( STR_JSON_WHERE );
		        }

		        Boolean bUseTPCLive = false;
		        int     nTPCLiveHostID = -1;
			    int     nTPCLiveProfileID = -1;
			    String  sTPCLiveGridID = "";

			    // TPCLive values are parsed as in post. A tpclive element without the "tpclive"
			    // key throws and gives -1.
			    if(pTPCLive != null)
			    {
				    JSONObject pTPCLiveProperties = pTPCLive.getJSONObject( STR_JSON_TPCLIVE );
				    if(pTPCLiveProperties != null)
				    {
					    if(pTPCLiveProperties.has( "enabled" ))
					    {
						    bUseTPCLive         = Boolean.parseBoolean(pTPCLiveProperties.getString("enabled"));
					    }
					    if(pTPCLiveProperties.has( "hostid" ))
					    {
						    nTPCLiveHostID    = Integer.parseInt(pTPCLiveProperties.getString("hostid"));
					    }
					    if(pTPCLiveProperties.has( "profileid" ))
					    {
						    nTPCLiveProfileID = Integer.parseInt(pTPCLiveProperties.getString("profileid"));
					    }
					    if(pTPCLiveProperties.has( "livegrid_id" ))
					    {
						    sTPCLiveGridID    = pTPCLiveProperties.getString("livegrid_id");
					    }
				    }
			    }

			    PTS_TPDB pDB = getTPDatabase();
				
			    nResult = pDB.getSessionRecordCount( nSessionIndex, 
                                                     pWhereList,
                                                     bUseTPCLive,
                                                     nTPCLiveHostID,
                                                     nTPCLiveProfileID,
                                                     sTPCLiveGridID );
			}
		}
		catch(Exception e) {
            Log.d(STR_LOG_TAG, "_getRecordCount: Exception:: " + e.getMessage());
            nResult = -1;
        }
		
		return nResult;
	}

	/**
	 * Returns the non-TPCLive session table name for the given session index. It returns "" when
	 * there is no table element, no session index, or a parsing failure.
	 */
	private String _getTableName(JSONArray jsonData)
	{
		String sResult = "";

		try
		{
			Integer nSessionIndex = -1;
			JSONObject pTable = null;

			if( jsonData.length() >= 1 )
			{
				pTable = jsonData.getJSONObject(0);
			}

			JSONObject pTableProperties = null;
			if(pTable != null)
			{
				pTableProperties = pTable.getJSONObject( STR_JSON_TABLE );
			}

			if(pTableProperties != null && pTableProperties.has( STR_JSON_SESSIONINDEX ))
			{
				nSessionIndex = Integer.parseInt( pTableProperties.getString( STR_JSON_SESSIONINDEX ) );
				sResult = PTS_TPDB._getSessionTableName( nSessionIndex, false, null );
			}
		}
		catch(Exception e)
		{
            sResult = "";
    	    Log.d(STR_LOG_TAG, "_getTableName: Exception:: " + e.getMessage());
		}

		return sResult;
	}

    /**
     * Expects [{"table":{"sessionindex":n, optional "incrementamount":k}}], with k defaulting to
     * 1. It returns 0 when there is no table element or no session index, -1 on any failure, and
     * otherwise the database's next record id for that session.
     */
    private long _getNextRecId(JSONArray jsonData)
    {
        long lResult = 0;
        JSONObject pTable = null;

        try
        {
            if( jsonData.length() >= 1 )
            {
                pTable = jsonData.getJSONObject(0);
            }

            if(pTable == null)
            {
                lResult = 0;
            }
            else
            {
                JSONObject pTableProperties = pTable.getJSONObject( STR_JSON_TABLE );
                if(pTableProperties != null) {
                    Integer nSessionIndex = -1;
                    int     nIncrementBy = 1;
                    if(pTableProperties.has( STR_JSON_SESSIONINDEX )) {
                        nSessionIndex = Integer.parseInt( pTableProperties.getString( STR_JSON_SESSIONINDEX ) );

                        if(pTableProperties.has("incrementamount")) 
                        {
                            // "incrementamount" is read as a string and parsed, so 5 or "5"
                            // advance by five; non-numeric text gives -1.
                            nIncrementBy = Integer.parseInt(pTableProperties.getString("incrementamount"));
                        }

                        PTS_TPDB pDB = getTPDatabase();
                        lResult = pDB.getNextRecId(nSessionIndex, nIncrementBy);
                    }
                }
            }
        }
        catch(Exception e)
        {
            lResult = -1;
            Log.d(STR_LOG_TAG, "_getNextRecId: Exception:: " + e.getMessage());
        }

        return lResult;
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links. The separator added to
     * the base stops a sibling sharing its prefix from matching. With base "/storage/emulated/0",
     * "/storage/emulated/0backup/f" is rejected and "/storage/emulated/0/a/../b" is accepted.
     * IOException from canonicalization reaches the callers' catch blocks, which return null.
     */
    private static boolean _isWithinFolder(File pBase, File pTarget) throws IOException
    {
        String sBase = pBase.getCanonicalPath();
        String sTarget = pTarget.getCanonicalPath();
        String sBasePrefix = sBase.endsWith(File.separator) ? sBase : sBase + File.separator;
        return sTarget.equals(sBase) || sTarget.startsWith(sBasePrefix);
    }

    /**
     * Returns the database's current live connection status object, or null if obtaining it
     * throws; _pluginLiveStatus turns null or empty into ERROR.
     */
    private JSONObject _getCurrentTPCLiveStatus()
    {
        JSONObject pResult = null;
	
        try
	    {
	    	PTS_TPDB pDB = getTPDatabase();
	    	
	    	if(pDB != null)
    		{
    			pResult = pDB.getTPCLiveConnectionStatus();
    		}
	    }
	    catch(Exception e)
	    {
            Log.d(STR_LOG_TAG, "_getCurrentTPCLiveStatus: Exception: " + e.getMessage());
	        pResult = null;
	    }

	    return pResult;
    }
}
