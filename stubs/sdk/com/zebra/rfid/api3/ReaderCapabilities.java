/*
 * Stand-in for the Zebra RFID API3 SDK (a vendor jar that no registry serves): only the members
 * that the app calls, over a reader whose tags come from the run's settings.
 */
package com.zebra.rfid.api3;

public class ReaderCapabilities
{
	/** Transmit power levels in tenths of dBm, 0 to 30 dBm by whole dBm. */
	public int[] getTransmitPowerLevelValues()
	{
		int[] aLevels = new int[31];
		for (int i = 0; i < aLevels.length; i++)
			aLevels[i] = i * 10;
		return aLevels;
	}
}
