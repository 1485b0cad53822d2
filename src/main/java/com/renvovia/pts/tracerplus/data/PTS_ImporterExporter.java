/*
 * Copies rows between text files and the app's SQLite session tables through PTS_TPDB, and writes
 * session rows out as delimited, fixed-width, HTML or XML files. The setters fill member fields
 * that the import and export methods read on every call, so settings must be made before the call
 * they should affect. An import recreates and empties the target table, inserts every record in
 * one transaction through a statement compiled from the first record's width, then can rename the
 * source file and ask the media scanner to pick up the change. An export counts the matching rows,
 * reads them in blocks of 1000, writes signature and image data to separate files in a bin folder
 * beside the output, and ends with a media scan broadcast.
 */
package com.renvovia.pts.tracerplus.data;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.renvovia.pts.data.PTS_DBFilterField;
import com.midanor.lib.general.PTS_GenLib;
import com.midanor.lib.general.PTS_SingleMediaScanner;
import com.midanor.thirdparty.csvreaderwriter.pts_modified.CsvReader;
import com.midanor.thirdparty.csvreaderwriter.pts_modified.CsvWriter;
import com.midanor.tracerplus.oem.TP_OEM;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds one set of import and export settings; the same instance can be reused, and each call
 * reads the fields as they stand at that moment.
 */
public class PTS_ImporterExporter {

	static final String STR_LOG_TAG = "PTS_ImporterExporter";

	public static String STR_SUBDIR_FOLDERPATH_EXPORT = "/data/exported/";
	public static String STR_SUBDIR_FOLDERPATH_IMPORT = "/data/for_import/";
	/**
	 * Appended to the folder of the export file to form the folder that receives signature and
	 * image files.
	 */
	public static String STR_SUBDIR_FOLDERPATH_EXPORT_BIN = "/bin/";
	/**
	 * Used as a String.format pattern with the record id, the one-based session number and the
	 * one-based field number; the extension is added after formatting.
	 */
	public static String FMT_BLOB_FILENAME_NOEXT = "";
	/**
	 * Extension given to files for Signature fields, while Image fields get the jpg one below.
	 */
	public static String STR_FILEEXT_BMP = ".bmp";
	public static String STR_FILEEXT_JPG = ".jpg";

	/**
	 * Used as a regular expression in replaceAll, so every match is removed from a display name
	 * before it becomes an XML element name.
	 */
	public static String XML11PATTERN = "";

	/* Member Variables */
	private CordovaInterface m_pContext = null;
	/**
	 * Shared by both directions: CsvReader splits imported records on it and CsvWriter separates
	 * exported fields with it.
	 */
	private char m_cDelimiter = '\t';
	private boolean m_bArchiveAfterImport = false;
	/**
	 * When set, every exported delimited field is wrapped in double quotes, not just those that
	 * need it.
	 */
	private boolean m_bWrapInQuotes = false;
	/**
	 * Passed to the delimited and raw writers; for XML it makes the existing file be parsed and
	 * extended instead of replaced.
	 */
	private boolean m_bAppendToExisting = false;
	private ePTS_FileFormat m_eFileFormat = ePTS_FileFormat.eDelimited;
	/**
	 * Checked after each row is written, so a limit of 0 still lets one row through; a limit of 50
	 * stops right after the 50th row.
	 */
	private int m_nMaxRowsToImportExport = -1; // Negative means no limit
	
	/**
	 * Chooses the writer exportToFile builds; imports always parse delimited text whatever this is
	 * set to.
	 */
	public enum ePTS_FileFormat {
		eDelimited,
		eFixedWidth,
		eXml,
		eHtml }
	
	public PTS_ImporterExporter(CordovaInterface pContextToSet) {
		m_pContext = pContextToSet;
	}

	public void setFileFormat(ePTS_FileFormat eFormat) {
		m_eFileFormat = eFormat;
	}

	public void setDelimiter(char cDel) {
		m_cDelimiter = cDel;
	}

	public void setArchiveAfterImport(boolean bArchive) {
		m_bArchiveAfterImport = bArchive;
	}

