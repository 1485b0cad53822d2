/*
 * Stand-in for the Zebra RFID API3 SDK (a vendor jar that no registry serves): only the members
 * that the app calls, over a reader whose tags come from the run's settings.
 */
package com.zebra.rfid.api3;

public class RfidStatusEvents
{
	public StatusEventData StatusEventData = new StatusEventData();

	public static class StatusEventData
	{
		public HandheldTriggerEventData HandheldTriggerEventData = new HandheldTriggerEventData();
		STATUS_EVENT_TYPE m_eType;

		public STATUS_EVENT_TYPE getStatusEventType()
		{
			return m_eType;
		}

		public static class HandheldTriggerEventData
		{
			HANDHELD_TRIGGER_EVENT_TYPE m_eEvent;

			public HANDHELD_TRIGGER_EVENT_TYPE getHandheldEvent()
			{
				return m_eEvent;
			}
		}
	}
}
