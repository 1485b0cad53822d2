/*
 * Loads and keeps the list of sync sessions. setSyncSessionMgr takes a JSON array whose objects
 * each carry a "session" array. It hands each of these to a new TPC_SyncSession for parsing and
 * appends the result. getSessionByIndex then finds a session by the index that parsing set. The
 * list is created lazily and emptied at the start of each load.
 */
package com.midanor.tpconnect;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TPC_SyncSessionMgr
{
	private static String STR_LOG_TAG = "TPC_SyncSessionMgr";
	public static String STR_JSON_PROP_SESSION = "session";
		
	private Context m_pContext = null;
	private Vector<TPC_SyncSession> m_aSessionList = null;
	
	public void setContext(Context pValue)
	{
		m_pContext = pValue;
	}

	public Context getContext()
	{
		return m_pContext;
	}
	
	public void setSyncSessionMgr(JSONArray jaSessionList)
	{		
		// A null argument returns early and leaves the previous list untouched.
		if (jaSessionList != null)
		{
			try
			{
				//count of sessions
				 int nCount = jaSessionList.length(); 

				// Clearing happens before parsing, so a load that fails midway leaves only the
				// sessions parsed before the error.
				_getSessionList().clear();
				 //Loop through all sessions
				for (int i = 0; i < nCount; i++)
				{
					 JSONObject joSession = jaSessionList.getJSONObject(i);
					 if (joSession != null)
					 {
						 // getJSONArray throws when an object lacks "session", which ends the
						 // whole loop through the catch.
						 JSONArray joSessionSettingList = joSession.getJSONArray(STR_JSON_PROP_SESSION);
						 if (joSessionSettingList != null)
						 {
							TPC_SyncSession pNewSession = new TPC_SyncSession();
							pNewSession.initSyncSessionFromJson(joSessionSettingList);
							addSessionToList(pNewSession);
						 }
					 }	
				}
			}
			catch (JSONException e)
			{
				Log.d(STR_LOG_TAG, "setSyncSessionMgr: Exception: " + e.getMessage());
			}
		}		
	}
	
	/**
	 * Returns the first session whose parsed index matches, or null when the list is empty or has
	 * no match.
	 */
	public TPC_SyncSession getSessionByIndex(int nIndex)
	{
		try
		{
			int nLength = _getSessionList().size();
			for (int i = 0; i < nLength; i++)
			{
				TPC_SyncSession pSession = _getSessionList().get(i);
				if (pSession != null && pSession.getIndex() == nIndex)
				{
					return pSession;
				}
			}
		}
		catch (Exception e)
		{
		    Log.d(STR_LOG_TAG, "getSessionByIndex: Exception: " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Returns the field directly, which is null until a list method has run, unlike
	 * _getSessionList.
	 */
	public Vector<TPC_SyncSession> getSessionList()
	{
		return m_aSessionList;
	}
	private Vector<TPC_SyncSession> _getSessionList()
	{
		try
		{
			if (m_aSessionList == null)
			{
				m_aSessionList = new Vector<TPC_SyncSession>();
			}
		}
		catch (Exception e)
		{
		    Log.d(STR_LOG_TAG, "_getSessionList: Exception: " + e.getMessage());
		}
		return m_aSessionList;
	}
	public void addSessionToList(TPC_SyncSession pSessionToAdd)
	{
		try
		{
			_getSessionList().add(pSessionToAdd);
		}
		catch (Exception e)
		{
		    Log.d(STR_LOG_TAG, "addSessionToList: Exception: " + e.getMessage());
		}
	}
}
