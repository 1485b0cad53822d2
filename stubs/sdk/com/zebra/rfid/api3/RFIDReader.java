/*
 * Stand-in for the Zebra RFID API3 SDK (a vendor jar that no registry serves): only the members
 * that the app calls, over a reader whose tags come from the run's settings.
 */
package com.zebra.rfid.api3;

public class RFIDReader
{
	public Config Config = new Config();
	public Actions Actions = new Actions(this);
	public Events Events = new Events();
	public ReaderCapabilities ReaderCapabilities = new ReaderCapabilities();
	private boolean m_bConnected = false;

	public void connect() throws InvalidUsageException, OperationFailureException
	{
		m_bConnected = true;
	}

	public void disconnect() throws InvalidUsageException, OperationFailureException
	{
		m_bConnected = false;
	}

	public boolean isConnected()
	{
		return m_bConnected;
	}
}
