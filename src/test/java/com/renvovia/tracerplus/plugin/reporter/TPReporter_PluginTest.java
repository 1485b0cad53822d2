/*
 * Prints and sends reports built from a report file over session rows or over a given field list.
 * Each test starts a runner, writes the report files, starts a printer sink that both TCP and the
 * Bluetooth pairing point at, initialises the database and reporter plugins, and posts three rows.
 * Printed bytes are collected from the sink and compared with SESSION_REPORT, which traces how the
 * report's variables and page breaks produce the output. Message tests read the email intent that
 * gets started, the attachment file, or the last SMS sent.
 */
package com.renvovia.tracerplus.plugin.reporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.telephony.SmsManager;

import com.midanor.tracerplus.AppRunner;
import com.midanor.tracerplus.BluetoothBridge;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import printer.PrinterSink;

@RunWith(RobolectricTestRunner.class)
public class TPReporter_PluginTest
{
	/**
	 * %s takes an optional filter block, and %%04d becomes %04d after formatting. Total adds qty
	 * on each record, while amount resets on each record and equals qty times unit, so qty 10
	 * gives 0020. The page holds at most 2 records.
	 */
	private static final String REPORT = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<format>\n%s<definevars>\n"
		+ "<var name=\"fruit\" type=\"db\" datatype=\"string\" source=\"field1\"/>\n"
		+ "<var name=\"qty\" type=\"db\" datatype=\"int\" source=\"Field2\"/>\n"
		+ "<var name=\"unit\" type=\"const\" datatype=\"int\" value=\"2\"/>\n"
		+ "<var name=\"total\" type=\"calc\" datatype=\"int\" value=\"0\"><formula operator=\"+\"><var name=\"total\"/><var name=\"qty\"/></formula></var>\n"
		+ "<var name=\"amount\" type=\"calc\" datatype=\"int\" value=\"0\" reseton=\"record\" formatstring=\"%%04d\"><formula operator=\"*\"><var name=\"qty\"/><var name=\"unit\"/></formula></var>\n"
		+ "<var name=\"title\" type=\"const\" datatype=\"string\" value=\"Stock caf\u00e9\"/>\n</definevars>\n<printerdata>\n"
		+ "<formatheader max_records_per_page=\"2\"><var name=\"title\"/><br/></formatheader>\n<pageheader>Page<br/></pageheader>\n"
		+ "<record><var name=\"fruit\"/> x <var name=\"qty\"/> = <var name=\"total\"/> (<var name=\"amount\"/>)<br/></record>\n"
		+ "<pagefooter>--<br/></pagefooter>\n<formatfooter>Total: <var name=\"total\" doupdate=\"0\"/><br/><asc>1B40</asc></formatfooter>\n"
		+ "</printerdata>\n</format>\n";
	/**
	 * This marker follows every printed variable value in the expected output.
	 */
	private static final String D = "**DEMO MODE**";
	private AppRunner app;
	private PrinterSink m_pSink;
	private String m_sFolder;

	@Before
	public void setUp() throws Exception
	{
		app = new AppRunner().start();
		File pFolder = new File(Environment.getExternalStorageDirectory(), "fielddata1/systeminfo/system");
		m_sFolder = pFolder.getAbsolutePath();
		// The report is written in ISO-8859-1, as its header declares, so é is a single byte.
		Files.write(new File(pFolder, "stock.rpt").toPath(), String.format(REPORT, "").getBytes(StandardCharsets.ISO_8859_1));
		Files.write(new File(pFolder, "big.rpt").toPath(), String.format(REPORT,
			"<definefilters type=\"AND\"><filter dbfield=\"Field1\" operator=\"&lt;&gt;\" value=\"plum\"/></definefilters>\n").getBytes(StandardCharsets.ISO_8859_1));
		// Port 0 lets the sink take any free port, which the printer settings then read back.
		m_pSink = new PrinterSink(0, null);
		m_pSink.start();
		// Pairing the printer name with the sink's port makes Bluetooth printing arrive at the
		// same sink as TCP.
		BluetoothBridge.pair("Printer1", m_pSink.getPort());
		String sSessions = "[[{\"deviceinfo\":{\"device_id\":\"DEV-0001\"}},{\"tpchosts\":[]},{},{\"sessions\":[]},{\"tpcconfig\":{}}]]";
		assertEquals("OK", app.first("TPDB_Plugin", "init", sSessions).status);
		assertEquals("OK", app.first("TPReporter_Plugin", "init", sSessions).status);
		// Each string splits on the quote-comma-quote sequence into Field1 and Field2, for example
		// apple and 10.
		for (String s : new String[] {"apple\",\"10", "pear\",\"20", "plum\",\"5"})
		{
			String[] a = s.split("\",\"");
			app.first("TPDB_Plugin", "post", "[[{\"table\":{\"sessionindex\":\"0\",\"sessiondata\":true}},{\"fields\":[{\"name\":\"Field1\",\"value\":\""
				+ a[0] + "\"},{\"name\":\"Field2\",\"value\":\"" + a[1] + "\"}]},{}]]");
		}
	}

