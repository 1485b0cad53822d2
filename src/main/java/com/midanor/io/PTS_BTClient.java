package com.midanor.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth RFCOMM connection to one bonded device. Call initialize() to pick the device, then
 * connect() to open the socket, then sendData() or receiveData(). Received text is left in
 * m_sRawData.
 */
public class PTS_BTClient extends PTS_Connection 
{
	/**
	 * sendData() counts this limit in String characters. With a multibyte encoding, a block can
	 * encode to more bytes than this.
	 */
	private static final int INT_SEND_BLOCK_SIZE = 128; //Limit to 128 bytes at a time for BT
	static String STR_LOG_TAG = "PTS_BTClient";
    private static final UUID DEVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    
    
	private BluetoothAdapter m_pBTAdapter = null;
	private Set<BluetoothDevice> m_aPairedDevices = null;
	private BluetoothDevice m_pSelectedDevice = null;
	private volatile BluetoothSocket m_pBTSocket = null;
	private volatile boolean m_bSendFailed = false;
	private OutputStream m_BTOutputStream = null;
	private InputStream m_BTInputStream = null;
	public String m_sRawData = null;			//A place to store the raw data received
	
	
	/**
	 * This overloads initialize(JSONObject) with a different parameter; it does not override it.
	 * It returns false when there is no adapter, no bonded device, no name match, or an exception.
	 */
	public Boolean initialize(String sPairname) 
	{
		Boolean bResult = false;
		
		try 
		{
			//Just in case we are being called from a thread...prepare the looper:
			if  (Looper.myLooper() == null)
			{
			   // The null check is needed because Looper.prepare() throws if this thread already
			   // has a looper.
			   Looper.prepare();
			}
			//Try and grab an instance of the Bluetooth adapter:
			m_pBTAdapter = BluetoothAdapter.getDefaultAdapter();
			m_pSelectedDevice = null;
			if (m_pBTAdapter != null)
			{
				//Retreive the list of paired devices:
				m_aPairedDevices = m_pBTAdapter.getBondedDevices();
			}
				
			//Determine which pair to use:
			if(m_aPairedDevices != null)
			{
				if(m_aPairedDevices.size()>0)
				{
					for(BluetoothDevice pTmpDevice : m_aPairedDevices)
					{
						if( (sPairname != null) && (sPairname.length() > 0) )
						{
							if(sPairname.equalsIgnoreCase(pTmpDevice.getName()))
							{
								//The first paired device matching the given name is chosen:
								Log.d(STR_LOG_TAG,"PTS BT: Looking for: " + sPairname +" found: "+pTmpDevice.getName());
								m_pSelectedDevice = pTmpDevice;
								break;
							}
						}
						else
						{
							//No name given: use the first paired device
							m_pSelectedDevice = pTmpDevice;
							break;
						}
						
					}
				}
			}	
			
			bResult = (m_pSelectedDevice != null);
			
			if(bResult)
				Log.d(STR_LOG_TAG,"PTS BT: "+m_pSelectedDevice.getName() + "---"+m_pSelectedDevice.getAddress());
		} 
		catch (Exception e) 
		{
			Log.d(STR_LOG_TAG,"PTS BT initialize: Exception: " + e.getMessage());			
			bResult = false;
		}	
		return bResult;
	}
	
