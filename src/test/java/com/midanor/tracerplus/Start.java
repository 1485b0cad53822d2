package com.midanor.tracerplus;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * The start: launches the app under Robolectric with its manifest, resources and config.xml, then
 * reads lines from the file named on the command line (or standard input) and plays the start
 * page's part:
 *   SERVICE ACTION JSON-ARGS      a cordova.exec call; every result on its callback is printed
 *   broadcast ACTION {extras}     a broadcast intent from another app
 *   wait MILLIS                   lets the app run, printing results that come meanwhile
 *   show PATH                     prints a file of the device's external storage
 *   set NAME VALUE                sets a stand-in's setting (a system property), such as the
 *                                 barcode under the scanner or the RFID tags in the field
 * With -Dstart.bt=NAME=PORT[,NAME=PORT...], a Bluetooth device of each name is paired, its serial
 * link going to that TCP port on this machine (where a stand-in in stubs/ listens).
 * With -Dstart.manufacturer=MAKE, the device's Build.MANUFACTURER is MAKE.
 * With -Dstart.files=DIR, DIR's files are copied into external storage once the app has started.
 * In a line, ${storage} stands for the device's external storage folder. Lines starting with #
 * are skipped. After each line the activities that the app started and the
 * SMS that it sent are printed too. This is no test: JUnit only hosts Robolectric's sandbox.
 */
public class Start
{
	public static void main(String[] args)
	{
		System.setProperty("start.calls", args.length > 0 ? args[0] : "-");
		Result pResult = new JUnitCore().run(Session.class);
		for (Failure f : pResult.getFailures())
			System.err.println(f.getTrace());
		System.exit(pResult.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Session
	{
		@Test
		public void run() throws Exception
		{
			BluetoothBridge.pairAll(System.getProperty("start.bt", ""));
			if (!System.getProperty("start.manufacturer", "").isEmpty())
				ShadowBuild.setManufacturer(System.getProperty("start.manufacturer"));
			AppRunner pApp = new AppRunner().start();
			String sFiles = System.getProperty("start.files", "");
			if (!sFiles.isEmpty())
				copyTree(new File(sFiles), Environment.getExternalStorageDirectory());
			System.out.println("started: " + pApp.webView.getUrl());
			String sFile = System.getProperty("start.calls");
			BufferedReader pIn = new BufferedReader("-".equals(sFile) ? new InputStreamReader(System.in) : new FileReader(sFile));
			String sLine;
			while ((sLine = pIn.readLine()) != null)
			{
				sLine = sLine.trim();
				if (sLine.isEmpty() || sLine.startsWith("#"))
					continue;
				sLine = sLine.replace("${storage}", Environment.getExternalStorageDirectory().getAbsolutePath());
				String[] aParts = sLine.split("\\s+", 3);
				System.out.println("> " + sLine);
				if (aParts[0].equals("set"))
					System.setProperty(aParts[1], aParts.length > 2 ? aParts[2] : "");
				else if (aParts[0].equals("show"))
					System.out.println(new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), aParts[1]).toPath()), "ISO-8859-1"));
				else if (aParts[0].equals("wait"))
					pApp.waitFor(Long.parseLong(aParts[1]));
				else if (aParts[0].equals("broadcast"))
				{
					pApp.broadcast(aParts[1], new JSONObject(aParts.length > 2 ? aParts[2] : "{}"));
					pApp.waitFor(300);
				}
				else
					waitForCall(pApp, pApp.exec(aParts[0], aParts[1], aParts.length > 2 ? aParts[2] : "[]"));
				print(pApp);
			}
			pIn.close();
			pApp.stop();
		}

		private static void copyTree(File pFrom, File pTo) throws IOException
		{
			if (pFrom.isDirectory())
			{
				pTo.mkdirs();
				for (File f : pFrom.listFiles())
					copyTree(f, new File(pTo, f.getName()));
			}
			else
				Files.copy(pFrom.toPath(), pTo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}

		/** Waits until the call is done, or until it has kept its callback and gone quiet. */
		private static void waitForCall(AppRunner pApp, int nCall) throws InterruptedException
		{
			long nEnd = System.currentTimeMillis() + Long.getLong("start.timeout", 30000);
			int nSeen = 0;
			long nQuietSince = System.currentTimeMillis();
			while (!pApp.isDone(nCall) && System.currentTimeMillis() < nEnd)
			{
				int nNow = pApp.resultsOf(nCall).size();
				if (nNow != nSeen)
				{
					nSeen = nNow;
					nQuietSince = System.currentTimeMillis();
				}
				else if (nSeen > 0 && System.currentTimeMillis() - nQuietSince > 500)
					break;
				pApp.idle();
				Thread.sleep(10);
			}
			pApp.waitFor(100);
		}

		private static void print(AppRunner pApp)
		{
			for (AppRunner.Result r : pApp.takeResults())
				System.out.println(r);
			for (String s : pApp.takeStartedActivities())
				System.out.println(s);
			// what came back once the started app returned
			for (AppRunner.Result r : pApp.takeResults())
				System.out.println(r);
			for (String s : pApp.takeShownToasts())
				System.out.println(s);
			for (String s : pApp.takeSentSms())
				System.out.println(s);
		}
	}
}
