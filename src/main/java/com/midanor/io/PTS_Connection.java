package com.midanor.io;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * Base for all connection types. Every operation here logs and returns false or 0 unless a
 * subclass overrides it with the same signature. It holds the shared timeout, encoding and receive
 * buffer state.
 */
public class PTS_Connection 
{
	static String STR_LOG_TAG = "PTS_Connection";
	static int COMMTYPE_RS232=0;
	static int COMMTYPE_BLUETOOTH=1;
	static int COMMTYPE_IRDA=2;
	static int COMMTYPE_TCPIP=3;
	static int COMMTYPE_FILE=4;
	/**
	 * Kept in seconds; getTimeout_MSecs() multiplies by 1000, so 1 gives 1000.
	 */
	static int INT_DEFAULT_TIMEOUT_SECS = 1;
	static int INT_DEFAULT_RECVBUFFER_SIZE = (8*1024);	//Default buffer size
	
	
	private int m_nLastError=0;
	private Boolean m_bEncryptionEnabled=false;
	private int m_nDelay_AfterOpen=0;
	private int m_nDelay_BeforeClose=0;
	private int m_nTimeout=INT_DEFAULT_TIMEOUT_SECS;
	private int m_nRecvBufferSize = INT_DEFAULT_RECVBUFFER_SIZE;
	
	protected int m_nReadBufferCount = 0;		//Number of bytes read into buffer
	private int m_nReadBufferPos = 0;			//The position of what has already been read from the buffer.
	protected char[] m_pRecvBuffer = null;
	protected BufferedReader m_pBufferedReader = null;

	/**
	 * Must be a name Charset.forName accepts. Otherwise _writeToStream() returns false, and the
	 * Bluetooth block writes only log the error.
	 */
	private String m_sEncodingToUse = "UTF-8";
	
	public String getEncodingToUse()
	{
		return m_sEncodingToUse;
	}
	public void setEncodingToUse(String sValue)
	{
		m_sEncodingToUse = sValue;
	}

	//Initialize: Create and instance of Connection and Initialize 
	//with whatever information needed. Not all implementations
	//may use the whole structure
	public Boolean initialize(JSONObject jsonInit)
	{
		Log.d(STR_LOG_TAG,"PTS_Connection::initialize-->This method needs to be overridden");
		return false;
	}

	//Connect: Connection->initialize should have already been called
	//Connection->connect should start the actual connection process
	//the bForceRefresh property is left in here since there may
	//be instances where the the connection object needs to be reset
	//However for most cases it should not be necessary:
	public Boolean connect(Boolean bForceRefresh)
	{
		Log.d(STR_LOG_TAG,"PTS_Connection::connect-->This method needs to be overridden");
		return false;
	}
	
	//Disconnect: Shut down the connection and perform any 
	//cleanup that is needed. 
	public Boolean disconnect()
	{
		Log.d(STR_LOG_TAG,"PTS_Connection::disconnect-->This method needs to be overridden");
		return false;
	}
	
	//Send Information to the connected device
	public Boolean sendData(String sDataToSend)
	{
		Log.d(STR_LOG_TAG,"PTS_Connection::sendData-->This method needs to be overridden");
		return false;
	}
	
	public int receiveData(int nExpectedLen)
	{
		Log.d(STR_LOG_TAG,"PTS_Connection::receiveData-->This method needs to be overridden");
		return 0;
	}
	
	public void setTimeout_Secs(int nValue)
	{
		m_nTimeout = nValue;
	}
	public int getTimeout_Secs()
	{
		return m_nTimeout;
	}
	public int getTimeout_MSecs()
	{
		return m_nTimeout * 1000;
	}
	public void setEncryptionEnabled(Boolean bValue)
	{
		m_bEncryptionEnabled = bValue;
	}
	public Boolean getEncryptionEnabled()
	{
		return m_bEncryptionEnabled;
	}
	
	public int getReceiveBufferSize()
	{
		return m_nRecvBufferSize;
	}
	/**
	 * The buffer only grows. A request no larger than the current size returns the existing array
	 * with its contents. A larger one, e.g. 10000 against 8192, replaces it with a new, empty
	 * array.
	 */
	public char[] getReceiveBuffer(int nRequestedSize)
	{
		//A negative size resets the buffer size to the default
		if(nRequestedSize<0)
			nRequestedSize = m_nRecvBufferSize = INT_DEFAULT_RECVBUFFER_SIZE;
		
		//Create/resize buffer as needed:
		if( (m_pRecvBuffer==null) || (nRequestedSize > m_nRecvBufferSize))
		{
			m_nRecvBufferSize = nRequestedSize;
			m_pRecvBuffer  = new char[getReceiveBufferSize()];
		}
		
		return m_pRecvBuffer;
	}
	public int getReadBufferCount()
	{
		return m_nReadBufferCount;
	}
	public void resetRecvBuffer()
	{
		m_pRecvBuffer = null;
		m_nReadBufferCount=0;
		m_nReadBufferPos=0;
	}
	public void setReadBufferPos(int nValue)
	{
		m_nReadBufferPos = nValue;
	}
	public int getReadBufferPos()
	{
		return m_nReadBufferPos;
	}
	protected BufferedReader _getBufferedReader(InputStream pInputStream)
	{
		try
		{
			if(m_pBufferedReader==null)
				m_pBufferedReader = new BufferedReader(new InputStreamReader(pInputStream), getReceiveBufferSize()-getReadBufferCount());
		}
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG,"_getBufferedReader():Exception: "+e.getMessage());	
			return null;
		}
		return m_pBufferedReader;
	}
	public char[] readBuffer(int nLengthToRead)
	{
		char[] pResult = null;
		
		try
		{
			// Copies nLengthToRead chars starting at the read position, then advances it. For
			// example, position 100 and length 20 give chars 100..119 and position 120. If the
			// range runs past the buffer, the result is null and the position is unchanged.
			String sTmpString = String.copyValueOf(m_pRecvBuffer, getReadBufferPos(), nLengthToRead);	
			pResult = sTmpString.toCharArray();
			setReadBufferPos(getReadBufferPos()+nLengthToRead);
		}
		catch (Exception e)
		{
			Log.d(STR_LOG_TAG,"readBuffer:Exception: "+e.getMessage());	
			pResult = null;
		}
		return pResult;
	}
	
	/**
	 * A generic 'helper' called used by other connections to write
	 * out to a stream
	 * @param pOutputStream
	 */
	protected Boolean _writeToStream(OutputStream pOutputStream,String sDataToSend)
	{
		Boolean bResult = false;
		
		try
		{
			// The writer is flushed but not closed, so the caller's stream stays open.
			OutputStreamWriter osw = new OutputStreamWriter(pOutputStream, Charset.forName(getEncodingToUse()).newEncoder());	        
            osw.write(sDataToSend);	
	        osw.flush();
	        bResult=true;
		}
		catch (Exception e)
		{
			Log.d(STR_LOG_TAG,"_writeToStream: Exception: "+e.getMessage());	
			bResult=false;
		}
		return bResult;
	}
}
