package com.renvovia.pts.tracerplus.reporting;

import android.util.Log;

import java.util.Vector;

import org.apache.cordova.CordovaInterface;

/// <summary>
/// Class definition to handle management of variables.  Will carry the 
/// list of all variables built from the report xml file and provide
/// lookup handling of that list.
/// </summary>

public class PTS_VariableMgr
{
	/// <summary>
	/// Debugging Tag
	/// </summary>
	static final String STR_LOG_TAG = "PTS_VariableMgr";
	
	/// <summary>
	/// link to the context
	/// </summary>
	private CordovaInterface m_pContext = null;
	/// <summary>
	/// List of user defined variables.
	/// </summary>
	private Vector<PTS_Variable> m_aVarList = null;
	
    /// <summary>
    /// Default Constructor
    /// </summary>
	public PTS_VariableMgr(CordovaInterface pContextToSet)
	{
		m_pContext = pContextToSet;
	}
    
	/// <summary>
	/// Add this variable to the list of variables
	/// </summary>
	/// <param name="pVar">variable to add to list</param>
	/// <returns>position of var in list or -1 if failed</returns>
	public int addVariableToList(PTS_Variable pVar)
	{
		// The list is created on the first add. Before that, lookups return null and resets do
		// nothing.
		if (m_aVarList == null)
		{
			m_aVarList = new Vector<PTS_Variable>();
		}
		// Vector.add always returns true, so this returns the new index. Variables with a
		// duplicate name are accepted.
		return ((m_aVarList.add(pVar)) ? m_aVarList.size()-1 : -1);
	}
	
	/// <summary>
	/// spec the name of a variable and get the variable object that was loaded for it if it exists.
	/// </summary>
	/// <param name="sName">name of variable</param>
	/// <returns>variable refernce if found</returns>
	public PTS_Variable getVariableByName(String sName)
	{
		PTS_Variable pResult = null;
		if (m_aVarList == null)
		{
			return pResult;
		}
		try
		{
			int nVarCount = m_aVarList.size();
			for (int i = 0; i < nVarCount; i++)
			{
				PTS_Variable pVarToCheck = m_aVarList.get(i);
				if (pVarToCheck != null)
				{
					if (pVarToCheck.getName() != null)
					{
						// Matching ignores case and returns the first variable added under a name,
						// so a later duplicate is never found. A null name matches nothing.
						if (pVarToCheck.getName().equalsIgnoreCase(sName))
						{
							pResult = pVarToCheck;
							break;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			Log.d(STR_LOG_TAG, "getVariableByName: Exception: " + ex.getMessage());
		}
		return pResult;
	}
	
	/**
	 * Spec a section of a report and we reset all variables that should reset for that section
	 * @param eSection
	 */
	public void resetVarsForSection(PTS_ReportFormat.eTP_FormatState eSection)
	{
		try
		{
			if (m_aVarList != null)
			{
				int nVarCount = m_aVarList.size();
				for (int i = 0; i < nVarCount; i++)
				{
					PTS_Variable pVarToCheck = m_aVarList.get(i);
					if (pVarToCheck != null)
					{
						// Variables without a "reseton" attribute default to formatheader and are
						// reset with that section.
						if (pVarToCheck.getResetOnSection() == eSection)
						{
							// reset this variable if it matches the correct section
							pVarToCheck.resetVar();
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			Log.d(STR_LOG_TAG, "resetVarsForSection: Exception: " + ex.getMessage());
		}
	}
}