	@After
	public void tearDown() throws Exception
	{
		m_pSink.close();
	}

	/** The arguments of a print or message over session 1 (or the given fields alone, with no session). */
	private String args(String sTable, String sPrinter, String sMessage, String sFields)
	{
		// Seven elements in order: table, printer, message, fields, where, limits with at most 10
		// rows, and sort.
		return "[[{\"table\":{" + sTable + "}},{" + sPrinter + "},{" + sMessage + "},{\"fields\":[" + sFields + "]},{\"where\":[]},{\"limits\":{\"limit\":\"10\"}},{\"sort\":{}}]]";
	}

	private static final String SESSION_FIELDS = "{\"name\":\"rec_id\"},{\"name\":\"Field1\"},{\"name\":\"Field2\"}";
	/**
	 * Trace: apple gives total 10 and amount 0020, then pear gives total 30 and amount 0040, and
	 * the page closes after 2 records. Plum then gives total 35 and amount 0010. The format footer
	 * shows 35 because doupdate 0 stops a second addition, and the asc element ends the output
	 * with the last two bytes.
	 */
	private static final String SESSION_REPORT = "Stock caf\u00e9" + D + "\r\nPage\r\n"
		+ "apple" + D + " x 10" + D + " = 10" + D + " (0020" + D + ")\r\n"
		+ "pear" + D + " x 20" + D + " = 30" + D + " (0040" + D + ")\r\n--\r\nPage\r\n"
		+ "plum" + D + " x 5" + D + " = 35" + D + " (0010" + D + ")\r\n--\r\nTotal: 35" + D + "\r\n\u001b@";

	private byte[] printed(int nLength) throws Exception
	{
		// Waits up to 3 seconds for the expected number of bytes to arrive.
		for (int i = 0; i < 300 && m_pSink.received().length < nLength; i++)
			Thread.sleep(10);
		return m_pSink.received();
	}

	private String printer(int nConnType)
	{
		// The tests use conntype 1 to print over TCP to ipaddr and port, and conntype 2 to print
		// over Bluetooth to the paired name.
		return "\"printer\":{\"systemfolder\":\"" + m_sFolder + "\",\"report\":\"stock.rpt\",\"conntype\":" + nConnType
			+ ",\"ipaddr\":\"127.0.0.1\",\"port\":" + m_pSink.getPort() + ",\"btpairname\":\"Printer1\"}";
	}

	@Test
	public void printsSessionRecordsOverTcpInTheFileEncoding() throws Exception
	{
		assertEquals("true", app.first("TPReporter_Plugin", "print", args("\"sessionindex\":0", printer(1), "", SESSION_FIELDS)).message);
		byte[] aExpected = SESSION_REPORT.getBytes(StandardCharsets.ISO_8859_1);
		assertArrayEquals(aExpected, printed(aExpected.length));
	}

