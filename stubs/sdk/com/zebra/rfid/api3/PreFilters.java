/*
 * Stand-in for the Zebra RFID API3 SDK (a vendor jar that no registry serves): only the members
 * that the app calls, over a reader whose tags come from the run's settings.
 */
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.List;

/** Tag patterns that limit an inventory to the tags whose EPC bank matches at the bit offset. */
public class PreFilters
{
	final List<PreFilter> m_pFilters = new ArrayList<PreFilter>();

	public void add(PreFilter pFilter) throws InvalidUsageException, OperationFailureException
	{
		m_pFilters.add(pFilter);
	}

	public void deleteAll() throws InvalidUsageException, OperationFailureException
	{
		m_pFilters.clear();
	}

	/** True when every filter's pattern stands in the tag's EPC bank at its bit offset. */
	boolean matches(String sEpcBankHex)
	{
		for (PreFilter f : m_pFilters)
		{
			int nStart = f.m_nBitOffset / 4;
			int nEnd = nStart + f.m_nBitCount / 4;
			if (nEnd > sEpcBankHex.length() || !sEpcBankHex.substring(nStart, nEnd).equalsIgnoreCase(f.m_sPattern.substring(0, nEnd - nStart)))
				return false;
		}
		return true;
	}

	public class PreFilter
	{
		public StateAwareAction StateAwareAction = new StateAwareAction();
		String m_sPattern = "";
		int m_nBitCount = 0;
		int m_nBitOffset = 0;

		// Only the pattern, its bit count and its offset filter the tags; the bank, the action and
		// the state-aware target are taken and not modelled.
		public void setTagPattern(String sPattern)
		{
			m_sPattern = sPattern;
		}

		public void setTagPatternBitCount(int nCount)
		{
			m_nBitCount = nCount;
		}

		public void setBitOffset(int nOffset)
		{
			m_nBitOffset = nOffset;
		}

		public void setMemoryBank(MEMORY_BANK eBank)
		{
		}

		public void setFilterAction(FILTER_ACTION eAction)
		{
		}

		public class StateAwareAction
		{
			public void setTarget(TARGET eTarget)
			{
			}

			public void setStateAwareAction(STATE_AWARE_ACTION eAction)
			{
			}
		}
	}
}
