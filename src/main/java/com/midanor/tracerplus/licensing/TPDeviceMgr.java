/*
 * Holds one device's licensing state (device ID, registration code, operating mode) plus
 * descriptive device properties, and stores the licensing part in a registration table keyed by
 * device ID. Setting the device ID reloads the code and mode from that table, and initFromJSON
 * fills the properties from a nested JSON object. Validation and mode lookup pass the device ID
 * and a 9-character code to TPRegistration, together with OEM settings read through TP_OEM. Saving
 * and unregistering update the row matching the device ID, or insert one if none exists. Public
 * methods wrap private ones and turn exceptions into false, -1 or null.
 */
package com.midanor.tracerplus.licensing;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import com.renvovia.pts.data.PTS_DBField;
import com.renvovia.pts.data.PTS_DBFilterField;
import com.renvovia.pts.tracerplus.data.PTS_TPDB;
import com.midanor.tracerplus.oem.TP_OEM;

import java.util.Vector;

import org.apache.cordova.CordovaInterface;
import org.json.JSONObject;

public class TPDeviceMgr
{
	private static String							STR_LOG_TAG = "TPDeviceMgr";
	/**
	 * Name of the nested object inside the settings passed to initFromJSON; the attribute keys
	 * below are looked up inside that object.
	 */
	public static String							STR_JSON_ELE_DEVICEID = "deviceinfo";
	public static String							STR_JSON_ATTRIB_DEVICEID = "device_id";
	public static String							STR_JSON_ATTRIB_DEVICEMANUF = "device_manuf";
	public static String							STR_JSON_ATTRIB_DEVICEMODEL = "device_model";
	public static String							STR_JSON_ATTRIB_DEVICEOSTYPE = "device_ostype";
	public static String							STR_JSON_ATTRIB_DEVICEOSVERSION = "device_osversion";
	public static String							STR_JSON_ATTRIB_DEVICESCREEN_H = "device_screenh";
	public static String							STR_JSON_ATTRIB_DEVICESCREEN_W = "device_screenw";
	public static String							STR_JSON_ATTRIB_DEVICETPVERSION = "device_tpversion";
	
	/**
	 * Used to reach the activity's package manager, to open PTS_TPDB and to query TP_OEM.
	 */
	private CordovaInterface 						m_pContext = null;
	/**
	 * Null until set; it is both the key of the registration row and an input to validation.
	 */
	private String									m_sDeviceID = null;
	private String									m_sRegCode = null;
	/**
	 * Starts as Standard, but any DB load replaces it, and a load that finds no row sets
	 * Professional.
	 */
	private eTP_OperatingMode						m_eOpMode =  eTP_OperatingMode.eomStandard;
	
	//Extended properties
	private String									m_sManuf = "";
	private String									m_sModel = "";
	private String									m_sOSType = "";
	private String									m_sOSVersion = "";
	/**
	 * Both stay 0 until set; initFromJSON sets -1 when the JSON value is present but not an
	 * integer.
	 */
	private int										m_nScreenH = 0;
	private int										m_nScreenW = 0; 
		
	
	//Used to define the operating mode the user has chosen.
	public enum eTP_OperatingMode
	{
		eomStandard,
		eomProfessional;
		
		/**
		 * Only 1 maps to Professional, and every other value maps to Standard (e.g. 7 gives
		 * eomStandard). The numbers match the ordinals that _saveToDB writes, so a stored mode
		 * reads back unchanged.
		 */
		public static eTP_OperatingMode fromInt(int nValue)
		{
			eTP_OperatingMode eResult = eomStandard;
			switch (nValue)
			{
				case 0:						eResult = eomStandard; 				break;
				case 1:						eResult = eomProfessional;			break;
				default:					eResult = eomStandard;				break;
			}
			return eResult;
		}
		
		/**
		 * The results equal ordinal(), so this mirrors fromInt for both constants.
		 */
		public static int toInt(eTP_OperatingMode eValue)
		{
			int nResult = 0;
			switch (eValue)
			{
				case eomStandard:			nResult = 0;						break;
				case eomProfessional: 		nResult = 1;						break;
			}
			return nResult;
		}
	}
	
	public TPDeviceMgr(CordovaInterface pContextToSet)
	{	
		this.m_pContext = pContextToSet;
	}
	
