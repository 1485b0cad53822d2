/*
 * Holds one sync session's settings, parsed by position from a three-element JSON array. Element 0
 * supplies the session index. Element 1's "tpclive" object supplies the live flag, host id and
 * profile id. Element 2's "fields" array supplies field definitions, each loaded into its own
 * PTS_TPDBField. initSyncSessionFromJson fills state through the setters and addFieldToList. Every
 * list method reaches the field list through _getFieldList, which creates it on first use, so
 * lookups and include/exclude toggles work even before any field was added. Each method catches
 * and logs its own exceptions rather than passing them to the caller.
 */
package com.midanor.tpconnect;

import android.content.Context;
import android.util.Log;

import com.renvovia.pts.tracerplus.data.PTS_TPDBField;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TPC_SyncSession
{
	private static String STR_LOG_TAG = "TPC_SyncSession";

	/**
	 * JSON keys read by initSyncSessionFromJson; "enabled", "profileid" and "hostid" are looked up
	 * inside the "tpclive" object, not at the top level of an element.
	 */
	public static String STR_JSON_PROP_SESSIONINDEX = "sessionindex";
	public static String STR_JSON_PROP_TPCLIVE = "tpclive";
	public static String STR_JSON_PROP_TPCLIVEENABLED = "enabled";
	public static String STR_JSON_PROP_TPCLIVEPROFILEID = "profileid";
	public static String STR_JSON_PROP_TPCLIVEHOSTID = "hostid";
	public static String STR_JSON_PROP_FIELDS = "fields";
	
	private Context m_pContext = null;
	private String m_sName = null;
	private int m_nIndex = 0;
	private Boolean m_bTPCLiveEnabled = false;
	/**
	 * Both ids stay at -1 when the JSON lacks the key, because their setters run only when the key
	 * is present.
	 */
	private int m_nTPCLiveHostID = -1;
	private int m_nTPCLiveProfileID = -1;
	/**
	 * Not read from JSON; it changes only through setAppendIfNotFoundOnSubmit.
	 */
	private Boolean m_bAppendIfNotFoundOnSubmit = false;
	/**
	 * Null until the first _getFieldList call creates it.
	 */
	private Vector<PTS_TPDBField> m_aFieldList = null;
	
	public void setContext(Context pValue)
	{
		m_pContext = pValue;
	}
	public Context getContext()
	{
		return m_pContext;
	}
	public void setName(String sValue)
	{
		m_sName = sValue;
	}
	public String getName()
	{
		return m_sName;
	}
	public int getIndex()
	{
		return m_nIndex;
	}
	public void setIndex(int nValue)
	{
		m_nIndex = nValue;
	}
	public void setTPCLiveEnabled(Boolean bValue)
	{
		m_bTPCLiveEnabled = bValue;
	}
	public Boolean getTPCLiveEnabled()
	{
		return m_bTPCLiveEnabled;
	}
	public void setAppendIfNotFoundOnSubmit(Boolean bValue)
	{
		m_bAppendIfNotFoundOnSubmit = bValue;
	}
	public Boolean getAppendIfNotFoundOnSubmit()
	{
		return m_bAppendIfNotFoundOnSubmit;
	}
	public void setTPCLiveHostID(int nValue)
	{
		m_nTPCLiveHostID = nValue;
	}
	public int getTPCLiveHostID()
	{
		return m_nTPCLiveHostID;
	}
	public void setTPCLiveProfileID(int nValue)
	{
		m_nTPCLiveProfileID = nValue;
	}
	public int getTPCLiveProfileID()
	{
		return m_nTPCLiveProfileID;
	}
	/**
	 * A null array is ignored. The field list is not cleared first, so parsing twice appends every
	 * field again. A missing or non-object element throws JSONException, which the catch below
	 * logs; steps after the failure are skipped, while values and fields already stored are kept.
	 */
	public void initSyncSessionFromJson(JSONArray jaSession)
	{		
		if (jaSession != null)
		{
			try
			{		
				//Fetch Session Properties
				 JSONObject joSessionSettingObj = jaSession.getJSONObject(0);				
				 if (joSessionSettingObj != null)
				 {
		    		 // An absent key leaves the index unchanged, which is 0 for a new object.
		    		 if (joSessionSettingObj.has(STR_JSON_PROP_SESSIONINDEX))
		    		 {
		    			 int nSessionIndex = joSessionSettingObj.getInt(STR_JSON_PROP_SESSIONINDEX);
		    			 setIndex(nSessionIndex); 
		    		 }
				 }
				 				 				 
				 //Fetch TPC Live Properties
				 JSONObject joTPCLiveObj = jaSession.getJSONObject(1);
				 // optJSONObject yields null when "tpclive" is missing or is not an object, so the
				 // live settings simply keep their defaults. By contrast, a missing element 1
				 // throws and skips the field list as well.
				 JSONObject pTPCLiveProperties = joTPCLiveObj.optJSONObject(STR_JSON_PROP_TPCLIVE);
				 if (pTPCLiveProperties != null)
				 {
					if (pTPCLiveProperties.has(STR_JSON_PROP_TPCLIVEENABLED))
		    		{
		    			Boolean bTPCLiveEnabled = pTPCLiveProperties.getBoolean(STR_JSON_PROP_TPCLIVEENABLED);
		    			setTPCLiveEnabled(bTPCLiveEnabled);
		    		}
				    if (pTPCLiveProperties.has(STR_JSON_PROP_TPCLIVEHOSTID))
				    {
				    	int nTPCLiveHostID = pTPCLiveProperties.getInt(STR_JSON_PROP_TPCLIVEHOSTID);
				    	setTPCLiveHostID(nTPCLiveHostID);
				    }
				    if (pTPCLiveProperties.has(STR_JSON_PROP_TPCLIVEPROFILEID))
		    		{
				    	int nTPCLiveProfileID = pTPCLiveProperties.getInt(STR_JSON_PROP_TPCLIVEPROFILEID);
				    	setTPCLiveProfileID(nTPCLiveProfileID);
		    		}
				 }
				 
				 //Fetch Fields List
				 JSONObject joFieldsObj = jaSession.getJSONObject(2);
				 if (joFieldsObj != null)
				 {
					 if (joFieldsObj.has(STR_JSON_PROP_FIELDS))
					 {
						 // getJSONArray throws when "fields" is not an array, which ends parsing
						 // through the catch.
						 JSONArray joFieldList = joFieldsObj.getJSONArray(STR_JSON_PROP_FIELDS);
						 if (joFieldList != null)
						 {
							 int nFieldCount = joFieldList.length();
							 for (int j = 0; j < nFieldCount; j++)
							 {
								 // A non-object entry throws here and stops the loop; fields from
								 // earlier entries remain in the list.
								 JSONObject joField = joFieldList.getJSONObject(j);
								 if (joField != null)
								 {
									 PTS_TPDBField pNewField = new PTS_TPDBField();
									 pNewField.initFromJson(joField);
									 addFieldToList(pNewField);
								 }
							 }
						 }
					 }					 
				 }
			}
			catch (JSONException e)
			{
				// Errors are only logged at debug level; the object keeps whatever was parsed
				// before the failure.
				Log.d(STR_LOG_TAG, "initSyncSessionFromJson: Exception: " + e.getMessage());
			}
		}		
	}	

	private Vector<PTS_TPDBField> _getFieldList()
	{
		try
		{
			if (m_aFieldList == null)
			{
				m_aFieldList = new Vector<PTS_TPDBField>();
			}
		}
		catch (Exception e)
		{
		    Log.d(STR_LOG_TAG, "_getFieldList: Exception: " + e.getMessage());
		}
		return m_aFieldList;
	}
	/**
	 * A null argument is stored as-is, since Vector accepts null; the search and toggle loops skip
	 * null entries.
	 */
	public void addFieldToList(PTS_TPDBField pFieldToAdd)
	{
		try
		{
			_getFieldList().add(pFieldToAdd);
		}
		catch (Exception e)
		{
		    Log.d(STR_LOG_TAG, "addFieldToList: Exception: " + e.getMessage());
		}
	}		
	/**
	 * Linear search in insertion order that returns the first match, or null for an empty list.
	 * Example: for stored fields with indexes 3, 5 and 3, a request for 3 returns the earlier
	 * field.
	 */
	public PTS_TPDBField getFieldByFieldIndex(int nFieldIndex)
	{
		try
		{
			int nLength = _getFieldList().size();
			for (int i = 0; i < nLength; i++)
			{
				PTS_TPDBField pField = _getFieldList().get(i);
				if (pField != null && pField.getFieldIndex() == nFieldIndex)
				{
					return pField;
				}
			}
		}
		catch (Exception e)
		{
		    Log.d(STR_LOG_TAG, "getFieldByFieldIndex: Exception: " + e.getMessage());
		}
		return null;
	}
	/**
	 * Sets the include flag on every non-null field; setAllFieldsExcludedInSubmit below is its
	 * counterpart and clears the same flag.
	 */
	public void setAllFieldsIncludedInSubmit()
	{
		try
		{
			int nLength = _getFieldList().size();
			for (int i = 0; i < nLength; i++)
			{
				PTS_TPDBField pField = _getFieldList().get(i);
				if (pField != null)
				{
					pField.setIncludeInSubmit(true);
				}
			}
		}
		catch (Exception e)
		{
		    Log.d(STR_LOG_TAG, "setAllFieldsIncludedInSubmit: Exception: " + e.getMessage());
		}
	}	
	public void setAllFieldsExcludedInSubmit()
	{
		try
		{
			int nLength = _getFieldList().size();
			for (int i = 0; i < nLength; i++)
			{
				PTS_TPDBField pField = _getFieldList().get(i);
				if (pField != null)
				{
					pField.setIncludeInSubmit(false);
				}
			}
		}
		catch (Exception e)
		{
		    Log.d(STR_LOG_TAG, "setAllFieldsExcludedInSubmit: Exception: " + e.getMessage());
		}
	}
}
