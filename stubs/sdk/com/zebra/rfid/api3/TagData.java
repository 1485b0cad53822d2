/*
 * Stand-in for the Zebra RFID API3 SDK (a vendor jar that no registry serves): only the members
 * that the app calls, over a reader whose tags come from the run's settings.
 */
package com.zebra.rfid.api3;

public class TagData
{
	String m_sTagID = "";
	short m_nPeakRSSI = 0;
	ACCESS_OPERATION_CODE m_eOpCode = null;
	ACCESS_OPERATION_STATUS m_eOpStatus = null;
	MEMORY_BANK m_eBank = null;
	String m_sBankData = "";

	public String getTagID() { return m_sTagID; }
	public short getPeakRSSI() { return m_nPeakRSSI; }
	public ACCESS_OPERATION_CODE getOpCode() { return m_eOpCode; }
	public ACCESS_OPERATION_STATUS getOpStatus() { return m_eOpStatus; }
	public MEMORY_BANK getMemoryBank() { return m_eBank; }
	public String getMemoryBankData() { return m_sBankData; }
}
