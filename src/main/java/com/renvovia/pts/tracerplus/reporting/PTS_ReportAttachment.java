/*
 * Pair of a report attachment's variable name and file extension, set only by the constructor and
 * returned unchanged by the getters; either may be null.
 */
package com.renvovia.pts.tracerplus.reporting;

/**
 * Holds the variable name and file extension of a report attachment. 
 */

public class PTS_ReportAttachment
{
	static final String STR_LOG_TAG = "PTS_ReportAttachment"; 
	
	private String m_sVariableName = null; 
	private String m_sAttachmentExtension = null;
	 
	
	public PTS_ReportAttachment(String sVariableName, String sExtension)
	{
		m_sVariableName = sVariableName; 
		m_sAttachmentExtension = sExtension; 
	}
	
	public String getVariableName()
	{
		return m_sVariableName; 	
	}
	public String getExtension()
	{
		return m_sAttachmentExtension; 
	}
	
}