	public void setWrapInQuotes(boolean bValue) {
		m_bWrapInQuotes = bValue;
	}

	public void setAppendToExisting(boolean bValue) {
		m_bAppendToExisting = bValue;
	}
	
	public void setMaxRowsToImportExport(int nValue) {
		m_nMaxRowsToImportExport = nValue;
	}

	/**
	 * Returns true only when the whole file was committed; a missing file, a table that cannot be
	 * created, or any exception gives false, and exceptions are logged rather than thrown.
	 */
	public boolean importFromFile(String sFileNameWithPath, String sTableName) {
		boolean bImported = false;
		int nRowsImported = 0;
		CsvReader pReader = null;
		boolean bResult = false;

		try {
			// Checked before the table is touched, so a missing file leaves the table's existing
			// rows in place.
			File fImportFile = new File(sFileNameWithPath);
			if ( fImportFile.exists() == false ) {
				return false;
			}
			
			pReader = new CsvReader(sFileNameWithPath, m_cDelimiter);

			PTS_TPDB pTPDB = new PTS_TPDB(m_pContext);
			
			Vector<Object> vFieldDescrList = new Vector<Object> ();
			
			// =====================================
			// Create the table...
			bResult = pTPDB.createSessionTable(sTableName);
			if ( bResult == false ) {
				Log.d(STR_LOG_TAG, "Failed creating session table for import.");
				return false;
			}
			// The table is emptied before inserting, so an import replaces its contents instead of
			// adding to them.
			pTPDB.deleteData(sTableName);

			// ===================================
			// Process the file
			pTPDB.startTransaction();

			SQLiteStatement pStmnt = null;
			Boolean bColsInitialized = false;
			// The first record decides the column count, and later records bind exactly that many
			// values; extra columns in later records are not read.
			int nColCount = PTS_TPDB.INT_DB_MAX_SESSIONFIELDS; // Will be overwritten
			try {
				while(pReader.readRecord()) {
					// ---------------------------------
					// Get the column count
					if ( bColsInitialized == false ) {
						nColCount = pReader.getColumnCount();
					}
					
					for (int i = 0; i < nColCount; i++) {
						// Create the statement if it doesnt already exist					
						if ( bColsInitialized == false ) {
							// Compiled once and reused for every row; if the first record has no
							// columns the loop never runs, the statement stays null, and the
							// execute call throws, rolling the import back.
							pStmnt = pTPDB.getCompiledInsertStatement(sTableName, nColCount);
							bColsInitialized = true;
						}
						
						// Parameters are one-based, so column 0 of a record goes to parameter 1;
						// every value is bound as text, and each row rebinds all positions,
						// overwriting the previous row's values.
						pStmnt.bindString(i+1, pReader.get(i));
					}
					
					pStmnt.execute();
					++nRowsImported;
					
					// The limit counts inserted rows, so with a limit of 10 the tenth insert is
					// the last and the commit below still runs.
					if ( (m_nMaxRowsToImportExport >= 0) && (nRowsImported >= m_nMaxRowsToImportExport) ) {
						break;
					}
				}
				// Commit only after the loop ends, so the rows appear in the table together or, on
				// failure, not at all.
				pTPDB.commitTransaction();
			}catch(Exception e1) {
				// A row that fails rolls the whole import back
				pTPDB.rollbackTransaction();
				// Rethrown so the outer catch logs it and returns false; the archive step below is
				// then skipped, leaving the file where it was.
				throw e1;
			}finally {
				if ( pStmnt != null ) {
					pStmnt.close();
				}
				// Runs after both commit and rollback, together with closing the statement and
				// reader, so neither path leaves the database writer or the file open.
				pTPDB.getSQLDatabase().closePTSDBWriter();
				if (pReader != null) {
					pReader.close();
				}
			}
			

			// If we make it here, then success
			bImported = true;
			
			// NOW, if 'm_bArchiveAfterImport', rename the original file so it
			// will not be re-used

			if ( m_bArchiveAfterImport ) {
				// Runs only after a successful commit; a rename failure is logged inside and does
				// not change the true result.
				_archiveImportFile(sFileNameWithPath);
			}
		
		} catch (Exception e) {
			Log.d(STR_LOG_TAG,
					"importFromFile: Exception: " + e.getMessage());
			bImported = false;
		}

		return bImported;
	}
	

