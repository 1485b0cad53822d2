/*
 * Runs the device side of a sync with a server over one TCP socket. It logs in, sends a sync
 * request, then answers each data request from the server until the sync is complete. Depending on
 * direction, it either sends rows from the local session and drop-down tables or stores the rows
 * the server sends. The public live operations (select, post, count, update, delete) reuse the
 * same login and send/receive helpers for a single request against one session table, and can keep
 * the connection open between calls. Every outgoing message passes through _sendMsg, which sends a
 * header first, and every incoming message passes through _getNextAnyMsgFromSocket, which reads a
 * header and uses it to build the object for the body that follows. The socket, connection status,
 * next expected message, filter lists and live-sync flag are instance state shared by all of these
 * calls, and nothing here locks them.
 */
package com.midanor.tpconnect;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.renvovia.pts.data.PTS_DBField;
import com.renvovia.pts.data.PTS_DBFilterField;
import com.renvovia.pts.tracerplus.data.PTS_TPDB;
import com.renvovia.pts.tracerplus.data.PTS_TPDBField;
import com.midanor.io.PTS_SocketClient;
import com.midanor.io.PTS_TCPHost;
import com.midanor.lib.general.PTS_Dialog;
import com.midanor.tpconnect.messages.TPCMsg_Base;
import com.midanor.tpconnect.messages.TPCMsg_DataRecords;
import com.midanor.tpconnect.messages.TPCMsg_DataRequest;
import com.midanor.tpconnect.messages.TPCMsg_DataResponse;
import com.midanor.tpconnect.messages.TPCMsg_DeleteData;
import com.midanor.tpconnect.messages.TPCMsg_Error;
import com.midanor.tpconnect.messages.TPCMsg_Header;
import com.midanor.tpconnect.messages.TPCMsg_HeartBeat;
import com.midanor.tpconnect.messages.TPCMsg_LiveDeleteRecord;
import com.midanor.tpconnect.messages.TPCMsg_LivePostRecord;
import com.midanor.tpconnect.messages.TPCMsg_LiveRecordCount;
import com.midanor.tpconnect.messages.TPCMsg_LiveSelectRecord;
import com.midanor.tpconnect.messages.TPCMsg_LoginRequest;
import com.midanor.tpconnect.messages.TPCMsg_LoginResponse;
import com.midanor.tpconnect.messages.TPCMsg_Logout;
import com.midanor.tpconnect.messages.TPCMsg_OK;
import com.midanor.tpconnect.messages.TPCMsg_SyncComplete;
import com.midanor.tpconnect.messages.TPCMsg_SyncRequest;
import com.midanor.tpconnect.messages.TPCMsg_SyncResponse;
import com.midanor.tracerplus.licensing.TPDeviceMgr;
import com.midanor.tracerplus.oem.TP_OEM;

import java.util.Vector;

import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;

public class TPC_SyncClient {
	/**
	 * eConnected means a socket was opened; eLoggedIn is set only after an authorized login
	 * response; eUnAuthorized is set after a login response that refused the device. Only
	 * eLoggedIn marks the sync host as currently connected.
	 */
	public static enum eConnectionStatus {eNotConnected, eConnected, eLoggedIn, eUnAuthorized}

	private static String STR_LOG_TAG = "TPC_SyncClient";
	/**
	 * Row cap used by _sendDataRecords while the login response has put the client in trial mode;
	 * it limits both the total reported to the server and the rows per message.
	 */
	private static int INT_DEMO_MAX_RECORDS = 5;

	private TPDeviceMgr m_pDeviceMgr = null;
	private PTS_TCPHost m_pSyncHost = null;
	private String m_sHostAddress = null;
	private int m_nHostPort = 0;
	private Boolean m_bConn_KeepAlive = false;
	private PTS_SocketClient m_pSocket = null;
	private int m_nRecvTimeout_Secs = 0;	
	/**
	 * Object the next bytes read from the socket are parsed into. Null means the next message on
	 * the wire is a header, and getNextExpectedMsg then returns the shared header object.
	 */
	private TPCMsg_Base m_pNextExpectedMsg = null;
	/**
	 * One header object, created on first use and reused to parse every incoming header.
	 */
	private TPCMsg_Header m_pStaticHeaderMsg = null;
	/**
	 * Stays -1 until a caller sets it; doSync sends it as the profile in the sync request.
	 */
	private int m_nSyncProfileID = -1;
	private int m_nSyncProcessID = -1;
	private eConnectionStatus m_eConnectionStatus = eConnectionStatus.eNotConnected;
	/**
	 * Read before every socket read. While true, reads return null, which ends the current
	 * exchange as failed. Each public operation resets it to false when it starts.
	 */
	private Boolean m_bCancelSync = false;
	/**
	 * Human-readable outcome of the last operation. Each public operation clears it first, and
	 * failure paths fill it in. After an unauthorized login it briefly holds the server's comment.
	 */
	private String m_sSyncResultString = null;
	/**
	 * Taken from the login response and used only to cap outgoing rows in _sendDataRecords.
	 */
	private Boolean m_bTrialMode = false;
	private String m_sEncryptionKey = null;
	/**
	 * Number of sync processes the server announced in its sync response; used only for the "x of
	 * y" progress title.
	 */
	private int m_nPendingSyncProcessCount = 0;
	private PTS_TPDB m_pTPDatabase = null;
	private TPC_SyncSessionMgr m_pSessionMgr = null;
	/**
	 * Tells how multiple sync filters are combined, with AND as the default. The setSyncFilters
	 * overloads overwrite it only when they add at least one filter.
	 */
	private PTS_DBFilterField.eFilterType m_eFilterType = PTS_DBFilterField.eFilterType.eftAnd;
	/**
	 * Filters sent to the server. Their field indexes are 1-based, while the device's are 0-based.
	 */
	private Vector<TPC_SyncFilter> m_aSyncFilterList = null;
	/**
	 * Filters applied to local database queries. During live sync they are added to the server's
	 * own filters in _sendDataRecords, and updateLiveData uses them when selecting rows to post.
	 */
	private Vector<PTS_DBFilterField> m_aDBFilterList = null;
	private CordovaInterface m_pContext = null;
	/**
	 * True only while a public live operation runs; each one resets it in a finally block. It
	 * decides live table naming in the database calls and whether the record-count dialog text is
	 * shown.
	 */
	private Boolean m_bIsTPCLiveSync = false;
	private String m_sTPCLiveGridID = "";
	/**
	 * Set for the whole of each public live operation. While it is set, _isConnectionActive
	 * reports the connection as active without probing it.
	 */
	private Boolean m_bIsBusy = false;
	private PTS_Dialog m_pDialog = null;
	private Vector<TPC_SyncOverrideField> m_aSyncOverrideFields = null;
	private Vector<PTS_DBField> m_aLiveSyncFields = null;
	/**
	 * When true, _receiveDataRecords stores the server's total record count for the session as the
	 * last live record count.
	 */
	private Boolean m_bRecordCountUpdateEnabled = false;
	
	public void setIsBusy(Boolean bValue){
		m_bIsBusy = bValue ;
	}
	public Boolean getIsBusy(){ return m_bIsBusy; }

	public void setDialog(PTS_Dialog pDialog){
		m_pDialog = pDialog;
	}
	
	/**
	 * Dialog updates are best effort: a missing dialog is skipped and any exception is only
	 * logged, so progress reporting never aborts a sync.
	 */
	public void setDialogMsg(String sMessage) {
		try {
			if(m_pDialog != null){
				m_pDialog.setMessage(sMessage);
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "setDialogMsg: Exception: " + e.getMessage());
		}		
	}
	public void setDialogTitle(String sTitle) {
		try {
			if(m_pDialog != null){
				m_pDialog.setTitle(sTitle);
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "setDialogTitle: Exception: " + e.getMessage());
		}				
	}
	
	public void setIsTPCLiveSync(Boolean bValue){ m_bIsTPCLiveSync = bValue; }
	public Boolean getIsTPCLiveSync(){ return m_bIsTPCLiveSync; }
	
	public void setTPCLiveGridID(String sValue){ m_sTPCLiveGridID = sValue; }
	public String getTPCLiveGridID(){ return m_sTPCLiveGridID; }
	
	public void setHostAddress(String sValue){ m_sHostAddress = sValue; }
	public String getHostAddress(){ return m_sHostAddress; }
	
	public void setHostPort(int nValue){ m_nHostPort = nValue; }
	public int getHostPort(){ return m_nHostPort; }
	
	public void setTCPSyncHost(PTS_TCPHost pValue){ m_pSyncHost = pValue; }
	public PTS_TCPHost getTCPSyncHost(){ return m_pSyncHost; }
	
	public void setTPDeviceMgr(TPDeviceMgr pValue){ m_pDeviceMgr = pValue; }
	/**
	 * Created on first use from the context, so setContext must be called before the first login.
	 */
	public TPDeviceMgr getTPDeviceMgr(){ 
		if (m_pDeviceMgr == null){
			m_pDeviceMgr = new TPDeviceMgr(getContext());
		}
		return m_pDeviceMgr; 
	}
	
	public Boolean getKeepAlive(){ return m_bConn_KeepAlive; }
	public void setKeepAlive(Boolean bValue){ m_bConn_KeepAlive = bValue; }
	
	public TPC_SyncSessionMgr getSessionMgr(){ return m_pSessionMgr; }
	public void setSessionMgr(TPC_SyncSessionMgr pSessionMgr){ m_pSessionMgr = pSessionMgr; }
	public void setFilterType(PTS_DBFilterField.eFilterType type){
		m_eFilterType = type;		
	}
	
	public void setSyncFilters(Vector<TPC_SyncFilter> aFilters){ 
		m_aSyncFilterList = aFilters; 
	}
	
	/**
	 * Creates the list on demand so the setSyncFilters overloads can clear and fill it without
	 * null checks. getSyncFilters, by contrast, returns null until something creates or sets the
	 * list.
	 */
	private Vector<TPC_SyncFilter> _getSyncFilterList(){
		if(m_aSyncFilterList == null){
			m_aSyncFilterList = new Vector<TPC_SyncFilter>();
		}
		return m_aSyncFilterList;
	}