	/**
	 * Side effect: reloads the registration code and mode from the DB for the new ID, overwriting
	 * values set earlier. Call setRegistrationCode or setOperatingMode after this, not before.
	 * With no stored row the code becomes "" and the mode Professional.
	 */
	public void setDeviceID(String sValue)
	{
		this.m_sDeviceID = sValue;
		_retrieveSettingsFromDB();
	}
	
	public String getDeviceID()
	{
		return this.m_sDeviceID;
	}
	
	public void setRegistrationCode(String sValue)
	{
		this.m_sRegCode = sValue;
	}
	
	public String getRegistrationCode()
	{
		return this.m_sRegCode;
	}
	
	public void setOperatingMode(int nEnumValue)
	{
		// Goes through fromInt, so out-of-range numbers become Standard.
		this.setOperatingMode(eTP_OperatingMode.fromInt(nEnumValue));
	}
	
	public void setOperatingMode(eTP_OperatingMode eValue)
	{
		this.m_eOpMode = eValue;
	}
	
	public eTP_OperatingMode getOperatingMode()
	{
		return this.m_eOpMode;
	}
	
	public void setDeviceManuf(String sValue)
	{
		this.m_sManuf = sValue;
	}
	
	public String getDeviceManuf()
	{
		return this.m_sManuf;
	}
	
	public void setDeviceModel(String sValue)
	{
		this.m_sModel = sValue;
	}
	
	public String getDeviceModel()
	{
		return this.m_sModel;
	}
	
	public void setDeviceOSType(String sValue)
	{
		this.m_sOSType = sValue;
	}
	
	public String getDeviceOSType()
	{
		return this.m_sOSType;
	}
	
	public void setDeviceOSVersion(String sValue)
	{
		this.m_sOSVersion = sValue;
	}
	
	public String getDeviceOSVersion()
	{
		return this.m_sOSVersion;
	}
	
	public void setDeviceScreenH(int nValue)
	{
		this.m_nScreenH = nValue;
	}
	
	public int getDeviceScreenH()
	{
		return this.m_nScreenH;
	}
	
	public void setDeviceScreenW(int nValue)
	{
		this.m_nScreenW = nValue;
	}
	
	public int getDeviceScreenW()
	{
		return this.m_nScreenW;
	}
	//////////////////////////////////////////////////
	//Block: Public functions
	//////////////////////////////////////////////////	

	public String getTPVersion()
	{
		// Gives "versionName.versionCode", or "n/a" if the package lookup fails.
		String sResult = _getTPVersion();
		return sResult;
	}
	
	//Initialization from JSON properties.
	public void initFromJSON(JSONObject pDeviceSettings)
	{
		// A null argument is ignored. If "deviceinfo" is missing, getJSONObject throws, the outer
		// catch logs it, and no field changes.
		if(pDeviceSettings != null)
		{
			try
			{
				JSONObject pDeviceProperties = pDeviceSettings.getJSONObject(STR_JSON_ELE_DEVICEID);

				//Initialize the device ID
				if(pDeviceProperties.has(STR_JSON_ATTRIB_DEVICEID))
					this.setDeviceID(pDeviceProperties.getString(STR_JSON_ATTRIB_DEVICEID));
				
				//Initialize the manufacturer
				if(pDeviceProperties.has(STR_JSON_ATTRIB_DEVICEMANUF))
					this.setDeviceManuf(pDeviceProperties.getString(STR_JSON_ATTRIB_DEVICEMANUF));
				
				//Initialize the model
				if(pDeviceProperties.has(STR_JSON_ATTRIB_DEVICEMODEL))
					this.setDeviceModel(pDeviceProperties.getString(STR_JSON_ATTRIB_DEVICEMODEL));
				
				//Initialize the OS type
				if(pDeviceProperties.has(STR_JSON_ATTRIB_DEVICEOSTYPE))
					this.setDeviceOSType(pDeviceProperties.getString(STR_JSON_ATTRIB_DEVICEOSTYPE));
				
				//Initialize the OS version
				if(pDeviceProperties.has(STR_JSON_ATTRIB_DEVICEOSVERSION))
					this.setDeviceOSVersion(pDeviceProperties.getString(STR_JSON_ATTRIB_DEVICEOSVERSION));
				
				//Initialize the screen height (-1 if not a number)
				try
				{
					// An absent key keeps the previous height. A present value such as "abc" makes
					// parseInt throw, which yields -1.
					if(pDeviceProperties.has(STR_JSON_ATTRIB_DEVICESCREEN_H))
						this.setDeviceScreenH(Integer.parseInt(pDeviceProperties.getString(STR_JSON_ATTRIB_DEVICESCREEN_H)));
				}
				catch(Exception e)
				{
					this.setDeviceScreenH(-1);
				}
				
				//Initialize the screen width (-1 if not a number)
				try
				{
					if(pDeviceProperties.has(STR_JSON_ATTRIB_DEVICESCREEN_W))
						this.setDeviceScreenW(Integer.parseInt(pDeviceProperties.getString(STR_JSON_ATTRIB_DEVICESCREEN_W)));
				}
				catch(Exception e)
				{
					this.setDeviceScreenW(-1);
				}
			}
			catch(Exception e)
			{
				// Fields set before the failure keep their new values.
				Log.d(TPDeviceMgr.STR_LOG_TAG, "::initFromJSON():Error setting device properties: " + e.getMessage());
			}
		}
	}
	
