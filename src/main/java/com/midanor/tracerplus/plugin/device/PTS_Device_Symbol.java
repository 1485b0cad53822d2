/*
 * Turns barcode reads, delivered as Android broadcast intents, into JSON barcode events for
 * JavaScript. initialize registers a receiver for one custom action in the default category, and
 * shutdown unregisters it after the base shutdown has cleared the shared callback. The receiver
 * keeps only intents whose source extra names the scanner, reads the data and label type extras,
 * and sends the event through the static callback held by PTS_Device. No software trigger is
 * provided, so soft scan availability stays false.
 */
package com.midanor.tracerplus.plugin.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class PTS_Device_Symbol extends PTS_Device
{
    /**
     * Value of the devicetype property in every event from this class.
     */
    public static String JSON_PROP_DEVICETYPE_SYMBOL = "SYMBOL";

    /**
     * Compared case-insensitively with the source extra; intents from any other source are
     * ignored.
     */
    private static final String INTENT_SOURCE_BARCODE            = "scanner";

    /**
     * Only intents with this action and the default category reach the receiver.
     */
    private static final String ANDROID_INTENT_ACTION_BARCODE    = "com.midanor.tracerplus.symbol.BARCODE";
    private static final String ANDROID_INTENT_CATEGORY_DEFAULT  = "android.intent.category.DEFAULT";

    // keys for data from the bundle
    private static final String EXTRA_PARAM                   = "com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER";
    /**
     * Of these extra keys, the receiver reads the source, data string and label type.
     */
    private static final String SOURCE_TAG                    = "com.motorolasolutions.emdk.datawedge.source";
    private static final String DATA_STRING_TAG               = "com.motorolasolutions.emdk.datawedge.data_string";
    private static final String DECODE_DATA_TAG               = "com.motorolasolutions.emdk.datawedge.decode_data";
    private static final String LABEL_TYPE_TAG                = "com.motorolasolutions.emdk.datawedge.label_type";
    private static final String MSR_DATA_TAG                  = "com.motorolasolutions.emdk.datawedge.msr_data";
    private static final String MSR_TRACK1_TAG                = "com.motorolasolutions.emdk.datawedge.msr_track1";
    private static final String MSR_TRACK2_TAG                = "com.motorolasolutions.emdk.datawedge.msr_track2";
    private static final String MSR_TRACK3_TAG                = "com.motorolasolutions.emdk.datawedge.msr_track3";
    private static final String MSR_TRACK1_STATUS_TAG         = "com.motorolasolutions.emdk.datawedge.msr_track1_status";
    private static final String MSR_TRACK2_STATUS_TAG         = "com.motorolasolutions.emdk.datawedge.msr_track2_status";
    private static final String MSR_TRACK3_STATUS_TAG         = "com.motorolasolutions.emdk.datawedge.msr_track3_status";


    // Action for SoftScanTrigger for DataWedge
    private static final String ACTION_SOFTSCANTRIGGER = "com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER";

    private static final String DWAPI_START_SCANNING          = "START_SCANNING";
    private static final String DWAPI_STOP_SCANNING           = "STOP_SCANNING";
    private static final String DWAPI_TOGGLE_SCANNING         = "TOGGLE_SCANNING";

    private IntentFilter filter = null;

    public PTS_Device_Symbol(CordovaInterface pContext)
    {
        super(pContext);
    }

    @Override
    public boolean initialize(CallbackContext callbackContext)
    {
        // The base result is always false and is ignored; success depends only on the receiver
        // registration.
        super.initialize(callbackContext);

        boolean bDeviceLoadingSuccessful;
        try
        {
            filter = new IntentFilter();
            filter.addAction(ANDROID_INTENT_ACTION_BARCODE);
            filter.addCategory(ANDROID_INTENT_CATEGORY_DEFAULT);
            this._getContext().getActivity().registerReceiver(m_pDataReceiver, filter);

            bDeviceLoadingSuccessful = true;
        }
        catch(Exception exception)
        {
            // On failure an ERROR result without keepCallback is sent to the initialization
            // callback, and false is returned.
            bDeviceLoadingSuccessful = false;

            String sResult = exception.getMessage();
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, sResult);
            callbackContext.sendPluginResult(pluginResult);
        }

        return bDeviceLoadingSuccessful;
    }

    @Override
    public void shutdown()
    {
        super.shutdown();

        if (m_pDevicePeripheralRfid != null)
            m_pDevicePeripheralRfid.shutdown();

        // Unregister the data receiver intent action
        if (m_pDataReceiver != null)
        {
            // Unregistering a receiver that was never registered, as after a failed initialize,
            // throws; it is caught and logged so shutdown still completes.
            try
            {
                this._getContext().getActivity().unregisterReceiver(m_pDataReceiver);
                Log.d("Symbol", "shutdown: success");
            }
            catch (Exception e)
            {
                Log.d("Symbol", "shutdown: " + e.getMessage());
            }
        }
    }

    /**
     * No software trigger exists for this device, so only the base no-op runs.
     */
    public void scan()
    {
        super.scan();
    }

    /*
 * Receiver to accept data sent by the Symbol service
 */

    private final BroadcastReceiver m_pDataReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Calling equalsIgnoreCase on the constant means a missing source extra yields false
            // instead of throwing.
            if (intent.getAction().equalsIgnoreCase(ANDROID_INTENT_ACTION_BARCODE)
                    && INTENT_SOURCE_BARCODE.equalsIgnoreCase(intent.getStringExtra(SOURCE_TAG)))
            {
                // Get the data from the intent
                String sBarcodeData = intent.getStringExtra(DATA_STRING_TAG);
                // Missing extras become empty strings so the event always carries both type and
                // data; an intent with data "12345" and no label type sends type "".
                if (sBarcodeData == null) sBarcodeData = "";

                // Get the barcode type from the intent
                String sBarcodeType = intent.getStringExtra(LABEL_TYPE_TAG);
                if (sBarcodeType == null)
                    sBarcodeType = "";

                // Send the barcode data as JSON data back to the Javascript callback method
                JSONObject jsonData = new JSONObject();

                // Capture the data as JSON that was returned from the barcode scanner
                try
                {
                    // If building the JSON throws, the read is dropped and nothing is sent.
                    jsonData.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_BARCODE);
                    jsonData.put(PTS_Device.JSON_PROP_BARCODETYPE, sBarcodeType);
                    jsonData.put(PTS_Device.JSON_PROP_BARCODEDATA, sBarcodeData);
                    jsonData.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_Device_Symbol.JSON_PROP_DEVICETYPE_SYMBOL);
                }
                catch(JSONException exception)
                {
                    return;
                }

                // Goes through the shared static callback, so nothing is sent if JavaScript has
                // not registered one.
                PTS_Device_Symbol.sendJavascript(jsonData);

            }
        }
    };
}
