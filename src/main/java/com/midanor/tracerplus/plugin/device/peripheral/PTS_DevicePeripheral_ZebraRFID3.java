/*
 * Drives a Zebra RFID reader through the RFID API3 library and turns its tag reads and trigger
 * presses into JSON events passed to PTS_Device.sendJavascript. The expected call order is
 * findAvailableAddons to pick the first listed reader, then initialize to connect and enable to
 * store scan settings and attach the event listener; disable and shutdown later detach the
 * listener, restore the beeper and disconnect. Scans start and stop either from toggleRfidScan or
 * from handheld trigger events caught by the inner listener, and both paths share the scanning
 * flag kept by the base class. Blocking reads and writes of a single tag ID switch dynamic power
 * optimization off for their duration and back on afterwards.
 */
package com.midanor.tracerplus.plugin.device.peripheral;

import android.util.Log;

import com.midanor.tracerplus.plugin.device.PTS_Device;
import com.midanor.tracerplus.plugin.device.PTS_Device_Symbol;
import com.zebra.rfid.api3.ACCESS_OPERATION_CODE;
import com.zebra.rfid.api3.ACCESS_OPERATION_STATUS;
import com.zebra.rfid.api3.Antennas;
import com.zebra.rfid.api3.BEEPER_VOLUME;
import com.zebra.rfid.api3.DYNAMIC_POWER_OPTIMIZATION;
import com.zebra.rfid.api3.FILTER_ACTION;
import com.zebra.rfid.api3.HANDHELD_TRIGGER_EVENT_TYPE;
import com.zebra.rfid.api3.INVENTORY_STATE;
import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.MEMORY_BANK;
import com.zebra.rfid.api3.OperationFailureException;
import com.zebra.rfid.api3.PreFilters;
import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.ReaderDevice;
import com.zebra.rfid.api3.Readers;
import com.zebra.rfid.api3.RfidEventsListener;
import com.zebra.rfid.api3.RfidReadEvents;
import com.zebra.rfid.api3.RfidStatusEvents;
import com.zebra.rfid.api3.SESSION;
import com.zebra.rfid.api3.SL_FLAG;
import com.zebra.rfid.api3.STATE_AWARE_ACTION;
import com.zebra.rfid.api3.STATUS_EVENT_TYPE;
import com.zebra.rfid.api3.TARGET;
import com.zebra.rfid.api3.TagAccess;
import com.zebra.rfid.api3.TagData;
import com.zebra.rfid.api3.TagStorageSettings;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies the base RFID peripheral's settings (radio power, bank byte counts, tag mask, session,
 * scan-stop mode, scan-all flag) to an API3 RFIDReader through the base-class getters.
 */
public class PTS_DevicePeripheral_ZebraRFID3 extends PTS_DevicePeripheral_Rfid
{
    /**
     * The reader chosen by findAvailableAddons; it stays null until then, and initialize fails
     * while it is null because _connectToReader has nothing to connect.
     */
    private RFIDReader m_pReader;
    /**
     * Listener attached in _registerForEvents; each enable replaces it with a new instance, and
     * _unregisterForEvents removes whichever instance is stored here.
     */
    private EventHandler m_eventHandler;
    /**
     * Beeper volume read from the reader when events are registered and written back on shutdown;
     * the medium level set in the constructor is what gets restored if that read never succeeded.
     */
    private BEEPER_VOLUME m_vOriginalVolume;

    /**
     * Starts with no reader and no listener; no hardware is touched until findAvailableAddons and
     * initialize run.
     */
    public PTS_DevicePeripheral_ZebraRFID3()
    {
        super();

        m_pReader = null;
        m_eventHandler = null;

        m_vOriginalVolume = BEEPER_VOLUME.MEDIUM_BEEP;
    }

    /*
     * (non-Javadoc) Implement the abstract functions.
     */

    @Override
    public boolean initialize(PTS_Device pParentDevice)
    {
        // The parent device is stored only after a successful connect; while it stays null, the
        // read listener ignores tag notifications.
        boolean bReturn = true;

        if (_connectToReader() == false)
        {
            bReturn = false;
        }
        else
        {
            m_pParentDevice = pParentDevice;
        }

        return bReturn;
    }

    /**
     * Restores the beeper volume before disconnecting, because _deinitializeReader writes it only
     * while the reader is still connected; the returned value reflects the disconnect alone.
     */
    @Override
    public boolean shutdown()
    {
        _deinitializeReader();

        return _disconnectFromReader();
    }

