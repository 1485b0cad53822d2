/*
 * Runs the sync plugin and the database plugin's live mode against a local test server loaded with
 * the DATA script. The server is started before each test and closed after it, and its tables are
 * read directly to check uploads. initSync initialises the database and then the sync plugin with
 * the same hosts and sessions; initDb alone sets up live mode. Tests cover profile upload,
 * download and delete, error paths, the per-table record cap, parsing of multi-line replies, a
 * refused login, syncs triggered by USB power, and live reads and writes, including a post made
 * while the server is down.
 */
package com.renvovia.tracerplus.plugin.tpcsync;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.BatteryManager;

import com.midanor.tpconnect.messages.TPCMsg_Base;
import com.midanor.tpconnect.messages.TPCMsg_BeginSyncResponse;
import com.midanor.tpconnect.messages.TPCMsg_DataRequest;
import com.midanor.tpconnect.messages.TPCMsg_SyncComplete;
import com.midanor.tpconnect.messages.TPCMsg_SyncResponse;
import com.midanor.tracerplus.AppRunner;
import com.midanor.tracerplus.licensing.TPDeviceMgr;

import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tpc.TpcServer;

@RunWith(RobolectricTestRunner.class)
public class TPCSync_PluginTest
{
	/**
	 * The tests show how these lines are used. Profile 1 uploads session 0 into Orders, downloads
	 * Customers into session 1, and deletes apple from session 0. Profile 3 uploads into the
	 * read-only Audit table, and profile 2 serves live access to Stock.
	 */
	static final String DATA = "device DEV-0001\ntable Orders Item,Qty\ntable Customers Name,City\nrow Customers Ann|Oslo\nrow Customers Bob|Rome\n"
		+ "row Customers Cy|Lima\ntable Stock Item,Qty\nrow Stock apple|10\nrow Stock pear|20\nrow Stock plum|5\ntable Audit Item,Qty\nreadonly Audit\n"
		+ "profile 1 upload 0 Orders\nprofile 1 download Customers 1 overwrite\nprofile 1 delete 0 0 = apple\nprofile 3 upload 0 Audit\n"
		+ "profile 2 live 0 Stock\n";
	/**
	 * Added as an extra element to database calls so that they go to the server, host 1 with
	 * profile 2.
	 */
	static final String LIVE = "{\"tpclive\":{\"enabled\":\"true\",\"hostid\":\"1\",\"profileid\":\"2\"}}";
	private AppRunner app;
	private TpcServer m_pServer;

	@Before
	public void setUp() throws Exception
	{
		app = new AppRunner().start();
		m_pServer = new TpcServer(0, new StringReader(DATA), null);
		m_pServer.start();
	}

	@After
	public void tearDown() throws Exception
	{
		m_pServer.close();
	}

	private String sessions(boolean bLive)
	{
		// Session 0 maps Item and Qty to field indexes 0 and 1 and takes the live flag. Session 1
		// holds the downloaded rows.
		return "{\"sessions\":[{\"session\":[{\"sessionindex\":0},{\"tpclive\":{\"enabled\":" + bLive + ",\"hostid\":1,\"profileid\":2}},"
			+ "{\"fields\":[{\"name\":\"Item\",\"index\":0},{\"name\":\"Qty\",\"index\":1}]}]},"
			+ "{\"session\":[{\"sessionindex\":1},{\"tpclive\":{\"enabled\":false}},{\"fields\":[]}]}]}";
	}

	private String hosts(boolean bLive)
	{
		// Host 1 is the test server, and host 2 uses port 1, where the tests expect the connection
		// to fail.
		return "{\"tpchosts\":[{\"hostid\":1,\"hostaddr\":\"127.0.0.1\",\"hostport\":" + m_pServer.getPort() + ",\"hostlive\":" + bLive
			+ "},{\"hostid\":2,\"hostaddr\":\"127.0.0.1\",\"hostport\":1,\"hostlive\":false}]}";
	}

	private void initDb(String sDevice, boolean bLive) throws Exception
	{
		// The autosendrecsonreconnect flag is what lets a live post made while the server is down
		// be sent once it reconnects.
		assertEquals("OK", app.first("TPDB_Plugin", "init", "[[{\"deviceinfo\":{\"device_id\":\"" + sDevice + "\"}}," + hosts(bLive) + ",{},"
			+ sessions(bLive) + ",{\"tpcconfig\":{\"autosendrecsonreconnect\":true}}]]").status);
	}

