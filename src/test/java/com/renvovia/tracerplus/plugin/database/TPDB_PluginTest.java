/*
 * Drives the database plugin through a fresh app runner per test, sending each action a JSON
 * argument string and checking the status or message it answers, plus files under fielddata1 on
 * external storage. Most tests begin with postFruit, which runs init with INIT and then posts
 * three rows to session index 0; the SQL checks show that index 0 lives in table Session1. The
 * post, select and export helpers build the nested argument arrays, while write and read place and
 * fetch files relative to m_pRoot. Init has to run before any post, select, update or export,
 * because it is what creates the session tables those calls use.
 */
package com.renvovia.tracerplus.plugin.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.midanor.tracerplus.AppRunner;
import com.midanor.tracerplus.licensing.TPDeviceMgr;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TPDB_PluginTest
{
	/**
	 * Five elements in order: device info, an empty host list, an empty object, one session at
	 * index 0 with live access off and no fields, and an empty config object.
	 */
	static final String INIT = "[[{\"deviceinfo\":{\"device_id\":\"DEV-0001\"}},{\"tpchosts\":[]},{},"
		+ "{\"sessions\":[{\"session\":[{\"sessionindex\":0},{\"tpclive\":{\"enabled\":false}},{\"fields\":[]}]}]},{\"tpcconfig\":{}}]]";
	private AppRunner app;
	/**
	 * Root for every file the tests place or check, such as systeminfo/system/users.tac for init
	 * and data/for_import or data/exported for import and export.
	 */
	private File m_pRoot;

	@Before
	public void setUp() throws Exception
	{
		app = new AppRunner().start();
		m_pRoot = new File(Environment.getExternalStorageDirectory(), "fielddata1");
	}

	private AppRunner.Result db(String sAction, String sArgs) throws Exception
	{
		// Every database test goes through this one call, and the status and message of its result
		// are what the assertions read.
		return app.first("TPDB_Plugin", sAction, sArgs);
	}

	private String post(String sFields) throws Exception
	{
		// Fields go to session index 0 with sessiondata set, and the message is the new record id
		// written as a decimal, so the first row on a new table answers 1.0.
		return db("post", "[[{\"table\":{\"sessionindex\":\"0\",\"sessiondata\":true}},{\"fields\":[" + sFields + "]},{}]]").message;
	}

	/** Field1 of each row that a select on session 1 answers. */
	private String select(String sWhere, String sLimits, String sSort) throws Exception
	{
		// The request lists rec_id before Field1, so element 1 of each returned row is Field1.
		// sWhere is a whole where object, sLimits the body of the limits object and sSort the body
		// of the sort array. For the fruit rows, LIKE p% gives "pear,plum".
		AppRunner.Result r = db("select", "[[{\"table\":{\"sessionindex\":0}},{\"fields\":[{\"name\":\"rec_id\"},{\"name\":\"Field1\"}]},"
			+ sWhere + ",{\"limits\":{" + sLimits + "}},{\"sort\":[" + sSort + "]}]]");
		JSONArray pRows = new JSONObject(r.message).getJSONArray("rowset");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pRows.length(); i++)
			sb.append(i > 0 ? "," : "").append(pRows.getJSONArray(i).getJSONObject(1).getString("value"));
		return sb.toString();
	}

	private void write(String sPath, String sText) throws Exception
	{
		File f = new File(m_pRoot, sPath);
		// Creating the parent folders first lets a nested path such as systeminfo/system/users.tac
		// be written on a root that has none of those folders yet.
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(sText);
		w.close();
	}

	private String read(String sPath) throws Exception
	{
		// Decoding as ISO-8859-1 maps each byte to one char, so exported text is compared byte for
		// byte.
		return new String(Files.readAllBytes(new File(m_pRoot, sPath).toPath()), "ISO-8859-1");
	}

	private void postFruit() throws Exception
	{
		assertEquals("OK", db("init", INIT).status);
		assertEquals("1.0", post("{\"name\":\"Field1\",\"value\":\"apple\"},{\"name\":\"Field2\",\"value\":\"10\"}"));
		// The pear row has no Field2 and stores Field3 as a blob. Later selects and exports depend
		// on this, since pear's Field2 then reads as empty.
		assertEquals("2.0", post("{\"name\":\"Field1\",\"value\":\"pear\"},{\"name\":\"Field3\",\"blob\":1,\"value\":\"AAAA\",\"field_index\":\"2\"}"));
		assertEquals("3.0", post("{\"name\":\"Field1\",\"value\":\"plum\"},{\"name\":\"Field2\",\"value\":\"30\"}"));
	}

	@Test
	public void initCreatesSessionTablesAndLoadsUsers() throws Exception
	{
		// The users file is written before init so that init finds it and imports it.
		write("systeminfo/system/users.tac", "<users><user name=\"ann\" password=\"secret\" sessionmask=\"3\"/></users>");
		assertEquals("OK", db("init", INIT).status);
		// After a successful import the file is gone, so it is not read a second time.
		assertFalse(new File(m_pRoot, "systeminfo/system/users.tac").exists());
		// The new session table exists and is empty, and the count comes back as a quoted JSON
		// string.
		assertEquals("\"0\"", db("executeSql", "[{\"sql\":\"SELECT count(*) FROM Session1\"}]").message);
		// A matching name and password answers the stored user record, sessionmask included.
		assertEquals("{\"username\":\"ann\",\"password\":\"secret\",\"sessionmask\":\"3\"}",
			db("validateuser", "[[{\"user\":{\"username\":\"ann\",\"password\":\"secret\"}}]]").message);
		// A wrong password answers an empty string, not an error status.
		assertEquals("\"\"", db("validateuser", "[[{\"user\":{\"username\":\"ann\",\"password\":\"wrong\"}}]]").message);
		// A users table that can't take them: the import fails and keeps its file
		db("executeSql", "[{\"sql\":\"DROP TABLE Users\"}]");
		db("executeSql", "[{\"sql\":\"CREATE TABLE Users (name TEXT)\"}]");
		write("systeminfo/system/users.tac", "<users><user name=\"bob\" password=\"pw\" sessionmask=\"1\"/></users>");
		// Init still answers OK even though the user import inside it fails.
		assertEquals("OK", db("init", INIT).status);
		assertTrue(new File(m_pRoot, "systeminfo/system/users.tac").exists());
	}

	@Test
	public void postAnswersRecordIdsAndKeepsBlobsApart() throws Exception
	{
		postFruit();
		// A post flagged appstatedata goes to the AppState table, whose ids count on their own
		// from 1.0.
		assertEquals("1.0", db("post", "[[{\"table\":{\"appstatedata\":true}},{\"fields\":[{\"name\":\"variable\",\"value\":\"form\"},{\"name\":\"value\",\"value\":\"2\"}]},{}]]").message);
		// The blob field's column in Session1 holds a marker, and the data itself sits in
		// Session1_Blob, joined on key_id equal to rec_id.
		assertEquals("\"[*BLOB*]|AAAA\"", db("executeSql", "[{\"sql\":\"SELECT s.Field3 || '|' || b.blob FROM Session1 s JOIN Session1_Blob b ON b.key_id = s.rec_id\"}]").message);
		assertEquals("\"form\"", db("executeSql", "[{\"sql\":\"SELECT variable FROM AppState\"}]").message);
		// A post without its fields gives no record id
		assertEquals("-1.0", db("post", "[[{\"table\":{\"sessionindex\":\"0\",\"sessiondata\":true}}]]").message);
	}

	@Test
	public void selectBuildsWhereSortAndLimits() throws Exception
	{
		postFruit();
		// Where terms without a type are joined with AND, so a single LIKE p% matches pear and
		// plum.
		assertEquals("pear,plum", select("{\"where\":[{\"name\":\"Field1\",\"operator\":\"LIKE\",\"value\":\"p%\"}]}", "\"limit\":\"10\"", ""));
		// Type 1 joins the terms with OR: Field2 equal to 10 or 30 matches apple and plum.
		assertEquals("apple,plum", select("{\"type\":\"1\",\"where\":[{\"name\":\"Field2\",\"value\":\"10\"},{\"name\":\"Field2\",\"value\":\"30\"}]}", "\"limit\":\"10\"", ""));
		// An empty value matches a field that was never set. Pear is the only row besides apple
		// with no Field2, so it is the only row that remains.
		assertEquals("pear", select("{\"where\":[{\"name\":\"Field1\",\"operator\":\"<>\",\"value\":\"apple\"},{\"name\":\"Field2\",\"value\":\"\"}]}", "\"limit\":\"10\"", ""));
		// Not-equal-to-empty drops pear, whose Field2 was never posted.
		assertEquals("apple,plum", select("{\"where\":[{\"name\":\"Field2\",\"operator\":\"<>\",\"value\":\"\"}]}", "\"limit\":\"10\"", ""));
		// DESC on Field1 orders plum, pear, apple, and limit 2 keeps the first two.
		assertEquals("plum,pear", select("{\"where\":[]}", "\"offset\":\"0\",\"limit\":\"2\"", "{\"field\":\"Field1\",\"order\":\"DESC\"}"));
		// With offset 1 and no limit, only one row comes back: the second one, pear.
		assertEquals("pear", select("{\"where\":[]}", "\"offset\":\"1\"", ""));
		// req_recid picks out the row with that record id, here pear, which was posted second.
		assertEquals("pear", select("{\"where\":[]}", "\"req_recid\":\"2\"", ""));
		assertEquals("plum", select("{\"where\":[{\"name\":\"Field1\",\"operator\":\"LIKE\",\"value\":\"p%\"}]}", "\"req_recid\":\"3\"", ""));
		// The OR terms match apple and plum, and req_recid 1 with limit 1 keeps only apple.
		assertEquals("apple", select("{\"type\":\"1\",\"where\":[{\"name\":\"Field2\",\"value\":\"30\"},{\"name\":\"Field1\",\"value\":\"apple\"}]}", "\"req_recid\":\"1\",\"limit\":\"1\"", ""));
		// Not equal to empty: neither an empty value nor none
		assertEquals("4.0", post("{\"name\":\"Field1\",\"value\":\"fig\"},{\"name\":\"Field2\",\"value\":\"\"}"));
		// Fig's Field2 was posted as an empty string, and that is excluded just as pear's missing
		// value is.
		assertEquals("apple,plum", select("{\"where\":[{\"name\":\"Field2\",\"operator\":\"<>\",\"value\":\"\"}]}", "\"limit\":\"10\"", ""));
		// When no row matches, a field with a notfound value still gives one row that carries that
		// value.
		AppRunner.Result r = db("select", "[[{\"table\":{\"sessionindex\":0}},{\"fields\":[{\"name\":\"Field1\",\"notfound\":\"none\"}]},{\"where\":[{\"name\":\"Field1\",\"value\":\"kiwi\"}]},{\"limits\":{}},{}]]");
		assertEquals("[[{\"name\":\"Field1\",\"value\":\"none\"}]]", new JSONObject(r.message).getJSONArray("rowset").toString());
	}

	@Test
	public void updateDeleteAndCounts() throws Exception
	{
		postFruit();
		// The %s slot lets a test insert extra table flags, such as appendifnotfound, into the
		// same table object.
		String sTable = "{\"table\":{\"sessionindex\":\"0\",\"sessiondata\":true%s}}";
		db("update", "[[" + String.format(sTable, "") + ",{\"fields\":[{\"name\":\"Field2\",\"value\":\"99\"}]},{\"where\":[{\"name\":\"Field1\",\"value\":\"apple\"}]}]]");
		assertEquals("apple", select("{\"where\":[{\"name\":\"Field2\",\"value\":\"99\"}]}", "\"limit\":\"10\"", ""));
		// A field flagged as no blob, in a session that has no sync session
		db("post", "[[{\"table\":{\"sessionindex\":\"5\",\"sessiondata\":true}},{\"fields\":[{\"name\":\"Field1\",\"value\":\"fig\"}]},{}]]");
		db("update", "[[{\"table\":{\"sessionindex\":\"5\",\"sessiondata\":true}},{\"fields\":[{\"name\":\"Field1\",\"value\":\"date\",\"blob\":0}]},{\"where\":[{\"name\":\"Field1\",\"value\":\"fig\"}]}]]");
		assertEquals("\"date\"", db("executeSql", "[{\"sql\":\"SELECT Field1 FROM Session6\"}]").message);
		// No row has Field1 kiwi, so appendifnotfound makes this update add a row, which brings
		// the count to 4.
		db("update", "[[" + String.format(sTable, ",\"appendifnotfound\":true") + ",{\"fields\":[{\"name\":\"Field1\",\"value\":\"kiwi\"}]},{\"where\":[{\"name\":\"Field1\",\"value\":\"kiwi\"}]}]]");
		assertEquals("4", db("recordcount", "[{\"table\":{\"sessionindex\":0}},{\"where\":[]}]").message);
		// Ids 1 to 4 are used, so the next one is 5.
		assertEquals("5", db("nextrecid", "[[{\"table\":{\"sessionindex\":0}}]]").message);
		assertEquals("\"Session1\"", db("getTableName", "[[{\"table\":{\"sessionindex\":0}}]]").message);
		db("delete", "[[{\"table\":{\"sessionindex\":0}},{},{\"where\":[{\"name\":\"Field1\",\"value\":\"kiwi\"}]}]]");
		// LIKE p%r matches pear only, not plum.
		assertEquals("1", db("recordcount", "[{\"table\":{\"sessionindex\":0}},{\"where\":[{\"name\":\"Field1\",\"operator\":\"LIKE\",\"value\":\"p%r\"}]}]").message);
		assertEquals("3", db("recordcount", "[{\"table\":{\"sessionindex\":0}},{\"where\":[]}]").message);
		// An empty where list deletes every row.
		db("delete", "[[{\"table\":{\"sessionindex\":0}},{},{\"where\":[]}]]");
		assertEquals("0", db("recordcount", "[{\"table\":{\"sessionindex\":0}},{\"where\":[]}]").message);
	}

	@Test
	public void importSessionAndDropDownFilesWithTrialCap() throws Exception
	{
		assertEquals("OK", db("init", INIT).status);
		// Seven tab-separated rows for the session file that import index 1 picks up.
		write("data/for_import/S02_data.txt", "A1\tB1\nA2\tB2\nA3\tB3\nA4\tB4\nA5\tB5\nA6\tB6\nA7\tB7\n");
		write("data/for_import/S01F02.txt", "Red\tR\nBlue\tB\n");
		// Import index 1 loads into Session2. Only 5 of the 7 rows arrive, and the answer names
		// the file as a pattern.
		assertEquals("{\"filename\":\"S02_data.*\"}", db("import", "[[{\"importdata\":{\"autoimport\":false,\"archive\":true,\"delimiter\":9,\"sessionindex\":1}}]]").message);
		assertEquals("\"5\"", db("executeSql", "[{\"sql\":\"SELECT count(*) FROM Session2\"}]").message);
		assertEquals("\"A5|B5\"", db("executeSql", "[{\"sql\":\"SELECT Field1 || '|' || Field2 FROM Session2 WHERE rec_id = 5\"}]").message);
		// Archive true removes the source file once it is imported.
		assertFalse(new File(m_pRoot, "data/for_import/S02_data.txt").exists());
		// A fieldindex turns this into a drop-down import for session index 0, field index 1: the
		// file S01F02.txt goes into Session1_DD2, with columns DisplayValue and FilterValue.
		assertEquals("{\"filename\":\"S01F02.txt\"}", db("import", "[[{\"importdata\":{\"autoimport\":false,\"archive\":false,\"delimiter\":9,\"sessionindex\":0,\"fieldindex\":1}}]]").message);
		assertEquals("\"Blue|B\"", db("executeSql", "[{\"sql\":\"SELECT DisplayValue || '|' || FilterValue FROM Session1_DD2 WHERE rec_id = 2\"}]").message);
		// Archive false keeps the source file in place.
		assertTrue(new File(m_pRoot, "data/for_import/S01F02.txt").exists());
	}

	private void export(String sFormat, String sFile, String sOptions, String sWhere) throws Exception
	{
		// rec_id is requested but does not appear in any written file. Field1 and Field2 are
		// written under their display names and widths, the output lands under data/exported, and
		// the answer echoes the file name.
		AppRunner.Result r = db("export", "[[{\"exportdata\":{\"sessionindex\":0,\"fieldnamesinheader\":true,\"wrapinquotes\":false,\"fileformat\":\"" + sFormat
			+ "\",\"filename\":\"" + sFile + "\"," + sOptions + "}},{\"fields\":[{\"name\":\"rec_id\"},{\"name\":\"Field1\",\"displayname\":\"Fruit\",\"width\":6},"
			+ "{\"name\":\"Field2\",\"displayname\":\"Qty\",\"width\":4}]},{\"where\":[" + sWhere + "]}]]");
		assertEquals("{\"filename\":\"" + sFile + "\"}", r.message);
	}

	@Test
	public void exportWritesEachFormat() throws Exception
	{
		postFruit();
		// Options for a fresh file that keeps its records after export.
		String sNew = "\"appendtoexisting\":false,\"deleteafterexport\":false,\"respectfilterfordelete\":false";
		export("Tab", "t.txt", sNew, "");
		// The header line is built from the display names, and pear's missing Field2 comes out as
		// an empty cell.
		assertEquals("Fruit\tQty\napple\t10\npear\t\nplum\t30\n", read("data/exported/t.txt"));
		export("Comma", "c.txt", sNew, "");
		// Comma quotes every cell even though wrapinquotes is false.
		assertEquals("\"Fruit\",\"Qty\"\n\"apple\",\"10\"\n\"pear\",\"\"\n\"plum\",\"30\"\n", read("data/exported/c.txt"));
		export("CommaNoQuotes", "n.txt", sNew, "");
		assertEquals("Fruit,Qty\napple,10\npear,\nplum,30\n", read("data/exported/n.txt"));
		export("FixedWidth", "f.txt", sNew, "");
		// FixedWidth pads each cell to its width: "apple " fills 6 characters and "10  " fills 4.
		assertEquals("Fruit Qty \napple 10  \npear      \nplum  30  \n", read("data/exported/f.txt"));
		export("Xml", "x.xml", sNew, "");
		// The XML carries a transfer date, which the pattern leaves open, and the record total, 3.
		assertTrue(read("data/exported/x.xml").matches(".*<records><Transfer Date=\"[0-9/: ]+\"><TotalRecords>3</TotalRecords><Record><Fruit>apple</Fruit><Qty>10</Qty></Record>.*<Record><Fruit>plum</Fruit><Qty>30</Qty></Record></Transfer></records>"));
		export("Html", "h.html", sNew, "");
		assertTrue(read("data/exported/h.html").contains("Fruit<td align=\"center\" bgcolor=\"#b0b0b0\">Qtyapple10pearplum30</table>"));

		// Appended, then the exported records (those the filter matches) deleted
		export("Tab", "t.txt", "\"appendtoexisting\":true,\"deleteafterexport\":true,\"respectfilterfordelete\":true", "{\"name\":\"Field1\",\"value\":\"plum\"}");
		// Appending adds only the filtered plum row and writes no second header.
		assertEquals("Fruit\tQty\napple\t10\npear\t\nplum\t30\nplum\t30\n", read("data/exported/t.txt"));
		// Only the exported plum row is deleted, so apple and pear remain.
		assertEquals("2", db("recordcount", "[{\"table\":{\"sessionindex\":0}},{\"where\":[]}]").message);
	}

	@Test
	public void executeSqlAndRefreshDeviceMgr() throws Exception
	{
		postFruit();
		// executeSql answers a single value as a JSON string, here Field1 of the lowest rec_id.
		assertEquals("\"apple\"", db("executeSql", "[{\"sql\":\"SELECT Field1 FROM Session1 ORDER BY rec_id\"}]").message);
		// An UPDATE answers the number of rows it changed: pear and plum.
		assertEquals("\"2\"", db("executeSql", "[{\"sql\":\"UPDATE Session1 SET Field2 = '0' WHERE Field1 LIKE 'p%'\"}]").message);
		// Field1 values are turned into 0 so that only the number of matching rows is compared.
		assertEquals("0,0", select("{\"where\":[{\"name\":\"Field1\",\"operator\":\"LIKE\",\"value\":\"p%\"}]}", "\"limit\":\"10\"", "").replaceAll("[a-z]+", "0"));

		// This is the plugin's own device manager instance, so a change to its mode shows up right
		// here.
		TPDeviceMgr pMgr = ((TPDB_Plugin) app.pluginManager.getPlugin("TPDB_Plugin")).getTPDatabase().getTPDeviceMgr();
		assertEquals(TPDeviceMgr.eTP_OperatingMode.eomProfessional, pMgr.getOperatingMode());
		assertEquals("OK", app.first("TPLicense_Plugin", "SetOpMode", "[[{\"DeviceId\":\"DEV-0001\"},{\"OpMode\":\"0\"}]]").status);
		// exec does not wait for the answer, so the mode change is polled for below.
		app.exec("TPDB_Plugin", "refreshdevicemgr", "[]");
		// Polls up to 100 times at 10 ms apart for the refreshed mode.
		for (int i = 0; i < 100 && pMgr.getOperatingMode() != TPDeviceMgr.eTP_OperatingMode.eomStandard; i++)
			app.waitFor(10);
		assertEquals(TPDeviceMgr.eTP_OperatingMode.eomStandard, pMgr.getOperatingMode());
	}

	@Test
	public void selectOnMissingTableAnswersError() throws Exception
	{
		// Selecting from a table name that does not exist answers ERROR instead of an empty
		// rowset.
		assertEquals("ERROR", db("select", "[[{\"table\":{\"name\":\"NoSuchTable\"}},{\"fields\":[{\"name\":\"x\"}]},{\"where\":[]},{\"limits\":{}},{}]]").status);
	}
}