	/*
	 * ---------------------------------------------------------------
	 * Forms Drop down import method... 
	 * ---------------------------------------------------------------
	 * */
	public boolean importDropDownFromFile(String sFileNameWithPath, String sTableName){
		// Follows the same steps as importFromFile but creates and fills a drop-down table with
		// its own insert statement; the result rules, the row limit and the archive step are the
		// same.
		boolean bImported = false;
		int nRowsImported = 0;
		CsvReader pReader = null;
		boolean bResult = false;
	
		try {
			
			File fImportFile = new File(sFileNameWithPath);
			if ( fImportFile.exists() == false ) {
				return false;
			}
			
			pReader = new CsvReader(sFileNameWithPath, m_cDelimiter);
	
			PTS_TPDB pTPDB = new PTS_TPDB(m_pContext);
			
			// =====================================
			// Create the table...
			bResult = pTPDB.createSessionDropDownTable(sTableName);
			// Returning here leaves the file unarchived and no transaction open, since none has
			// started yet.
			if ( bResult == false ) {
				Log.d(STR_LOG_TAG, "Failed creating drop down table for import.");
				return false;
			}
			// Clears the earlier drop-down entries so the table holds only this file's rows.
			pTPDB.deleteData(sTableName);
	
			// ===================================
			// Process the file
			pTPDB.startTransaction();
	
			// Placeholder only; the first record's column count replaces it before any value is
			// bound.
			int nColCount = 100; // Will be overwritten
			SQLiteStatement pStmnt = null;
			try {
				Boolean bColsInitialized = false;
				while(pReader.readRecord()) {
					// Get the column count
					if ( bColsInitialized == false ) {
						nColCount = pReader.getColumnCount();
					}

					for (int i = 0; i < nColCount; i++) {
						// Create the statement if it doesnt already exist					
						if ( bColsInitialized == false ) {
							// Sized from the first record, so every later row binds the same
							// number of columns.
							pStmnt = pTPDB.getCompiledInsertStatement_ForDropDown(sTableName, nColCount);
							bColsInitialized = true;
						}		
						
						pStmnt.bindString(i+1, pReader.get(i));
					}
					
					pStmnt.execute();
					++nRowsImported;

					if ( (m_nMaxRowsToImportExport >= 0) && (nRowsImported >= m_nMaxRowsToImportExport) ) {
						break;
					}
				}
				pTPDB.commitTransaction();
			}catch(Exception e2) {
				// A row that fails rolls the whole import back
				pTPDB.rollbackTransaction();
				// Rethrown after rollback so the outer catch returns false and skips archiving.
				throw e2;
			}finally {
				
				if ( pStmnt != null ) {
					pStmnt.close();
				}
				pTPDB.getSQLDatabase().closePTSDBWriter();
				if (pReader != null) {
					pReader.close();
				}
			}
			// If we make it here, then success
			bImported = true;
			
			// NOW, if 'm_bArchiveAfterImport', rename the original file so it
			// will not be re-used

			if ( m_bArchiveAfterImport ) {
				// The rename runs only after the commit, so a failed import can be retried with
				// the same file.
				_archiveImportFile(sFileNameWithPath);
			}
		
		} catch (Exception e) {
			Log.d(STR_LOG_TAG,
					"importDropDownFromFile: Exception: " + e.getMessage());
			bImported = false;
		}

		return bImported;
	}

