/*
 * Plain holder for one TCP host: id, address, port, a connected flag and a live flag. Setters
 * store values as given with no checks. The defaults are id 0, a null address, port 0 and both
 * flags false.
 */
package com.midanor.io;

public class PTS_TCPHost
{
    public void setHostId(int nValue) { m_nHostId = nValue;  }
    public int getHostId() { return m_nHostId; }

    public void setHostAddress(String sValue) {
        m_sHostAddress = sValue;
    }
    public String getHostAddress() {
        return m_sHostAddress;
    }

    public void setHostPort(int nValue) {
        m_nHostPort = nValue;
    }
    public int getHostPort() {
        return m_nHostPort;
    }

    public void setCurrentlyConnected(boolean bValue) {
        m_bCurrentlyConnected = bValue;
    }
    public boolean getCurrentlyConnected() {
        return m_bCurrentlyConnected;
    }

    public void setIsLive(boolean bValue) {
        m_bIsLive = bValue;
    }
    public boolean getIsLive() {
        return m_bIsLive;
    }


    /**
     * Zero is both the default and a value a caller can set, so it alone does not show the id was
     * unset.
     */
    private int m_nHostId = 0;

    private String m_sHostAddress = null;
    private int m_nHostPort = 0;

    /** Internal flag indicating the Host is currently connected.
     */
    private boolean m_bCurrentlyConnected = false;

    /** Flag indicating whether this host is marked live.
     */
    private boolean m_bIsLive = false;
}
