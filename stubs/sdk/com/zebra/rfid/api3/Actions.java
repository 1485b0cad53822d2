/*
 * Stand-in for the Zebra RFID API3 SDK (a vendor jar that no registry serves): only the members
 * that the app calls, over a reader whose tags come from the run's settings.
 */
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Actions
{
	public TagAccess TagAccess;
	public Inventory Inventory = new Inventory(this);
	public PreFilters PreFilters = new PreFilters();
	private final RFIDReader m_pReader;
	private final ConcurrentLinkedQueue<TagData> m_pReadTags = new ConcurrentLinkedQueue<TagData>();
	volatile boolean m_bRunning = false;

	Actions(RFIDReader pReader)
	{
		m_pReader = pReader;
		TagAccess = new TagAccess(pReader);
	}

	/** The tags read since the last call, at most nMax. */
	public TagData[] getReadTags(int nMax)
	{
		List<TagData> pList = new ArrayList<TagData>();
		TagData t;
		while (pList.size() < nMax && (t = m_pReadTags.poll()) != null)
			pList.add(t);
		return pList.toArray(new TagData[0]);
	}

	/**
	 * Reads the tags in the field that the
	 * prefilters let through, with the access operations of a sequence when one is given, and
	 * reports them to the listeners from the reader's own thread.
	 */
	void inventory(List<TagAccess.Sequence.Operation> pOperations) throws OperationFailureException
	{
		if (!m_pReader.isConnected())
			throw new OperationFailureException("reader not connected");
		m_bRunning = true;
		for (String[] a : TagAccess.field())
		{
			byte[][] pMemory = TagAccess.memory(a[0]);
			String sEpcBank = TagAccess.hex(pMemory[0], 0, pMemory[0].length);
			if (!PreFilters.matches(sEpcBank))
				continue;
			short nRssi = a.length > 1 ? Short.parseShort(a[1]) : -50;
			String sId = sEpcBank.substring(8);
			if (pOperations == null)
				m_pReadTags.add(TagAccess.tagData(sId, nRssi, null, null));
			else
				for (TagAccess.Sequence.Operation op : pOperations)
					m_pReadTags.add(TagAccess.tagData(sId, nRssi, op.m_eCode, op.ReadAccessParams));
		}
		if (!m_pReader.Events.m_bTagReadEvent || m_pReadTags.isEmpty())
			return;
		new Thread()
		{
			public void run()
			{
				for (RfidEventsListener l : m_pReader.Events.m_pListeners)
					if (m_bRunning)
						l.eventReadNotify(new RfidReadEvents("tag read"));
			}
		}.start();
	}
}
