/*
 * Builds the login request that describes the client device to the server. The constructor marks
 * it as a system message with the login-request id. Setters fill in device, screen, keep-alive,
 * live and creator values. createMsg writes all of them as attributes of a single client element
 * inside the message-data element, then closes the document and stores it as the raw message.
 * Every field has a default, so unset strings are sent empty and screen sizes as -1.
 */
package com.midanor.tpconnect.messages;

import android.util.Log;

import org.xmlpull.v1.XmlSerializer;

public class TPCMsg_LoginRequest extends TPCMsg_Base {
    protected static String STR_LOG_TAG = "TPCMsg_LoginRequest";

    private static String TPC_XML_ELE_CLIENT = "client";
    
    private static String TPC_XML_ATTRIB_DEVICEMANUF = "d_mnf";
    private static String TPC_XML_ATTRIB_DEVICEMODEL = "d_mdl";
    private static String TPC_XML_ATTRIB_DEVICEOS =  "d_os";
    private static String TPC_XML_ATTRIB_DEVICEOSVER = "d_osv";
    private static String TPC_XML_ATTRIB_DEVICETPVER = "d_tpv";
    private static String TPC_XML_ATTRIB_DEVICEID = "d_id"; 
    private static String TPC_XML_ATTRIB_DEVICEREGCODE = "d_reg"; 
    private static String TPC_XML_ATTRIB_DEVICESCREEN_Y = "d_scrnh";
    private static String TPC_XML_ATTRIB_DEVICESCREEN_X = "d_scrnw";
    private static String TPC_XML_ATTRIB_CONN_KEEPALIVE = "conn_keepalive";
    private static String TPC_XML_ATTRIB_ISTPCLIVE = "live";
    private static String TPC_XML_ATTRIB_ENCRYPT_SUPPORT = "encr_sup";
    private static String TPC_XML_ATTB_CREATOR_ID = "cr_id";
    
    private String m_sDeviceManuf = "";
    private String m_sDeviceModel = "";
    private String m_sDeviceOSType = "";
    private String m_sDeviceOSVersion = "";
    private String m_sDeviceTPVersion = "";
    private String m_sDeviceID = "";
    private String m_sDeviceRegistrationCode = "";
    /**
     * Both screen sizes stay -1 unless set and are sent as the string "-1".
     */
    private int m_nScreenHeight = -1;
    private int m_nScreenWidth = -1;
    /**
     * These boxed flags are turned into lowercase "true" or "false" strings by createMsg.
     */
    private Boolean m_bKeepAliveRequest = false;
    private Boolean m_bIsTPCLive = false;
    private Boolean m_bEncryptionSupported = false;
	private String m_sCreatorID = "";

    public TPCMsg_LoginRequest() {
        super();

        this._setMsgType(TPCMsg_Base.eTPC_MsgType.eSystem);
        this._setMsgID(TPCMsg_Base.eTPC_MsgID.eLoginRequest);
    }

    // setters for msg data
	public void setDeviceManuf(String sValue) {
	   this.m_sDeviceManuf = sValue;
	}
	public void setDeviceModel(String sValue) {
	   this.m_sDeviceModel = sValue;
	}
	public void setDeviceOSType(String sValue) {
	   this.m_sDeviceOSType = sValue;
	}
	public void setDeviceOSVersion(String sValue) {
	   this.m_sDeviceOSVersion = sValue;
	}
	public void setDeviceTPVersion(String sValue) {
	   this.m_sDeviceTPVersion = sValue;
	}
	public void setDeviceID(String sValue) {
	   this.m_sDeviceID = sValue;
	}
	public void setDeviceRegistrationCode(String sValue) {
	   this.m_sDeviceRegistrationCode = sValue;
	}
	public void setDeviceScreenHeight(int nValue) {
	   this.m_nScreenHeight = nValue;
	}
	public void setDeviceScreenWidth(int nValue) {
	   this.m_nScreenWidth = nValue;
	}
	public void setKeepAliveRequest(Boolean bValue) {
	   this.m_bKeepAliveRequest = bValue;
	}
	public void setIsTPCLive(Boolean bValue) {
	   this.m_bIsTPCLive = bValue;
	}

	public void setCreatorID(String sID) {
		this.m_sCreatorID = sID;
	}

	public Boolean createMsg() {
        Boolean bResult = false;
        
        try {
            XmlSerializer pSerializer = this._initAndCreateXMLMsgRootNode();
                
            // data start node
            pSerializer.startTag(null, TPCMsg_Base.TPC_XML_ELE_MSGDATA);    
                    
                // set the client device info 
                pSerializer.startTag(null, TPC_XML_ELE_CLIENT);

                pSerializer.attribute(null, TPC_XML_ATTRIB_DEVICEMANUF, this.m_sDeviceManuf);
                pSerializer.attribute(null, TPC_XML_ATTRIB_DEVICEMODEL, this.m_sDeviceModel);
                pSerializer.attribute(null, TPC_XML_ATTRIB_DEVICEOS, this.m_sDeviceOSType);
                pSerializer.attribute(null, TPC_XML_ATTRIB_DEVICEOSVER, this.m_sDeviceOSVersion);
                // Width goes under the X attribute and height under Y.
                pSerializer.attribute(null, TPC_XML_ATTRIB_DEVICESCREEN_X, Integer.toString(this.m_nScreenWidth));
                pSerializer.attribute(null, TPC_XML_ATTRIB_DEVICESCREEN_Y, Integer.toString(this.m_nScreenHeight));
                pSerializer.attribute(null, TPC_XML_ATTRIB_DEVICETPVER, this.m_sDeviceTPVersion);
                
                // The device id and registration code are left out of the element when null; an
                // empty string still writes the attribute with an empty value.
                if (this.m_sDeviceID != null)
                    pSerializer.attribute(null, TPC_XML_ATTRIB_DEVICEID, this.m_sDeviceID);
                
                if (this.m_sDeviceRegistrationCode != null)
                    pSerializer.attribute(null, TPC_XML_ATTRIB_DEVICEREGCODE, this.m_sDeviceRegistrationCode);
                
               // Each flag is written as lowercase "true" or "false".
               pSerializer.attribute(null, TPC_XML_ATTRIB_CONN_KEEPALIVE, Boolean.toString(this.m_bKeepAliveRequest));
               pSerializer.attribute(null, TPC_XML_ATTRIB_ISTPCLIVE, Boolean.toString(this.m_bIsTPCLive));
               pSerializer.attribute(null, TPC_XML_ATTRIB_ENCRYPT_SUPPORT, Boolean.toString(this.m_bEncryptionSupported));
               // The creator id is the last attribute, because attributes must be written before
               // the element is closed on the next line.
               pSerializer.attribute(null, TPC_XML_ATTB_CREATOR_ID, this.m_sCreatorID);
               
               pSerializer.endTag(null, TPC_XML_ELE_CLIENT);
               
            // end data tag
            pSerializer.endTag(null, TPCMsg_Base.TPC_XML_ELE_MSGDATA);

            // end msg tag
            pSerializer.endTag(null, TPCMsg_Base.TPC_XML_ELE_MSG);

            // endDocument finishes the document, and flush pushes buffered output into the stream
            // before it is closed and stored.
            pSerializer.endDocument();
            pSerializer.flush();
                
			this._getXmlOutputStream().close();

			this._setRawMsg( this._getXmlOutputStream() );
        }
        catch(Exception ex) {
            // Any failure while building the request is only logged at debug level.
            Log.d(STR_LOG_TAG, "createMsg: Exception: " + ex.getMessage());
            bResult = false;
        }

        return bResult;
    }

}
