/*
 * Stand-in for the Zebra RFID API3 SDK (a vendor jar that no registry serves): only the members
 * that the app calls, over a reader whose tags come from the run's settings.
 */
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tag memory access. Offsets and counts are in 16-bit words, as the app hands them over. A tag's
 * EPC bank holds the CRC and PC words, then the EPC; its user bank starts empty. What is written
 * stays for the run.
 */
public class TagAccess
{
	public Sequence OperationSequence = new Sequence(this);
	private static final Map<String, byte[][]> s_pMemory = new ConcurrentHashMap<String, byte[][]>();
	private final RFIDReader m_pReader;

	public TagAccess()
	{
		this(null);
	}

	TagAccess(RFIDReader pReader)
	{
		m_pReader = pReader;
	}

	/** The memory banks (EPC, user) of the tag that the field lists under this EPC. */
	static byte[][] memory(String sFieldEpc)
	{
		return s_pMemory.computeIfAbsent(sFieldEpc.toUpperCase(), s -> new byte[][] {bytes("00000000" + s), new byte[64]});
	}

	static byte[] bytes(String sHex)
	{
		byte[] a = new byte[sHex.length() / 2];
		for (int i = 0; i < a.length; i++)
			a[i] = (byte) Integer.parseInt(sHex.substring(i * 2, i * 2 + 2), 16);
		return a;
	}

	static String hex(byte[] a, int nFrom, int nTo)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = nFrom; i < nTo; i++)
			sb.append(String.format("%02X", i < a.length ? a[i] : 0));
		return sb.toString();
	}

	/** The tags in the field: the run's setting zebra.rfid.tags, EPC:RSSI,... as {EPC, RSSI}. */
	static List<String[]> field()
	{
		List<String[]> pTags = new ArrayList<String[]>();
		for (String sTag : System.getProperty("zebra.rfid.tags", "").split(","))
			if (!sTag.trim().isEmpty())
				pTags.add(sTag.trim().split(":"));
		return pTags;
	}

	/** The memory of the tag in the field whose EPC is sTagId. */
	private static byte[][] find(String sTagId) throws OperationFailureException
	{
		for (String[] a : field())
		{
			byte[][] pMemory = memory(a[0]);
			if (hex(pMemory[0], 4, pMemory[0].length).equalsIgnoreCase(sTagId))
				return pMemory;
		}
		throw new OperationFailureException("tag not found");
	}

	static TagData tagData(String sId, short nRssi, ACCESS_OPERATION_CODE eCode, ReadAccessParams pRead) throws OperationFailureException
	{
		TagData t = new TagData();
		t.m_sTagID = sId;
		t.m_nPeakRSSI = nRssi;
		if (pRead != null)
		{
			byte[] a = find(sId)[pRead.m_eBank == MEMORY_BANK.MEMORY_BANK_USER ? 1 : 0];
			t.m_eOpCode = eCode;
			t.m_eOpStatus = ACCESS_OPERATION_STATUS.ACCESS_SUCCESS;
			t.m_eBank = pRead.m_eBank;
			t.m_sBankData = hex(a, pRead.m_nOffset * 2, (pRead.m_nOffset + pRead.m_nCount) * 2);
		}
		return t;
	}

	public TagData readWait(String sTagId, ReadAccessParams pParams, Object pAntennaInfo) throws InvalidUsageException, OperationFailureException
	{
		return tagData(sTagId, (short) -50, ACCESS_OPERATION_CODE.ACCESS_OPERATION_READ, pParams);
	}

	public void writeWait(String sTagId, WriteAccessParams pParams, Object pAntennaInfo, TagData pTagData) throws InvalidUsageException, OperationFailureException
	{
		byte[][] pMemory = find(sTagId);
		int nBank = pParams.m_eBank == MEMORY_BANK.MEMORY_BANK_USER ? 1 : 0;
		byte[] aData = bytes(pParams.m_sData);
		int nLength = Math.min(aData.length, pParams.m_nWords * 2);
		byte[] a = pMemory[nBank];
		if (pParams.m_nOffset * 2 + nLength > a.length)
			a = pMemory[nBank] = java.util.Arrays.copyOf(a, pParams.m_nOffset * 2 + nLength);
		System.arraycopy(aData, 0, a, pParams.m_nOffset * 2, nLength);
	}

	public class ReadAccessParams
	{
		MEMORY_BANK m_eBank = MEMORY_BANK.MEMORY_BANK_EPC;
		int m_nOffset = 0;
		int m_nCount = 0;
		private long m_nPassword;

		public void setAccessPassword(long nPassword) { m_nPassword = nPassword; }
		public void setByteCount(int nCount) { m_nCount = nCount; }
		public void setMemoryBank(MEMORY_BANK eBank) { m_eBank = eBank; }
		public void setByteOffset(int nOffset) { m_nOffset = nOffset; }
	}

	public class WriteAccessParams
	{
		MEMORY_BANK m_eBank = MEMORY_BANK.MEMORY_BANK_EPC;
		int m_nOffset = 0;
		int m_nWords = 0;
		String m_sData = "";
		private long m_nPassword;

		public void setAccessPassword(long nPassword) { m_nPassword = nPassword; }
		public void setWriteDataLength(int nWords) { m_nWords = nWords; }
		public void setMemoryBank(MEMORY_BANK eBank) { m_eBank = eBank; }
		public void setByteOffset(int nOffset) { m_nOffset = nOffset; }
		public void setWriteData(String sData) { m_sData = sData; }
	}

	public class Sequence
	{
		private final List<Operation> m_pOperations = new ArrayList<Operation>();

		public Sequence(TagAccess pTagAccess)
		{
		}

		public void add(Operation pOperation) throws InvalidUsageException, OperationFailureException
		{
			m_pOperations.add(pOperation);
		}

		/** An inventory that runs the operations on each tag read. */
		public void performSequence() throws InvalidUsageException, OperationFailureException
		{
			m_pReader.Actions.inventory(m_pOperations);
		}

		public void deleteAll() throws InvalidUsageException, OperationFailureException
		{
			m_pOperations.clear();
		}

		public void stopSequence() throws InvalidUsageException, OperationFailureException
		{
			m_pReader.Actions.m_bRunning = false;
		}

		public class Operation
		{
			public ReadAccessParams ReadAccessParams = TagAccess.this.new ReadAccessParams();
			ACCESS_OPERATION_CODE m_eCode;

			public void setAccessOperationCode(ACCESS_OPERATION_CODE eCode)
			{
				m_eCode = eCode;
			}
		}
	}
}