	public Boolean saveToDB()
	{
		// Persists the in-memory ID, mode and code without validating them first.
		Boolean bResult = _saveToDB();
		return bResult;
	}
	
	
	/**
	 * Same result as _validateRegistrationCode, with any escaped exception reported as false.
	 */
	public Boolean isValidLicense()
	{
		Boolean bResult = false;
				
		try
		{
			bResult = _validateRegistrationCode();
		}
		catch(Exception e)
		{
			bResult = false;
			Log.d(STR_LOG_TAG, "_isLicensed: Exception: " + e.getMessage());
		}
		
		return bResult;
	}
	
	public int getOperatingModeFromRegCode()
	{
		// -1 signals that an exception escaped the lookup; otherwise the mode number is returned.
		int nResult = -1;
				
		try
		{
			nResult = _getOperatingModeByRegistrationCode();
		}
		catch(Exception e)
		{
			nResult = -1;
			Log.d(STR_LOG_TAG, "getOperatingMode: Exception: " + e.getMessage());
		}
		
		return nResult;
	}
	
	public JSONObject getRegistrationStatus()
	{
		// Result has the form {"registered": bool, "mode": int}, or is null if building it throws.
		JSONObject jsonResult = new JSONObject();
				
		try
		{
			// The mode is read first because, with no 9-character code, it reloads the code from
			// the DB, and the validation below then sees the stored code.
			int nOpMode = _getOperatingModeByRegistrationCode();
			boolean bRegistered = _validateRegistrationCode();
			
			Log.d(STR_LOG_TAG, "KLM: OEM_NO_REG_REQUIRED" + TP_OEM.getOemNoRegRequired(this.m_pContext));
			
			Log.d(STR_LOG_TAG, "KLM: getRegistrationStatus: Mode: " + nOpMode);
			Log.d(STR_LOG_TAG, "KLM: getRegistrationStatus: Registered: " + bRegistered);
			
			jsonResult.put("registered", bRegistered);
			jsonResult.put("mode", nOpMode);
		}
		catch(Exception e)
		{
			jsonResult = null;
			Log.d(STR_LOG_TAG, "getRegistrationStatus: Exception: " + e.getMessage());
		}
		
		return jsonResult;
	}
	
	/**
	 * Clears the stored code; the in-memory registration code is left as it is.
	 */
	public Boolean unregister()
	{
		Boolean bResult = false;
				
		try
		{
			bResult = _unregister();
		}
		catch(Exception e)
		{
			bResult = false;
			Log.d(STR_LOG_TAG, "unregister: Exception: " + e.getMessage());
		}
		
		return bResult;
	}
	
	public Boolean applyLicense()
	{
		Boolean bResult = false;
				
		try
		{
			// Only a code that validates is persisted. The return value reflects validation only,
			// not whether the save succeeded.
			bResult = _validateRegistrationCode();
			if(bResult) _saveToDB();
		}
		catch(Exception e)
		{
			bResult = false;
			Log.d(STR_LOG_TAG, "applyLicense: Exception: " + e.getMessage());
		}
		
		return bResult;
	}
	
