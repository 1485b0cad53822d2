/*
 * Builds the logout system message, which has no body data. createMsg closes the root element
 * opened by the base class, finishes the document in the base class's output stream and stores
 * that stream as the raw message. It returns false and logs if serialization throws.
 */
package com.midanor.tpconnect.messages;

import android.util.Log;

import org.xmlpull.v1.XmlSerializer;

public class TPCMsg_Logout extends TPCMsg_Base
{
	protected static String	STR_LOG_TAG	= TPCMsg_Logout.class.getSimpleName();

	public TPCMsg_Logout()
	{
		super();
		this._setMsgType( eTPC_MsgType.eSystem );
		this._setMsgID( eTPC_MsgID.eLogout );
	}

	@Override
	public Boolean createMsg()
	{
		Boolean bResult = false;
		try
		{
			XmlSerializer pSerializer = this._initAndCreateXMLMsgRootNode();

			// close the msg root xml node
			pSerializer.endTag( null, TPCMsg_Base.TPC_XML_ELE_MSG );
			// endDocument and flush must run before the stream goes to _setRawMsg, or buffered XML
			// could be left out of the raw message.
			pSerializer.endDocument();
			pSerializer.flush();

			this._getXmlOutputStream().close();

			this._setRawMsg( this._getXmlOutputStream() );

			bResult = true;
		}
		catch ( Exception e )
		{
			Log.d( STR_LOG_TAG, "createMsg: Exception: " + e.getMessage() );
			bResult = false;
		}
		return bResult;
	}


}
