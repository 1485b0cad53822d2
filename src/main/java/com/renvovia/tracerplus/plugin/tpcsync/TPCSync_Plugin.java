/*
 * Exposes three JavaScript actions (init, refreshdevicemgr and sync) and runs each on Cordova's
 * thread pool, answering through the callback context. init feeds JSON device, host, session,
 * config and condition objects into one lazily created TPC_SyncMgr. It keeps dialog and auto-send
 * settings in fields and, when conditions are given, registers a battery-change receiver. That
 * receiver starts notification-type syncs once per USB plug-in and rearms when unplugged. sync
 * shows an optional progress dialog, keeps the screen on while the manager syncs, then reports OK
 * or ERROR; settings from init apply to later syncs, otherwise the field defaults do.
 */
package com.renvovia.tracerplus.plugin.tpcsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;
import android.view.WindowManager;

import com.midanor.io.PTS_TPCSyncCondition;
import com.midanor.lib.general.PTS_Dialog;
import com.midanor.tpconnect.TPC_SyncMgr;

import java.util.Vector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class TPCSync_Plugin extends CordovaPlugin {
	// String Constants
	static String STR_LOG_TAG = "TPCSync_Plugin";
	/**
	 * Action names are compared with equalsIgnoreCase in execute, so "SYNC" and "sync" both match.
	 */
	static String STR_PLUGINACTION_INIT = "init";
	static String STR_PLUGINACTION_SYNC = "sync";
	static String STR_PLUGINACTION_REFRESHDEVICEMGR = "refreshdevicemgr";

	// JSON Constants
	static String STR_JSON_TPCCONFIG = "tpcconfig";
	/**
	 * Keys read from the "tpcconfig" object during init; each key is optional and leaves the field
	 * default when absent.
	 */
	static String STR_JSON_SHOWFEEDBACK = "showfeedback";
	static String STR_JSON_AUTOCLOSETIME = "autoclosetime";
	static String STR_JSON_AUTOSENDRECS = "autosendrecsonreconnect";
	static String STR_JSON_TPCHOSTID = "tpchostid";
	static String STR_JSON_TPCPROFILEID = "tpcprofileid";

	// Members
	private TPC_SyncMgr m_pSyncMgr = null;
	/**
	 * Shared by the sync action and the USB receiver thread; each sync replaces it with a new
	 * dialog before handing it to the sync manager.
	 */
	private PTS_Dialog m_pDialog = null;
	private boolean m_bShowSyncDialog = true;
	private boolean m_bAutoSendRecsOnReconnect = true;
	/**
	 * init overwrites this with a seconds value times 1000, e.g. autoclosetime 3 gives 3000.
	 */
	private int m_nAutoCloseTime = 5000; // In msecs
	/**
	 * Registered at most once, from init when conditions are supplied, and unregistered in
	 * onDestroy.
	 */
	BroadcastReceiver m_pNotificationReceiver;

	/**
	 * Dispatches the requested plugin action.
	 * 
	 * @param sCommand
	 *            The action to execute.
	 * @param jsonData
	 *            JSONArray of arguments for the plugin.
	 * @param pContext
	 *            The callback context used when calling back into JavaScript.
	 * @return False for an unknown action.
	 */
	@Override
	public boolean execute(String sCommand, JSONArray jsonData,
			final CallbackContext pContext) {

		// Unmatched action names return false, which Cordova answers as an invalid action.
		boolean bExecResult = true;

		// The helpers only schedule work, so exceptions caught here come from dispatch itself
		// (e.g. a null sCommand); bExecResult stays true and the error is sent as the result.
		try {
			if (sCommand.equalsIgnoreCase(STR_PLUGINACTION_INIT)) {
				_pluginInit(jsonData, pContext);
			} else if (sCommand
					.equalsIgnoreCase(STR_PLUGINACTION_REFRESHDEVICEMGR)) {
				_pluginRefreshDeviceMgr(pContext);
			} else if (sCommand.equalsIgnoreCase(STR_PLUGINACTION_SYNC)) {
				_pluginSync(jsonData, pContext);
			} else {
				bExecResult = false;
			}
		} catch (Exception eErr) {
			Log.d(STR_LOG_TAG, "TPCSync_Plugin.execute: Exception: "
					+ eErr.getMessage());
			pContext.sendPluginResult(new PluginResult(
					PluginResult.Status.ERROR, eErr.getMessage()));
		}
		return bExecResult;
	}

	@Override
	public void onDestroy() {
		// Null when init never registered the receiver, so nothing is unregistered.
		if (m_pNotificationReceiver != null)
			webView.getContext().unregisterReceiver(m_pNotificationReceiver);
	}

	private void _pluginInit(final JSONArray jsonData,
			final CallbackContext pContext) {
		// Runs off the calling thread; the args are expected as a single array whose first element
		// holds the six init objects.
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					_initSyncMgr(jsonData.getJSONArray(0));
					pContext.sendPluginResult(new PluginResult(
							PluginResult.Status.OK));
				} catch (Exception e) {
					Log.d(STR_LOG_TAG,
							"TPCSync_Plugin._pluginInit: Exception: "
									+ e.getMessage());
					pContext.sendPluginResult(new PluginResult(
							PluginResult.Status.ERROR, e.getMessage()));
				}
			}
		});
	}

	private void _pluginRefreshDeviceMgr(final CallbackContext pContext) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					// getSyncMgr returns null if construction failed, and the resulting exception
					// is reported as ERROR.
					getSyncMgr().getTPDeviceMgr().refreshSettingsFromDB();
					pContext.sendPluginResult(new PluginResult(
							PluginResult.Status.OK));
				} catch (Exception e) {
					Log.d(STR_LOG_TAG,
							"TPCSync_Plugin._pluginRefreshDeviceMgr: Exception: "
									+ e.getMessage());
					pContext.sendPluginResult(new PluginResult(
							PluginResult.Status.ERROR, e.getMessage()));
				}
			}

		});
	}

	private void _pluginSync(final JSONArray jsonData,
			final CallbackContext pContext) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					// Show the SYNC dialog box
					m_pDialog = new PTS_Dialog(cordova);
					m_pDialog.setTitle("Syncing...");
					m_pDialog.setMessage("");
					m_pDialog.setAutoCloseTime(m_nAutoCloseTime);

					if (m_bShowSyncDialog)
						m_pDialog.show();

					// Parse the passed in JSON and call DoSync
					JSONArray pVarInfo = (JSONArray) jsonData.get(0);

					// Window flags must be changed on the UI thread, so this is posted there and
					// the sync continues without waiting.
					cordova.getActivity().runOnUiThread(new Runnable() {
						public void run() {
							// Keep the screen on during the sync
							cordova.getActivity().getWindow()
									.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					});

					// The inner try ensures a sync failure still reaches the code that clears the
					// keep-screen-on flag.
					Boolean bSyncResult = false;
					try {
						bSyncResult = _doSync(pVarInfo);
					} catch (Exception e) {
						Log.d(STR_LOG_TAG, "TPCSync_Plugin._doSync exception: "
								+ e.getMessage());
					}

					cordova.getActivity().runOnUiThread(new Runnable() {
						public void run() {
							cordova.getActivity().getWindow()
									.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					});

					if (bSyncResult) {
						pContext.sendPluginResult(new PluginResult(
								PluginResult.Status.OK));
					} else {
						// A false result sends ERROR with no message, unlike the exception path
						// below.
						pContext.sendPluginResult(new PluginResult(
								PluginResult.Status.ERROR));
					}

				} catch (Exception e) {
					Log.d(STR_LOG_TAG, "TPCSync_Plugin._pluginSync: Exception: "
							+ e.getMessage());
					pContext.sendPluginResult(new PluginResult(
							PluginResult.Status.ERROR, e.getMessage()));
				}
			}
		});
	}

	/**
	 * Synchronized because the thread pool and the USB thread can both call it; if construction
	 * throws, null is returned and the next call tries again.
	 */
	public synchronized TPC_SyncMgr getSyncMgr() {
		// Only create a single instance of the SyncManger
		try {
			if (m_pSyncMgr == null) {
				m_pSyncMgr = new TPC_SyncMgr(cordova);
			}
		} catch (Exception e) {
			m_pSyncMgr = null;
			Log.d(STR_LOG_TAG, "Error creating Sync Mgr: " + e.getMessage());
		}
		return m_pSyncMgr;
	}

	private void _initUsbConnectionReceiver() {
		final TPC_SyncMgr pTmpSyncMgr = getSyncMgr();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// Repeated init calls keep the first receiver, which holds the manager obtained when it
		// was registered.
		if (m_pNotificationReceiver == null) {
			m_pNotificationReceiver = new BroadcastReceiver() {

				public void onReceive(Context context, Intent intent) {

					// Defaults to -1 when the extra is missing, which matches no case and is
					// ignored.
					int nPlugStatus = intent.getIntExtra(
							BatteryManager.EXTRA_PLUGGED, -1);
					switch (nPlugStatus) {
					case BatteryManager.BATTERY_PLUGGED_AC:
						break;

					case BatteryManager.BATTERY_PLUGGED_USB:
						// ACTION_BATTERY_CHANGED repeats while plugged in, so this flag on the
						// manager limits syncing to once per USB connection.
						if (pTmpSyncMgr.getUsbSyncPerformed() == false) {
							pTmpSyncMgr.setUsbSyncPerformed(true);

							// Check for "Sync on USB connected"
							Thread t = new Thread() {
								// Syncing on a separate thread lets onReceive return at once
								// instead of blocking the broadcast.
								public void run() {
									if (pTmpSyncMgr != null) {
										Vector<PTS_TPCSyncCondition> pConditions = pTmpSyncMgr
												.getSyncConditionsList();
										if (pConditions == null
												|| pConditions.size() <= 0) {
											return;
										}

										int nCount = pConditions.size();
										for (int i = 0; i < nCount; i++) {
											PTS_TPCSyncCondition pCondition = pConditions
													.get(i);

											if (pCondition == null) {
												continue;
											}

											// Only notification-type conditions trigger a sync;
											// each one runs its own request in turn with a fresh
											// dialog.
											if (pCondition.getType() == PTS_TPCSyncCondition.eTPC_SyncConditionType.eNotification) {
												// Show the SYNC dialog box
												m_pDialog = new PTS_Dialog(
														cordova);
												m_pDialog
														.setTitle("Syncing...");
												m_pDialog.setMessage("");
												m_pDialog
														.setAutoCloseTime(m_nAutoCloseTime);

												if (m_bShowSyncDialog)
													m_pDialog.show();

												// Set the dialog pointer so
												// that it can be
												// accessed by the sync manger
												pTmpSyncMgr.setDialog(m_pDialog);

												pTmpSyncMgr
														.doSyncRequest(
																pCondition
																		.getHostId(),
																pCondition
																		.getProfileId(),
																-1);
											}
										}

									}
								}
							};
							t.start();
						}

						break;

					// A plug status of 0 means running on battery, so the flag is cleared and the
					// next USB connection syncs again.
					case 0: {
						// Unplugged: allow the next USB connection to sync again
						pTmpSyncMgr.setUsbSyncPerformed(false);
					}
						break;
					}
				}
			};

			webView.getContext().registerReceiver(m_pNotificationReceiver,
					intentFilter);
		}
	}

	/**
	 * Indexes 0 to 5 must all be JSON objects; getJSONObject throws if one is missing, and index 2
	 * is fetched only for that check.
	 */
	private void _initSyncMgr(JSONArray jsonData) throws Exception {
		try {
			JSONObject pDeviceInfo = jsonData.getJSONObject(0);
			JSONObject pTPCHostInfo = jsonData.getJSONObject(1);
			jsonData.getJSONObject(2);
			JSONObject pSessionsVar = jsonData.getJSONObject(3);
			JSONObject pTPCConfigVar = jsonData.getJSONObject(4);
			JSONObject pTPCConditionVar = jsonData.getJSONObject(5);

			TPC_SyncMgr pTmpSyncMgr = getSyncMgr();

			if (pTmpSyncMgr != null) {
				pTmpSyncMgr.getTPDeviceMgr().initFromJSON(pDeviceInfo);

				pTmpSyncMgr.initHostsFromJSON(pTPCHostInfo);
				pTmpSyncMgr.setSyncSessionMgr(pSessionsVar);
			}

			// Read the TPC config settings
			if (pTPCConfigVar != null) {
				JSONObject pTPCConfigProperties = pTPCConfigVar
						.getJSONObject(STR_JSON_TPCCONFIG);
				if (pTPCConfigProperties.has(STR_JSON_SHOWFEEDBACK)) {
					m_bShowSyncDialog = pTPCConfigProperties
							.getBoolean(STR_JSON_SHOWFEEDBACK);
				}
				if (pTPCConfigProperties.has(STR_JSON_AUTOCLOSETIME)) {
					int nTime = pTPCConfigProperties
							.getInt(STR_JSON_AUTOCLOSETIME);
					// Converts seconds to milliseconds, e.g. 5 becomes 5000 for the dialog
					// auto-close.
					m_nAutoCloseTime = nTime * 1000;
				}
				if (pTPCConfigProperties.has(STR_JSON_AUTOSENDRECS)) {
					m_bAutoSendRecsOnReconnect = pTPCConfigProperties
							.getBoolean(STR_JSON_AUTOSENDRECS);

					// The flag is also pushed into the manager so its reconnect handling uses the
					// same value.
					if (pTmpSyncMgr != null) {
						pTmpSyncMgr
								.setAutoSendRecsOnReconnect(m_bAutoSendRecsOnReconnect);
					}
				}
			}

			// Sync Conditions
			if (pTPCConditionVar != null) {
				// Conditions are loaded before the receiver is registered so the first USB event
				// sees them.
				pTmpSyncMgr.initConditionsFromJSON(pTPCConditionVar);
				_initUsbConnectionReceiver();
			}

		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "Error during _initSyncMgr: " + e.getMessage());
			// Rethrown so _pluginInit reports ERROR to JavaScript after logging.
			throw e;
		}
	}

	/**
	 * Expects [{tpchostid}, {tpcprofileid}, optional entry, optional sessions, optional filters];
	 * any exception yields false.
	 */
	private Boolean _doSync(JSONArray pVarInfo) {
		Boolean bResult = false;

		try {
			if (pVarInfo == null)
				return false;

			// Get the HostID
			JSONObject pHostIDVar = pVarInfo.getJSONObject(0);
			int nHostID = pHostIDVar.getInt(STR_JSON_TPCHOSTID);

			// Get the ProfileID
			JSONObject pProfileIDVar = pVarInfo.getJSONObject(1);
			int nProfileID = pProfileIDVar.getInt(STR_JSON_TPCPROFILEID);

			if (pVarInfo.length() > 2)
				pVarInfo.getJSONObject(2);

			// SyncSession Info
			JSONObject pSyncSessionMgr = null;
			// Missing optional entries are passed on as null to setSyncSessionMgr and
			// setSyncFilters.
			if (pVarInfo.length() > 3)
				pSyncSessionMgr = pVarInfo.getJSONObject(3);

			// SyncFilter Info
			JSONObject pSyncFilterVar = null;
			if (pVarInfo.length() > 4)
				pSyncFilterVar = pVarInfo.getJSONObject(4);

			// Do the sync
			TPC_SyncMgr pTmpSyncMgr = getSyncMgr();
			if (pTmpSyncMgr != null) {
				// The dialog is set before the request so the manager can update it during the
				// sync.
				pTmpSyncMgr.setDialog(m_pDialog);
				pTmpSyncMgr.setSyncSessionMgr(pSyncSessionMgr);

				pTmpSyncMgr.setSyncFilters(pSyncFilterVar);

				bResult = pTmpSyncMgr.doSyncRequest(nHostID, nProfileID, -1);
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "_doSync: Exception: " + e.getMessage());
			bResult = false;
		}

		return bResult;
	}

}
