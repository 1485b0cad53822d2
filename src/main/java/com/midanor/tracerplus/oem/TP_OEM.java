/*
 * Copies bundled asset folders onto external storage when the plugin starts, and answers
 * JavaScript action calls with branding and feature values read from string resources. initialize
 * runs _streamFilesToDisk once per asset folder. It compares the folder's deploy key asset with
 * the key file already on disk, and only when they differ does it empty the destination and copy
 * every asset again. Destination paths are built from resource strings, optionally with the app's
 * major version appended. execute matches the action name and calls one _plugin_ method, which
 * sends a single PluginResult; the site OEM product key is the MD5 hex of device id plus creator
 * id.
 */
package com.midanor.tracerplus.oem;

import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.example.tpoem_plugin.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Scanner;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class TP_OEM extends CordovaPlugin
{
	/**
	 * Asset folder copied into the system-info directory.
	 */
	private static String ASSETS_PROJ_RESOURCES_DIR = "proj";
	/**
	 * Asset folder copied into the for-import directory.
	 */
	private static String ASSETS_PROJ_DATA_DIR = "proj_data";
	/**
	 * Must exist in each non-empty asset folder: it is opened before anything is copied, so if it
	 * is missing the outer catch runs and that folder is never copied.
	 */
	private static String OEM_DEPLOY_KEY_FILENAME = "dep_dtkey";

	public static String STR_LOG_TAG = "TP_OEM";

	@Override
	public void initialize (CordovaInterface cordova, CordovaWebView webView)
	{
		// Must come first because the path helpers use the inherited cordova field, which the
		// superclass sets here, not the parameter.
		super.initialize(cordova, webView);
		// Each call catches its own errors, so a failure copying the first folder does not stop
		// the second.
		_streamFilesToDisk (cordova, ASSETS_PROJ_RESOURCES_DIR, _getSysInfoDir(cordova));
		_streamFilesToDisk (cordova, ASSETS_PROJ_DATA_DIR, _getForImportDir(cordova));
	}

	/**
	 * Returns the absolute path under external storage, creating the directory if needed.
	 */
	private String _getSysInfoDir (CordovaInterface cordova)
	{
		return _checkDirExists (_getDirSysInfoSys(cordova));
	}

	private String _getForImportDir (CordovaInterface cordova)
	{
		return _checkDirExists (_getDirSysDataForImport(cordova));
	}

	/**
	 * Gives the path relative to external storage, ending in a separator; the parameter is not
	 * read.
	 */
	private String _getDirSysInfoSys (CordovaInterface cordova)
	{
		return _getDirFromResource (R.string.subdir_systeminfo_system);
	}

	private String _getDirSysDataForImport (CordovaInterface cordova)
	{
		return _getDirFromResource (R.string.subdir_data_forimport);
	}

	private String _getDirFromResource (int nResId)
	{
		// For example, with a base of "/TP", version "3" and subdirectory "/Sys", the result is
		// "/TP3/Sys/"; no separator is added between the base and the subdirectory.
		String sDir = _getSysSubDirVersionCorrect();
		return sDir +cordova.getActivity().getString(nResId) +File.separator;
	}

	private String _getSysSubDirVersionCorrect ()
	{
		String sDir = cordova.getActivity().getString (R.string.subdir_tracerplus_noversion);
		String sVer = "";

		// The version suffix is added only when display_version_info parses as true.
		if (getDisplayVersionInfo(cordova))
		{
			try
			{
				sVer = cordova.getActivity().getPackageManager().getPackageInfo ( cordova.getActivity().getPackageName(), 0 ).versionName;
				// Keeps the text before the first dot, so "3.2.1" becomes "3"; with no dot (index
				// -1) or a leading dot (index 0) the whole versionName is kept.
				int nIndex = sVer.indexOf(".");
				if (nIndex >= 1)
					sVer = sVer.substring (0, nIndex);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Log.d (STR_LOG_TAG, e.getMessage());
				sVer = "";
			}
		}

		return sDir +sVer;
	}

	private String _checkDirExists (String sDir)
	{
		// Plain string concatenation with the storage root, so sDir must start with a separator to
		// form a child path.
		String sFile = Environment.getExternalStorageDirectory() +sDir;
		File pFile = new File (sFile);
		// The result of mkdirs is ignored; the path is returned either way.
		if (!pFile.exists())
			pFile.mkdirs();
		return sFile;
	}

	private void _streamFilesToDisk (CordovaInterface cordova, String sSrc, String sDest)
	{
		try
		{
			AssetManager pMgr = cordova.getActivity().getAssets();
			String[] pFiles = pMgr.list (sSrc);
			// An empty or absent asset folder leaves the files already on disk untouched.
			if (pFiles.length == 0)
				return;

			// Look for big change in deployment key file..
			String sFromFile = sSrc +File.separator +OEM_DEPLOY_KEY_FILENAME;
			String sToFile = sDest +OEM_DEPLOY_KEY_FILENAME;
			// The asset stream is closed inside _checkExistingDeployKey on every path.
			boolean bKeyMatch = _checkExistingDeployKey(pMgr.open(sFromFile), new File(sToFile));

			// If no key match, then replace existing files in project subdir..
			if (!bKeyMatch)
			{
				// Clearing first keeps files that were removed from the assets from lingering on
				// disk.
				_deleteExistingProjectFiles (sDest);

				// The key file is itself one of the listed assets, so a full copy also writes the
				// new key and the next start finds a match.
				for (String sName : pFiles)
				{
					sFromFile = sSrc +File.separator +sName;
					sToFile = sDest +sName;
					// _copyFile closes the asset stream and wraps any failure in an IOException,
					// which the catch below handles.
					_copyFile (pMgr.open(sFromFile), new File(sToFile));
				}
			}
		}
		catch (Exception e)
		{
			Log.d (STR_LOG_TAG, e.getMessage());
			// A copy that failed leaves no key behind, so the next start copies again
			new File(sDest +OEM_DEPLOY_KEY_FILENAME).delete();
		}
	}

	/**
	 * Returns true only when the disk file exists and its first line equals the whole asset
	 * content exactly. readLine drops the line ending but the asset is read raw, so a trailing
	 * line break in the asset counts as a difference.
	 */
	private boolean _checkExistingDeployKey (InputStream in, File pFile) throws IOException
	{
		boolean bResult = false;
        BufferedReader reader = null;
        Scanner scanner = null;
        try
        {
            if (pFile.exists())
            {
                reader = new BufferedReader (new FileReader(pFile));
                String sKeyOnDisk = reader.readLine();
                // The "\\A" delimiter makes next() return the whole stream as one token.
                scanner = new Scanner (in).useDelimiter("\\A");
                String sAssetKey = scanner.next();
                // An empty disk file gives a null line and an empty asset makes next() throw; both
                // are caught here and give false, which forces a recopy.
                bResult = sKeyOnDisk.equals(sAssetKey);
            }
        }
        catch (Exception e)
        {
            Log.d (STR_LOG_TAG, e.getMessage());
        }
		finally
		{
			// Closing the scanner also closes in; the else branch closes in when no scanner was
			// made because the disk file was missing. Close failures propagate to the caller's
			// catch.
			if (reader != null) reader.close();
			if (scanner != null) scanner.close();
			else if (in != null) in.close();
		}
		return bResult;
	}

	/**
	 * Deletes only the direct children of the directory, ignoring each delete result, so non-empty
	 * subfolders stay.
	 */
	private void _deleteExistingProjectFiles (String sDir)
	{
		File pDir = new File(sDir);
		if (pDir.exists())
			for (File projFile : pDir.listFiles())
				projFile.delete();
	}

	private void _copyFile (InputStream in, File pDest) throws IOException
	{
		OutputStream output = null;
		try
		{
			if (!pDest.exists())
				pDest.createNewFile();

			output = new FileOutputStream(pDest);
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			byte[] buf = new byte[1024];
			int len = in.read (buf);
			while (len > 0)
			{
				output.write (buf, 0, len);
				len = in.read(buf);
			}
		}
		catch (Exception e)
		{
			// Rethrown as IOException so the caller's catch runs and removes the key file.
			Log.d (STR_LOG_TAG, e.getMessage());
			throw new IOException(e);
		}
		finally
		{
			// Both streams are closed whether the copy succeeded or failed.
			if (in != null) in.close();
			if (output != null) output.close();
		}
	}

    public static boolean getDisplayVersionInfo(CordovaInterface cordova)
    {
        // Boolean.parseBoolean yields true only for "true" in any letter case; any other text,
        // including empty, gives false.
        return Boolean.parseBoolean(cordova.getActivity().getString(R.string.display_version_info));
    }

    /**
     * These static getters take the CordovaInterface as a parameter and return raw resource
     * strings, so callers need no plugin instance.
     */
    public static String getCreatorID (CordovaInterface cordova)
    {
        return cordova.getActivity().getString(R.string.creator_id);
    }

    public static String getAppDBName (CordovaInterface cordova)
    {
        return cordova.getActivity().getString(R.string.db_name);
    }

    public static String getExportRootElementName (CordovaInterface cordova)
    {
        return cordova.getActivity().getString(R.string.export_root_element_name);
    }

    /**
     * Base directory without the version suffix that _getSysSubDirVersionCorrect may add.
     */
    public static String getAppSubDirectoryNoVersion (CordovaInterface cordova)
    {
        return cordova.getActivity().getString(R.string.subdir_tracerplus_noversion);
    }

    /**
     * Only the subdirectory name, without the base directory or trailing separator that
     * _getDirFromResource adds.
     */
    public static String getAppSubDirectorySystemInfoSystem (CordovaInterface cordova)
    {
        return cordova.getActivity().getString(R.string.subdir_systeminfo_system);
    }

    public static String getAppSubDirectoryDataForImport (CordovaInterface cordova)
    {
        return cordova.getActivity().getString(R.string.subdir_data_forimport);
    }

    public static boolean getOemNoRegRequired (CordovaInterface cordova)
    {
        return Boolean.parseBoolean(cordova.getActivity().getString(R.string.oem_no_reg_required));
    }

	// Plugin action names
	public static String ACTION_OEM_GET_APPNAME = "getappname";
	public static String ACTION_OEM_GET_COMPANYNAME = "getcompanyname";
	public static String ACTION_OEM_GET_WEBSITEURL = "getwebsiteurl";
	public static String ACTION_OEM_GET_SUPPORT_EMAIL = "getsupportemail";
	public static String ACTION_OEM_GET_TPC_SYNCPORT = "gettpcsyncport";
	public static String ACTION_OEM_GET_PROJECT_REVISION = "getprojectrevision";
	public static String ACTION_OEM_GET_DIR_SYSINFOSYS = "getdirsysinfosys";
	public static String ACTION_OEM_GET_CREATORID = "getcreatorid";
	public static String ACTION_OEM_GET_ISSITEOEM = "getissiteoem";
	public static String ACTION_OEM_GET_SITEOEMPRODKEY = "getsiteoemproductkey";
	
	/**
	 * execute compares action names exactly, including case.
	 */
	public static String ACTION_OEM_GET_DISPLAY_REVISION = "getdisplayrevision";
	public static String ACTION_OEM_GET_DISPLAY_OPERATINGMODE = "getdisplayoperatingmode";
	public static String ACTION_OEM_GET_DISPLAY_TRYITBUTTONS = "getdisplaytryitbuttons";
	public static String ACTION_OEM_GET_DISPLAY_COPYRIGHTS = "getdisplaycopyrights";
	public static String ACTION_OEM_GET_DISPLAY_HELP = "getdisplayhelp";
	public static String ACTION_OEM_GET_DISPLAY_POWERED_BY = "getdisplaypoweredby";
	public static String ACTION_OEM_GET_DISABLE_MAIL = "getdisablemail";
	public static String ACTION_OEM_GET_DISABLE_PRINT = "getdisableprint";

	@Override
	public boolean execute (String sAction, JSONArray pArgs, final CallbackContext pContext)
	{
        // Stays true for an unrecognised action, which then gets no callback result; it turns
        // false only when a handler throws.
        boolean bResult = true;
		try
		{
			if (sAction.equals(ACTION_OEM_GET_APPNAME))
				_plugin_getAppName (pContext);
			else if (sAction.equals(ACTION_OEM_GET_COMPANYNAME))
				_plugin_getCompanyName (pContext);
			else if (sAction.equals(ACTION_OEM_GET_WEBSITEURL))
				_plugin_getWebsiteURL (pContext);
			else if (sAction.equals(ACTION_OEM_GET_SUPPORT_EMAIL))
				_plugin_getSupportEmail (pContext);
			else if (sAction.equals(ACTION_OEM_GET_TPC_SYNCPORT))
				_plugin_getTPCSyncPort (pContext);
			else if (sAction.equals(ACTION_OEM_GET_PROJECT_REVISION))
				_plugin_getProjectRevision (pContext);
			else if (sAction.equals(ACTION_OEM_GET_DIR_SYSINFOSYS))
				_plugin_getDirSysInfoSys (pContext);
			else if (sAction.equals(ACTION_OEM_GET_DISPLAY_REVISION))
				_plugin_getDisplayRevision (pContext);
			else if (sAction.equals(ACTION_OEM_GET_DISPLAY_OPERATINGMODE))
				_plugin_getDisplayOperatingMode (pContext);
			else if (sAction.equals(ACTION_OEM_GET_DISPLAY_TRYITBUTTONS))
				_plugin_getDisplayTryItButtons (pContext);
			else if (sAction.equals(ACTION_OEM_GET_DISPLAY_COPYRIGHTS))
				_plugin_getDisplayCopyrights (pContext);
			else if (sAction.equals(ACTION_OEM_GET_DISPLAY_HELP))
				_plugin_getDisplayHelp (pContext);
			else if (sAction.equals(ACTION_OEM_GET_DISABLE_MAIL))
				_plugin_getDisableMail (pContext);
			else if (sAction.equals(ACTION_OEM_GET_DISABLE_PRINT))
				_plugin_getDisablePrint (pContext);
            else if ( sAction.equals(ACTION_OEM_GET_CREATORID) )
                _plugin_getCreatorID (pContext);
            else if ( sAction.equals(ACTION_OEM_GET_DISPLAY_POWERED_BY) )
                _plugin_getDisplayPoweredBy (pContext);
            else if ( sAction.equals(ACTION_OEM_GET_ISSITEOEM) )
                _plugin_getIsSiteOem(pContext);
            else if ( sAction.equals(ACTION_OEM_GET_SITEOEMPRODKEY) )
            {
                // The first argument must itself be an array whose first element is an object with
                // a "deviceid" key; anything else throws and execute returns false.
                JSONArray deviceInfo = (JSONArray) pArgs.get(0);
                _plugin_getSiteOemProductKey(deviceInfo, pContext);
            }
		}
		catch (Exception e)
		{
            bResult = false;
			LOG.d (STR_LOG_TAG, e.getMessage());
		}
        return bResult;
	}

	private void _plugin_getAppName (CallbackContext pContext)
	{
		String sName = cordova.getActivity().getString (R.string.oem_app_name);
		pContext.sendPluginResult (new PluginResult (PluginResult.Status.OK, sName));
	}

	private void _plugin_getCompanyName (CallbackContext pContext)
	{
		String sName = cordova.getActivity().getString (R.string.company_name);
		pContext.sendPluginResult (new PluginResult (PluginResult.Status.OK, sName));
	}

	private void _plugin_getWebsiteURL (CallbackContext pContext)
	{
		String sURL = cordova.getActivity().getString (R.string.website_url);
		pContext.sendPluginResult (new PluginResult (PluginResult.Status.OK, sURL));
	}

	private void _plugin_getSupportEmail (CallbackContext pContext)
	{
		String sEmail = cordova.getActivity().getString (R.string.support_email);
		pContext.sendPluginResult (new PluginResult (PluginResult.Status.OK, sEmail));
	}

	private void _plugin_getTPCSyncPort (CallbackContext pContext)
	{
		// Kept when the resource is not a valid integer, for example empty text.
		int nPort = 4403;	// Revert to default just in case..
		try
		{
			nPort = Integer.parseInt (cordova.getActivity().getString(R.string.tpc_sync_port));
		}
		catch (NumberFormatException e) { }
		pContext.sendPluginResult (new PluginResult (PluginResult.Status.OK, nPort));
	}

	private void _plugin_getProjectRevision (CallbackContext pContext)
	{
		String sRev = cordova.getActivity().getString (R.string.project_revision);
		pContext.sendPluginResult (new PluginResult (PluginResult.Status.OK, sRev));
	}

	private void _plugin_getDirSysInfoSys (CallbackContext pContext)
	{
		// Sends the relative path, without the external storage root, and does not create the
		// directory.
		String sDir = _getDirSysInfoSys (cordova);
		pContext.sendPluginResult (new PluginResult (PluginResult.Status.OK, sDir));
	}

	private void _plugin_getDisplayRevision (CallbackContext pContext)
	{
		String sDisplay = cordova.getActivity().getString (R.string.display_revision);
		// The same parseBoolean rule applies to each display and disable flag below: anything
		// other than "true" in any case is false.
		boolean bDisplay = Boolean.parseBoolean(sDisplay);
		pContext.sendPluginResult (new PluginResult (PluginResult.Status.OK, bDisplay));
	}

	private void _plugin_getDisplayOperatingMode (CallbackContext pContext)
	{
		String sDisplay = cordova.getActivity().getString (R.string.display_operating_mode);
		boolean bDisplay = Boolean.parseBoolean(sDisplay);
		pContext.sendPluginResult (new PluginResult (PluginResult.Status.OK, bDisplay));
	}

	private void _plugin_getDisplayTryItButtons (CallbackContext pContext)
	{
		String sDisplay = cordova.getActivity().getString (R.string.display_tryit_buttons);
		boolean bDisplay = Boolean.parseBoolean(sDisplay);
		pContext.sendPluginResult (new PluginResult (PluginResult.Status.OK, bDisplay));
	}

	private void _plugin_getDisplayCopyrights (CallbackContext pContext)
	{
		String sDisplay = cordova.getActivity().getString (R.string.display_copyrights);
		boolean bDisplay = Boolean.parseBoolean(sDisplay);
		pContext.sendPluginResult (new PluginResult (PluginResult.Status.OK, bDisplay));
	}

	private void _plugin_getDisplayHelp (CallbackContext pContext)
	{
		String sDisplay = cordova.getActivity().getString (R.string.display_help);
		boolean bDisplay = Boolean.parseBoolean(sDisplay);
		pContext.sendPluginResult (new PluginResult (PluginResult.Status.OK, bDisplay));
	}

	private void _plugin_getDisableMail (CallbackContext pContext)
	{
		String sDisable = cordova.getActivity().getString (R.string.disable_mail);
		boolean bDisable = Boolean.parseBoolean(sDisable);
		pContext.sendPluginResult (new PluginResult (PluginResult.Status.OK, bDisable));
	}

	private void _plugin_getDisablePrint (CallbackContext pContext)
	{
		String sDisable = cordova.getActivity().getString (R.string.disable_print);
		boolean bDisable = Boolean.parseBoolean(sDisable);
		pContext.sendPluginResult (new PluginResult (PluginResult.Status.OK, bDisable));
	}

    private void _plugin_getCreatorID (CallbackContext pContext)
    {
        String sID = getCreatorID(cordova);
        pContext.sendPluginResult (new PluginResult (PluginResult.Status.OK, sID));
    }

	private void _plugin_getDisplayPoweredBy (CallbackContext pContext)
	{
		String sDisplay = cordova.getActivity().getString (R.string.display_powered_by);
		boolean bDisplay = Boolean.parseBoolean(sDisplay);
		pContext.sendPluginResult (new PluginResult (PluginResult.Status.OK, bDisplay));
	}

	private void _plugin_getIsSiteOem (CallbackContext pContext)
	{
		String sIsOemSite = cordova.getActivity().getString (R.string.is_site_oem);
		boolean bIsSiteOem = Boolean.parseBoolean(sIsOemSite);
		pContext.sendPluginResult (new PluginResult (PluginResult.Status.OK, bIsSiteOem));
	}
    
    // converts bytes to hex
    private String toHexString(byte[] v)
    {
        StringBuffer sb = new StringBuffer();
        
        for(int c = 0; c < v.length; c++)
        {
            // Masking with 0xF0 before the unsigned shift avoids sign extension: byte -1 (0xFF)
            // gives nibbles 15 and 15, so "ff"; 0x0A gives "0a".
            byte n1 = (byte)((v[ c ] & 0xF0) >>> 4);
            byte n2 = (byte)(v[ c ] & 0x0F);
            
            sb.append((n1 >= 10) ? ((char)('a' + (n1 - 10))) : ((char)('0' + n1)));
            sb.append((n2 >= 10) ? ((char)('a' + (n2 - 10))) : ((char)('0' + n2)));
        }
        return sb.toString();
    }

    /**
     * The product key is the MD5 of the device id followed by the creator id, as lowercase hex.
     */
    private void _plugin_getSiteOemProductKey (JSONArray deviceInfo, CallbackContext pContext)
    {
        String md5 = "";
        try
        {
            String sDevId = deviceInfo.getJSONObject(0).getString("deviceid");
            String sCreatorId = cordova.getActivity().getString(R.string.creator_id);
            String sProdKey = sDevId + sCreatorId;
            
            try {
                MessageDigest mdEnc = MessageDigest.getInstance("MD5");
                try {
                    // The character count is used as the byte count, which matches for US-ASCII
                    // because each character encodes to exactly one byte.
                    mdEnc.update(sProdKey.getBytes("US-ASCII"), 0, sProdKey.length());
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                md5 = toHexString(mdEnc.digest());
                
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            
            sProdKey.hashCode();
            pContext.sendPluginResult (new PluginResult (PluginResult.Status.OK, md5));
            return;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Reached only on JSONException, when index 0 or the "deviceid" key is missing.
        pContext.sendPluginResult (new PluginResult (PluginResult.Status.ERROR));
    }

}
