/*
 * Reads the server's end-of-sync reply. processMsg scans the XML for the "res" element and takes
 * its "witherrors" and "success" attributes as flags and its text as the result string. Callers
 * then read these three values through the getters. The tag tracker is reset at every closing tag,
 * so text between elements is ignored.
 */
package com.midanor.tpconnect.messages;

import android.util.Log;

import com.midanor.lib.general.PTS_GenLib;

import org.xmlpull.v1.XmlPullParser;

public class TPCMsg_SyncComplete extends TPCMsg_Base
{
	protected static String		STR_LOG_TAG			= TPCMsg_SyncComplete.class.getSimpleName();

	// consts
	private static String		TPC_XML_ELE_SYNCCOMPLETERESULT	= "res";
	private static String		TPC_XML_ELE_SYNCCOMPLETESUCCESS	= "success";
	private static String		TPC_XML_ATTRIB_WITHERRORS		= "witherrors";

	private String				m_sSyncResultString;
	/**
	 * Boxed Booleans with no starting value, so both getters return null if the reply has no "res"
	 * element.
	 */
	private Boolean				m_bSyncSuccessful;
	private Boolean				m_bSyncWithErrors;

	public TPCMsg_SyncComplete()
	{
		super();
		this._setMsgType( eTPC_MsgType.eData );
		this._setMsgID( eTPC_MsgID.eSyncComplete );
	}

	// getters and setters
	public void setSyncResultString( String sValue )
	{
		this.m_sSyncResultString = sValue;
	}

	public String getSyncResultString()
	{
		return this.m_sSyncResultString;
	}

	public void setSyncSuccessful( Boolean bValue )
	{
		this.m_bSyncSuccessful = bValue;
	}

	public Boolean getSyncSuccessful()
	{
		return this.m_bSyncSuccessful;
	}

	public void setSyncWithErrors( Boolean bValue )
	{
		this.m_bSyncWithErrors = bValue;
	}

	public Boolean getSyncWithErrors()
	{
		return this.m_bSyncWithErrors;
	}


	@Override
	public Boolean processMsg()
	{
		Boolean bResult = false;
		try
		{
			XmlPullParser xmlParser = this._getPullParserForMsg();
			int eEventType = xmlParser.getEventType();

			String sCurrentTag = "";

			while ( eEventType != XmlPullParser.END_DOCUMENT )
			{
				switch ( eEventType )
				{
					case XmlPullParser.START_TAG:
						if ( !xmlParser.getName().equalsIgnoreCase( TPCMsg_Base.TPC_XML_ELE_MSG ) &&
								!xmlParser.getName().equalsIgnoreCase( TPCMsg_Base.TPC_XML_ELE_MSGDATA ) )
						{
							if ( xmlParser.getName()
									.equalsIgnoreCase(
											TPCMsg_SyncComplete.TPC_XML_ELE_SYNCCOMPLETERESULT ) )
							{
								// An absent attribute comes back from getAttributeValue as null,
								// and false is passed as the fallback. For example, on <res
								// success="true">, witherrors gets null plus the fallback false.
								this.setSyncWithErrors(
										PTS_GenLib
												.stringToBool(
														xmlParser
																.getAttributeValue(
																		null,
																		TPCMsg_SyncComplete.TPC_XML_ATTRIB_WITHERRORS ),
														false ) );
								this.setSyncSuccessful(
										PTS_GenLib
												.stringToBool(
														xmlParser
																.getAttributeValue(
																		null,
																		TPCMsg_SyncComplete.TPC_XML_ELE_SYNCCOMPLETESUCCESS ),
														false ) );
							}
							// Set only after the attributes are read, and cleared at the closing
							// tag, so only the element's own text sets the result string.
							sCurrentTag = xmlParser.getName();
						}
						break;
					case XmlPullParser.END_TAG:
						// Text after an end tag belongs to no element
						sCurrentTag = "";
						break;
					case XmlPullParser.TEXT:
						// Text inside any other element, or outside all elements, leaves the
						// result string as it was.
						if ( sCurrentTag.equalsIgnoreCase( TPCMsg_SyncComplete.TPC_XML_ELE_SYNCCOMPLETERESULT ) )
						{
							try
							{
								this.setSyncResultString( xmlParser.getText() );
							}
							catch ( Exception e )
							{
								// This fixed message replaces the text only when reading the text
								// throws.
								this.setSyncResultString( "Error during server response.  Unable to determine Sync Sucesss." );
							}
						}
						break;
					default:
						break;
				}
				eEventType = xmlParser.next();
			}
			// true only means the document was scanned to its end; whether the sync itself
			// succeeded is held in getSyncSuccessful.
			bResult = true;
		}
		catch ( Exception e )
		{
			Log.d( STR_LOG_TAG, "processMsg: Exception: " + e.getMessage() );
			bResult = false;
		}
		return bResult;
	}
}
