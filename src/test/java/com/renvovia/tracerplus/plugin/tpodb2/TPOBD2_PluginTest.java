/*
 * Tests the TPOBD2_Plugin "read" action, run through an AppRunner against an ELM327 adapter whose
 * vehicle values come from a properties text, and the PTS_OBD2ScanTool used directly. Each test
 * first builds a vehicle with vehicle(), which pairs the adapter under the name "OBDII", and then
 * reads from it. read() checks the status and parses the message as JSON. tearDown closes the last
 * adapter started.
 */
package com.renvovia.tracerplus.plugin.tpodb2;

import static org.junit.Assert.assertEquals;

import com.midanor.io.obd.PTS_OBD2ScanTool;
import com.midanor.tracerplus.AppRunner;
import com.midanor.tracerplus.BluetoothBridge;

import elm327.Elm327Adapter;

import java.io.StringReader;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TPOBD2_PluginTest
{
	/**
	 * The readiness table below follows from these lists: fuel is both supported and incomplete,
	 * so "N"; misfire is supported only, so "R"; components is absent, so "N/A".
	 */
	private static final String VEHICLE = "rpm=1850\nvoltage=14\nvin=1FTFW1ET5DFC10312\nmil=true\ncodes=P0133,C0300,B1234,U0100\nobd=01\n"
		+ "supported=misfire,fuel,catalyst,evap,o2sensor,o2heater,egr\nincomplete=fuel,catalyst,egr\n";
	private AppRunner app;
	private Elm327Adapter m_pAdapter;

	@Before
	public void setUp() throws Exception
	{
		app = new AppRunner().start();
	}

	@After
	public void tearDown() throws Exception
	{
		if (m_pAdapter != null)
			m_pAdapter.close();
	}

	private void vehicle(String sValues) throws Exception
	{
		Properties p = new Properties();
		p.load(new StringReader(sValues));
		m_pAdapter = new Elm327Adapter(0, p);
		m_pAdapter.start();
		// Pairing uses the port the adapter reports, so it must come after start().
		BluetoothBridge.pair("OBDII", m_pAdapter.getPort());
	}

	private JSONObject read(String sStatus) throws Exception
	{
		AppRunner.Result r = app.first("TPOBD2_Plugin", "read", "[[{\"pairname\":\"OBDII\"}]]");
		// When the status differs, the plugin's message becomes the failure text.
		assertEquals(r.message, sStatus, r.status);
		return new JSONObject(r.message);
	}

	@Test
	public void readsTheVehicleThroughThePairedAdapter() throws Exception
	{
		vehicle(VEHICLE);
		JSONObject o = read("OK");
		assertEquals("1850", o.getString("rpm"));
		// A voltage of 14 comes back as "14.0".
		assertEquals("14.0", o.getString("voltage"));
		assertEquals("1FTFW1ET5DFC10312", o.getString("vin"));
		assertEquals("Yes", o.getString("milstatus"));
		// The comma-separated codes come back with each one ending in a newline.
		assertEquals("P0133\nC0300\nB1234\nU0100\n", o.getString("diagcodes"));
		assertEquals("true", o.getString("isenginerunning"));
		// R: supported and complete, N: supported and incomplete, N/A: not supported
		String[][] aReady = {{"misfire", "R"}, {"fuellevel", "N"}, {"components", "N/A"}, {"catalyst", "N"}, {"heatcat", "N/A"},
			{"evaporator", "R"}, {"air", "N/A"}, {"acrefrigerant", "N/A"}, {"o2sensor", "R"}, {"o2heater", "R"}, {"egr", "N"}};
		for (String[] a : aReady)
			assertEquals(a[0], a[1], o.getString(a[0]));
		// Two reads sent together both come back whole
		int nFirst = app.exec("TPOBD2_Plugin", "read", "[[{\"pairname\":\"OBDII\"}]]");
		read("OK");
		// Waits at most 500 × 10 ms for the first call to finish.
		for (int i = 0; i < 500 && !app.isDone(nFirst); i++)
			app.waitFor(10);
		assertEquals("OK", app.resultsOf(nFirst).get(0).status);
	}

	@Test
	public void noDataAnswersAndEmptyCodes() throws Exception
	{
		vehicle("vin=1FTFW1ET5DFC10312\nmil=false\ncodes=\nobd=01\n");
		JSONObject o = read("OK");
		// With no rpm or voltage setting, voltage reads 0.0 and the engine counts as not running.
		assertEquals("0.0", o.getString("voltage"));
		assertEquals("No", o.getString("milstatus"));
		assertEquals("", o.getString("diagcodes"));
		assertEquals("false", o.getString("isenginerunning"));
	}

	@Test
	public void withoutPairedDeviceAnswersErrorWithEmptyFields() throws Exception
	{
		JSONObject o = read("ERROR");
		assertEquals("", o.getString("rpm"));
		assertEquals("", o.getString("vin"));
		// Even on error, all 17 fields are present.
		assertEquals(17, o.length());
		// A paired adapter that doesn't answer leaves the tool unconnected
		java.net.ServerSocket pClosed = new java.net.ServerSocket(0);
		pClosed.close();
		// The port was bound and then closed, so nothing listens at the paired address.
		BluetoothBridge.pair("OBDII", pClosed.getLocalPort());
		PTS_OBD2ScanTool pTool = new PTS_OBD2ScanTool();
		assertEquals(false, pTool.initializeScanTool("OBDII"));
		assertEquals(false, pTool.m_bConnected);
	}

	@Test
	public void obd2CompatibilityComesFromPid1C() throws Exception
	{
		// 0D: JOBD, EOBD and OBD-II; 05: not OBD compliant; 09: EOBD, OBD and OBD-II
		for (String[] a : new String[][] {{"0D", "true"}, {"05", "false"}, {"09", "true"}})
		{
			// Only the obd value changes on each pass, and the adapter is closed at the end of
			// each pass before the next one starts.
			vehicle(VEHICLE.replace("obd=01", "obd=" + a[0]));
			PTS_OBD2ScanTool pTool = new PTS_OBD2ScanTool();
			assertEquals(true, pTool.initializeScanTool("OBDII") && pTool.getStats());
			assertEquals(a[0], a[1], pTool.getOBD2Compatible());
			pTool.shutDownScanTool();
			m_pAdapter.close();
		}
	}
}
