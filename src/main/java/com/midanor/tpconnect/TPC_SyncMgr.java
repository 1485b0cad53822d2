/*
 * Coordinates sync requests to remote TCP hosts, keeping a host list, per-host profile conditions,
 * a list of filters with a combining type (default eftAnd) and a session manager, each loaded from
 * JSON. doSyncRequest builds a fresh TPC_SyncClient through _getNewSyncClient, hands it the
 * dialog, context, device manager, session manager, filters and the chosen host's address and
 * port, then runs its doSync. Lists and the session manager are created on first use and live as
 * long as this object, so hosts and filters must be loaded before a request for them to reach the
 * client. The JSON loaders, list helpers and the sync request catch exceptions, log them through
 * Log.d and fall back to a default instead of rethrowing.
 */
package com.midanor.tpconnect;

import android.util.Log;

import com.renvovia.pts.data.PTS_DBFilterField;
import com.midanor.io.PTS_TCPHost;
import com.midanor.io.PTS_TPCSyncCondition;
import com.midanor.lib.general.PTS_Dialog;
import com.midanor.tracerplus.licensing.TPDeviceMgr;

import java.util.Iterator;
import java.util.Vector;

import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TPC_SyncMgr {
	private static String STR_LOG_TAG="TPC_SyncMgr";

	public static String STR_JSON_ELE_HOSTSLIST="tpchosts";
	public static String STR_JSON_ATTRIB_HOSTID="hostid";
	public static String STR_JSON_ATTRIB_HOSTADDR="hostaddr";
	public static String STR_JSON_ATTRIB_HOSTPORT="hostport";
	public static String STR_JSON_ATTRIB_HOSTLIVE="hostlive";
	public static String STR_JSON_ELE_SYNCCONDITIONS="tpcconditions";
	public static String STR_JSON_ATTRIB_PROFILEID="profileid";
	
	private CordovaInterface							m_pContext=null;
	private TPDeviceMgr									m_pDeviceMgr=null;
	private Vector<PTS_TCPHost>							m_aHostsList=null;	
	private Vector<PTS_TPCSyncCondition>				m_aSyncConditionList=null;	
	private Vector<TPC_SyncFilter>						m_aSyncFilterList=null;
	/**
	 * Copied into each new sync client; it changes only through setSyncFilterType, which the
	 * where-clause overload of setSyncFilters calls once per parsed filter.
	 */
	private PTS_DBFilterField.eFilterType				m_eFilterType=PTS_DBFilterField.eFilterType.eftAnd;
	private TPC_SyncSessionMgr							m_pSyncSessionMgr=null;	
	private PTS_Dialog									m_pDialog=null;
	/**
	 * Only stored and returned by its accessors here; starts as true.
	 */
	private boolean										m_bAutoSendRecsOnReconnect=true;
	/**
	 * Records whether a sync already ran for a USB connection; this class only stores it for
	 * callers to set and check.
	 */
	private boolean										m_bSyncPerformedForUsbConnection=false;
	
	public void setDialog(PTS_Dialog pDialog) {
		m_pDialog=pDialog;
	}
	
	public TPC_SyncMgr(CordovaInterface pContext) {
		m_pContext=pContext;
	}
	
	public void setContext(CordovaInterface pValue) {
		m_pContext=pValue;
	}
		
	public CordovaInterface getContext() {
		return m_pContext;
	}
	
	public boolean getUsbSyncPerformed() {
		return m_bSyncPerformedForUsbConnection;
	}
	
	public void setUsbSyncPerformed(boolean bValue) {
		m_bSyncPerformedForUsbConnection=bValue;
	}
	
	public void setTPDeviceMgr(TPDeviceMgr pValue) {
		m_pDeviceMgr=pValue;
	}
	
	public void setAutoSendRecsOnReconnect(boolean bValue) {
		m_bAutoSendRecsOnReconnect=bValue;
	}
	
	public boolean getAutoSendRecsOnReconnect() {
		return m_bAutoSendRecsOnReconnect;
	}
	
	/**
	 * Creates a TPDeviceMgr from the current context on the first call unless setTPDeviceMgr
	 * already supplied one; later calls return that same instance until setTPDeviceMgr replaces
	 * it.
	 */
	public TPDeviceMgr getTPDeviceMgr() {
		if (m_pDeviceMgr==null) {
			m_pDeviceMgr=new TPDeviceMgr(m_pContext);
		}
		return m_pDeviceMgr;
	}
	
	/**
	 * Creates on first use the session manager that _getNewSyncClient gives to each client;
	 * getSessionSyncMgr does not create it and returns null until this has run.
	 */
	private TPC_SyncSessionMgr _getSessionSyncMgr() {
		if (m_pSyncSessionMgr==null) {
			m_pSyncSessionMgr=new TPC_SyncSessionMgr();
		}
		return m_pSyncSessionMgr;
	}
	
	/**
	 * Passes the "sessions" array on only when present, so an object without it leaves the
	 * sessions alone and does not create the manager.
	 */
	public void setSyncSessionMgr(JSONObject joValue) {
		try {
			if ((joValue != null) && joValue.has("sessions"))
				_getSessionSyncMgr().setSyncSessionMgr(joValue.getJSONArray("sessions"));
		}
		catch(JSONException e) {
			Log.d(STR_LOG_TAG, "setSyncSessionMgr: Exception: " + e.getMessage());
		}
	}
	
	/**
	 * Reads the "syncfilters" array and appends its filters through the JSONArray overload without
	 * clearing the ones already held; a missing key raises JSONException, which is logged and adds
	 * nothing.
	 */
	public void setSyncFilters(JSONObject joValue) {
		if (joValue != null) {
			try {
				setSyncFilters(joValue.getJSONArray("syncfilters"));
			}
			catch(JSONException e) {
				Log.d(STR_LOG_TAG, "setSyncFilters: Exception: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Returns null before setSyncSessionMgr found sessions or a sync client was built, because it
	 * does not create the manager.
	 */
	public TPC_SyncSessionMgr getSessionSyncMgr() {
		return m_pSyncSessionMgr;
	}
	
	/**
	 * Replaces the whole filter list with one filter per object in the where clause, each tagged
	 * with the given profile, the given process and filter id -1. An empty or null array leaves
	 * the list empty and the filter type unchanged, since the type is set only inside the loop.
	 */
	public void setSyncFilters(int nProfileID, int nProcessId, JSONArray jaWhereClause, PTS_DBFilterField.eFilterType filterType) {
		try {	
			_getSyncFilterList().clear();
			if (jaWhereClause == null)
				Log.d(STR_LOG_TAG, "jaWhereClause is NULL");
			else {
				int nCount=jaWhereClause.length();
				int nFieldIndex=-1;
				int i=0;
				
				for(i=0; i<nCount; i++) {
					JSONObject joFilter=jaWhereClause.getJSONObject(i);
					if (joFilter != null) {
						TPC_SyncFilter pFilter=new TPC_SyncFilter();
						pFilter.setFilterId(-1);
						pFilter.setProfileId(nProfileID);
						pFilter.setProcessId(nProcessId);
						
						// Reset for each element so that a filter without f_idx does not inherit
						// the previous element's index.
						nFieldIndex=-1;
						if (joFilter.has("f_idx"))
							nFieldIndex=joFilter.getInt("f_idx");
						// The stored index is f_idx plus one: f_idx 2 becomes 3, and a missing
						// f_idx becomes -1 + 1 = 0.
						pFilter.setFieldIndex(nFieldIndex + 1);
						
						String sValue="";
						if (joFilter.has("value"))
							sValue=joFilter.getString("value");
						pFilter.setValue(sValue);
						
						String sOperator="=";
						if (joFilter.has("operator"))
							sOperator=joFilter.getString("operator");
						pFilter.setOperator(sOperator);

						addSyncFilterToList(pFilter);
						
						setSyncFilterType(filterType);
					}
				}
			}
		}
		catch(Exception e) {
			// An element that fails to parse ends the loop here; filters added before it stay in
			// the list.
			Log.d(STR_LOG_TAG, "Exception: setSyncFilters(nProfileID,nProcessId,jaWhereClause: " + e.getMessage());
		}		
	}
	
	/**
	 * Appends one filter per array object, each filled by initSyncFilterFromJson, so these keep
	 * field index -1 and operator "=". Only JSONException is caught, so the array must not be
	 * null.
	 */
	public void setSyncFilters(JSONArray jaFilterList) {
		try {
			int nCount=jaFilterList.length();
			int nPos=0;
			
			for(nPos=0; nPos<nCount; nPos++) {
				JSONObject joFilter=jaFilterList.getJSONObject(nPos);
				if (joFilter != null) {
					TPC_SyncFilter pFilter=new TPC_SyncFilter();
					pFilter.initSyncFilterFromJson(joFilter);
					addSyncFilterToList(pFilter);
				}
			}
		}
		catch(JSONException e) {
			Log.d(STR_LOG_TAG, "setSyncFilters: Exception: " + e.getMessage());
		}
	}
	
	public Vector<PTS_TCPHost> getHostsList() {
		return _getHostsList();
	}
	
	/**
	 * Creates the host vector on first use so that it never returns null; getHostsList hands out
	 * this same live vector, not a copy.
	 */
	private Vector<PTS_TCPHost> _getHostsList() {
		try {
			if (m_aHostsList == null)
				m_aHostsList=new Vector<PTS_TCPHost>();
		}
		catch(Exception e) {
			Log.d(STR_LOG_TAG, "_getHostsList: Exception: " + e.getMessage());
		}
		return m_aHostsList;
	}	
	
	
	public Vector<PTS_TPCSyncCondition> getSyncConditionsList() {
		return _getSyncConditionsList();
	}
	
	private Vector<PTS_TPCSyncCondition> _getSyncConditionsList() {
		try {
			if (m_aSyncConditionList == null)
				m_aSyncConditionList=new Vector<PTS_TPCSyncCondition>();
		}
		catch(Exception e) {
			Log.d(STR_LOG_TAG, "_getSyncConditionsList: Exception: " + e.getMessage());
		}
		return m_aSyncConditionList;
	}	
	
	/**
	 * Clears the conditions first, so a null argument leaves the list empty. Each element needs
	 * integer hostid and profileid; a missing one ends the loop through the catch, and conditions
	 * added before it are kept.
	 */
	public void initConditionsFromJSON(JSONObject pConditions) {
		try {
			JSONObject pCondition=null;
			_getSyncConditionsList().clear();
			if (pConditions != null) {
				JSONArray aConditionsList=pConditions.getJSONArray(STR_JSON_ELE_SYNCCONDITIONS);
				int nCondCount=aConditionsList.length();
				int nHostID=-1;
				int nProfile=-1;
				
				for(int i=0; i<nCondCount; i++) {
					pCondition=aConditionsList.getJSONObject(i);
					if (pCondition != null) {
						nHostID=pCondition.getInt(STR_JSON_ATTRIB_HOSTID);
						nProfile=pCondition.getInt(STR_JSON_ATTRIB_PROFILEID);
						addConditionToList(nHostID,nProfile);
					}
				}					
			}
		}
		catch(Exception e) {
			Log.d(STR_LOG_TAG, "initConditionsFromJSON(JSONObject): Exception: " + e.getMessage());
		}
	}
	
	/**
	 * Clears the hosts first, then requires hostid, hostaddr, hostport and hostlive on each
	 * element; the first element lacking one ends loading, and hosts added before it are kept.
	 */
	public void initHostsFromJSON(JSONObject pHostSettings) {
		try {
			JSONObject pHost=null;
			_getHostsList().clear();
			if (pHostSettings != null) {
				JSONArray aHostsList=pHostSettings.getJSONArray(STR_JSON_ELE_HOSTSLIST);
				int nHostsCount=aHostsList.length();
				String sHostAddr="";
				int nHostPort=-1;
				boolean bIsLive=false;
				int nHostID=-1;
				
				for(int i=0; i<nHostsCount; i++) {
					pHost=aHostsList.getJSONObject(i);
					if (pHost != null) {
						nHostID=pHost.getInt(STR_JSON_ATTRIB_HOSTID);
						sHostAddr=pHost.getString(STR_JSON_ATTRIB_HOSTADDR);
						nHostPort=pHost.getInt(STR_JSON_ATTRIB_HOSTPORT);
						bIsLive=pHost.getBoolean(STR_JSON_ATTRIB_HOSTLIVE);
						addHostToList(nHostID,sHostAddr,nHostPort,bIsLive);
					}
				}					
			}
		}
		catch(Exception e) {
			Log.d(STR_LOG_TAG, "initHostsFromJSON(JSONObject): Exception: " + e.getMessage());
		}
	}
	
	/**
	 * Scans in insertion order and skips null entries; with duplicate ids the host added first
	 * wins, and the result is null when nothing matches.
	 */
	public PTS_TCPHost getHostById(int nHostID) {
		PTS_TCPHost pResult=null;
		try {
			PTS_TCPHost pTmp=null;
			
			Iterator<PTS_TCPHost> iHosts=_getHostsList().iterator();
			
			while(iHosts.hasNext()) {
				pTmp=iHosts.next();
				if (pTmp != null) {
					if (pTmp.getHostId() == nHostID) {
						pResult=pTmp;
						break;
					}
				}
			}	
		}
		catch(Exception e) {
			Log.d(STR_LOG_TAG, "getHostById(int): Exception: " + e.getMessage());
			pResult=null;
		}			
		
		return pResult;
	}
	
	/**
	 * Builds a PTS_TCPHost from the parts and adds it through the object overload; no duplicate
	 * check is made, so loading again without clearing repeats hosts.
	 */
	public void addHostToList(int nHostID, String sHostAddress, int nHostPort, boolean bIsLive) {
		try {
			PTS_TCPHost pTmp=new PTS_TCPHost();
			pTmp.setHostId(nHostID);
			pTmp.setHostAddress(sHostAddress);
			pTmp.setHostPort(nHostPort);
			pTmp.setIsLive(bIsLive);
			addHostToList(pTmp);
		}
		catch(Exception e) {
			Log.d(STR_LOG_TAG, "addHostToList(addr,port): Exception: " + e.getMessage());
		}
	}
	
	public void addHostToList(PTS_TCPHost pHostToAdd) {
		try {
			_getHostsList().add(pHostToAdd);
		}
		catch(Exception e) {
			Log.d(STR_LOG_TAG, "addHostToList(pts_tcphost): Exception: " + e.getMessage());
		}
	}
	
	/**
	 * Builds a PTS_TPCSyncCondition from the host and profile ids and appends it without a
	 * duplicate check.
	 */
	public void addConditionToList(int nHostID, int nProfileId) {
		try {
			PTS_TPCSyncCondition pTmp=new PTS_TPCSyncCondition();
			pTmp.setHostId(nHostID);
			pTmp.setProfileId(nProfileId);
			addConditionToList(pTmp);
		}
		catch(Exception e) {
			Log.d(STR_LOG_TAG, "addConditionToList(host,profile): Exception: " + e.getMessage());
		}
	}
	
	public void addConditionToList(PTS_TPCSyncCondition pConditionToAdd) {
		try {
			_getSyncConditionsList().add(pConditionToAdd);
		}
		catch(Exception e) {
			Log.d(STR_LOG_TAG, "addConditionToList(PTS_TPCSyncCondition): Exception: " + e.getMessage());
		}		
	}	
	
	/**
	 * Leaves the filter type as it is; a list that was never created stays null.
	 */
	public void clearAllSyncFilters() {
		if (m_aSyncFilterList != null)
			m_aSyncFilterList.clear();
	}
	
	private Vector<TPC_SyncFilter> _getSyncFilterList() {
		try {
			if (m_aSyncFilterList == null)
				m_aSyncFilterList=new Vector<TPC_SyncFilter>();
		}
		catch(Exception e)	{
			Log.d(STR_LOG_TAG, "_getSyncFilterList: Exception: " + e.getMessage());
		}	
	
		return m_aSyncFilterList;
	}
	
	public void addSyncFilterToList(TPC_SyncFilter pSyncFilterToAdd) {
		try {
			_getSyncFilterList().add(pSyncFilterToAdd);
		}
		catch(Exception e) {
			Log.d(STR_LOG_TAG, "addSyncFilterToList: Exception: " + e.getMessage());
		}
	}
	
	public void setSyncFilterType(PTS_DBFilterField.eFilterType eType) {
		try {
			m_eFilterType=eType;
		}
		catch(Exception e) {
			Log.d(STR_LOG_TAG, "setSyncFilterType: Exception: " + e.getMessage());
		}
	}
	
	/**
	 * Returns false without building a client when _checkConditionsForProfile reports an offending
	 * condition (index 0 or more); otherwise returns the client's doSync result. _getNewSyncClient
	 * returns null only when setup throws, so a host id missing from the list still reaches
	 * doSync, with no address or port set by this class.
	 */
	public Boolean doSyncRequest(int nHostID, int nProfileID, int nProcessID) {
		Boolean bResult=false;
		try {
			int nOffendingCond=_checkConditionsForProfile(nProfileID);
			if (nOffendingCond >= 0)
				bResult=false;
			else {
				TPC_SyncClient pSyncClient=_getNewSyncClient(nHostID);
				if (pSyncClient == null)
					bResult=false;
				else {
					pSyncClient.setSyncProfileID(nProfileID);
					pSyncClient.setSyncProcessID(nProcessID);
					bResult=pSyncClient.doSync();
				}
			}
		}
		catch(Exception e) {
			Log.d(STR_LOG_TAG, "doSyncRequest: Exception: " + e.getMessage());
		}
	
		
		return bResult;
	}
	
	/**
	 * Public access to the same builder, for callers that configure and run the client themselves.
	 */
	public TPC_SyncClient getNewSyncClient(int nHostID) {
		return _getNewSyncClient(nHostID);
	}
	
	/**
	 * Gives the client this manager's session manager and filter vector plus the filter type as it
	 * stands now; a later setSyncFilterType call does not change the type held by clients already
	 * built.
	 */
	private TPC_SyncClient _getNewSyncClient(int nHostID) {
		
		TPC_SyncClient pNewClient=null;
		
		try {
			pNewClient=new TPC_SyncClient();
			pNewClient.setDialog(m_pDialog);
			pNewClient.setContext(getContext());
			pNewClient.setTPDeviceMgr(getTPDeviceMgr());
			pNewClient.setSessionMgr(_getSessionSyncMgr());
			pNewClient.setSyncFilters(_getSyncFilterList());
			pNewClient.setFilterType(m_eFilterType);
			
			// Host settings are applied only when the id is found; the client is returned either
			// way.
			PTS_TCPHost pSyncHost=getHostById(nHostID);
			if (pSyncHost != null) {
				pNewClient.setHostAddress(pSyncHost.getHostAddress());
				pNewClient.setHostPort(pSyncHost.getHostPort());
				pNewClient.setTCPSyncHost(pSyncHost);
			}
		}
		catch(Exception e) {
			Log.d(STR_LOG_TAG, "_getNewSyncClient: Exception: " + e.getMessage());
			// Any exception during setup discards the partly configured client, so doSyncRequest
			// sees null and returns false.
			pNewClient=null;
		}
		
		return pNewClient;
	}
	
	/* No conditions are evaluated; -1 means no offending condition. */
	private int _checkConditionsForProfile(int nProfileID) {
		int nOffendingConditionID=-1;
		return nOffendingConditionID;
	}
}