	/**
	 * bForceRefresh is not used. This returns false when initialize() selected no device, the wait
	 * was interrupted, or the socket did not connect within the wait.
	 */
	@Override
	public Boolean connect(Boolean bForceRefresh)
	{
		Boolean bResult = false;
		
		try
		{
            //Try and establish a connection
			if(m_pSelectedDevice != null)
			{
				try
				{
		            // Connect the socket on a separate thread
		            Thread t = new Thread() 
		            {
		                @Override 
		                public void run() 
		                {
		                	try
		                	{
		                		m_pBTAdapter.cancelDiscovery();		//Make sure discovery isn't running.
		                        m_pBTSocket = m_pSelectedDevice.createRfcommSocketToServiceRecord(DEVICE_UUID);
		                        m_pBTSocket.connect();
		                	}
		                	catch(Exception e)
		                	{
		                		Log.d(STR_LOG_TAG,"PTS BT (thread) "+e.getMessage());	
		                	}
		                }
		            };
		            t.start();
		            // After 10 seconds this returns even if the worker is still connecting; only a
		            // socket that is connected by then counts.
		            t.join(10000);	//Max wait for 10 seconds:
		            bResult = (m_pBTSocket != null && m_pBTSocket.isConnected());
				}
				catch (Exception e)
				{	    
					Log.d(STR_LOG_TAG,"PTS BT "+e.getMessage());		
					bResult = false;
				}
			}	 
		}
		catch (Exception e) 
		{
			Log.d(STR_LOG_TAG,"PTS BT connect: Exception: " + e.getMessage());			
			bResult = false;
		}	
		return bResult;
	}
	
	/**
	 * Closes both streams before the socket. Each failed close is only logged, and the result is
	 * always true. Fields are nulled, so a second call does nothing.
	 */
	@Override
	public Boolean disconnect()
	{
		//Close the input/output streams if they were open:
		if(m_BTOutputStream != null)
		{
			try	{ m_BTOutputStream.close(); }
			catch (Exception e)	{ Log.d(STR_LOG_TAG,"KLM: PTS_BTClient::disconnect-Exception(OutputStream shutdown): " + e.getMessage()); }
			m_BTOutputStream=null;
		}
		if(m_BTInputStream != null)
		{
			try	{ m_BTInputStream.close(); }
			catch (Exception e)	{ Log.d(STR_LOG_TAG,"KLM: PTS_BTClient::disconnect-Exception(InputStream shutdown): " + e.getMessage()); }
			m_BTInputStream=null;
		}
		
		//Then close the socket
		if(m_pBTSocket != null)
		{
			try	{ m_pBTSocket.close(); }
			catch (Exception e)	{ Log.d(STR_LOG_TAG,"KLM: PTS_BTClient::disconnect-Exception(Socket shutdown): " + e.getMessage()); }
			m_pBTSocket = null;	
		}
		return true;
	}
	
	/**
	 * Returns as soon as the worker starts, so true means only that the close was scheduled. The
	 * worker also drops m_pBTAdapter, which the connect() thread needs, so initialize() must run
	 * again before reconnecting.
	 */
	public Boolean disconnectAfterDelay()
	{
		Boolean bResult = false;
		
		try
		{
            // Shut down the connection on a separate thread after a short delay
            Thread t = new Thread() 
            {
                @Override 
                public void run() 
                {
                	try
                	{
                		Thread.sleep(1500);
	                	//first try to close the streams:
	                	try
	                	{
		    				if(m_BTOutputStream!=null)
		    				{
		    					m_BTOutputStream.close();
		    					m_BTOutputStream=null;
		    				}
		    				if(m_BTInputStream!=null)
		    				{
		    					m_BTInputStream.close();
		    					m_BTInputStream=null;
		    				}
	                	}
	                	catch (Exception e)
	                	{
	    					Log.e(STR_LOG_TAG,"PTS BT ",e);	    				
	                	}
	                	
	    				//Now try an close the connections:
	    				try
	    				{
	    					if(m_pBTSocket != null)
	    					{
	    						m_pBTSocket.close();
	    					}
	    				}
	    				catch (Exception e)
	    				{				
	    				}
	    				
	    				//Cleanup
	    				m_pBTSocket=null;
	    				m_pBTAdapter=null;
                	}
                	catch(Exception e)
                	{
                		Log.e(STR_LOG_TAG,"PTS BT ",e);	
                	}
                }
            };
            t.start();
            bResult = true;
		}
		catch (Exception e) 
		{
			Log.d(STR_LOG_TAG,"PTS BT disconnect: Exception: " + e.getMessage());			
			bResult = false;
		}	
		return bResult;
	}
	
	/**
	 * Returns null when no socket exists or the socket throws.
	 */
	public InputStream getInputStream()
	{
		InputStream pResult = null;
		
		try
		{
			if(m_pBTSocket != null)
				pResult = m_pBTSocket.getInputStream();
		}
		catch (Exception e)
		{
			Log.d(STR_LOG_TAG,"PTS_BTClient::getInputStream-Exception: " + e.getMessage());
			pResult = null;
		}
		
		return pResult;
	}

