/*
 * Stand-in for the Zebra RFID API3 SDK (a vendor jar that no registry serves): only the members
 * that the app calls, over a reader whose tags come from the run's settings.
 */
package com.zebra.rfid.api3;

/** The stand-in reader takes the storage limits and does not model them. */
public class TagStorageSettings
{
	public void setMaxTagIDLength(int nLength)
	{
	}

	public void setMaxMemoryBankByteCount(int nCount)
	{
	}
}
