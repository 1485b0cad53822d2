/*
 * Bridges JavaScript commands from Cordova to Android helpers: app version name and code, toasts,
 * the external storage path, creation of the app's system and data directories, hiding the soft
 * keyboard, and playing a notification sound from a rotating pool. execute matches the command
 * string and calls one helper, which queues its work on Cordova's thread pool or the activity's UI
 * thread and answers later through the CallbackContext. Directory creation is chained: the system
 * directory task starts the data directory task from its finally block, and that second task sends
 * the success. The sound pool array and its index are instance state touched only inside the
 * UI-thread runnable.
 */
package com.renvovia.tracerplus.plugin.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.midanor.lib.general.PTS_GenLib;
import com.midanor.tracerplus.oem.TP_OEM;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class TPHelpers_Plugin extends CordovaPlugin 
{
	static String STR_LOG_TAG = "TPHelpers_Plugin";
	
	static String ACTION_GET_VERSION_NAME = "GetVersionName";
	static String ACTION_LONG_TOAST = "longtoast";
	static String ACTION_SHORT_TOAST = "shorttoast";
	static String ACTION_GETSTORAGEDIRECTORY = "GetStorageDirectory";
	static String ACTION_CREATESYSTEMDIRECTORY = "CreateSystemDirectory";
	static String ACTION_GET_BUILD_NUMBER = "GetBuildNum";
	static String ACTION_HIDE_KEYBOARD = "HideKeyboard";
	static String ACTION_PLAYSOUND = "PlayBufferedSound";
	
	/**
	 * Size of the sound pool; the index wraps to 0 on reaching this value, so at most ten Ringtone
	 * objects are ever cached.
	 */
	static int INT_MAX_SOUNDS = 10;
	
	/**
	 * Allocated on the first play request; each slot is filled with a Ringtone the first time the
	 * index reaches it.
	 */
	Ringtone[] m_pBufferedNotificationSounds = null;
	/**
	 * Slot for the next play, incremented after each successful play. After ten plays it reads 10,
	 * so the next call resets it to 0 and reuses slot 0.
	 */
	int m_nCurrentSoundIndex = 0;
	
	/**
	 * Returns true for every command, including unknown ones, which get no callback at all.
	 */
	@Override
	public boolean execute(String sCommand, JSONArray jsonData, CallbackContext pContext)
	{
		boolean bExecResult = true;
		
		try
		{
			if(sCommand.equals(ACTION_GET_VERSION_NAME))
			{
				_pluginGetVersionName(pContext);
			}
			else if(sCommand.equals(ACTION_LONG_TOAST))
			{
				_pluginLongToast(jsonData, pContext);
			}
			else if(sCommand.equals(ACTION_SHORT_TOAST))
			{
				_pluginShortToast(jsonData, pContext);
			}
			else if(sCommand.equals(ACTION_GETSTORAGEDIRECTORY))
			{
				_pluginGetStorageDir(pContext);
			}
			else if(sCommand.equals(ACTION_CREATESYSTEMDIRECTORY))
			{
				_pluginCreateTPSystemDirectory(pContext);
			}
			else if(sCommand.equals(ACTION_GET_BUILD_NUMBER))
			{
				_pluginGetBuildNum(pContext);
			}
			else if(sCommand.equals(ACTION_HIDE_KEYBOARD))
			{
				_pluginHideKeyboard(pContext);
			}
			else if(sCommand.equals(ACTION_PLAYSOUND))
			{
				_pluginPlayBufferedSound(pContext);
			}
		}
		catch(Exception e)
		{
			// Only exceptions raised while dispatching or while building values before queuing
			// land here; failures inside the queued runnables are reported by those runnables.
			Log.d(STR_LOG_TAG, "TPHelpers_Plugin.execute: Exception: " + e.getMessage());
			pContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage())); 
		}
		return bExecResult;
	}

	private void _pluginGetBuildNum(final CallbackContext pContext)
	{
		cordova.getThreadPool().execute(new Runnable()
		{
			public void run() 
			{
				try
				{
					PackageManager packageManager = cordova.getActivity().getPackageManager();
					// Flags of 0 ask for basic package information only, which is enough for
					// versionCode and versionName.
					PackageInfo packageInfo = packageManager.getPackageInfo(cordova.getActivity().getPackageName(), 0);
					
					int nBuildNum = packageInfo.versionCode;
					
					pContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, nBuildNum)); 
				}
				catch (PackageManager.NameNotFoundException e)
				{
					Log.d(STR_LOG_TAG, "TPHelpers_Plugin._pluginGetBuildNum: NameNotFoundException Exception: " + e.getMessage());
					pContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage())); 
				}
			}
		});
	}
	
	private void _pluginGetVersionName(final CallbackContext pContext)
	{
		cordova.getThreadPool().execute(new Runnable() 
		{	
			public void run() 
			{
				try
				{
					PackageManager packageManager = cordova.getActivity().getPackageManager();
					PackageInfo packageInfo = packageManager.getPackageInfo(cordova.getActivity().getPackageName(), 0);
					
					String sVersion = packageInfo.versionName;
					
					//Append the version code
					sVersion += ("." + packageInfo.versionCode); 
					
					pContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, sVersion)); 
				}
				catch(PackageManager.NameNotFoundException nnfe)
				{
					Log.d(STR_LOG_TAG, "TPHelpers_Plugin._pluginGetVersionName: NameNotFoundException Exception: " + nnfe.getMessage());
					pContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, nnfe.getMessage())); 
				}
			}
        });
	}
	
	/**
	 * Expects the first argument to be an array whose first element is an object such as
	 * {"toast":{"text":"Hi"}}. OK is sent once the toast is queued, and parse errors inside
	 * longToast are logged there and swallowed, so they still yield OK; only a failed cast of the
	 * first argument yields ERROR.
	 */
	private void _pluginLongToast(final JSONArray jsonData, final CallbackContext pContext)
	{
    	cordova.getThreadPool().execute(new Runnable() 
        {	
    		public void run() 
    		{
    			try
    			{
    				longToast( (JSONArray)jsonData.get(0) );
    				pContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Toast complete")); 
    			}
    			catch(Exception e)
    			{
    				Log.d(STR_LOG_TAG, "TPHelpers_Plugin._pluginLongToast: Exception: " + e.getMessage());
    				pContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage())); 
    			}
    		}
        });
	}
	
	/**
	 * Same argument shape and reporting as the long toast, with the short display duration.
	 */
	private void _pluginShortToast(final JSONArray jsonData, final CallbackContext pContext)
	{
    	cordova.getThreadPool().execute(new Runnable() 
        {	
    		public void run() 
    		{
    			try
    			{
    				shortToast( (JSONArray)jsonData.get(0) );
    				pContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Toast complete")); 
    			}
    			catch(Exception e)
    			{
    				Log.d(STR_LOG_TAG, "TPHelpers_Plugin._pluginShortToast: Exception: " + e.getMessage());
    				pContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage())); 
    			}
    		}
        });
	}
	
	private void _pluginGetStorageDir(final CallbackContext pContext)
	{
		cordova.getThreadPool().execute(new Runnable() 
		{	
			public void run() 
			{
				try
				{
					// Returns the absolute path of the primary external storage root, not an
					// app-specific directory.
					File fDirectory = Environment.getExternalStorageDirectory();
					String sDirectory = fDirectory.getAbsolutePath();
					
					pContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, sDirectory)); 
				}
				catch(Exception e)
				{
					Log.d(STR_LOG_TAG, "TPHelpers_Plugin._pluginGetStorageDir: Exception: " + e.getMessage());
					pContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage())); 
				}
			}
		});
	}
	
	public void _pluginCreateTPSystemDirectory(final CallbackContext pContext) 
	{
		final Activity pActivity = cordova.getActivity();
		// Built as storage root, then the unversioned app subdirectory, the major version and the
		// system info subdirectory. It is computed on the calling thread, so an exception here
		// reaches the catch in execute rather than this runnable.
		final String sFilePath = Environment.getExternalStorageDirectory() + TP_OEM.getAppSubDirectoryNoVersion(cordova) + PTS_GenLib.getAppMajorVersion(cordova) + TP_OEM.getAppSubDirectorySystemInfoSystem(cordova);
		cordova.getThreadPool().execute(new Runnable() 
		{	
			public void run() 
			{
				File pFile = null;
				try 
				{
					pFile = new File(sFilePath);
					if (!pFile.exists()) 
					{
						// mkdirs also creates any missing parent directories, so the unversioned
						// and versioned levels appear in one call.
						if (!pFile.mkdirs()) 
						{
							Log.d(STR_LOG_TAG, "Failure creating system directory");
							pContext.error("Failure creating system directory");
							return;
						}
					}
					// The finally block still runs after these returns, including the return taken
					// when mkdirs fails; the data directory step's result then comes second and is dropped.
					return;
				} 
				catch (Exception e) 
				{
					Log.d(STR_LOG_TAG, "TPHelpers_Plugin._pluginCreateTPSystemDirectory: Exception: " + e.getMessage());
					pContext.error(e.getMessage());
				}
				finally 
				{
					// Refresh the media store and continue with the data directory
					if (pFile != null) 
					{
						try
						{
							Uri contentUri = Uri.fromFile(pFile);
							Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
							pActivity.sendBroadcast(mediaScanIntent);
							// This queues a separate pool task, so its callback result arrives
							// after this runnable has finished.
							_pluginCreateTPDataDirectory(pContext);
							Log.d(STR_LOG_TAG, "_pluginCreateTPSystemDirectory - Refresh media.");
						} 
						catch (Exception e) 
						{
							Log.d(STR_LOG_TAG, "_pluginCreateTPSystemDirectory Exception: " + e.getMessage());
						}
					}
				}
			}
		});
	}
	
	/**
	 * Creates the data-for-import directory under the same versioned app directory and is the only
	 * step of the chain that sends success.
	 */
	public void _pluginCreateTPDataDirectory(final CallbackContext pContext) 
	{
		final Activity pActivity = cordova.getActivity();
		final String sFilePath = Environment.getExternalStorageDirectory() + TP_OEM.getAppSubDirectoryNoVersion(cordova) 
																	 + PTS_GenLib.getAppMajorVersion(cordova) 
																	 + TP_OEM.getAppSubDirectoryDataForImport(cordova);
		cordova.getThreadPool().execute(new Runnable() 
		{	
			public void run() 
			{
				File pFile = null;
				try 
				{
					pFile = new File(sFilePath);
					if (!pFile.exists()) 
					{
						if (!pFile.mkdirs()) 
						{
							Log.d(STR_LOG_TAG, "Failure creating data directory");
							pContext.error("Failure creating data directory");
							return;
						}
					}
					// Sent both when the directory already existed and when mkdirs created it.
					pContext.success();
					return;
				} 
				catch (Exception e) 
				{
					Log.d(STR_LOG_TAG, "TPHelpers_Plugin._pluginCreateTPDataDirectory: Exception: " + e.getMessage());
					pContext.error(e.getMessage());
				}
				finally 
				{
					// As in the system directory task, the media scan broadcast is sent even after
					// a failure, as long as pFile was assigned.
					if (pFile != null) 
					{
						try
						{
							Uri contentUri = Uri.fromFile(pFile);
							Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
							pActivity.sendBroadcast(mediaScanIntent);
							Log.d(STR_LOG_TAG, "_pluginCreateTPDataDirectory - Refresh media.");
						} 
						catch (Exception e) 
						{
							Log.d(STR_LOG_TAG, "_pluginCreateTPDataDirectory Exception: " + e.getMessage());
						}
					}
				}
			}
		});
	}
	
	private void _pluginHideKeyboard(final CallbackContext pContext) 
	{
		final Activity activity = cordova.getActivity();
		// Runs on the UI thread because it reads the focused view. If nothing has focus,
		// getCurrentFocus returns null and the resulting exception is reported as an error.
		activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				try
				{
					InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
					pContext.success();
				}
				catch(Exception e)
  			  	{
					Log.d(STR_LOG_TAG, "TPHelpers_Plugin._pluginHideKeyboard: Exception: " + e.getMessage());
					pContext.error(e.getMessage());
  			  	}
			}
		});
	}
	
	/**
	 * Only failures are reported back through the context; a successful play sends no result.
	 */
	private void _pluginPlayBufferedSound(final CallbackContext pContext) 
	{
		final Activity activity = cordova.getActivity();
		activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				try
				{
					// Cycle through a fixed pool of cached notification ringtones
					if(m_nCurrentSoundIndex >= INT_MAX_SOUNDS)
					{
						m_nCurrentSoundIndex = 0;
					}
					if(m_pBufferedNotificationSounds == null)
					{
						m_pBufferedNotificationSounds = new Ringtone[INT_MAX_SOUNDS];
					}
					// Each slot loads the default notification ringtone once and reuses it on
					// later wraps of the index.
					if(m_pBufferedNotificationSounds[m_nCurrentSoundIndex] == null)
					{
						Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						m_pBufferedNotificationSounds[m_nCurrentSoundIndex] = RingtoneManager.getRingtone(activity.getBaseContext(), notification);
					}
					// Stopping a ringtone still playing in this slot restarts it from the
					// beginning. Different slots hold separate Ringtone objects, so up to ten
					// sounds can overlap.
					if(m_pBufferedNotificationSounds[m_nCurrentSoundIndex].isPlaying())
					{
						m_pBufferedNotificationSounds[m_nCurrentSoundIndex].stop();
					}
					m_pBufferedNotificationSounds[m_nCurrentSoundIndex].play();
					m_nCurrentSoundIndex++;
				}
				catch(Exception e)
  			  {
					Log.d(STR_LOG_TAG, "TPHelpers_Plugin._pluginPlayBufferedSound: Exception: " + e.getMessage());
					pContext.error(e.getMessage());
  			  	}
			}
		});
	}
	
	/**
	 * Reads the text from the "toast" object of the first element of the given array. A missing
	 * key or wrong shape throws, and the exception is logged and swallowed here, so the caller
	 * still reports OK.
	 */
	private void shortToast(JSONArray jsonData)
	{
    	try 
	    {
	    	final Activity pActivity = cordova.getActivity();
		    final String sMessage = jsonData.getJSONObject(0).getJSONObject("toast").getString("text");
		
			// Without an activity nothing is queued and no toast is shown.
			if(pActivity != null)
			{
				pActivity.runOnUiThread(new Runnable()
				{ 
					public void run()
		    		{ 
						// An empty text shows no toast.
						if (sMessage != null && sMessage.length() > 0)  
						{
						   Toast.makeText(pActivity, sMessage, Toast.LENGTH_SHORT).show();
						}
		    		} 
		    	}); 
			}
	    }
	    catch(Exception e) 
	    {
	    	Log.d(STR_LOG_TAG,"shortToast: Exception: " + e.getMessage());
	    }
	}
	
	/**
	 * Same parsing and reporting as shortToast, differing only in the long display duration.
	 */
	private void longToast(JSONArray jsonData)
	{
    	try 
	    {
	    	final Activity pActivity = cordova.getActivity();
		    final String sMessage = jsonData.getJSONObject(0).getJSONObject("toast").getString("text");
		
			if(pActivity != null)
			{
				pActivity.runOnUiThread(new Runnable()
				{ 
					public void run()
		    		{ 
						if (sMessage != null && sMessage.length() > 0)  
						{
						   Toast.makeText(pActivity, sMessage, Toast.LENGTH_LONG).show();
						}
		    		} 
		    	}); 
			}
	    }
	    catch(Exception e) 
	    {
	    	Log.d(STR_LOG_TAG,"longToast: Exception: " + e.getMessage());
	    }
	}
}
