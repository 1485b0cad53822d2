/*
 * Holds how one field of a sync profile and process is overridden, namely its index, name and
 * database field type, set and read through plain accessors. The ids and the index start at -1,
 * the name empty, and the type ftText until setFieldType changes it.
 */
package com.midanor.tpconnect;

import com.renvovia.pts.tracerplus.data.PTS_TPDBField;

import org.json.JSONObject;

public class TPC_SyncOverrideField {
	private static String STR_LOG_TAG="TPC_SyncOverrideField";
	
	private int								m_nProfileId=-1;
	private int								m_nProcessId=-1;	
	/**
	 * -1 marks an index that has not been assigned.
	 */
	private int 							m_nFieldIndex=-1;
	private String							m_sFieldName="";
	private PTS_TPDBField.eTPDBFieldType	m_eFieldType=PTS_TPDBField.eTPDBFieldType.ftText;
	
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
	
	public void setFieldIndex(int nValue) {
		m_nFieldIndex=nValue;
	}
	
	public int getFieldIndex() {
		return m_nFieldIndex;
	}	
	
	public void setFieldName(String sValue) {
		m_sFieldName=sValue;
	}
	
	public String getFieldName() {
		return m_sFieldName;
	}	
	
	public void setFieldType(PTS_TPDBField.eTPDBFieldType eType) {
		m_eFieldType=eType;
	}
	
	public PTS_TPDBField.eTPDBFieldType getFieldType() {
		return m_eFieldType;
	}

	public void initSyncFilterFromJson(JSONObject joFilter) {
		
	}
}
