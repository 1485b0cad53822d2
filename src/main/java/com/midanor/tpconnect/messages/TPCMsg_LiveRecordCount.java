/*
 * Asks the server for a live record count and reads the answer back. createMsg writes the profile
 * id, process id and session index inside the message-data element, then adds the inherited sync
 * filters. processMsg walks the reply with a pull parser and keeps the number found in a
 * total-records element in m_nResult, which getResult exposes. The ids come from getters on the
 * inherited sync-request base, so they must be set there before createMsg runs.
 */
package com.midanor.tpconnect.messages;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class TPCMsg_LiveRecordCount extends TPCMsg_SyncRequest {
    protected static String STR_LOG_TAG = "TPCMsg_LiveRecordCount";
    
    private static String TPC_XML_ELE_SYNCREQUESTPROFILEID = "prof_id";
    private static String TPC_XML_ELE_SYNCREQUESTPROCESSID = "proc_id";
    private static String TPC_XML_ELE_SESSIONIDX = "s_idx";
    private static String TPC_XML_ELE_RECCOUNT = "recordcount";
    private static String TPC_XML_ELE_TOTALRECORDS = "ttlrecs";
    
    /**
     * Stays -1 unless setSessionIndex is called, and is sent as-is.
     */
    private int m_nSessionIndex = -1;
    /**
     * Stays 0 until processMsg finds a total-records value, and becomes -1 if that text is not an
     * integer.
     */
    private int m_nResult = 0;
    
    public TPCMsg_LiveRecordCount() {
        super();

        this._setMsgType(TPCMsg_Base.eTPC_MsgType.eData);
        this._setMsgID(TPCMsg_Base.eTPC_MsgID.eLiveRecordCount);
    }
    
    public void setSessionIndex( int nIndex ) {
        this.m_nSessionIndex = nIndex;
    }
    public int getSessionIndex( ) {
        return this.m_nSessionIndex;
    }
    
    public int getResult() {
        return this.m_nResult;
    }
    
    public Boolean createMsg() {
        Boolean bResult = false;

        try {
            XmlSerializer pSerializer = this._initAndCreateXMLMsgRootNode();
                
            // data start node
            pSerializer.startTag(null, TPCMsg_SyncRequest.TPC_XML_ELE_MSGDATA);    

                // profile id
                pSerializer.startTag(null, TPC_XML_ELE_SYNCREQUESTPROFILEID);
                pSerializer.text(Integer.toString( this.getProfileID() ) );
                pSerializer.endTag(null, TPC_XML_ELE_SYNCREQUESTPROFILEID);

                // procesId
                pSerializer.startTag(null, TPC_XML_ELE_SYNCREQUESTPROCESSID);
                pSerializer.text(Integer.toString( this.getProcessID() ) );
                pSerializer.endTag(null, TPC_XML_ELE_SYNCREQUESTPROCESSID);

                // session index
                pSerializer.startTag(null, TPC_XML_ELE_SESSIONIDX);
                pSerializer.text(Integer.toString( this.getSessionIndex() ) );
                pSerializer.endTag(null, TPC_XML_ELE_SESSIONIDX);
                
                // filters
                super._addSyncFilters( pSerializer );
                
            // end <MsgData> tag
            pSerializer.endTag(null, TPCMsg_SyncRequest.TPC_XML_ELE_MSGDATA);

            // end msg
            pSerializer.endTag(null, TPCMsg_SyncRequest.TPC_XML_ELE_MSG);
                
            // serialize
            pSerializer.endDocument();
            pSerializer.flush();

			// Closed after flush and before the stream is stored as the raw message, so the stored
			// message is complete.
			this._getXmlOutputStream().close();
            
			this._setRawMsg( this._getXmlOutputStream() );
        }
        catch(Exception ex) {
            Log.d(STR_LOG_TAG, "createMsg: Exception: " + ex.getMessage());
            bResult = false;
        }

        return bResult;
    }

    public Boolean processMsg( ) {
        Boolean bResult = false;

        try  { 
            XmlPullParser xmlParser = this._getPullParserForMsg();

            int eventType = xmlParser.getEventType();
            String sCurrentTag = "";

            // Drives the parser one event at a time until the end of the document; only start-tag
            // and text events are acted on.
            while (eventType != XmlPullParser.END_DOCUMENT){  
                switch (eventType) { 
                    case XmlPullParser.START_TAG:
                         // The root and message-data wrapper tags are not tracked, so sCurrentTag
                         // holds the name of the most recent inner element.
                         if ( ! ( xmlParser.getName().equalsIgnoreCase( TPCMsg_SyncRequest.TPC_XML_ELE_MSG ) ) &&
                        	  ! ( xmlParser.getName().equalsIgnoreCase( TPCMsg_SyncRequest.TPC_XML_ELE_MSGDATA ) ) ) {
                        	 
                        	 if ( xmlParser.getName().equalsIgnoreCase( TPC_XML_ELE_RECCOUNT ) )
                        		 sCurrentTag = xmlParser.getName();
                        	 else
                            	 sCurrentTag = xmlParser.getName();
                         }
                         break;
                 	case XmlPullParser.TEXT:
                 		// Example: for <ttlrecs>42</ttlrecs> the start tag sets sCurrentTag to
                 		// "ttlrecs" and the text event parses 42 into m_nResult; the
                 		// case-insensitive match also accepts "TTLRECS".
                 		if ( sCurrentTag.equalsIgnoreCase( TPC_XML_ELE_TOTALRECORDS ) ) {
                 			try {
                 				this.m_nResult = Integer.parseInt( xmlParser.getText() );
                 			}
                 			catch ( Exception ex ) {
                 				// Text such as "abc" yields -1, which separates a bad value from
                 				// the default 0 that remains when no element appears.
                 				this.m_nResult = -1;
                 			}
                 		}
                 		
                 		break;
                }

                eventType = xmlParser.next();
            }

            // Set once the whole document has been walked, even if no total-records element
            // appeared; in that case m_nResult keeps its earlier value.
            bResult = true;
        }
        catch(Exception ex) {
            // A parse or stream error is logged and reported as false.
            Log.d(STR_LOG_TAG, "processMsg: Exception: " + ex.getMessage());
            bResult = false;
        }
        return bResult;
    }
}
