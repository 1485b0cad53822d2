/*
 * Reads the server's login reply into flags and strings that callers then read through the
 * getters. processMsg walks the message XML with a pull parser and remembers the name of the last
 * opening tag, skipping the message and message-data wrappers. It sends each text node to the
 * setter for that tag. Each value has its own try/catch fallback, so one malformed value does not
 * stop the other elements from being read.
 */
package com.midanor.tpconnect.messages;

import android.util.Log;

import com.midanor.lib.general.PTS_GenLib;

import org.xmlpull.v1.XmlPullParser;

public class TPCMsg_LoginResponse extends TPCMsg_Base
{
	protected static String	STR_LOG_TAG	= TPCMsg_LoginResponse.class.getSimpleName();

	// nodes
	private static String	TPC_XML_ELE_LOGINAUTH		= "auth";
	private static String	TPC_XML_ELE_TRIALMODE		= "trial";
	private static String	TPC_XML_ELE_COMMENT			= "comment";
	private static String	TPC_XML_ELE_KEY				= "key";
	private static String	TPC_XML_ELE_COMM_TIMEOUT	= "comm_timeout";

	// member vars.
	private Boolean			m_bAuthorized				= false;
	/**
	 * These fields and m_bAuthorized keep their starting values when the reply has no matching
	 * element: not authorized, trial mode on and a timeout of 0.
	 */
	private Boolean			m_bTrialMode				= true;
	private int				m_nCommReadTimeout			= 0;
	private String			m_sComment;
	private String			m_sEncryptionKey;

	public TPCMsg_LoginResponse()
	{
		super();
		this._setMsgType( eTPC_MsgType.eSystem );
		this._setMsgID( eTPC_MsgID.eLoginResponse );
	}

	public void setAuthorized( Boolean bValue )
	{
		this.m_bAuthorized = bValue;
	};

	public void setTrialMode( Boolean bValue )
	{
		this.m_bTrialMode = bValue;
	};

	public void setCommReadTimeout( int nValue )
	{
		this.m_nCommReadTimeout = nValue;
	}

	public void setComment( String sValue )
	{
		this.m_sComment = sValue;
	};

	public void setEncryptionKeyFromBase64( String sValue )
	{
		this.m_sEncryptionKey = sValue;
	};

	public void setEncryptionKey( String sValue )
	{
		this.m_sEncryptionKey = sValue;
	};

	public Boolean getAuthorized()
	{
		return this.m_bAuthorized;
	};

	public Boolean getTrialMode()
	{
		return this.m_bTrialMode;
	};

	public int getCommReadTimeout()
	{
		return this.m_nCommReadTimeout;
	}

	public String getComment()
	{
		return this.m_sComment;
	};

	public String getEncryptionKey()
	{
		return this.m_sEncryptionKey;
	};

	/**
	 * Returns true once the parser reaches the end of the document, even if some values fell back
	 * to defaults. Only an exception outside the per-value catches, such as malformed XML from the
	 * parser, gives false and is logged.
	 */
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
						// Wrapper elements are skipped so the tag name stays on the last data
						// element. Matching ignores case, so "AUTH" and "auth" take the same
						// branch.
						if ( !xmlParser.getName().equalsIgnoreCase( TPCMsg_Base.TPC_XML_ELE_MSG ) &&
								!xmlParser.getName().equalsIgnoreCase( TPCMsg_Base.TPC_XML_ELE_MSGDATA ) )
						{
							sCurrentTag = xmlParser.getName();
						}
						break;
					case XmlPullParser.TEXT:
						if ( sCurrentTag.equalsIgnoreCase( TPCMsg_LoginResponse.TPC_XML_ELE_LOGINAUTH ) )
						{
							try
							{
								// The conversion gets false as its fallback argument, and the
								// catch also stores false.
								this.setAuthorized( PTS_GenLib.stringToBool( xmlParser.getText(), false ) );
							}
							catch ( Exception e )
							{
								this.setAuthorized( false );
							}
						}
						else if ( sCurrentTag.equalsIgnoreCase( TPCMsg_LoginResponse.TPC_XML_ELE_TRIALMODE ) )
						{
							try
							{
								// Trial mode falls back the other way: both the fallback argument
								// and the catch use true.
								this.setTrialMode( PTS_GenLib.stringToBool( xmlParser.getText(), true ) );
							}
							catch ( Exception e )
							{
								this.setTrialMode( true );
							}
						}
						else if ( sCurrentTag.equalsIgnoreCase( TPCMsg_LoginResponse.TPC_XML_ELE_COMMENT ) )
						{
							try
							{
								this.setComment( xmlParser.getText() );
							}
							catch ( Exception e )
							{
								this.setComment( "" );
							}
						}
						else if ( sCurrentTag.equalsIgnoreCase( TPCMsg_LoginResponse.TPC_XML_ELE_KEY ) )
						{
							try
							{
								this.setEncryptionKey( xmlParser.getText() );
							}
							catch ( Exception e )
							{
								this.setEncryptionKey( "" );
							}
						}
						else if ( sCurrentTag.equalsIgnoreCase( TPCMsg_LoginResponse.TPC_XML_ELE_COMM_TIMEOUT ) )
						{
							try
							{
								// For example, the text "30" stores 30, while "30s" throws
								// NumberFormatException and stores 0.
								this.setCommReadTimeout( Integer.parseInt( xmlParser.getText() ) );
							}
							catch ( Exception e )
							{
								this.setCommReadTimeout( 0 );
							}
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					default:
						break;
				}
				eEventType = xmlParser.next();
			}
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
