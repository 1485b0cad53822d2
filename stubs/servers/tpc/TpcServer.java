package tpc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the TPC sync server, the desktop program that the app syncs its tables with (it
 * cannot be had here). It listens on 127.0.0.1, serves each connection on its own thread, and
 * speaks the protocol as the app's client implements it: every message is a 47-character header
 * <msghdr type="..." id="..." len="..." /> and then its XML body of len characters.
 *
 * It holds tables and sync profiles read from a data file, keeps what it receives, and computes
 * every answer from what it holds. It holds no licences, so it always answers that the device
 * runs in trial mode. The data file, a line each:
 *   device DEV-0001                  a device that may log in (none listed: any device)
 *   table Orders Item,Qty            a table and its columns (column i is session field i)
 *   row Orders apple|10              a row of a table
 *   readonly Audit                   a table that takes no records
 *   profile 1 upload 0 Orders        profile 1 takes session 0's records into Orders
 *   profile 1 download Stock 1 [overwrite]   ... sends Stock's rows into session 1
 *   profile 1 delete 0 0 = apple     ... orders the device to delete session 0's records whose
 *                                    field 0 matches (= <> LIKE > >= < <=)
 *   profile 2 live 0 Stock           live mode of profile 2: session 0 reads and writes Stock
 * Run: java stubs/servers/tpc/TpcServer.java PORT DATAFILE
 */
public class TpcServer extends Thread
{
	static final int OK = 2, HEARTBEAT = 3, LOGIN = 10, LOGIN_RESPONSE = 11, LOGOUT = 12, SYNC_REQUEST = 13, DATA_REQUEST = 14,
		DATA_RESPONSE = 15, DATA_RECORDS = 16, POST_DATA = 17, DELETE_DATA = 18, SYNC_COMPLETE = 19, SYNC_RESPONSE = 20,
		LIVE_COUNT = 28, LIVE_SELECT = 29, ERROR = 1;
	static final String[] OPERATORS = {"=", "<>", "LIKE", ">", ">=", "<", "<="};
	/** Records in one data records message that the server sends, and that it asks the device for. */
	static final int RECORDS_PER_MESSAGE = 2, RECORDS_PER_DEVICE_MESSAGE = 50;

	public static class Table
	{
		public final List<String> columns;
		public final List<String[]> rows = new ArrayList<String[]>();
		boolean m_bReadOnly = false;

		Table(List<String> pColumns)
		{
			columns = pColumns;
		}
	}

	private final ServerSocket m_pServer;
	private final PrintStream m_pLog;
	public final Map<String, Table> tables = new LinkedHashMap<String, Table>();
	private final Set<String> m_pDevices = new HashSet<String>();
	private final Map<Integer, List<String[]>> m_pProfiles = new LinkedHashMap<Integer, List<String[]>>();

