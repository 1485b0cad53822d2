/*
 * Parses a begin-sync response and keeps the process count found in its proc_cnt element.
 * processMsg walks the pull-parser events and records the latest start tag other than the msg and
 * msgdata wrappers. It converts TEXT to an int only while that tag is proc_cnt.
 */
package com.midanor.tpconnect.messages;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class TPCMsg_BeginSyncResponse extends TPCMsg_Base 
{
	protected static String STR_LOG_TAG = "TPCMsg_BeginSyncResponse";

	private static String TPC_XML_ELE_SYNCRESPONSEPROCESSCOUNT = "proc_cnt";

	/**
	 * The count stays 0 when the response has no proc_cnt element.
	 */
	private int  m_nSyncProcessCount = 0;

	public TPCMsg_BeginSyncResponse()
	{
		_setMsgType(eTPC_MsgType.eSystem);
		_setMsgID(eTPC_MsgID.eBeginSyncResponse);
	}

	public void setSyncProcessCount(int nValue) { m_nSyncProcessCount = nValue; }
	public int  getSyncProcessCount() { return m_nSyncProcessCount; }

	@Override
	public Boolean processMsg()
	{
		Boolean bResult = false;

		try
		{
			XmlPullParser xmlParser = _getPullParserForMsg();
			int nEventType = xmlParser.getEventType();
			String sCurrentTag = "";

			while(nEventType != XmlPullParser.END_DOCUMENT)
			{
				switch(nEventType)
				{
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					// The wrapper elements are skipped so they never become the current tag and
					// text is matched only against data elements.
					if((!xmlParser.getName().equalsIgnoreCase(TPCMsg_Base.TPC_XML_ELE_MSG)) &&
							(!xmlParser.getName().equalsIgnoreCase(TPCMsg_Base.TPC_XML_ELE_MSGDATA)))

					{
						sCurrentTag = xmlParser.getName();		    		
					}
					break;

				case XmlPullParser.TEXT:

					// The match ignores case, so PROC_CNT also counts.
					if(sCurrentTag.equalsIgnoreCase(TPC_XML_ELE_SYNCRESPONSEPROCESSCOUNT))
					{
						try
						{
							// Text that is not a plain integer, such as "abc" or " 5" with a
							// leading space, makes parseInt throw, and the count falls back to 0.
							setSyncProcessCount(Integer.parseInt(xmlParser.getText()));
						}
						catch(Exception e)
						{
							Log.d(STR_LOG_TAG,"processMsg-getSyncProcessCount: Exception : " + e.getMessage());
							setSyncProcessCount(0);
						}
					}
					break;

				case XmlPullParser.END_TAG:
					// Text after an end tag belongs to no element
					sCurrentTag = "";
					break;

				default:
					break;
				}

				nEventType = xmlParser.next();
			}

			// Success means only that parsing reached the end of the document; it is true even
			// when proc_cnt was missing.
			bResult = true;
		}
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG,"processMsg: Exception: " + e.getMessage());
		}

		return bResult;

	}
}
