/*
 * Stand-in for the Zebra RFID API3 SDK (a vendor jar that no registry serves): only the members
 * that the app calls, over a reader whose tags come from the run's settings.
 */
package com.zebra.rfid.api3;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Events
{
	final List<RfidEventsListener> m_pListeners = new CopyOnWriteArrayList<RfidEventsListener>();
	boolean m_bTagReadEvent = false;
	private boolean m_bInventoryStart, m_bInventoryStop, m_bDisconnect, m_bBattery, m_bBatchMode, m_bHandheld, m_bGPI;

	public void addEventsListener(RfidEventsListener pListener) throws InvalidUsageException, OperationFailureException
	{
		m_pListeners.add(pListener);
	}

	public void removeEventsListener(RfidEventsListener pListener) throws InvalidUsageException, OperationFailureException
	{
		m_pListeners.remove(pListener);
	}

	public void setInventoryStartEvent(boolean b) { m_bInventoryStart = b; }
	public void setInventoryStopEvent(boolean b) { m_bInventoryStop = b; }
	public void setTagReadEvent(boolean b) { m_bTagReadEvent = b; }
	public void setReaderDisconnectEvent(boolean b) { m_bDisconnect = b; }
	public void setBatteryEvent(boolean b) { m_bBattery = b; }
	public void setBatchModeEvent(boolean b) { m_bBatchMode = b; }
	public void setHandheldEvent(boolean b) { m_bHandheld = b; }
	public void setGPIEvent(boolean b) { m_bGPI = b; }
}
