/*
 * Carries a system error message whose only payload is a comment string. createMsg writes the
 * standard message root and a data element holding the comment, then closes the output and stores
 * it as the raw message. processMsg reads the comment back from a received message's XML.
 */
package com.midanor.tpconnect.messages;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class TPCMsg_Error extends TPCMsg_Base {
    protected static String STR_LOG_TAG= "TPCMsg_Error";
    private String m_sErrorComment;

    public TPCMsg_Error () {
        super(); //Start of Object

        _setMsgType(eTPC_MsgType.eSystem);
        _setMsgID(eTPC_MsgID.eError);
    }

    public void setErrorComment ( String sValue) { m_sErrorComment = sValue; }
    public String getErrorComment () { return m_sErrorComment; }

    /**
     * Returns true only when every serializer step and the stream close succeed. Any exception is
     * logged and turns into false.
     */
    public Boolean createMsg() {
        Boolean bResult = false;

        try {

            XmlSerializer pSerializer = _initAndCreateXMLMsgRootNode();

            pSerializer.startTag(null, TPC_XML_ELE_MSGDATA);

            pSerializer.startTag(null, TPC_XML_ELE_COMMENT);
            pSerializer.text(getErrorComment());
            pSerializer.endTag(null, TPC_XML_ELE_COMMENT);

            pSerializer.endTag(null, TPC_XML_ELE_MSGDATA);
            pSerializer.endTag(null, TPC_XML_ELE_MSG);
            pSerializer.endDocument();
            pSerializer.flush();
            // The stream is flushed and closed before it is handed to _setRawMsg, so the stored
            // message is complete.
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
     * Only text inside a comment element is kept. If several appear, the last one wins, and a
     * message without one leaves the comment unchanged.
     */
    public Boolean processMsg () {
        Boolean bResult = false;

        try {
            XmlPullParser xmlParser = _getPullParserForMsg();
            int eventType  = xmlParser.getEventType ();
            String sCurrentTag = "";
            while (eventType!= XmlPullParser.END_DOCUMENT) {
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        // Root and data wrappers are skipped so they never become the current tag.
                        if (xmlParser.getName().equalsIgnoreCase(TPC_XML_ELE_MSG)  ||
                                xmlParser.getName().equalsIgnoreCase(TPC_XML_ELE_MSGDATA)) {
                            //Ignore
                            break;
                        }
                        sCurrentTag = xmlParser.getName();
                        break;
                    case XmlPullParser.END_TAG:
                        // Text after an end tag belongs to no element
                        sCurrentTag = "";
                        break;
                    case XmlPullParser.TEXT: //value
                        if (sCurrentTag.equalsIgnoreCase(TPC_XML_ELE_COMMENT)) {
                            try {
                                setErrorComment(xmlParser.getText());
                            } catch (Exception ex){
                                // A fixed fallback text is stored if reading the comment text
                                // throws, so the message still parses as true.
                                setErrorComment("Unknown error comment: Error parsing Error message.");
                            }
                            break;
                        }
                        break;
                }

                eventType = xmlParser.next();
            }
            bResult = true;
        } catch (Exception e) {
            Log.d(STR_LOG_TAG,"processMsg: Exception: " + e.getMessage());
            bResult = false;
        }

        return bResult;
    }
}
