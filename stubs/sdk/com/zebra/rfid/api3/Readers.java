/*
 * Stand-in for the Zebra RFID API3 SDK (a vendor jar that no registry serves): only the members
 * that the app calls, over a reader whose tags come from the run's settings.
 */
package com.zebra.rfid.api3;

import java.util.ArrayList;

/** The reader list: one reader when the run's setting zebra.rfid.reader is true, else none. */
public class Readers
{
	public ArrayList<ReaderDevice> GetAvailableRFIDReaderList()
	{
		ArrayList<ReaderDevice> pList = new ArrayList<ReaderDevice>();
		if (Boolean.getBoolean("zebra.rfid.reader"))
			pList.add(new ReaderDevice(new RFIDReader()));
		return pList;
	}
}
