/*
 * Reads the sync-response message, whose only payload is a process count, and keeps it in a field
 * that the accessors expose. processMsg takes the pull parser that the base class supplies for
 * this message and walks its events to the end of the document. It remembers the name of the
 * element it is inside, skipping the msg and msgdata wrappers, so that text inside proc_cnt can be
 * parsed as the count. The call returns false only if the parser throws.
 */
package com.midanor.tpconnect.messages;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class TPCMsg_SyncResponse extends TPCMsg_Base
{
	protected static String STR_LOG_TAG = "TPCMsg_SyncResponse";
    
	// variable members

	private int m_nSyncProcessCount = 0;
	
	// constructors
	public TPCMsg_SyncResponse()
	{		
        super();
		// The type and ID set here label every instance as a system begin-sync response.
		_setMsgType(TPCMsg_Base.eTPC_MsgType.eSystem);
		_setMsgID(TPCMsg_Base.eTPC_MsgID.eBeginSyncResponse);
	}
	
	// accessors
	
	private static String TPC_XML_ELE_SYNCRESPONSEPROCESSCOUNT = "proc_cnt";
    
    public void setSyncProcessCount(int nValue)
    {
        m_nSyncProcessCount = nValue;
    }
    
    public int getSyncProcessCount()
    {
        return(m_nSyncProcessCount);
    }
    
    @Override
	public Boolean processMsg()
    {
        Boolean bResult = false;
        String sCurrentTag = "";
        
        try
        {
            XmlPullParser xmlParser = _getPullParserForMsg();
            
            int eventType = xmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                    	// The wrapper elements are skipped so that sCurrentTag only ever holds a
                    	// payload element name.
                    	if (!(xmlParser.getName().equalsIgnoreCase(TPC_XML_ELE_MSG) || (xmlParser.getName().equalsIgnoreCase(TPC_XML_ELE_MSGDATA))))
                        {
                    		sCurrentTag = xmlParser.getName();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (sCurrentTag.equalsIgnoreCase(TPC_XML_ELE_SYNCRESPONSEPROCESSCOUNT))
                        {
                            try
                            {
                                // Integer.parseInt rejects surrounding whitespace and non-digits,
                                // so text such as " 5" takes the catch branch and the count
                                // becomes 0.
                                setSyncProcessCount(Integer.parseInt(xmlParser.getText()));
                            }
                            catch(Exception exc)
                            {
                                Log.d(STR_LOG_TAG, "processMsg-getSyncProcessCount: Exception : " + exc.getMessage());
                                setSyncProcessCount(0);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Text after an end tag belongs to no element
                        sCurrentTag = "";
                        break;
                }
                eventType = xmlParser.next();
            }
            // True only when the loop reaches END_DOCUMENT with no parser exception; a bad count
            // does not make this false.
            bResult = true;
        }
        catch(Exception exc)
        {
            Log.d(STR_LOG_TAG, "processMsg: Exception: " + exc.getMessage());
            bResult = false;
        }
    
        return(bResult);
    }
}