	private void post(int nSession, String sItem, String sQty, String sLive) throws Exception
	{
		app.first("TPDB_Plugin", "post", "[[{\"table\":{\"sessionindex\":\"" + nSession + "\",\"sessiondata\":true}},{\"fields\":[{\"name\":\"Field1\",\"value\":\""
			+ sItem + "\"},{\"name\":\"Field2\",\"value\":\"" + sQty + "\"}]},{}" + sLive + "]]");
	}

	private void initSync(String sDevice, String sConditions) throws Exception
	{
		// The database is initialised before the sync plugin, which uses that database's tables.
		initDb(sDevice, false);
		assertEquals("OK", app.first("TPCSync_Plugin", "init", "[[{\"deviceinfo\":{\"device_id\":\"" + sDevice + "\"}}," + hosts(false) + ",{},"
			+ sessions(false) + ",{\"tpcconfig\":{\"showfeedback\":true,\"autoclosetime\":0}},{\"tpcconditions\":[" + sConditions + "]}]]").status);
	}

	private String sync(int nHost, int nProfile) throws Exception
	{
		return app.first("TPCSync_Plugin", "sync", "[[{\"tpchostid\":" + nHost + "},{\"tpcprofileid\":" + nProfile + "},{}," + sessions(false) + "]]").status;
	}

	/** Field1|Field2 of each row of a session, as a select answers them. */
	private String rows(int nSession, String sLive, String sLimits) throws Exception
	{
		AppRunner.Result r = app.first("TPDB_Plugin", "select", "[[{\"table\":{\"sessionindex\":" + nSession + "}},{\"fields\":[{\"name\":\"Field1\"},{\"name\":\"Field2\"}]},"
			+ "{\"where\":[]},{\"limits\":{" + sLimits + "}},{}" + sLive + "]]");
		StringBuilder sb = new StringBuilder();
		JSONArray a = new JSONObject(r.message).getJSONArray("rowset");
		for (int i = 0; i < a.length(); i++)
			sb.append(i > 0 ? "," : "").append(a.getJSONArray(i).getJSONObject(0).getString("value")).append("|").append(a.getJSONArray(i).getJSONObject(1).getString("value"));
		return sb.toString();
	}

	private String table(String sName)
	{
		StringBuilder sb = new StringBuilder();
		// Reads the server's stored rows directly and joins them as Field|Field,...
		for (String[] r : m_pServer.tables.get(sName).rows)
			sb.append(sb.length() > 0 ? "," : "").append(String.join("|", r));
		return sb.toString();
	}

	@Test
	public void syncUploadsDownloadsAndRunsTheServersDeletes() throws Exception
	{
		initSync("DEV-0001", "");
		post(0, "apple", "10", "");
		post(0, "pear", "20", "");
		post(0, "plum", "5", "");
		// A single sync runs the profile's upload, download and delete steps, which the three
		// checks below confirm.
		assertEquals("OK", sync(1, 1));
		assertEquals("apple|10,pear|20,plum|5", table("Orders"));
		assertEquals("Ann|Oslo,Bob|Rome,Cy|Lima", rows(1, "", "\"limit\":\"10\""));
		assertEquals("pear|20,plum|5", rows(0, "", "\"limit\":\"10\""));
	}

	@Test
	public void syncAnswersErrorForUnknownProfileOrNoServer() throws Exception
	{
		initSync("DEV-0001", "");
		// Profile 9 is not in the server data, so the sync answers ERROR.
		assertEquals("ERROR", sync(1, 9));
		// Host 2 points at port 1 and the sync answers ERROR.
		assertEquals("ERROR", sync(2, 1));
		// A server that takes the connection and never answers: the read times out
		try (java.net.ServerSocket pSilent = new java.net.ServerSocket(0))
		{
			// The sync plugin is initialised again with host 2 moved to the silent socket.
			assertEquals("OK", app.first("TPCSync_Plugin", "init", "[[{\"deviceinfo\":{\"device_id\":\"DEV-0001\"}}," + hosts(false).replace("\"hostport\":1,",
				"\"hostport\":" + pSilent.getLocalPort() + ",") + ",{}," + sessions(false) + ",{\"tpcconfig\":{\"autoclosetime\":0}},{\"tpcconditions\":[]}]]").status);
			assertEquals("ERROR", sync(2, 1));
		}
	}

