/*
 * Turns an XML report layout into text. The layout is read either from the rows of an Android
 * Cursor or from a JSON array of name/value fields. The layout is parsed once and whitespace-only
 * text is stripped; <definevars> builds PTS_Variable objects in a shared variable manager, and
 * <printerdata> records its section nodes. _doGenerateReport then emits the format header once, a
 * header/records/footer page per group of rows, and the format footer, appending everything to one
 * StringBuffer. processFilters reads the same kind of file to turn <definefilters> into a JSON
 * filter list and a combine mode. Blob fields become attachment files whose paths are collected
 * for the caller, and listeners are told when each page and the whole format finish.
 */
package com.renvovia.pts.tracerplus.reporting;

import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.renvovia.pts.data.PTS_DBFilterField;
import com.renvovia.pts.tracerplus.data.PTS_TPDB;
import com.midanor.lib.general.PTS_GenLib;
import com.midanor.tracerplus.oem.TP_OEM;

import java.io.File;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PTS_ReportFormat
{
	static final String STR_LOG_TAG = "PTS_ReportFormat";
	static final String STR_DEMO_MODE = "**DEMO MODE**";
	
	public static final String XML_ATTRIB_NAME = "name";
	public static final String XML_ATTRIB_DATATYPE = "datatype";
	public static final String XML_ATTRIB_FORMATSTRING = "formatstring";
	public static final String XML_ATTRIB_DBFIELD = "dbfield";
	public static final String XML_ATTRIB_SOURCE = "source";
	public static final String XML_ATTRIB_DOUPDATE = "doupdate";
	public static final String XML_ATTRIB_TYPE = "type";
	public static final String XML_ATTRIB_RESETON = "reseton";
	public static final String XML_ATTRIB_DISABLEPRINT = "disableprint";
	public static final String XML_ATTRIB_OPERATOR = "operator";
	public static final String XML_ATTRIB_VALUE = "value";
	
	static final String XML_ELE_DEFINEFILTERS = "definefilters";
	static final String XML_ELE_FILTER = "filter";
	static final String XML_ELE_DEFINEVARS = "definevars";
	static final String XML_ELE_VAR = "var";
	static final String XML_ELE_ASC = "asc";
	static final String XML_ELE_BR = "br";
	static final String XML_ELE_FORMULA = "formula";
	static final String XML_ELE_FORMAT = "format";
	static final String XML_ELE_FORMATHEADER = "formatheader";
	static final String XML_ELE_PAGEHEADER = "pageheader";
	static final String XML_ELE_RECORD = "record";
	static final String XML_ELE_PAGEFOOTER = "pagefooter";
	static final String XML_ELE_FORMATFOOTER = "formatfooter";
	static final String XML_ELE_PRINTERDATA = "printerdata";

	/**
	 * Section being emitted; _setProcessState hands it to the variable manager so variables can be
	 * reset per section.
	 */
	public enum eTP_FormatState
	{
		eFormatState_FormatHeader,
		eFormatState_PageHeader,
		eFormatState_Record,
		eFormatState_PageFooter,
		eFormatState_FormatFooter
	}
	
	/**
	 * Decides what a <var> element means: while Vars is current it defines a variable, while
	 * PrinterData is current it prints one; Filters is set while filters are read.
	 */
	public enum eTP_PrintProcessState
	{
		ePrintProcess_Vars,
		ePrintProcess_Filters,
		ePrintProcess_PrinterData
	}
	
	/**
	 * Combine mode for the filters, AND from the constructor until processFilters reads a
	 * recognised type attribute.
	 */
	public PTS_DBFilterField.eFilterType m_eFilterType;
	
	protected CordovaInterface m_pContext = null;
	
	private String m_sXmlReportFileName = "";
	private Document m_pXmlDocument = null;
	
	private Node m_pFormatHeaderNode = null;
	private Node m_pPageHeaderNode = null;
	private Node m_pRecordNode = null;
	private Node m_pPageFooterNode = null;
	private Node m_pFormatFooterNode = null;
	/**
	 * Rows emitted per page, replaced from the format header's max_records_per_page; at least 1.
	 */
	private int m_nRecsPerPage = 1;
	/**
	 * Every emitted piece of text is appended here; created on first output and never cleared, so
	 * a second print on the same instance adds to the first report.
	 */
	private StringBuffer m_pReportOutput = null;
	protected Cursor m_pDatabaseCursor = null;
	private String m_sBlobTableName = null;
	protected JSONArray m_jsonFieldValues = null;
	private JSONArray m_pJSONFilters;
	private PTS_VariableMgr m_pVarMgr = null;
	
	protected Vector<PTS_iReportSendEvent> m_aListeners = null;
	private Vector<PTS_ReportAttachment> m_aReportAttachments = null;
	private String m_sAttachmentFilename = null;
	private Vector<String> m_aAttachments = null;
	/**
	 * While true, which is the default, every printed variable value gets the demo marker
	 * appended.
	 */
	private boolean m_bTrialMode = true;
	
	/**
	 * Set by _detectEncoding from the report file's first line; the flag turns on for any declared
	 * encoding other than empty or "UTF-8".
	 */
	private String m_sEncodingToUse = "";
	private boolean m_bDoEncode = false;
	
	/**
	 * Changed by _processElement_Variables and _processElement_PrinterData; by the time sections
	 * are emitted it is PrinterData, so each <var> in a section prints.
	 */
	protected PTS_ReportFormat.eTP_PrintProcessState m_ePrintProcessState = PTS_ReportFormat.eTP_PrintProcessState.ePrintProcess_Vars;
	protected PTS_ReportFormat.eTP_FormatState m_eFormatState = PTS_ReportFormat.eTP_FormatState.eFormatState_FormatHeader;
	public PTS_ReportFormat(CordovaInterface pContextToSet)
	{
		super();
		m_pContext = pContextToSet;
		
		m_eFilterType = PTS_DBFilterField.eFilterType.eftAnd;
	}
	
	public String getEncodingToUse()
	{
		return m_sEncodingToUse;
	}
	
	public boolean getDoEncode()
	{
		return m_bDoEncode;
	}
	
	public enum ePTS_ReportEvent
	{
		eRecordComplete,
		eFormatComplete
	};
	
	/**
	 * The listener list is created on first add; listeners are called in the order they were
	 * added.
	 */
	public void addReportSendEventListener(PTS_iReportSendEvent listener) 
	{
	    if (m_aListeners == null)
	    	m_aListeners = new Vector<PTS_iReportSendEvent>();
	    
	    m_aListeners.addElement(listener);
	}
	
	/**
	 * Calls each listener synchronously on the calling thread; with no listeners nothing happens.
	 */
	protected void fireReportSendEvent(ePTS_ReportEvent eEventType) 
	{
		if (m_aListeners != null)
		{
			if (m_aListeners.isEmpty() == true)
				return;
			
		    Enumeration<PTS_iReportSendEvent> e = m_aListeners.elements();
		    while(e.hasMoreElements())
		    {
		      PTS_iReportSendEvent event = e.nextElement();
		      event.HandleReportEvent(eEventType);
		    }
		}
	}
	
	public void fireRecordComplete()
	{
		fireReportSendEvent(ePTS_ReportEvent.eRecordComplete);
	}
	
	public void fireFormatComplete()
	{
		fireReportSendEvent(ePTS_ReportEvent.eFormatComplete);
	}
	
	/**
	 * Must run before print so that _processElement_Variable can mark variables whose source field
	 * is a blob. An exception on one entry stops the loop, but attachments already added stay.
	 */
	public void initBinaryFieldAttachments(JSONArray jaFieldList)
	{
		if (jaFieldList == null)
			return;
		
		try
		{
			Integer nFieldCount = jaFieldList.length();
			if (nFieldCount > 0)
			{
				for (int i = 0; i < nFieldCount; i++)
				{
					JSONObject pTmp = jaFieldList.getJSONObject(i);
					String sFieldName = pTmp.getString("name");
					
					boolean bIsBlob = false;
					String sBlobExt = ".bmp";
					// An entry counts as a blob only when it carries both the blob flag and a
					// blobext value.
					if (pTmp.has(PTS_TPDB.STR_FIELDNAME_BLOB) && pTmp.has("blobext"))
					{
						bIsBlob = pTmp.getBoolean(PTS_TPDB.STR_FIELDNAME_BLOB);
						sBlobExt = pTmp.getString("blobext");
					}
					
					if (bIsBlob)
					{
						if (m_aReportAttachments == null)
						{
							m_aReportAttachments = new Vector<PTS_ReportAttachment>();
						}
						
						PTS_ReportAttachment pAttach = new PTS_ReportAttachment(sFieldName, sBlobExt);
						m_aReportAttachments.add(pAttach);
					}
				}
			}
		}
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "initBinaryFieldAttachments"+ 
					": Exception: "+e.getMessage());
		}
	}
	
	/**
	 * Builds external storage + app sub-directory + major version + "/data/temp/" and creates it
	 * if missing.
	 */
	public String getAttachmentTempFolder()
	{
		String sPath = Environment.getExternalStorageDirectory() + 
						TP_OEM.getAppSubDirectoryNoVersion(m_pContext) + 
						PTS_GenLib.getAppMajorVersion(m_pContext)+"/data/temp/";
		try
		{
			File f = new File(sPath);
			if (!f.exists())
			{
				if (!f.mkdirs())
				{
					Log.d(STR_LOG_TAG, "Failure creating dir: "+sPath);
					// An empty path signals that the folder could not be created.
					sPath = "";
				}
			}
			
		}
		catch(Exception e)
		{
			
		}
		
		return sPath;
	}
	
	/**
	 * Case-insensitive lookup by variable name; the first match wins, and null is returned when
	 * nothing matches or no attachments were set up.
	 */
	public PTS_ReportAttachment getVarAttachmentByName(String sName)
	{
		PTS_ReportAttachment pAttach = null;
		
		if (m_aReportAttachments == null)
			return pAttach;
		
		try
		{
			int nCount = m_aReportAttachments.size();
			if (nCount <= 0)
				return null;
			
			for (int i = 0; i < nCount; i++)
			{
				pAttach = m_aReportAttachments.get(i);
				if (pAttach.getVariableName().equalsIgnoreCase(sName))
				{
					return pAttach;
				}
			}
		}
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "getVarAttachmentByName"+ 
					": Exception: "+e.getMessage());
		}
		
		return null;
	}
	
	public void addAttachmentToList(String sAttachment)
	{
		if (m_aAttachments == null)
			m_aAttachments = new Vector<String>();
		
		m_aAttachments.add(sAttachment);
	}
	
	/**
	 * Returns whether the layout was understood, not whether generation produced output. The
	 * cursor's position is moved during generation and ends on its last row.
	 */
	public boolean print(String sReportFileNameWithPath, Cursor pRecordSet)
	{
		boolean bResult;
		
		try
		{
			m_sXmlReportFileName = sReportFileNameWithPath;
			m_pDatabaseCursor = pRecordSet;
			
			// If a document was already parsed, for example by processFilters, it is reused and
			// the file name given here is not parsed again.
			bResult = this._processDocument();
			
			if (bResult == true)
			{
				//Now generate the report.
				this._doGenerateReport();
			}
			
			// Runs even when the layout was rejected, so listeners always get a format-complete
			// event unless an exception escapes.
			this.fireFormatComplete();
		}
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "print: Exception: "+e.getMessage());
			bResult = false;
		}
		
		return bResult;
	}
	
	/**
	 * Same flow as the cursor overload, but values come from name/value objects and exactly one
	 * page with one record is produced, unless a cursor has also been set, which takes precedence.
	 */
	public boolean print(String sReportFileNameWithPath, JSONArray jsonFieldValues)
	{
		boolean bResult;
		
		try
		{
			m_sXmlReportFileName = sReportFileNameWithPath;
			m_jsonFieldValues = jsonFieldValues;
			
			bResult = this._processDocument();
			
			if (bResult == true)
			{
				//Now generate the report.
				this._doGenerateReport();
			}
			
			this.fireFormatComplete();
		}
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "print: Exception: "+e.getMessage());
			bResult = false;
		}
		
		return bResult;
	}
	
	public StringBuffer getReportOutput()
	{
		return m_pReportOutput;
	}
	
	public Vector<String> getAttachmentList()
	{
		return m_aAttachments;
	}
	
	/**
	 * Created lazily so that every variable, and every later lookup by name, shares one manager.
	 */
	protected PTS_VariableMgr _getVarMgr()
	{
		if (m_pVarMgr == null)
			m_pVarMgr = new PTS_VariableMgr(m_pContext);
		
		return m_pVarMgr;
	}
	
	public void setDatabaseCursor(Cursor pCursor)
	{
		m_pDatabaseCursor = pCursor;
	}
	
	public void setBlobTableName(String sTableName)
	{
		m_sBlobTableName = sTableName;
	}
	
	public void setTrialMode(boolean bValue)
	{
		m_bTrialMode = bValue;
	}
	
	public void setAttachmentFileName(String sValue)
	{
		m_sAttachmentFilename = sValue;
	}
	
	void _detectEncoding(File pFile)
	{
		// An empty file makes nextLine throw, and the encoding stays as it was. The declaration
		// line is ASCII, so it is read as ISO-8859-1, which decodes any byte that follows it.
		try (Scanner scan = new Scanner(pFile, "ISO-8859-1"))
		{
			String line = scan.nextLine();
			String ex1 = ".*?";
			    String ex2 = "\".*?\"";
			    String ex3 = ".*?";
			    String ex4 = "(\".*?\")";
	
			//The second quoted value on the first line is taken as the encoding
			Pattern p = Pattern.compile(ex1+ex2+ex3+ex4,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
			Matcher m = p.matcher(line);
			if (m.find())
			{
			    // For a first line <?xml version="1.0" encoding="windows-1252"?> the group is
			    // "\"windows-1252\"", and trimming the outer quotes gives windows-1252.
			    String enc = m.group(1);
			    String trimQuotesRegex = "^\"|\"$";
				String encoding = enc.replaceAll(trimQuotesRegex, "");
			    m_sEncodingToUse = encoding;
			}
			
			// The flag is only ever set to true here, never cleared.
			if (!m_sEncodingToUse.equals("") && !m_sEncodingToUse.equals("UTF-8"))
			{
				m_bDoEncode = true;
			}
		}
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, e.getMessage());
		}
	}
	
	/**
	 * Detects the encoding, parses the file with external entities disabled where supported, and
	 * strips whitespace-only text. On failure the previously held document is returned, which is
	 * null on first use.
	 */
	protected Document _initXmlReportDocument()
	{
		try
		{
			File fXmlFile = new File(m_sXmlReportFileName);
			
		    _detectEncoding(fXmlFile);
			
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			//Do not resolve external entities where the parser allows turning them off
			try
			{
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(Exception eFeature)
			{
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			m_pXmlDocument = dBuilder.parse(fXmlFile);
			XPath xp = XPathFactory.newInstance().newXPath();
			// Indentation between elements would otherwise reach _processElement_Text and be
			// printed, and would also appear as stray children in the child loops.
			NodeList nl = (NodeList) xp.evaluate("//text()[normalize-space(.)='']", m_pXmlDocument, XPathConstants.NODESET);
			
	        for (int i=0; i < nl.getLength(); ++i) 
	        {
	           Node node = nl.item(i);
	           node.getParentNode().removeChild(node);
	        }
			
			// Merges adjacent text nodes so a run of literal text is emitted by one
			// _processElement_Text call.
			m_pXmlDocument.getDocumentElement().normalize();
		}
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "_initXmlReportDocument"+ 
					": Exception: "+e.getMessage());
		}
		
		return m_pXmlDocument;
	}
	
	/**
	 * The state must be set before a section's children run so variables see the section they are
	 * in.
	 */
	private void _setProcessState(PTS_ReportFormat.eTP_FormatState eSection)
	{
		m_eFormatState = eSection;
		if (m_pVarMgr != null)
		{
			m_pVarMgr.resetVarsForSection(m_eFormatState);
		}
	}
	
	/**
	 * Needs a <format> root with exactly one <definefilters> element; on success the filters are
	 * available from getJSONFilters.
	 */
	public boolean processFilters(String sXMLFile)
	{
		boolean bRetVal = false;
		NodeList aList_DefineFilters = null;
		m_sXmlReportFileName = sXMLFile;
		m_pXmlDocument = _initXmlReportDocument();
		if (m_pXmlDocument == null) 
			return bRetVal;
		
		Node pRoot = m_pXmlDocument.getDocumentElement();
		if (pRoot == null || !pRoot.getNodeName().equalsIgnoreCase(PTS_ReportFormat.XML_ELE_FORMAT))
			return bRetVal;
		
		aList_DefineFilters = m_pXmlDocument.getElementsByTagName(PTS_ReportFormat.XML_ELE_DEFINEFILTERS);
		if (aList_DefineFilters == null || aList_DefineFilters.getLength() != 1) 
			return bRetVal;
		
		try
		{
			//The type attribute chooses how the filters are combined
			String sType = aList_DefineFilters.item(0).getAttributes().getNamedItem("type").getNodeValue();
			// A missing type attribute throws and falls back to AND; any value other than AND/0 or
			// OR/1 leaves the previous mode in place.
			if (sType.equalsIgnoreCase("AND") || 
				sType.equalsIgnoreCase("0"))
	        {
				m_eFilterType = PTS_DBFilterField.eFilterType.eftAnd;
	        }
			else if (sType.equalsIgnoreCase("OR") || 
				sType.equalsIgnoreCase("1"))
	        {
				m_eFilterType = PTS_DBFilterField.eFilterType.eftOr;
	        }
		}
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG,"processFilters "+
					": Exception: "+e.getMessage());
			m_eFilterType = PTS_DBFilterField.eFilterType.eftAnd;
		}
			
		bRetVal = _generateJSONFiltersFromXML(aList_DefineFilters.item(0).getChildNodes());
		return bRetVal;
	}
	
	/**
	 * Each child becomes {"name": dbfield, "operator": operator, "value": value}. An empty child
	 * list returns false and leaves any earlier filters untouched.
	 */
	private boolean _generateJSONFiltersFromXML(NodeList pChildren)
	{
		Boolean bResult = false;
		
		m_ePrintProcessState = PTS_ReportFormat.eTP_PrintProcessState.ePrintProcess_Filters;
		
		JSONArray pArray = new JSONArray();
		
		try 
		{
			for (int i = 0; i < pChildren.getLength(); i++)
			{
				JSONObject pObj = new JSONObject();
				
				// Every child must carry all three attributes; one missing attribute throws, so
				// the whole set is rejected and the stored filters are not replaced.
				String sName = pChildren.item(i).getAttributes().getNamedItem(PTS_ReportFormat.XML_ATTRIB_DBFIELD).getNodeValue();
				pObj.put("name",sName);
				
				String sOperator = pChildren.item(i).getAttributes().getNamedItem(PTS_ReportFormat.XML_ATTRIB_OPERATOR).getNodeValue();
				pObj.put("operator",sOperator);
				
				String sValue = pChildren.item(i).getAttributes().getNamedItem(PTS_ReportFormat.XML_ATTRIB_VALUE).getNodeValue();
				pObj.put("value",sValue);
				
				pArray.put(pObj);
			}
			
			
			
		} 
		catch (Exception e) 
		{
			Log.d(STR_LOG_TAG,"_generateJSONFiltersFromXML "+
					": Exception: "+e.getMessage());
			bResult = false;
			return bResult;
		}
		
		if (pArray.length() > 0)
		{
			m_pJSONFilters = pArray;
			bResult = true;
		}
			
		return bResult;
	}
	
	public JSONArray getJSONFilters()
	{
		return m_pJSONFilters;
	}
	
	/**
	 * Requires a <format> root with exactly one <definevars> and exactly one <printerdata>; zero
	 * or two of either rejects the layout before anything is printed.
	 */
	private boolean _processDocument()
	{
		Boolean bResult = false;
		NodeList aList_DefineVars;
		NodeList aList_PrinterData;
		
		if (m_pXmlDocument == null)
			m_pXmlDocument = _initXmlReportDocument();
		
		if (m_pXmlDocument == null)
			return bResult;
		
		try
		{
			Node pRootNode = m_pXmlDocument.getDocumentElement();
			if (pRootNode == null || !pRootNode.getNodeName().equalsIgnoreCase(XML_ELE_FORMAT))
				return bResult;
			
			aList_DefineVars = m_pXmlDocument.getElementsByTagName(PTS_ReportFormat.XML_ELE_DEFINEVARS);
			if (aList_DefineVars == null || aList_DefineVars.getLength() <= 0 || aList_DefineVars.getLength() > 1) 
				return bResult;
					
			if (_processElement_Variables(aList_DefineVars.item(0))  == false)
				return bResult;
			
			
			aList_PrinterData = m_pXmlDocument.getElementsByTagName(PTS_ReportFormat.XML_ELE_PRINTERDATA);
			if (aList_PrinterData == null || aList_PrinterData.getLength() <= 0 || aList_PrinterData.getLength() > 1) 
				return bResult;
					
			if (_processElement_PrinterData(aList_PrinterData.item(0)) == false)
				return bResult;
			
			bResult = true;
		}
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "_processDocument"+ 
					": Exception: "+e.getMessage());
		}
		
		return bResult;
	}
	
	/**
	 * Fails only when there are no children at all; individual children that are not <var>
	 * elements are rejected by _processElement_Variable and that result is ignored.
	 */
	private boolean _processElement_Variables(Node pNode)
	{
		Boolean bResult = false;
		
		m_ePrintProcessState = PTS_ReportFormat.eTP_PrintProcessState.ePrintProcess_Vars;
		
		if (pNode == null || !pNode.getNodeName().equalsIgnoreCase(PTS_ReportFormat.XML_ELE_DEFINEVARS))
			return bResult;
		
		try
		{
			NodeList aList = pNode.getChildNodes();
			if (aList == null || aList.getLength() <= 0)
				return bResult;
			
			for (int i = 0; i < aList.getLength(); i++)
			{
				Node pVarNode = aList.item(i);
				_processElement_Variable(pVarNode);
			}
			
			bResult = true;
		}
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "_processElement_Variables"+ 
					": Exception: "+e.getMessage());
		}
		
		return bResult;
	}

	/**
	 * The same element means two things, depending on m_ePrintProcessState: define a variable, or
	 * print its current value.
	 */
	private boolean _processElement_Variable(Node pNode)
	{
		Boolean bResult = false;
		Node pAttrib_Name;
		Node pAttrib_DisablePrint;
		Node pAttrib_DoUpdate;
		
		if (pNode == null || !pNode.getNodeName().equalsIgnoreCase(PTS_ReportFormat.XML_ELE_VAR))
			return bResult;
		
		try
		{
			if (pNode.getAttributes() == null || pNode.getAttributes().getLength() < 0)
			{
				return bResult;
			}
			
			pAttrib_Name = pNode.getAttributes().getNamedItem(PTS_ReportFormat.XML_ATTRIB_NAME);
			pAttrib_DisablePrint = pNode.getAttributes().getNamedItem(PTS_ReportFormat.XML_ATTRIB_DISABLEPRINT);
			pAttrib_DoUpdate = pNode.getAttributes().getNamedItem(PTS_ReportFormat.XML_ATTRIB_DOUPDATE);
			
			// Definition: the variable loads its settings from the element and is bound to
			// whichever data source print supplied.
			if (m_ePrintProcessState.equals(PTS_ReportFormat.eTP_PrintProcessState.ePrintProcess_Vars))
			{
				PTS_Variable pVar = new PTS_Variable(m_pContext, _getVarMgr());
				pVar.loadFromXml(pNode);
				pVar.setDatabaseCursor(m_pDatabaseCursor);
				pVar.setJsonFieldValues(m_jsonFieldValues);
				pVar.setBlobTableName(m_sBlobTableName);
				
				//TODO 
				//	This is currently tricky because you're excepting the field
				//	name to be unique within the report despite potentially having
				//	multiple tables.
				if (m_aReportAttachments != null)
				{
					// A variable counts as binary when an attachment was registered under its
					// source field name; its data path is the report file's folder.
					PTS_ReportAttachment pAttach = this.getVarAttachmentByName(pVar.getSourceFieldName());
					if (pAttach != null)
					{
						pVar.setIsBinaryValue(true);
						String sPath = PTS_GenLib.getPathFromFileNameWithPath(m_sXmlReportFileName);
						pVar.setBinaryDataPath(sPath);
						pVar.setBinaryExtension(pAttach.getExtension());
					}
				}
				
				this._getVarMgr().addVariableToList(pVar);
			}
			else if (m_ePrintProcessState.equals(PTS_ReportFormat.eTP_PrintProcessState.ePrintProcess_PrinterData))
			{
				//Outputting the value to the printer
				if (pAttrib_Name == null)
					return false;
				
				String sName = pAttrib_Name.getNodeValue();
				String sValue = "";
				
				if (m_pDatabaseCursor != null)
				{
					PTS_Variable pVar = this._getVarMgr().getVariableByName(sName);
					if (pVar != null)
					{
						boolean bRefreshValue = true;
						// Only doupdate="0" skips refreshing; any other value, or no attribute,
						// refreshes the value from the current row.
						if (pAttrib_DoUpdate != null)
						{
							if (pAttrib_DoUpdate.getNodeValue().equalsIgnoreCase("0"))
								bRefreshValue = false;
							else
								bRefreshValue = true;
						}
						sValue = pVar.getValue_AsString(bRefreshValue);
						// For binary values the full path is kept as an attachment and only the
						// bare file name goes into the report.
						if (pVar.getIsBinaryValue())
						{
							this.addAttachmentToList(sValue);
							sValue = PTS_GenLib.getFileNameFromFullPath(sValue);
						}
					}
				}
				else if (m_jsonFieldValues != null)
				{
					// JSON mode matches the variable's source field name against each object's
					// name, ignoring case, and takes the first match.
					Integer nFieldCount = 0;
					if (m_jsonFieldValues != null)
					{
						nFieldCount = m_jsonFieldValues.length();
					}
					PTS_Variable pVar = this._getVarMgr().getVariableByName(sName);
					if (pVar != null)
					{
						for (int i = 0; i < nFieldCount; i++)
						{
							JSONObject pTmp = m_jsonFieldValues.getJSONObject(i);
							if (pTmp != null)
							{
								if (pTmp.has("name") &&
									pTmp.has("value"))
								{
									if (pVar.getSourceFieldName().equalsIgnoreCase(pTmp.getString("name")))
									{
										sValue = pTmp.getString("value");
										
										if (pTmp.has("blob") &&
											pTmp.getBoolean("blob") &&
											pTmp.has("blobext"))
										{
											String sExt = pTmp.getString("blobext");
											String sPath = this.getAttachmentTempFolder();
											// A blob at array index 2 with blobext ".jpg" is
											// decoded from base64 into the temp folder as
											// IMG_2.jpg, and that name is what gets printed.
											String sFileName = "IMG_"+i+sExt;
											String sFileNameWithPath = sPath+sFileName;
											PTS_GenLib.streamBase64ToFile(sValue, sPath, sFileName);
											this.addAttachmentToList(sFileNameWithPath);
											sValue = sFileName;
										}
										break;
									}
								}
							}
						}
					}
				}
				
				boolean bDisablePrint = false;
				// Suppressing print happens after the value is resolved, so a suppressed binary
				// value still adds its attachment.
				if (pAttrib_DisablePrint != null)
					bDisablePrint = pAttrib_DisablePrint.getNodeValue().equalsIgnoreCase("1");
				
				if (bDisablePrint == false)
				{
					if (m_bTrialMode)
						sValue += STR_DEMO_MODE;
					
					this._doPrintReportData(sValue);
				}
			}
			
			bResult = true;
		}
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "_processElement_Variable"+ 
					": Exception: "+e.getMessage());
		}
		
		return bResult;
	}

	/**
	 * Only remembers the five section nodes for generation; nothing is emitted here. A repeated
	 * section name keeps the last one, and a missing section stays null and is skipped later.
	 */
	private boolean _processElement_PrinterData(Node pNode)
	{
		Boolean bResult = true;
		
		// Set before the node check, so even a rejected node leaves the state switched to
		// PrinterData.
		m_ePrintProcessState = PTS_ReportFormat.eTP_PrintProcessState.ePrintProcess_PrinterData;
		
		if (pNode == null || !pNode.getNodeName().equalsIgnoreCase(PTS_ReportFormat.XML_ELE_PRINTERDATA))
		{
			return false;
		}
		
		try
		{
			NodeList aList = pNode.getChildNodes();
			if (aList == null || aList.getLength() <= 0)
			{
				return false;
			}
			
			for (int i = 0; i < aList.getLength(); i++)
			{
				Node pPrinterDataNode = aList.item(i);
				if (pPrinterDataNode != null && pPrinterDataNode.getNodeType() == Node.ELEMENT_NODE) 
				{
					if (pPrinterDataNode.getNodeName().equalsIgnoreCase(PTS_ReportFormat.XML_ELE_FORMATHEADER))
					{
						m_pFormatHeaderNode = pPrinterDataNode;
					}
					else if(pPrinterDataNode.getNodeName().equalsIgnoreCase(PTS_ReportFormat.XML_ELE_PAGEHEADER))
					{
						m_pPageHeaderNode = pPrinterDataNode;
					}
					else if(pPrinterDataNode.getNodeName().equalsIgnoreCase(PTS_ReportFormat.XML_ELE_RECORD))
					{
						m_pRecordNode = pPrinterDataNode;
					}
					else if(pPrinterDataNode.getNodeName().equalsIgnoreCase(PTS_ReportFormat.XML_ELE_PAGEFOOTER))
					{
						m_pPageFooterNode = pPrinterDataNode;
					}
					else if(pPrinterDataNode.getNodeName().equalsIgnoreCase(PTS_ReportFormat.XML_ELE_FORMATFOOTER))
					{
						m_pFormatFooterNode = pPrinterDataNode;
					}
				}
			}
		} 
		catch(Exception e)
		{
			bResult = false;
			Log.d(STR_LOG_TAG, "_processElement_PrinterData"+ 
					": Exception: "+e.getMessage());
		}
		
		return bResult;
	}
	
	/**
	 * Emits one section: <var>, <asc> and <br> elements and literal text, in document order; other
	 * elements are ignored.
	 */
	private boolean _processElement_PrinterData_Section(Node pNode)
	{
		Boolean bResult = false;
		
		if (pNode == null)
			return bResult;
		
		try
		{
			NodeList aList = pNode.getChildNodes();
			if (aList == null || aList.getLength() <= 0)
			{
				return bResult;
			}
			
			for (int i = 0; i < aList.getLength(); i++)
			{
				Node pPrinterDataNode = aList.item(i);
				if (pPrinterDataNode != null)
				{
					if (pPrinterDataNode.getNodeType() == Node.ELEMENT_NODE)
					{
						if (pPrinterDataNode.getNodeName().equalsIgnoreCase(PTS_ReportFormat.XML_ELE_VAR))
						{
							_processElement_Variable(pPrinterDataNode);
						}
						else if (pPrinterDataNode.getNodeName().equalsIgnoreCase(PTS_ReportFormat.XML_ELE_ASC))
						{
							_processElement_Asc(pPrinterDataNode);
						}
						else if (pPrinterDataNode.getNodeName().equalsIgnoreCase(PTS_ReportFormat.XML_ELE_BR))
						{
							_processElement_Br(pPrinterDataNode);
						}
					}
					else if (pPrinterDataNode.getNodeType() == Node.TEXT_NODE)
					{
						_processElement_Text(pPrinterDataNode);
					}
				}
			}
			bResult = true;
		} 
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "_processElement_PrinterData_Section"+ 
					": Exception: "+e.getMessage());
		}
		
		return bResult;
	}
	
	/**
	 * Runs once per report, before any page.
	 */
	private boolean _processElement_FormatHeader(Node pNode)
	{
		boolean bResult = false;
		
		if (pNode == null)
			return bResult;
		
		try
		{
			// The page size is read here because _doGenerateReport calls this before the first
			// page.
			this._setProcessState(PTS_ReportFormat.eTP_FormatState.eFormatState_FormatHeader);
		
			// Read once before any page is generated. A value that is not a positive integer falls
			// back to 1.
			if (pNode.getAttributes() != null && 
				pNode.getAttributes().getNamedItem("max_records_per_page") != null)
			{
				try
				{
					String sValue = pNode.getAttributes().getNamedItem("max_records_per_page").getNodeValue();
					m_nRecsPerPage = Integer.parseInt(sValue);
					if (m_nRecsPerPage < 1)
						m_nRecsPerPage = 1;
				}
				catch(Exception e)
				{
					m_nRecsPerPage = 1;
				}
			}
			this._processElement_PrinterData_Section(pNode);
			bResult = true;
		} 
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "_processElement_FormatHeader"+ 
					": Exception: "+e.getMessage());
		}
		
		return bResult;
	}
	
	private boolean _processElement_PageHeader(Node pNode)
	{
		boolean bResult = false;
		
		if (pNode == null)
			return bResult;
		
		try
		{
			this._setProcessState(PTS_ReportFormat.eTP_FormatState.eFormatState_PageHeader);
			this._processElement_PrinterData_Section(pNode);
			bResult = true;
		} 
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "_processElement_PageHeader"+ 
					": Exception: "+e.getMessage());
		}
		
		return bResult;
	}
	
	/**
	 * Called once per row; the cursor is positioned on that row by the page loop.
	 */
	private boolean _processElement_Record(Node pNode)
	{
		boolean bResult = false;
		
		if (pNode == null)
			return bResult;
		
		try
		{
			this._setProcessState(PTS_ReportFormat.eTP_FormatState.eFormatState_Record);
			this._processElement_PrinterData_Section(pNode);
			bResult = true;
		} 
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "_processElement_Record"+ 
					": Exception: "+e.getMessage());
		}
		
		return bResult;
	}
	
	private boolean _processElement_PageFooter(Node pNode)
	{
		boolean bResult = false;
		
		if (pNode == null)
			return bResult;
		
		try
		{
			this._setProcessState(PTS_ReportFormat.eTP_FormatState.eFormatState_PageFooter);
			this._processElement_PrinterData_Section(pNode);
			bResult = true;
		} 
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "_processElement_PageFooter"+ 
					": Exception: "+e.getMessage());
		}
		
		return bResult;
	}
	
	private boolean _processElement_FormatFooter(Node pNode)
	{
		boolean bResult = false;
		
		if (pNode == null)
			return bResult;
		
		try
		{
			this._setProcessState(PTS_ReportFormat.eTP_FormatState.eFormatState_FormatFooter);
			this._processElement_PrinterData_Section(pNode);
			bResult = true;
		} 
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "_processElement_FormatFooter"+ 
					": Exception: "+e.getMessage());
		}
		
		return bResult;
	}
	
	/**
	 * Every text child is read as hex and emitted raw. An element child stops the loop and returns
	 * false, but text before it has already been sent.
	 */
	private boolean _processElement_Asc(Node pNode)
	{
		Boolean bResult = false;
		
		if (pNode == null)
			return bResult;
		
		try
		{
			NodeList aList = pNode.getChildNodes();
			if (aList == null || aList.getLength() <= 0)
				return bResult;
			
			for (int i = 0; i < aList.getLength(); i++)
			{
				Node pChildNode = aList.item(i);
				if (pChildNode != null)
				{
					if (pChildNode.getNodeType() == Node.ELEMENT_NODE)
					{
						//<asc> is not expected to contain elements
						return bResult;
					}
					else if (pChildNode.getNodeType() == Node.TEXT_NODE)
					{
						this._processElement_Hex(pChildNode);
					}
				}
			}
			
			bResult = true;
		} 
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "_processElement_Asc"+ 
					": Exception: "+e.getMessage());
		}

		return bResult;
	}
	
	/**
	 * Emits a CR LF pair.
	 */
	private boolean _processElement_Br(Node pNode)
	{
		Boolean bResult = false;
		
		if (pNode == null)
			return bResult;
		
		try
		{
			//Do a carriage return...
			this._doPrintReportData("\r\n");
			bResult = true;
		} 
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "_processElement_Br"+ 
					": Exception: "+e.getMessage());
		}

		return bResult;
	}
	
	/**
	 * Emits the text exactly as it stands; whitespace-only text was already removed at parse time.
	 */
	private boolean _processElement_Text(Node pNode)
	{
		Boolean bResult = false;
		
		if (pNode == null)
			return bResult;
		
		try
		{
			//Send the text...
			this._doPrintReportData(pNode.getNodeValue());
			bResult = true;
		} 
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "_processElement_Text"+ 
					": Exception: "+e.getMessage());
		}

		return bResult;
	}
	
	/**
	 * Converts two hex digits at a time into one character, so "414243" gives "ABC". An odd length
	 * makes substring throw, which is logged, and nothing is sent.
	 */
	private boolean _processElement_Hex(Node pNode)
	{
		Boolean bResult = false;
		
		if (pNode == null)
			return bResult;
		
		try
		{
			//Each pair of hex digits becomes one character
			String sHex = pNode.getNodeValue();
			if (sHex != null)
			{
				final StringBuilder output = new StringBuilder();
				for (int i = 0; i < sHex.length(); i += 2)
				{
					output.append((char)Integer.parseInt(sHex.substring(i, i + 2), 16));
				}

				//Send with no carriage return...
				this._doPrintReportData(output.toString());
				bResult = true;
			}
		} 
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "_processElement_Hex"+ 
					": Exception: "+e.getMessage());
		}
		
		return bResult;
	}
	
	/**
	 * Format header, then pages while rows remain, then format footer. With an empty cursor
	 * isAfterLast is already true, so only the header and footer sections are produced.
	 */
	private void _doGenerateReport()
	{
		this._processElement_FormatHeader(m_pFormatHeaderNode);
		
		//Generate pages until the cursor runs out of records; each page
		//processes its own header, records and footer.
		try
		{
			if (m_pDatabaseCursor != null)
			{
				m_pDatabaseCursor.moveToFirst();
				while (!m_pDatabaseCursor.isAfterLast()) 
				{
					this._generateFormatPage();
					this.fireRecordComplete();
					//.isAfterLast will be true and this will end the while
				}
				
				//Move the cursor backwards to pass the EOF
				m_pDatabaseCursor.moveToLast();
			}
			else if (m_jsonFieldValues != null)
			{
				// A JSON field list is a single record, so it gets exactly one page.
				this._generateFormatPage();
				this.fireRecordComplete();
			}
		}
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "_doGenerateReport"+ 
					": Exception: "+e.getMessage());
		}
		
		this._processElement_FormatFooter(m_pFormatFooterNode);
	}

	/**
	 * Emits a page header, up to m_nRecsPerPage records, then a page footer. With 7 rows and 3 per
	 * page, the pages hold rows 0-2, 3-5 and 6; on the third page moveToNext fails after row 6.
	 */
	private void _generateFormatPage()
	{
		try
		{
			boolean bReachedEOF = false;
		
			this._processElement_PageHeader(m_pPageHeaderNode);
			
			for (int i = 0; i<m_nRecsPerPage; i++)
			{
				if (m_pDatabaseCursor != null)
				{
					this._processElement_Record(m_pRecordNode);
					// When moveToNext fails the cursor is past the end; the flag lets the footer
					// be emitted on the last row.
					if (!m_pDatabaseCursor.moveToNext())
					{
						bReachedEOF = true;
						break;
					}
				}
				else if (m_jsonFieldValues != null)
				{
					this._processElement_Record(m_pRecordNode);
					break;
				}
			}
			
			if (bReachedEOF)
			{
				//Move the cursor backwards to pass the EOF
				m_pDatabaseCursor.moveToLast();
			}
			
			// Runs whether or not the page filled up.
			this._processElement_PageFooter(m_pPageFooterNode);
			
			if (bReachedEOF)
			{
				//Step past the last record again so the outer loop ends.
				m_pDatabaseCursor.moveToNext();
			}
		}
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "_generateFormatPage"+ 
					": Exception: "+e.getMessage());
		}
	}

	/**
	 * Null input is ignored and returns false; anything else is appended to m_pReportOutput,
	 * creating it if needed.
	 */
	protected boolean _doPrintReportData(String sReportData)
	{
		boolean bResult = false;
		
		if (sReportData == null)
			return bResult;
		
		try
		{
			if (m_pReportOutput == null)
				m_pReportOutput = new StringBuffer();
			
			m_pReportOutput.append(sReportData);
			bResult = true;
		}
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG, "_doPrintReportData"+ 
					": Exception: "+e.getMessage());
		}
		
		return bResult;
	}
}