	//////////////////////////////////////////////////
	//EndBlock: Public functions
	//////////////////////////////////////////////////
	
	//////////////////////////////////////////////////
	//Block: Private functions
	//////////////////////////////////////////////////
	
	//Private function to get the version name and version code of the application.
	private String _getTPVersion()
	{
		String sResult = null;
		try
		{
			PackageManager packageManager = m_pContext.getActivity().getPackageManager();
		    PackageInfo packageInfo = packageManager.getPackageInfo(m_pContext.getActivity().getPackageName(), 0);
		    String sVersion = packageInfo.versionName;
		    String sVersionCode = String.valueOf(packageInfo.versionCode);
		    
		    // For example, versionName "2.1" with versionCode 45 gives "2.1.45".
		    sResult = sVersion + "." + sVersionCode;
		}
		catch(PackageManager.NameNotFoundException nnfe)
		{
			Log.d(STR_LOG_TAG, "getTPVersion() Exception:: " + nnfe.getMessage());
			sResult = "n/a";
		}
		
		return sResult;
	}
	
	//Private function to validate a registration code.
	private Boolean _validateRegistrationCode()
	{
		Boolean bResult = false;
		try
		{
			boolean bOEM = TP_OEM.getOemNoRegRequired(m_pContext);
			
			//OEM builds that need no registration are always valid.
			if(bOEM)
			{
				bResult = true;
			}
			else
			{
				// Needs a non-empty device ID and a code of exactly 9 characters; otherwise the
				// result stays false and TPRegistration is not called. An 8-character code, for
				// example, returns false.
				if( (this.getDeviceID() != null && this.getDeviceID().length() > 0) &&
					(this.getRegistrationCode() != null && this.getRegistrationCode().length() == 9) 
				  )
				{
					TPRegistration pReg = new TPRegistration();
					// bOEM is always false here, because the true case was handled above; '0' and
					// "1" are passed to the check unchanged.
					bResult = pReg.PTS_ValidateRegistration(bOEM, TP_OEM.getCreatorID(this.m_pContext), this.getDeviceID(), this.getRegistrationCode(), '0', "1");
				}
			}
		}
		catch(Exception e)
		{
			bResult = false;
			Log.d(STR_LOG_TAG, "_validateRegCode: Exception:: " + e.getMessage());
		}
		
		return bResult;
	}
	
	//Private function to get the operating mode from the saved registration code.
	private int _getOperatingModeByRegistrationCode()
	{
		// Standard is the fallback for both invalid input and failure.
		int nResult = 0;//0 = Standard
		try
		{
			// Same precondition as validation: a 9-character code and a non-empty device ID.
			if( (this.getDeviceID() != null && this.getDeviceID().length() > 0) &&
				(this.getRegistrationCode() != null && this.getRegistrationCode().length() == 9) 
			  )
			{
				TPRegistration pReg = new TPRegistration();
				nResult = pReg.PTS_GetOperatingModeFromRegistration(TP_OEM.getOemNoRegRequired(this.m_pContext), TP_OEM.getCreatorID(this.m_pContext), this.getDeviceID(), this.getRegistrationCode());
			}
			else
			{
				// Without a usable code, the stored mode is reloaded and returned. This also
				// overwrites m_sRegCode and m_eOpMode, and if no row exists it yields 1
				// (Professional).
				_retrieveSettingsFromDB();
				eTP_OperatingMode eMode = this.getOperatingMode();
				nResult = eTP_OperatingMode.toInt(eMode);
			}
		}
		catch(Exception e)
		{
			nResult = 0;//0 = Standard
			Log.d(STR_LOG_TAG, "_validateRegCode: Exception:: " + e.getMessage());
		}
		
		return nResult;
	}
	