	public TpcServer(int nPort, Reader pData, PrintStream pLog) throws IOException
	{
		m_pLog = pLog;
		BufferedReader r = new BufferedReader(pData);
		String sLine;
		while ((sLine = r.readLine()) != null)
		{
			String[] a = sLine.trim().split("\\s+", 3);
			if (a[0].equals("device"))
				m_pDevices.add(a[1]);
			else if (a[0].equals("table"))
				tables.put(a[1], new Table(Arrays.asList(a[2].split(","))));
			else if (a[0].equals("row"))
				tables.get(a[1]).rows.add(a[2].split("\\|", -1));
			else if (a[0].equals("readonly"))
				tables.get(a[1]).m_bReadOnly = true;
			else if (a[0].equals("profile"))
				m_pProfiles.computeIfAbsent(Integer.valueOf(a[1]), k -> new ArrayList<String[]>()).add(a[2].split("\\s+"));
		}
		m_pServer = new ServerSocket(nPort, 10, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	public int getPort()
	{
		return m_pServer.getLocalPort();
	}

	public void close() throws IOException
	{
		m_pServer.close();
	}

	@Override
	public void run()
	{
		while (!m_pServer.isClosed())
		{
			try
			{
				final Socket s = m_pServer.accept();
				// an accept under way can still take a connection as the server closes
				if (m_pServer.isClosed())
				{
					s.close();
					break;
				}
				new Thread()
				{
					public void run()
					{
						new Connection(s).serve();
					}
				}.start();
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	private void log(String s)
	{
		if (m_pLog != null)
			m_pLog.println(s);
	}

	/** One message: its id and its body. */
	static class Msg
	{
		final int id;
		final Element body;

		Msg(int nId, Element pBody)
		{
			id = nId;
			body = pBody;
		}

		String text(String sTag, String sDefault)
		{
			NodeList l = body.getElementsByTagName(sTag);
			return l.getLength() > 0 ? l.item(0).getTextContent() : sDefault;
		}

		int number(String sTag, int nDefault)
		{
			return Integer.parseInt(text(sTag, String.valueOf(nDefault)).trim());
		}

		List<Element> all(String sTag)
		{
			List<Element> p = new ArrayList<Element>();
			NodeList l = body.getElementsByTagName(sTag);
			for (int i = 0; i < l.getLength(); i++)
				p.add((Element) l.item(i));
			return p;
		}
	}

	static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	class Connection
	{
		private final Socket m_pSocket;
		private Reader m_pIn;
		private Writer m_pOut;

		Connection(Socket pSocket)
		{
			m_pSocket = pSocket;
		}

		void serve()
		{
			try (Socket s = m_pSocket)
			{
				m_pIn = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
				m_pOut = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
				Msg m;
				while ((m = read()) != null && m.id != LOGOUT)
					answer(m);
			}
			catch (Exception e)
			{
				log("connection ended: " + e);
			}
		}

		private String readChars(int n) throws IOException
		{
			char[] a = new char[n];
			int nRead = 0;
			while (nRead < n)
			{
				int k = m_pIn.read(a, nRead, n - nRead);
				if (k < 0)
					return null;
				nRead += k;
			}
			return new String(a);
		}

		Msg read() throws Exception
		{
			String sHeader = readChars(47);
			if (sHeader == null)
				return null;
			Element h = parse(sHeader);
			String sBody = readChars(Integer.parseInt(h.getAttribute("len")));
			return new Msg(Integer.parseInt(h.getAttribute("id")), sBody.isEmpty() ? parse("<msg/>") : parse(sBody));
		}

		/** The next message that is not a heartbeat. */
		Msg next() throws Exception
		{
			Msg m;
			while ((m = read()) != null && m.id == HEARTBEAT)
				;
			if (m == null)
				throw new IOException("the device closed the connection");
			return m;
		}

		private Element parse(String s) throws Exception
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(s))).getDocumentElement();
		}

		void send(int nType, int nId, String sData) throws IOException
		{
			String sBody = String.format("<msg type=\"%03d\" id=\"%03d\">%s</msg>", nType, nId, sData == null ? "" : "<md>" + sData + "</md>");
			m_pOut.write(String.format("<msghdr type=\"%03d\" id=\"%03d\" len=\"%010d\" />", nType, nId, sBody.length()));
			m_pOut.write(sBody);
			m_pOut.flush();
		}

		void answer(Msg m) throws Exception
		{
			switch (m.id)
			{
				case LOGIN:
				{
					Element c = m.all("client").get(0);
					String sDevice = c.getAttribute("d_id");
					boolean bAuthorized = m_pDevices.isEmpty() || m_pDevices.contains(sDevice);
					log("login " + sDevice + (bAuthorized ? "" : " refused"));
					send(2, LOGIN_RESPONSE, "<auth>" + bAuthorized + "</auth><trial>true</trial><comment>"
						+ (bAuthorized ? "Trial mode: no licence is held." : "Device " + esc(sDevice) + " is not authorized.") + "</comment>");
					break;
				}
				case SYNC_REQUEST:
					sync(m.number("prof_id", -1));
					break;
				case LIVE_SELECT:
				{
					int nSession = m.number("s_idx", -1);
					Table t = liveTable(m);
					List<String[]> pRows = t == null ? new ArrayList<String[]>() : matching(t, m);
					int nFrom = 0, nCount = pRows.size();
					for (Element l : m.all("lm"))
					{
						nFrom = Math.max(0, Integer.parseInt(l.getAttribute("sr")));
						if (Integer.parseInt(l.getAttribute("rc")) >= 0)
							nCount = Integer.parseInt(l.getAttribute("rc"));
					}
					pRows = pRows.subList(Math.min(nFrom, pRows.size()), Math.min(pRows.size(), nFrom + nCount));
					send(3, DATA_RECORDS, records(nSession, t == null ? new ArrayList<String>() : t.columns, pRows));
					break;
				}
				case LIVE_COUNT:
				{
					Table t = liveTable(m);
					send(3, LIVE_COUNT, "<ttlrecs>" + (t == null ? 0 : matching(t, m).size()) + "</ttlrecs>");
					break;
				}
				case POST_DATA:
					livePost(m);
					break;
				case DELETE_DATA:
				{
					Table t = liveTable(m);
					if (t == null)
					{
						send(2, ERROR, "<comment>No live table for this profile.</comment>");
						break;
					}
					List<String[]> pRows = matching(t, m);
					t.rows.removeAll(pRows);
					log(liveName(m) + " -= " + pRows.size() + " rows");
					send(2, OK, null);
					break;
				}
				default:
					break;
			}
		}

		private String liveName(Msg m)
		{
			for (String[] s : m_pProfiles.getOrDefault(m.number("prof_id", -1), new ArrayList<String[]>()))
				if (s[0].equals("live") && Integer.parseInt(s[1]) == m.number("proc_id", 0) - 1)
					return s[2];
			return null;
		}

		private Table liveTable(Msg m)
		{
			String sName = liveName(m);
			return sName == null ? null : tables.get(sName);
		}

		/** The rows that the message's filters (field index from 1, operator code) let through; a filter on no field (index below 1) lets every row through. */
		private List<String[]> matching(Table t, Msg m)
		{
			List<Element> pFilters = m.all("filter");
			boolean bOr = !m.all("filters").isEmpty() && m.all("filters").get(0).getAttribute("flt_type").equals("1");
			List<String[]> pResult = new ArrayList<String[]>();
			for (String[] r : t.rows)
			{
				boolean bMatch = !bOr || pFilters.isEmpty();
				for (Element f : pFilters)
				{
					int nColumn = Integer.parseInt(f.getAttribute("f_idx")) - 1;
					boolean b = nColumn < 0 || compare(nColumn < r.length ? r[nColumn] : "", OPERATORS[Integer.parseInt(f.getAttribute("flt_op"))], f.getTextContent());
					bMatch = bOr ? bMatch || b : bMatch && b;
				}
				if (bMatch)
					pResult.add(r);
			}
			return pResult;
		}

		private void livePost(Msg m) throws Exception
		{
			Table t = liveTable(m);
			if (t == null || t.m_bReadOnly)
			{
				send(2, ERROR, "<comment>This table takes no records.</comment>");
				return;
			}
			List<String[]> pNew = received(m, t.columns, false);
			if (m.all("filter").isEmpty())
				t.rows.addAll(pNew);
			else
			{
				// an edit: the rows that the filters match take the new values
				List<String[]> pRows = matching(t, m);
				boolean bAppend = Boolean.parseBoolean(m.all("filters").get(0).getAttribute("apndnotfnd"));
				List<Integer> pColumns = columnsOf(m, t.columns, false);
				for (String[] r : pRows)
					for (int i = 0; i < pColumns.size(); i++)
						if (pColumns.get(i) >= 0 && !pNew.isEmpty())
							r[pColumns.get(i)] = pNew.get(0)[pColumns.get(i)];
				if (pRows.isEmpty() && bAppend)
					t.rows.addAll(pNew);
			}
			log(liveName(m) + " <- " + pNew.size() + " rows");
			send(2, OK, null);
		}

		/**
		 * For each field of the message, the table column it holds: the same position when the fields
		 * come in the order the server asked for them, else f_idx, FieldN or the column name.
		 */
		private List<Integer> columnsOf(Msg m, List<String> pColumns, boolean bInOrder)
		{
			List<Integer> p = new ArrayList<Integer>();
			List<Element> pFields = m.all("fn");
			for (int i = 0; i < pFields.size(); i++)
			{
				Element f = pFields.get(i);
				String sName = f.getTextContent().trim();
				if (bInOrder)
					p.add(i < pColumns.size() ? i : -1);
				else if (!f.getAttribute("f_idx").isEmpty())
					p.add(Integer.parseInt(f.getAttribute("f_idx")));
				else if (sName.matches("Field[0-9]+"))
					p.add(Integer.parseInt(sName.substring(5)) - 1);
				else
					p.add(pColumns.indexOf(sName));
			}
			return p;
		}

		/** The records of a message as table rows. */
		private List<String[]> received(Msg m, List<String> pColumns, boolean bInOrder)
		{
			List<Integer> pMap = columnsOf(m, pColumns, bInOrder);
			List<String[]> pRows = new ArrayList<String[]>();
			for (Element rec : m.all("rec"))
			{
				String[] r = new String[pColumns.size()];
				Arrays.fill(r, "");
				NodeList l = rec.getElementsByTagName("fld");
				for (int i = 0; i < l.getLength() && i < pMap.size(); i++)
					if (pMap.get(i) >= 0 && pMap.get(i) < r.length)
						r[pMap.get(i)] = l.item(i).getTextContent();
				pRows.add(r);
			}
			return pRows;
		}

		private String fields(List<String> pColumns)
		{
			StringBuilder sb = new StringBuilder("<flds>");
			for (int i = 0; i < pColumns.size(); i++)
				sb.append("<fn f_idx=\"").append(i).append("\">").append(esc(pColumns.get(i))).append("</fn>");
			return sb.append("</flds>").toString();
		}

		private String records(int nSession, List<String> pColumns, List<String[]> pRows)
		{
			StringBuilder sb = new StringBuilder("<opts><dttype>0</dttype><s_idx>" + nSession + "</s_idx><dd_idx>-1</dd_idx>");
			sb.append(fields(pColumns)).append("<recs recsinmsg=\"").append(pRows.size()).append("\">");
			for (String[] r : pRows)
			{
				sb.append("<rec>");
				for (int i = 0; i < r.length; i++)
					sb.append("<fld f_idx=\"").append(i).append("\">").append(esc(r[i])).append("</fld>");
				sb.append("</rec>");
			}
			return sb.append("</recs></opts>").toString();
		}

		private String request(int nDirection, int nUpdate, int nSession, boolean bCountOnly, int nTotal, List<String> pColumns)
		{
			return "<opts><syncdir>" + nDirection + "</syncdir><syncut>" + nUpdate + "</syncut><dttype>0</dttype><s_idx>" + nSession
				+ "</s_idx><dd_idx>-1</dd_idx><rcnt_only>" + bCountOnly + "</rcnt_only><recs_pmsg>" + (nDirection == 1 ? RECORDS_PER_DEVICE_MESSAGE : RECORDS_PER_MESSAGE)
				+ "</recs_pmsg><ttlrecs>" + nTotal + "</ttlrecs></opts>" + fields(pColumns);
		}

		/** Runs a profile's steps; the sync completes when each step has. */
		private void sync(int nProfile) throws Exception
		{
			List<String[]> pSteps = new ArrayList<String[]>();
			for (String[] s : m_pProfiles.getOrDefault(nProfile, new ArrayList<String[]>()))
				if (!s[0].equals("live"))
					pSteps.add(s);
			send(2, SYNC_RESPONSE, "<proc_cnt>" + pSteps.size() + "</proc_cnt>");
			if (pSteps.isEmpty())
			{
				send(3, SYNC_COMPLETE, "<res success=\"false\" witherrors=\"true\">Profile " + nProfile + " is not known.</res>");
				return;
			}
			for (String[] s : pSteps)
			{
				send(2, HEARTBEAT, null);
				boolean bDone = s[0].equals("upload") ? upload(Integer.parseInt(s[1]), tables.get(s[2]))
					: s[0].equals("download") ? download(tables.get(s[1]), Integer.parseInt(s[2]), s.length > 3 && s[3].equals("overwrite"))
					: delete(Integer.parseInt(s[1]), s[2], s[3], s.length > 4 ? s[4] : "");
				if (!bDone)
				{
					log("sync of profile " + nProfile + " failed at " + String.join(" ", s));
					return;
				}
			}
			send(3, SYNC_COMPLETE, "<res success=\"true\" witherrors=\"false\">Sync complete.</res>");
		}

		private boolean upload(int nSession, Table t) throws Exception
		{
			send(3, DATA_REQUEST, request(1, 0, nSession, true, 0, t.columns));
			if (next().number("ttlrecs", 0) <= 0)
				return true;
			send(3, DATA_REQUEST, request(1, 0, nSession, false, 0, t.columns));
			Msg m = next();
			if (m.id != DATA_RESPONSE)
				return false;
			while ((m = next()).id == DATA_RECORDS)
			{
				if (t.m_bReadOnly)
				{
					send(2, ERROR, "<comment>This table takes no records.</comment>");
					return false;
				}
				List<String[]> pRows = received(m, t.columns, true);
				t.rows.addAll(pRows);
				log("received " + pRows.size() + " rows from session " + nSession);
				send(2, OK, null);
			}
			return m.id == OK;
		}

		private boolean download(Table t, int nSession, boolean bOverwrite) throws Exception
		{
			send(3, DATA_REQUEST, request(0, bOverwrite ? 1 : 0, nSession, false, t.rows.size(), t.columns));
			if (next().id != DATA_RESPONSE || next().id != OK)
				return false;
			for (int i = 0; i < t.rows.size(); i += RECORDS_PER_MESSAGE)
			{
				send(3, DATA_RECORDS, records(nSession, t.columns, t.rows.subList(i, Math.min(t.rows.size(), i + RECORDS_PER_MESSAGE))));
				if (next().id != OK)
					return false;
			}
			send(2, OK, null);
			log("sent " + t.rows.size() + " rows to session " + nSession);
			return true;
		}

		private boolean delete(int nSession, String sField, String sOperator, String sValue) throws Exception
		{
			send(3, DELETE_DATA, "<opts><dttype>0</dttype><s_idx>" + nSession + "</s_idx><dd_idx>-1</dd_idx></opts><filterfields filtertype=\"0\">"
				+ "<filterfield f_idx=\"" + sField + "\" compareoperator=\"" + esc(sOperator) + "\" filtervalue=\"" + esc(sValue) + "\" /></filterfields>");
			return next().id == OK;
		}
	}

	/** value op operand, numerically when both are numbers; LIKE with % and _. */
	static boolean compare(String sValue, String sOperator, String sOperand)
	{
		if (sOperator.equals("LIKE"))
			return sValue.toLowerCase().matches(sOperand.toLowerCase().replace(".", "\\.").replace("%", ".*").replace("_", "."));
		int n;
		try
		{
			n = Double.compare(Double.parseDouble(sValue), Double.parseDouble(sOperand));
		}
		catch (NumberFormatException e)
		{
			n = sValue.compareTo(sOperand);
		}
		switch (sOperator)
		{
			case "=": return n == 0;
			case "<>": return n != 0;
			case ">": return n > 0;
			case ">=": return n >= 0;
			case "<": return n < 0;
			default: return n <= 0;
		}
	}

	public static void main(String[] args) throws IOException
	{
		TpcServer pServer = new TpcServer(Integer.parseInt(args[0]), new FileReader(args[1]), System.out);
		System.out.println("TPC server stand-in listening on 127.0.0.1:" + pServer.getPort());
		pServer.run();
	}
}