	@Test
	public void protocolBranches() throws Exception
	{
		initSync("DEV-0001", "");
		for (int i = 1; i <= 7; i++)
			post(0, "item" + i, String.valueOf(i), "");
		// The server holds no licence, so the device sends at most 5 records a table
		assertEquals("OK", sync(1, 1));
		// Seven rows were posted, but only the first five reach Orders.
		assertEquals("item1|1,item2|2,item3|3,item4|4,item5|5", table("Orders"));
		// A batch that the server does not acknowledge ends the sync
		assertEquals("ERROR", sync(1, 3));
		assertEquals("", table("Audit"));
	}

	/** A reply of the server that puts each element on an indented line of its own. */
	private static <T extends TPCMsg_Base> T parsed(T pMsg, String sData) throws Exception
	{
		// Each element is placed on its own indented line inside msg and md, and processMsg must
		// accept the result.
		pMsg.setRawMsg(("<msg>\n <md>\n  " + sData.replace("><", ">\n  <") + "\n </md>\n</msg>").toCharArray());
		assertEquals(true, pMsg.processMsg());
		return pMsg;
	}

	@Test
	public void repliesOnSeveralLinesKeepTheirValues() throws Exception
	{
		assertEquals(3, parsed(new TPCMsg_BeginSyncResponse(), "<proc_cnt>3</proc_cnt>").getSyncProcessCount());
		assertEquals(4, parsed(new TPCMsg_SyncResponse(), "<proc_cnt>4</proc_cnt>").getSyncProcessCount());
		assertEquals("Done", parsed(new TPCMsg_SyncComplete(), "<res success=\"true\">Done</res>").getSyncResultString());
		TPCMsg_DataRequest pRequest = parsed(new TPCMsg_DataRequest(), "<opts><dttype>1</dttype><recs_pmsg>25</recs_pmsg><ttlrecs>60</ttlrecs>"
			+ "<flds><fn f_idx=\"0\">Item</fn></flds></opts>");
		assertEquals(25, pRequest.getRecordsPerMsg());
		assertEquals(60, pRequest.getTotalRecords());
		assertEquals(1, pRequest.getSyncFields().size());
		assertEquals("Item", pRequest.getSyncFields().get(0).getName());
	}

	@Test
	public void refusedLoginEndsTheSync() throws Exception
	{
		// This device id differs from the one in DATA, so the login is refused and nothing is
		// uploaded.
		initSync("DEV-0002", "");
		post(0, "apple", "10", "");
		assertEquals("ERROR", sync(1, 1));
		assertEquals("", table("Orders"));
	}

	@Test
	public void usbPowerStartsTheConditionsSyncs() throws Exception
	{
		initSync("DEV-0001", "{\"hostid\":1,\"profileid\":1}");
		post(0, "apple", "10", "");
		// The USB plug broadcast starts the configured condition, a sync of host 1 with profile 1,
		// and the test then polls for up to 3 seconds.
		app.activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		for (int i = 0; i < 300 && table("Orders").isEmpty(); i++)
			app.waitFor(10);
		assertEquals("apple|10", table("Orders"));
	}

