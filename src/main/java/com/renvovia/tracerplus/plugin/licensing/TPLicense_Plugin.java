/*
 * Bridges six JavaScript action names to a single TPDeviceMgr, running each action on Cordova's
 * thread pool and answering through the supplied CallbackContext. Arguments arrive as jsonData[0],
 * an array whose objects hold the device ID, operating mode and registration code at positions 0,
 * 1 and 2. The device ID and operating mode are cached in fields after the first non-empty read,
 * so later calls reuse those first values even if they send different ones. Failures are logged
 * and returned as ERROR results carrying the exception message.
 */
package com.renvovia.tracerplus.plugin.licensing;

import android.util.Log;

import com.renvovia.pts.tracerplus.data.PTS_TPDB;
import com.midanor.tracerplus.licensing.TPDeviceMgr;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class TPLicense_Plugin extends CordovaPlugin {
 
    static String   STR_LOG_TAG              = "TPLicense_Plugin";

	static String   ACTION_ISLICENSED       = "IsLicensed";
	static String   ACTION_SETOPMODE        = "SetOpMode";
	static String   ACTION_APPLYLICENSE     = "ApplyLicense";
  static String   ACTION_GETOPMODE        = "GetOpMode";
	static String   ACTION_GETREGSTATUS     = "GetRegStatus";
	static String   ACTION_UNREGISTER       = "Unregister";
 
	/**
	 * Created on the first getDeviceMgr call and then shared by every action for the plugin's
	 * lifetime.
	 */
	private TPDeviceMgr	    m_pDeviceMgr; 
	private String			m_sDeviceID		= "";
	private String			m_sOpMode		= "";
	private String			m_sRegCode		= "";
 
	/**
	 * The device ID is applied only when the manager is first built, so whichever action runs
	 * first fixes it; later device IDs in jsonData never reach the manager.
	 */
	protected TPDeviceMgr getDeviceMgr( JSONArray jsonData ){
		if( m_pDeviceMgr == null ){
			m_pDeviceMgr = new TPDeviceMgr( cordova );
			m_pDeviceMgr.setDeviceID( getDeviceID( jsonData ));
		}
		return m_pDeviceMgr;
	}

	// jsonData[0] holds the variables in order: device ID, operating mode, registration code
	protected String getDeviceID( JSONArray jsonData ){
		// Parsing happens only while no ID is cached. With an empty jsonData, pVarInfo stays null,
		// the next call throws, the exception is logged, and "" is returned, so the next call
		// tries again.
		if( m_sDeviceID.equals("") == true){
			JSONArray pVarInfo = null;
			try {    
			    if( jsonData.length() > 0 ){
			        pVarInfo = (JSONArray) jsonData.get(0);
			    }
				JSONObject pDeviceIDVar = pVarInfo.getJSONObject( 0 );
					if( pDeviceIDVar != null ){
						m_sDeviceID = pDeviceIDVar.getString( PTS_TPDB.STR_FIELDNAME_DEVICEID );
					}
		    } catch (Exception e) {
				Log.d( STR_LOG_TAG, "TPLicense_Plugin.getDeviceID: Exception: " + e.getMessage() );
			}
		}
		return m_sDeviceID;			
	}

	protected String getOpMode( JSONArray jsonData ){
		if( m_sOpMode.equals("") == true ){
			JSONArray pVarInfo = null;
			try {
			    if( jsonData.length() > 0 ){
			        pVarInfo = (JSONArray) jsonData.get(0);
			    }
			    // Guards against a missing second entry: with only the device ID object sent,
			    // m_sOpMode stays "" and the callers' Integer.parseInt("") throws
			    // NumberFormatException, which they report as an ERROR result.
			    if( pVarInfo.length() >= 2 ){
					JSONObject pOpModeVar = pVarInfo.getJSONObject( 1 );
					if( pOpModeVar != null ){
						m_sOpMode = pOpModeVar.getString( PTS_TPDB.STR_FIELDNAME_OPMODE );
					}
			    }
		    } catch (Exception e) {
				Log.d( STR_LOG_TAG, "TPLicense_Plugin.getOpMode: Exception: " + e.getMessage() );
			}
		}
		return m_sOpMode;		
	}

	/**
	 * Unlike the other getters there is no cache check, so each call overwrites m_sRegCode when a
	 * third entry exists; otherwise the previously stored code is returned.
	 */
	protected String getRegCode( JSONArray jsonData ){
		JSONArray pVarInfo = null;
		try {
		    if( jsonData.length() > 0 ){
		        pVarInfo = (JSONArray) jsonData.get(0);
		    }
		    if( pVarInfo.length() >= 3 ){
				JSONObject pRegCodeVar = pVarInfo.getJSONObject( 2 );
				if( pRegCodeVar != null ){
					m_sRegCode = pRegCodeVar.getString( PTS_TPDB.STR_FIELDNAME_REGCODE );
				}
		    }
	    } catch (Exception e) {
			Log.d( STR_LOG_TAG, "TPLicense_Plugin.getRegCode: Exception: " + e.getMessage() );
		}
		return m_sRegCode;		
	}

	/**
	 * Always returns true, even for an unrecognised command, which gets no callback at all.
	 * Because each action queues its work, this catch only sees errors raised while dispatching,
	 * such as a null sCommand.
	 */
	public boolean execute(String sCommand, final JSONArray jsonData, final CallbackContext pContext ){
		boolean bExecResult = true;
		try{
			if( sCommand.equals( TPLicense_Plugin.ACTION_APPLYLICENSE )){
				_pluginApplyLicense( jsonData, pContext );
			} else if( sCommand.equals( TPLicense_Plugin.ACTION_SETOPMODE )){
				_pluginSetOpMode( jsonData, pContext );
			} else if( sCommand.equals( TPLicense_Plugin.ACTION_ISLICENSED )){
				_pluginIsLicensed( jsonData, pContext );
			} else if( sCommand.equals( TPLicense_Plugin.ACTION_GETOPMODE )){
				_pluginGetOpMode( jsonData, pContext );
			} else if( sCommand.equals( TPLicense_Plugin.ACTION_GETREGSTATUS )){
				_pluginRegStatus( jsonData, pContext );
			} else if( sCommand.equals( TPLicense_Plugin.ACTION_UNREGISTER )){
				_pluginUnregister( jsonData, pContext );
			}
		} catch (Exception e) {
			Log.d( STR_LOG_TAG, "TPLicense_Plugin.execute: Exception: " + e.getMessage() );
			pContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
		}
		return bExecResult;
	}
	
	private void _pluginApplyLicense( final JSONArray jsonData, final CallbackContext pContext ){
		// Queued on Cordova's thread pool, so execute returns at once and the result reaches
		// JavaScript later through pContext.
		cordova.getThreadPool().execute( 
			new Runnable(){
			  public void run() {
				  try{
					  TPDeviceMgr pMgr = getDeviceMgr( jsonData );

					  // Mode and code must be set before applyLicense, which uses them; for
					  // example, an op mode of "1" is parsed to 1. A false result is reported as
					  // an invalid registration code.
					  pMgr.setOperatingMode( Integer.parseInt( getOpMode( jsonData )));
					  pMgr.setRegistrationCode( getRegCode( jsonData ));
					  Boolean bResult = pMgr.applyLicense();
					  if( bResult == true ){
						  pContext.sendPluginResult( new PluginResult(PluginResult.Status.OK));
					  } else {
						  pContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR, "Invalid Registration Code."));
					  }
				  } catch (Exception e) {
					  Log.d( STR_LOG_TAG, "TPLicense_Plugin._pluginApplyLicense: Exception: " + e.getMessage() );
					  pContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
				  }
			  }
			}
		);
	}
		
	private void _pluginSetOpMode( final JSONArray jsonData, final CallbackContext pContext ){
		cordova.getThreadPool().execute( 
			new Runnable(){
			  public void run(){
				  try{
					  TPDeviceMgr pMgr = getDeviceMgr( jsonData );
					  // Uses the cached op mode, so a SetOpMode sent after an earlier call with a
					  // different mode re-saves the first value; a non-numeric mode throws and is
					  // sent as ERROR.
					  pMgr.setOperatingMode( Integer.parseInt( getOpMode( jsonData )));
					  Boolean bResult = pMgr.saveToDB();
					  if( bResult == true ){
						  pContext.sendPluginResult( new PluginResult(PluginResult.Status.OK));
					  } else {
						  pContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR, "Error saving Operating Mode."));
					  }
				  } catch (Exception e) {
					  Log.d( STR_LOG_TAG, "TPLicense_Plugin._pluginSetOpMode: Exception: " + e.getMessage() );
					  pContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
				  }
			  }
			}
		);
	}
		
	private void _pluginIsLicensed( final JSONArray jsonData, final CallbackContext pContext ){
		cordova.getThreadPool().execute( 
			new Runnable(){
			  public void run() {
				  try{
					  TPDeviceMgr pMgr = getDeviceMgr( jsonData );
					  // Both branches send OK with the boolean, so an unlicensed device gets a
					  // successful reply carrying false; ERROR is sent only when an exception is
					  // thrown.
					  Boolean bLicensed = pMgr.isValidLicense();
					  if( bLicensed == true ){
						  pContext.sendPluginResult( new PluginResult(PluginResult.Status.OK, bLicensed ));
					  } else {
						  pContext.sendPluginResult( new PluginResult(PluginResult.Status.OK, bLicensed ));
					  }
				  } catch (Exception e) {
					  Log.d( STR_LOG_TAG, "TPLicense_Plugin._pluginIsLicensed: Exception: " + e.getMessage() );
					  pContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
				  }
			  }
			}
		);
	}
	
	private void _pluginGetOpMode( final JSONArray jsonData, final CallbackContext pContext ){
		cordova.getThreadPool().execute( 
			new Runnable(){
			  public void run(){
				  try{
					  TPDeviceMgr pMgr = getDeviceMgr( jsonData );
					  // Here jsonData matters only for the device ID if this call is the one that
					  // creates the manager.
					  int nResult = pMgr.getOperatingModeFromRegCode();
					  // only modes 0 and 1 are reported; anything else is returned as -1
					  if( nResult == 1 || nResult == 0 ){
						  pContext.sendPluginResult( new PluginResult(PluginResult.Status.OK, nResult ));
					  } else {
						  pContext.sendPluginResult( new PluginResult(PluginResult.Status.OK, -1 ));
					  }
				  } catch (Exception e) {
					  Log.d( STR_LOG_TAG, "TPLicense_Plugin._pluginGetOpMode: Exception: " + e.getMessage() );
					  pContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
				  }
			  }
			}
		);
	}
	
	private void _pluginRegStatus( final JSONArray jsonData, final CallbackContext pContext ){
		cordova.getThreadPool().execute( 
			new Runnable(){
			  public void run(){
				  try{
					  TPDeviceMgr pMgr = getDeviceMgr( jsonData );
					  JSONObject pResult = pMgr.getRegistrationStatus();
					  // A null status is still sent as OK, but with the number -1 instead of an
					  // object, the same marker GetOpMode uses, so callers must check the type of
					  // the result.
					  if( pResult != null ){
						  pContext.sendPluginResult( new PluginResult(PluginResult.Status.OK, pResult ));
					  } else {
						  pContext.sendPluginResult( new PluginResult(PluginResult.Status.OK, -1 ));
					  }
				  } catch (Exception e) {
					  Log.d( STR_LOG_TAG, "TPLicense_Plugin._pluginGetRegStatus: Exception: " + e.getMessage() );
					  pContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
				  }
			  }
			}
		);
	}
	
	private void _pluginUnregister( final JSONArray jsonData, final CallbackContext pContext ){
		cordova.getThreadPool().execute( 
			new Runnable(){
			  public void run(){
				  try{
					  TPDeviceMgr pMgr = getDeviceMgr( jsonData );
					  // The manager's true or false is passed straight through inside an OK
					  // result; only an exception produces ERROR.
					  Boolean bResult = pMgr.unregister();
					  pContext.sendPluginResult( new PluginResult(PluginResult.Status.OK, bResult ));
				  } catch (Exception e) {
					  Log.d( STR_LOG_TAG, "TPLicense_Plugin._pluginUnregister: Exception: " + e.getMessage() );
					  pContext.sendPluginResult( new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
				  }
			  }
			}
		);
	}
}
