/*
 * Exposes a Cordova plugin that builds text reports from device database rows and delivers them to
 * a printer over TCP/IP or Bluetooth, or sends them as email or SMS. execute dispatches "init",
 * "print" and "message", and each runs on Cordova's thread pool, so the JavaScript caller gets its
 * answer later through its CallbackContext. Init deletes files listed by the previous report and
 * loads device, host and session settings into the shared database object. Print and message each
 * create a new formatter in m_pReport, set m_nDeviceType, and pass the JSON argument array to
 * _doSendReport, which parses it, selects rows, renders the report and hands the output to the
 * chosen transport. The message path also keeps a static callback open so onActivityResult can
 * push a "MESSAGE SENT" event to JavaScript later.
 */
package com.renvovia.tracerplus.plugin.reporter;

import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.renvovia.pts.data.PTS_DBFilterField;
import com.renvovia.pts.tracerplus.data.PTS_TPDB;
import com.renvovia.pts.tracerplus.reporting.PTS_ReportFormat;
import com.renvovia.pts.tracerplus.reporting.PTS_ReportFormat_Message;
import com.renvovia.pts.tracerplus.reporting.PTS_iReportSendEvent;
import com.midanor.io.PTS_BTClient;
import com.midanor.io.PTS_SocketClient;
import com.midanor.lib.general.PTS_GenLib;
import com.midanor.tpconnect.TPC_SyncMgr;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// This plugin implements those functionalities related to the PTS Report Module (non-display)

public class TPReporter_Plugin extends CordovaPlugin implements PTS_iReportSendEvent {

	/**
	 * Command names and JSON keys expected from the JavaScript side; STR_JSON_TYPE and
	 * STR_JSON_MSGTYPE share the key "type" but are read from different objects, the where section
	 * and the message properties.
	 */
	static String 		STR_LOG_TAG						= "TPReporter_Plugin";
	static String		STR_PLUGINACTION_INIT			= "init";
	static String		STR_PLUGIN_COMMAND_PRINT		= "print";
	static String		STR_PLUGIN_COMMAND_MSG			= "message";
	static String		STR_JSON_TABLE					= "table";
	static String		STR_JSON_PRINTER				= "printer";
	static String 		STR_JSON_MESSAGE				= "message";
	static String		STR_JSON_FIELDS					= "fields";
	static String 		STR_JSON_FIELD					= "field";
	static String 		STR_JSON_TPCLIVE				= "tpclive";
	static String 		STR_JSON_REGISTERED				= "registered";
	static String 		STR_JSON_WHERE					= "where";
	static String 		STR_JSON_TYPE					= "type";
	static String 		STR_JSON_LIMITS					= "limits";
	static String 		STR_JSON_LIMIT					= "limit";
	static String		STR_JSON_SORT					= "sort";
	static String 		STR_JSON_OFFSET					= "offset";
	static String 		STR_JSON_ORDER					= "order";
	static String		STR_JSON_NAME					= "name";
	static String		STR_JSON_CREATE					= "create";
	static String		STR_JSON_SIDX					= "sessionindex";
	static String		STR_JSON_SYSFOLDER				= "systemfolder";
	static String 		STR_JSON_REPORT					= "report";
	static String 		STR_JSON_CONNTYPE				= "conntype";
	static String		STR_JSON_IP						= "ipaddr";
	static String		STR_JSON_PORT					= "port";
	static String		STR_JSON_BTPAIRNAME				= "btpairname";
	static String		STR_JSON_MSGTYPE				= "type";
	static String		STR_JSON_ACCOUNT				= "account";
	static String		STR_JSON_RECIPIENTS				= "recipients";
	static String		STR_JSON_ASATTACHMENT			= "asattachment";
	static String		STR_JSON_ATTACHMENTFILENAME		= "attchfilename";
	static String		STR_JSON_SUBJECT				= "subject";
	static String		STR_JSON_EVENT					= "EVENT";					// Callback return value
	static String		STR_JSON_EVENT_ACTION			= "MESSAGE SENT";			// Callback return value
	
	/**
	 * Codes carried in the printer "conntype" and message "type" keys; _doSendReport has send
	 * branches only for the TCP/IP and Bluetooth codes, and treats every message type other than
	 * the email code as SMS.
	 */
	static int			INT_CONNTYPE_RS232				= 0;
	static int 			INT_CONNTYPE_TCPIP				= 1;
	static int			INT_CONNTYPE_BT					= 2;
	static int			INT_REPORT_SENDER_PRINT			= 0;
	static int 			INT_REPORT_SENDER_MESSAGE		= 1;
	static int			INT_MSGTYPE_EMAIL				= 0;
	static int			INT_MSGTYPE_SMS					= 1;
	
	/**
	 * Static so the static sendJavascript can reach it; it is shared by all plugin instances and
	 * replaced on every "message" command.
	 */
	private static CallbackContext 	m_cmCallbackContext 		= null;
	
