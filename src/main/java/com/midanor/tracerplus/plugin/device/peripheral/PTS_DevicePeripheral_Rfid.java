/*
 * RFID add-on peripheral that holds scan settings and offers int-to-enum converters for stop mode,
 * tag session, memory bank and bank format. findAvailableRfidAddon creates the ZebraRFID3 subclass
 * and hands it back only after its discovery and initialize both succeed. enable copies its
 * arguments into the settings fields through the setters, and a subclass can read them back
 * through the getters. In this class, discovery and tag read/write do no device work and report
 * failure, and the scan toggle does nothing.
 */
package com.midanor.tracerplus.plugin.device.peripheral;

import com.midanor.tracerplus.plugin.device.PTS_Device;

public class PTS_DevicePeripheral_Rfid extends PTS_DevicePeripheral {

    public enum ePTS_RfidScanStop {
        eTriggerRelease,
        eTagRead;

        /**
         * Maps 0 to eTriggerRelease and 1 to eTagRead. Any other value, negatives included, falls
         * back to eTriggerRelease.
         */
        public static ePTS_RfidScanStop fromInt(int nValue)
        {
            ePTS_RfidScanStop eScanStop = eTriggerRelease;
            switch (nValue) {
                case 0:
                    eScanStop = eTriggerRelease;
                    break;
                case 1:
                    eScanStop = eTagRead;
                    break;
                default:
                    eScanStop = eTriggerRelease;
                    break;
            }
            return eScanStop;
        }

    }

    public enum ePTS_TagSession {
        S0,
        S1,
        S2,
        S3;

        /**
         * Maps 0..3 to S0..S3 by position. Out-of-range input, such as fromInt(9), yields S1, the
         * same value m_eTagSession starts with.
         */
        public static ePTS_TagSession fromInt(int nValue)
        {
            ePTS_TagSession session = S1;
            switch (nValue) {
                case 0:
                    session = S0;
                    break;
                case 1:
                    session = S1;
                    break;
                case 2:
                    session = S2;
                    break;
                case 3:
                    session = S3;
                    break;
                default:
                    session = S1;
                    break;
            }
            return session;
        }

    }

    public enum ePTS_MemBank {
        eReserved,
        eEPC,
        eTID,
        eUser;

        /**
         * Maps 0..3 to the reserved, EPC, TID and user banks in declaration order. Any other value
         * yields eEPC, so fromInt(7) returns eEPC.
         */
        public static ePTS_MemBank fromInt(int nValue)
        {
            ePTS_MemBank eBank = eEPC;
            switch (nValue) {
                case 0:
                    eBank = eReserved;
                    break;
                case 1:
                    eBank = eEPC;
                    break;
                case 2:
                    eBank = eTID;
                    break;
                case 3:
                    eBank = eUser;
                    break;
                default:
                    eBank = eEPC;
                    break;
            }
            return eBank;
        }

    }

    public enum ePTS_MemBankFormat {
        ASCII,
        Hexadecimal;

        /**
         * Only 0 gives ASCII. 1 and every other value give Hexadecimal, which matches the starting
         * value of m_eEpcTagFormat.
         */
        public static ePTS_MemBankFormat fromInt(int nValue)
        {
            ePTS_MemBankFormat format = Hexadecimal;
            switch (nValue) {
                case 0:
                    format = ASCII;
                    break;
                case 1:
                    format = Hexadecimal;
                    break;
                default:
                    format = Hexadecimal;
                    break;
            }
            return format;
        }
    }


    private String m_sTagMask = "";
    /**
     * These defaults hold until enable or the setters replace them, and neither checks the range
     * of the counts.
     */
    private int m_nEPCMemoryBankByteCount = 6;
    private int m_nUserMemoryBankByteCount = 64;
    private int m_nRadioPower = 30;
    /**
     * This acts as a running maximum. setMaxRssiValueIfGreater can only raise it above 60, and
     * only setMaxRssiValue can lower it.
     */
    private int m_nMaxRssiValue = 60;
    private ePTS_RfidScanStop m_eScanStop = ePTS_RfidScanStop.eTriggerRelease;
    private ePTS_TagSession m_eTagSession = ePTS_TagSession.S1;
    private ePTS_MemBankFormat m_eEpcTagFormat = ePTS_MemBankFormat.Hexadecimal;
    private boolean m_bScanAllMemBanks = false;
    /**
     * Changes only through setIsScanning. Nothing in this class, toggleRfidScan included, flips
     * it.
     */
    private boolean m_bIsScanning = false;

