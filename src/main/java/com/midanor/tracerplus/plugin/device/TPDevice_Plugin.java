/*
 * Bridges JavaScript calls to a device backend for barcode scanning and RFID tag work. The Cordova
 * initialize picks the backend once from the manufacturer string; every later execute call needs
 * it and returns false while it is still null. Execute stores the caller's callback context in a
 * static field, parses the nested JSON arguments for each action and forwards them to the backend.
 * RFID read and write reply through that stored context, while other actions reply directly or not
 * at all. The backend is shut down on any activity result and on destroy.
 */
package com.midanor.tracerplus.plugin.device;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_Rfid;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class TPDevice_Plugin extends CordovaPlugin {
	public static String STR_LOG_TAG			       	= "TP_Device";
	public static String ACTION_INITIALIZE			   	= "initialize";
	public static String ACTION_REGISTERMSGCALLBACK	   	= "registermsgcallback";
	public static String ACTION_SHUTDOWN			   	= "shutdown";
	public static String ACTION_SCAN				   	= "scan";
		
	public static String ACTION_RFID_ENABLE			   	= "rfid_enable";
	public static String ACTION_RFID_DISABLE		   	= "rfid_disable";
	public static String ACTION_RFID_WRITETAG		   	= "rfid_writetag";
	public static String ACTION_RFID_READTAG		   	= "rfid_readtag";
	public static String ACTION_RFID_SETTAGMASK        	= "rfid_settagmask";
	public static String ACTION_RFID_SETPOWER		   	= "rfid_setpower";
	public static String ACTION_RFID_TOGGLESCAN        	= "rfid_togglescan";
	
	public static String JSON_ATTRIB_RFID_ENABLE		= "rfidenable";
	public static String JSON_ATTRIB_RFID_RADIOPOWER	= "radiopower";
	public static String JSON_ATTRIB_RFID_EPCLENGTH		= "epcmembanklength";
	public static String JSON_ATTRIB_RFID_USERLENGTH	= "usermembanklength";
	public static String JSON_ATTRIB_RFID_SCANSTOP		= "scanstop";
	public static String JSON_ATTRIB_RFID_TAGSESSION	= "tagsession";
	public static String JSON_ATTRIB_RFID_SCANALLBANKS	= "scanallmembanks";
	public static String JSON_ATTRIB_RFID_READ			= "read";
	public static String JSON_ATTRIB_RFID_EPC			= "epc";
	public static String JSON_ATTRIB_RFID_RESULTCONTROLID = "resultcontrolid";
	public static String JSON_ATTRIB_RFID_MEMBANK		= "membank";
	public static String JSON_ATTRIB_RFID_EPCFORMAT		= "epcformat";
	public static String JSON_ATTRIB_RFID_WRITE			= "write";
	public static String JSON_ATTRIB_RFID_VALUETOWRITE	= "valuetowrite";
	public static String JSON_ATTRIB_RFID_MASK			= "mask";
	public static String JSON_ATTRIB_RFID_RFIDPOWER		= "rfidpower";
	public static String JSON_ATTRIB_RFID_POWER			= "power";
	public static String JSON_ATTRIB_RFID_VALUE			= "value";
	
	/**
	 * Set once in initialize and never reset, so after that it is never null and execute can
	 * always dispatch.
	 */
	private PTS_Device m_pDevice					   	= null;
	/**
	 * Static, so all plugin instances share it, and each execute call overwrites it. _readTag and
	 * _writeTag run synchronously inside execute, so they reply to the call that started them.
	 */
	private static CallbackContext 	gcmCallbackContext = null;
	
	@Override
	    public void initialize( CordovaInterface cordova, CordovaWebView webView ) {
	        super.initialize( cordova, webView );
	        
	        // Matching is case-insensitive because the string is upper-cased before each test. For
	        // example, "Zebra Technologies" becomes "ZEBRA TECHNOLOGIES", contains "ZEBRA", and
	        // gets the Symbol backend. The CipherLab test runs first, so a string holding both
	        // "CIPHER" and "MOTO" picks CipherLab. Any other maker falls back to the generic
	        // PTS_Device.
	        String sDeviceMake = Build.MANUFACTURER;

			// First check for CipherLab
			if (sDeviceMake.toUpperCase().contains("CIPHER") || sDeviceMake.toUpperCase().contains("COSHIP") || sDeviceMake.toUpperCase().contains("MOBIWIRE") )
				m_pDevice = new PTS_Device_CipherLab( cordova );
			else if (sDeviceMake.toUpperCase().contains("SYMBOL") ||
					sDeviceMake.toUpperCase().contains("MOTO")   ||
					sDeviceMake.toUpperCase().contains("ZEBRA"))
				m_pDevice = new PTS_Device_Symbol( cordova );
			else
				m_pDevice = new PTS_Device( cordova);
	    }

	   @Override
	    public void onActivityResult( int requestCode, int resultCode, Intent intent ) {
	        // Shuts the backend down for every activity result, whatever the request or result
	        // code.
	        super.onActivityResult(requestCode, resultCode, intent);
	
	        if (m_pDevice != null)
	        	m_pDevice.shutdown();
	    }
	
	    @Override
	    public void onPause( boolean multitasking ) {
	        super.onPause( multitasking );
	    }
	
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        
	        if (m_pDevice != null)
	        	m_pDevice.shutdown();
	    }
	
		@Override
	    public boolean execute( String action, JSONArray args, CallbackContext pContext ) {
           // True tells Cordova the action was handled. An unknown action name also returns true
           // but sends no result.
           boolean bResult = true;
	       if (m_pDevice == null)
	       {
	    	   bResult = false;
	       }
	       else
	       {
	    	   // Stored before dispatch so the read and write helpers answer this same request.
	    	   gcmCallbackContext = pContext;
	    	   
	           try {	          
	        	    // Replies true only if backend initialization succeeded and a soft barcode
	        	    // scan is available. A failed initialize replies false rather than an error.
	        	    if( action.equals(ACTION_INITIALIZE)) {
	        	    	boolean bSoftScanAvailable = false;
	        	    	
	        	    	if (m_pDevice.initialize( pContext ))
	        	    		bSoftScanAvailable = m_pDevice.getSoftBarcodeScanAvailable();
	        	    		        	    			        	    	
						PluginResult pluginResult = new PluginResult( PluginResult.Status.OK, bSoftScanAvailable);
						pContext.sendPluginResult( pluginResult );
	        	    }
	        	    else if( action.equals(ACTION_REGISTERMSGCALLBACK) ) {
	        	    	// Sends no result here; the backend keeps the context for later messages.
	        	    	m_pDevice.registerMsgCallback( pContext );
	        	    }
	        	    else if( action.equals(ACTION_SHUTDOWN) ) {
	        	    	m_pDevice.shutdown();
	        	    }
	        	    else if( action.equals(ACTION_SCAN) ) {
	        	    	m_pDevice.scan();
	        	    }
	        	    else if( action.equals(ACTION_RFID_ENABLE) )
	        	    {
						// Arguments are nested: args[0] must be an array whose first element is an
						// object, e.g. [[{"rfidenable":{...}}]]. A missing key or wrong type
						// throws JSONException, which the catch below turns into an ERROR result.
						JSONObject pParams = ((JSONArray) args.get(0)).getJSONObject(0);
						JSONObject pProps = pParams.getJSONObject(JSON_ATTRIB_RFID_ENABLE);
						
						int nRadioPower 	= pProps.getInt(JSON_ATTRIB_RFID_RADIOPOWER);
						int nEPCMembankLength = pProps.getInt(JSON_ATTRIB_RFID_EPCLENGTH);
						int nUserMemBankLength = pProps.getInt(JSON_ATTRIB_RFID_USERLENGTH);
						// Scan stop and tag session arrive as integers and are mapped to enums by
						// fromInt.
						PTS_DevicePeripheral_Rfid.ePTS_RfidScanStop eScanStop = PTS_DevicePeripheral_Rfid.ePTS_RfidScanStop.fromInt(pProps.getInt(JSON_ATTRIB_RFID_SCANSTOP));
						PTS_DevicePeripheral_Rfid.ePTS_TagSession eTagSession = PTS_DevicePeripheral_Rfid.ePTS_TagSession.fromInt(pProps.getInt(JSON_ATTRIB_RFID_TAGSESSION));
						
						boolean bScanAllMemBanks = pProps.getBoolean(JSON_ATTRIB_RFID_SCANALLBANKS);
						
						m_pDevice.rfid_enable(nRadioPower, nEPCMembankLength, nUserMemBankLength, eScanStop, eTagSession, bScanAllMemBanks);
	        	    }
					else if( action.equals(ACTION_RFID_DISABLE) ) {
						m_pDevice.rfid_disable();
					}
	        	    else if( action.equals(ACTION_RFID_READTAG) )
	        	    {
						JSONObject pParams = ((JSONArray) args.get(0)).getJSONObject(0);
						JSONObject pProps = pParams.getJSONObject(JSON_ATTRIB_RFID_READ);
						
						String sEPC = pProps.getString(JSON_ATTRIB_RFID_EPC);
						String sResultControlId = pProps.getString(JSON_ATTRIB_RFID_RESULTCONTROLID);
						PTS_DevicePeripheral_Rfid.ePTS_MemBank eBank = PTS_DevicePeripheral_Rfid.ePTS_MemBank.fromInt(pProps.getInt(JSON_ATTRIB_RFID_MEMBANK));
						// Hexadecimal is the default when the request carries no epcformat key;
						// the same default applies to write and mask.
						PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat eEpcMemBankFormat = PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.Hexadecimal;
						
						if (pProps.has(JSON_ATTRIB_RFID_EPCFORMAT))  
							eEpcMemBankFormat = PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.fromInt(pProps.getInt(JSON_ATTRIB_RFID_EPCFORMAT));
						
						_readTag( sEPC, eBank, sResultControlId, eEpcMemBankFormat );
	        	    }	        
	        	    else if( action.equals(ACTION_RFID_WRITETAG) )
	        	    {
						JSONObject pParams = ((JSONArray) args.get(0)).getJSONObject(0);
						JSONObject pProps = pParams.getJSONObject(JSON_ATTRIB_RFID_WRITE);
						
						String sEPC = pProps.getString(JSON_ATTRIB_RFID_EPC);
						String sValueToWrite = pProps.getString(JSON_ATTRIB_RFID_VALUETOWRITE);
						PTS_DevicePeripheral_Rfid.ePTS_MemBank eBank = PTS_DevicePeripheral_Rfid.ePTS_MemBank.fromInt(pProps.getInt(JSON_ATTRIB_RFID_MEMBANK));
						PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat eEpcMemBankFormat = PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.Hexadecimal;
						
						if (pProps.has(JSON_ATTRIB_RFID_EPCFORMAT))  
							eEpcMemBankFormat = PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.fromInt(pProps.getInt(JSON_ATTRIB_RFID_EPCFORMAT));

						_writeTag( sEPC, sValueToWrite, eBank, eEpcMemBankFormat );
	        	    }
	        	    else if (action.equals(ACTION_RFID_SETTAGMASK))
	        	    {
						// Unlike read and write, the mask value is taken from the "epc" key inside
						// the "mask" object.
						JSONObject pMask = ((JSONArray) args.get(0)).getJSONObject(0);
						JSONObject pMaskProps = pMask.getJSONObject(JSON_ATTRIB_RFID_MASK);
						
						String sMask = pMaskProps.getString(JSON_ATTRIB_RFID_EPC);
						
						PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat eEpcMemBankFormat = PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.Hexadecimal;
						
						if (pMaskProps.has(JSON_ATTRIB_RFID_EPCFORMAT))  
							eEpcMemBankFormat = PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.fromInt(pMaskProps.getInt(JSON_ATTRIB_RFID_EPCFORMAT));
						
						m_pDevice.rfid_setTagMask( sMask, eEpcMemBankFormat );
	        	    }
	        	    else if (action.equals(ACTION_RFID_SETPOWER))
					{
						JSONObject pParams = ((JSONArray) args.get(0)).getJSONObject(0);
						JSONObject pProps = pParams.getJSONObject(JSON_ATTRIB_RFID_RFIDPOWER);
						
						int nPower = pProps.getInt(JSON_ATTRIB_RFID_POWER);
						
						// The power level goes to two places: the peripheral object first, then
						// the backend's rfid_setPower.
						m_pDevice.getDevicePeripheralRfid().setRadioPower(nPower);
						m_pDevice.rfid_setPower(nPower);
					}
					else if (action.equals(ACTION_RFID_TOGGLESCAN)) {
						// No parameters are read; the toggle state lives in the backend.
						m_pDevice.rfid_toggleScan();
					}
	           }
	           catch( Exception e ) {
	        	   // Stays true because the failure has already been reported to JavaScript as an
	        	   // ERROR carrying the exception message.
	        	   bResult = true;
	        	   pContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR, e.getMessage() ));
	           }
	       }
	       
	       return bResult;
	    }
		
        /**
         * Reads a tag memory bank and replies with {"resultcontrolid": ..., "value": ...} on
         * success. The caller's control id is echoed back so the page can tell where the value
         * belongs.
         */
        private void _readTag( String  sEPC,
	    		PTS_DevicePeripheral_Rfid.ePTS_MemBank eBank,
	    		String  sResultControlId,
	    		PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat eEpcMemBankFormat)         
        {	
        	JSONObject jsonResult = new JSONObject();
        	StringBuilder sResult	= new StringBuilder();
        	boolean bResult = false;
        	
        	try {
        		// sResult is an out-parameter that the backend fills with the read value. bResult
        		// keeps its false default if this call throws.
        		bResult = m_pDevice.rfid_readTag( sEPC, eBank, eEpcMemBankFormat, sResult );
        		jsonResult.put( JSON_ATTRIB_RFID_RESULTCONTROLID, sResultControlId );
        		jsonResult.put( JSON_ATTRIB_RFID_VALUE, sResult.toString() );
        		
        	} catch( Exception e ) {
        		// Exceptions are only logged here. The false result still produces an ERROR reply
        		// below, but without a message.
        		Log.d( STR_LOG_TAG, "_readTag: Exception: " + e.getMessage());
        	}
        	
        	// The reply uses the shared static context, which at this point is the pContext of the
        	// current execute call.
        	if (bResult)
        		gcmCallbackContext.sendPluginResult( new PluginResult(PluginResult.Status.OK, jsonResult));
        	else
        		gcmCallbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR));
        }
        
        /**
         * Writes sValueToWrite to the given bank of the tag identified by sEPC. The reply is OK
         * with no payload, or ERROR with no message.
         */
        private void _writeTag( String sEPC, 
        		String       sValueToWrite,
        		PTS_DevicePeripheral_Rfid.ePTS_MemBank eBank,
        		PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat eEpcMemBankFormat)
        {
        	boolean bResult = false;
        	
        	try {
        		// If this throws, bResult stays false and the caller receives ERROR after the
        		// exception is logged.
        		bResult = m_pDevice.rfid_writeTag( sEPC, sValueToWrite, eBank, eEpcMemBankFormat );
        	} catch( Exception e ) {
        		Log.d( STR_LOG_TAG, "_writeTag: Exception: " + e.getMessage());
        	}
        	
        	if (bResult)
        		gcmCallbackContext.sendPluginResult( new PluginResult(PluginResult.Status.OK));
        	else
        		gcmCallbackContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR));
        	
        }
}