	@Test
	public void liveModeReadsAndWritesTheServersData() throws Exception
	{
		initDb("DEV-0001", true);
		String sStatus = app.first("TPDB_Plugin", "getconnectionstatus", "[]").message;
		assertEquals("{\"hosts\":[{\"host\":\"127.0.0.1\",\"connected\":\"true\"}]}", sStatus);
		AppRunner.Result r = app.first("TPDB_Plugin", "select", "[[{\"table\":{\"sessionindex\":0}},{\"fields\":[{\"name\":\"Field1\"},{\"name\":\"Field2\"}]},"
			+ "{\"where\":[{\"name\":\"Field2\",\"f_idx\":1,\"operator\":\">\",\"value\":\"6\"}]},{\"limits\":{\"limit\":\"10\"}},{}," + LIVE + "]]");
		assertEquals(2, new JSONObject(r.message).getJSONArray("rowset").length());
		// LIKE p% matches pear and plum on the server.
		assertEquals("2", app.first("TPDB_Plugin", "recordcount", "[{\"table\":{\"sessionindex\":\"0\"}},{\"where\":[{\"name\":\"Field1\",\"f_idx\":0,\"operator\":\"LIKE\",\"value\":\"p%\"}]}," + LIVE + "]").message);
		// A live post adds the row to the server's table.
		post(0, "kiwi", "7", "," + LIVE);
		assertEquals("apple|10,pear|20,plum|5,kiwi|7", table("Stock"));
		// With all rows cached, an edit sends the record that was edited
		assertEquals("apple|10,pear|20,plum|5,kiwi|7", rows(0, "," + LIVE, "\"limit\":\"10\""));
		// The pear row is updated live, so the server holds 25 for it.
		app.first("TPDB_Plugin", "update", "[[{\"table\":{\"sessionindex\":\"0\",\"sessiondata\":true}},{\"fields\":[{\"name\":\"Field1\",\"value\":\"pear\"},{\"name\":\"Field2\",\"value\":\"25\"}]},"
			+ "{\"where\":[{\"name\":\"Field1\",\"f_idx\":0,\"value\":\"pear\"}]}," + LIVE + "]]");
		app.first("TPDB_Plugin", "delete", "[[{\"table\":{\"sessionindex\":0}},{},{\"where\":[{\"name\":\"Field1\",\"f_idx\":0,\"value\":\"plum\"}]}," + LIVE + "]]");
		assertEquals("apple|10,pear|25,kiwi|7", table("Stock"));
		// Offset 1 with limit 2 skips apple on the server's rows.
		assertEquals("pear|25,kiwi|7", rows(0, "," + LIVE, "\"offset\":\"1\",\"limit\":\"2\""));
		// An empty where list removes every row on the server.
		app.first("TPDB_Plugin", "delete", "[[{\"table\":{\"sessionindex\":0}},{},{\"where\":[]}," + LIVE + "]]");
		assertEquals("", table("Stock"));
		assertEquals("0", app.first("TPDB_Plugin", "recordcount", "[{\"table\":{\"sessionindex\":\"0\"}},{\"where\":[]}," + LIVE + "]").message);
		// A second live host that nothing answers reports its own state
		assertEquals("OK", app.first("TPDB_Plugin", "init", "[[{\"deviceinfo\":{\"device_id\":\"DEV-0001\"}}," + hosts(true).replace("false", "true") + ",{},"
			+ sessions(true) + ",{\"tpcconfig\":{}}]]").status);
		assertEquals("{\"hosts\":[{\"host\":\"127.0.0.1\",\"connected\":\"true\"},{\"host\":\"127.0.0.1\",\"connected\":\"false\"}]}",
			app.first("TPDB_Plugin", "getconnectionstatus", "[]").message);
	}

	@Test
	public void livePostWhileServerIsDownIsSentOnReconnect() throws Exception
	{
		initDb("DEV-0001", true);
		int nPort = m_pServer.getPort();
		m_pServer.close();
		// With the server closed, the host is reported as disconnected.
		assertEquals("{\"hosts\":[{\"host\":\"127.0.0.1\",\"connected\":\"false\"}]}", app.first("TPDB_Plugin", "getconnectionstatus", "[]").message);
		post(0, "fig", "3", "," + LIVE);
		// Restarting on the same port lets the client reconnect to the host it already knows.
		m_pServer = new TpcServer(nPort, new StringReader(DATA), null);
		m_pServer.start();
		assertEquals("{\"hosts\":[{\"host\":\"127.0.0.1\",\"connected\":\"true\"}]}", app.first("TPDB_Plugin", "getconnectionstatus", "[]").message);
		// Polls for up to 3 seconds until the stored post reaches Stock.
		for (int i = 0; i < 300 && !table("Stock").contains("fig"); i++)
			app.waitFor(10);
		assertEquals("apple|10,pear|20,plum|5,fig|3", table("Stock"));
	}

	@Test
	public void refreshDeviceMgrReloadsTheStoredSettings() throws Exception
	{
		initSync("DEV-0001", "");
		// This is the sync manager's own device manager, so the reloaded mode shows up here after
		// the refresh.
		TPDeviceMgr pMgr = ((TPCSync_Plugin) app.pluginManager.getPlugin("TPCSync_Plugin")).getSyncMgr().getTPDeviceMgr();
		assertEquals(TPDeviceMgr.eTP_OperatingMode.eomProfessional, pMgr.getOperatingMode());
		app.first("TPLicense_Plugin", "SetOpMode", "[[{\"DeviceId\":\"DEV-0001\"},{\"OpMode\":\"0\"}]]");
		app.exec("TPCSync_Plugin", "refreshdevicemgr", "[]");
		// The refresh runs without waiting, so this polls up to 100 times for the standard mode.
		for (int i = 0; i < 100 && pMgr.getOperatingMode() != TPDeviceMgr.eTP_OperatingMode.eomStandard; i++)
			app.waitFor(10);
		assertEquals(TPDeviceMgr.eTP_OperatingMode.eomStandard, pMgr.getOperatingMode());
	}
}