    /**
     * initialize runs only if findAvailableAddons returned true. If either step fails, the built
     * instance is dropped and null is returned, so callers must check for null.
     */
    public static PTS_DevicePeripheral_Rfid findAvailableRfidAddon(PTS_Device pParentDevice) {
        boolean bDeviceAddonFound =  false;
        PTS_DevicePeripheral_Rfid pResult = new PTS_DevicePeripheral_ZebraRFID3();
        if (pResult.findAvailableAddons()) {
            if (pResult.initialize(pParentDevice)) {
                bDeviceAddonFound =  true;
            }
        }
        return(bDeviceAddonFound?pResult:null);
    }

    /**
     * Each char becomes Integer.toHexString of its code with no zero padding, so chars below 0x10
     * give one digit. The text is then left-justified to nRightPadLen*2 characters and the spaces
     * are turned into '0'. For example, "AB" with 4 gives "4142", which pads to "41420000". Hex
     * output longer than the width is not cut.
     */
    public static String asciiToHexPadded(String asciiValue, int nRightPadLen)
    {
        char[] chars = asciiValue.toCharArray();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++)
        {
          hex.append(Integer.toHexString(chars[i]));
        }
        String sResult = hex.toString();
        sResult = String.format("%1$-" + (nRightPadLen*2) + "s",sResult).replace(' ','0');  // right pads hex string with '0' to nRightPadLen bytes
        return sResult;
    }

    @Override
    public boolean findAvailableAddons() {
        return false;
    }

    /**
     * Applies each setting through its setter with no validation and always returns true. The tag
     * mask, EPC format and scanning flag are left as they were.
     */
    public boolean enable(int nRadioPower, int nEPCMembankLength, int nUserMemBankLength, ePTS_RfidScanStop eScanStop, ePTS_TagSession eTagSession, boolean bScanAllMemBanks) {
        setRadioPower(nRadioPower);
        setEPCMemoryBankByteCount(nEPCMembankLength);
        setUserMemoryBankByteCount(nUserMemBankLength);
        setScanStop(eScanStop);
        setTagSession(eTagSession);
        setScanAllMemBanks(bScanAllMemBanks);
        return(true);
    }

    /**
     * Returns true without changing any stored setting.
     */
    public boolean disable() {
        return(true);
    }

    /**
     * Reports failure in this class without touching a tag.
     */
    public boolean writeToTag(String sTagId, String sValueToWrite, ePTS_MemBank eBank) {
        return false;
    }

    /**
     * sResult is a caller-owned buffer meant to receive the read value. Here it is left unchanged
     * and false is returned.
     */
    public boolean readTag(String sTagId, ePTS_MemBank eBank, StringBuilder sResult) {
        return false;
    }

    public void setTagMask(String sTagId) { m_sTagMask = sTagId; }
    public String getTagMask() { return(m_sTagMask); }
    public void setEPCMemoryBankByteCount(int nCount) { m_nEPCMemoryBankByteCount = nCount; }
    public int getEPCMemoryBankByteCount() { return(m_nEPCMemoryBankByteCount); }
    public void setUserMemoryBankByteCount(int nCount) { m_nUserMemoryBankByteCount = nCount; }
    public int getUserMemoryBankByteCount() { return(m_nUserMemoryBankByteCount); }
    public void setRadioPower(int nValue) { m_nRadioPower = nValue; }
    public int getRadioPower() { return(m_nRadioPower); }
    /**
     * The comparison is strict, so a value equal to the current maximum changes nothing.
     */
    public void setMaxRssiValueIfGreater(int nValue) { if (nValue > m_nMaxRssiValue) { setMaxRssiValue(nValue); } }
    public void setMaxRssiValue(int nValue) { m_nMaxRssiValue = nValue; }
    public int getMaxRssiValue() { return(m_nMaxRssiValue); }
    public void setScanStop(ePTS_RfidScanStop eValue) { m_eScanStop = eValue; }
    public ePTS_RfidScanStop getScanStop() { return(m_eScanStop); }
    public void setScanAllMemBanks(boolean bValue) { m_bScanAllMemBanks = bValue; }
    public boolean getScanAllMemBanks() { return(m_bScanAllMemBanks); }
    public void setIsScanning(boolean bValue) { m_bIsScanning = bValue; }
    public boolean getIsScanning() {return(m_bIsScanning); }
    public void setTagSession(ePTS_TagSession eValue) { m_eTagSession = eValue; }
    public ePTS_TagSession getTagSession() { return(m_eTagSession); }
    public void setEPCTagFormat(ePTS_MemBankFormat eValue) { m_eEpcTagFormat = eValue; }
    public ePTS_MemBankFormat getEPCTagFormat() { return(m_eEpcTagFormat); }

    /**
     * Empty here, so calling it on this class neither starts nor stops a scan.
     */
    public void toggleRfidScan() {

    }
}
