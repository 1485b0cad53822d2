/*
 * Plain holder that pairs a session index and grid ID with the last record count seen for them;
 * setters store values without checks.
 */
package com.renvovia.pts.tracerplus.data;

/**
 * Holds the last known record count for a TracerPlus session index and GridID.
 */

public class PTS_DBRecordCountsStore 
{
	static final String STR_LOG_TAG = "PTS_DBRecordCountsStore"; 
	/**
	 * -1 marks an index or count that was never set; the grid ID starts empty.
	 */
	private int m_nSessionIndex = -1; 
	private String m_sGridID = ""; 
	private int m_nLastRecordCount = -1; 
	
	
	public void setSessionIndex(int nValue)
	{
		m_nSessionIndex = nValue; 
	}
	public int getSessionIndex()
	{
		return m_nSessionIndex; 
	}
	
	
	public void setGridID(String sValue)
	{
		m_sGridID = sValue; 
	}
	public String getGridID()
	{
		return m_sGridID; 
	}
	
	
	public void setLastRecordCount(int nValue)
	{
		m_nLastRecordCount = nValue; 
	}
	public int getLastRecordCount()
	{
		return m_nLastRecordCount; 
	}
}
