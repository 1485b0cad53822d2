/*
 * Heartbeat system message with no payload. createMsg emits only the standard message root, closes
 * the stream and stores it as the raw message, and processMsg accepts any received heartbeat
 * without parsing it.
 */
package com.midanor.tpconnect.messages;

import android.util.Log;

import org.xmlpull.v1.XmlSerializer;

public class TPCMsg_HeartBeat extends TPCMsg_Base {
    protected static String STR_LOG_TAG= "TPCMsg_HeartBeat";

    public TPCMsg_HeartBeat() {
        super(); //Start of Object
        _setMsgType(eTPC_MsgType.eSystem);
        _setMsgID(eTPC_MsgID.eHeartBeat);
    }

    public Boolean createMsg() {
        Boolean bResult = false;

        try {
            XmlSerializer pSerializer = _initAndCreateXMLMsgRootNode();
            pSerializer.endTag(null, TPC_XML_ELE_MSG);
            pSerializer.endDocument();
            pSerializer.flush();
            _getXmlOutputStream().close();
            _setRawMsg(_getXmlOutputStream());
            bResult = true;
        } catch (Exception e) {
            Log.d(STR_LOG_TAG,"createMsg: Exception: " + e.getMessage());
            bResult = false;
        }

        return bResult;
    }
    /**
     * Nothing is read from the body, so this always succeeds.
     */
    public Boolean processMsg () {
        return true;
    }
}
