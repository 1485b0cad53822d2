/*
 * Opens a delimited file for reading with the given delimiter, passing both straight to javacsv's
 * reader.
 */
package com.midanor.thirdparty.csvreaderwriter.pts_modified;

import java.io.FileNotFoundException;

/**
 * Reads delimited files through javacsv's reader.
 */
public class CsvReader extends com.csvreader.CsvReader
{
	public CsvReader(String sFileName, char cDelimiter) throws FileNotFoundException
	{
		super(sFileName, cDelimiter);
	}
}
