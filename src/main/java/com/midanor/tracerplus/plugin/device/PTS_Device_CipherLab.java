package com.midanor.tracerplus.plugin.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.cipherlab.barcode.ReaderManager;
import com.cipherlab.barcode.decoder.Enable_State;
import com.cipherlab.barcode.decoder.KeyboardEmulationType;
import com.cipherlab.barcode.decoder.OutputEnterChar;
import com.cipherlab.barcode.decoder.OutputEnterWay;
import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONException;
import org.json.JSONObject;

public class PTS_Device_CipherLab extends PTS_Device
{
    ReaderManager m_pCipherLabsReader = null;
    private IntentFilter filter = null;

    public static String JSON_PROP_DEVICETYPE_CIPHERLAB = "CIPHERLAB";

    public PTS_Device_CipherLab(CordovaInterface pContext)
    {
        super(pContext);
    }

    @Override
    public boolean initialize(CallbackContext callbackContext)
    {
        super.initialize(callbackContext);

        boolean bDeviceLoadingSuccessful;
        try
        {
            m_pCipherLabsReader = ReaderManager.InitInstance(this._getContext().getActivity());

            filter = new IntentFilter();
            filter.addAction("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP");
            filter.addAction("com.cipherlab.barcodebaseapi.SOFTTRIGGER_DATA");
            filter.addAction("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED");
            this._getContext().getActivity().registerReceiver(m_pDataReceiver, filter);

            bDeviceLoadingSuccessful = true;
            m_bSoftBarcodeScanAvailable = bDeviceLoadingSuccessful;
        }
        catch(Exception exception)
        {
            if (m_pCipherLabsReader != null)
                m_pCipherLabsReader.Release();
            m_pCipherLabsReader = null;
            bDeviceLoadingSuccessful = false;
        }

        return bDeviceLoadingSuccessful;
    }

    @Override
    public void shutdown()
    {
        super.shutdown();

        // Unregister the data receiver intent action
        if (m_pDataReceiver != null)
        {
            try
            {
                this._getContext().getActivity().unregisterReceiver(m_pDataReceiver);
                Log.d("Cipher", "shutdown: success");
            }
            catch (Exception e)
            {
                Log.d("Cipher", "shutdown: " + e.getMessage());
            }
        }

        if (m_pCipherLabsReader != null)
            m_pCipherLabsReader.Release();
    }

    public void scan()
    {
        super.scan();

        if (m_pCipherLabsReader != null)
            m_pCipherLabsReader.SoftScanTrigger();
    }

    /*
     * Receiver to accept data sent by the CipherLab service
     */
    private final BroadcastReceiver m_pDataReceiver = new BroadcastReceiver()
    {
        /**
         * Method is fired whenever an activity registered for that intent receives that intent.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Obtain the scan result
            if (intent.getAction().equals("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP")
                    || intent.getAction().equals("com.cipherlab.barcodebaseapi.SOFTTRIGGER_DATA"))
            {
                // Extract the string extra from the Intent
                String data = intent.getStringExtra("Decoder_Data");
                if (data == null)
                    return;

                // Parse the barcode type and data from the ':' delimited string
                int nBarcodeTypeDelimiterIndex = data.indexOf(":");
                int nBarcodeDataDelimiterIndex = data.lastIndexOf(":");
                if (nBarcodeTypeDelimiterIndex < 0 || nBarcodeDataDelimiterIndex <= nBarcodeTypeDelimiterIndex)
                    return;

                String sBarcodeType        = data.substring(0, nBarcodeTypeDelimiterIndex);
                String sBarcodeData        = data.substring(nBarcodeTypeDelimiterIndex + 1, nBarcodeDataDelimiterIndex);

                // Send the barcode data as JSON data back to the Javascript callback method
                JSONObject jsonData = new JSONObject();

                // Capture the data as JSON that was returned from the barcode scanner
                try
                {
                    jsonData.put(JSON_PROP_EVENT, JSON_PROP_EVENTTYPE_BARCODE);
                    jsonData.put(JSON_PROP_BARCODETYPE, sBarcodeType);
                    jsonData.put(JSON_PROP_BARCODEDATA, sBarcodeData);
                    jsonData.put(JSON_PROP_DEVICETYPE, JSON_PROP_DEVICETYPE_CIPHERLAB);

                    if (intent.getAction().equals("com.cipherlab.barcodebaseapi.SOFTTRIGGER_DATA"))
                        jsonData.put(JSON_PROP_SOFTSCAN, true);
                }
                catch(JSONException exception)
                {
                    return;
                }

                PTS_Device_CipherLab.sendJavascript(jsonData);
            }
            // The given intent will be received by the activity when the scanner service connection is established
            else if (intent.getAction().equals("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED"))
            {
                ReaderOutputConfiguration settings = new ReaderOutputConfiguration();

                // Get the current configuration
                m_pCipherLabsReader.Get_ReaderOutputConfiguration(settings);

                // Completely disable keyboard emulation
                settings.enableKeyboardEmulation = KeyboardEmulationType.None;
                settings.autoEnterWay = OutputEnterWay.Disable;
                settings.autoEnterChar = OutputEnterChar.None;

                // Show barcode code length and type
                settings.showCodeLen = Enable_State.TRUE;
                settings.showCodeType = Enable_State.TRUE;

                // Remove tab delimiter and prefix suffix since we are using javascript to intercept the data
                settings.szPrefixCode = "";
                settings.szSuffixCode = "";
                settings.useDelim = ':';

                // Apply the new output settings
                m_pCipherLabsReader.Set_ReaderOutputConfiguration(settings);

                // Enable the scanner
                m_pCipherLabsReader.SetActive(true);
            }
        }
    };

}
