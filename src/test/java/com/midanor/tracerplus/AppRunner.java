package com.midanor.tracerplus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app's activity under Robolectric and plays the start page's part: each call goes to
 * the plugin that the activity's PluginManager holds under the service name, as cordova.exec
 * hands it on, and every result that comes back on the call's callback is recorded.
 * Shared by the start (Start) and the tests.
 */
public class AppRunner
{
	/** One result on one call's callback. */
	public static class Result
	{
		public final int call;
		public final String label;
		public final String status;
		public final String message;
		public final boolean keep;

		Result(int nCall, String sLabel, PluginResult pResult)
		{
			call = nCall;
			label = sLabel;
			status = PluginResult.Status.values()[pResult.getStatus()].name();
			message = pResult.getMessage();
			keep = pResult.getKeepCallback();
		}

		@Override
		public String toString()
		{
			return "[" + call + "] " + label + " -> " + status + " " + message;
		}
	}

	public ActivityController<TracerPlusActivity> controller;
	public TracerPlusActivity activity;
	public CordovaWebView webView;
	public PluginManager pluginManager;
	private final List<Result> m_pResults = new ArrayList<Result>();
	private int m_nCalls = 0;

	public AppRunner start() throws Exception
	{
		// The device's default notification sound, at an audible volume
		Context pApp = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(pApp, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(500, 0));
		((AudioManager) pApp.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// The manifest's permissions, granted as on an installed app
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(pApp.getPackageManager()
			.getPackageInfo(pApp.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
		controller = Robolectric.buildActivity(TracerPlusActivity.class).setup();
		activity = controller.get();
		java.lang.reflect.Field pField = CordovaActivity.class.getDeclaredField("appView");
		pField.setAccessible(true);
		webView = (CordovaWebView) pField.get(activity);
		pluginManager = webView.getPluginManager();
		// The page has the focus, as after a tap on it
		shadowOf(activity).setCurrentFocus(webView.getView());
		idle();
		return this;
	}

	public void stop()
	{
		controller.pause().stop().destroy();
		idle();
	}

	/** Runs what waits on the main looper. */
	public void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper and the background threads run for a while. */
	public void waitFor(long nMillis) throws InterruptedException
	{
		long nEnd = System.currentTimeMillis() + nMillis;
		do
		{
			idle();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < nEnd);
		idle();
	}

	/** Sends one call as cordova.exec does; returns the call's number. */
	public int exec(String sService, String sAction, String sRawArgs)
	{
		final int nCall = ++m_nCalls;
		final String sLabel = sService + " " + sAction;
		CordovaPlugin pPlugin = pluginManager.getPlugin(sService);
		if (pPlugin == null)
		{
			record(new Result(nCall, sLabel, new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION)));
			return nCall;
		}
		CallbackContext pContext = new CallbackContext("call" + nCall, webView)
		{
			@Override
			public void sendPluginResult(PluginResult pResult)
			{
				record(new Result(nCall, sLabel, pResult));
				super.sendPluginResult(pResult);
			}
		};
		try
		{
			if (!pPlugin.execute(sAction, sRawArgs, pContext))
				pContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
		}
		catch (org.json.JSONException e)
		{
			pContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		}
		catch (Exception e)
		{
			pContext.error(e.getMessage());
		}
		return nCall;
	}

	/** Sends a call and waits until its callback is done (a result without keep-callback) or the time runs out. */
	public List<Result> call(String sService, String sAction, String sRawArgs, long nTimeoutMillis) throws InterruptedException
	{
		int nCall = exec(sService, sAction, sRawArgs);
		long nEnd = System.currentTimeMillis() + nTimeoutMillis;
		while (!isDone(nCall) && System.currentTimeMillis() < nEnd)
		{
			idle();
			Thread.sleep(10);
		}
		idle();
		return resultsOf(nCall);
	}

	public List<Result> call(String sService, String sAction, String sRawArgs) throws InterruptedException
	{
		return call(sService, sAction, sRawArgs, 20000);
	}

	/** The first result of a call, or null when none came. */
	public Result first(String sService, String sAction, String sRawArgs) throws InterruptedException
	{
		List<Result> pList = call(sService, sAction, sRawArgs);
		return pList.isEmpty() ? null : pList.get(0);
	}

	public synchronized boolean isDone(int nCall)
	{
		for (Result r : m_pResults)
			if (r.call == nCall && !r.keep)
				return true;
		return false;
	}

	public synchronized List<Result> resultsOf(int nCall)
	{
		List<Result> pList = new ArrayList<Result>();
		for (Result r : m_pResults)
			if (r.call == nCall)
				pList.add(r);
		return pList;
	}

	/** Takes the results recorded so far, in the order they came. */
	public synchronized List<Result> takeResults()
	{
		List<Result> pList = new ArrayList<Result>(m_pResults);
		m_pResults.clear();
		return pList;
	}

	private synchronized void record(Result pResult)
	{
		m_pResults.add(pResult);
	}

	/** Sends a broadcast intent with string and number extras, standing in for another app. */
	public void broadcast(String sAction, JSONObject pExtras) throws Exception
	{
		Intent pIntent = new Intent(sAction);
		for (Iterator<String> it = pExtras.keys(); it.hasNext(); )
		{
			String sKey = it.next();
			Object pValue = pExtras.get(sKey);
			if (pValue instanceof Integer)
				pIntent.putExtra(sKey, (Integer) pValue);
			else
				pIntent.putExtra(sKey, String.valueOf(pValue));
		}
		RuntimeEnvironment.getApplication().sendBroadcast(pIntent);
		idle();
	}

	/** The activities that the app started since the last look, as action and extras. */
	public List<String> takeStartedActivities()
	{
		List<String> pList = new ArrayList<String>();
		Intent pIntent;
		while ((pIntent = shadowOf(activity).getNextStartedActivity()) != null)
		{
			StringBuilder sb = new StringBuilder("activity " + pIntent.getAction());
			Bundle pExtras = pIntent.getExtras();
			if (pExtras != null)
				for (String sKey : pExtras.keySet())
				{
					Object pValue = pExtras.get(sKey);
					sb.append(" ").append(sKey).append("=")
						.append(pValue instanceof String[] ? java.util.Arrays.toString((String[]) pValue) : String.valueOf(pValue));
				}
			pList.add(sb.toString());
		}
		// The app that was started for a result (the mail app) returns to the caller
		ShadowActivity.IntentForResult pForResult;
		while ((pForResult = shadowOf(activity).getNextStartedActivityForResult()) != null)
			shadowOf(activity).receiveResult(pForResult.intent, android.app.Activity.RESULT_OK, null);
		idle();
		return pList;
	}

	/** The latest toast that the app showed since the last look. */
	public List<String> takeShownToasts()
	{
		List<String> pList = new ArrayList<String>();
		List<android.widget.Toast> pToasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		if (!pToasts.isEmpty())
			pList.add("toast " + ShadowToast.getTextOfLatestToast());
		pToasts.clear();
		return pList;
	}

	/** The SMS that the app sent since the last look. */
	public List<String> takeSentSms()
	{
		List<String> pList = new ArrayList<String>();
		ShadowSmsManager pSms = shadowOf(android.telephony.SmsManager.getDefault());
		ShadowSmsManager.TextSmsParams pParams = pSms.getLastSentTextMessageParams();
		if (pParams != null)
		{
			pList.add("sms " + pParams.getDestinationAddress() + " " + pParams.getText());
			pSms.clearLastSentTextMessageParams();
		}
		return pList;
	}
}
