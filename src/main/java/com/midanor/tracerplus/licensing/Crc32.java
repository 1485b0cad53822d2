/*
 * Computes a 32-bit table-driven CRC over a byte array, using a 256-entry table built from the
 * bit-reversed polynomial.
 */
package com.midanor.tracerplus.licensing;

import android.util.Log;

public class Crc32 
{
	private static String STR_LOG_TAG = "Crc32";
	
	public Crc32()
	{
		_initCRCTable();
	}
	
	public long ComputeChecksum(byte[] bytes)
	{
		long crc = 0;
		int ix;
		try
		{
			for(int i = 0; i < bytes.length; i++)
			{
				// The index is the low byte of the register XORed with the next input byte, masked
				// into 0 to 255.
				ix = (int)(((byte)((crc & 0xFF)^bytes[i]))&0xFF);
	
				crc = (crc >> 8) ^ crcTable[ix];
	    	}
		}
		catch(Exception exc)
		{
			Log.d(STR_LOG_TAG, "Compute checksum: Exception: " + exc.getMessage());
		}
	    // The register starts at 0 and is returned without inversion. A null array is caught and
	    // gives 0.
	    return crc;
	}

	// pre-computed 8 bit CRC table
	private long [] crcTable;

	private void _initCRCTable()
	{
		long                   ulSeed;
		// bit-reversed CRC-32 polynomial (int literal, sign-extended)
		ulSeed = 0xEDB88320;

		crcTable = new long [256];

		for (int i=0; i<(crcTable.length); i++)
			{
				long ulCrc = i;

				for (int j=0; j<8; j++)
					{
						if ((ulCrc & 0x00000001) != 0)
							{ ulCrc = (ulCrc >> 1) ^ ulSeed; }
						else
							{ ulCrc = ulCrc >> 1; }
						// The seed is sign-extended to a long, so this mask drops the upper 32
						// bits. For example, i = 128 shifts seven times and then XORs once, giving
						// 0xEDB88320.
						ulCrc &= 0x00000000FFFFFFFFL;
					}
				
				crcTable[i] = ulCrc;
			}
	}
}
