/*
 * Holds one sync filter condition: profile, process, filter id, field index, comparison value and
 * operator. It is filled either through its setters or from a JSON object, and it can report the
 * operator as a small integer code. TPC_SyncMgr builds these from a where-clause array or a filter
 * list and passes the collected list to each sync client it creates.
 */
package com.midanor.tpconnect;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TPC_SyncFilter {
	private static String STR_LOG_TAG="TPC_SyncFilter"; 
	
	public static String STR_JSON_PROP_SESSIONINDEX="sessionindex";
	public static String STR_JSON_PROP_FIELDS="fields";
	
	private Context		m_pContext=null;
	private int			m_nProfileId=-1;
	private int			m_nProcessId=-1;	
	private int			m_nFilterId=-1;	
	/**
	 * -1 means unset; TPC_SyncMgr stores the incoming f_idx plus one here, so it holds 0 when
	 * f_idx is absent.
	 */
	private int 		m_nFieldIndex=-1;
	private String		m_sValue="";
	/**
	 * Defaults to equality, which getOperatorAsHashCode maps to code 0.
	 */
	private String		m_sOperator="=";	
	
	public void setContext(Context pValue) {
		m_pContext=pValue;
	}
	
	public Context getContext() {
		return m_pContext;
	}	
	
	public void setProfileId(int nValue) {
		m_nProfileId=nValue;
	}
	
	public int getProfileId() {
		return m_nProfileId;
	}
	
	public void setProcessId(int nValue) {
		m_nProcessId=nValue;
	}
	
	public int getProcessId() {
		return m_nProcessId;
	}	
	
	public void setFilterId(int nValue) {
		m_nFilterId=nValue;
	}	
	
	public int getFilterId() {
		return m_nFilterId;
	}	
	
	public void setFieldIndex(int nValue) {
		m_nFieldIndex=nValue;
	}
	
	public int getFieldIndex() {
		return m_nFieldIndex;
	}	
	
	public void setOperator(String sValue) {
		m_sOperator=sValue;
	}
	
	public String getOperator() {
		return m_sOperator;
	}	
	
	/**
	 * Matches the operator text without regard to case and maps =, <>, LIKE, >, >=, <, <= to 0
	 * through 6 in that order; for example "like" gives 2. Any other string falls through to 0,
	 * the same code as "=". A null operator throws inside the try, is logged and also yields 0.
	 */
	public int getOperatorAsHashCode() {
		int nResult=0;
		try {
			if (m_sOperator.equalsIgnoreCase("="))
				nResult=0;
			else if (m_sOperator.equalsIgnoreCase("<>"))
				nResult=1;	
			else if (m_sOperator.equalsIgnoreCase("LIKE"))
				nResult=2;
			else if (m_sOperator.equalsIgnoreCase(">"))
				nResult=3;
			else if (m_sOperator.equalsIgnoreCase(">="))
				nResult=4;
			else if (m_sOperator.equalsIgnoreCase("<"))
				nResult=5;		
			else if (m_sOperator.equalsIgnoreCase("<="))
				nResult=6;				
		}
		catch(Exception e) {
			Log.d(STR_LOG_TAG, "Exception during getOperatorAsHashCode: " + e.getMessage());
		}
		return nResult;
	}
	
	public void setValue(String sValue) {
		m_sValue=sValue;
	}
	
	public String getValue() {
		return m_sValue;
	}
	
	/**
	 * Reads the four keys in order; if one is missing, the JSONException stops the reads, leaving
	 * earlier fields assigned and later ones at their previous values. Field index and operator
	 * are not read and keep their current values. A null object changes nothing.
	 */
	public void initSyncFilterFromJson(JSONObject joFilter) {
		if (joFilter != null) {
			try {
				m_nProfileId=joFilter.getInt("profileid");
				m_nProcessId=joFilter.getInt("processid");
				m_nFilterId=joFilter.getInt("filterid");				
				m_sValue=joFilter.getString("value");
			}
			catch(JSONException e) {
				Log.d(STR_LOG_TAG, "initSyncFilterFromJson: Exception: " + e.getMessage());
			}
		}
	}	
}
