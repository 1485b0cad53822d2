package com.midanor.tracerplus.licensing;

import android.util.Log;

import org.apache.http.util.EncodingUtils;

public class TPRegistration
{
	private static String STR_LOG_TAG = "TPRegistration"; // Used for logging output
	
	/*************************************************************************************
	 * Constants
	 *************************************************************************************/
    // Operating modes
    public static int INT_OPMODE_STANDARD = 0;
    public static int INT_OPMODE_PROFESSIONAL = 1;
    
	/*************************************************************************************
	 * Private Data
	 *************************************************************************************/
    private char[] m_acSignature; // "PTS"
    private Crc32 m_CRC32Checksum; // Checksum calculation object used to confirm device id and app id integrity through registration process
    private int m_nOperatingMode;
    
	/*************************************************************************************
	 * Methods
	 *************************************************************************************/
    // Constructor
    public TPRegistration()
    {
    	m_acSignature = new char[]{'P','T','S'};
    	m_CRC32Checksum = null;
        m_nOperatingMode = INT_OPMODE_STANDARD;
        
        m_CRC32Checksum = new Crc32();
    }
    
    // Utility method: used to rotate the bits of the given value to the left by the specified amount (bits)
    public long BitwiseRotateLeft(long ulInput, long iMaskLength, long iBits)
    {
        long ulTemp;
        long iIndex;
        long ulResult = ulInput;

        for (iIndex = 0; iIndex < iBits; iIndex++)
        {
	        ulTemp = (ulResult >> ((int) (iMaskLength - 1)) & 1);
	        ulResult = (ulResult << 1 | ulTemp) & (~((1) << ((int) iMaskLength)));
        }

        return ulResult;
    }
    
    // Utility method: used to rotate the bits of the given value to the right by the specified amount (bits)
    public long BitwiseRotateRight(long ulInput, long iMaskLength, long iBits)
    {
        long ulTemp;
        long iIndex;
        long ulResult = ulInput;

        for (iIndex = 0; iIndex < iBits; iIndex++)
        {
	        ulTemp = (ulResult & 1);
	        ulResult = ulResult >> 1 | (ulTemp << ((int) (iMaskLength - 1)));
        }

        return ulResult;
    }
    
    // -------------------------------------------------------------------------------------------
    // ParityOfByte()
    //
    // Purpose: Calculate the parity of 1's in a given byte
    //
    // Parameters: The byte containing the bits we will evaluate
    //
    // Returns: 1 if odd number of set bits, 0 if even number of set bits
    // -------------------------------------------------------------------------------------------
    long ParityOfByte(char byVal)
    {
        long res = (byVal >> 7) & 1 ^ (byVal >> 6) & 1 ^ (byVal >> 5) & 1
		        ^ (byVal >> 4) & 1 ^ (byVal >> 3) & 1 ^ (byVal >> 2) & 1
		        ^ (byVal >> 1) & 1 ^ (byVal >> 0) & 1;
        return res;
    }    
	
    // -------------------------------------------------------------------------------------------
    // PTS_GetOperatingModeFromRegistration()
    //
    // Purpose: Extracts the operating mode embedded in a registration code
    //
    // Parameters: [In] bOEM - Flag indicating whether this device is OEMd (True=OEMd)
    //             [In] szAppId - The application ID string
    //             [In] szDeviceId - A string value uniquely identifying this device
    //             [In] szRegCode - The registration code to decode
    //
    // Returns: The operating mode embedded in the registration code (TPRegistration.INT_OPMODE_STANDARD
	//          or TPRegistration.INT_OPMODE_PROFESSIONAL); Returns the current operating mode
	//          if the parameters are missing or the registration code cannot be parsed
    // -------------------------------------------------------------------------------------------
    public int PTS_GetOperatingModeFromRegistration(boolean bOEM, String szAppId, String szDeviceId, String szRegCode)
    {
        byte[] bDevID;
        byte[] bAppID;
        long ulDeviceIdChecksum;
        long ulAppIdChecksum;
        long ulTemp;
        long ulRegCode;
        long ulEmbeddedMask;
        
        // If OEMed, set operating mode to PROFESSIONAL and return
        if (bOEM)
        {
        	m_nOperatingMode = INT_OPMODE_PROFESSIONAL;
            return m_nOperatingMode;
        }
        
        // Validate parameters
        if (szDeviceId == null || szAppId == null || szRegCode == null) 
        	return m_nOperatingMode;             
        if ((szRegCode.length() <= 0) || (szDeviceId.length() <= 0) || (szAppId.length() <= 0))
        	return m_nOperatingMode;
        
        // Parse registration code:
        try
        {
	        // Convert string parameters to byte arrays
        	bDevID = EncodingUtils.getAsciiBytes(szDeviceId);
	        bAppID = EncodingUtils.getAsciiBytes(szAppId);
	        
	        // Compute checksums for device id and app id
	        if (m_CRC32Checksum == null)
	        	return m_nOperatingMode;
	        ulDeviceIdChecksum = m_CRC32Checksum.ComputeChecksum(bDevID);
	        ulAppIdChecksum = m_CRC32Checksum.ComputeChecksum(bAppID);
	        
	        // XOR the device id and app id checksums
	        ulTemp = (ulDeviceIdChecksum ^ ulAppIdChecksum) & 0x1FFFFFFF;
	        
	        // Reverse the scrambling process
	        try { ulRegCode = Integer.parseInt(szRegCode);} catch(Exception e) { ulRegCode = 0;}
	        if (ulRegCode == 0)
	        	return m_nOperatingMode;
            ulEmbeddedMask = (ulRegCode-100000000) ^ ulTemp;                        
            ulEmbeddedMask = BitwiseRotateRight(ulEmbeddedMask, 28, ((ulDeviceIdChecksum) & 0x0000000F));
            
	        // Obtain invariant settings
            m_nOperatingMode  = (char)((ulEmbeddedMask >> 16) & 0x1F) & 1;
        }
        catch(Exception e)
        {
        	Log.d(STR_LOG_TAG, "PTS_GetOperatingModeFromRegistration: " + e.getMessage());
        }
        
        return m_nOperatingMode;
    }
    
