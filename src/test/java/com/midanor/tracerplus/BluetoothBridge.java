/*
 * Fakes Bluetooth pairing by routing each paired device's serial link to a local TCP port. pair
 * stores an address-to-port entry and hands the adapter a fresh bonded set. DeviceShadow gives
 * each new socket the port found under its device's address. SocketShadow opens a loopback TCP
 * socket on connect and serves that socket's streams. The two static collections are shared by
 * every caller that loads this class. s_pPorts only ever grows.
 */
package com.midanor.tracerplus;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stands in for paired Bluetooth devices: a device paired here has a serial (RFCOMM) link that
 * goes to a TCP port on this machine, where a stand-in (a printer sink, an ELM327 adapter)
 * listens. Registered in robolectric.properties.
 */
public class BluetoothBridge
{
	/**
	 * Maps a device address to the port its link opens. Entries are never removed, so a name
	 * paired twice leaves its old address here too.
	 */
	private static final Map<String, Integer> s_pPorts = new HashMap<String, Integer>();
	/**
	 * The devices handed to the adapter as bonded. At most one per name, because pair drops any
	 * earlier device with the same name.
	 */
	private static final Set<BluetoothDevice> s_pBonded = new HashSet<BluetoothDevice>();

	/** Pairs a device of that name whose serial link goes to 127.0.0.1:nPort. */
	public static void pair(String sName, int nPort)
	{
		// Re-pairing a name replaces its device instead of listing it twice.
		s_pBonded.removeIf(d -> d.getName().equals(sName));
		// The last byte counts the ports stored so far. The first pair gets 00:11:22:33:44:01 and
		// the second gets :02, even when the second reuses a name, so every pair gets a fresh
		// address.
		String sAddress = String.format("00:11:22:33:44:%02X", s_pPorts.size() + 1);
		BluetoothDevice pDevice = ShadowBluetoothDevice.newInstance(sAddress);
		shadowOf(pDevice).setName(sName);
		s_pPorts.put(sAddress, nPort);
		s_pBonded.add(pDevice);
		BluetoothAdapter pAdapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(pAdapter).setEnabled(true);
		// The adapter gets a copy, so later changes to s_pBonded reach it only through the next
		// pair.
		shadowOf(pAdapter).setBondedDevices(new HashSet<BluetoothDevice>(s_pBonded));
	}

	/** Pairs each NAME=PORT of a comma-separated list. */
	public static void pairAll(String sList)
	{
		// An empty list splits into one empty entry, which has no '=' and pairs nothing. The last
		// '=' splits the entry, so a name may itself contain '='. A port that is not a number
		// makes parseInt throw.
		for (String sPair : sList.split(","))
			if (sPair.contains("="))
				pair(sPair.substring(0, sPair.lastIndexOf('=')), Integer.parseInt(sPair.substring(sPair.lastIndexOf('=') + 1)));
	}

	@Implements(BluetoothDevice.class)
	public static class DeviceShadow extends ShadowBluetoothDevice
	{
		@RealObject
		private BluetoothDevice m_pReal;

		@Implementation
		@Override
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException
		{
			// The socket is built through Robolectric, so its calls reach SocketShadow.
			BluetoothSocket pSocket = Shadow.newInstanceOf(BluetoothSocket.class);
			((SocketShadow) Shadow.extract(pSocket)).m_nPort = s_pPorts.getOrDefault(m_pReal.getAddress(), -1);
			return pSocket;
		}
	}

	@Implements(BluetoothSocket.class)
	public static class SocketShadow
	{
		private int m_nPort = -1;
		private Socket m_pSocket = null;

		@Implementation
		protected void connect() throws IOException
		{
			// A device with no stored port answers connect with an IOException, as an unreachable
			// device would. A port where nothing listens fails in the Socket constructor with an
			// IOException as well.
			if (m_nPort < 0)
				throw new IOException("No device answers");
			m_pSocket = new Socket("127.0.0.1", m_nPort);
		}

		@Implementation
		protected boolean isConnected()
		{
			// False before connect and after close.
			return m_pSocket != null && m_pSocket.isConnected() && !m_pSocket.isClosed();
		}

		@Implementation
		protected InputStream getInputStream() throws IOException
		{
			if (m_pSocket == null)
				throw new IOException("Not connected");
			return m_pSocket.getInputStream();
		}

		@Implementation
		protected OutputStream getOutputStream() throws IOException
		{
			if (m_pSocket == null)
				throw new IOException("Not connected");
			return m_pSocket.getOutputStream();
		}

		@Implementation
		protected void close() throws IOException
		{
			// Closing before any connect does nothing. Closing the TCP socket also closes the
			// streams taken from it.
			if (m_pSocket != null)
				m_pSocket.close();
		}
	}
}