	/**
	 * Replaces the sync filter list with one filter per JSON object. Missing keys fall back to
	 * f_idx -1, an empty value and operator "=". A null array leaves the list empty. If an element
	 * throws partway through, the filters added so far are kept and the exception is only logged.
	 */
	public void setSyncFilters(int nProfileID, int nProcessId, JSONArray jaWhereClause, PTS_DBFilterField.eFilterType filterType) {
		try {
			_getSyncFilterList().clear();
			if(jaWhereClause == null){
				Log.d(STR_LOG_TAG, "jaWhereClause is NULL");
			}else{
				int nCount = jaWhereClause.length();
				for (int i = 0; i < nCount; i++){
					JSONObject joFilter = jaWhereClause.getJSONObject(i);
					if(joFilter != null){						
						TPC_SyncFilter pFilter = new TPC_SyncFilter();
						// -1 marks a filter built on the device rather than one loaded from the
						// server.
						pFilter.setFilterId(-1);
						pFilter.setProfileId(nProfileID);
						pFilter.setProcessId(nProcessId);
						int nFieldIndex = -1;
						if(joFilter.has("f_idx")){
							nFieldIndex = joFilter.getInt("f_idx");
						}
						// For example, f_idx 2 becomes field index 3, and a missing f_idx (-1)
						// becomes 0.
						pFilter.setFieldIndex(nFieldIndex + 1); //server is 1 based. devices are 0 based
						String sValue = "";
						if(joFilter.has("value")){
							sValue = joFilter.getString("value");
						}
						pFilter.setValue(sValue);
						String sOperator = "=";
						if(joFilter.has("operator")){
							sOperator = joFilter.getString("operator");
						}
						pFilter.setOperator(sOperator);
						addSyncFilterToList(pFilter);
						// Called inside the loop, so the filter type changes only when at least
						// one filter was added; null or empty input keeps the previous type.
						setSyncFilterType(filterType);
					}
				}
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "Exception: setSyncFilters(nProfileID,nProcessId,jaWhereClause: " + e.getMessage());
		}
	}
	
	/**
	 * Same as the JSON overload, but converts local database filters. It shifts each field index
	 * to 1-based and turns the operator enum into its SQL text form.
	 */
	public void setSyncFilters(int nProfileID, int nProcessId, Vector<PTS_DBFilterField> vWhereFilters, PTS_DBFilterField.eFilterType filterType) {
		try {
			_getSyncFilterList().clear();			
			if(vWhereFilters == null){
				Log.d(STR_LOG_TAG, "vWhereFilters is NULL");
			}else{
				int nCount = vWhereFilters.size();
				for (int i = 0; i < nCount; i++){
					PTS_DBFilterField pDBFilter = vWhereFilters.get(i);
					if(pDBFilter != null){						
						TPC_SyncFilter pSyncFilter = new TPC_SyncFilter();
						pSyncFilter.setFilterId(-1);
						pSyncFilter.setProfileId(nProfileID);
						pSyncFilter.setProcessId(nProcessId);
						pSyncFilter.setFieldIndex(pDBFilter.getFieldIndex() + 1); //server is 1 based. devices are 0 based
						pSyncFilter.setValue(pDBFilter.getValue());
						pSyncFilter.setOperator(PTS_DBFilterField.eFilterOperator.toSQLString(pDBFilter.getFilterOperator()));
						addSyncFilterToList(pSyncFilter);
						setSyncFilterType(filterType);
					}
				}
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "Exception: setSyncFilters(nProfileID,nProcessId,Vector: " + e.getMessage());
		}
	}

