/*
 * Stand-in for the CipherLab barcode SDK (a vendor jar that no registry serves): only the members
 * that the app calls. The scanner service answers as broadcasts: SERVICE_CONNECTED once it is up,
 * and SOFTTRIGGER_DATA with the extra Decoder_Data = TYPE:DATA:LEN for a soft scan. The barcode
 * under the scanner is the run's setting cipherlab.barcode (TYPE:DATA); with none, a scan reads
 * nothing.
 */
package com.cipherlab.barcode;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration;

public class ReaderManager
{
	private final Context m_pContext;
	private final ReaderOutputConfiguration m_pConfig = new ReaderOutputConfiguration();
	private boolean m_bActive = true;
	private boolean m_bReleased = false;

	private ReaderManager(Context pContext)
	{
		m_pContext = pContext;
	}

	/** Binds the scanner service; it announces itself once the caller's thread has moved on. */
	public static ReaderManager InitInstance(Context pContext)
	{
		final ReaderManager pManager = new ReaderManager(pContext);
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				pManager.m_pContext.sendBroadcast(new Intent("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED"));
			}
		});
		return pManager;
	}

	public void Release()
	{
		m_bReleased = true;
	}

	public void SetActive(boolean bActive)
	{
		m_bActive = bActive;
	}

	public void Get_ReaderOutputConfiguration(ReaderOutputConfiguration pSettings)
	{
		_copy(m_pConfig, pSettings);
	}

	public void Set_ReaderOutputConfiguration(ReaderOutputConfiguration pSettings)
	{
		_copy(pSettings, m_pConfig);
	}

	private static void _copy(ReaderOutputConfiguration pFrom, ReaderOutputConfiguration pTo)
	{
		pTo.enableKeyboardEmulation = pFrom.enableKeyboardEmulation;
		pTo.autoEnterWay = pFrom.autoEnterWay;
		pTo.autoEnterChar = pFrom.autoEnterChar;
		pTo.showCodeLen = pFrom.showCodeLen;
		pTo.showCodeType = pFrom.showCodeType;
		pTo.szPrefixCode = pFrom.szPrefixCode;
		pTo.szSuffixCode = pFrom.szSuffixCode;
		pTo.useDelim = pFrom.useDelim;
	}

	/** Reads the barcode under the scanner and hands it to the app as the service does. */
	public void SoftScanTrigger()
	{
		String sBarcode = System.getProperty("cipherlab.barcode", "");
		int nDelim = sBarcode.indexOf(':');
		if (m_bReleased || !m_bActive || nDelim < 0)
			return;
		String sData = sBarcode.substring(nDelim + 1);
		char c = m_pConfig.useDelim;
		Intent pIntent = new Intent("com.cipherlab.barcodebaseapi.SOFTTRIGGER_DATA");
		pIntent.putExtra("Decoder_Data", sBarcode.substring(0, nDelim) + c + sData + c + sData.length());
		m_pContext.sendBroadcast(pIntent);
	}
}
