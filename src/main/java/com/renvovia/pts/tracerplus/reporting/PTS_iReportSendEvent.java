package com.renvovia.pts.tracerplus.reporting;

/**
 * Listener for the events that a report format fires while it is sent.
 */
public interface PTS_iReportSendEvent
{
	void HandleReportEvent(PTS_ReportFormat.ePTS_ReportEvent eEventType);
}
