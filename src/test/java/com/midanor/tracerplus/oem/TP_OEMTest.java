/*
 * Checks the OEM plugin's answers and the project files it lays down at start. Every test gets a
 * freshly started app from setUp. Each call is read back as the message of its first result.
 */
package com.midanor.tracerplus.oem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.midanor.tracerplus.AppRunner;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TP_OEMTest
{
	private AppRunner app;

	@Before
	public void setUp() throws Exception
	{
		app = new AppRunner().start();
	}

	/**
	 * The message is JSON text, so strings come back quoted and '/' comes back escaped as "\/".
	 * The expectations below are written that way.
	 */
	private String get(String sAction) throws Exception
	{
		return app.first("TP_OEM", sAction, "[]").message;
	}

	@Test
	public void settingsGettersAnswerTheirValues() throws Exception
	{
		String[][] aExpected = {
			{"getappname", "\"Field Data\""}, {"getcompanyname", "\"Example Company\""},
			{"getwebsiteurl", "\"https:\\/\\/www.example.com\""}, {"getsupportemail", "\"support@example.com\""},
			{"gettpcsyncport", "4403"}, {"getprojectrevision", "\"1.0\""}, {"getcreatorid", "\"1001\""},
			{"getissiteoem", "false"}, {"getdisplayrevision", "true"}, {"getdisplayoperatingmode", "true"},
			{"getdisplaytryitbuttons", "false"}, {"getdisplaycopyrights", "true"}, {"getdisplayhelp", "true"},
			{"getdisplaypoweredby", "false"}, {"getdisablemail", "false"}, {"getdisableprint", "false"},
			{"getdirsysinfosys", "\"\\/fielddata1\\/systeminfo\\/system\\/\\/\""},
		};
		for (String[] e : aExpected)
			assertEquals(e[0], e[1], get(e[0]));
	}

	@Test
	public void siteOemProductKeyIsTheMd5OfDeviceAndCreator() throws Exception
	{
		// The digest covers the device id followed by the creator id that getcreatorid answers, as
		// ASCII bytes.
		byte[] aDigest = MessageDigest.getInstance("MD5").digest("DEV-0001".concat("1001").getBytes("US-ASCII"));
		// %032x pads to 32 hex digits, because BigInteger drops the digest's leading zero bytes.
		String sExpected = String.format("%032x", new BigInteger(1, aDigest));
		assertEquals("\"" + sExpected + "\"", app.first("TP_OEM", "getsiteoemproductkey", "[[{\"deviceid\":\"DEV-0001\"}]]").message);
		// Without a deviceid in the arguments, the call fails rather than hashing an empty id.
		assertEquals("ERROR", app.first("TP_OEM", "getsiteoemproductkey", "[[{}]]").status);
	}

	@Test
	public void startCopiesProjectFilesOncePerDeployKey() throws Exception
	{
		File pSys = new File(Environment.getExternalStorageDirectory(), "fielddata1/systeminfo/system");
		File pImport = new File(Environment.getExternalStorageDirectory(), "fielddata1/data/for_import");
		assertTrue(new File(pSys, "dep_dtkey").isFile());
		assertTrue(new File(pImport, "dep_dtkey").isFile());

		// Same key: a second start leaves what was added alone
		File pAdded = new File(pSys, "added.txt");
		new FileWriter(pAdded).close();
		// A second start in the same sandbox finds the same key on disk.
		new AppRunner().start();
		assertTrue(pAdded.exists());

		// Another key on disk: the next start replaces the folder's files
		FileWriter pKey = new FileWriter(new File(pSys, "dep_dtkey"));
		pKey.write("old");
		pKey.close();
		new AppRunner().start();
		assertFalse(pAdded.exists());
		// The key file now holds the deployed key again, not the "old" written above.
		assertEquals("1", new String(java.nio.file.Files.readAllBytes(new File(pSys, "dep_dtkey").toPath())));
	}
}