	/**
	 * Created on first use by getTPDatabase and then kept for the plugin's lifetime.
	 */
	public	PTS_TPDB					m_pTPDatabase		= null;			// No need to re-instantiate
	/**
	 * Formatter for the current request; replaced by each print or message command and read by
	 * _cleanup on the next init to delete the files in its attachment list.
	 */
	private PTS_ReportFormat			m_pReport			= null;
	/**
	 * Chooses the printer or message branch inside _doSendReport, so _pluginPrint and _pluginMsg
	 * must set it before calling that method.
	 */
	private int							m_nDeviceType		= INT_REPORT_SENDER_PRINT;
	/**
	 * Only overwritten when the printer JSON has "conntype", so a value from an earlier request
	 * carries over: a request with conntype 2 followed by one without the key still uses
	 * Bluetooth.
	 */
	private int							m_nPrinterConnType 	= INT_CONNTYPE_TCPIP;
	/**
	 * Like the connection type, this keeps its last value when a message request omits "type".
	 */
	private int							m_nMessageType		= INT_MSGTYPE_EMAIL;
	
	/**
	 * Creates the database wrapper on the first call and returns the same object afterwards.
	 */
	public PTS_TPDB getTPDatabase() {
		
		if (m_pTPDatabase == null) {
			m_pTPDatabase = new PTS_TPDB(cordova);	// Initialize TPC Database
		}
		
		return m_pTPDatabase;		
	}	
	
	/**
	 * Inside the anonymous Runnables "this" is the Runnable, so this accessor is how they register
	 * the plugin itself as the report event listener.
	 */
	protected TPReporter_Plugin getReporterPlugin() {
		return this;
	}
	
