package com.midanor.thirdparty.csvreaderwriter.pts_modified;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Writes delimited files through javacsv's writer, and can append to an existing file.
 * The file is opened at the first write, so setAppendToExisting applies until then.
 */
public class CsvWriter extends com.csvreader.CsvWriter
{
	private final FileSink m_pSink;

	public CsvWriter(String sFileName)
	{
		this(new FileSink(sFileName));
	}

	private CsvWriter(FileSink pSink)
	{
		super(pSink, ',');
		m_pSink = pSink;
	}

	/** true: records go after the existing file's content instead of replacing it. */
	public void setAppendToExisting(boolean bAppend)
	{
		m_pSink.m_bAppend = bAppend;
	}

	private static class FileSink extends Writer
	{
		private final String m_sFileName;
		private boolean m_bAppend = false;
		private Writer m_pOut = null;

		FileSink(String sFileName)
		{
			m_sFileName = sFileName;
		}

		@Override
		public void write(char[] buf, int off, int len) throws IOException
		{
			if (m_pOut == null)
				m_pOut = new OutputStreamWriter(new FileOutputStream(m_sFileName, m_bAppend), Charset.forName("ISO-8859-1"));
			m_pOut.write(buf, off, len);
		}

		@Override
		public void flush() throws IOException
		{
			if (m_pOut != null)
				m_pOut.flush();
		}

		@Override
		public void close() throws IOException
		{
			if (m_pOut != null)
				m_pOut.close();
		}
	}
}
