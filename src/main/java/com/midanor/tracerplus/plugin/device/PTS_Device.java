/*
 * Base class for a handheld scanning device that pushes scan events to JavaScript as JSON and
 * exposes optional RFID operations. A single static callback context, set by registerMsgCallback
 * and cleared by shutdown, is shared by every instance, and sendJavascript delivers each event
 * through it. The rfid_ methods pass work to an RFID peripheral looked up once in the constructor,
 * and they return false or do nothing when no peripheral was found. Subclasses override
 * initialize, scan and shutdown, calling the base versions first.
 */
package com.midanor.tracerplus.plugin.device;

import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_Rfid;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class PTS_Device
{
    public static String JSON_SCAN_RESULT               = "";
    /**
     * Property names and values for the JSON event objects sent to JavaScript; a barcode event
     * carries event, type, data and devicetype, plus softtrigger when the read came from a
     * software trigger.
     */
    public static String JSON_PROP_EVENT                = "event";
    public static String JSON_PROP_BARCODETYPE          = "type";
    public static String JSON_PROP_BARCODEDATA          = "data";
    public static String JSON_PROP_SOFTSCAN             = "softtrigger";
    public static String JSON_PROP_EVENTTYPE_BARCODE    = "barcode";
    public static String JSON_PROP_EVENTTYPE_RFID       = "rfid";
    public static String JSON_PROP_EVENTTYPE_TRIGGERPRESS       = "triggerpress";
    public static String JSON_PROP_EVENTTYPE_TRIGGERRELEASE       = "triggerrelease";
    public static String JSON_PROP_DEVICETYPE           = "devicetype";

    /**
     * Property names for RFID event fields.
     */
    public static String JSON_PROP_RFID_RSSI                = "rssi";
    public static String JSON_PROP_RFID_USERMEMBANK         = "usermembank";

    /**
     * Static, so the last context registered by any instance receives the events of all instances,
     * and the static sendJavascript can reach it without an instance.
     */
    private static CallbackContext m_cmCallbackContext = null;

    private CordovaInterface m_pContext = null;

    /**
     * Left false here; a subclass sets it once its scanner is ready to accept a software trigger.
     */
    protected boolean m_bSoftBarcodeScanAvailable = false;

    /**
     * Null when no RFID add-on was found; every rfid_ method checks for null before using it.
     */
    protected PTS_DevicePeripheral_Rfid m_pDevicePeripheralRfid = null;

    public PTS_Device(CordovaInterface pContext)
    {
        m_pContext = pContext;

        // The lookup receives this while construction is still running, so a subclass's own field
        // initializers have not run yet.
        m_pDevicePeripheralRfid = PTS_DevicePeripheral_Rfid.findAvailableRfidAddon(this);
    }

    protected CordovaInterface _getContext()
    {
        return m_pContext;
    }

    /**
     * A plain device has no scanner, so initialization reports failure; subclasses call this first
     * and return their own result.
     */
    public boolean initialize(CallbackContext cmCallbackContext)
    {
        return false;
    }

    public boolean getSoftBarcodeScanAvailable()
    {
        return m_bSoftBarcodeScanAvailable;
    }
    public PTS_DevicePeripheral_Rfid getDevicePeripheralRfid()
    {
        return m_pDevicePeripheralRfid;
    }

    /**
     * Clearing the shared callback first means no further events reach JavaScript while the
     * peripheral shuts down.
     */
    public void shutdown()
    {
        _unRegisterScanCallback();

        if (m_pDevicePeripheralRfid != null)
            m_pDevicePeripheralRfid.shutdown();
    }

    /**
     * No-op here; a subclass adds its own software trigger.
     */
    public void scan()
    {
    }

    public boolean rfid_enable(int nRadioPower, int nEPCMembankLength, int nUserMemBankLength, PTS_DevicePeripheral_Rfid.ePTS_RfidScanStop eScanStop, PTS_DevicePeripheral_Rfid.ePTS_TagSession eTagSession, boolean bScanAllMemBanks)
    {
        if (m_pDevicePeripheralRfid == null)
            return false;

        return m_pDevicePeripheralRfid.enable(nRadioPower, nEPCMembankLength, nUserMemBankLength, eScanStop, eTagSession, bScanAllMemBanks);
    }
    public boolean rfid_disable()
    {
        if (m_pDevicePeripheralRfid == null)
            return false;

        return m_pDevicePeripheralRfid.disable();
    }
    public boolean rfid_writeTag(String sTagId, String sValueToWrite, PTS_DevicePeripheral_Rfid.ePTS_MemBank eBank, PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat eEpcMemBankFormat)
    {
        if (m_pDevicePeripheralRfid == null)
            return false;

        // For ASCII, the tag id is converted to hex padded to the EPC bank's byte count, and the
        // peripheral is switched to ASCII EPC format before the write; other formats pass the id
        // unchanged. The format argument must not be null, since equals is called on it.
        if (eEpcMemBankFormat.equals(PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.ASCII))
        {
            sTagId = PTS_DevicePeripheral_Rfid.asciiToHexPadded(sTagId, m_pDevicePeripheralRfid.getEPCMemoryBankByteCount());
            m_pDevicePeripheralRfid.setEPCTagFormat(PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.ASCII);
        }

        return m_pDevicePeripheralRfid.writeToTag(sTagId, sValueToWrite, eBank);
    }
    public boolean rfid_readTag(String sTagId, PTS_DevicePeripheral_Rfid.ePTS_MemBank eBank, PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat eEpcMemBankFormat, StringBuilder sResult)
    {
        if (m_pDevicePeripheralRfid == null)
            return false;

        // Same ASCII conversion of the tag id as in rfid_writeTag; the read result is appended by
        // the peripheral into sResult.
        if (eEpcMemBankFormat.equals(PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.ASCII))
        {
            sTagId = PTS_DevicePeripheral_Rfid.asciiToHexPadded(sTagId, m_pDevicePeripheralRfid.getEPCMemoryBankByteCount());
            m_pDevicePeripheralRfid.setEPCTagFormat(PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.ASCII);
        }

        return m_pDevicePeripheralRfid.readTag(sTagId, eBank, sResult);
    }
    public void rfid_setTagMask(String sMask, PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat eEpcMemBankFormat)
    {
        if (m_pDevicePeripheralRfid == null)
            return;

        // Any exception from the conversion or from the peripheral is caught and dropped, so the
        // caller gets no sign of failure.
        try
        {
            if (eEpcMemBankFormat.equals(PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.ASCII))
            {
                sMask = PTS_DevicePeripheral_Rfid.asciiToHexPadded(sMask, m_pDevicePeripheralRfid.getEPCMemoryBankByteCount());
                m_pDevicePeripheralRfid.setEPCTagFormat(PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.ASCII);
            }

            m_pDevicePeripheralRfid.setTagMask(sMask);
        }
        catch (Exception ex)
        {
        }
    }
    public void rfid_setPower(int nPower)
    {
        if (m_pDevicePeripheralRfid == null)
            return;

        // Exceptions from the peripheral are caught and dropped, as in rfid_setTagMask.
        try
        {
            m_pDevicePeripheralRfid.setRadioPower(nPower);
        }
        catch (Exception ex)
        {
        }
    }
    public void rfid_toggleScan()
    {
        if (m_pDevicePeripheralRfid == null)
            return;

        try
        {
            m_pDevicePeripheralRfid.toggleRfidScan();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Events are silently dropped until a callback is registered. Each result is OK with
     * keepCallback set, so the JavaScript callback stays open for later events.
     */
    public static void sendJavascript(JSONObject jsonData)
    {
        // Bail if we do not have a callback context
        if (m_cmCallbackContext == null)
            return;

        PluginResult result = new PluginResult(PluginResult.Status.OK, jsonData);
        result.setKeepCallback(true);

        m_cmCallbackContext.sendPluginResult(result);
    }

    /**
     * Stores the context as the shared one, then sends NO_RESULT with keepCallback so the
     * JavaScript side keeps its callback without it firing. If sending throws, the context stays
     * stored, an error is reported on it and false is returned.
     */
    public boolean registerMsgCallback(CallbackContext cmCallbackContext)
    {
        boolean bResult = false;
        try
        {
            m_cmCallbackContext = cmCallbackContext;

            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            cmCallbackContext.sendPluginResult(pluginResult);

            bResult = true;
        }
        catch(Exception exception)
        {
            bResult = false;
            cmCallbackContext.error(exception.getMessage());
        }

        return bResult;
    }


    /**
     * Called from shutdown; afterwards sendJavascript drops every event.
     */
    protected void _unRegisterScanCallback()
    {
        m_cmCallbackContext = null;
    }
}
