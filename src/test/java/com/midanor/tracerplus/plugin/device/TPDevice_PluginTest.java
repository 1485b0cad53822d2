package com.midanor.tracerplus.plugin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.midanor.tracerplus.AppRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class TPDevice_PluginTest
{
	private static final String TAG_A = "300833B2DDD9014000000001";
	private static final String TAG_B = "3008AAAA0000000000000002";
	private AppRunner app;
	/**
	 * Call number of registermsgcallback. events keeps only results carrying this number.
	 */
	private int m_nEvents;

	@Before
	public void setUp() throws Exception
	{
		app = new AppRunner().start();
	}

	@After
	public void tearDown()
	{
		// System properties live for the whole JVM, so they are cleared after each test.
		System.clearProperty("cipherlab.barcode");
		System.clearProperty("zebra.rfid.reader");
		System.clearProperty("zebra.rfid.tags");
	}

	/** Makes the plugin on a device of that make, with its message callback registered. */
	private void device(String sMake) throws Exception
	{
		ShadowBuild.setManufacturer(sMake);
		// exec rather than call, since this call keeps its callback and call would wait out its
		// timeout.
		m_nEvents = app.exec("TPDevice_Plugin", "registermsgcallback", "[]");
	}

	private AppRunner.Result call(String sAction, String sArgs) throws Exception
	{
		// A call that keeps its callback returns after about 500 ms with the results so far. null
		// means nothing came at all.
		List<AppRunner.Result> r = app.call("TPDevice_Plugin", sAction, sArgs, 500);
		return r.isEmpty() ? null : r.get(0);
	}

	/** The events that reached the message callback since the last look, each as event:data. */
	private List<String> events() throws Exception
	{
		// The wait lets broadcasts and background work deliver their results. takeResults then
		// removes every recorded result, including those of other calls.
		app.waitFor(100);
		List<String> pList = new ArrayList<String>();
		for (AppRunner.Result r : app.takeResults())
			if (r.call == m_nEvents && r.status.equals("OK"))
			{
				JSONObject o = new JSONObject(r.message);
				// For example, {"event":"barcode","data":"ABC-123","type":"Code128"} becomes
				// barcode:ABC-123:Code128.
				pList.add(o.getString("event") + (o.has("data") ? ":" + o.getString("data") : "") + (o.has("type") ? ":" + o.getString("type") : ""));
			}
		return pList;
	}

	@Test
	public void cipherLabScansAndHandsOnBroadcasts() throws Exception
	{
		System.setProperty("cipherlab.barcode", "Code128:ABC-123");
		device("CipherLab");
		assertEquals("true", call("initialize", "[]").message);
		app.waitFor(50);
		call("scan", "[]");
		app.broadcast("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP", new JSONObject("{\"Decoder_Data\":\"QR:http://a:b:12\"}"));
		app.broadcast("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP", new JSONObject("{\"Decoder_Data\":\"EAN13\"}"));
		assertEquals("[barcode:ABC-123:Code128, barcode:http://a:b:QR]", events().toString());
		call("shutdown", "[]");
		call("scan", "[]");
		// After shutdown, a scan gives no event.
		assertEquals("[]", events().toString());
	}

	@Test
	public void zebraTakesDataWedgeBroadcasts() throws Exception
	{
		device("Zebra Technologies");
		// This make answers false, yet DataWedge broadcasts still arrive as events.
		assertEquals("false", call("initialize", "[]").message);
		app.broadcast("com.midanor.tracerplus.symbol.BARCODE", new JSONObject("{\"com.motorolasolutions.emdk.datawedge.source\":\"scanner\","
			+ "\"com.motorolasolutions.emdk.datawedge.data_string\":\"0123456789\",\"com.motorolasolutions.emdk.datawedge.label_type\":\"LABEL-TYPE-CODE128\"}"));
		// Data from the msr source gives no event.
		app.broadcast("com.midanor.tracerplus.symbol.BARCODE", new JSONObject("{\"com.motorolasolutions.emdk.datawedge.source\":\"msr\"}"));
		assertEquals("[barcode:0123456789:LABEL-TYPE-CODE128]", events().toString());
	}

	@Test
	public void otherDevicesScanNothingAndReadNoTag() throws Exception
	{
		device("Generic");
		assertEquals("false", call("initialize", "[]").message);
		call("scan", "[]");
		assertEquals("[]", events().toString());
		// Without a reader, a tag read fails.
		assertEquals("ERROR", call("rfid_readtag", "[[{\"read\":{\"epc\":\"" + TAG_A + "\",\"resultcontrolid\":\"f1\",\"membank\":3}}]]").status);
	}

	@Test
	public void deviceIsChosenByManufacturer() throws Exception
	{
		String[][] aMakes = {{"COSHIP", "PTS_Device_CipherLab"}, {"mobiwire", "PTS_Device_CipherLab"}, {"Symbol", "PTS_Device_Symbol"},
			{"Motorola", "PTS_Device_Symbol"}, {"Samsung", "PTS_Device"}};
		// The chosen device is private, so it is read by reflection.
		Field pField = TPDevice_Plugin.class.getDeclaredField("m_pDevice");
		pField.setAccessible(true);
		for (String[] a : aMakes)
		{
			ShadowBuild.setManufacturer(a[0]);
			TPDevice_Plugin pPlugin = new TPDevice_Plugin();
			// Each plugin is initialized with the cordova interface borrowed from the running
			// TP_OEM plugin. The make is set before this, which is when the device is chosen. A
			// make no row matches, as in the last row, gets the base PTS_Device.
			pPlugin.initialize(app.pluginManager.getPlugin("TP_OEM").cordova, app.webView);
			assertEquals(a[0], a[1], pField.get(pPlugin).getClass().getSimpleName());
		}
	}

	private void rfidDevice(int nScanStop) throws Exception
	{
		System.setProperty("zebra.rfid.reader", "true");
		System.setProperty("zebra.rfid.tags", TAG_A + ":-45," + TAG_B + ":-62,544147310000000000000000:-50");
		device("Zebra");
		call("initialize", "[]");
		call("rfid_enable", "[[{\"rfidenable\":{\"radiopower\":27,\"epcmembanklength\":12,\"usermembanklength\":64,\"scanstop\":" + nScanStop
			+ ",\"tagsession\":1,\"scanallmembanks\":false}}]]");
	}

	@Test
	public void rfidInventoryMaskPowerAndDisable() throws Exception
	{
		rfidDevice(0);
		call("rfid_togglescan", "[]");
		// The first toggle presses the trigger and reports every tag in the field. The second
		// releases it.
		assertEquals("[triggerpress, rfid:" + TAG_A + ", rfid:" + TAG_B + ", rfid:544147310000000000000000]", events().toString());
		call("rfid_togglescan", "[]");
		assertEquals("[triggerrelease]", events().toString());

		// The mask is a prefix that only TAG_B matches. TAG_A begins 300833B2.
		call("rfid_settagmask", "[[{\"mask\":{\"epc\":\"3008AAAA\"}}]]");
		call("rfid_setpower", "[[{\"rfidpower\":{\"power\":20}}]]");
		call("rfid_togglescan", "[]");
		call("rfid_togglescan", "[]");
		assertEquals("[triggerpress, rfid:" + TAG_B + ", triggerrelease]", events().toString());
		Field pField = TPDevice_Plugin.class.getDeclaredField("m_pDevice");
		pField.setAccessible(true);
		assertEquals(20, ((PTS_Device) pField.get(app.pluginManager.getPlugin("TPDevice_Plugin"))).getDevicePeripheralRfid().getRadioPower());

		call("rfid_disable", "[]");
		call("rfid_togglescan", "[]");
		// While disabled, a toggle presses the trigger but reads nothing. The trigger stays
		// pressed into the loop below.
		assertEquals("[triggerpress]", events().toString());

		// Reading every bank: each start runs the same EPC and user reads, one event a tag. The
		// first round also hands on the read of the scan started while disabled.
		call("rfid_enable", "[[{\"rfidenable\":{\"radiopower\":20,\"epcmembanklength\":12,\"usermembanklength\":64,\"scanstop\":0,\"tagsession\":1,\"scanallmembanks\":true}}]]");
		for (int i = 0; i < 3; i++)
		{
			call("rfid_togglescan", "[]");
			call("rfid_togglescan", "[]");
			List<String> pEvents = events();
			// Because of the press left over above, each round's first toggle releases and its
			// second presses. The mask still limits reads to TAG_B.
			if (i > 0)
				assertEquals("[triggerrelease, triggerpress, rfid:" + TAG_B + "]", pEvents.toString());
		}
	}

	@Test
	public void rfidWritesAndReadsTagMemory() throws Exception
	{
		rfidDevice(1);
		String sRead = "[[{\"read\":{\"epc\":\"%s\",\"resultcontrolid\":\"f1\",\"membank\":%d%s}}]]";
		assertEquals("OK", call("rfid_writetag", "[[{\"write\":{\"epc\":\"" + TAG_B + "\",\"valuetowrite\":\"HELLO\",\"membank\":3}}]]").status);
		String sValue = new JSONObject(call("rfid_readtag", String.format(sRead, TAG_B, 3, "")).message).getString("value");
		// The read covers more than the five characters written.
		assertEquals(128, sValue.length());
		assertTrue(sValue.startsWith("48454C4C4F00"));
		// The EPC bank is read from its third word on: the EPC itself
		assertEquals(TAG_B, new JSONObject(call("rfid_readtag", String.format(sRead, TAG_B, 1, "")).message).getString("value"));
		// An ASCII tag id stands for its hex, padded to the EPC length
		assertEquals("544147310000000000000000", new JSONObject(call("rfid_readtag", String.format(sRead, "TAG1", 1, ",\"epcformat\":0")).message).getString("value"));
		// With scan stop on tag read, the inventory ends after the first tag
		call("rfid_togglescan", "[]");
		// TAG_A is the first tag in the property list, so it is the one reported.
		assertEquals("[triggerpress, rfid:" + TAG_A + "]", events().toString());
	}
}