	public void addSyncFilterToList(TPC_SyncFilter pSyncFilterToAdd){
		try {
			_getSyncFilterList().add(pSyncFilterToAdd);
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "addSyncFilterToList: Exception: " + e.getMessage());
		}
	}
	
	public void setSyncFilterType(PTS_DBFilterField.eFilterType eType){
		try {
			m_eFilterType = eType;
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "setSyncFilterType: Exception: " + e.getMessage());
		}
	}
		
	/**
	 * Returns the raw field, which is null if no filter was ever set or added.
	 */
	public Vector<TPC_SyncFilter> getSyncFilters(){ 
		return m_aSyncFilterList; 
	}
	
	public void setDBFilters(Vector<PTS_DBFilterField> aDBFilters){ 
		m_aDBFilterList = aDBFilters; 
	}
	
	public Vector<PTS_DBFilterField> getDBFilters(){ 
		return m_aDBFilterList; 
	}
	
	/**
	 * Empties the list object itself, so a vector passed in through setDBFilters is emptied for
	 * its other holders too.
	 */
	public void clearAllDBFilters(){
		if(m_aDBFilterList != null){
			m_aDBFilterList.clear();
		}
	}
	
	public void clearAllSyncFilters(){
		if(m_aSyncFilterList != null){
			m_aSyncFilterList.clear();
		}		
	}
	
	public Vector<TPC_SyncOverrideField> getSyncOverrideFields(){
		if(m_aSyncOverrideFields == null){
			m_aSyncOverrideFields = new Vector<TPC_SyncOverrideField>();
		}
		return m_aSyncOverrideFields;
	}
	
	/**
	 * Appends to the existing list instead of replacing it; doSync clears the list after each sync
	 * request. Each key is read in its own try, so a missing key keeps its default: index -1,
	 * empty name, blob 0. Only blob 1 changes the field type, to signature; otherwise the type is
	 * whatever TPC_SyncOverrideField starts with.
	 */
	public void setSyncOverrideFields(int nProfileID, int nProcessID, JSONArray jsonFieldData){
		try {
			int nFieldCount = 0;
			if(jsonFieldData != null){
				nFieldCount = jsonFieldData.length();
			}
			for (int i = 0; i < nFieldCount; i++){
				JSONObject pTmp = jsonFieldData.getJSONObject(i);
				if(pTmp != null){
					TPC_SyncOverrideField pNewOField = new TPC_SyncOverrideField();
					pNewOField.setProfileId(nProfileID);
					pNewOField.setProcessId(nProcessID);
					int nFieldIndex = -1;
					String sFieldName = "";
					int nBlob = 0;
					
					try{nFieldIndex = pTmp.getInt("f_idx");}catch (Exception e) {};
					try{sFieldName = pTmp.getString("name");}catch (Exception e) {};
					try{pTmp.getInt("dtype");}catch (Exception e) {};
					try{nBlob = pTmp.getInt("blob");}catch (Exception e) {};
					
					pNewOField.setFieldIndex(nFieldIndex);
					pNewOField.setFieldName(sFieldName);
					if(nBlob == 1){
						pNewOField.setFieldType(PTS_TPDBField.eTPDBFieldType.ftSignature);
					}
					
					getSyncOverrideFields().add(pNewOField);
				}
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "setSyncOverrideFields: Exception: " + e.getMessage());
		}
	}

	public Vector<PTS_DBField> getLiveFields(){
		if(m_aLiveSyncFields == null){
			m_aLiveSyncFields = new Vector<PTS_DBField>();
		}
		return m_aLiveSyncFields;
	}

	/**
	 * Clears any existing live fields, then appends one field per JSON object, read from the keys
	 * field_index, name and value. A missing key keeps -1 or an empty string. A null array leaves
	 * the list empty.
	 */
	public void setLiveSyncFields(JSONArray jsonFieldData){
		try {
			if(m_aLiveSyncFields != null){
				m_aLiveSyncFields.clear();
			}
			int nFieldCount = 0;
			if(jsonFieldData != null){
				nFieldCount = jsonFieldData.length();
			}
			for (int i = 0; i < nFieldCount; i++){
				JSONObject pTmp = jsonFieldData.getJSONObject(i);
				if(pTmp != null){
					PTS_DBField pNewLiveField = new PTS_DBField();
					int nFieldIndex = -1;
					String sFieldName = "";
					String sFieldValue = "";
					
					try{nFieldIndex = pTmp.getInt("field_index");}catch (Exception e) {};
					try{sFieldName = pTmp.getString("name");}catch (Exception e) {};
					try{sFieldValue = pTmp.getString("value");}catch (Exception e) {};

					pNewLiveField.setFieldIndex(nFieldIndex);
					pNewLiveField.setName(sFieldName);
					pNewLiveField.setValue(sFieldValue);
					
					getLiveFields().add(pNewLiveField);
				}
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "setLiveSyncFields: Exception: " + e.getMessage());
		}
	}
	
	/**
	 * Replaces the list reference with vFieldData. The old list is cleared first, which also
	 * empties it for any other holder. postLiveData and updateLiveData read this field directly
	 * rather than through getLiveFields.
	 */
	public void setLiveSyncFields(Vector<PTS_DBField> vFieldData){
		try {
			if(m_aLiveSyncFields != null){
				m_aLiveSyncFields.clear();
			}
			m_aLiveSyncFields = vFieldData;
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "setLiveSyncFields: Exception: " + e.getMessage());
		}
	}
	
	public void setRecordCountUpdateEnabled(Boolean bValue){ m_bRecordCountUpdateEnabled = bValue; }
	public Boolean getRecordCountUpdateEnabled(){ return m_bRecordCountUpdateEnabled; }
	
	public void setRecvTimeOut_Secs(int nValue){ m_nRecvTimeout_Secs = nValue; }
	public int getRecvTimeOut_Secs(){ return m_nRecvTimeout_Secs; }

	/**
	 * Every status change passes through here, so the sync host's connected flag stays in step: it
	 * is true only while the status is eLoggedIn.
	 */
	private void _setConnectionStatus(eConnectionStatus eValue){ 
		m_eConnectionStatus = eValue; 
		if(m_pSyncHost != null){
			m_pSyncHost.setCurrentlyConnected(m_eConnectionStatus == eConnectionStatus.eLoggedIn);
		}
	}	
	
	public eConnectionStatus getConnectionStatus() { return _getConnectionStatus(); }
	public Boolean isConnectionActive(){ return _isConnectionActive(); }

	/**
	 * Returns false at once for eNotConnected or eUnAuthorized. While busy it trusts the running
	 * operation and sends nothing. Otherwise it probes with two heartbeats; if either send fails,
	 * it fully shuts down the connection and returns false.
	 */
	private Boolean _isConnectionActive() {
		Boolean bResult = false;
		try {
			if(getConnectionStatus() == eConnectionStatus.eConnected ||
				getConnectionStatus() == eConnectionStatus.eLoggedIn){
				bResult = getIsBusy();
				if(bResult == false){
					//check the connection.
					TPCMsg_HeartBeat pTmp = new TPCMsg_HeartBeat();
					bResult = pTmp.createMsg();
					if(bResult == true){
						bResult = _sendMsg(pTmp);
					}
					//sent a second time; a broken connection shows up as a failed send.
					if(bResult == true){
						bResult = _sendMsg(pTmp);
					}
					if(bResult == false){
						fullyShutDownConnection();
					}
				}
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "_isConnectionActive: Exception: " + e.getMessage());
			bResult = false;
		}
		return bResult;
	}

	private eConnectionStatus _getConnectionStatus() { return m_eConnectionStatus; }
	
	public void setSyncProfileID(int nValue){ m_nSyncProfileID = nValue; }
	public int getSyncProfileID(){
		return m_nSyncProfileID;
	}
	
	public void setSyncProcessID(int nValue) { m_nSyncProcessID = nValue; }
	public int getSyncProcessID() { return m_nSyncProcessID; }	

	public void setPendingSyncProcessCount(int nValue) { m_nPendingSyncProcessCount = nValue; }
	public int getPendingSyncProcessCount() { return m_nPendingSyncProcessCount; }	

	public void setCancelSync(Boolean bValue){ m_bCancelSync = bValue; }
	public Boolean getCancelSync(){ return m_bCancelSync; }
	
	public void setSyncResultString(String sValue){ m_sSyncResultString = sValue; }
	public String getSyncResultString(){ return m_sSyncResultString; }

	public void setTrialMode(Boolean bValue){ m_bTrialMode = bValue;}
	public Boolean getTrialMode(){ return m_bTrialMode;}
	
	public void setEncryptionKey(String sValue){ m_sEncryptionKey = sValue; }
	public String getEncryptionKey(){ return m_sEncryptionKey; }
	
	/**
	 * Opens a new socket when there is none or the status is eNotConnected, and returns null if
	 * that fails. Every send and read goes through here, so a shut-down connection is reopened on
	 * the next use, but without logging in again.
	 */
	public PTS_SocketClient getClientSocket(){
		try {
			if(m_pSocket == null ||
				_getConnectionStatus() == eConnectionStatus.eNotConnected){
				Boolean bResult = _initAndOpenSocket();
				if(bResult == false){
					m_pSocket = null;
				}
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "getClientSocket: Exception: " + e.getMessage());
			m_pSocket = null;
		}		
		return m_pSocket;
	}

	public TPCMsg_Header getStaticHeaderMsg(){
		if(m_pStaticHeaderMsg == null){
			m_pStaticHeaderMsg = new TPCMsg_Header();
		}
		return m_pStaticHeaderMsg;
	}
	
	public void setNextExpectedMsg(TPCMsg_Base pValue){ m_pNextExpectedMsg = pValue;}
	/**
	 * A null slot means the next wire message is a header, so the shared header object is returned
	 * in its place.
	 */
	public TPCMsg_Base getNextExpectedMsg(){
		try {
			if(m_pNextExpectedMsg == null){
				m_pNextExpectedMsg = getStaticHeaderMsg();
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "getNextExpectedMsg: Exception: " + e.getMessage());
		}
		return m_pNextExpectedMsg;
	}

	public void setContext(CordovaInterface pValue){ m_pContext = pValue;}
	public CordovaInterface getContext(){ return m_pContext;}

	public void setTPDatabase(PTS_TPDB pValue){ m_pTPDatabase = pValue; }
	public PTS_TPDB getTPDatabase(){ 
		if (m_pTPDatabase == null){
			m_pTPDatabase = new PTS_TPDB(getContext());
		}
		return m_pTPDatabase; 
	}	
	
	public TPC_SyncClient(){}

	/**
	 * Runs a full sync: login, sync request, serving the server's data requests, then logout. The
	 * do/while(false) lets each failure break straight to the dialog dismissal, which runs on
	 * every path. Returns true only when the server reported the sync as successful.
	 */
	public Boolean doSync(){
		Boolean bResult = false;
		
		setDialogTitle("Sync started.");
		do{
			try {
				
				setSyncResultString("");
				setCancelSync(false);
				int nCurrentProfileID = getSyncProfileID();
	
				setDialogTitle("Logging in...");
				bResult = _doLogin();
				if (bResult == false){
					// Login failures are told apart by status. eNotConnected means no socket could
					// be used. eUnAuthorized shows the server's comment or a default text and then
					// logs out. With eConnected (request sent but no usable reply), no message is
					// set.
					if(this.m_eConnectionStatus == eConnectionStatus.eNotConnected){
						setSyncResultString("Login failed.");
						setDialogTitle("Login failed.");						
					}
					else if(this.m_eConnectionStatus == eConnectionStatus.eUnAuthorized){
						setDialogTitle("Not authorized.");
						if(getSyncResultString() != null && getSyncResultString().length() > 0){
							setDialogMsg(getSyncResultString());
						}else{
							setDialogMsg("This device is not authorized for this server.");
						}
						setSyncResultString("Not authorized.");
						_doLogout();
					}
					break;
				}
				
				// Offset and limit of -1 add no row limit to the request.
				bResult = _sendSyncRequest(nCurrentProfileID, getSyncProcessID(), -1, -1, getSyncFilters(), m_eFilterType, getSyncOverrideFields());
				// Cleared after every sync request, because setSyncOverrideFields appends and the
				// next sync would otherwise resend these fields.
				getSyncOverrideFields().clear();
				if (bResult == false){
					setSyncResultString("Sync Request failed.");
					setDialogTitle("Sync Request failed.");
					break;
				}
				
				bResult = _processDataRequests();
				if (bResult == false){
					setSyncResultString("Sync Interrupted.");
					setDialogTitle("Sync Interrupted.");
				}else{
					setDialogTitle("Logging out...");
				}
	
				// Reached whether or not the data stage succeeded, so the server always gets a
				// logout once the sync request was accepted.
				_doLogout();
			} catch (Exception e) {
				Log.d(STR_LOG_TAG, "doSync: Exception: " + e.getMessage());
				bResult = false;
			}
		}while(false);
		
		if(m_pDialog != null){
			m_pDialog.dismiss_delayed();
		}
		return bResult;
	}

	/**
	 * Creates a fresh socket on each call and connects it. On success the status becomes
	 * eConnected. On failure it returns false with the status unchanged, and getClientSocket then
	 * drops the socket reference.
	 */
	private Boolean _initAndOpenSocket() {
		Boolean bResult = false;
		try {
			m_pSocket = new PTS_SocketClient();
			if (m_pSocket != null) {
				m_pSocket.setHostAddress(getHostAddress());
				m_pSocket.setHostPort(getHostPort());
				bResult = m_pSocket.connect(true);
				if(bResult == false){
					return false;
				}
				else if (bResult == true) {
					_setConnectionStatus(eConnectionStatus.eConnected);
				}
				else{
					_setConnectionStatus(eConnectionStatus.eNotConnected);
				}
				bResult = true;
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "_initAndOpenSocket: Exception: " + e.getMessage());
			bResult = false;
		}
		return bResult;
	}
	
	public void fullyShutDownConnection(){ _fullyShutDownConnection(); }
	
	/**
	 * The status is reset before disconnecting, and the catch resets both status and socket again,
	 * so the client ends up not connected even if disconnect throws.
	 */
	private void _fullyShutDownConnection(){
		try {
			_setConnectionStatus(eConnectionStatus.eNotConnected);
			if(m_pSocket != null){
				m_pSocket.disconnect();
				m_pSocket = null;
			}
		} catch (Exception e) {
			_setConnectionStatus(eConnectionStatus.eNotConnected);
			m_pSocket = null;
		}
	}

	public Boolean doLoginForTPCLiveStatus(){
		return _doLogin();
	}
	
	private String _getCreatorID(){
		// The creator ID comes from TP_OEM for the current context and is sent with every login
		// request.
		String sID = TP_OEM.getCreatorID(m_pContext);
		return sID;
	}
	
	/**
	 * Fills a login request from the device manager plus the keep-alive, live and creator
	 * settings, sends it, and waits for the next non-heartbeat message. Only a LoginResponse is
	 * acted on; any other reply leaves the status unchanged. The method returns true only if the
	 * status ended as eLoggedIn.
	 */
	private Boolean _doLogin(){
		Boolean bResult = false;
		try {
			TPCMsg_LoginRequest pMsg_Login = new TPCMsg_LoginRequest();
			
			pMsg_Login.setDeviceManuf(getTPDeviceMgr().getDeviceManuf());
			pMsg_Login.setDeviceModel(getTPDeviceMgr().getDeviceModel());
			pMsg_Login.setDeviceOSType(getTPDeviceMgr().getDeviceOSType());
			pMsg_Login.setDeviceOSVersion(getTPDeviceMgr().getDeviceOSVersion());
			pMsg_Login.setDeviceID(getTPDeviceMgr().getDeviceID());
			pMsg_Login.setDeviceScreenHeight(getTPDeviceMgr().getDeviceScreenH());
			pMsg_Login.setDeviceScreenWidth(getTPDeviceMgr().getDeviceScreenW());
			pMsg_Login.setDeviceRegistrationCode(getTPDeviceMgr().getRegistrationCode());
			pMsg_Login.setDeviceTPVersion(getTPDeviceMgr().getTPVersion());
			pMsg_Login.setKeepAliveRequest(getKeepAlive());
			pMsg_Login.setIsTPCLive(getIsTPCLiveSync());
			pMsg_Login.setCreatorID(_getCreatorID());

			pMsg_Login.createMsg();
			bResult = _sendMsg(pMsg_Login);
			if (bResult == true) {
				
				TPCMsg_Base pLastMsg = _getNextRealMsgFromSocket();
				if(pLastMsg != null && pLastMsg.getMsgID() == TPCMsg_Base.eTPC_MsgID.eLoginResponse){
					TPCMsg_LoginResponse pLoginResp = (TPCMsg_LoginResponse)pLastMsg;
					if(pLoginResp != null){
						if (pLoginResp.getAuthorized() == true) {
							_setConnectionStatus(eConnectionStatus.eLoggedIn);
							setTrialMode(pLoginResp.getTrialMode());
							
							// Only a positive server value replaces the stored receive timeout; 0
							// or a negative value keeps the previous one.
							int nMaxWaitSeconds = pLoginResp.getCommReadTimeout();
							if(nMaxWaitSeconds > 0){
								setRecvTimeOut_Secs(nMaxWaitSeconds);
							}

							// A non-empty key from the server turns on the socket's encryption
							// flag and is kept here. A null or empty key clears the stored key and
							// turns encryption off. Either way this happens only after the login
							// reply has been read.
							if(pLoginResp.getEncryptionKey() != null && pLoginResp.getEncryptionKey().length() > 0){
								this.getClientSocket().setEncryptionEnabled(true);
								this.setEncryptionKey(pLoginResp.getEncryptionKey());
							}else{
								this.setEncryptionKey(null);
								this.getClientSocket().setEncryptionEnabled(false);
							}
						}
						else{
							_setConnectionStatus(eConnectionStatus.eUnAuthorized);
							setSyncResultString(pLoginResp.getComment()); 
						}
					}
				}
			}
			// A send that succeeded still fails here unless the reply actually moved the status to
			// eLoggedIn, for example after a denied login or an unexpected reply.
			if (bResult == true) {
				bResult = (_getConnectionStatus() == eConnectionStatus.eLoggedIn);
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "_doLogin: Exception: " + e.getMessage());
			bResult = false;
		}
		return bResult;
	}

	/**
	 * Sends a logout without waiting for a reply, ignores whether that send worked, then
	 * disconnects and drops the socket. The connection status is left as it was; only the socket
	 * reference is cleared.
	 */
	private Boolean _doLogout(){
		Boolean bResult = false;
		try {
			TPCMsg_Logout pMsg_Logout = new TPCMsg_Logout();
			
			pMsg_Logout.createMsg();
			_sendMsg(pMsg_Logout);
			
			if(getClientSocket() != null){
				getClientSocket().disconnect();
			}
			m_pSocket = null;
			
			bResult = true;
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "_doLogout: Exception: " + e.getMessage());
			bResult = false;
		}
		return bResult;
	}
	
	/**
	 * Posts the rows in the given cursor to the server as one LivePostRecord message and succeeds
	 * only on an OK reply. It logs in first if needed. The session manager must be set and must
	 * hold a session at nSessionIndex, because that session's append-if-not-found setting is read
	 * without a null check.
	 */
	private Boolean _doLiveRecordPost(Cursor pDBResultSet, int nProfileID, int nProcessID, int nSessionIndex, Vector<TPC_SyncFilter> aFilters, PTS_DBFilterField.eFilterType filterType, Vector<TPC_SyncOverrideField> aOverrideFields){
		Boolean bResult = false;
		try {
			Boolean bLoggedIn = (_getConnectionStatus() == TPC_SyncClient.eConnectionStatus.eLoggedIn);
			if(bLoggedIn == false){
				bLoggedIn = _doLogin();
			}
			if(bLoggedIn == true){
				
				//for the post we are adding recID TO the select fields list.
				int nFieldsCount = this.getSyncOverrideFields().size();
				String aFieldsForSelect[] = new String[nFieldsCount + 1];
				aFieldsForSelect[0] = PTS_TPDB.STR_FIELDNAME_RECID;
				
				for(int i = 0; i < nFieldsCount; i++){
					TPC_SyncOverrideField pTmp = this.getSyncOverrideFields().get(i);
					if(pTmp != null){
						aFieldsForSelect[i + 1] = pTmp.getFieldName();
					}
				}
				
				TPCMsg_LivePostRecord pMsg_LivePost = new TPCMsg_LivePostRecord();
				pMsg_LivePost.setProfileID(nProfileID);
				pMsg_LivePost.setProcessID(nProcessID);
				pMsg_LivePost.setSyncFilters(aFilters);
				pMsg_LivePost.setFilterType(filterType);
				pMsg_LivePost.setSyncOverrideFields(aOverrideFields);
				pMsg_LivePost.setDBResultSet(pDBResultSet);
				pMsg_LivePost.setSyncFields(m_aLiveSyncFields);
				pMsg_LivePost.setTPDatabase(m_pTPDatabase);
				TPC_SyncSession pSession = this.getSessionMgr().getSessionByIndex(nSessionIndex);
				pMsg_LivePost.setSyncSession(pSession);
				pMsg_LivePost.setAppendIfNotFound(pSession.getAppendIfNotFoundOnSubmit());
				// Rewinds the cursor so whatever the message reads from it while being built
				// starts at the first row.
				if(pDBResultSet != null){
					pDBResultSet.moveToFirst();
				}
				pMsg_LivePost.createMsg();
				bResult = _sendMsg(pMsg_LivePost);
				if(bResult == true){
					TPCMsg_Base pMsg_Resp = _getNextRealMsgFromSocket();
					if(pMsg_Resp == null || pMsg_Resp.getMsgID() != TPCMsg_Base.eTPC_MsgID.eOK){
						bResult = false;
					}else{
						bResult = true;
					}
				}		
			}else{
				bResult = false;
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "_doLiveRecordPost: Exception: " + e.getMessage());
			bResult = false;
		}
		return bResult;
	}
	
	/**
	 * Asks the hub for how many records are on that side that fit the requested filters/fields that we select for.
	 * 
	 * @return the total records on the server's side, or -1 on failure.
	 */
	private int _doLiveRecordCount(int nProfileID, int nProcessID, int nSessionIndex, Vector<TPC_SyncFilter> aFilters, PTS_DBFilterField.eFilterType filterType, Vector<TPC_SyncOverrideField> aOverrideFields){
		int nResult = -1;
		try {
			// Logs in on demand. If login fails, -1 is returned before anything is sent.
			Boolean bLoggedIn = (_getConnectionStatus() == TPC_SyncClient.eConnectionStatus.eLoggedIn);
			if(bLoggedIn == false){
				bLoggedIn = _doLogin();
			}
			if(bLoggedIn == false){
				return nResult;
			}
			
			//adding recID to the select fields list.
			int nFieldsCount = this.getSyncOverrideFields().size();
			String aFieldsForSelect[] = new String[nFieldsCount + 1];
			aFieldsForSelect[0] = PTS_TPDB.STR_FIELDNAME_RECID;
			
			for(int i = 0; i < nFieldsCount; i++){
				TPC_SyncOverrideField pTmp = this.getSyncOverrideFields().get(i);
				if(pTmp != null){
					aFieldsForSelect[i + 1] = pTmp.getFieldName();
				}
			}
			
			TPCMsg_LiveRecordCount pMsg_LiveCount = new TPCMsg_LiveRecordCount();
			pMsg_LiveCount.setProfileID(nProfileID);
			pMsg_LiveCount.setProcessID(nProcessID);
			pMsg_LiveCount.setSyncFilters(aFilters);
			pMsg_LiveCount.setFilterType(filterType);
			pMsg_LiveCount.setSessionIndex(nSessionIndex);
			
			pMsg_LiveCount.createMsg();
			boolean bResult = _sendMsg(pMsg_LiveCount);
			if(bResult == true){
				TPCMsg_Base pMsg_Resp = _getNextRealMsgFromSocket();
				// Only a LiveRecordCount reply carries the count. Any other reply, or none, leaves
				// the result at -1, which callers treat as failure; 0 is a valid count.
				if(pMsg_Resp != null && pMsg_Resp.getMsgID() == TPCMsg_Base.eTPC_MsgID.eLiveRecordCount){
					nResult = ((TPCMsg_LiveRecordCount)pMsg_Resp).getResult();
				}
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "_doLiveRecordCount: Exception: " + e.getMessage());
			nResult = -1;
		}
		return nResult;
	}
	

	/**
	 * Asks the server to begin a sync and records how many sync processes it announced. A row
	 * limit is added when either offset or limit is non-negative; for example, offset -1 with
	 * limit 50 still adds one. Success requires an eBeginSyncResponse reply.
	 */
	private Boolean _sendSyncRequest(int nProfileID, int nProcessID, int nRowOffset, int nLimit, Vector<TPC_SyncFilter> aFilters, PTS_DBFilterField.eFilterType filterType, Vector<TPC_SyncOverrideField> aOverrideFields){
		Boolean bResult = false;
		try {
			Boolean bLoggedIn = (_getConnectionStatus() == TPC_SyncClient.eConnectionStatus.eLoggedIn);
			if(bLoggedIn == false){
				bLoggedIn = _doLogin();
			}
			if(bLoggedIn == false){
				bResult = false;
			}else{
				TPCMsg_SyncRequest pMsg_SyncRequest = new TPCMsg_SyncRequest();
				pMsg_SyncRequest.setProfileID(nProfileID);
				pMsg_SyncRequest.setProcessID(nProcessID);
				if(nRowOffset >= 0 || nLimit >= 0){
					pMsg_SyncRequest.addSyncLimit(nProfileID, nProcessID, nRowOffset, nLimit);
				}
				pMsg_SyncRequest.setSyncFilters(aFilters);
				pMsg_SyncRequest.setFilterType(filterType);
				pMsg_SyncRequest.setSyncOverrideFields(aOverrideFields);
				
				pMsg_SyncRequest.createMsg();
				if(_sendMsg(pMsg_SyncRequest) == true){
					TPCMsg_Base pMsg_Resp = _getNextRealMsgFromSocket();
					if(pMsg_Resp != null && pMsg_Resp.getMsgID() == TPCMsg_Base.eTPC_MsgID.eBeginSyncResponse){
						TPCMsg_SyncResponse pSyncInfo = (TPCMsg_SyncResponse)pMsg_Resp;
						if(pSyncInfo != null){
							setPendingSyncProcessCount(pSyncInfo.getSyncProcessCount());
							bResult = true;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "_sendSyncRequest: Exception: " + e.getMessage());
			bResult = false;
		}
		return bResult;
	}
	
	/**
	 * Requests rows for one session and succeeds when the reply is a DataRecords message. The
	 * object for that reply is built by _createNextExpectedMsg with the database, session manager,
	 * live flag and grid ID; this method itself writes nothing locally and only checks the reply
	 * type.
	 */
	private Boolean _doLiveSelect(int nSessionIndex, int nProfileID, int nProcessID, int nRowOffset, int nLimit, Vector<TPC_SyncFilter> aFilters, PTS_DBFilterField.eFilterType filterType, Vector<TPC_SyncOverrideField> aOverrideFields){
		Boolean bResult = false;
		try {
			Boolean bLoggedIn = (_getConnectionStatus() == TPC_SyncClient.eConnectionStatus.eLoggedIn);
			if(bLoggedIn == false){
				bLoggedIn = _doLogin();
			}
			if(bLoggedIn == false){
				bResult = false;
			}else{
				TPCMsg_LiveSelectRecord pMsg_LiveSelect = new TPCMsg_LiveSelectRecord();
				pMsg_LiveSelect.setProfileID(nProfileID);
				pMsg_LiveSelect.setProcessID(nProcessID);
				pMsg_LiveSelect.setSessionIndex(nSessionIndex);
				if(nRowOffset >= 0 || nLimit >= 0){
					pMsg_LiveSelect.addSyncLimit(nProfileID, nProcessID, nRowOffset, nLimit);
				}
				pMsg_LiveSelect.setSyncFilters(aFilters);
				pMsg_LiveSelect.setFilterType(filterType);
				pMsg_LiveSelect.setSyncOverrideFields(aOverrideFields);
				
				pMsg_LiveSelect.createMsg();
				if(_sendMsg(pMsg_LiveSelect) == true){
					TPCMsg_Base pMsg_Resp = _getNextRealMsgFromSocket();
					if(pMsg_Resp != null && pMsg_Resp.getMsgID() == TPCMsg_Base.eTPC_MsgID.eDataRecords){
						TPCMsg_DataRecords pResponse = (TPCMsg_DataRecords)pMsg_Resp;
						if(pResponse != null){
							bResult = true;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "_doLiveSelect: Exception: " + e.getMessage());
			bResult = false;
		}
		return bResult;
	}
	
	/**
	 * Asks the server to delete the rows matching the sync filters for this profile and process;
	 * succeeds only on an OK reply. Offset and limit work as in _sendSyncRequest.
	 */
	private Boolean _doLiveDelete(int nProfileID, int nProcessID, int nRowOffset, int nLimit, Vector<TPC_SyncFilter> aFilters, PTS_DBFilterField.eFilterType filterType, Vector<TPC_SyncOverrideField> aOverrideFields){
		Boolean bResult = false;
		try {
			Boolean bLoggedIn = (_getConnectionStatus() == TPC_SyncClient.eConnectionStatus.eLoggedIn);
			if(bLoggedIn == false){
				bLoggedIn = _doLogin();
			}
			if(bLoggedIn == false){
				bResult = false;
			}else{
				TPCMsg_LiveDeleteRecord pMsg_LiveDelete = new TPCMsg_LiveDeleteRecord();
				pMsg_LiveDelete.setProfileID(nProfileID);
				pMsg_LiveDelete.setProcessID(nProcessID);
				if(nRowOffset >= 0 || nLimit >= 0){
					pMsg_LiveDelete.addSyncLimit(nProfileID, nProcessID, nRowOffset, nLimit);
				}
				pMsg_LiveDelete.setSyncFilters(aFilters);
				pMsg_LiveDelete.setFilterType(filterType);
				pMsg_LiveDelete.setSyncOverrideFields(aOverrideFields);
				
				pMsg_LiveDelete.createMsg();
				bResult = _sendMsg(pMsg_LiveDelete);
				if(bResult == true){
					TPCMsg_Base pMsg_Resp = _getNextRealMsgFromSocket();
					if(pMsg_Resp == null || pMsg_Resp.getMsgID() != TPCMsg_Base.eTPC_MsgID.eOK){
						bResult = false;
					}else{
						bResult = true;
					}
				}				
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "_doLiveDelete: Exception: " + e.getMessage());
			bResult = false;
		}
		return bResult;
	}
	
	/**
	 * Serves the server's messages until it sends SyncComplete, an unexpected message arrives, or
	 * a data transfer fails. A null read (cancel, dialog cancel or timeout) returns false at once.
	 * The result is that of the last message handled, so a failed delete can be overwritten by a
	 * later success.
	 */
	private Boolean _processDataRequests(){
		Boolean bResult = true;
		TPCMsg_Base pLastMsg = null;
		
		int nCurrentProcess = 0;
		int nTotalProcesses = getPendingSyncProcessCount();
		
		try {
			Boolean bLoopForWork =true;
			while(bLoopForWork == true){
				pLastMsg = _getNextRealMsgFromSocket();
				if(pLastMsg == null){
					return false;
				}
				
				switch(pLastMsg.getMsgID()){
					case eOK:
						bResult = true;
						break;

					case eHeartBeat:
						bResult = true;
						break;

					case eRequestData:
						TPCMsg_DataRequest pMsgRequest = (TPCMsg_DataRequest)pLastMsg;
						String sErrorMsg = "Unknown error.";
						// The sync direction decides the work: esdToServer sends local rows,
						// esdFromServer stores rows from the server. Only requests that are not
						// count-only advance the progress counter; for example, with 3 pending
						// processes the first full request shows "1 of 3".
						if(pMsgRequest.getSyncDirection() == TPCMsg_Base.eTPC_SyncDirection.esdToServer){
							if(pMsgRequest.getRecordCountOnly() == false){
								nCurrentProcess++;
							}
							setDialogTitle("Sync process:   " + nCurrentProcess + " of " + nTotalProcesses);
							bResult = _sendDataRecords(pMsgRequest);
							if(bResult == false){
								sErrorMsg = "Error sending data to the server.";
							}
						}else if(pMsgRequest.getSyncDirection() == TPCMsg_Base.eTPC_SyncDirection.esdFromServer){
							if(pMsgRequest.getRecordCountOnly() == false){
								nCurrentProcess++;
							}
							setDialogTitle("Sync process:   " + nCurrentProcess + " of " + nTotalProcesses);
							bResult = _receiveDataRecords(pMsgRequest);
							if(bResult == false){
								sErrorMsg = "Error receiving data from the server.";
							}
						}else{
							sErrorMsg = "Invalid Data Sync direction request.";
							bResult = false;
						}
						// A failed transfer is reported to the server as an Error message carrying
						// the reason, and the loop stops.
						if(bResult == false){
							TPCMsg_Error pMsg_Error = new TPCMsg_Error();
							pMsg_Error.setErrorComment(sErrorMsg);
							pMsg_Error.createMsg();
							_sendMsg(pMsg_Error);
							bLoopForWork = false;
						}
						break;

					case eDeleteData:
						bResult = _deleteDataRecords((TPCMsg_DeleteData)pLastMsg);
						// A failed delete is reported with an Error message, but the loop keeps
						// reading.
						if(bResult == false){
							TPCMsg_Error pMsg_Error = new TPCMsg_Error();
							if(pMsg_Error != null){
								pMsg_Error.setErrorComment("Error processing data delete request");
								pMsg_Error.createMsg();
								_sendMsg(pMsg_Error);
							}
						}
						break;
						
					case eSyncComplete:
						TPCMsg_SyncComplete pMsgComplete = (TPCMsg_SyncComplete)pLastMsg;
						bResult = true;
						if(pMsgComplete != null){
							// The final result is the server's success flag for the whole sync.
							bResult = pMsgComplete.getSyncSuccessful();
							Boolean bWithErrors = pMsgComplete.getSyncWithErrors();
							final String sResult = pMsgComplete.getSyncResultString();
							// Live sync with errors shows a toast, but only if the server sent a
							// non-empty result string. The toast is posted to the UI thread
							// because Android requires it to be shown there, and sResult and
							// pActivity are final so the Runnable can capture them.
							if(m_bIsTPCLiveSync && bWithErrors){
								
								try {
									final Activity pActivity = this.getContext().getActivity();
									if(pActivity != null){
										pActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if(sResult != null && sResult.length() > 0){
													Toast.makeText(pActivity, "Error transferring live data. Check server.", Toast.LENGTH_LONG).show();
												}
											}
										});
									
									}
								} catch (Exception e) {
									Log.d(STR_LOG_TAG, "SYNC RESULT exception: " + e.getMessage());
								}
							}
						}
						bLoopForWork = false;
						break;

					default:
						bResult = false;
						// Logs the ordinal of the unexpected message ID and ends the loop as
						// failed.
						Log.d(STR_LOG_TAG, "_processDataRequests: Received unexpected Msg:" + Integer.toString(pLastMsg.getMsgID().ordinal()));
						bLoopForWork = false;
				}
				
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "_processDataRequests: Exception: " + e.getMessage());
			bResult = false;
		}
		return bResult;
	}

	/**
	 * Stores rows sent by the server for one session or drop-down table. It first checks the
	 * request: non-null, of type eRequestData, with at least one field and a session index of 0 or
	 * more. It then answers with a DataResponse and an OK, and acknowledges each DataRecords
	 * message with another OK until the server ends the transfer.
	 */
	private Boolean _receiveDataRecords(TPCMsg_DataRequest pRequestMsg){
		Boolean bResult = true;
		try {
			if(pRequestMsg == null ){
				bResult = false;
			}else if(pRequestMsg.getMsgID() != TPCMsg_Base.eTPC_MsgID.eRequestData){
				bResult = false;
			}else{
				int nFieldsCount = pRequestMsg.getSyncFields().size();
				if(nFieldsCount <= 0){
					bResult = false;
				}else{
					int nSessionIndex = pRequestMsg.getSessionIndex();
					int nDDIndex = pRequestMsg.getDropDownIndex();
					if(nSessionIndex < 0 ){
						bResult = false;
					}else{
						// For an overwrite of real data, the target table is created if needed and
						// its rows matching the request's filters are deleted before new rows
						// arrive. A false from either step aborts the receive, while an exception
						// here is only logged and the receive goes on.
						if((pRequestMsg.getSyncUpdateType() == TPCMsg_Base.eTPC_SyncUpdateType.eutOverwrite) && 
								pRequestMsg.getRecordCountOnly() == false){
							try {
								// Uses its own database instance for the create and delete rather
								// than the shared one from getTPDatabase.
								PTS_TPDB pTmpDB = new PTS_TPDB(getContext());
								if(pRequestMsg.getTPDataTableType() == TPCMsg_Base.eTPC_TPDataTableType.edtSession){
									bResult = pTmpDB.createSessionTable(nSessionIndex, getIsTPCLiveSync(), getTPCLiveGridID());
									if(bResult == true){
										bResult = pTmpDB.deleteSessionData(nSessionIndex, pRequestMsg.getDataFilters(), pRequestMsg.getDataFilterType(), getIsTPCLiveSync(), getTPCLiveGridID());
									}
								}else{
									bResult = pTmpDB.createSessionDropDownTable(nSessionIndex, nDDIndex, getIsTPCLiveSync());
									if(bResult == true){
										bResult = pTmpDB.deleteDropDownData(nSessionIndex, nDDIndex, pRequestMsg.getDataFilters(), pRequestMsg.getDataFilterType(), getIsTPCLiveSync());
									}
								}
								if (bResult == false){
									Log.d(STR_LOG_TAG, "_receiveDataRecords: ERROR getting table for session: " + Integer.toString(nSessionIndex) + "DropDown: " + Integer.toString(nDDIndex));
									return false;
								}
							} catch (Exception e) {
								Log.d(STR_LOG_TAG, "_receiveDataRecords: Exception during delete table: " + e.getMessage());
							}
						}
						
						if(getRecordCountUpdateEnabled() == true){
							PTS_TPDB pDB = getTPDatabase(); 
							pDB.setLastLiveRecordCount(pRequestMsg.getSessionIndex(), this.getTPCLiveGridID(), pRequestMsg.getTotalRecords());
						}
						
						// The response echoes the request's table type, session, drop-down index,
						// count-only flag and records per message, so the server can match it to
						// its request.
						TPCMsg_DataResponse pDataResp = new TPCMsg_DataResponse();
						pDataResp.setTPDataTableType(pRequestMsg.getTPDataTableType());
						pDataResp.setSessionIndex(pRequestMsg.getSessionIndex());
						pDataResp.setDropDownIndex(pRequestMsg.getDropDownIndex());
						pDataResp.setRecordCountOnly(pRequestMsg.getRecordCountOnly());
						pDataResp.setRecordsPerMsg(pRequestMsg.getRecordsPerMsg());
						if(m_pSessionMgr != null){
							TPC_SyncSession pSyncSession = m_pSessionMgr.getSessionByIndex(pRequestMsg.getSessionIndex());
							pDataResp.setSyncSession(pSyncSession);
						}
						pDataResp.setSyncFields(pRequestMsg.getSyncFields());
						pDataResp.createMsg();
						bResult = _sendMsg(pDataResp);
						if(bResult == true){
							TPCMsg_OK pMsg_OK = new TPCMsg_OK();
							if(pMsg_OK != null){
								pMsg_OK.createMsg();
								_sendMsg(pMsg_OK);
							}
							
							Boolean bContinue = true;
							int nRecsSoFar = 0;
							while(bContinue){
								TPCMsg_Base pServerResponse = _getNextRealMsgFromSocket();
								// Progress text is shown only for non-live syncs; for example,
								// after messages of 100 and 100 records out of 250, the text reads
								// "200 of 250". A null reply throws inside this try and is only
								// logged, and the null check below then ends the loop.
								if(getIsTPCLiveSync() == false){
									try {
										if(pServerResponse.getMsgID() == TPCMsg_Base.eTPC_MsgID.eDataRecords){
											TPCMsg_DataRecords pRecordsMsg = (TPCMsg_DataRecords)pServerResponse;
											if(pRecordsMsg != null){
												nRecsSoFar += pRecordsMsg.getRecordsInMsg();
												setDialogMsg("Syncing records: " + nRecsSoFar + " of " + pRequestMsg.getTotalRecords());
											}
										}
									} catch (Exception e) {
										Log.d(STR_LOG_TAG, "Unexpected exception when setting record count for sync dialog: Exception: " + e.getMessage());
									}
								}
								// An OK from the server ends the transfer with success, while null
								// or any other message ends it as failed.
								if(pServerResponse == null ||
									pServerResponse.getMsgID() != TPCMsg_Base.eTPC_MsgID.eDataRecords){
									//anything but an OK ends the transfer as failed
									if(pServerResponse == null ||
										pServerResponse.getMsgID() != TPCMsg_Base.eTPC_MsgID.eOK){
										bResult = false;
									}
									break;
								}
								// Reuses the OK message built above as the acknowledgement for
								// each DataRecords message.
								bResult = _sendMsg(pMsg_OK);
								if(bResult == false){
									break;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "_receiveDataRecords: Exception: " + e.getMessage());
			bResult = false;
		}
		return bResult;	
	}

	
	/**
	 * Runs one live select for a session. It marks the client busy and live, reconnects if needed,
	 * and logs in if not logged in. With keep-alive on, it sends pending local records right after
	 * a fresh login. It then requests the rows and logs out unless keep-alive is set.
	 */
	public Boolean selectLiveData(int nSessionIndex, int nProfileID, String sTPCLiveGridID, int nOffset, int nLimit){
		Boolean bResult = false;

		try {
			setIsBusy(true);	

			setSyncResultString("");
			setCancelSync(false);
			this.setIsTPCLiveSync(true);
			setTPCLiveGridID(sTPCLiveGridID);
			
			if(getConnectionStatus() != eConnectionStatus.eNotConnected &&
				_isConnectionActive() == false){
					_fullyShutDownConnection();
			}
			if(getConnectionStatus() != eConnectionStatus.eLoggedIn){
				bResult = _doLogin();
				// Sending pending records needs the TCP sync host to be set, because its host ID
				// is read without a null check.
				if(bResult == true && getKeepAlive()){
					PTS_TPDB pDB = getTPDatabase();
					pDB.doSendPendingRecords(nSessionIndex, this.getTCPSyncHost().getHostId(), nProfileID);
				}
			}else{
				bResult = true;
			}
			if (bResult == false){
				bResult = false;
				return false;
			}
			
			// The process ID is always the session index plus one; for example, session 0 uses
			// process 1.
			int nProcessID = nSessionIndex + 1;			
			bResult = _doLiveSelect(nSessionIndex, nProfileID, nProcessID, nOffset, nLimit, getSyncFilters(), m_eFilterType, getSyncOverrideFields());
			
			if (bResult == false){
				setSyncResultString("Live select failed.");
				bResult = false;
				return false;
			}
			
			if(getKeepAlive() == false){
				bResult = _doLogout();
			}

			if (bResult == false){
				setSyncResultString("Sync Request failed.");
				bResult = false;
				return false;
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "selectLiveData: Exception: " + e.getMessage());
			bResult = false;
		}finally{
			// The live flag and busy flag are reset on every exit path, including the early
			// returns, so later full syncs are not treated as live.
			this.setIsTPCLiveSync(false);
			setIsBusy(false);
		}

		return bResult;
	}	
	
	/**
	 * Posts every row of the session's live table to the server. It uses the grid ID set by an
	 * earlier call, because this method does not set one. Pending records are sent after a fresh
	 * keep-alive login, except when bAsTPCLiveResend is true.
	 */
	public Boolean postLiveData(int nSessionIndex, int nProfileID, Boolean bAsTPCLiveResend){
		Boolean bResult = false;
		try {
			setIsBusy(true);			
			
			setSyncResultString("");
			setCancelSync(false);
			setIsTPCLiveSync(true);
			
			if(getConnectionStatus() != eConnectionStatus.eNotConnected &&
				_isConnectionActive() == false){
					_fullyShutDownConnection();
			}
			if(getConnectionStatus() != eConnectionStatus.eLoggedIn){
				bResult = _doLogin();
				if(bResult == true && getKeepAlive() == true && bAsTPCLiveResend == false){
					PTS_TPDB pDB = getTPDatabase();
					pDB.doSendPendingRecords(nSessionIndex, this.getTCPSyncHost().getHostId(), nProfileID);
				}
			}else{
				bResult = true;
			}
			if (bResult == false){
				setSyncResultString("Live Sync Login Request failed.");
				bResult = false;
				return false;
			}
			// The live fields must already be set, because the field is read directly. The select
			// list puts the record-ID column name first, then each live field name; for example,
			// fields A and B give three columns.
			int nFieldsCount = this.m_aLiveSyncFields.size();
			String aFieldsForSelect[] = new String[nFieldsCount + 1];
			aFieldsForSelect[0] = PTS_TPDB.STR_FIELDNAME_RECID;
			
			for(int i = 0; i < nFieldsCount; i++){
				PTS_DBField pTmp = this.m_aLiveSyncFields.get(i);
				if(pTmp != null){
					aFieldsForSelect[i + 1] = pTmp.getName();
				}
			}
			
			PTS_TPDB pDB = getTPDatabase();
			pDB.createSessionTable(nSessionIndex, this.getIsTPCLiveSync(), this.getTPCLiveGridID());				
			// The query returns a handle position. The cursor is fetched from it, and the handle
			// must be released once the post is done.
			int nResultSetPos = pDB.selectSessionData(nSessionIndex, aFieldsForSelect, null, m_eFilterType, this.getIsTPCLiveSync(), getTPCLiveGridID());				
			Cursor pDBResultSet = pDB.getResultSet(nResultSetPos);
			if(pDBResultSet == null){
				bResult = false;
				return false;
			}
			
			int nProcessID = nSessionIndex + 1;			
			bResult = _doLiveRecordPost(pDBResultSet, nProfileID, nProcessID, nSessionIndex, getSyncFilters(), m_eFilterType, getSyncOverrideFields());
			// Released before the result is checked, so the cursor is not left open when the post
			// fails.
			pDB.releaseResultSet(nResultSetPos);
			if (bResult == false){
				Log.d(STR_LOG_TAG, "postLiveData info(Profile/Process) failed.(Profile/Process)" + Integer.toString(nProfileID) + "/" +  Integer.toString(nProcessID));
				setSyncResultString("postLiveData Request failed.");
				bResult = false;
				return false;
			}
			
			if(getKeepAlive() == false){
				bResult = _doLogout();
			}
			if (bResult == false){
				setSyncResultString("Live Post failed.");
				bResult = false;
				return false;
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "postLiveData: Exception: " + e.getMessage());
			bResult = false;
		}finally{
			setIsTPCLiveSync(false);
			setIsBusy(false);
		}
		return bResult;
	}
	
	/**
	 * Get the count of the data on the host server and store it as the last live record count.
	 */
	public Boolean getLiveRecordCount(int nSessionIndex, int nProfileID, String sTPCLiveGridID){
		Boolean bResult = false;

		try {
			setIsBusy(true);	

			setSyncResultString("");
			setCancelSync(false);
			this.setIsTPCLiveSync(true);
			setTPCLiveGridID(sTPCLiveGridID);
			
			if(getConnectionStatus() != eConnectionStatus.eNotConnected &&
				_isConnectionActive() == false){
					_fullyShutDownConnection();
			}
			if(getConnectionStatus() != eConnectionStatus.eLoggedIn){
				bResult = _doLogin();
				if(bResult == true && getKeepAlive()){
					PTS_TPDB pDB = getTPDatabase();
					pDB.doSendPendingRecords(nSessionIndex, this.getTCPSyncHost().getHostId(), nProfileID);
				}
			}else{
				bResult = true;
			}
			if (bResult == false){
				setSyncResultString("Live Sync Login Request failed.");
				bResult = false;
				return false;
			}
			int nProcessID = nSessionIndex + 1;			
			// Filters and override fields go with the count request; a negative result means the
			// request or its reply failed.
			int nResult = _doLiveRecordCount(nProfileID, nProcessID, nSessionIndex, getSyncFilters(), m_eFilterType, getSyncOverrideFields());			
			if (nResult < 0){
				setSyncResultString("Sync Request failed.");
				bResult = false;
				return false;
			}else{
				PTS_TPDB pDB = getTPDatabase();
				// Stored under the session and the grid ID passed in, which is also the current
				// grid ID set above.
				pDB.setLastLiveRecordCount(nSessionIndex, sTPCLiveGridID, nResult);
				bResult = true;
			}			
			if(getKeepAlive() == false){
				bResult = _doLogout();
			}
			if (bResult == false){
				setSyncResultString("Record Count Request failed.");
				bResult = false;
				return false;
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "getLiveRecordCount: Exception: " + e.getMessage());
			bResult = false;
		}finally{
			this.setIsTPCLiveSync(false);
			setIsBusy(false);
		}

		return bResult;		
	}
	
	/**
	 * Like postLiveData, but it narrows the rows to post with the local database filters and
	 * forces every sync filter's profile and process IDs to this call's values. It also takes the
	 * grid ID as a parameter and applies it first.
	 */
	public Boolean updateLiveData(int nSessionIndex, int nProfileID, String sTPCLiveGridID, Boolean bAsTPCLiveResend){
		Boolean bResult = false;
		try {
			setIsBusy(true);			
			
			setSyncResultString("");
			setCancelSync(false);
			setIsTPCLiveSync(true);
			setTPCLiveGridID(sTPCLiveGridID);
			
			if(getConnectionStatus() != eConnectionStatus.eNotConnected &&
				_isConnectionActive() == false){
					_fullyShutDownConnection();
			}
			if(getConnectionStatus() != eConnectionStatus.eLoggedIn){
				bResult = _doLogin();
			}
			if(bResult == true){
				if(getKeepAlive() && (bAsTPCLiveResend == false)){
					PTS_TPDB pDB = getTPDatabase();
					pDB.doSendPendingRecords(nSessionIndex, this.getTCPSyncHost().getHostId(), nProfileID);					
				}
			}else{
				//a failed login still goes on to the post, which logs in again
				bResult = true;
			}
			if (bResult == false){
				setSyncResultString("Live Sync Login Request failed.");
				bResult = false;
				return false;
			}
			
			int nProcessID = nSessionIndex + 1;			
			
			if(this.getSyncFilters() != null &&
				this.getSyncFilters().size() > 0){
				int nSyncFilterCount = this.getSyncFilters().size();
				//force PID and ProcID
				for(int i = 0; i < nSyncFilterCount; i++){
					TPC_SyncFilter pSyncFilter = this.getSyncFilters().get(i);
					if(pSyncFilter != null){
						pSyncFilter.setProfileId(nProfileID);
						pSyncFilter.setProcessId(nProcessID);
					}
				}
			}
			
			int nFieldsCount = this.m_aLiveSyncFields.size();
			String aFieldsForSelect[] = new String[nFieldsCount + 1];
			aFieldsForSelect[0] = PTS_TPDB.STR_FIELDNAME_RECID;
			
			for(int i = 0; i < nFieldsCount; i++){
				PTS_DBField pTmp = this.m_aLiveSyncFields.get(i);
				if(pTmp != null){
					aFieldsForSelect[i + 1] = pTmp.getName();
				}
			}
			
			PTS_TPDB pDB = getTPDatabase();
			pDB.createSessionTable(nSessionIndex, this.getIsTPCLiveSync(), this.getTPCLiveGridID());				
			// Unlike postLiveData, the local database filters are applied here, so only matching
			// rows are posted.
			int nResultSetPos = pDB.selectSessionData(nSessionIndex, aFieldsForSelect, getDBFilters(), m_eFilterType, this.getIsTPCLiveSync(), getTPCLiveGridID());				
			Cursor pDBResultSet = pDB.getResultSet(nResultSetPos);
			if(pDBResultSet == null){
				bResult = false;
				return false;
			}
			
			bResult = _doLiveRecordPost(pDBResultSet, nProfileID, nProcessID, nSessionIndex, this.getSyncFilters(), this.m_eFilterType, this.getSyncOverrideFields());
			pDB.releaseResultSet(nResultSetPos);
			if (bResult == false){
				Log.d(STR_LOG_TAG, "updateLiveData info(Profile/Process) failed.(Profile/Process)" + Integer.toString(nProfileID) + "/" +  Integer.toString(nProcessID));
				setSyncResultString("postLiveData Request failed.");
				bResult = false;
				return false;
			}
			if(getKeepAlive() == false){
				bResult = _doLogout();				
			}
			if (bResult == false){
				setSyncResultString("Sync Request failed.");
				bResult = false;
				return false;
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "updateLiveData: Exception: " + e.getMessage());
			bResult = false;
		}finally{
			this.setIsTPCLiveSync(false);			
			setIsBusy(false);
		}
		return bResult;
	}
	
	/**
	 * Asks the server to delete the rows matching the current sync filters for this session's
	 * process, using the same login, pending-record and logout steps as the other live operations.
	 */
	public Boolean deleteLiveData(int nSessionIndex, int nProfileID, String sTPCLiveGridID){
		Boolean bResult = false;

		try {
			setIsBusy(true);			
			setSyncResultString("");
			setCancelSync(false);
			setIsTPCLiveSync(true);
			setTPCLiveGridID(sTPCLiveGridID);
			
			if(getConnectionStatus() != eConnectionStatus.eNotConnected &&
				_isConnectionActive() == false){
					_fullyShutDownConnection();
			}
			if(getConnectionStatus() != eConnectionStatus.eLoggedIn){
				bResult = _doLogin();
			}
			if(bResult == true){
				if(getKeepAlive()){
					PTS_TPDB pDB = getTPDatabase();
					pDB.doSendPendingRecords(nSessionIndex, this.getTCPSyncHost().getHostId(), nProfileID);
				}
			}else{
				bResult = true;
			}
			if (bResult == false){
				setSyncResultString("Live Sync Login Request failed.");
				bResult = false;
				return false;
			}
			
			int nProcessID = nSessionIndex + 1;			
			// Offset and limit of -1 send the delete with no row limit.
			bResult = _doLiveDelete(nProfileID, nProcessID, -1, -1, getSyncFilters(), m_eFilterType, getSyncOverrideFields());
			if (bResult == false){
				setSyncResultString("Sync Request failed.");
				bResult = false;
				return false;
			}
			
			if(getKeepAlive() == false){
				bResult = _doLogout();
			}
			if (bResult == false){
				setSyncResultString("Sync Request failed.");
				bResult = false;
				return false;
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "deleteLiveData: Exception: " + e.getMessage());
			bResult = false;
		}finally{
			setIsTPCLiveSync(false);
			setIsBusy(false);
		}
		return bResult;
	}
	
	/**
	 * Answers a data request by reading the requested fields from the session or drop-down table
	 * and sending them in batches. It sends a DataResponse with the row total and, unless the
	 * request is count-only, DataRecords messages that each wait for an OK. It closes with a final
	 * OK. The result set is released in finally on every path.
	 */
	private Boolean _sendDataRecords(TPCMsg_DataRequest pRequestMsg){
		Boolean bResult = true;
		int nResultSetPos = -1;
		PTS_TPDB pDB = null;
		try {
			if(pRequestMsg == null ){
				bResult = false;
			}else if(pRequestMsg.getMsgID() != TPCMsg_Base.eTPC_MsgID.eRequestData){
				bResult = false;
			}else{
				int nFieldsCount = pRequestMsg.getSyncFields().size();
				if(nFieldsCount <= 0){
					bResult = false;
				}else{
					int nSessionIndex = pRequestMsg.getSessionIndex();
					int nDDIndex = pRequestMsg.getDropDownIndex();
					if(nSessionIndex < 0 ){
						bResult = false;
					}else{
						Vector<PTS_DBFilterField> vDataFilters = pRequestMsg.getDataFilters();
						// In live sync, the local database filters are appended to the filter
						// vector owned by the request message, so the query uses both sets.
						// Drop-down queries below do not get them.
						if(getIsTPCLiveSync() == true){
							if(getDBFilters() != null && getDBFilters().size() > 0){
								vDataFilters.addAll(getDBFilters());
							}
						}
						String aFieldsForSelect[] = new String[nFieldsCount + 1];
						aFieldsForSelect[0] = PTS_TPDB.STR_FIELDNAME_RECID;
						
						for(int i = 0; i < nFieldsCount; i++){
							PTS_DBField pTmp = pRequestMsg.getSyncFields().get(i);
							if(pTmp != null){
								aFieldsForSelect[i + 1] = pTmp.getName();
							}
						}
						
						int nRecsPerMsg = pRequestMsg.getRecordsPerMsg();
						pDB = getTPDatabase();
						if(pRequestMsg.getTPDataTableType() == TPCMsg_Base.eTPC_TPDataTableType.edtSession){
							pDB.createSessionTable(nSessionIndex, getIsTPCLiveSync(), getTPCLiveGridID());
							nResultSetPos = pDB.selectSessionData(nSessionIndex, aFieldsForSelect, vDataFilters, pRequestMsg.getDataFilterType(), getIsTPCLiveSync(), getTPCLiveGridID());
						}else{
							pDB.createSessionDropDownTable(nSessionIndex, nDDIndex, getIsTPCLiveSync());
							//not doing the live filters for dropdowns at this time.
							nResultSetPos = pDB.selectSessionDropDownData(nSessionIndex, nDDIndex, aFieldsForSelect, pRequestMsg.getDataFilters(), pRequestMsg.getDataFilterType(), getIsTPCLiveSync());
						}
						Cursor pDBResultSet = pDB.getResultSet(nResultSetPos);
						if(pDBResultSet == null){
							bResult = false;
							return false;
						}
						int nRecordCount = pDBResultSet.getCount();
						
						Log.d(STR_LOG_TAG, "_sendDataRecords: Record count: " + nRecordCount);
						
						// Trial mode caps the reported total and the batch size. For example, 12
						// rows at 10 per message become a total of 5 at 5 per message.
						if(getTrialMode() == true){
							if(nRecordCount > TPC_SyncClient.INT_DEMO_MAX_RECORDS){
								nRecordCount = TPC_SyncClient.INT_DEMO_MAX_RECORDS;
								if(nRecsPerMsg > TPC_SyncClient.INT_DEMO_MAX_RECORDS){
									nRecsPerMsg = TPC_SyncClient.INT_DEMO_MAX_RECORDS;
								}
							}
						}
							
						TPCMsg_DataResponse pDataResp = new TPCMsg_DataResponse();						
						pDataResp.setTPDataTableType(pRequestMsg.getTPDataTableType());
						pDataResp.setSessionIndex(pRequestMsg.getSessionIndex());
						pDataResp.setDropDownIndex(pRequestMsg.getDropDownIndex());
						pDataResp.setRecordCountOnly(pRequestMsg.getRecordCountOnly());
						pDataResp.setTotalRecordsCount(nRecordCount);
						pDataResp.setRecordsPerMsg(nRecsPerMsg);
						if(m_pSessionMgr != null){
							TPC_SyncSession pSyncSession = m_pSessionMgr.getSessionByIndex(pRequestMsg.getSessionIndex());
							pDataResp.setSyncSession(pSyncSession);
						}
						pDataResp.setSyncFields(pRequestMsg.getSyncFields());
						pDataResp.createMsg();
						bResult = _sendMsg(pDataResp);
						if(bResult == true){
							if(pDataResp.getRecordCountOnly() == false){
								TPCMsg_Base pServerResp = null;
								pDBResultSet.moveToFirst();
								int nRecordsSent = 0;
								// The loop depends on each records message advancing the cursor as
								// it reads rows, so isAfterLast ends it once every row is
								// consumed. It also stops on a failed send, a reply other than OK,
								// or reaching the trial cap.
								while(pDBResultSet.isAfterLast() == false){
									TPCMsg_DataRecords pMsg_Records = new TPCMsg_DataRecords();
									pMsg_Records.setIsTPCLiveSync(getIsTPCLiveSync());
									pMsg_Records.setTPCLiveGridID(getTPCLiveGridID());
									
									if(nRecsPerMsg < TPC_SyncClient.INT_DEMO_MAX_RECORDS){
										nRecsPerMsg = TPC_SyncClient.INT_DEMO_MAX_RECORDS - nRecordsSent;
									}

									if(nRecsPerMsg <= 0){
										break;
									}
									pMsg_Records.setRecordsPerMsg(nRecsPerMsg);
									
									pMsg_Records.setDBResultSet(pDBResultSet);
									pMsg_Records.setTPDatabase(pDB);
									pMsg_Records.setTPDataTableType(pDataResp.getTPDataTableType());
									pMsg_Records.setSessionIndex(pDataResp.getSessionIndex());
									pMsg_Records.setDropDownIndex(pDataResp.getDropDownIndex());
									pMsg_Records.setRecordsPerMsg(pDataResp.getRecordsPerMsg());
									pMsg_Records.setSyncFields(pDataResp.getSyncFields());
									pMsg_Records.setSyncSession(pDataResp.getSyncSession());
									pMsg_Records.createMsg();
									bResult = _sendMsg(pMsg_Records);
									if(bResult == false){
										break;
									}
									pServerResp = _getNextRealMsgFromSocket();
									if(pServerResp == null || pServerResp.getMsgID() != TPCMsg_Base.eTPC_MsgID.eOK){
										break;
									}
									// The message reports how many rows it actually took from the
									// cursor, which may be fewer than the batch size for the last
									// batch.
									int nRecordsInMsg = pMsg_Records.getRecordsInMsg();
									nRecordsSent += nRecordsInMsg;
									setDialogMsg("Syncing:   " + nRecordsSent + "/" + nRecordCount + " records.");
									if(getTrialMode() == true && nRecordsSent >= INT_DEMO_MAX_RECORDS){
										break;
									}
								}
								// If the batches ended without an OK as the last reply, an OK is
								// still sent to close the exchange, and the result becomes false.
								if(pServerResp == null || pServerResp.getMsgID() != TPCMsg_Base.eTPC_MsgID.eOK){
									TPCMsg_OK pMsg_OK = new TPCMsg_OK();
									pMsg_OK.createMsg();
									_sendMsg(pMsg_OK);
									bResult = false;
								}
								if(bResult == true){
									TPCMsg_OK pMsg_OK = new TPCMsg_OK();
									pMsg_OK.createMsg();
									_sendMsg(pMsg_OK);
								}
							}
							pDB.releaseResultSet(nResultSetPos);
						}else{
							bResult = false;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "_sendDataRecords: Exception: " + e.getMessage());
			bResult = false;
		}finally{
			if(pDB != null){
				pDB.releaseResultSet(nResultSetPos);
			}
		}
		return bResult;	
	}

	/**
	 * Handles a server delete request for one session or drop-down table. It creates the table if
	 * needed so the delete has a table to run on. It sends an OK only on success; on failure,
	 * _processDataRequests sends the Error. A negative session index fails without touching the
	 * database.
	 */
	private Boolean _deleteDataRecords(TPCMsg_DeleteData pLastMsg){
		Boolean bResult = false;
		try {
			int nSessionIndex = pLastMsg.getSessionIndex();
			int nDDIndex = pLastMsg.getDropDownIndex();
			if(nSessionIndex < 0 ){
				return false;
			}
			PTS_TPDB pDB = new PTS_TPDB(getContext());
			if(pLastMsg.getTPDataTableType() == TPCMsg_Base.eTPC_TPDataTableType.edtSession){
				bResult = pDB.createSessionTable(nSessionIndex, getIsTPCLiveSync(), getTPCLiveGridID());
				if(bResult == true){
					bResult = pDB.deleteSessionData(nSessionIndex, pLastMsg.getDataFilters(), pLastMsg.getDataFilterType(), false, null);
				}
			}else{
				bResult = pDB.createSessionDropDownTable(nSessionIndex, nDDIndex, getIsTPCLiveSync());
				if(bResult == true){
					bResult = pDB.deleteDropDownData(nSessionIndex, nDDIndex, pLastMsg.getDataFilters(), pLastMsg.getDataFilterType(), getIsTPCLiveSync());
				}
			}
			if(bResult == true){
				TPCMsg_OK pMsg_OK = new TPCMsg_OK();
				
				pMsg_OK.createMsg();
				_sendMsg(pMsg_OK);
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "_deleteDataRecords: Exception: " + e.getMessage());
			bResult = false;
		}
		return bResult;
	}	
	
	/**
	 * Sends the message's raw characters as a string. A non-header message first has its header
	 * sent through a recursive call, and if that fails the body is not sent. For example, a login
	 * request produces two sendData calls: header, then body. The socket is opened on demand by
	 * getClientSocket.
	 */
	private Boolean _sendMsg(TPCMsg_Base pMsgToSend){
		Boolean bResult = true;

		try {
			PTS_SocketClient pSocket = getClientSocket();
			if(pSocket == null){
				bResult = false;
			}else{
				if(pMsgToSend.getMsgType() != TPCMsg_Base.eTPC_MsgType.eHeader){
					bResult = _sendMsg(pMsgToSend.createHeaderMsg());
				}
				if(bResult == true){
					bResult = pSocket.sendData(new String(pMsgToSend.getRawMsg()));
				}
			}
		}catch (Exception e) {
			Log.d(STR_LOG_TAG, "_sendMsg: Exception: " + e.getMessage());
			bResult = false;
		}
		return bResult;
	}
	
	/**
	 * Returns the next message that is not a heartbeat, silently skipping any number of
	 * heartbeats. If the dialog was cancelled, the dialog is dismissed and null is returned before
	 * anything is read.
	 */
	private TPCMsg_Base _getNextRealMsgFromSocket(){
		TPCMsg_Base pResult = null;
		
		try {
			if(m_pDialog != null && m_pDialog.getIsCancelled() == true){
				m_pDialog.dismiss();
				return null;
			}
			
			Boolean bContinue = true;
			while(bContinue == true){
				pResult = _getNextAnyMsgFromSocket();
				if(pResult == null){
					bContinue = false;
				}else{
					if(pResult.getMsgID() == TPCMsg_Base.eTPC_MsgID.eHeartBeat){
						bContinue = true;
					}
					else{
						bContinue = false;
					}
				}
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "_getNextRealMsgFromSocket: Exception: " + e.getMessage());
			pResult = null;
		}
		
		return pResult;
	}

	/**
	 * Reads exactly the expected length for the message in the expected-message slot and parses
	 * it. A parsed header sets the slot to the body object it announces, and one recursive call
	 * then reads that body. As a result, callers never see headers, only body messages. A
	 * non-header message empties the slot, so the next read expects a header again.
	 */
	private TPCMsg_Base _getNextAnyMsgFromSocket(){
		TPCMsg_Base pResult = null;
		try {
			do{
				if(m_bCancelSync){
					break;
				}
				
				pResult = getNextExpectedMsg();
				if(pResult == null){
					break;
				}
				
				PTS_SocketClient pSocket = getClientSocket();
				if(pSocket == null){
					pResult = null;
					break;
				}
				
				int nExpectedLen = pResult.getExpectedLen();
				int nReadAmt = 0;
				long lStartTime = System.currentTimeMillis();
				long lElapsedTime = 0;			
				// The deadline comes from the socket's own millisecond timeout, not from the
				// receive timeout stored at login.
				long lTimeout = this.getClientSocket().getTimeout_MSecs();
				
				// Keeps reading until nExpectedLen bytes arrive or the socket's millisecond
				// timeout has passed since lStartTime. Negative counts from receiveData are not
				// added. If fewer bytes arrive, nothing is parsed and null is returned.
				while((nReadAmt < nExpectedLen) && (lElapsedTime < lTimeout)){
					int nTmpRead = pSocket.receiveData(nExpectedLen);
					if(nTmpRead >= 0){
						nReadAmt += nTmpRead;
					}
					lElapsedTime = System.currentTimeMillis() - lStartTime;
				}
				
				Boolean bResult = (nReadAmt >= nExpectedLen);
				
				if(!bResult){
					pResult = null;
				}else{
					char acSocketRead[] = pSocket.readBuffer(nReadAmt);
					pResult.setRawMsg(acSocketRead);
					
					//a header announces the next message, which is read right after it
					if(pResult.processMsg() == true && pResult.getMsgType() == TPCMsg_Base.eTPC_MsgType.eHeader){
						TPCMsg_Header pHeaderMsg = (TPCMsg_Header)pResult;
						this.setNextExpectedMsg(_createNextExpectedMsg(pHeaderMsg));
						pResult = _getNextAnyMsgFromSocket();
					}else{
						// This also runs when a header fails processMsg: that header is returned
						// as it is, and the next read again expects a header.
						this.setNextExpectedMsg(null);
					}
				}
			}while(false);
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "_getNextAnyMsgFromSocket: Exception: " + e.getMessage());
			pResult = null;
		}
		return pResult;
	}	

	/**
	 * Turns a parsed header into an empty object of the announced message type, sized to the
	 * announced body length. Message IDs not listed here give null, and the following read then
	 * falls back to expecting a header.
	 */
	private TPCMsg_Base _createNextExpectedMsg(TPCMsg_Header pMsgHeader){
		TPCMsg_Base pResult = null;
		if(pMsgHeader != null){
			try {
				if(pMsgHeader.getMsgType() != TPCMsg_Base.eTPC_MsgType.eHeader){
					return pResult;
				}
				
				switch(pMsgHeader.getPendingMsgID()){
					case eHeartBeat:
						pResult = new TPCMsg_HeartBeat();
						break;
	
					case eOK:
						pResult = new TPCMsg_OK();
						break;
						
					case eLoginResponse:
						pResult = new TPCMsg_LoginResponse();
						break;
						
					case eRequestData:
						pResult = new TPCMsg_DataRequest();
						// A data request gets the session manager, and a records message gets the
						// dialog, live flag, database, session manager and grid ID, so each has
						// what it needs while it is being parsed.
						if(m_pSessionMgr != null){
							((TPCMsg_DataRequest)pResult).setSyncSession(m_pSessionMgr);
						}
						break;
						
					case eDataRecords:
						pResult = new TPCMsg_DataRecords();					
						if(pResult != null){
							TPCMsg_DataRecords pTmpRecords = (TPCMsg_DataRecords)pResult;
							if(pTmpRecords != null){
								pTmpRecords.setDialog(m_pDialog);
								pTmpRecords.setIsTPCLiveSync(getIsTPCLiveSync());
								pTmpRecords.setTPDatabase(getTPDatabase());
								pTmpRecords.setSyncSessionMgr(m_pSessionMgr);
								pTmpRecords.setTPCLiveGridID(getTPCLiveGridID());
							}
						}
						break;
						
					case eError:
						pResult = new TPCMsg_Error();
						break;
						
					case eSyncComplete:
						pResult = new TPCMsg_SyncComplete();
						break;
					
					case eDeleteData:
						pResult = new TPCMsg_DeleteData();
						break;
						
					case eBeginSyncResponse:
						pResult = new TPCMsg_SyncResponse();
						break;
						
					case eLiveRecordCount:
						pResult = new TPCMsg_LiveRecordCount();
						break;						
						
					default:
						break;				
				}
				if(pResult != null){
					// The body length announced by the header becomes the byte count the read loop
					// waits for.
					pResult.setExpectedLen(pMsgHeader.getPendingMsgLen());
				}			
			} catch (Exception e) {
				Log.d(STR_LOG_TAG, "_createNextExpectedMsg: Exception: " + e.getMessage());
				pResult = null;
			}
		}
		return pResult;
	}
	
}
