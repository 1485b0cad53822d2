/*
 * Base for message objects. It keeps a message's type, id, expected and true lengths, and its raw
 * character text. It gives subclasses two helpers: a pull parser that reads the raw text, and
 * serializers that write new XML into one shared byte stream. _initAndCreateXMLMsgRootNode opens a
 * "msg" element whose type and id attributes are the enum ordinals padded to three digits.
 * createHeaderMsg builds a TPCMsg_Header from this message's id, type and raw text length. The
 * nested enums turn wire integers back into constants through fromInt. createMsg and processMsg
 * throw unless overridden.
 */
package com.midanor.tpconnect.messages;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class TPCMsg_Base
{
    private static String STR_LOG_TAG = "TPCMsg_Base";

    //Constants:
    protected static String TPC_XML_ELE_MSG = "msg";
    /**
     * Element and attribute names used in the message XML.
     */
    protected static String TPC_XML_ATTRIB_MSGTYPE = "type";
    protected static String TPC_XML_ATTRIB_MSGID = "id";
    protected static String TPC_XML_ELE_MSGDATA = "md";
    protected static String TPC_XML_ELE_OPTIONS = "opts";
    protected static String TPC_XML_ELE_SYNCDIRECTION = "syncdir";
    protected static String TPC_XML_ELE_SYNCUPDATETYPE = "syncut";
    protected static String TPC_XML_ELE_DATATABLETYPE = "dttype";
    protected static String TPC_XML_ELE_SESSIONINDEX = "s_idx";
    protected static String TPC_XML_ELE_DDFIELDINDEX = "dd_idx";
    protected static String TPC_XML_ELE_RECORDCOUNTONLY = "rcnt_only";
    protected static String TPC_XML_ELE_RECORDSPERMSG = "recs_pmsg";
    protected static String TPC_XML_ELE_TOTALRECORDS = "ttlrecs";
    protected static String TPC_XML_ELE_FIELDS = "flds";
    protected static String TPC_XML_ELE_FIELD = "fld";
    protected static String TPC_XML_ELE_FIELDNAME = "fn";
    /**
     * TPC_XML_ATTRIB_FIELDINDEX and TPC_XML_ATTRIB_FILTERINDEX below share the same name, "f_idx".
     */
    protected static String TPC_XML_ATTRIB_FIELDINDEX = "f_idx";
    protected static String TPC_XML_ATTRIB_DATATYPE = "dtype";
    protected static String TPC_XML_ELE_FILTERFIELDS = "filterfields";
    protected static String TPC_XML_ELE_DESTFILTERFIELDS = "filterfields_dest";
    protected static String TPC_XML_ELE_FILTERFIELD = "filterfield";
    protected static String TPC_XML_ATTRIB_FILTERCOLNAME = "columnname";
    protected static String TPC_XML_ATTRIB_FILTERINDEX = "f_idx";
    protected static String TPC_XML_ATTRIB_FILTERVALUE = "filtervalue";
    protected static String TPC_XML_ATTRIB_FILTERTYPE = "filtertype";
    protected static String TPC_XML_ATTRIB_FILTERVALUETYPE = "valuetype";
    protected static String TPC_XML_ATTRIB_COMPAREOPERATOR = "compareoperator";
    protected static String TPC_XML_ELE_RECORDS = "recs";
    protected static String TPC_XML_ATTRIB_RECORDSINMSG = "recsinmsg";
    protected static String TPC_XML_ATTRIB_APPENDIFNOTFOUND = "apndnotfnd";
    protected static String TPC_XML_ELE_UPDATEFIELDS = "updatefields";
    protected static String TPC_XML_ATTRIB_UPDATEFIELD = "key";
    protected static String TPC_XML_ATTRIB_DELETEFIELD = "delkey";
    protected static String TPC_XML_ELE_RECORD = "rec";
    protected static String TPC_XML_ELE_COMMENT = "comment";
    /**
     * %03d pads to at least three digits without truncating: 13 gives "013" and 1000 gives "1000".
     * %010d pads to ten digits, so 245 gives "0000000245".
     */
    protected static String STR_FORMATTER_MSGID = "%03d";
    protected static String STR_FORMATTER_MSGTYPE = "%03d";
    protected static String STR_FORMATTER_MSGLEN = "%010d";

    //Enums:
    public enum eTPC_MsgID
    {
            /**
             * Declaration order fixes each ordinal, and the ordinal is written as the id
             * attribute. eMissing23 occupies ordinal 23; removing or inserting a constant would
             * shift the wire values of every constant after it.
             */
            eUnassigned,
            eError,
            eOK,
            eHeartBeat,
            eStatusRequest,
            eStart,
            eStop,
            eRestart,
            eLoadProfile,
            eStatusResponse,
            eLoginRequest,
            eLoginResponse,
            eLogout,
            eBeginSyncRequest,
            eRequestData,
            eResponseData,
            eDataRecords,
            ePostData,
            eDeleteData,
            eSyncComplete,
            eBeginSyncResponse,
            eCommandRequest,
            eDeviceListResponse,
            eMissing23,
            eVersionResponse,
            eDeviceStartStopResponse,
            eDeviceStatusResponse,
            eDeviceLastLoginMessageResponse,
            eLiveRecordCount,
            eLiveSelectRecords;

        /**
         * Case values equal the ordinals, but only 0 to 20, 28 and 29 have cases. Any other value,
         * including 21 to 27, yields eUnassigned. For example, fromInt(22) gives eUnassigned and
         * fromInt(28) gives eLiveRecordCount.
         */
        public static eTPC_MsgID fromInt(int nValue)
        {
            eTPC_MsgID eReturn = eTPC_MsgID.eUnassigned;

            switch (nValue)
            {
                case 0:
                    eReturn = eTPC_MsgID.eUnassigned;
                    break;
                case 1:
                    eReturn = eTPC_MsgID.eError;
                    break;
                case 2:
                    eReturn = eTPC_MsgID.eOK;
                    break;
                case 3:
                    eReturn = eTPC_MsgID.eHeartBeat;
                    break;
                case 4:
                    eReturn = eTPC_MsgID.eStatusRequest;
                    break;
                case 5:
                    eReturn = eTPC_MsgID.eStart;
                    break;
                case 6:
                    eReturn = eTPC_MsgID.eStop;
                    break;
                case 7:
                    eReturn = eTPC_MsgID.eRestart;
                    break;
                case 8:
                    eReturn = eTPC_MsgID.eLoadProfile;
                    break;
                case 9:
                    eReturn = eTPC_MsgID.eStatusResponse;
                    break;
                case 10:
                    eReturn = eTPC_MsgID.eLoginRequest;
                    break;
                case 11:
                    eReturn = eTPC_MsgID.eLoginResponse;
                    break;
                case 12:
                    eReturn = eTPC_MsgID.eLogout;
                    break;
                case 13:
                    eReturn = eTPC_MsgID.eBeginSyncRequest;
                    break;
                case 14:
                    eReturn = eTPC_MsgID.eRequestData;
                    break;
                case 15:
                    eReturn = eTPC_MsgID.eResponseData;
                    break;
                case 16:
                    eReturn = eTPC_MsgID.eDataRecords;
                    break;
                case 17:
                    eReturn = eTPC_MsgID.ePostData;
                    break;
                case 18:
                    eReturn = eTPC_MsgID.eDeleteData;
                    break;
                case 19:
                    eReturn = eTPC_MsgID.eSyncComplete;
                    break;
                case 20:
                    eReturn = eTPC_MsgID.eBeginSyncResponse;
                    break;
                case 28:
                    eReturn = eTPC_MsgID.eLiveRecordCount;
                    break;
                case 29:
                    eReturn = eTPC_MsgID.eLiveSelectRecords;
                    break;

                default:
                    eReturn = eTPC_MsgID.eUnassigned;
                    break;
            }

            return eReturn;
        }
    }
    public enum eTPC_MsgType
    {
            eUnassigned,
            eHeader,
            eSystem,
            eData;

        /**
         * Cases 0 to 3 match the ordinals, so fromInt(x.ordinal()) returns x; any other value,
         * such as 7 or -1, yields eUnassigned.
         */
        public static eTPC_MsgType fromInt(int nValue)
        {
            eTPC_MsgType eReturn = eTPC_MsgType.eUnassigned;

            switch (nValue)
            {
                case 0:
                    eReturn = eTPC_MsgType.eUnassigned;
                    break;
                case 1:
                    eReturn = eHeader;
                    break;
                case 2:
                    eReturn = eSystem;
                    break;
                case 3:
                    eReturn = eData;
                    break;
                default:
                    eReturn = eTPC_MsgType.eUnassigned;
                    break;
            }

            return eReturn;
        }
    }
    public enum eTPC_SyncDirection
    {
        esdFromServer,
        esdToServer;

        /**
         * 0 and 1 match the ordinals; any other value falls back to esdFromServer, the same as 0.
         */
        public static eTPC_SyncDirection fromInt(int nValue)
        {
            eTPC_SyncDirection eReturn = eTPC_SyncDirection.esdFromServer;

            switch (nValue)
            {
                case 0:
                    eReturn = esdFromServer;
                    break;
                case 1:
                    eReturn = esdToServer;
                    break;

                default:
                    eReturn = eTPC_SyncDirection.esdFromServer;
                    break;
            }

            return eReturn;
        }
    }
    public enum eTPC_SyncUpdateType
    {
        eutAppendToExisting,
        eutOverwrite,
        eutUpdateExisting;

        /**
         * 0 to 2 match the ordinals; any other value falls back to eutAppendToExisting.
         */
        public static eTPC_SyncUpdateType fromInt(int nValue)
        {
            eTPC_SyncUpdateType eReturn = eTPC_SyncUpdateType.eutAppendToExisting;

            switch (nValue)
            {
                case 0:
                    eReturn = eutAppendToExisting;
                    break;
                case 1:
                    eReturn = eutOverwrite;
                    break;
                case 2:
                    eReturn = eutUpdateExisting;
                    break;
                default:
                    eReturn = eTPC_SyncUpdateType.eutAppendToExisting;
                    break;
            }

            return eReturn;
        }

    }
    public enum eTPC_TPDataTableType
    {
        edtSession,
        edtDropDown;

        /**
         * 0 and 1 match the ordinals; any other value falls back to edtSession.
         */
        public static eTPC_TPDataTableType fromInt(int nValue)
        {
            eTPC_TPDataTableType eReturn = eTPC_TPDataTableType.edtSession;

            switch (nValue)
            {
                case 0:
                    eReturn = edtSession;
                    break;
                case 1:
                    eReturn = edtDropDown;
                    break;
                default:
                    eReturn = eTPC_TPDataTableType.edtSession;
                    break;
            }

            return eReturn;
        }
    }

    //Members:
    private eTPC_MsgType m_eMsgType = eTPC_MsgType.eUnassigned;
    private eTPC_MsgID m_eMsgID = eTPC_MsgID.eUnassigned;
    private int m_nExpectedLen = 0;
    /**
     * Protected so subclasses can write it directly; this class only stores it and the expected
     * length through the setters.
     */
    protected int m_nTrueLen = 0;
    /**
     * Null until set. getRawMsg, toString, _getPullParserForMsg and createHeaderMsg all read it,
     * and each of them fails on null.
     */
    private char[] m_pRawMessage = null;
    /**
     * Created lazily by _getXmlOutputStream and never reset here.
     */
    private ByteArrayOutputStream m_baXmlOutputStream = null;

    //Methods:
    public TPCMsg_Base()
    {
        // Repeats the field defaults through the same setters that subclasses use to assign their
        // own type and id.
        _setMsgType(eTPC_MsgType.eUnassigned);
        _setMsgID(eTPC_MsgID.eUnassigned);
        m_pRawMessage = null;
        m_nExpectedLen = 0;
        m_nTrueLen = 0;
    }

    protected void _setMsgType(eTPC_MsgType eValue)
    {
        m_eMsgType = eValue;
    }
    protected void _setMsgID(eTPC_MsgID eValue)
    {
        m_eMsgID = eValue;
    }
    /**
     * Stores the given array reference itself; later changes to that array show through getRawMsg.
     */
    public void setRawMsg(char[] acValue)
    {
        _setRawMsg(acValue);
    }
    protected void _setRawMsg(ByteArrayOutputStream baValue)
    {
        // ByteArrayOutputStream.toString decodes with the platform default charset, and a null
        // stream throws NullPointerException.
        _setRawMsg(baValue.toString().toCharArray());
    }
    protected void _setRawMsg(char[] acValue)
    {
        m_pRawMessage = acValue;
    }

    public char[] getRawMsg()
    {
        return _getRawMsg();
    }
    protected char[] _getRawMsg()
    {
        return m_pRawMessage;
    }
    /**
     * If the factory fails, this returns null. With a null raw message, the String constructor
     * throws after the parser was created, so the parser comes back with no input set.
     */
    protected XmlPullParser _getPullParserForMsg()
    {
        XmlPullParser xmlResult = null;
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            xmlResult = factory.newPullParser();
            xmlResult.setInput(new StringReader ( new String(_getRawMsg()) ));
        }
        catch (Exception e)
        {
            Log.d(STR_LOG_TAG, "_getPullParserForMsg: Exception: " + e.getMessage());
        }
        return xmlResult;
    }
    /**
     * Every serializer from _initXmlSerializer writes into this one stream, so output from
     * repeated calls accumulates in it.
     */
    protected ByteArrayOutputStream _getXmlOutputStream()
    {
        ByteArrayOutputStream baResult = null;
        try
        {
            if (null == m_baXmlOutputStream)
                m_baXmlOutputStream = new ByteArrayOutputStream();
            baResult = m_baXmlOutputStream;
        }
        catch (Exception e)
        {
            Log.d(STR_LOG_TAG, "_getXmlOutputStream: Exception: " + e.getMessage());

        }
        return baResult;
    }
    protected XmlSerializer _initXmlSerializer()
    {
        XmlSerializer xmlResult = null;
        try
        {
            xmlResult = Xml.newSerializer();
            // The null second argument passes no encoding name to the serializer.
            xmlResult.setOutput(_getXmlOutputStream(), null);

        }
        catch (Exception e)
        {
            Log.d(STR_LOG_TAG, "_initXmlSerializer: Exception: " + e.getMessage());

        }
        return xmlResult;
    }
    /**
     * Writes the root start tag with its attributes and leaves it open, so later writes nest
     * inside it; nothing here ends the tag or flushes. Example: type eData (ordinal 3) and id
     * eDataRecords (ordinal 16) give type="003" id="016". If no serializer was made, startTag
     * throws, the catch logs it and null is returned.
     */
    protected XmlSerializer _initAndCreateXMLMsgRootNode()
    {
        XmlSerializer xmlResult = _initXmlSerializer();
        try
        {
            xmlResult.startTag(null, TPC_XML_ELE_MSG);
            xmlResult.attribute(null, TPC_XML_ATTRIB_MSGTYPE, String.format(STR_FORMATTER_MSGTYPE, getMsgType().ordinal()) );
            xmlResult.attribute(null, TPC_XML_ATTRIB_MSGID, String.format(STR_FORMATTER_MSGID, getMsgID().ordinal()) );

        }
        catch (Exception e)
        {
            Log.d(STR_LOG_TAG, "_initAndCreateXMLMsgRootNode: Exception: " + e.getMessage());
        }
        return xmlResult;
    }
    public eTPC_MsgType getMsgType()
    {
        return m_eMsgType;
    }
    public eTPC_MsgID getMsgID()
    {
        return m_eMsgID;
    }

    public void setTrueLen(int nValue)
    {
        m_nTrueLen = nValue;
    }
    public int getTrueLen()
    {
        return m_nTrueLen;
    }
    public void setExpectedLen(int nValue)
    {
        m_nExpectedLen = nValue;
    }
    public int getExpectedLen()
    {
        return m_nExpectedLen;
    }
    /**
     * Sets the pending id and type, then the length, then calls createMsg. The length counts the
     * characters of the raw text, not bytes: "<msg/>" gives 6. A null raw message throws at the
     * length step, so the header comes back with id and type set but no length and createMsg never
     * called. If the header cannot be constructed, null is returned.
     */
    public TPCMsg_Header createHeaderMsg()
    {
        TPCMsg_Header pResult = null;
        try
        {
            pResult = new TPCMsg_Header();
            pResult.setPendingMsgID(getMsgID());
            pResult.setPendingMsgType(getMsgType());
            int nMsgLen = new String(getRawMsg()).length();
            pResult.setPendingMsgLen(nMsgLen );
            pResult.createMsg();
        }
        catch (Exception e)
        {
            //Notify of exception
            Log.d(STR_LOG_TAG, "createHeaderMsg: Exception: " + e.getMessage());
        }
        return pResult;
    }

    //Virtual Methods:
    public Boolean createMsg() throws Exception
    {
        // Only an override avoids this exception; the base class builds nothing and parses
        // nothing.
        throw new Exception("PTSMsg_Base.createMsg method must be overridden");
    }
    public Boolean processMsg() throws Exception
    {
        throw new Exception("PTSMsg_Base.processMsg method must be overridden");
    }


    @Override
    public String toString()
    {
        // Builds a new String from the raw characters, so this throws NullPointerException when no
        // raw message has been set.
        return new String(_getRawMsg());
    }


}
