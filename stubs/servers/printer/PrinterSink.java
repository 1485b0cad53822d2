package printer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a network or Bluetooth printer (the device is not had here): it listens on
 * 127.0.0.1, takes any number of connections, and writes every byte it receives to a file or to
 * its output, keeping a copy that it hands on through received().
 * Run: java stubs/servers/printer/PrinterSink.java PORT [FILE]
 */
public class PrinterSink extends Thread
{
	private final ServerSocket m_pServer;
	private final OutputStream m_pOut;
	private final ByteArrayOutputStream m_pReceived = new ByteArrayOutputStream();

	public PrinterSink(int nPort, OutputStream pOut) throws IOException
	{
		m_pServer = new ServerSocket(nPort, 5, InetAddress.getLoopbackAddress());
		m_pOut = pOut;
		setDaemon(true);
	}

	public int getPort()
	{
		return m_pServer.getLocalPort();
	}

	/** All bytes received so far. */
	public synchronized byte[] received()
	{
		return m_pReceived.toByteArray();
	}

	@Override
	public void run()
	{
		while (!m_pServer.isClosed())
		{
			try
			{
				final Socket pClient = m_pServer.accept();
				new Thread()
				{
					public void run()
					{
						take(pClient);
					}
				}.start();
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	private void take(Socket pClient)
	{
		byte[] aBuffer = new byte[4096];
		try (Socket s = pClient; InputStream in = s.getInputStream())
		{
			int n;
			while ((n = in.read(aBuffer)) > 0)
				synchronized (this)
				{
					m_pReceived.write(aBuffer, 0, n);
					if (m_pOut != null)
					{
						m_pOut.write(aBuffer, 0, n);
						m_pOut.flush();
					}
				}
		}
		catch (IOException e)
		{
			// the connection ended
		}
	}

	public void close() throws IOException
	{
		m_pServer.close();
	}

	public static void main(String[] args) throws IOException
	{
		OutputStream pOut = args.length > 1 ? new FileOutputStream(args[1], true) : System.out;
		PrinterSink pSink = new PrinterSink(Integer.parseInt(args[0]), pOut);
		System.err.println("Printer stand-in listening on 127.0.0.1:" + pSink.getPort());
		pSink.run();
	}
}
