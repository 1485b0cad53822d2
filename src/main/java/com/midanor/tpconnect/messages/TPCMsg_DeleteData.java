/*
 * Parses an incoming delete-data request from its XML body into a table type, a session index, a
 * drop-down field index, and a list of filter conditions with one combining type. processMsg walks
 * the pull parser once. A start tag either builds a filter directly from its attributes or records
 * the element name, and the text event that follows is parsed into the matching field. Filter
 * names depend on the table type already read, so the table type element must come before the
 * filter fields for non-session naming to apply. Callers read the results through the getters once
 * processMsg returns true.
 */
package com.midanor.tpconnect.messages;

import android.util.Log;

import com.renvovia.pts.data.PTS_DBFilterField;
import com.renvovia.pts.tracerplus.data.PTS_TPDB;

import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public class TPCMsg_DeleteData extends TPCMsg_Base {
    protected static String STR_LOG_TAG= "TPCMsg_DeleteData";
    /**
     * Session is the default table type, and it is restored when the table type text is not a
     * number.
     */
    private eTPC_TPDataTableType m_eTPDataTableType = eTPC_TPDataTableType.edtSession;
    /**
     * -1 means the element was absent or its text was not a number.
     */
    private int m_nSessionIndex = -1;
    private int m_nDDFieldIndex = -1;
    private PTS_DBFilterField.eFilterType m_eDataFilterType = PTS_DBFilterField.eFilterType.eftAnd;
    /**
     * Stays null until the first getDataFilters call creates it.
     */
    private Vector<PTS_DBFilterField> m_aDataFilters = null;

    public TPCMsg_DeleteData() {
        super(); //Start of Object

        _setMsgType(eTPC_MsgType.eData);
        _setMsgID(eTPC_MsgID.eDeleteData);
    }

    public void setTPDataTableType (int nValue) { m_eTPDataTableType = eTPC_TPDataTableType.fromInt(nValue); }
    public void setTPDataTableType (eTPC_TPDataTableType eValue) { m_eTPDataTableType = eValue; }
    public eTPC_TPDataTableType getTPDataTableType () {return m_eTPDataTableType;}

    public void setSessionIndex (int nValue) {m_nSessionIndex = nValue; }
    public int getSessionIndex () { return m_nSessionIndex;  }

    public void setDropDownIndex (int nValue) {m_nDDFieldIndex = nValue; }
    public int getDropDownIndex () { return m_nDDFieldIndex;  }

    public void setDataFilterType (String sValue){setDataFilterType(PTS_DBFilterField.eFilterType.fromString(sValue));}
    public void setDataFilterType (int nValue) {setDataFilterType(PTS_DBFilterField.eFilterType.fromInt(nValue));}
    public void setDataFilterType (PTS_DBFilterField.eFilterType eValue) { m_eDataFilterType = eValue;}
    public PTS_DBFilterField.eFilterType getDataFilterType () { return m_eDataFilterType;}

    /**
     * Created on first use, so callers never get null, and filters added through the returned list
     * are kept in this object.
     */
    public Vector<PTS_DBFilterField> getDataFilters () {
        if (m_aDataFilters == null) {
            m_aDataFilters = new Vector<>();
        }
        return m_aDataFilters;
    }

    /**
     * Bad numbers inside recognized elements are caught where they occur and replaced by defaults,
     * so only an exception from the parser itself makes this return false.
     */
    public Boolean processMsg  () {
        Boolean bResult = false;

        try {
            XmlPullParser xmlParser = _getPullParserForMsg();
            int eventType  = xmlParser.getEventType ();

            // Holds the name of the last unrecognized start tag, so the next TEXT event knows
            // which value it carries.
            String sCurrentTag = "";
            PTS_DBFilterField pPendingNewFilterField = null;


            while (eventType!= XmlPullParser.END_DOCUMENT) {
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        // Wrapper elements carry no value, and breaking here leaves sCurrentTag
                        // untouched.
                        if (xmlParser.getName().equalsIgnoreCase(TPC_XML_ELE_MSG) ||
                                xmlParser.getName().equalsIgnoreCase(TPC_XML_ELE_MSGDATA) ||
                                xmlParser.getName().equalsIgnoreCase(TPC_XML_ELE_OPTIONS)) {
                            //Ignore
                            break;
                        }

                        if (xmlParser.getName().equalsIgnoreCase(TPCMsg_DataRequest.TPC_XML_ELE_FILTERFIELDS)) {
                            // The combining type is an attribute of the container element,
                            // converted from its string form.
                            setDataFilterType( xmlParser.getAttributeValue(null,TPC_XML_ATTRIB_FILTERTYPE));
                            break;
                        }
                        if (xmlParser.getName().equalsIgnoreCase(TPCMsg_DataRequest.TPC_XML_ELE_FILTERFIELD)) {
                            //Initialize a new "pending new filterfield"
                            pPendingNewFilterField = new PTS_DBFilterField();
                            try {
                                // If the index attribute is missing or not a number, parseInt
                                // throws and none of the later setters or the add run.
                                pPendingNewFilterField.setFieldIndex(Integer.parseInt(xmlParser.getAttributeValue(null, TPC_XML_ATTRIB_FILTERINDEX)));
                                if (getTPDataTableType() == TPCMsg_Base.eTPC_TPDataTableType.edtSession) {
                                    // Session tables use generated column names from the 0-based
                                    // index: index 0 becomes the prefix followed by "1", and index
                                    // 4 the prefix followed by "5". Other tables take the column
                                    // name attribute as given.
                                    pPendingNewFilterField.setName(PTS_TPDB.STR_FIELDNAME_SESSIONDATAFIELDPREFIX + Integer.toString(pPendingNewFilterField.getFieldIndex() + 1));
                                }
                                else {
                                    pPendingNewFilterField.setName(xmlParser.getAttributeValue(null, TPC_XML_ATTRIB_FILTERCOLNAME));
                                }
                                pPendingNewFilterField.setFilterOperator(xmlParser.getAttributeValue(null, TPC_XML_ATTRIB_COMPAREOPERATOR));
                                pPendingNewFilterField.setValue(xmlParser.getAttributeValue(null, TPC_XML_ATTRIB_FILTERVALUE));
                                pPendingNewFilterField.setDataType(xmlParser.getAttributeValue(null, TPC_XML_ATTRIB_FILTERVALUETYPE));
                                // Adding is the last step of the try, so a filter whose parsing
                                // threw is never put in the list.
                                getDataFilters().add(pPendingNewFilterField);

                            } catch (Exception ex) {
                                // The rejected filter is marked with index -1, but it is not in
                                // the list, and the next FILTERFIELD tag replaces the reference.
                                pPendingNewFilterField.setFieldIndex(-1);
                            }
                            break;
                        }

                        // Any other element is remembered so its text can be matched below.
                        sCurrentTag = xmlParser.getName();
                        break;
                    case XmlPullParser.END_TAG:
                        // Text after an end tag belongs to no element
                        sCurrentTag = "";
                        break;
                    case XmlPullParser.TEXT: //value
                        // The table type arrives as a number mapped through fromInt. For example,
                        // text "abc" throws and falls back to session.
                        if (sCurrentTag.equalsIgnoreCase(TPCMsg_DataRequest.TPC_XML_ELE_DATATABLETYPE)) {
                            try {
                                setTPDataTableType(Integer.parseInt(xmlParser.getText()));
                            } catch (Exception ex){
                                setTPDataTableType(eTPC_TPDataTableType.edtSession);
                            }
                            break;
                        }
                        if (sCurrentTag.equalsIgnoreCase(TPCMsg_DataRequest.TPC_XML_ELE_SESSIONINDEX)) {
                            try {
                                setSessionIndex(Integer.parseInt(xmlParser.getText()));
                            } catch (Exception ex){
                                //Bad session index
                                setSessionIndex(-1);
                            }
                            break;
                        }
                        if (sCurrentTag.equalsIgnoreCase(TPCMsg_DataRequest.TPC_XML_ELE_DDFIELDINDEX)) {
                            try {
                                setDropDownIndex(Integer.parseInt(xmlParser.getText()));
                            } catch (Exception ex){
                                //Bad DD index
                                setDropDownIndex(-1);
                            }
                            break;
                        }
                        // Text in other elements, including whitespace between tags, is ignored.
                        break;
                }
                eventType = xmlParser.next();
            }

            bResult = true;
        } catch (Exception e) {
            Log.d(STR_LOG_TAG,"processMsg: Exception: " + e.getMessage());
            bResult = false;
        } finally {
            // The result is returned from finally, so every exception caught above ends as false.
            return bResult;
        }
    }
}
