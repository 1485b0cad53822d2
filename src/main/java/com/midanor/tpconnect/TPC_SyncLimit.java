/*
 * Holds a row window for a sync profile and process, a starting row and a row limit, together with
 * ids for the limit, profile and process, all set and read through plain accessors. Every numeric
 * field starts at -1 until a setter assigns it.
 */
package com.midanor.tpconnect;

import org.json.JSONObject;

public class TPC_SyncLimit {
	private static String STR_LOG_TAG="TPC_SyncLimit";
	
	private int		m_nProfileId=-1;
	private int		m_nProcessId=-1;	
	private int		m_nLimitId=-1;
	private int		m_nStartingRow=-1;
	private int		m_nRowLimit=-1;
	
	public void setLimitId(int nValue) {
		m_nLimitId=nValue;
	}
	
	public int getLimitId() {
		return m_nLimitId;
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

	public void setStartingRow(int nValue) {
		m_nStartingRow=nValue;
	}
	
	public int getStartingRow() {
		return m_nStartingRow;
	}
	
	public void setRowLimit(int nValue) {
		m_nRowLimit=nValue;
	}
	
	public int getRowLimit() {
		return m_nRowLimit;
	}	
	
	public void initSyncLimitFromJson(JSONObject joFilter) {
		
	}
}
