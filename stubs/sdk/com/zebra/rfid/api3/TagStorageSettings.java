/*
 * Stand-in for the Zebra RFID API3 SDK (a vendor jar that no registry serves): only the members
 * that the app calls, over a reader whose tags come from the run's settings.
 */
package com.zebra.rfid.api3;

public class TagStorageSettings
{
	private int m_nMaxTagIDLength = 12;
	private int m_nMaxMemoryBankByteCount = 64;

	public void setMaxTagIDLength(int nLength)
	{
		m_nMaxTagIDLength = nLength;
	}

	public void setMaxMemoryBankByteCount(int nCount)
	{
		m_nMaxMemoryBankByteCount = nCount;
	}
}