    // -------------------------------------------------------------------------------------------
    // PTS_ValidateRegistration()
    //
    // Purpose: Evaluates device-specific identifiers and registration codes for validity
    //
    // Parameters: [In] bOEM - Flag indicating whether this device is OEMd (True=OEMd)
	//             [In] szAppId - The application ID string
	//             [In] szDeviceId - A string value uniquely identifying this device
	//             [In] szRegCode - The registration code being tested for validity  
	//             [In] pbyAppFlags - The app flags mask value (not evaluated)
	//             [In] sLicenseCount - A string containing the license count value (must not be null)
	//
	// Returns: True if the device is OEMd, or if the registration code matches all of the following:
	//          - embedded signature decoded with the application id and device id matches "PTS"
	//          - embedded invariant flags match the app flags combined with the device id checksum
	//          - embedded parity bit matches the parity of the invariant flags
    // -------------------------------------------------------------------------------------------
    public boolean PTS_ValidateRegistration(boolean bOEM, String szAppId, String szDeviceId, String szRegCode, char pbyAppFlags, String sLicenseCount)
    {
        boolean bResult = true;
        byte[] bDevID;
        byte[] bAppID;
        long ulDeviceIdChecksum;
        long ulAppIdChecksum;
        long ulTemp;
        long ulRegCode;
        long ulEmbeddedMask;
        long ulSignCheck1;
        long ulSignCheck2;
        long ulSignCheck3;
        long ulParityOfEmbeddedMask;
        
        // If OEMed, set operating mode to PROFESSIONAL and return
        if (bOEM)
        {
        	m_nOperatingMode = INT_OPMODE_PROFESSIONAL;
        	return true;
        }
        
        // Validate parameters
        if (szDeviceId == null || szAppId == null || szRegCode == null || sLicenseCount == null) 
        	return false;             
        if ((szRegCode.length() <= 0) || (szDeviceId.length() <= 0) || (szAppId.length() <= 0))
        	return false;
        
        // Parse registration code:
        try
        {
	        // Convert string parameters to byte arrays
        	bDevID = EncodingUtils.getAsciiBytes(szDeviceId);
	        bAppID = EncodingUtils.getAsciiBytes(szAppId);
	        
	        // Compute checksums for device id and app id
	        if (m_CRC32Checksum == null)
	        	return false;
	        ulDeviceIdChecksum = m_CRC32Checksum.ComputeChecksum(bDevID);
	        ulAppIdChecksum = m_CRC32Checksum.ComputeChecksum(bAppID);
	        
	        // XOR the device id and app id checksums
	        ulTemp = (ulDeviceIdChecksum ^ ulAppIdChecksum) & 0x1FFFFFFF;
	        
	        // Reverse the scrambling process
	        try { ulRegCode = Integer.parseInt(szRegCode);} catch(Exception e) { ulRegCode = 0;}
	        if (ulRegCode == 0)
	        	return false;
            ulEmbeddedMask = (ulRegCode-100000000) ^ ulTemp;                        
            ulEmbeddedMask = BitwiseRotateRight(ulEmbeddedMask, 28, ((ulDeviceIdChecksum) & 0x0000000F));
            
            // Obtain signature check values from unscrambled code
            ulSignCheck1 = ((ulEmbeddedMask >> 21) & 0x1F) + 65;
            ulSignCheck2 = ((ulEmbeddedMask >> 11) & 0x1F) + 65;
            ulSignCheck3 = ((ulEmbeddedMask >> 1) & 0x1F) + 65;
            if (ulSignCheck1 == m_acSignature[0] && ulSignCheck2 == m_acSignature[1] && ulSignCheck3 == m_acSignature[2])
            {
            	char abyFlagsCheck;
            	
            	// Obtain invariant settings
                char byInvariantFlags  = (char)((ulEmbeddedMask >> 16) & 0x1F);
                char byAppFlags = (char)((ulEmbeddedMask >> 6) & 0x1F);
                ulParityOfEmbeddedMask = 1 & ulEmbeddedMask;
                char byParity = (char) ParityOfByte(byInvariantFlags);
                
                // Set operating mode
                m_nOperatingMode = byInvariantFlags & 1;
                
                // Confirm that flags are as expected; fail if not:
	        	abyFlagsCheck = (char)((ulDeviceIdChecksum >> 4) & 0x0F);
	            bResult = (byInvariantFlags == (byAppFlags ^ abyFlagsCheck) && byParity == ulParityOfEmbeddedMask);
            }
            else
            {
            	bResult = false;
            }
        }
        catch(Exception e)
        {
        	Log.d(STR_LOG_TAG, "PTS_ValidateRegistration: " + e.getMessage());
        	bResult = false;
        }
        
        return bResult;
    }
}