	/**
	 * Returns false only for an unknown command, which Cordova reports as an invalid action; the
	 * three known commands return true at once and deliver their real result asynchronously. An
	 * exception here sends ERROR but still returns true.
	 */
	@Override
	public boolean execute(String sCommand, 
			JSONArray		jsonData, 
			CallbackContext pContext) {
		
		boolean				bExecResult		= true;		// Initialize
		
		try {					
			
			// INIT is called with an array containing [device, host, sys info, session data]
			if (sCommand.equalsIgnoreCase(STR_PLUGINACTION_INIT)) {
				
				_pluginInit(jsonData, pContext);
				
				bExecResult = true;
				
			} else if (sCommand.equalsIgnoreCase(STR_PLUGIN_COMMAND_PRINT)) {
				
				_pluginPrint(jsonData, pContext);			
				
			} else if (sCommand.equalsIgnoreCase(STR_PLUGIN_COMMAND_MSG)) {
				
				// Register the callback that receives the message events
				registerMsgCallback(pContext);
				
				// The callback is registered before the work is queued, so the same context first
				// receives a kept-open NO_RESULT, then either ERROR from _pluginMsg or a later
				// event from onActivityResult.
				_pluginMsg(jsonData, pContext);
								
			} else {
				// Unknown command names fall through to here.
				Log.d(STR_LOG_TAG, "Invalid Command received.");
				bExecResult = false;
			} 		

		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "TPReporter_Plugin.execute: Exception: " + e.getMessage());
			pContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));					
		}
		
		return bExecResult;
		
	} 
	
	/**
	 * Ignores the request and result codes, so any activity result delivered to this plugin,
	 * cancelled or not, produces the same event.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)  {
				
	    JSONObject jsonData = new JSONObject();
	    try {
	      // Both key and value are non-null constants; the catch exists because JSONObject.put
	      // declares JSONException.
	      jsonData.put(STR_JSON_EVENT, STR_JSON_EVENT_ACTION);
	    } catch (JSONException e) {
	      // TODO: put error function to return PluginResult.Status.ERROR
	      return;
	    }
	    sendJavascript(jsonData);	    
	}

	/**
	 * Drops the event when no message callback is registered; keepCallback stays true so the same
	 * JavaScript callback can receive later events.
	 */
	public static void sendJavascript(JSONObject jsonData) {

		if (m_cmCallbackContext != null) {
			PluginResult result = new PluginResult(PluginResult.Status.OK, jsonData);
			result.setKeepCallback(true);
			// Send data back to the javascript function
		    m_cmCallbackContext.sendPluginResult(result);
		}
		
	}	
		
	/**
	 * Overwrites any previously stored callback; NO_RESULT with keepCallback tells Cordova to keep
	 * the JavaScript call open for later results instead of completing it.
	 */
	public boolean registerMsgCallback(CallbackContext callbackContext) {

		boolean 		bResult	= false;  // Initialize
		
		try {
		
			// Save the callback to work
			m_cmCallbackContext = callbackContext;

			// Keep the callback available for future reuse
			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);
			bResult = true;
		} catch (Exception e) {
			bResult = false;
			callbackContext.error(e.getMessage());
		}

		return bResult;

	}

	// Avoids future events being triggered by the plugin
	protected void _unRegisterScanCallback() {

		// Clear the callback
		m_cmCallbackContext = null;

	}	

	/**
	 * Element 0 of jsonData is itself an array of device, host, system info and session objects.
	 * _cleanup runs first so files from the previous report are deleted before new settings load.
	 * OK with 0 is sent even when _initReporter fails, because that method catches and logs its
	 * own exceptions.
	 */
	private void _pluginInit(final JSONArray	jsonData, 
			final CallbackContext pContext) {


		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
				
					_cleanup();
					
					 _initReporter(jsonData.getJSONArray(0));
					 
					 pContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 0));					 
				
				} catch (Exception e) {
					Log.d(STR_LOG_TAG, "TPReporter_Plugin._pluginInit: Exception: " + e.getMessage());
					pContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));					
				}				 
			}
		});
					
	}
	
	/**
	 * Builds a new print formatter for each call. On success OK carries true; when _doSendReport
	 * returns false, for example for an empty result set, ERROR is sent without a message.
	 */
	private void _pluginPrint(final JSONArray	jsonData, 
			final CallbackContext pContext) {
		
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				Boolean		bExecResult	= false;
				
				try {

					m_pReport = new PTS_ReportFormat(cordova);				
					m_pReport.addReportSendEventListener(getReporterPlugin());
					m_nDeviceType = INT_REPORT_SENDER_PRINT;
					bExecResult = _doSendReport((JSONArray) jsonData.get(0));
					if (bExecResult) {
						pContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, bExecResult));					
					} else {
						pContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));					
					}
				} catch (Exception e) {
					Log.d(STR_LOG_TAG, "TPReporter_Plugin._pluginPrint: Exception: " + e.getMessage());
					pContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));								
				}				
			}
		});
	}

	/**
	 * Uses the message formatter subclass, which _doSendReport casts m_pReport to when reading
	 * recipients and subject. No result is sent on success; JavaScript hears about success only
	 * through the callback registered in execute.
	 */
	private void _pluginMsg(final JSONArray	jsonData, 
			final CallbackContext pContext) {
		
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				Boolean		bExecResult	= false;
				try {

					m_pReport = new PTS_ReportFormat_Message(cordova);				
					m_pReport.addReportSendEventListener(getReporterPlugin());
					m_nDeviceType = INT_REPORT_SENDER_MESSAGE;
					bExecResult = _doSendReport((JSONArray) jsonData.get(0));
					if (!bExecResult) {
						pContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));					
					}
				} catch (Exception e) {
					Log.d(STR_LOG_TAG, "TPReporter_Plugin._pluginMsg: Exception: " + e.getMessage());
					pContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));								
				}
			}
		});
	}
	
	/**
	 * Reads indexes 0, 1 and 3 of the init array; index 2, the system info, is not used. A missing
	 * index throws JSONException, which is logged, and the remaining settings are not applied.
	 */
	private void _initReporter(JSONArray	jsonData) {

		try {
			
			PTS_TPDB 		pDB						= getTPDatabase();
			JSONObject		pDeviceValues			= jsonData.getJSONObject(0);
			JSONObject		pHostValues				= jsonData.getJSONObject(1);			
			JSONObject		pSessionsVar			= jsonData.getJSONObject(3);

			if (pDB != null) {
				
				pDB.getTPDeviceMgr().initFromJSON(pDeviceValues);

			}

			// The host list and session settings go to the live sync manager, which is only used
			// when the database provides one.
			TPC_SyncMgr pLiveSyncMgr = pDB.getTPCLiveSyncMgr();
			
			if (pLiveSyncMgr != null) {
				
				pLiveSyncMgr.initHostsFromJSON(pHostValues);
				pLiveSyncMgr.setSyncSessionMgr(pSessionsVar);				
				
			}
		} catch (Exception e) {			
			Log.d(STR_LOG_TAG, "TPReporterPlugin._initReporter: Exception: " + e.getMessage());
		}
	}
	
	/**
	 * Expects an array of up to eight wrapper objects in fixed positions: table, printer, message,
	 * fields, where, limits, sort and tpclive, each holding its data under the matching key.
	 * Chooses one of three data paths: a session index of zero or more reads session data,
	 * otherwise a non-empty table name reads that table, otherwise the report is printed from the
	 * field list alone. Returns true only when output was produced and handed to a transport; an
	 * empty result set or any exception returns false.
	 */
	private Boolean _doSendReport(JSONArray	jsonData) {

		Cursor 			pResultSet				= null;
		Boolean			bResult					= false;
		
		// Tracks whether Bluetooth initialize and connect both succeeded.
		boolean			bTestResult				= false;

		JSONObject		pTable					= null;
		JSONObject		pPrinter				= null;
		JSONObject		pMessage				= null;
		JSONObject		pFields					= null;

		try {

			JSONObject		pWhere					= null;			
			JSONObject 		pLimit					= null;
			JSONObject		pSort					= null;
			JSONObject		pTPCLive				= null;

			// Process input parameters
			if (jsonData.length() >= 1) {
				pTable	= jsonData.getJSONObject(0);
			}
			if (jsonData.length() >= 2) {
				pPrinter = jsonData.getJSONObject(1);
			}
			if (jsonData.length() >= 3) {
				pMessage = jsonData.getJSONObject(2);
			}
			if (jsonData.length() >= 4) {
				pFields	= jsonData.getJSONObject(3);
			}
			if (jsonData.length() >= 5) {
				pWhere	= jsonData.getJSONObject(4);
			}
			if (jsonData.length() >= 6) {
				pLimit	= jsonData.getJSONObject(5);
			}
			if (jsonData.length() >= 7) {
				pSort	= jsonData.getJSONObject(6);
			}
			if (jsonData.length() >= 8) {
				pTPCLive = jsonData.getJSONObject(7);
			}

			// start here is json conversion
			JSONObject pTableProperties = null;				

			if (pTable != null) {
				pTableProperties = pTable.getJSONObject(STR_JSON_TABLE);
			}			

			// -1 means no session; an unparsable value such as "abc" also falls back to -1,
			// sending the request to the table-name or field-list path.
			int			nSessionIndex	= -1;			// initialize
			try {

				if ( pTableProperties.has(STR_JSON_SIDX) ) {
					nSessionIndex = pTableProperties.getInt(STR_JSON_SIDX);
				}

			} catch (Exception e) {
				Log.d(STR_LOG_TAG, "TPReporterPlugin._doSendReport: Unexpected value for Session Index: Exception: " + e.getMessage());
				nSessionIndex = -1;										
			}

			// An empty name together with no session index selects the field-list-only path.
			String		sTablename		= "";
			if ( pTableProperties.has(STR_JSON_NAME) ) {
				sTablename = pTableProperties.getString(STR_JSON_NAME);				
			}
			
			Boolean 	bCreateTable	= false;
			if ( pTableProperties.has(STR_JSON_CREATE) ) {
				bCreateTable = pTableProperties.getBoolean(STR_JSON_CREATE);				
			}				

			JSONObject pPrinterProperties 	= null;				
			String 		sStorageDirectory 	= "";
			String		sReportFileName		= "";
			String		sBluetoothPairName	= "";
			String		sIPAddress			= "";
			int			nPort				= 0;
			boolean		bRegistered			= false;
			
			JSONObject pMessageProperties 	= null;				
			String		sRecipients			= "";
			boolean		bAsAttachment		= false;
			String		sAttachmentFilename	= "message.txt";
			String		sSubject			= "";
			
			boolean		bAsLiveTable		= false;
			
			String		sFileNameWithPath 	= "";
			
			// Only the properties for the active device type are read; the other section, even if
			// present, is ignored.
			if (m_nDeviceType == INT_REPORT_SENDER_PRINT){
				if (pPrinter != null) {
					pPrinterProperties = pPrinter.getJSONObject(STR_JSON_PRINTER);	
				}					
				
				if ( pPrinterProperties.has(STR_JSON_SYSFOLDER) ) {
					sStorageDirectory = pPrinterProperties.getString(STR_JSON_SYSFOLDER);
				}
				if ( pPrinterProperties.has(STR_JSON_REPORT) ) {
					sReportFileName = pPrinterProperties.getString(STR_JSON_REPORT);
				}
				if ( pPrinterProperties.has(STR_JSON_CONNTYPE) ) {
					m_nPrinterConnType = pPrinterProperties.getInt(STR_JSON_CONNTYPE);
				}
				if ( pPrinterProperties.has(STR_JSON_IP) ) {
					sIPAddress = pPrinterProperties.getString(STR_JSON_IP);
				}			
				if ( pPrinterProperties.has(STR_JSON_PORT) ) {
					// A non-integer port is swallowed and leaves the port at 0.
					try {
						nPort = pPrinterProperties.getInt(STR_JSON_PORT);
					} catch (Exception e) {
						
					}
				}				
				if ( pPrinterProperties.has(STR_JSON_BTPAIRNAME) ) {
					sBluetoothPairName = pPrinterProperties.getString(STR_JSON_BTPAIRNAME);
				}
				if ( pPrinterProperties.has(STR_JSON_REGISTERED) ) {
					bRegistered = pPrinterProperties.getBoolean(STR_JSON_REGISTERED);
				}				
				
				// Joins folder and file with "//", so "/sdcard/tp" and "inv.rpt" become
				// "/sdcard/tp//inv.rpt"; this path is what processFilters and print receive.
				sFileNameWithPath = sStorageDirectory + "//" + sReportFileName;					
			} else if (m_nDeviceType == INT_REPORT_SENDER_MESSAGE){
				if (pMessage != null) {
					pMessageProperties	= pMessage.getJSONObject(STR_JSON_MESSAGE);						
				}

				if ( pMessageProperties.has(STR_JSON_SYSFOLDER) ) {
					sStorageDirectory = pMessageProperties.getString(STR_JSON_SYSFOLDER);
				}
				if ( pMessageProperties.has(STR_JSON_REPORT) ) {
					sReportFileName = pMessageProperties.getString(STR_JSON_REPORT);
				}
				if ( pMessageProperties.has(STR_JSON_MSGTYPE) ) {
					m_nMessageType = pMessageProperties.getInt(STR_JSON_MSGTYPE);
				}
				if ( pMessageProperties.has(STR_JSON_ACCOUNT) ) {
					pMessageProperties.getString(STR_JSON_ACCOUNT);
				}					
				if ( pMessageProperties.has(STR_JSON_RECIPIENTS) ) {
					sRecipients = pMessageProperties.getString(STR_JSON_RECIPIENTS);
				}
				if ( pMessageProperties.has(STR_JSON_ASATTACHMENT) ) {
					bAsAttachment = pMessageProperties.getBoolean(STR_JSON_ASATTACHMENT);						
				}
				if ( pMessageProperties.has(STR_JSON_ATTACHMENTFILENAME) ) {
					sAttachmentFilename = pMessageProperties.getString(STR_JSON_ATTACHMENTFILENAME);						
				}
				if ( pMessageProperties.has(STR_JSON_SUBJECT) ) {
					sSubject = pMessageProperties.getString(STR_JSON_SUBJECT);						
				}				
				if ( pMessageProperties.has(STR_JSON_REGISTERED) ) {
					bRegistered = pMessageProperties.getBoolean(STR_JSON_REGISTERED);						
				}
				
				sFileNameWithPath = sStorageDirectory + "//" + sReportFileName;					
			}

			// The field list also primes the formatter's binary field attachments before any rows
			// are read.
			JSONArray 		pFieldList 				= null;
			if (pFields != null) {
				pFieldList				= pFields.getJSONArray(STR_JSON_FIELDS);
				m_pReport.initBinaryFieldAttachments(pFieldList);
			}

			JSONArray 		pWhereList				= null;
			if (pWhere != null) {
				pWhereList				= pWhere.getJSONArray(STR_JSON_WHERE);		
			}

			// Without a limits section only one row is selected, from offset 0. Values are read as
			// strings and parsed, so "10" works, while a non-numeric value throws and the method
			// returns false.
			Integer 		nOffset 				= 0;
			Integer 		nLimit 					= 1;
			JSONObject		pLimits					= null;
			
			if (pLimit != null) {
				pLimits = pLimit.getJSONObject(STR_JSON_LIMITS);
			}
			if ( pLimits != null && pLimits.has(STR_JSON_OFFSET) ) {
				nOffset = Integer.parseInt(pLimits.getString(STR_JSON_OFFSET));				
			}
			if ( pLimits != null && pLimits.has(STR_JSON_LIMIT) ) {			
				nLimit = Integer.parseInt(pLimits.getString(STR_JSON_LIMIT));				
			}					

			// The ORDER BY text is the field followed by the order, so field "qty" and order
			// "DESC" give "qty DESC"; an order without a field yields " DESC".
			JSONObject 		pSortClause 		= null;
			if (pSort != null) {
				pSortClause				= pSort.getJSONObject(STR_JSON_SORT);		
			}
			PTS_DBFilterField.eFilterType	eFilterTypeFromJson     = PTS_DBFilterField.eFilterType.eftAnd;				
			String			sOrderBy			= "";

			if (pSortClause != null) {
				if (pSortClause.has(STR_JSON_FIELD)) {
					sOrderBy += pSortClause.getString(STR_JSON_FIELD);
				}
				if (pSortClause.has(STR_JSON_ORDER)) {
					sOrderBy += " " + pSortClause.getString(STR_JSON_ORDER);
				}
			}

			// The where type arrives as a string, is parsed to an integer and mapped with fromInt;
			// AND is used when the key is absent.
			if ( pWhere != null && pWhere.has(STR_JSON_TYPE) ) {
				Integer	nFilterType	=  Integer.parseInt(pWhere.getString(STR_JSON_TYPE));
				eFilterTypeFromJson = PTS_DBFilterField.eFilterType.fromInt(nFilterType);
			}

			JSONObject	jsonTPCLiveProperties = null;				
			if (pTPCLive != null) {

				// If the tpclive section lacks its inner object, the properties stay null and the
				// regular, non-live blob table is used.
				try {
					jsonTPCLiveProperties = pTPCLive.getJSONObject(STR_JSON_TPCLIVE);
					if ( jsonTPCLiveProperties != null && jsonTPCLiveProperties.has("enabled") ) {
						bAsLiveTable = jsonTPCLiveProperties.getBoolean("enabled");
					}
				} catch (Exception e) {
					jsonTPCLiveProperties = null;
					Log.d(STR_LOG_TAG, "TPReporterPlugin._doSendReport: TPCLive properties not found in JSON element.");
				}

			}


			// Ensure the data is processed using the blob table associated to the argument so the right session data is
			// processed, avoiding relying a "single" session per table (which is good for multiple sessions/table)
			m_pReport.setBlobTableName(PTS_TPDB._getSessionBlobTableName(nSessionIndex, bAsLiveTable));		
			// Requests without "registered": true, the default being false, run the report in
			// trial mode.
			m_pReport.setTrialMode(!bRegistered);

			PTS_TPDB pDB = getTPDatabase();

			// Left empty unless the report asks for encoding, in which case the transports keep
			// their own default.
			String			sEncodingToUse		= "";

			if (pDB != null) {

				// Session index passed
				if (nSessionIndex >= 0) { 

					// Filters defined by the report are merged with the caller's where list: a
					// non-empty caller list gets the report's conditions appended after it,
					// otherwise the report's list is used alone. In both cases the report's filter
					// type replaces the JSON type; for example, two caller conditions and one
					// report condition become three, joined by the report's type.
					boolean	bFiltersExist = m_pReport.processFilters(sFileNameWithPath);
					if (bFiltersExist) {
						if (m_pReport.getJSONFilters() != null) {

							JSONArray	pReportWhereList	= m_pReport.getJSONFilters();
							eFilterTypeFromJson		= m_pReport.m_eFilterType;
							if (pWhereList != null && pWhereList.length() > 0) {

								pWhereList = PTS_GenLib.concatArray(pWhereList, pReportWhereList);

							} else if (pReportWhereList != null) {

								pWhereList =  pReportWhereList; 

							}
						}

					}

					// Stored in pResultSet so the finally block closes the cursor on every exit.
					pResultSet = pDB.selectSessionData_getCursor(nSessionIndex, 
							pFieldList, 
							pWhereList,
							eFilterTypeFromJson,
							sOrderBy,						
							nOffset,
							nLimit,
							jsonTPCLiveProperties);

					// An empty cursor reports isAfterLast as true, so nothing is printed or sent
					// and the method returns false.
					if (!pResultSet.isAfterLast()){
						m_pReport.print(sFileNameWithPath, pResultSet);

						if (m_pReport.getDoEncode()) {
							sEncodingToUse		= m_pReport.getEncodingToUse();
						}		

						// Printing
						if (m_nDeviceType == INT_REPORT_SENDER_PRINT) {
							
							if (m_nPrinterConnType == INT_CONNTYPE_TCPIP) {

								// A new socket is opened for each report and disconnected right
								// after the data is sent.
								PTS_SocketClient pSocket = new PTS_SocketClient();
								pSocket.setHostAddress(sIPAddress);
								pSocket.setHostPort(nPort);

								if (!sEncodingToUse.equals("")) {
									pSocket.setEncodingToUse(sEncodingToUse);
								}	

								pSocket.sendData(m_pReport.getReportOutput().toString());
								pSocket.disconnect();

							} else if (m_nPrinterConnType == INT_CONNTYPE_BT) {

								// The printer is looked up by its pairing name and then connected;
								// data is sent only if both steps succeed, and disconnect is
								// called either way.
								PTS_BTClient pBTPrinter = new PTS_BTClient();
								bTestResult = false;
								bTestResult = pBTPrinter.initialize(sBluetoothPairName);
								if (bTestResult) {
									bTestResult = pBTPrinter.connect(false);
								}
								if (bTestResult){
									if (!sEncodingToUse.equals("")) {
										pBTPrinter.setEncodingToUse(sEncodingToUse);
									}	
									pBTPrinter.sendData(m_pReport.getReportOutput().toString());
								}

								pBTPrinter.disconnect();
							}
							// Message
						} else if (m_nDeviceType == INT_REPORT_SENDER_MESSAGE){
							// Non-empty recipients and subject produced by the report override the
							// values from the JSON message properties.
							if (m_nMessageType == INT_MSGTYPE_EMAIL) {
								// Recipients and subject from the report take precedence
								if (!TextUtils.isEmpty(((PTS_ReportFormat_Message)m_pReport).getRecipients())) {
									sRecipients = ((PTS_ReportFormat_Message)m_pReport).getRecipients();
								}
								
								if (!TextUtils.isEmpty(((PTS_ReportFormat_Message)m_pReport).getSubject())) {
									sSubject = ((PTS_ReportFormat_Message)m_pReport).getSubject();
								}	
								
								String sBody = m_pReport.getReportOutput().toString();
								String	sTempAttachment = "";
								
								// Writes the output to a file whose path _getAttachmentPath
								// checks, adds it to the attachment list so the next init's
								// _cleanup deletes it, and sends an empty body.
								if (bAsAttachment == true) {	
									
									// If as attachment, then the body will be empty
									sTempAttachment = _getAttachmentPath(m_pReport.getAttachmentTempFolder(), sAttachmentFilename);
									BufferedWriter bwr = new BufferedWriter(new FileWriter(new File(sTempAttachment)));
																		
									bwr.write(m_pReport.getReportOutput().toString());
									bwr.flush();
									bwr.close();
									
									// Save the temp name to add to the attachment array
									m_pReport.addAttachmentToList(sTempAttachment); 
									
									sBody = "";									
								}							
							
								// Passing the plugin lets the result of the email activity come
								// back to onActivityResult, which fires the "MESSAGE SENT" event.
								PTS_GenLib.sendEmail(cordova,
										sRecipients,
										sSubject,
										sBody,
										m_pReport.getAttachmentList(),										
										this);
							} else {
								// Any message type other than email reaches here; the whole report
								// goes out in one sendTextMessage call with sRecipients as the
								// destination, and the sent PendingIntent broadcasts "SMS_SENT".
								Log.d(STR_LOG_TAG, "Sending SMS");  
								SmsManager smsManager = SmsManager.getDefault();  
								String SENT = "SMS_SENT";
								PendingIntent sentPI = PendingIntent.getBroadcast(cordova.getActivity(), 0,new Intent(SENT), 0);

								smsManager.sendTextMessage(sRecipients, null, m_pReport.getReportOutput().toString(), sentPI, null);	
							
							}

						}

						// Set only after the output was handed to a transport; the generated text
						// is then logged.
						bResult = true;
						Log.d(STR_LOG_TAG, "Generated Report: " + m_pReport.getReportOutput().toString());
					}											
				} else if (sTablename.length() > 0) { // table name exists but no session index

					// Unlike the session path, report filters are used here only when the caller's
					// where list is empty, and they replace it instead of being appended.
					if (pWhereList.length() <= 0) {
						if (m_pReport.processFilters(sFileNameWithPath)) {
							if (m_pReport.getJSONFilters() != null) {

								pWhereList	= m_pReport.getJSONFilters();
								eFilterTypeFromJson		= m_pReport.m_eFilterType;

							}
						}
					}

					// bCreateTable is passed through to the table query together with the same
					// fields, filters, order and limits.
					pResultSet = pDB.selectData_GetCursor(sTablename, 
							pFieldList,
							pWhereList,
							eFilterTypeFromJson,
							sOrderBy,				
							nOffset,
							nLimit,
							bCreateTable);

					if (!pResultSet.isAfterLast()){
						m_pReport.print(sFileNameWithPath, pResultSet);

						if (m_pReport.getDoEncode()) {
							sEncodingToUse		= m_pReport.getEncodingToUse();
						}	

						// Delivery from here on repeats the session-index branch step for step, so
						// a change to one transport has to be made in all three branches.
						if (m_nDeviceType == INT_REPORT_SENDER_PRINT) {
							if (m_nPrinterConnType == INT_CONNTYPE_TCPIP) {

								PTS_SocketClient pSocket = new PTS_SocketClient();
								pSocket.setHostAddress(sIPAddress);
								pSocket.setHostPort(nPort);

								if (!sEncodingToUse.equals("")) {
									pSocket.setEncodingToUse(sEncodingToUse);
								}	

								pSocket.sendData(m_pReport.getReportOutput().toString());
								pSocket.disconnect();

							} else if (m_nPrinterConnType == INT_CONNTYPE_BT) {
								PTS_BTClient pBTPrinter = new PTS_BTClient();
								bTestResult = false;
								bTestResult = pBTPrinter.initialize(sBluetoothPairName);
								if (bTestResult) {
									bTestResult = pBTPrinter.connect(false);
								}

								if (bTestResult){

									if (!sEncodingToUse.equals("")) {
										pBTPrinter.setEncodingToUse(sEncodingToUse);
									}	

									pBTPrinter.sendData(m_pReport.getReportOutput().toString());									
								}
								pBTPrinter.disconnect();
							}

						} else if (m_nDeviceType == INT_REPORT_SENDER_MESSAGE){
								if (m_nMessageType == INT_MSGTYPE_EMAIL) {
									
									// Recipients and subject from the report take precedence
									if (!TextUtils.isEmpty(((PTS_ReportFormat_Message)m_pReport).getRecipients())) {
										sRecipients = ((PTS_ReportFormat_Message)m_pReport).getRecipients();
									}
									
									if (!TextUtils.isEmpty(((PTS_ReportFormat_Message)m_pReport).getSubject())) {
										sSubject = ((PTS_ReportFormat_Message)m_pReport).getSubject();
									}									
									
									String sBody = m_pReport.getReportOutput().toString();
									String	sTempAttachment = "";
									
									if (bAsAttachment == true) {		
										
										// If as attachment, then the body will be empty
										sTempAttachment = _getAttachmentPath(m_pReport.getAttachmentTempFolder(), sAttachmentFilename);
										BufferedWriter bwr = new BufferedWriter(new FileWriter(new File(sTempAttachment)));
																			
										bwr.write(m_pReport.getReportOutput().toString());
										bwr.flush();
										bwr.close();
										
										// Save the temp name to add to the attachment array
										m_pReport.addAttachmentToList(sTempAttachment); 
										
										sBody = "";									
									}															
									
									PTS_GenLib.sendEmail(cordova,
											sRecipients,
											sSubject,
											sBody,
											m_pReport.getAttachmentList(),
											this);
								} else {
									Log.d(STR_LOG_TAG, "Sending SMS");  
									SmsManager smsManager = SmsManager.getDefault();  
									String SENT = "SMS_SENT";
									PendingIntent sentPI = PendingIntent.getBroadcast(cordova.getActivity(), 0,new Intent(SENT), 0);
									
									smsManager.sendTextMessage(sRecipients, null, m_pReport.getReportOutput().toString(), sentPI, null);	
								}
						}

						bResult = true;
					}											

				} else { // no session index and no table name
					// The formatter receives the field list instead of a cursor; there is no row
					// check on this path, so it returns true unless an exception occurs.
					m_pReport.print(sFileNameWithPath, pFieldList);
					
					if (m_pReport.getDoEncode()) {
						sEncodingToUse		= m_pReport.getEncodingToUse();
					}	

					if (m_nDeviceType == INT_REPORT_SENDER_PRINT) {
						if (m_nPrinterConnType == INT_CONNTYPE_TCPIP) {

							PTS_SocketClient pSocket = new PTS_SocketClient();
							pSocket.setHostAddress(sIPAddress);
							pSocket.setHostPort(nPort);

							if (!sEncodingToUse.equals("")) {
								pSocket.setEncodingToUse(sEncodingToUse);
							}	

							pSocket.sendData(m_pReport.getReportOutput().toString());
							pSocket.disconnect();

						} else if (m_nPrinterConnType == INT_CONNTYPE_BT) {
							PTS_BTClient pBTPrinter = new PTS_BTClient();
							bTestResult = false;
							bTestResult = pBTPrinter.initialize(sBluetoothPairName);
							if (bTestResult) {
								bTestResult = pBTPrinter.connect(false);
							}
							if (bTestResult){

								if (!sEncodingToUse.equals("")) {
									pBTPrinter.setEncodingToUse(sEncodingToUse);
								}	

								pBTPrinter.sendData(m_pReport.getReportOutput().toString());										
							}
							pBTPrinter.disconnect();
						}

					} else if (m_nDeviceType == INT_REPORT_SENDER_MESSAGE){
						if (m_nMessageType == INT_MSGTYPE_EMAIL) {
							
							// Recipients and subject from the report take precedence
							if (!TextUtils.isEmpty(((PTS_ReportFormat_Message)m_pReport).getRecipients())) {
								sRecipients = ((PTS_ReportFormat_Message)m_pReport).getRecipients();
							}
							
							if (!TextUtils.isEmpty(((PTS_ReportFormat_Message)m_pReport).getSubject())) {
								sSubject = ((PTS_ReportFormat_Message)m_pReport).getSubject();
							}								
							
							String sBody = m_pReport.getReportOutput().toString();
							String	sTempAttachment = "";
							
							if (bAsAttachment == true) {			
								
								// If as attachment, then the body will be empty
								sTempAttachment = _getAttachmentPath(m_pReport.getAttachmentTempFolder(), sAttachmentFilename);
								BufferedWriter bwr = new BufferedWriter(new FileWriter(new File(sTempAttachment)));
																	
								bwr.write(m_pReport.getReportOutput().toString());
								bwr.flush();
								bwr.close();
								
								// Save the temp name to add to the attachment array
								m_pReport.addAttachmentToList(sTempAttachment); 
								
								sBody = "";									
							}								
							
							PTS_GenLib.sendEmail(cordova,
									sRecipients,
									sSubject,
									sBody,
									m_pReport.getAttachmentList(),
									this);							
						} else {
							Log.d(STR_LOG_TAG, "Sending SMS");  
							SmsManager smsManager = SmsManager.getDefault();  
							String SENT = "SMS_SENT";
							// This branch builds the PendingIntent from the application context;
							// the other two SMS branches use the activity.
							PendingIntent sentPI = PendingIntent.getBroadcast(cordova.getActivity().getApplicationContext(), 0,new Intent(SENT), 0);
							
							smsManager.sendTextMessage(sRecipients, null, m_pReport.getReportOutput().toString(), sentPI, null);	
						}
					}					

					Log.d(STR_LOG_TAG, "Generated Report: " + m_pReport.getReportOutput().toString());

					bResult = true;

				}
			} 	// get DB

		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "TPReporterPlugin._doSendReport Exception: " + e.getMessage());
			bResult = false;
		} finally {
			// Closes the cursor on both success and failure; it stays null on the field-list path.
			if (pResultSet != null) {
				pResultSet.close();
			}

		}

		return bResult;
	}

	// Builds the attachment path and ensures it stays within the attachment folder
	private static String _getAttachmentPath(String sFolder, String sFileName) throws IOException {
		String sFolderPath = (sFolder == null) ? "" : sFolder;
		String sPath = sFolderPath + sFileName;
		File pBase = (sFolderPath.length() == 0 || sFolderPath.endsWith(File.separator) || sFolderPath.endsWith("/"))
				? new File(sFolderPath).getAbsoluteFile()
				: new File(sFolderPath).getAbsoluteFile().getParentFile();
		String sBase = pBase.getCanonicalPath();
		String sTarget = new File(sPath).getCanonicalPath();
		if (!sTarget.startsWith(sBase.endsWith(File.separator) ? sBase : sBase + File.separator)) {
			throw new IOException("Invalid attachment file name: " + sFileName);
		}
		return sPath;
	}

	/**
	 * Report events reach this listener, but no action is taken on them.
	 */
	@Override
	public void HandleReportEvent(PTS_ReportFormat.ePTS_ReportEvent eEventType) {
		
	}
	
	/**
	 * Deletes every existing file in the current formatter's attachment list; failures are only
	 * logged so that init continues.
	 */
	private void _cleanup() {
		
		if (m_pReport != null) {
			try {
				// Remove any possible attachment created
				Vector<String> aAttachmentList = m_pReport.getAttachmentList();
				
				if (aAttachmentList != null) {
				
					int nFileCount = aAttachmentList.size();
					for (int i = 0; i < nFileCount; i++) {
						String sAttachedFile = aAttachmentList.get(i);
						File f = new File(sAttachedFile);
						if (f.exists()) {
							f.delete();
						}
					}
				}
			} catch (Exception e) {
				Log.d(STR_LOG_TAG, "TPReporter_Plugin._cleanup: Exception: " + e.getMessage());
			}
		}
	}
	
}
