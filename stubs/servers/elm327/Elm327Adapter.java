package elm327;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for an ELM327 OBD-II adapter and the vehicle behind it (the device is not had here).
 * It listens on 127.0.0.1 and answers, on each connection, the AT commands and the OBD requests
 * for PIDs 01 01, 01 0C, 01 1C, 01 42, 03 and 09 02 as an adapter does, every reply ended by its
 * ">" prompt, encoding the vehicle values it is given:
 *   rpm=1850  voltage=13.8  vin=1FTFW1ET5DFC10312  mil=true  codes=P0133,C0300  obd=01
 *   supported=misfire,fuel,components,catalyst,evap,o2sensor,o2heater,egr  incomplete=catalyst
 * A value left out is answered with NO DATA. Run: java stubs/servers/elm327/Elm327Adapter.java PORT [vehicle.properties]
 */
public class Elm327Adapter extends Thread
{
	private static final List<String> BYTE_B = Arrays.asList("misfire", "fuel", "components");
	private static final List<String> BYTES_CD = Arrays.asList("catalyst", "heatcat", "evap", "air", "acrefrig", "o2sensor", "o2heater", "egr");

	private final ServerSocket m_pServer;
	private final Properties m_pVehicle;

	public Elm327Adapter(int nPort, Properties pVehicle) throws IOException
	{
		m_pServer = new ServerSocket(nPort, 5, InetAddress.getLoopbackAddress());
		m_pVehicle = pVehicle;
		setDaemon(true);
	}

	public int getPort()
	{
		return m_pServer.getLocalPort();
	}

	@Override
	public void run()
	{
		while (!m_pServer.isClosed())
		{
			try (Socket pClient = m_pServer.accept())
			{
				serve(pClient.getInputStream(), pClient.getOutputStream());
			}
			catch (IOException e)
			{
				// the connection ended; wait for the next one
			}
		}
	}

	public void close() throws IOException
	{
		m_pServer.close();
	}

	private void serve(InputStream in, OutputStream out) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1)
		{
			if (c != '\r')
			{
				sb.append((char) c);
				continue;
			}
			String sRequest = sb.toString().replace(" ", "").toUpperCase();
			sb.setLength(0);
			out.write((answer(sRequest) + "\r\r>").getBytes(StandardCharsets.US_ASCII));
			out.flush();
		}
	}

	/** The adapter's reply to one request, without its prompt. */
	public String answer(String sRequest)
	{
		if (sRequest.equals("ATZ"))
			return "\r\rELM327 v1.5";
		if (sRequest.startsWith("AT"))
			return "OK";
		try
		{
			switch (sRequest)
			{
				case "010C":
					return reply("41 0C", Math.round(Float.parseFloat(value("rpm")) * 4), 2);
				case "0142":
					return reply("41 42", Math.round(Float.parseFloat(value("voltage")) * 1000), 2);
				case "011C":
					return reply("41 1C", Integer.parseInt(value("obd"), 16), 1);
				case "0101":
					return monitorStatus();
				case "03":
					return troubleCodes();
				case "0902":
					return vin();
				default:
					return "NO DATA";
			}
		}
		catch (NullPointerException | NumberFormatException e)
		{
			return "NO DATA";
		}
	}

	private String value(String sName)
	{
		String s = m_pVehicle.getProperty(sName);
		if (s == null)
			throw new NullPointerException(sName);
		return s.trim();
	}

	private static String reply(String sHead, long nValue, int nBytes)
	{
		StringBuilder sb = new StringBuilder(sHead);
		for (int i = nBytes - 1; i >= 0; i--)
			sb.append(String.format(" %02X", (nValue >> (8 * i)) & 0xFF));
		return sb.toString();
	}

	private List<String> list(String sName)
	{
		return Arrays.asList(m_pVehicle.getProperty(sName, "").toLowerCase().replace(" ", "").split(","));
	}

	/** A: MIL and code count; B: tests of any engine; C: spark tests supported; D: those incomplete. */
	private String monitorStatus()
	{
		String[] aCodes = value("codes").isEmpty() ? new String[0] : value("codes").split(",");
		int a = (Boolean.parseBoolean(value("mil")) ? 0x80 : 0) | aCodes.length;
		int b = 0, cc = 0, d = 0;
		List<String> pSupported = list("supported"), pIncomplete = list("incomplete");
		for (int i = 0; i < BYTE_B.size(); i++)
		{
			b |= pSupported.contains(BYTE_B.get(i)) ? 1 << i : 0;
			b |= pIncomplete.contains(BYTE_B.get(i)) ? 0x10 << i : 0;
		}
		for (int i = 0; i < BYTES_CD.size(); i++)
		{
			cc |= pSupported.contains(BYTES_CD.get(i)) ? 1 << i : 0;
			d |= pIncomplete.contains(BYTES_CD.get(i)) ? 1 << i : 0;
		}
		return reply("41 01", ((long) a << 24) | (b << 16) | (cc << 8) | d, 4);
	}

	/** Mode 03 frames of three codes each, as ISO 9141 carries them. */
	private String troubleCodes()
	{
		String sCodes = value("codes");
		String[] aCodes = sCodes.isEmpty() ? new String[0] : sCodes.split(",");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < Math.max(1, (aCodes.length + 2) / 3); i++)
		{
			sb.append(i > 0 ? "\r" : "").append("43");
			for (int j = i * 3; j < i * 3 + 3; j++)
			{
				int n = 0;
				if (j < aCodes.length)
				{
					String s = aCodes[j].trim().toUpperCase();
					n = ("PCBU".indexOf(s.charAt(0)) << 14) | Integer.parseInt(s.substring(1), 16);
				}
				sb.append(String.format(" %02X %02X", n >> 8, n & 0xFF));
			}
		}
		return sb.toString();
	}

	/** Mode 09 PID 02: five frames, the first with three pad bytes and the first character. */
	private String vin()
	{
		String sVin = String.format("%17s", value("vin")).replace(' ', '\0');
		byte[] a = ("\0\0\0" + sVin).getBytes(StandardCharsets.US_ASCII);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 5; i++)
		{
			sb.append(i > 0 ? "\r" : "").append(String.format("49 02 %02X", i + 1));
			for (int j = 0; j < 4; j++)
				sb.append(String.format(" %02X", a[i * 4 + j]));
		}
		return sb.toString();
	}

	public static void main(String[] args) throws IOException
	{
		Properties pVehicle = new Properties();
		if (args.length > 1)
			try (FileReader r = new FileReader(args[1]))
			{
				pVehicle.load(r);
			}
		Elm327Adapter pAdapter = new Elm327Adapter(Integer.parseInt(args[0]), pVehicle);
		System.out.println("ELM327 stand-in listening on 127.0.0.1:" + pAdapter.getPort());
		pAdapter.run();
	}
}
