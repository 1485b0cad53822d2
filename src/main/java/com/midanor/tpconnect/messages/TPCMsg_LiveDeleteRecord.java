/*
 * Builds a delete-data request that reuses the inherited sync request profile ID, process ID and
 * sync filters, and adds a session index. createMsg writes those three values as text elements
 * inside the data element, appends the inherited filters, then closes the stream and stores it as
 * the raw message. It shares the eData and eDeleteData identity with TPCMsg_DeleteData, but writes
 * its own element names.
 */
package com.midanor.tpconnect.messages;

import android.util.Log;

import org.xmlpull.v1.XmlSerializer;

public class TPCMsg_LiveDeleteRecord extends TPCMsg_SyncRequest {
    protected static String STR_LOG_TAG= "TPCMsg_LiveDeleteRecord";

    /**
     * Written as "-1" in the s_idx element if never set.
     */
    private int m_nSessionIndex = -1;
    private int m_nResult = 0;

    //////////////////////////
    //XML element and attribute initializers
    private static String TPC_XML_ELE_SYNCREQUESTPROFILEID = "prof_id";
    private static String TPC_XML_ELE_SYNCREQUESTPROCESSID = "proc_id";
    private static String TPC_XML_ELE_SESSIONIDX = "s_idx";

    public TPCMsg_LiveDeleteRecord() {
        super(); //Start of Object

        _setMsgType(eTPC_MsgType.eData);
        _setMsgID(eTPC_MsgID.eDeleteData);
    }

    public void setSessionIndex (int nValue) {m_nSessionIndex = nValue; }
    public int getSessionIndex () { return m_nSessionIndex;  }

    public int getResult () { return m_nResult;}

    public Boolean createMsg() {
        Boolean bResult = false;

        try {
            XmlSerializer pSerializer = _initAndCreateXMLMsgRootNode();

            pSerializer.startTag(null, TPC_XML_ELE_MSGDATA);

            pSerializer.startTag(null, TPC_XML_ELE_SYNCREQUESTPROFILEID);
            pSerializer.text(Integer.toString(getProfileID()));
            pSerializer.endTag(null, TPC_XML_ELE_SYNCREQUESTPROFILEID);

            pSerializer.startTag(null, TPC_XML_ELE_SYNCREQUESTPROCESSID);
            pSerializer.text(Integer.toString(getProcessID()));
            pSerializer.endTag(null, TPC_XML_ELE_SYNCREQUESTPROCESSID);

            pSerializer.startTag(null, TPC_XML_ELE_SESSIONIDX);
            pSerializer.text(Integer.toString(getSessionIndex()));
            pSerializer.endTag(null, TPC_XML_ELE_SESSIONIDX);

            // Filters are appended after the three value elements and before the data element is
            // closed, so they end up inside it.
            _addSyncFilters(pSerializer);

            pSerializer.endTag(null, TPC_XML_ELE_MSGDATA);
            pSerializer.endTag(null, TPC_XML_ELE_MSG);
            pSerializer.endDocument();
            pSerializer.flush();
            _getXmlOutputStream().close();
            _setRawMsg(_getXmlOutputStream());

        } catch (Exception e) {
            Log.d(STR_LOG_TAG,"createMsg: Exception: " + e.getMessage());
            bResult = false;
        }

        return bResult;
    }
    /**
     * Only checks that a parser can be created for the raw message. No values are read, so
     * getResult keeps returning 0.
     */
    public Boolean processMsg () {
        Boolean bResult = false;

        try {
            _getPullParserForMsg();
            bResult = true;
        } catch (Exception e) {
            Log.d(STR_LOG_TAG,"processMsg: Exception: " + e.getMessage());
            bResult = false;
        } finally {
            return bResult;
        }
    }
}