	@Test
	public void printsFieldListOverBluetooth() throws Exception
	{
		assertEquals("true", app.first("TPReporter_Plugin", "print", args("", printer(2), "",
			"{\"name\":\"Field1\",\"value\":\"kiwi\"},{\"name\":\"Field2\",\"value\":\"3\"}")).message);
		// Only variables read from the given fields take values here
		String sExpected = "\r\nPage\r\nkiwi" + D + " x 3" + D + " =  ()\r\n--\r\nTotal: \r\n\u001b@";
		assertEquals(sExpected, new String(printed(sExpected.length()), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void reportFiltersJoinTheWhereList() throws Exception
	{
		// The filter excludes plum, so the footer total is 10 plus 20, which gives 30.
		app.first("TPReporter_Plugin", "print", args("\"sessionindex\":0", printer(1).replace("stock.rpt", "big.rpt"), "", SESSION_FIELDS));
		String s = new String(printed(200), StandardCharsets.ISO_8859_1);
		assertTrue(s, s.contains("pear" + D) && s.contains("Total: 30" + D) && !s.contains("plum"));
	}

	@Test
	public void noRecordsPerPagePrintsOneRecordAPage() throws Exception
	{
		// A zero for records per page makes each record start its own page, so Page is printed 3
		// times.
		Files.write(new File(m_sFolder, "zero.rpt").toPath(), String.format(REPORT, "").replace("page=\"2\"", "page=\"0\"").getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("true", app.first("TPReporter_Plugin", "print", args("\"sessionindex\":0", printer(1).replace("stock.rpt", "zero.rpt"), "", SESSION_FIELDS)).message);
		String s = new String(printed(SESSION_REPORT.length() + 10), StandardCharsets.ISO_8859_1);
		assertEquals(3, s.split("Page").length - 1);
	}

	@Test
	public void printWithNoRowsAnswersError() throws Exception
	{
		// Session index 7 has no rows, so printing answers ERROR.
		assertEquals("ERROR", app.first("TPReporter_Plugin", "print", args("\"sessionindex\":7", printer(1), "", SESSION_FIELDS)).status);
	}

	private String message(int nType, String sRecipients, String sMore)
	{
		// The tests use type 0 for email and type 1 for SMS.
		return "\"message\":{\"systemfolder\":\"" + m_sFolder + "\",\"report\":\"stock.rpt\",\"type\":" + nType
			+ ",\"recipients\":\"" + sRecipients + "\",\"subject\":\"Stock\"" + sMore + "}";
	}

	@Test
	public void emailsTheReportAsBodyOrAttachment() throws Exception
	{
		// exec hands back a call id, and resultsOf later reads the results of that call by this
		// id.
		int nCall = app.exec("TPReporter_Plugin", "message", args("\"sessionindex\":0", "", message(0, "a@example.com", ""), SESSION_FIELDS));
		app.waitFor(300);
		Intent pMail = shadowOf(app.activity).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND_MULTIPLE, pMail.getAction());
		assertEquals("a@example.com", pMail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Stock", pMail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(SESSION_REPORT, pMail.getStringExtra(Intent.EXTRA_TEXT));
		app.takeStartedActivities();
		// Once the started activity is taken, the call's second result is the message-sent event.
		assertEquals("{\"EVENT\":\"MESSAGE SENT\"}", app.resultsOf(nCall).get(1).message);

		app.exec("TPReporter_Plugin", "message", args("\"sessionindex\":0", "", message(0, "a@example.com", ",\"asattachment\":true"), SESSION_FIELDS));
		app.waitFor(300);
		// As an attachment, the report leaves the body empty and is written in UTF-8 to
		// temp/message.txt.
		assertEquals("", shadowOf(app.activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TEXT));
		File pAttachment = new File(Environment.getExternalStorageDirectory(), "fielddata1/data/temp/message.txt");
		assertEquals(SESSION_REPORT, new String(Files.readAllBytes(pAttachment.toPath()), StandardCharsets.UTF_8));

		// A report's subject read empty from the last record leaves the caller's
		app.first("TPDB_Plugin", "post", "[[{\"table\":{\"sessionindex\":\"0\",\"sessiondata\":true}},{\"fields\":[{\"name\":\"Field1\",\"value\":\"fig\"},{\"name\":\"Field2\",\"value\":\"\"}]},{}]]");
		// The added variable fills message_subject from Field2, which is empty in the last record,
		// fig.
		Files.write(new File(m_sFolder, "subject.rpt").toPath(), String.format(REPORT, "").replace("<definevars>\n",
			"<definevars>\n<var name=\"message_subject\" type=\"db\" datatype=\"string\" source=\"Field2\"/>\n").getBytes(StandardCharsets.ISO_8859_1));
		// Clearing the earlier activities makes the peek below see the new email.
		app.takeStartedActivities();
		app.exec("TPReporter_Plugin", "message", args("\"sessionindex\":0", "", message(0, "a@example.com", "").replace("stock.rpt", "subject.rpt"), SESSION_FIELDS));
		app.waitFor(300);
		assertEquals("Stock", shadowOf(app.activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void textsTheReportBySms() throws Exception
	{
		app.exec("TPReporter_Plugin", "message", args("\"sessionindex\":0", "", message(1, "5551234", ""), SESSION_FIELDS));
		app.waitFor(300);
		assertEquals("5551234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// The SMS goes to the recipients string and carries the whole report text.
		assertEquals(SESSION_REPORT, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}
}
