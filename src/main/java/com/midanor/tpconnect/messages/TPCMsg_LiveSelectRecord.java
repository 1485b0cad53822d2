/*
 * Builds the XML request that selects records in a live session. The profile and process ids come
 * from the inherited sync-request base and the session index is set here. The inherited filter,
 * limit and override sections follow, in that order, inside the message-data element. The finished
 * document is stored as the raw message; failures are only logged.
 */
package com.midanor.tpconnect.messages;

import android.util.Log;

import org.xmlpull.v1.XmlSerializer;

public class TPCMsg_LiveSelectRecord extends TPCMsg_SyncRequest {
    protected static String STR_LOG_TAG = "TPCMsg_LiveSelectRecord";
    
    private static String TPC_XML_ELE_SYNCREQUESTPROFILEID = "prof_id";
    private static String TPC_XML_ELE_SYNCREQUESTPROCESSID = "proc_id";
    private static String TPC_XML_ELE_SESSIONIDX = "s_idx";
    
    /**
     * Stays -1 unless set; there is no getter, and only createMsg reads it.
     */
    private int m_nSessionIndex = -1;
    
    public TPCMsg_LiveSelectRecord() {
        super();

        this._setMsgType(TPCMsg_Base.eTPC_MsgType.eData);
        this._setMsgID(TPCMsg_Base.eTPC_MsgID.eLiveSelectRecords);
    }
    
    public void setSessionIndex( int nIndex ) {
        this.m_nSessionIndex = nIndex;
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
                // Reads the field directly, since this class has no getter for it.
                pSerializer.text(Integer.toString( this.m_nSessionIndex ) );
                pSerializer.endTag(null, TPC_XML_ELE_SESSIONIDX);
                
                // filters
                super._addSyncFilters( pSerializer );
                
                // sync limits
                super._addSyncLimits( pSerializer );
                
                // add any sync overrides
                super._addSyncOverrides( pSerializer );
                
            // end <MsgData> tag
            pSerializer.endTag(null, TPCMsg_SyncRequest.TPC_XML_ELE_MSGDATA);

            // end msg
            pSerializer.endTag(null, TPCMsg_SyncRequest.TPC_XML_ELE_MSG);
                
            // serialize
            pSerializer.endDocument();
            pSerializer.flush();

			// Closed after flush and before the stream is stored as the raw message.
			this._getXmlOutputStream().close();
            
			this._setRawMsg( this._getXmlOutputStream() );
        }
        catch(Exception ex) {
            // Serializer or stream failures are only logged at debug level here.
            Log.d(STR_LOG_TAG, "createMsg: Exception: " + ex.getMessage());
            bResult = false;
        }

        return bResult;
    }
}
