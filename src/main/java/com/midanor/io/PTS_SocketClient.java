/*
 * A TCP client connection on a java.net.Socket that connects on demand, writes strings to the
 * socket and reads replies into a receive buffer inherited from PTS_Connection. Host address and
 * port must be set before connect or sendData. sendData calls connect(false), so a connected
 * socket is reused and a missing or closed one is opened first. The socket and the buffered reader
 * are the shared state: disconnect drops both, and the next getSocket builds a fresh Socket.
 * initialize does no setup here, logs and returns false.
 */
package com.midanor.io;

import android.util.Log;

import java.io.BufferedReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class PTS_SocketClient extends PTS_Connection
{
    static String STR_LOG_TAG = "PTS_SocketClient";


    /**
     * @param jsonInit Set of parameters necessary to initialize the Connection object
     */
    @Override
    public Boolean initialize(JSONObject jsonInit) {
        Log.d(STR_LOG_TAG, "PTS_SocketClient::initialize-->This method needs to be overridden");
        return false;
    }


    @Override
    public Boolean connect(Boolean bForceRefresh) {
        Boolean bResult = false;

        try {
            if (this.getSocket() != null) {
                // A java Socket cannot be connected twice, so a forced refresh first disconnects;
                // that nulls m_pSocket, and the getSocket calls below then work on a new Socket.
                if (this.getSocket().isConnected() == false || bForceRefresh == true)  {
                    if (this.getSocket().isConnected() == true) {
                        this.disconnect();
                    }
                    InetAddress pHost = this.getHostAsInetAddress();
                    // An unset or unresolved host fails here instead of reaching the wildcard address
                    if (pHost == null || this.getHostAddress() == null) {
                        throw new UnknownHostException(this.getHostAddress());
                    }
                    SocketAddress lclSocketAddress = new InetSocketAddress(  pHost, this.getHostPort() );
                    this.getSocket().connect(lclSocketAddress, this.getTimeout_MSecs());
                    // The same timeout bounds each read, so a short reply can't block forever
                    this.getSocket().setSoTimeout(this.getTimeout_MSecs());
                }
                // Also true when the socket was already connected and no refresh was asked; no I/O
                // checks that the link still works.
                bResult = true;
            }
        }
        catch (Exception e) {
            Log.e(STR_LOG_TAG, "connect():Exception: " + e.getMessage());
            bResult = false;
            // Any failure drops the socket, so the next attempt starts from a new unconnected
            // Socket.
            this.disconnect();
        }

        return bResult;
    }


    @Override
    public Boolean disconnect() {
        Boolean bResult = false;

        try {
            // No socket counts as already disconnected; the finally block still runs on this
            // return and clears the reader.
            if (m_pSocket == null) {
                bResult = true;
                return bResult;
            }

            if (this.getSocket().isClosed() == false) {
                this.getSocket().close();
            }

            bResult = true;
        } catch (Exception e) {
            Log.d(STR_LOG_TAG, "disconnect():Exception: " + e.getMessage());
            bResult = false;
        } finally {
            // Cleared even when close threw, so a later getSocket never hands back a closed
            // socket.
            m_pSocket = null;

            try
            {
                if (this.m_pBufferedReader != null) {
                    this.m_pBufferedReader.close();
                }
            } catch (Exception ignored) {
            }
            this.m_pBufferedReader = null;
        }

        return bResult;
    }


    @Override
    public Boolean sendData(String sDataToSend) {
        return this._sendData(sDataToSend);
    }


    @Override
    public int receiveData(int nExpectedLen) {
        return this._receiveData(nExpectedLen);
    }


    /*****************************    Utility Methods     ******************************************/

    public String getHostAddress() {
        return m_sHostAddress;
    }
    public void setHostAddress(String sValue) {
        m_sHostAddress = sValue;
    }
    public InetAddress getHostAsInetAddress() {
        InetAddress pResult = null;

        try {
            // Lookup failures are swallowed and come back as null, which connect turns into an
            // UnknownHostException.
            pResult = InetAddress.getByName( this.getHostAddress() );
        }
        catch (Exception e) {
        }

        return pResult;
    }


    public int getHostPort() {
        return m_nHostPort;
    }
    public void setHostPort(int nValue) {
        m_nHostPort = nValue;
    }

    public Socket getSocket() {
        Socket pResult = null;

        try {
            if (m_pSocket == null) {
                // Created lazily and unconnected; connect is what binds it to the host.
                m_pSocket = new Socket();
            }

            pResult = m_pSocket;
        }
        catch (Exception e)
        {
            Log.d(STR_LOG_TAG, "getSocket:Exception: " + e.getMessage());
            pResult = null;
        }

        return pResult;
    }


    /**
     * Returns false without writing when connect fails; an exception from getOutputStream or the
     * write also yields false.
     */
    private Boolean _sendData(String sDataToSend) {
        Boolean bResult = false;

        try {
            if (!this.connect(false)) { 
                bResult = false;
            }
            else {
                bResult = _writeToStream( this.getSocket().getOutputStream(), sDataToSend );
            }
        } catch (Exception e) {
            Log.d(STR_LOG_TAG, "_sendData():Exception: " + e.getMessage());
            bResult = false;
        }

        return bResult;
    }


    /**
     * @param nExpectedLen Number of bytes to read from the socket
     */
    private int _receiveData(int nExpectedLen) {
        // Returns the count of chars read in this call, or -1 on overflow, timeout or any
        // exception. A negative nExpectedLen reads up to the buffer space left. With nExpectedLen
        // 0, read gets length 0, returns 0 and the loop ends with 0.
        int nResult = 0;
        Boolean bFinished = false;

        try {
            int nBufferBytesRemaining = 0;
            int nLenToRead = 0;

            char[] pRecvBuffer = null;
            BufferedReader pIncoming = null;
            
            this.resetRecvBuffer();
            
            pRecvBuffer = this.getReceiveBuffer(nExpectedLen);
            if (pRecvBuffer == null) {
                throw new Exception("_receiveData: this.getReceiveBuffer(), ReadBufferCount: " + this.getReadBufferCount());
            }

            nBufferBytesRemaining = this.getReceiveBufferSize() - this.getReadBufferCount();
            nLenToRead = nExpectedLen;
            if (nExpectedLen < 0) {
                nLenToRead = nBufferBytesRemaining;
            }

            pIncoming = this._getBufferedReader( this.getSocket().getInputStream() );
            if (pIncoming == null) {
                throw new Exception("_receiveData: pIncoming is NULL");
            }

            int nAmtRemaining = nLenToRead;
            while(bFinished == false) {
                // Each read lands at m_nReadBufferCount, so partial reads append. Example with
                // nExpectedLen 10: reading 4 chars leaves nAmtRemaining 6; reading 6 more makes
                // nResult 10 and ends the loop with 10.
                int nThisRead = pIncoming.read(this.getReceiveBuffer(nAmtRemaining), this.m_nReadBufferCount, nAmtRemaining);
                if (nThisRead > 0) {
                    this.m_nReadBufferCount += nThisRead;

                    nResult += nThisRead;
                    nBufferBytesRemaining -= nThisRead;
                    nAmtRemaining -= nThisRead;

                    if (nResult >= nLenToRead) {
                        bFinished = true;
                    }
                }
                else {
                    // A read of 0 or -1 (end of stream) stops the loop and returns what was
                    // gathered so far, possibly fewer chars than asked.
                    bFinished = true;
                }

                // Reading past the buffer's free space ends the loop and reports -1 even though
                // chars were stored.
                if (nBufferBytesRemaining < 0) {
                    nBufferBytesRemaining = 0;
                    bFinished = true;
                    nResult = -1;
                }
            }
        }
        catch (Exception e) {
            Log.d(STR_LOG_TAG, "_receiveData():Exception: " + e.getMessage());
            nResult = -1;
        }

        return nResult;
    }

    /**
     * Null means no socket yet; getSocket creates one and disconnect clears it.
     */
    private Socket m_pSocket = null;

    private String m_sHostAddress = null;

    private int m_nHostPort = 0;
}