	private Boolean _saveToDB()
	{
		Boolean bResult = false;
		
		try
		{
			// The table must exist before any count, update or insert; if creating it fails, the
			// method returns false at once.
			PTS_TPDB pTPDB = new PTS_TPDB(m_pContext);
			if(!pTPDB.createRegistrationTable()) return false;
			
			//Define data fields for post.
			Vector<PTS_DBField> vFieldsData = new Vector<PTS_DBField>();
			
			//Add device ID to the post
			final PTS_DBField pField_DeviceID = new PTS_DBField();
			pField_DeviceID.setName(PTS_TPDB.STR_FIELDNAME_DEVICEID);
			pField_DeviceID.setValue(this.getDeviceID());
			vFieldsData.add(pField_DeviceID);
			
			//Add operating mode to the post
			final PTS_DBField pField_OpMode = new PTS_DBField();
			pField_OpMode.setName(PTS_TPDB.STR_FIELDNAME_OPMODE);
			// The ordinal is stored, the same number toInt gives, so fromInt restores it on load.
			pField_OpMode.setValue(Integer.toString(this.getOperatingMode().ordinal()));
			vFieldsData.add(pField_OpMode);

			//Add the registration code to the post
			final PTS_DBField pField_RegCode = new PTS_DBField();
			pField_RegCode.setName(PTS_TPDB.STR_FIELDNAME_REGCODE);
			pField_RegCode.setValue(this.getRegistrationCode());
			vFieldsData.add(pField_RegCode);
			
			//Create the where clause definition to search for existing record.
			Vector<PTS_DBFilterField> vWhereData = new Vector<PTS_DBFilterField>();
			PTS_DBFilterField pWhere_DeviceID = new PTS_DBFilterField();
			pWhere_DeviceID.setName(PTS_TPDB.STR_FIELDNAME_DEVICEID);
			pWhere_DeviceID.setValue(this.getDeviceID());
			vWhereData.add(pWhere_DeviceID);
			
			int nExistingRecs = 0;
			// The count of rows with this device ID decides between update and insert, so this
			// class keeps at most one row per device.
			nExistingRecs = pTPDB.getRecordCount(PTS_TPDB.STR_TABLENAME_REGISTRATION, vWhereData, PTS_DBFilterField.eFilterType.eftAnd);
			
			//The data to store already exists. Update it.
			if(nExistingRecs > 0) bResult = pTPDB.updateData(PTS_TPDB.STR_TABLENAME_REGISTRATION, vFieldsData, vWhereData, PTS_DBFilterField.eFilterType.eftAnd, false);
			else bResult = (pTPDB.postData(PTS_TPDB.STR_TABLENAME_REGISTRATION, vFieldsData) != -1); //Post the data to the database
			
			if(!bResult)
			{
				Log.d(STR_LOG_TAG, "Error saving registration code to DB.");
			}
		}
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "_saveToDB: Exception: " + e.getMessage());
			bResult = false;
		}
		
		return bResult;
	}
	
	private Boolean _unregister()
	{
		Boolean bResult = false;
		
		try
		{
			// Same flow as _saveToDB, except the stored registration code is written as "" while
			// the ID and current mode are kept.
			PTS_TPDB pTPDB = new PTS_TPDB(m_pContext);
			if(!pTPDB.createRegistrationTable()) return false;
			
			//Define data fields for post.
			Vector<PTS_DBField> vFieldsData = new Vector<PTS_DBField>();
			
			//Add device ID to the post
			final PTS_DBField pField_DeviceID = new PTS_DBField();
			pField_DeviceID.setName(PTS_TPDB.STR_FIELDNAME_DEVICEID);
			pField_DeviceID.setValue(this.getDeviceID());
			vFieldsData.add(pField_DeviceID);
			
			//Add operating mode to the post
			final PTS_DBField pField_OpMode = new PTS_DBField();
			pField_OpMode.setName(PTS_TPDB.STR_FIELDNAME_OPMODE);
			pField_OpMode.setValue(Integer.toString(this.getOperatingMode().ordinal()));
			vFieldsData.add(pField_OpMode);

			//Clear the registration code in the post
			final PTS_DBField pField_RegCode = new PTS_DBField();
			pField_RegCode.setName(PTS_TPDB.STR_FIELDNAME_REGCODE);
			pField_RegCode.setValue("");
			vFieldsData.add(pField_RegCode);
			
			//Create the where clause definition to search for existing record.
			Vector<PTS_DBFilterField> vWhereData = new Vector<PTS_DBFilterField>();
			PTS_DBFilterField pWhere_DeviceID = new PTS_DBFilterField();
			pWhere_DeviceID.setName(PTS_TPDB.STR_FIELDNAME_DEVICEID);
			pWhere_DeviceID.setValue(this.getDeviceID());
			vWhereData.add(pWhere_DeviceID);
			
			Log.d(STR_LOG_TAG, "About to unregister: ");

			
			int nExistingRecs = 0;
			// If no row exists yet, a row with an empty code is inserted instead, so the device
			// still gets a record.
			nExistingRecs = pTPDB.getRecordCount(PTS_TPDB.STR_TABLENAME_REGISTRATION, vWhereData, PTS_DBFilterField.eFilterType.eftAnd);
			
			//The data to store already exists. Update it.
			if(nExistingRecs > 0) {
				
				Log.d(STR_LOG_TAG, "Attempting an update");
				bResult = pTPDB.updateData(PTS_TPDB.STR_TABLENAME_REGISTRATION, vFieldsData, vWhereData, PTS_DBFilterField.eFilterType.eftAnd, false);
			} else {
				bResult = (pTPDB.postData(PTS_TPDB.STR_TABLENAME_REGISTRATION, vFieldsData) != -1); //Post the data to the database
			}
			
			if(!bResult)
			{
				Log.d(STR_LOG_TAG, "Error saving registration code to DB.");
			}
		}
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "_unregister: Exception: " + e.getMessage());
			bResult = false;
		}
		
		return bResult;
	}
	
	
	public Boolean refreshSettingsFromDB()
	{
		// Public entry that reloads the code and mode for the current device ID.
		return _retrieveSettingsFromDB();
	}
	
	private Boolean _retrieveSettingsFromDB()
	{
		Boolean bResult = false;
		// Stays -1 if selectData is never reached; the finally block passes whatever value it
		// holds to releaseResultSet.
		int nResultSetPos = -1;
		PTS_TPDB pTPDB = null;
		try
		{
			pTPDB = new PTS_TPDB(m_pContext);
			// Returning here still runs the finally block.
			if(!pTPDB.createRegistrationTable()) return false;
			
			String[] aSelectFields = new String[] { 
	    			PTS_TPDB.STR_FIELDNAME_DEVICEID,
	    			PTS_TPDB.STR_FIELDNAME_OPMODE,
	    			PTS_TPDB.STR_FIELDNAME_REGCODE
	    	};
			Vector<PTS_DBFilterField> vWhereFields = new Vector<PTS_DBFilterField>();
			PTS_DBFilterField pFldDeviceID = new PTS_DBFilterField();
			pFldDeviceID.setName(PTS_TPDB.STR_FIELDNAME_DEVICEID);
			// If the device ID is still null, the filter value is null.
			pFldDeviceID.setValue(this.getDeviceID());
			pFldDeviceID.setFilterOperator(PTS_DBFilterField.eFilterOperator.efoEqual);
			vWhereFields.add(pFldDeviceID);
			
			//Apply select clause to database.
			nResultSetPos = pTPDB.selectData(PTS_TPDB.STR_TABLENAME_REGISTRATION, aSelectFields, vWhereFields, PTS_DBFilterField.eFilterType.eftAnd);
			
			//Retrieve and store results if retrieved ok.
	    	final Cursor pDBResultSet = pTPDB.getResultSet(nResultSetPos);
	    	// Only the first matching row is used.
	    	if(pDBResultSet.moveToFirst() )
	    	{
	    		this.setRegistrationCode(pDBResultSet.getString(pDBResultSet.getColumnIndex(PTS_TPDB.STR_FIELDNAME_REGCODE)));
	    		// The stored integer goes through fromInt, so unknown values become Standard.
	    		this.setOperatingMode(pDBResultSet.getInt(pDBResultSet.getColumnIndex(PTS_TPDB.STR_FIELDNAME_OPMODE)));
	    		
	    		bResult = true;
	    	}
	    	else
	    	{
	    		// No row for this device: the code is cleared and the mode set to Professional,
	    		// and this still counts as success.
	    		this.setRegistrationCode("");
	    		this.setOperatingMode(eTP_OperatingMode.eomProfessional);
	    		bResult = true;
	    	}
		}
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "_retrieveSettingsFromDB: Exception: " + e.getMessage());
			bResult = false;
		}
		finally
		{
			// Releases the result set on every path, including early return and exceptions.
			if(pTPDB != null) pTPDB.releaseResultSet(nResultSetPos);
		}
		
		return bResult;
	}
	
	//////////////////////////////////////////////////
	//EndBlock: Private functions
	//////////////////////////////////////////////////
	
}
