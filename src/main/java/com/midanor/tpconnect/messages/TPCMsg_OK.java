/*
 * Builds and accepts the empty acknowledgement message. createMsg writes only the root element
 * opened by the base class and stores the stream as the raw message. processMsg accepts any
 * received body without reading it and returns true.
 */
package com.midanor.tpconnect.messages;

import android.util.Log;

import org.xmlpull.v1.XmlSerializer;

public class TPCMsg_OK extends TPCMsg_Base
{
	protected static String	STR_LOG_TAG	= TPCMsg_OK.class.getSimpleName();

	public TPCMsg_OK()
	{
		super();
		this._setMsgType( eTPC_MsgType.eSystem );
		this._setMsgID( eTPC_MsgID.eOK );
	}

	@Override
	public Boolean createMsg()
	{
		Boolean bResult = false;
		try
		{
			// Closing this root is the message's only content; no message-data element is written.
			XmlSerializer pSerializer = this._initAndCreateXMLMsgRootNode();

			// close the msg root xml node
			pSerializer.endTag( null, TPCMsg_Base.TPC_XML_ELE_MSG );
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


	@Override
	public Boolean processMsg()
	{
		return true;
	}
}
