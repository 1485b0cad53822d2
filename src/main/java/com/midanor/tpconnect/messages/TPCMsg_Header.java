/*
 * Builds and reads a fixed-length header that describes another message: its type, ID and length.
 * The pending fields hold those described values. Callers set them before createMsg, and
 * processMsg fills them from a received header. The header itself is a single msghdr element with
 * attributes, written without the usual message root, and the object expects 47 characters for it.
 */
package com.midanor.tpconnect.messages;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class TPCMsg_Header extends TPCMsg_Base {
    protected static String STR_LOG_TAG= "TPCMsg_Header";

    private static String TPC_XML_ELE_MSGHDR = "msghdr";
    private static String TPC_XML_ATTRIB_MSGLEN = "len";
    private static String TPC_XML_ATTRIB_MSGCHARCOUNT = "char";
    /**
     * Passed to setExpectedLen in the constructor as the length this header object expects.
     */
    public static int INT_MSGHEADER_FIXEDLEN = 47;

    /**
     * The pending fields describe the other message, not this header, whose own type is always
     * eHeader.
     */
    private eTPC_MsgType m_ePendingMsgType = eTPC_MsgType.eUnassigned;
    private eTPC_MsgID m_ePendingMsgID = eTPC_MsgID.eUnassigned;
    private int m_nPendingMsgLen = 0;
    private int m_nPendingCharCount = 0;

    public TPCMsg_Header() {
        super(); //Start of Object

        _setMsgType(eTPC_MsgType.eHeader);
        _setMsgID(eTPC_MsgID.eUnassigned);

        setExpectedLen(INT_MSGHEADER_FIXEDLEN);
        setPendingMsgType(eTPC_MsgType.eUnassigned);
        setPendingMsgID(eTPC_MsgID.eUnassigned);
        setPendingMsgLen(0);
        setPendingMsgCharCount(0);
    }

    public void setPendingMsgType (int nOrdinalValue) { setPendingMsgType(eTPC_MsgType.fromInt(nOrdinalValue)); }
    public void setPendingMsgType (eTPC_MsgType eValue) { m_ePendingMsgType = eValue; }
    public eTPC_MsgType getPendingMsgType () { return m_ePendingMsgType; }

    public void setPendingMsgID (int nOrdinalValue) { setPendingMsgID(eTPC_MsgID.fromInt(nOrdinalValue)); }
    public void setPendingMsgID (eTPC_MsgID eValue) { m_ePendingMsgID = eValue; }
    public eTPC_MsgID getPendingMsgID () { return m_ePendingMsgID; }

    public void setPendingMsgLen (int nValue) { m_nPendingMsgLen = nValue; }
    public int getPendingMsgLen () { return m_nPendingMsgLen; }

    public void setPendingMsgCharCount (int nValue) { m_nPendingCharCount = nValue; }
    public int getPendingMsgCharCount () { return m_nPendingCharCount; }

    public Boolean createMsg() {
        Boolean bResult = false;
        try {
            // _initXmlSerializer is used instead of _initAndCreateXMLMsgRootNode, so the output
            // holds only the msghdr element and no message root.
            XmlSerializer pSerializer = _initXmlSerializer();

            pSerializer.startTag(null, TPC_XML_ELE_MSGHDR);

            // Enum values are written as ordinals through the format strings, and processMsg maps
            // them back with parseInt and fromInt, so both ends must share the same enum order.
            pSerializer.attribute(null, TPC_XML_ATTRIB_MSGTYPE, String.format(STR_FORMATTER_MSGTYPE, getPendingMsgType().ordinal()));
            pSerializer.attribute(null, TPC_XML_ATTRIB_MSGID , String.format(STR_FORMATTER_MSGID, getPendingMsgID().ordinal()));
            pSerializer.attribute(null, TPC_XML_ATTRIB_MSGLEN , String.format(STR_FORMATTER_MSGLEN, getPendingMsgLen()));

            pSerializer.endTag(null, TPC_XML_ELE_MSGHDR);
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
    public Boolean processMsg () {
        Boolean bResult = false;

        try {
            XmlPullParser xmlParser = _getPullParserForMsg();
            int eventType  = xmlParser.getEventType ();

            while (eventType!= XmlPullParser.END_DOCUMENT) {
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        // A missing attribute gives null, and parseInt then throws, which is
                        // caught below and returns false.
                        if (xmlParser.getName().equalsIgnoreCase(TPC_XML_ELE_MSGHDR)) {
                            String sAttrib_MsgType = xmlParser.getAttributeValue(null,TPC_XML_ATTRIB_MSGTYPE);
                            String sAttrib_MsgID = xmlParser.getAttributeValue(null,TPC_XML_ATTRIB_MSGID);
                            String sAttrib_MsgLen = xmlParser.getAttributeValue(null,TPC_XML_ATTRIB_MSGLEN);

                            //Store results in the object
                            setPendingMsgType(Integer.parseInt(sAttrib_MsgType));
                            // The setters run in order, so if the ID fails to parse the pending
                            // type has already been updated.
                            setPendingMsgID(Integer.parseInt(sAttrib_MsgID));
                            setPendingMsgLen(Integer.parseInt(sAttrib_MsgLen));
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