	/**
	 * Builds the archived name through PTS_GenLib, renames the file, and always runs the media
	 * refresh in finally, even if an exception came before the File objects were made, in which
	 * case null is passed for them.
	 */
	private void _archiveImportFile(String sFileNameWithPath) {
		File pOriginalFile = null;
		File pNewFile = null;
		
		try {
			/* IE: Import_1379084567656_myformsdata_4nwh3.txt 
			 *     OLD_Import_1379084567656_myformsdata_4nwh3.txt 
			 */
			String sArchivedName = PTS_GenLib.getArchiveFileNameOLDPrefix(sFileNameWithPath);
			
			pOriginalFile = new File(sFileNameWithPath);
			pNewFile = new File(sArchivedName);
			// After the rename nothing remains at the old path, so calling the import again with
			// it returns false at the existence check.
			pOriginalFile.renameTo(pNewFile);
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "_archiveImportFile: Exception: " + e.getMessage());
		}finally {
			// Scan the files so use changes are acknowledged
			_refreshTPDataDirectory(pOriginalFile, pNewFile);
		}
	}

	
	/**
	 * Builds the import folder path from external storage, the OEM sub-directory, the app's major
	 * version and the import sub-folder, scans each non-null file given, then broadcasts a scan
	 * request for that folder.
	 */
	public void _refreshTPDataDirectory(File pOriginalFile, File pNewFile) {
		
		String sFilePath = Environment.getExternalStorageDirectory() 
				+ TP_OEM.getAppSubDirectoryNoVersion(m_pContext) + PTS_GenLib.getAppMajorVersion(m_pContext) + TP_OEM.getAppSubDirectoryDataForImport(m_pContext);

		File pFile = null;
		try {
			pFile = new File(sFilePath);
			if ( pFile == null ) {
				return;
			}
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "_refreshTPDataDirectory: Exception: " + e.getMessage());
			return;
		}

		try {
			if (pOriginalFile != null ) {
				// One scanner is created per file, with the application context rather than the
				// activity.
				new PTS_SingleMediaScanner(m_pContext.getActivity().getApplicationContext(), pOriginalFile);
			}
			if ( pNewFile != null ) {
				new PTS_SingleMediaScanner(m_pContext.getActivity().getApplicationContext(), pNewFile);
			}
			
			
			// Want to trigger a refresh of the file system so they can see the extracted files 
			Uri contentUri = Uri.fromFile(pFile.getAbsoluteFile());
			// ACTION_MEDIA_SCANNER_SCAN_FILE with the folder's file URI asks the system to rescan
			// that location so the change becomes visible outside the app.
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			mediaScanIntent.setData(contentUri);
			m_pContext.getActivity().sendBroadcast(mediaScanIntent);
			
			Log.d(STR_LOG_TAG, "_refreshTPDataDirectory - Refresh media.");
			
		} catch (Exception e) {
			// Errors are only logged, so a failed refresh never changes the caller's import
			// result.
			Log.d(STR_LOG_TAG, "_refreshTPDataDirectory Exception: " + e.getMessage());
		}
		
		
	}

	
	/* ---------------------------------------------------------------
	 * Exports the session table to a delimited, fixed width, html or
	 * xml file. Signature and image fields are written to separate files.
	 * --------------------------------------------------------------- */
	public boolean exportToFile(String sFileNameWithPath, int nSessionIndex, JSONArray jaFieldList, JSONArray jaWhereList, boolean bIncludeHeaderRow) {
		// Entry 0 of jaFieldList is the record id column and entries 1 onward map in order to the
		// output columns, read for displayname, width, fieldtype and f_idx; returns false on any
		// exception, including a failed flush or close.
		Cursor pRowSet = null;
		CsvWriter pWriter = null;
		BufferedWriter pRawWriter = null;
		int nRowsExported = 0;
		Document doc = null; 
		Element rootElement = null;
		Element pTransferElement = null;
		 
		try {
			// Includes the record id entry, so a list of 4 entries exports 3 columns; an empty
			// list makes the array size negative, which throws and returns false.
			int nFieldCount = jaFieldList.length();
			
			boolean bFileAlreadyExists = false;
			File pFile = new File(sFileNameWithPath);
			// An existing file never gets a header row, whatever the append setting.
			if ( pFile.exists() == true ) {
				bFileAlreadyExists = true;
				if ( bIncludeHeaderRow ) {
					bIncludeHeaderRow = false;
				}
			}

			if ( m_eFileFormat == ePTS_FileFormat.eDelimited ) {
				// The double quote is always the qualifier; the wrap setting decides whether it is
				// used and forced on every field.
				pWriter = new CsvWriter(sFileNameWithPath);
				pWriter.setDelimiter(m_cDelimiter);
				pWriter.setUseTextQualifier(m_bWrapInQuotes);
				pWriter.setTextQualifier('"');
				pWriter.setForceQualifier(m_bWrapInQuotes);
				pWriter.setAppendToExisting(m_bAppendToExisting);
			}else if ( m_eFileFormat == ePTS_FileFormat.eFixedWidth  ) {
				// The second FileWriter argument appends when true and truncates the file when
				// false.
				pRawWriter = new BufferedWriter(new FileWriter(sFileNameWithPath, m_bAppendToExisting));  
			}else if ( m_eFileFormat == ePTS_FileFormat.eHtml ) {
				pRawWriter = new BufferedWriter(new FileWriter(sFileNameWithPath, m_bAppendToExisting));  
			}else if ( m_eFileFormat == ePTS_FileFormat.eXml  ) {
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder(); 
				
				// Appending to an existing XML file parses it and reuses its root, so the new
				// Transfer element follows earlier ones; the whole document is written back at the
				// end.
				if ( ( m_bAppendToExisting == true ) && ( bFileAlreadyExists == true ) ) {
					doc = docBuilder.parse (new File(sFileNameWithPath));
					if ( doc != null ) {
						rootElement = doc.getDocumentElement();
					}
				}else {
					doc = docBuilder.newDocument();
				}
				
			}
			
			PTS_TPDB pTPDB = new PTS_TPDB(m_pContext);
			
		 	// The row data and, further down, the blob table are both found from the same session
		 	// index.
		 	String sTableName = PTS_TPDB._getSessionTableName(nSessionIndex, false, null);
			
			int nRecordCount = 0;
			int nRowSetRecordCount = 0;
			int nCurrentRecordIndex = 0;
			
			// Get the record count so we know when to stop.
			nRecordCount = pTPDB.getRecordCount(sTableName, jaWhereList);

			String sRowsetFieldValue = "";
			String[] aFieldValues = new String[nFieldCount - 1]; // The first field is the record id
			
			final String CS_TOKEN_DATETIMESORTABLE_FORMAT = "yyyy/MM/dd HH:mm:ss";
			DateFormat dateFormat = new SimpleDateFormat(CS_TOKEN_DATETIMESORTABLE_FORMAT);
			Date date = new Date();
			// One timestamp, taken once in a year-first sortable pattern, labels the whole export
			// in the HTML and XML output.
			final String sExportDateTime = dateFormat.format(date);
			final int nExportFieldCount = aFieldValues.length;
			
			if ( m_eFileFormat == ePTS_FileFormat.eDelimited ) {
				if ( bIncludeHeaderRow == true ) {
					for (int i = 0; i < nExportFieldCount; i++) {
						// Offset by one because entry 0 of the field list is the record id, which
						// is not exported.
						final JSONObject pTmp = jaFieldList.getJSONObject(i+1);
						if ( pTmp.has("displayname") ) {
							aFieldValues[i] = pTmp.getString("displayname");		
						}
					}
					pWriter.writeRecord(aFieldValues);
				}
			}else if ( m_eFileFormat == ePTS_FileFormat.eFixedWidth ) {
				if ( bIncludeHeaderRow == true ) {
					String sText = "";
					int nPadLength = 0;
					for (int i = 0; i < nExportFieldCount; i++) {
						final JSONObject pTmp = jaFieldList.getJSONObject(i+1);
						if ( pTmp.has("width") ) {
							// Columns without a width are left out of both the header and the data
							// rows, so the two stay aligned.
							nPadLength = pTmp.getInt("width");
							if ( pTmp.has("displayname") ) {
								sText = sText + PTS_GenLib.PTS_PadString_Right(pTmp.getString("displayname"), nPadLength, " ");
							}
						}
					}
					pRawWriter.write(sText);
					pRawWriter.newLine();
				}
			}else if ( m_eFileFormat == ePTS_FileFormat.eHtml ) {
				// The HTML output opens with the file path, the export time and the expected
				// record count before the column header row.
				pRawWriter.write("<html>");
				pRawWriter.write("<head><title>Acme Corp Datafile: " + sFileNameWithPath + "</title></head>");
				pRawWriter.write("<body bgcolor=\"#FFFFFF\">");
				pRawWriter.write("<table bgcolor=\"#000000\" width=\"100%\"  border=\"0\" cellspacing=\"1\" cellpadding=\"1\">");

				pRawWriter.write("");
				pRawWriter.write("<td  align=\"right\" width=\"10%\">Transfer Date&nbsp;</td>");
				pRawWriter.write("" + sExportDateTime + "");

				pRawWriter.write("");
				pRawWriter.write("<td  align=\"right\" width=\"10%\">Total Records&nbsp;</td>");
				pRawWriter.write("" + nRecordCount + "");
				pRawWriter.write("<table width=\"100%\" bgcolor=\"#000000\" cellspacing=\"1\" cellpadding=\"1\">");
				pRawWriter.write("");
				
				// Write Table Header Row
				for (int i = 0; i < nExportFieldCount; i++) {
					final JSONObject pTmp = jaFieldList.getJSONObject(i+1);
					if ( pTmp.has("displayname") ) {
						pRawWriter.write("<td align=\"center\" bgcolor=\"#b0b0b0\">" + pTmp.getString("displayname") + "");
					}
				}
				pRawWriter.write("");
			}else if ( m_eFileFormat == ePTS_FileFormat.eXml ) {
				if ( rootElement == null ) {
					// Created only for a new document; the name comes from TP_OEM, while a parsed
					// file keeps its existing root.
					rootElement = doc.createElement(TP_OEM.getExportRootElementName(m_pContext));
					doc.appendChild(rootElement);
				}
				
				// Each export adds a Transfer element holding the date, the record count and the records
				pTransferElement = doc.createElement("Transfer");
				Attr attr = doc.createAttribute("Date");
				attr.setValue(sExportDateTime);
				pTransferElement.setAttributeNode(attr);
				rootElement.appendChild(pTransferElement);
				
				Element totalRecords = doc.createElement("TotalRecords");
				totalRecords.appendChild(doc.createTextNode(Integer.toString(nRecordCount)));
				pTransferElement.appendChild(totalRecords);
			}
			
			// With 2500 matching rows the blocks start at 0, 1000 and 2000 and return 1000, 1000
			// and 500 rows, after which the index reaches the count.
			while( nCurrentRecordIndex < nRecordCount ) {
	
				// Read the records in blocks of 1000, closing the previous block first
				if ( pRowSet != null ) {
					pRowSet.close();
				}
				pRowSet = pTPDB.selectData_GetCursor(sTableName, jaFieldList, jaWhereList, PTS_DBFilterField.eFilterType.eftAnd, "", nCurrentRecordIndex, 1000, false); 

				// Ending the loop here keeps whatever was already written, and the method still
				// returns true.
				if ( pRowSet == null ) {
					// If it happens once, its gonna happen again and again  
					break;
				}

				nRowSetRecordCount = pRowSet.getCount();
				// Advances by the rows actually returned; an empty block ends the loop below, so a
				// count larger than the rows available cannot loop forever.
				nCurrentRecordIndex += nRowSetRecordCount;
				if ( nRowSetRecordCount > 0 ) {
					pRowSet.moveToFirst();
					
					String sRecId = "";
					while(!pRowSet.isAfterLast()) {
						// Column 0 is the record id, used to name and look up the blob files.
						sRecId = pRowSet.getString(0);

						for (int i = 0; i < nExportFieldCount; i++) {
							sRowsetFieldValue = pRowSet.getString(i+1);
							// Null columns become empty strings so every writer gets text.
							if ( sRowsetFieldValue == null ) {
								sRowsetFieldValue = "";
							}
							aFieldValues[i] = sRowsetFieldValue;
							
							// CHECK FOR BLOB
							final JSONObject pTmp = jaFieldList.getJSONObject(i+1);
							{
								if ( pTmp.has("fieldtype") ) {
									final String sFieldType = pTmp.getString("fieldtype");
									// IF SIGNATURE OR 'Image', then grab the data, and store it...
									if ( sFieldType.equalsIgnoreCase("Signature") || sFieldType.equalsIgnoreCase("Image") ) {
										// The bin folder is placed beside the export file, not
										// under a fixed storage path.
										String sFilePath = PTS_GenLib.getPathFromFileNameWithPath(sFileNameWithPath);
										sFilePath += STR_SUBDIR_FOLDERPATH_EXPORT_BIN;
										File pBinDir = new File(sFilePath);
										if ( pBinDir.exists() == false ) {
											if ( pBinDir.mkdirs() == false ) {
												Log.d(STR_LOG_TAG, "Failure creating dir: " + sFilePath);
												// Skips only the file handling for this field,
												// leaving the raw database value in its cell.
												continue;
											}else {
												try {
													// Asks the media scanner to rescan external storage
													// so the newly created folder shows up.
													Uri uri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
													m_pContext.getActivity().sendBroadcast(new Intent(
																Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
																, uri));
												}catch (Exception e1) {
													Log.d(STR_LOG_TAG, "exportToFile file check broadcast exception " + e1.getMessage());
												}
											}
										}
										

										// We have an output path to store the file.
										int nFieldIndex = pTmp.getInt("f_idx"); // The Index of the field in the plan
										// f_idx is the field's position in the plan; session index
										// 0 and f_idx 2 are written into the name as 1 and 3.
										String sFileName = String.format(FMT_BLOB_FILENAME_NOEXT, sRecId, (nSessionIndex + 1), (nFieldIndex + 1));
										if ( sFieldType.equalsIgnoreCase("Signature") ) {
											sFileName += STR_FILEEXT_BMP;
										}else if ( sFieldType.equalsIgnoreCase("Image") ) {
											sFileName += STR_FILEEXT_JPG;
										}
										// The exported cell holds the file name instead of the
										// stored data.
										aFieldValues[i] = sFileName;
										
										
										String sBlobTableName = PTS_TPDB._getSessionBlobTableName(nSessionIndex, false);

										
										String sBase64 = pTPDB.getBlobForKeyAndField(sBlobTableName, sRecId, nFieldIndex);
										// With no stored data no file is written, but the cell
										// still names the file.
										if ( sBase64 != null && (sBase64.length() > 0) ) {
											PTS_GenLib.streamBase64ToFile(sBase64, sFilePath, sFileName);
										}
									}
								}
								
							}
							
						}
					
						// Each record is written in the chosen format as soon as its values are
						// collected.
						if ( m_eFileFormat == ePTS_FileFormat.eDelimited ) {
							pWriter.writeRecord(aFieldValues);
						}else if ( m_eFileFormat == ePTS_FileFormat.eFixedWidth ) {
							String sText = "";
							int nPadLength = 0;
							for (int i = 0; i < nExportFieldCount; i++) {
								final JSONObject pTmp = jaFieldList.getJSONObject(i+1);
								if ( pTmp.has("width") ) {
									nPadLength = pTmp.getInt("width");
									// Each value goes through PTS_GenLib.PTS_PadString_Right with
									// the field's width and a space as the pad text.
									sText = sText + PTS_GenLib.PTS_PadString_Right(aFieldValues[i], nPadLength, " ");
								}
							}
							pRawWriter.write(sText);
							pRawWriter.newLine();
						}else if ( m_eFileFormat == ePTS_FileFormat.eHtml ) {
							pRawWriter.write("");
							
							for (int h = 0; h < nExportFieldCount; h++) {
								pRawWriter.write("" + aFieldValues[h] + "");
							}
							
							pRawWriter.write("");
						}else if ( m_eFileFormat == ePTS_FileFormat.eXml ) {
							Element pRecord = doc.createElement("Record");
							pTransferElement.appendChild(pRecord);
							
							for (int h = 0; h < nExportFieldCount; h++) {
								final JSONObject pTmp = jaFieldList.getJSONObject(h + 1);
								// getString throws when displayname is missing, which ends the
								// export with false.
								String sXmlCompatibleFieldName = pTmp.getString("displayname");
								
								sXmlCompatibleFieldName = sXmlCompatibleFieldName.replace(" ", "");
								sXmlCompatibleFieldName = sXmlCompatibleFieldName.replaceAll("\\?", "");
								// Spaces, question marks and matches of XML11PATTERN are removed
								// to form the element name; a name that is still not a valid XML
								// name makes createElement throw, ending the export with false.
								sXmlCompatibleFieldName = sXmlCompatibleFieldName.replaceAll(XML11PATTERN, "");
								
								Element pFieldNode = doc.createElement(sXmlCompatibleFieldName);
								String sFieldValue = "";
								if ( aFieldValues[h] != null ) {
									sFieldValue = aFieldValues[h];
								}
								pFieldNode.appendChild(doc.createTextNode(sFieldValue));
								pRecord.appendChild(pFieldNode);
							}
							
							
							
						}
						
						pRowSet.moveToNext();
						
						
						++nRowsExported;
						if ( nRowsExported >= 6618) {
							Log.d(STR_LOG_TAG, "exportToFile: Exception: The magic record....");
						}
						// This break only leaves the row loop; the same check after the block ends
						// the outer loop too.
						if ( (m_nMaxRowsToImportExport >= 0) && (nRowsExported >= m_nMaxRowsToImportExport) ) {
							break;
						}
					}
				}else {
					// An empty block means no more rows, so reading stops even if fewer than the
					// counted rows were written.
					break;
				}

				// Stop reading further blocks once the row limit is reached
				if ( (m_nMaxRowsToImportExport >= 0) && (nRowsExported >= m_nMaxRowsToImportExport) ) {
					break;
				}
			}
			
			// Additional formatting for xml and html formats
			if ( m_eFileFormat == ePTS_FileFormat.eDelimited ) {
			}else if ( m_eFileFormat == ePTS_FileFormat.eFixedWidth ) {
			}else if ( m_eFileFormat == ePTS_FileFormat.eHtml ) {
				// Closes the table and document opened before the rows.
				pRawWriter.write("</table>");
				pRawWriter.write("</body>");
				pRawWriter.write("</html>");
			}else if ( m_eFileFormat == ePTS_FileFormat.eXml ) {
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				DOMSource source = new DOMSource(doc);
				StreamResult result = new StreamResult(new File(sFileNameWithPath));
				// Writes the whole document over the file, including any Transfer elements parsed
				// from it at the start.
				transformer.transform(source, result);
			}
			

		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "exportToFile: Exception: " + e.getMessage());
			return false;
		}finally{
			// Closed here as well, so the last block's cursor is released on success, on a break
			// and after an exception.
			if ( pRowSet != null ) {
				pRowSet.close();
			}
			try {
				// A failure here returns false, overriding the true that the method would
				// otherwise return.
				if ( pWriter != null ) {
					pWriter.flush();
					pWriter.close();
				}
				if ( pRawWriter != null ) {
					pRawWriter.flush();
					pRawWriter.close();
				}
			}catch(Exception e2) {
				Log.d(STR_LOG_TAG, "exportToFile: Exception: " + e2.getMessage());
				return false;
			}
			
			try {
				/* ==========================================================
				 * Following added to cause media to regen, and thus, the 
				 * device will now 'see' the changes
				 * ========================================================== */
				Uri uri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
				// Broadcast on every path, including after failures, so whatever was written
				// becomes visible on the device.
				m_pContext.getActivity().sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
							, uri));
			}catch (Exception e4) {
				Log.d(STR_LOG_TAG, "exportToFile: finally broadcast Exception: " + e4.getMessage());
			}
			
		}

		// Reached only when neither the export nor the close step failed.
		return true;
	}

}