	/**
	 * Returns null when no socket exists or the socket throws.
	 */
	public OutputStream getOutputStream()
	{
		OutputStream pResult = null;
		
		try
		{
			if(m_pBTSocket != null)
				pResult = m_pBTSocket.getOutputStream();
		}
		catch (Exception e)
		{
			Log.d(STR_LOG_TAG,"PTS_BTClient::getOutputStream-Exception: " + e.getMessage());
			pResult = null;
		}
		return pResult;
	}
	
    /**
     * A null string throws inside the try and gives false. An empty string writes nothing and
     * gives true. For example, 300 chars go out as blocks of 128, 128 and 44, each preceded by a
     * 300 ms pause, so the send takes at least 900 ms.
     */
    @Override
    public Boolean sendData(String sDataToSend) 
    {
        Boolean bResult = false;
        
        try 
        {
            if (m_pBTSocket != null)
            {
            	m_bSendFailed = false;
            	int nFullLength = sDataToSend.length();
            	int nBlockSize = INT_SEND_BLOCK_SIZE;
            	
            	//Send the data in blocks max of 128 bytes long...
            	//Strange issues can happend if you don't:
            	for(int nSent=0;nSent<nFullLength;nSent+=nBlockSize)
            	{
            		Thread.sleep(300);
            		
            		// This shrinks only the last block. In the 300-char example, nSent=256 leaves
            		// 44.
            		if((nFullLength-nSent)<INT_SEND_BLOCK_SIZE)
            			nBlockSize = (nFullLength-nSent);
            		
            		String sData = sDataToSend.substring(nSent, (nSent+nBlockSize));
            		_doBlockSend(sData);
            	}

            	bResult = !m_bSendFailed;
            }
        }
        catch (Exception e) 
        {
        	Log.d(STR_LOG_TAG,"PTS BT sendData: Exception: " + e.getMessage());			
			bResult = false;
        }
        
        return bResult;
    }
    
    /**
     * Each block opens a new writer on the socket stream, using getEncodingToUse(). If writing
     * takes more than 10 seconds, this returns while the thread is still writing.
     */
    private void _doBlockSend(String sDataToSend)
    {
    	final String sData = sDataToSend;
    	try
    	{
            // Make a connection to the OutputStream 
            Thread t = new Thread() 
            {
                @Override 
                public void run() 
                {
                	try
                	{
		                m_BTOutputStream = m_pBTSocket.getOutputStream();
			            // Passing an encoder rather than a Charset makes a character the encoding
			            // cannot map throw. It is not replaced. The error fails the send.
			            OutputStreamWriter osw = new OutputStreamWriter(m_BTOutputStream, Charset.forName(getEncodingToUse()).newEncoder());	
			            osw.write(sData);
			            osw.flush();
                	}
                	catch(Exception e)
                	{
                		Log.e(STR_LOG_TAG,"Exe ",e);	
                		m_bSendFailed = true;
                	}
                }
            };
            t.start();
            t.join(10000);	//Max wait for 10 seconds:
    	}
    	catch(InterruptedException e)
    	{
    		Log.d(STR_LOG_TAG,"PTS PT _doBlockSend: Exception: " + e.getMessage());			
    	}
    	
    }
    