    /**
     * Looks only at the first reader in the library's list. A null list, an empty list or a null
     * first entry returns false without touching m_pReader. A first entry whose RFIDReader is null
     * sets m_pReader to null and also returns false.
     */
    @Override
    public boolean findAvailableAddons()
    {
        boolean bReturn = false;
        Readers pReaders = new Readers();

        ArrayList<ReaderDevice> availableRFIDReaderList = pReaders.GetAvailableRFIDReaderList();

        if (availableRFIDReaderList != null)
        {
            if (availableRFIDReaderList.size() > 0)
            {
                ReaderDevice pReaderDevice = availableRFIDReaderList.get(0);

                if (pReaderDevice != null)
                {
                    m_pReader = pReaderDevice.getRFIDReader();

                    if (m_pReader != null)
                    {
                        bReturn = true;
                    }
                }
            }
        }

        return bReturn;
    }

    /**
     * The base class stores the scan settings first so that _setTagStorageSettings and later scans
     * see them. Tag storage settings are applied only when the listener was attached, and their
     * own success does not affect the returned value.
     */
    @Override
    public boolean enable(int nRadioPower, int nEPCMembankLength, int nUserMemBankLength, ePTS_RfidScanStop eScanStop, ePTS_TagSession eTagSession, boolean bScanAllMemBanks)
    {
        boolean bReturn = true;

        // Setup some defaults.
        super.enable(nRadioPower, nEPCMembankLength, nUserMemBankLength, eScanStop, eTagSession, bScanAllMemBanks);

        if (_registerForEvents() == false)
        {
            bReturn = false;
        }
        else
        {
            _setTagStorageSettings();
        }

        return bReturn;
    }

    /**
     * Clears base-class state, then detaches the listener; the result is that of the detach only.
     */
    @Override
    public boolean disable()
    {
        super.disable();

        return _unregisterForEvents();
    }

