/*
 * Reads the account, subject and recipients of a message report from three named variables in the
 * inherited variable manager. Each getter returns an empty string when the manager or the variable
 * is missing, and otherwise the variable's string value.
 */
package com.renvovia.pts.tracerplus.reporting;

import org.apache.cordova.CordovaInterface;

public class PTS_ReportFormat_Message extends PTS_ReportFormat
{
	static final String STR_LOG_TAG = "PTS_ReportFormat_Message"; 
	
	/**
	 * The other variable names to refer to to load data. 
	 */
	static String STR_VARNAME_MESSAGEACCOUNT = "message_account"; 
	static String STR_VARNAME_MESSAGESUBJECT = "message_subject"; 
	static String STR_VARNAME_MESSAGERECIPIENTS = "message_recipients";
	
	public PTS_ReportFormat_Message(CordovaInterface pContextToSet)
	{
		super(pContextToSet); 
	}
	
	
	/**
	 * Calls getValue_AsString(false) and retries with true only when that returns null; the other
	 * two getters follow the same steps with their own variable names.
	 */
	public String getAccount()
	{
		String sResult = ""; 
		if (_getVarMgr() == null)
		{
			sResult = ""; 
		}
		else
		{
			sResult = ""; 
			PTS_Variable pVar = _getVarMgr().getVariableByName(STR_VARNAME_MESSAGEACCOUNT); 
			if (pVar != null)
			{
				sResult = pVar.getValue_AsString(false); 
				// If the true form also returns null, null is returned rather than the empty
				// default.
				if (sResult == null)
				{
					sResult = pVar.getValue_AsString(true); 
				}
			}
		}
		return sResult; 
	}
	
	public String getSubject()
	{
		String sResult = ""; 
		if (_getVarMgr() == null)
		{
			sResult = ""; 
		}
		else
		{
			sResult = ""; 
			PTS_Variable pVar = _getVarMgr().getVariableByName(STR_VARNAME_MESSAGESUBJECT); 
			if (pVar != null)
			{
				sResult = pVar.getValue_AsString(false); 
				if (sResult == null)
				{
					sResult = pVar.getValue_AsString(true); 
				}
			}
		}
		return sResult; 
	}
	public String getRecipients()
	{
		String sResult = ""; 
		if (_getVarMgr() == null)
		{
			sResult = ""; 
		}
		else
		{
			sResult = ""; 
			PTS_Variable pVar = _getVarMgr().getVariableByName(STR_VARNAME_MESSAGERECIPIENTS); 
			if (pVar != null)
			{
				sResult = pVar.getValue_AsString(false); 
				if (sResult == null)
				{
					sResult = pVar.getValue_AsString(true); 
				}
			}
		}
		return sResult; 
	}
	
}