	/**
	 * This overloads receiveData(int) and does not override it. Reading stops at end of stream,
	 * after nUpToMaxLen bytes (0 or less means no limit), or when the text ends with sUntilString.
	 * The terminator is kept in the result. Each byte becomes one char with no charset decoding.
	 */
	public int receiveData(int nUpToMaxLen,String sUntilString)
	{
		int nBytesRead=0;
		
		try
		{
			int nUntilStringLen = 0;
			
			if(sUntilString != null)
				nUntilStringLen = sUntilString.length();
			
			int nBuffer=0;
			char cBuf=0;
			StringBuilder res=new StringBuilder();
			// With no socket this throws, which is caught, and the method returns 0.
			m_BTInputStream = m_pBTSocket.getInputStream();
			
			while (  (nBuffer = m_BTInputStream.read())  != -1)
			{
				cBuf=(char)nBuffer;
				res.append(cBuf);
				nBytesRead++;
				
				//Check for max number of bytes specified:
				if( (nUpToMaxLen>0) && (nBytesRead >= nUpToMaxLen))
					break;
				
				//Check for end token specified:
				if(nUntilStringLen > 0)
				{
					// For example, with sUntilString "\r\n" and "OK\r\n" received, length 4
					// compares substring(2,4).
					int nCompareStart = res.length()-nUntilStringLen;
					int nCompareEnd = res.length();
					
					if( res.length() >= nUntilStringLen)
					{
						if (res.substring(nCompareStart, nCompareEnd).equals(sUntilString))
						{
							break;			
						}
					}
				}
			}
			// This is reached only if the loop ends without an exception. Otherwise m_sRawData
			// keeps its previous value, but the bytes counted so far are still returned.
			m_sRawData = res.toString();
		}
		catch (Exception e)
		{
			Log.d(STR_LOG_TAG,"PTS_BTClient::receiveData: Exception: " + e.getMessage());			
		}
		return nBytesRead;
	}
	
	/**
	 * Test print: connects to each paired device over RFCOMM and writes
	 * a series of test strings to it.
	 */
	public void doTestPrint()
	{
		try
		{
			//Try and grab an instance of the Bluetooth adapter:
			BluetoothAdapter pTest = BluetoothAdapter.getDefaultAdapter();
			
			//Retreive the list of paired devices:
			Set<BluetoothDevice> pairedDevices = pTest.getBondedDevices();
			
			if(pairedDevices != null)
			{
				if(pairedDevices.size()>0)
				{
					for(BluetoothDevice pTmpDevice : pairedDevices)
					{
						BluetoothSocket pFirstSocket = pTmpDevice.createRfcommSocketToServiceRecord(UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66"));
	
						pTest.cancelDiscovery();
	
						//connect:
						Boolean bContinue = true;
						int nCounter = 0;
						while( bContinue)
						{
							// nCounter is incremented before the check, so at most 100 connect
							// attempts run back to back with no delay.
							if( (nCounter+=1) > 100)	//Don't make endless attempts on the connect
								break;
							
							try
							{
								pFirstSocket.connect();
								bContinue= false;
							}
							catch (Exception e)
							{
								Log.d(STR_LOG_TAG,"PTS_BTClient::doTestPrint: Exception: "+e.getMessage()+"...Trying again: "+Integer.toString(nCounter));
							}
						}
						
						String sTest = "test123";
						byte[] pTestBuffer = sTest.getBytes();
						Log.d(STR_LOG_TAG,"PTS BT KLM: Test Print 9");
						
						if(pTestBuffer != null)
						{
							Log.d(STR_LOG_TAG,"PTS BT KLM: Test Print 10");
							//Get output stream for sending data
							OutputStream pTestStream = pFirstSocket.getOutputStream();
							
							//send some data...
							Log.d(STR_LOG_TAG,"PTS BT KLM: Test Print 11");
							if(pTestStream != null)
							{
								pTestStream.flush();
								// The strings are written with no separator, so "Test String 0"
								// through "Test String 99" arrive run together.
								for(int n=0;n<100;n++)
								{
									sTest = "Test String "+Integer.toString(n);
									
									pTestStream.write(sTest.getBytes());
								}
								Log.d(STR_LOG_TAG,"PTS BT KLM: Test Print 12");
							}
							Log.d(STR_LOG_TAG,"PTS BT KLM: Test Print 13");
						}
						Log.d(STR_LOG_TAG,"PTS BT KLM: Test Print 14");
					}
				}
			}
			Log.d(STR_LOG_TAG,"PTS BT KLM: Test Print Done");			
		}
		catch (Exception e)
		{
			Log.d(STR_LOG_TAG,"PTS BT KLM: Error during test print. " + e.getMessage());			
		}
		return;
	}
}