    /**
     * Returns false straight away without a reader. Otherwise DPO is turned off, one blocking
     * write is issued to the tag whose ID is sTagId, and DPO is turned back on whatever happened.
     * A failure to turn DPO off marks the call failed even though the write is still attempted,
     * while a failure to turn it back on is only logged.
     */
    @Override
    public boolean writeToTag(String sTagId, String sValueToWrite, ePTS_MemBank eBank)
    {
        boolean bReturn = true;

        if (m_pReader == null)
        {
            bReturn = false;
        }
        else
        {
            try
            {
                m_pReader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.DISABLE);
            }
            catch (InvalidUsageException pInvalidUsageException)
            {
                bReturn = false;
                pInvalidUsageException.printStackTrace();
            }
            catch (OperationFailureException pOperationFailureException)
            {
                bReturn = false;
                pOperationFailureException.printStackTrace();
            }
            catch (Exception pException)
            {
                bReturn = false;
                pException.printStackTrace();
            }

            // For the user bank the text always goes through asciiToHexPadded with the user bank
            // byte count and is written from offset 0.
            if (eBank.equals(ePTS_MemBank.eUser))
            {
                TagAccess tagAccess = new TagAccess();
                TagAccess.WriteAccessParams pWriteAccessParams = tagAccess.new WriteAccessParams();
                sValueToWrite = asciiToHexPadded(sValueToWrite, getUserMemoryBankByteCount());

                pWriteAccessParams.setAccessPassword(0x00);
                // Four hex characters make one 16-bit word, so the length passed is the hex length
                // divided by 4; for example, a 32-character hex string gives 8.
                pWriteAccessParams.setWriteDataLength(sValueToWrite.length() / 4);
                pWriteAccessParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_USER);
                pWriteAccessParams.setByteOffset(0);
                pWriteAccessParams.setWriteData(sValueToWrite);
                TagData tagData = new TagData();
                try
                {
                    m_pReader.Actions.TagAccess.writeWait(sTagId, pWriteAccessParams, null, tagData);
                }
                catch (InvalidUsageException pInvalidUsageException)
                {
                    bReturn = false;
                    Log.w("PTS_DevicePeripheral_ZebraRFID3::writeToTag", pInvalidUsageException.getVendorMessage());
                }
                catch (OperationFailureException pOperationFailureException)
                {
                    // An OperationFailureException whose vendor message equals "access success" is
                    // treated as a completed write; any other message fails the call.
                    if (pOperationFailureException.getVendorMessage().equals("access success") != true)
                    {
                        bReturn = false;
                        Log.w("PTS_DevicePeripheral_ZebraRFID3::writeToTag", pOperationFailureException.getVendorMessage());
                    }
                }
                catch (Exception pException)
                {
                    bReturn = false;
                    pException.printStackTrace();
                }
            }
            else
            {
                // Any bank other than eUser is written to the EPC bank.
                TagAccess tagAccess = new TagAccess();
                TagAccess.WriteAccessParams pWriteAccessParams = tagAccess.new WriteAccessParams();

                // Only ASCII-format EPC values are converted to padded hex; for other formats
                // sValueToWrite is written as given, so it must already be hex text.
                if (getEPCTagFormat().equals(ePTS_MemBankFormat.ASCII))
                {
                    sValueToWrite = asciiToHexPadded(sValueToWrite, getEPCMemoryBankByteCount());
                }

                pWriteAccessParams.setAccessPassword(0x00);
                pWriteAccessParams.setWriteDataLength(sValueToWrite.length() / 4);
                pWriteAccessParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_EPC);
                // Starts two bytes into the EPC bank, the same offset that readTag and
                // _initAccessSequence use for EPC, so written and read values line up.
                pWriteAccessParams.setByteOffset(2);
                pWriteAccessParams.setWriteData(sValueToWrite);
                try
                {
                    m_pReader.Actions.TagAccess.writeWait(sTagId, pWriteAccessParams, null, null);
                }
                catch (InvalidUsageException pInvalidUsageException)
                {
                    bReturn = false;
                    Log.w("PTS_DevicePeripheral_ZebraRFID3::writeToTag", pInvalidUsageException.getVendorMessage());
                }
                catch (OperationFailureException pOperationFailureException)
                {
                    if (pOperationFailureException.getVendorMessage().equals("access success") != true)
                    {
                        bReturn = false;
                        Log.w("PTS_DevicePeripheral_ZebraRFID3::writeToTag", pOperationFailureException.getVendorMessage());
                    }
                }
                catch (Exception pException)
                {
                    bReturn = false;
                    pException.printStackTrace();
                }
            }

            // Re-enable DPO at the end of the operation.
            try
            {
                // Runs after either branch; exceptions here are logged and leave the returned
                // value as the write left it.
                m_pReader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.ENABLE);
            }
            catch (InvalidUsageException pInvalidUsageException)
            {
                pInvalidUsageException.printStackTrace();
            }
            catch (OperationFailureException pOperationFailureException)
            {
                pOperationFailureException.printStackTrace();
            }
            catch (Exception pException)
            {
                pException.printStackTrace();
            }
        }

        return bReturn;
    }

    /**
     * Returns false and leaves sResult untouched when there is no reader or when the blocking read
     * throws. On success the bank data is appended to whatever sResult already holds. Unlike
     * writeToTag, a failure to switch DPO off here is only logged.
     */
    @Override
    public boolean readTag(String sTagId, ePTS_MemBank eBank, StringBuilder sResult)
    {
        boolean bReturn = false;

        if (m_pReader == null)
        {
            bReturn = false;
        }
        else
        {
            try
            {
                m_pReader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.DISABLE);
            }
            catch (InvalidUsageException pInvalidUsageException)
            {
                pInvalidUsageException.printStackTrace();
            }
            catch (OperationFailureException pOperationFailureException)
            {
                pOperationFailureException.printStackTrace();
            }
            catch (Exception pException)
            {
                pException.printStackTrace();
            }

            TagData tag = null;
            TagAccess tagAccess = new TagAccess();
            TagAccess.ReadAccessParams pReadAccessParams = tagAccess.new ReadAccessParams();

            // Init the reading specs
            pReadAccessParams.setAccessPassword(0x00);

            if (eBank.equals(ePTS_MemBank.eUser))
            {
                // Half the configured byte count is passed as the count; for example, a user byte
                // count of 64 requests 32.
                pReadAccessParams.setByteCount(getUserMemoryBankByteCount() / 2);
                pReadAccessParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_USER);
                pReadAccessParams.setByteOffset(0);
            }
            else
            {
                // Any bank other than eUser reads EPC: half the EPC byte count from offset 2,
                // matching the EPC write and the scan-all access sequence.
                pReadAccessParams.setByteCount(getEPCMemoryBankByteCount() / 2);
                pReadAccessParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_EPC);
                pReadAccessParams.setByteOffset(2);
            }

            try
            {
                tag = m_pReader.Actions.TagAccess.readWait(sTagId, pReadAccessParams, null);
                bReturn = true;
            }
            catch (InvalidUsageException pInvalidUsageException)
            {
                bReturn = false;
                pInvalidUsageException.printStackTrace();
            }
            catch (OperationFailureException pOperationFailureException)
            {
                bReturn = false;
                pOperationFailureException.printStackTrace();
            }
            catch (Exception pException)
            {
                bReturn = false;
                pException.printStackTrace();
            }

            // Data is appended only when readWait returned a result and nothing threw.
            if ((tag != null) && bReturn)
            {
                sResult.append(tag.getMemoryBankData());

                System.out.println(tag.getMemoryBank().toString() + " : " + tag.getMemoryBankData());
            }

            // Re-enable DPO at the end of the operation.
            try
            {
                m_pReader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.ENABLE);
            }
            catch (InvalidUsageException pInvalidUsageException)
            {
                pInvalidUsageException.printStackTrace();
            }
            catch (OperationFailureException pOperationFailureException)
            {
                pOperationFailureException.printStackTrace();
            }
            catch (Exception pException)
            {
                pException.printStackTrace();
            }
        }

        return bReturn;
    }

    /**
     * Chooses start or stop from the base-class scanning flag rather than by asking the reader, so
     * that flag must track what the reader is doing. Without a reader it does nothing.
     */
    @Override
    public void toggleRfidScan()
    {
        /*
         * Toggle the scanning state to match what the software thinks is happening.
         */
        if (m_pReader != null)
        {
            if (getIsScanning())
            {
                _stopScanning();
            }
            else
            {
                _startScanning();
            }
        }
    }

    /*
     * Private class functions.
     */

    private void _startScanning()
    {
        // Sends the trigger-press event first, so the page receives it even if the reader calls
        // below fail. It then installs an optional tag-mask prefilter, configures antenna 1, and
        // starts either the two-bank access sequence or a plain inventory. The scanning flag ends
        // up true only if no exception reaches this method.
        boolean bIsScanning = false;

        try
        {
            PreFilters aFilters = new PreFilters();

            try
            {
                JSONObject jsonData = new JSONObject();

                jsonData.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_TRIGGERPRESS);
                jsonData.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_Device_Symbol.JSON_PROP_DEVICETYPE_SYMBOL);

                PTS_Device.sendJavascript(jsonData);
            }
            catch (JSONException pJSONException)
            {
                pJSONException.printStackTrace();
            }
            catch (Exception pException)
            {
                pException.printStackTrace();
            }

            // With a mask, matching tags are moved to inventoried state A in session S0 and
            // non-matching ones to B. _initializeAntenna then singulates only state A in S0, so
            // only tags whose EPC matches the mask are reported.
            if ((getTagMask() != null) && (getTagMask().length() > 0))
            {
                m_pReader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.DISABLE);

                PreFilters.PreFilter pFilter = aFilters.new PreFilter();
                pFilter.setTagPattern(getTagMask());
                // The mask is hex with four bits per character, so a 6-character mask gives a
                // 24-bit pattern.
                pFilter.setTagPatternBitCount(getTagMask().length() * 4);
                // Bit offset 32 in the EPC bank passes over the 16-bit CRC and 16-bit PC words, so
                // the pattern is compared from the first bit of the EPC itself.
                pFilter.setBitOffset(32);
                pFilter.setMemoryBank(MEMORY_BANK.MEMORY_BANK_EPC);
                pFilter.setFilterAction(FILTER_ACTION.FILTER_ACTION_STATE_AWARE);
                pFilter.StateAwareAction.setTarget(TARGET.TARGET_INVENTORIED_STATE_S0);

                pFilter.StateAwareAction.setStateAwareAction(STATE_AWARE_ACTION.STATE_AWARE_ACTION_INV_A_NOT_INV_B);

                // A fresh PreFilters container replaces the reader's own, so masks added by
                // earlier starts are not carried over.
                m_pReader.Actions.PreFilters = aFilters;
                m_pReader.Actions.PreFilters.add(pFilter);
                Log.d("Symbol", "PRE FILTER ADDED: " + getTagMask());

                m_pReader.Config.setBeeperVolume(BEEPER_VOLUME.MEDIUM_BEEP);
            }

            // Must run after the prefilter is in place and before perform, because it sets the
            // session and state-aware singulation the scan uses.
            _initializeAntenna();

            // Scan-all mode reads the EPC and user banks of each tag through the access sequence
            // with DPO off; _stopScanning switches DPO back on for this path.
            if (getScanAllMemBanks() == true)
            {
                m_pReader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.DISABLE);
                _initAccessSequence();
                m_pReader.Actions.TagAccess.OperationSequence.performSequence();
            }
            else
            {
                m_pReader.Actions.Inventory.perform();
            }

            bIsScanning = true;
        }
        catch (InvalidUsageException pInvalidUsageException)
        {
            bIsScanning = false;
            pInvalidUsageException.printStackTrace();
        }
        catch (OperationFailureException pOperationFailureException)
        {
            bIsScanning = false;
            pOperationFailureException.printStackTrace();
        }
        catch (Exception pException)
        {
            bIsScanning = false;
            pException.printStackTrace();
        }

        setIsScanning(bIsScanning);
    }

    /**
     * Stops whichever operation _startScanning began, judged by the current scan-all setting, then
     * undoes the mask-related reader settings. The finally block always clears the scanning flag
     * and sends the trigger-release event, even when stopping the reader threw.
     */
    private void _stopScanning()
    {
        try
        {
            if (getScanAllMemBanks() == true)
            {
                m_pReader.Actions.TagAccess.OperationSequence.stopSequence();
                m_pReader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.ENABLE);
            }
            else
            {
                m_pReader.Actions.Inventory.stop();
            }

            // Runs whenever the reader exposes a PreFilters object, not only after a masked start.
            // It turns off state-aware singulation on antenna 1, deletes all prefilters,
            // re-enables DPO and returns the beeper to quiet.
            if (m_pReader.Actions.PreFilters != null)
            {
                Antennas.SingulationControl s1_singulationControl = m_pReader.Config.Antennas.getSingulationControl(1);
                s1_singulationControl.Action.setPerformStateAwareSingulationAction(false);
                m_pReader.Config.Antennas.setSingulationControl(1, s1_singulationControl);

                m_pReader.Actions.PreFilters.deleteAll();
                m_pReader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.ENABLE);

                m_pReader.Config.setBeeperVolume(BEEPER_VOLUME.QUIET_BEEP);
            }
        }
        catch (InvalidUsageException pInvalidUsageException)
        {
            pInvalidUsageException.printStackTrace();
        }
        catch (OperationFailureException pOperationFailureException)
        {
            pOperationFailureException.printStackTrace();
        }
        catch (Exception pException)
        {
            pException.printStackTrace();
        }
        finally
        {
            setIsScanning(false);

            try
            {
                JSONObject jsonData = new JSONObject();

                jsonData.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_TRIGGERRELEASE);
                jsonData.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_Device_Symbol.JSON_PROP_DEVICETYPE_SYMBOL);

                PTS_Device.sendJavascript(jsonData);
            }
            catch (JSONException pJSONException)
            {
                pJSONException.printStackTrace();
            }
            catch (Exception pException)
            {
                pException.printStackTrace();
            }
        }
    }

    /**
     * Needs m_pReader from findAvailableAddons; returns true only when connect completes without
     * throwing.
     */
    private boolean _connectToReader()
    {
        boolean bReturn = false;

        if (m_pReader != null)
        {
            try
            {
                m_pReader.connect();

                bReturn = true;
            }
            catch (InvalidUsageException pInvalidUsageException)
            {
                pInvalidUsageException.printStackTrace();
            }
            catch (OperationFailureException pOperationFailureException)
            {
                pOperationFailureException.printStackTrace();
            }
            catch (Exception pException)
            {
                pException.printStackTrace();
            }
        }

        return bReturn;
    }

    /**
     * Sizes the reader's tag reports from the base-class byte counts: the EPC byte count becomes
     * the maximum tag ID length and the user byte count the maximum memory bank byte count.
     * Returns false without a reader or if reading or writing the settings throws.
     */
    private boolean _setTagStorageSettings()
    {
        boolean bReturn = false;

        if (m_pReader != null)
        {
            try
            {
                TagStorageSettings tagStorageSettings = m_pReader.Config.getTagStorageSettings();
                tagStorageSettings.setMaxTagIDLength(getEPCMemoryBankByteCount());
                tagStorageSettings.setMaxMemoryBankByteCount(getUserMemoryBankByteCount());
                m_pReader.Config.setTagStorageSettings(tagStorageSettings);

                bReturn = true;
            }
            catch (InvalidUsageException pInvalidUsageException)
            {
                pInvalidUsageException.printStackTrace();
            }
            catch (OperationFailureException pOperationFailureException)
            {
                pOperationFailureException.printStackTrace();
            }
            catch (Exception pException)
            {
                pException.printStackTrace();
            }
        }

        return bReturn;
    }

    /**
     * Attaching the listener must succeed before anything else; a failure there returns false with
     * no event types enabled. The event types are then switched on, and the current beeper volume
     * is saved before being set to quiet. A failure in the beeper step is logged and the method
     * still returns true.
     */
    private boolean _registerForEvents()
    {
        boolean bReturn = false;

        if (m_pReader != null)
        {
            m_eventHandler = new EventHandler();

            try
            {
                m_pReader.Events.addEventsListener(m_eventHandler);
            }
            catch (InvalidUsageException pInvalidUsageException)
            {
                pInvalidUsageException.printStackTrace();
                return bReturn;
            }
            catch (OperationFailureException pOperationFailureException)
            {
                pOperationFailureException.printStackTrace();
                return bReturn;
            }
            catch (Exception pException)
            {
                pException.printStackTrace();
                return bReturn;
            }

            // Inventory and tag read events
            m_pReader.Events.setInventoryStartEvent(true);
            m_pReader.Events.setInventoryStopEvent(true);
            m_pReader.Events.setTagReadEvent(true);

            // Reader status and handheld trigger events
            m_pReader.Events.setReaderDisconnectEvent(true);
            m_pReader.Events.setBatteryEvent(true);
            m_pReader.Events.setBatchModeEvent(true);
            m_pReader.Events.setHandheldEvent(true);
            m_pReader.Events.setGPIEvent(true);

            try
            {
                // Saving before changing lets shutdown restore the user's level through
                // _deinitializeReader.
                m_vOriginalVolume = m_pReader.Config.getBeeperVolume();

                m_pReader.Config.setBeeperVolume(BEEPER_VOLUME.QUIET_BEEP);
            }
            catch (InvalidUsageException pInvalidUsageException)
            {
                pInvalidUsageException.printStackTrace();
            }
            catch (OperationFailureException pOperationFailureException)
            {
                pOperationFailureException.printStackTrace();
            }
            catch (Exception pException)
            {
                pException.printStackTrace();
            }

            bReturn = true;
        }

        return bReturn;
    }

    /**
     * Removes the listener only while connected. An unconnected reader still gives true; only a
     * missing reader or a throw gives false.
     */
    private boolean _unregisterForEvents()
    {
        boolean bReturn = false;

        if (m_pReader != null)
        {
            try
            {
                if (m_pReader.isConnected())
                {
                    m_pReader.Events.removeEventsListener(m_eventHandler);
                }

                bReturn = true;
            }
            catch (InvalidUsageException pInvalidUsageException)
            {
                pInvalidUsageException.printStackTrace();
            }
            catch (OperationFailureException pOperationFailureException)
            {
                pOperationFailureException.printStackTrace();
            }
            catch (Exception pException)
            {
                pException.printStackTrace();
            }
        }

        return bReturn;
    }

    /**
     * Writes back the saved volume only while connected; shutdown calls it before the disconnect
     * so the write can still reach the reader.
     */
    private boolean _deinitializeReader()
    {
        boolean bReturn = false;

        try
        {
            if (m_pReader.isConnected())
            {
                m_pReader.Config.setBeeperVolume(m_vOriginalVolume);
            }

            bReturn = true;
        }
        catch (InvalidUsageException pInvalidUsageException)
        {
            pInvalidUsageException.printStackTrace();
        }
        catch (OperationFailureException pOperationFailureException)
        {
            pOperationFailureException.printStackTrace();
        }
        catch (Exception pException)
        {
            pException.printStackTrace();
        }

        return bReturn;
    }

    /**
     * Starts from true, so a missing or already disconnected reader counts as success; only a
     * throw from disconnect returns false.
     */
    private boolean _disconnectFromReader()
    {
        boolean bReturn = true;

        if (m_pReader != null)
        {
            try
            {
                if (m_pReader.isConnected() == true)
                {
                    m_pReader.disconnect();
                }
            }
            catch (InvalidUsageException pInvalidUsageException)
            {
                bReturn = false;
                pInvalidUsageException.printStackTrace();
            }
            catch (OperationFailureException pOperationFailureException)
            {
                bReturn = false;
                pOperationFailureException.printStackTrace();
            }
            catch (Exception pException)
            {
                bReturn = false;
                pException.printStackTrace();
            }
        }

        return bReturn;
    }

    /**
     * Rebuilds the reader's operation sequence used by scan-all scans. It adds an EPC-bank read of
     * half the EPC byte count from offset 2 and a user-bank read of half the user byte count from
     * offset 0, each with access password 0. Any exception is only logged, so performSequence in
     * _startScanning then runs with whatever the sequence holds.
     */
    private void _initAccessSequence()
    {
        if (m_pReader != null)
        {
            try
            {
                TagAccess tagAccess = new TagAccess();
                TagAccess.Sequence opSequence = tagAccess.new Sequence(tagAccess);

                // Operations run in the order added: the EPC read first, then the user-bank read.
                // The previous start's operations go first, so each start runs just these two.
                m_pReader.Actions.TagAccess.OperationSequence.deleteAll();
                TagAccess.Sequence.Operation opCodeEPC = opSequence.new Operation();
                opCodeEPC.setAccessOperationCode(ACCESS_OPERATION_CODE.ACCESS_OPERATION_READ);
                opCodeEPC.ReadAccessParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_EPC);
                opCodeEPC.ReadAccessParams.setByteCount(getEPCMemoryBankByteCount() / 2);
                opCodeEPC.ReadAccessParams.setByteOffset(2);
                opCodeEPC.ReadAccessParams.setAccessPassword(0x00);
                m_pReader.Actions.TagAccess.OperationSequence.add(opCodeEPC);

                TagAccess.Sequence.Operation opCodeUser = opSequence.new Operation();
                opCodeUser.setAccessOperationCode(ACCESS_OPERATION_CODE.ACCESS_OPERATION_READ);
                opCodeUser.ReadAccessParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_USER);
                opCodeUser.ReadAccessParams.setByteCount(getUserMemoryBankByteCount() / 2);
                opCodeUser.ReadAccessParams.setByteOffset(0);
                opCodeUser.ReadAccessParams.setAccessPassword(0x00);
                m_pReader.Actions.TagAccess.OperationSequence.add(opCodeUser);
            }
            catch (Exception pException)
            {
                pException.printStackTrace();
            }
        }
    }

    /**
     * Configures antenna 1 for the next scan. It sets the transmit power index and either the mask
     * singulation (session S0, state A, SL deasserted, state-aware on) or the session from
     * getTagSession, with any unlisted value mapped to S1. Any exception is silently dropped.
     */
    private void _initializeAntenna()
    {
        if (m_pReader != null)
        {
            try
            {
                // The reader's power levels are ten times the stored radio power, so multiply by 10 for the search
                int[] transmitPowerArray = m_pReader.ReaderCapabilities.getTransmitPowerLevelValues();

                for (int i = 0; i < transmitPowerArray.length; i++)
                {
                    // The two comparisons together require equality, so only an entry exactly
                    // equal to ten times the radio power is chosen; for a radio power of 27, the
                    // index of the entry 270 is used. If no entry matches, neither the power nor
                    // the singulation settings are changed.
                    if (getRadioPower() * 10 <= transmitPowerArray[i])
                    {
                        if (getRadioPower() * 10 >= transmitPowerArray[i])
                        {
                            Antennas.Config conf = m_pReader.Config.Antennas.getAntennaConfig(1);
                            conf.setTransmitPowerIndex((short) i);
                            Antennas.SingulationControl s1_singulationControl = m_pReader.Config.Antennas.getSingulationControl(1);

                            if ((getTagMask() != null) && (getTagMask().length() > 0))
                            {
                                s1_singulationControl.setSession(SESSION.SESSION_S0);
                                s1_singulationControl.Action.setInventoryState(INVENTORY_STATE.INVENTORY_STATE_A);
                                s1_singulationControl.Action.setSLFlag(SL_FLAG.SL_FLAG_DEASSERTED);
                                s1_singulationControl.Action.setPerformStateAwareSingulationAction(true);
                            }
                            else
                            {
                                switch (getTagSession())
                                {
                                    case S0:
                                        s1_singulationControl.setSession(SESSION.SESSION_S0);
                                        break;
                                    case S1:
                                        s1_singulationControl.setSession(SESSION.SESSION_S1);
                                        break;
                                    case S2:
                                        s1_singulationControl.setSession(SESSION.SESSION_S2);
                                        break;
                                    case S3:
                                        s1_singulationControl.setSession(SESSION.SESSION_S3);
                                        break;
                                    default:
                                        s1_singulationControl.setSession(SESSION.SESSION_S1);
                                        break;
                                }
                            }

                            m_pReader.Config.Antennas.setSingulationControl(1, s1_singulationControl);
                            m_pReader.Config.Antennas.setAntennaConfig(1, conf);
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Offsets the peak RSSI by 100, offers that to setMaxRssiValueIfGreater, and returns it as a
     * percentage of getMaxRssiValue. For example, a reading of -60 gives 40, and if the maximum is
     * then 50 the result is 40/50*100 = 80.
     */
    private int _getTPRssiValueForDevice(short nRssi)
    {
        double dRSSIVAL = (short) (nRssi + 100);

        setMaxRssiValueIfGreater((int) dRSSIVAL);

        double dRSSIBARVAL = getMaxRssiValue();

        dRSSIVAL = (dRSSIVAL / dRSSIBARVAL) * 100;

        return (int) dRSSIVAL;
    }

    /**
     * Listener the reader calls with read and status notifications. It uses the outer object's
     * reader, parent device and scan settings, so it only acts meaningfully after initialize and
     * enable.
     */
    class EventHandler implements RfidEventsListener
    {
        /**
         * Drains up to 100 buffered tags per notification and sends one JSON event per tag with
         * its ID and scaled RSSI. Nothing is done until initialize has stored a parent device.
         */
        @Override
        // Read Event Notification
        public void eventReadNotify(RfidReadEvents e)
        {
            if (m_pParentDevice != null)
            {
                TagData[] myTags = m_pReader.Actions.getReadTags(100);

                if (myTags != null)
                {
                    for (int index = 0; index < myTags.length; index++)
                    {
                        JSONObject jsonData = new JSONObject();

                        try
                        {
                            jsonData.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_RFID);
                            jsonData.put(PTS_Device.JSON_PROP_BARCODEDATA, myTags[index].getTagID());
                            jsonData.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_Device_Symbol.JSON_PROP_DEVICETYPE_SYMBOL);
                            jsonData.put(PTS_Device.JSON_PROP_RFID_RSSI, _getTPRssiValueForDevice(myTags[index].getPeakRSSI()));
                        }
                        catch (JSONException pJSONException)
                        {
                            // A JSONException while building the base fields ends the whole
                            // notification, so tags later in the batch are not sent.
                            return;
                        }
                        catch (Exception pException)
                        {
                            pException.printStackTrace();
                        }

                        System.out.println("Tag ID " + myTags[index].getTagID());
                        Log.d("Symbol", "TAG READ: " + myTags[index].getTagID());

                        // A successful READ record is forwarded only when it carries non-empty
                        // user-bank data, which is added to the event. EPC-bank read records are
                        // skipped entirely, and any record that is not a successful read goes out
                        // with ID and RSSI only.
                        if ((myTags[index].getOpCode() == ACCESS_OPERATION_CODE.ACCESS_OPERATION_READ) && (myTags[index].getOpStatus() == ACCESS_OPERATION_STATUS.ACCESS_SUCCESS))
                        {
                            // Skip access results that carry no user memory bank data
                            if ((myTags[index].getMemoryBankData().length() <= 0) || (myTags[index].getMemoryBank() != MEMORY_BANK.MEMORY_BANK_USER))
                            {
                                continue;
                            }

                            try
                            {
                                jsonData.put(PTS_Device.JSON_PROP_RFID_USERMEMBANK, myTags[index].getMemoryBankData());
                            }
                            catch (JSONException pJSONException)
                            {
                                pJSONException.printStackTrace();
                            }
                            catch (Exception pException)
                            {
                                pException.printStackTrace();
                            }

                            System.out.println(" Tag ID Mem Bank Data " + myTags[index].getMemoryBankData());
                        }

                        PTS_Device.sendJavascript(jsonData);

                        try
                        {
                            // In tag-read stop mode, the running operation is stopped after the
                            // first tag is sent and the method returns, so the rest of the batch
                            // is dropped.
                            if (getScanStop() == ePTS_RfidScanStop.eTagRead)
                            {
                                if (getScanAllMemBanks() == true)
                                {
                                    m_pReader.Actions.TagAccess.OperationSequence.stopSequence();
                                }
                                else
                                {
                                    m_pReader.Actions.Inventory.stop();
                                }

                                return;
                            }
                        }
                        catch (InvalidUsageException pInvalidUsageException)
                        {
                            pInvalidUsageException.printStackTrace();
                        }
                        catch (OperationFailureException pOperationFailureException)
                        {
                            pOperationFailureException.printStackTrace();
                        }
                        catch (Exception pException)
                        {
                            pException.printStackTrace();
                        }
                    }
                }

                // Reached only when neither the tag-read stop nor a JSON error returned early.
                System.out.println("Status Notification: " + e.getReadEventData().toString());
            }
        }

        /**
         * A trigger press starts a scan and every other handheld trigger event stops it; status
         * events of other types are only printed. It calls _startScanning and _stopScanning
         * directly rather than toggleRfidScan, so the scanning flag is not consulted first.
         */
        @Override
        // Mostly handling Status Notifications.
        public void eventStatusNotify(RfidStatusEvents e)
        {
            // If there's a trigger event notification...let's just start and stop this puppy!
            if (e.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT)
            {
                if (e.StatusEventData.HandheldTriggerEventData.getHandheldEvent() == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED)
                {
                    _startScanning();
                }
                else
                {
                    _stopScanning();
                }
            }

            System.out.println("Status Notification: " + e.StatusEventData.getStatusEventType());
        }
    }
}
