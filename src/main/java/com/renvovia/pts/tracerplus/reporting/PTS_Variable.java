package com.renvovia.pts.tracerplus.reporting;

import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.renvovia.pts.tracerplus.data.PTS_TPDB;
import com.midanor.lib.general.PTS_GenLib;
import com.midanor.tracerplus.oem.TP_OEM;

import java.util.Date;

import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/// <summary>
/// Variable class to handle a variable declared within a report definition.
/// Allows storying of the information for the variable and methods
/// to refresh its value based on its type the datatype is handled dynically
/// so the outside calling handler should know how to interperate the information
/// </summary>

public class PTS_Variable
{
	/// <summary>
	/// Debugging Tag
	/// </summary>
	static final String STR_LOG_TAG = "PTS_Variable";
	/// <summary>
	/// List of var types for comparison with the value in the file
	/// </summary>
	private static String STR_VARTYPE_DB = "db";
	private static String STR_VARTYPE_CALC = "calc";
	private static String STR_VARTYPE_CONST = "const";
	private static String STR_VARTYPE_PARAM = "param";
	private static String STR_VARTYPE_FS = "fieldstate";
	private static String STR_VARTYPE_BIN = "binary";
	/// <summary>
	/// List of data types for comparison with the value in the file
	/// </summary>
	private static String STR_VARDATATYPE_STRING = "string";
	private static String STR_VARDATATYPE_INT = "int";
	private static String STR_VARDATATYPE_DOUBLE = "double";
	private static String STR_VARDATATYPE_DATE = "date";
	/// <summary>
	/// Placeholder variable value used in demo mode
	/// </summary>
	static String STR_DEMOMODE_VARVALUE = "**DEMO MODE**";
	
	/// <summary>
	/// Types of variables supported
	/// </summary>
	public enum eTP_VarType
	{
		eDB,  // Variable is tied directly to a database source field
		eCalc,  // variable is a calculated field (uses a PTS_Function formula)
		eConst, // The variable is always a constant value
		eParam, // The variable is a passed param
		eParse, // The variable is a parse variable (assigned)
		eFieldState,	// the variable is based on the state of a field (visible vs. invisible)
		eBinary
	};
	/// <summary>
	/// Data types handled by system
	/// </summary>
	public enum eTP_VarDataType
	{
		eString, // Variable will be handled as a string (tied to it's formatstring if it has one)
		eInt, // Variable will be a numeric integer value
		eDouble, // Variable is a double point value
		eDate, // Variable is a date value
	};

	private CordovaInterface m_pContext = null;
	private PTS_VariableMgr m_pVarMgr = null;
	private eTP_VarType m_eVarType = eTP_VarType.eDB;
	private eTP_VarDataType m_eVarDataType = eTP_VarDataType.eString;
	private String m_sName = null;
	private String m_sFormatString = null;
	private PTS_Function m_pFormula = null;
	private PTS_ReportFormat.eTP_FormatState m_eResetOnState = PTS_ReportFormat.eTP_FormatState.eFormatState_FormatHeader;
    private Cursor m_pDatabaseCursor = null;
	private PTS_TPDB m_pTPDatabase = null;
	private JSONArray m_jsonFieldValues = null;
	private String m_sBlobTableName = null;
	private String m_sDatabaseSource = null;
	private String m_sInitialValue = null;
	private boolean m_bIsBinaryVariable = false;
	private String m_sBinaryDataPath = null;
	private String m_sBinaryExtension = null;
	
	// values of the variable mapped to the datatypes given above
	private String m_sValue = null;
	private int m_nValue = 0;
	private double m_dValue = 0;
	private java.util.Date m_dtValue = null;
	
	/**
     * Default constructor
     * @param pContextToSet
     * @param pMgr
     */
    public PTS_Variable(CordovaInterface pContextToSet, PTS_VariableMgr pMgr)
	{
		// The manager is handed on to the formula created for calc variables.
		m_pContext = pContextToSet;
		m_pVarMgr = pMgr;
		
	}
    
    /**
     * Accessor for the blob data field flag
     * @return
     */
    public boolean getIsBinaryValue()
    {
    	return m_bIsBinaryVariable;
    }
    
    /**
     * Mutator for the blob data field flag
     * @param bValue
     */
    public void setIsBinaryValue(boolean bValue)
    {
    	m_bIsBinaryVariable = bValue;
    }
    
    /**
     * Mutator for the path where the binary data is stored
     * @param sValue
     */
    public void setBinaryDataPath(String sValue)
    {
    	m_sBinaryDataPath = sValue;
    }
    
    /**
     * Get the extension for the binary file
     * @return
     */
    public String getBinaryExtension()
    {
    	return m_sBinaryExtension;
    }
    
    /**
     * Set the extension for the binary data
     * @param sValue
     */
    public void setBinaryExtension(String sValue)
    {
    	m_sBinaryExtension = sValue;
    }
    
    /**
     * Mutator to pass down the correct table name on parsing to fetch the blob data
     * @param sTableName
     */
    public void setBlobTableName(String sTableName)
    {
    	m_sBlobTableName = sTableName;
    }

    /**
     * Mutator to set the JSONArray of field values ({name, value} objects) used when no database cursor is set
     * @param jsonValue
     */
    public void setJsonFieldValues(JSONArray jsonValue)
    {
    	m_jsonFieldValues = jsonValue;
    }
    
    /**
     * Accessor to the technical field name the variable is tied to
     * @return
     */
    public String getSourceFieldName()
    {
    	return m_sDatabaseSource;
    }
    
    /**
     * Get the tracerplus database connection
     * @return
     */
    public PTS_TPDB getTPDatabase()
    {
    	// The connection is created on first use and then reused, and each variable holds its own
    	// connection object.
    	if (m_pTPDatabase == null)
    	{
    		m_pTPDatabase = new PTS_TPDB(m_pContext);
    	}
    	return m_pTPDatabase;
    }
    
    /// <summary>
    /// Accessor to the name of the variable
    /// </summary>
    public String getName()
    {
    	return m_sName;
    }
    
    /**
     * Get the value of the variable as a string always.
     * @return
     */
    public String getValue_AsString(boolean bRefreshVariable)
    {
    	String sResult = "";
    	if (m_bIsBinaryVariable)
    	{
	    	PTS_TPDB pDB = getTPDatabase();
	    	if (pDB != null)
	    	{
		    	try
		    	{
		    		// Binary values are read only through a cursor. With no cursor this returns an
		    		// empty string even when JSON field values are set, and bRefreshVariable is
		    		// ignored on this branch.
		    		if (m_pDatabaseCursor != null)
		    		{
		    			// A missing column yields -1 from getColumnIndex, and reading at that
		    			// index throws, so the catch below returns an empty string.
		    			int nRecIdIndex = m_pDatabaseCursor.getColumnIndex(PTS_TPDB.STR_FIELDNAME_RECID);
		    			int nFieldIndex = m_pDatabaseCursor.getColumnIndex(m_sDatabaseSource);
		    			String sRecId = m_pDatabaseCursor.getString(nRecIdIndex);
		    			// The blob lookup is given the cursor column position less one, so a
		    			// source in cursor column 3 is fetched as field 2.
		    			String sBlob = pDB.getBlobForKeyAndField(m_sBlobTableName, sRecId, (nFieldIndex - 1));
		    			// write out the binary to the sd card and set its path into the value of this variable
		    			String sPath = Environment.getExternalStorageDirectory() + TP_OEM.getAppSubDirectoryNoVersion(m_pContext) + PTS_GenLib.getAppMajorVersion(m_pContext) + "/data/temp/";
		    			// The extension is appended as given with no separator added, so column 4,
		    			// record "17" and ".jpg" give "IMG_4_17.jpg". A null extension appends
		    			// "null".
		    			String sFileName = "IMG_" + nFieldIndex + "_" + sRecId + m_sBinaryExtension;
		    			// The path is set before the file is written. If writing throws, the catch
		    			// clears it again, so no path is returned for a file that was not written.
		    			sResult = sPath + sFileName;
		    			PTS_GenLib.streamBase64ToFile(sBlob, sPath, sFileName);
		    		}
		    	}
		    	catch(Exception ex)
		    	{
		    		Log.d(STR_LOG_TAG, "getValue_AsString: Blob failure: " + ex.getMessage());
		    		sResult = "";
		    	}
	    	}
    	}
    	else
    	{
	    	if (bRefreshVariable)
	    	{
	    		_refreshVariableValue();
	    	}
	    	// The raw string is the fallback. It is returned for eDate, which has no case below,
	    	// and kept when a format call throws.
	    	sResult = m_sValue;
	    	boolean bFormatResult = false;
	    	if (m_sFormatString != null)
	    	{
	    		bFormatResult = true;
	    	}
	    	try
	    	{
				switch (m_eVarDataType)
				{
					// A format string that does not fit the value type throws and is caught below,
					// leaving the raw string value as the result.
					case eString: { if (bFormatResult) { sResult = String.format(m_sFormatString, m_sValue); } else { sResult = m_sValue; }} break;
					case eInt: { if (bFormatResult) { sResult = String.format(m_sFormatString, m_nValue); } else { sResult = String.valueOf(m_nValue); }} break;
					case eDouble: { if (bFormatResult) { sResult = String.format(m_sFormatString, m_dValue); } else { sResult = String.valueOf(m_dValue); }} break;
				}
	    	}
	    	catch(Exception ex)
	    	{
	    		Log.d(STR_LOG_TAG, "getValue_AsString: Exception: " + ex.getMessage());
	    	}
    	}
    	return sResult;
    }
    
    /**
     * Get the value in the variable as an integer
     * @param bRefreshVariable
     * @return
     */
    public int getValue_AsInt(boolean bRefreshVariable)
    {
    	if (bRefreshVariable)
    	{
    		_refreshVariableValue();
    	}
    	// The stored int is the fallback when the string does not parse and for eDate.
    	int nResult = m_nValue;
    	try
    	{
			switch (m_eVarDataType)
			{
				case eString: { nResult = Integer.parseInt(m_sValue); } break;
				case eInt: { nResult = m_nValue; } break;
				// The cast truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
				case eDouble: { nResult = (int)m_dValue; } break;
        	}
    	}
    	catch(Exception ex)
    	{
    		Log.d(STR_LOG_TAG, "getValue_AsInt: Exception: " + ex.getMessage());
    	}
    	return nResult;
    }
    
    /**
     * Get the value in the variable as a double
     * @param bRefreshVariable
     * @return
     */
    public double getValue_AsDouble(boolean bRefreshVariable)
    {
    	if (bRefreshVariable)
    	{
    		_refreshVariableValue();
    	}
    	// The stored double is the fallback when the string does not parse and for eDate.
    	double dResult = m_dValue;
    	try
    	{
			switch (m_eVarDataType)
			{
				case eString: { dResult = Double.parseDouble(m_sValue); } break;
				case eInt: { dResult = m_nValue; } break;
				case eDouble: { dResult = m_dValue; } break;
        	}
    	}
    	catch(Exception ex)
    	{
    		Log.d(STR_LOG_TAG, "getValue_AsDouble: Exception: " + ex.getMessage());
    	}
    	return dResult;
    }
    
    /**
     * Not Implemented at this time, returns null
     * @param bRefreshVariable
     * @return
     */
    public Date getValue_AsDate(boolean bRefreshVariable)
    {
    	if (bRefreshVariable)
    	{
    		_refreshVariableValue();
    	}
    	return null;
    }
    
    /**
     * Accessor for the string value
     * @return
     */
    public String getStringValue()
    {
    	return m_sValue;
    }
    
    /**
     * Accessor for the int value
     * @return
     */
    public int getIntValue()
    {
    	return m_nValue;
    }
    
    /**
     * Accessor for the Double value
     * @return
     */
    public Double getDoubleValue()
    {
    	// The primitive is autoboxed, so the returned Double is never null.
    	return m_dValue;
    }
    
    /**
     * Accessor for the Date value
     * @return
     */
    public java.util.Date getDateValue()
    {
    	return m_dtValue;
    }

    /**
     * Accessor to determine if and at what state to reset the variable
     * @return
     */
    public PTS_ReportFormat.eTP_FormatState getResetOnSection()
    {
    	return m_eResetOnState;
    }

    /**
     * When called will set the variable back to its initial value
     */
    public void resetVar()
    {
    	// With no "value" attribute the initial value is null. A string variable becomes null,
    	// while int and double parsing throws, is caught, and leaves the current value in place.
    	_setValueFromString(m_sInitialValue);
    }

    /**
     * Pass the xml node for this variable and read its attributes
     * 
     * @param pVarNode
     */
    public void loadFromXml(Node pVarNode)
    {
        if (pVarNode != null)
        {
        	// Any exception stops reading the remaining attributes, while those already read keep
        	// their values.
        	try
        	{
            	// read attributes for this node so we know how to handle its content
        		// pull the attributes and set them into the local values
        		Node pAttrib_Name = pVarNode.getAttributes().getNamedItem("name");
        		if (pAttrib_Name != null)
        		{
        			m_sName = pAttrib_Name.getNodeValue();
        		}
        		// type
        		Node pAttrib_Type = pVarNode.getAttributes().getNamedItem("type");
        		if (pAttrib_Type != null)
        		{
        			String sType = pAttrib_Type.getNodeValue();
        			_setVarType(sType);
        			// read the section for the formula if it's a calc variable
        			if (m_eVarType == eTP_VarType.eCalc)
        			{
	        			// The formula is loaded as soon as the type is known, before the data type
	        			// and the remaining attributes are read.
	        			_loadCalcTypeFromXml(pVarNode);
        			}
        		}
        		// datatype
        		Node pAttrib_DataType = pVarNode.getAttributes().getNamedItem("datatype");
        		// The data type must be set before the "value" attribute is parsed, because the
        		// initial value is converted according to it.
        		if (pAttrib_DataType != null)
        		{
        			String sDataType = pAttrib_DataType.getNodeValue();
        			_setVarDataType(sDataType);
        		}
           		// source
        		Node pAttrib_Source = pVarNode.getAttributes().getNamedItem("source");
        		if (pAttrib_Source != null)
        		{
        			// The first letter is upper-cased, so "qty" becomes "Qty". An empty source
        			// throws here, and the catch below then skips formatstring, value and reseton.
        			m_sDatabaseSource = pAttrib_Source.getNodeValue();
        			// capitalize the first letter of the field name
        			m_sDatabaseSource = m_sDatabaseSource.substring(0,1).toUpperCase() + m_sDatabaseSource.substring(1);
        		}
        		// formatstring
        		Node pAttrib_Format = pVarNode.getAttributes().getNamedItem("formatstring");
        		if (pAttrib_Format != null)
        		{
        			m_sFormatString = pAttrib_Format.getNodeValue();
        		}
        		// value
        		Node pAttrib_Value = pVarNode.getAttributes().getNamedItem("value");
        		if (pAttrib_Value != null)
        		{
        			String sValue = pAttrib_Value.getNodeValue();
        			m_sInitialValue = sValue;
        			_setValueFromString(sValue);
        		}
        		// reseton
        		Node pAttrib_ResetOn = pVarNode.getAttributes().getNamedItem("reseton");
        		if (pAttrib_ResetOn != null)
        		{
        			String sResetOn = pAttrib_ResetOn.getNodeValue();
        			_setResetOn(sResetOn);
        		}
        	}
        	catch(Exception ex)
        	{
        		Log.d(STR_LOG_TAG, "loadFromXml: Exception: " + ex.getMessage());
        	}
        }
    }
    
    /**
     * Set the database cursor used for value lookups
     * @param pCursor
     */
    public void setDatabaseCursor(Cursor pCursor)
    {
    	// set the private cursor used for lookups
    	m_pDatabaseCursor = pCursor;
    }
    
    /// <summary>
    /// Load the calc type variable formula information to create the link
    /// back up to the parent class's method of executing the information.
    /// </summary>
    /// <param name="pNode">node to parse for the formula data</param>
    private void _loadCalcTypeFromXml(Node pNode)
    {
    	if (pNode != null)
    	{
    		try
    		{
    			// find the formula node if it exists and pull its values
    			NodeList aList = pNode.getChildNodes();
    			if ((aList != null) && (aList.getLength() > 0))
    			{
    				for (int i = 0; i < aList.getLength(); i++)
    				{
    					Node pFormulaNode = aList.item(i);
    					if ((pFormulaNode != null) && (pFormulaNode.getNodeType() == Node.ELEMENT_NODE))
    					{
        					// Element children named "formula" are matched in any case. If there
        					// are several, the last one that loads successfully wins, and one that
        					// fails to load leaves any earlier formula in place.
        					if (pFormulaNode.getNodeName().equalsIgnoreCase("formula"))
        					{
        						// load the variable's formula/function object and its section
        						PTS_Function pFunc = new PTS_Function(m_pContext, m_pVarMgr, this);
        						if (pFunc.loadFromXml(pFormulaNode))
        						{
        							m_pFormula = pFunc;
        						}
        					}
    					}
    				}
    			}
    		}
    		catch(Exception ex)
    		{
    			Log.d(STR_LOG_TAG, "_loadCalcTypeFromXml: Exception: " + ex.getMessage());
    		}
    	}
    }
    
    /**
     * Parse and set the appropriate variable type based on the value from the xml file
     * @param sType
     */
    private void _setVarType(String sType)
    {
    	if (sType != null)
    	{
    		try
    		{
				// An unrecognised string leaves the type unchanged, eDB by default. No string maps
				// to eParse, so it is never set from the file.
				if (sType.equalsIgnoreCase(STR_VARTYPE_DB)) { m_eVarType = eTP_VarType.eDB; }
				else if (sType.equalsIgnoreCase(STR_VARTYPE_CALC)) { m_eVarType = eTP_VarType.eCalc; }
				else if (sType.equalsIgnoreCase(STR_VARTYPE_CONST)) { m_eVarType = eTP_VarType.eConst; }
				else if (sType.equalsIgnoreCase(STR_VARTYPE_PARAM)) { m_eVarType = eTP_VarType.eParam; }
				else if (sType.equalsIgnoreCase(STR_VARTYPE_FS)) { m_eVarType = eTP_VarType.eFieldState; }
				else if (sType.equalsIgnoreCase(STR_VARTYPE_BIN)) { m_eVarType = eTP_VarType.eBinary; }
    		}
    		catch(Exception ex)
    		{
    			Log.d(STR_LOG_TAG, "_setVarType: Exception: " + ex.getMessage());
    		}
    	}
    }
    
    /**
     * Parse and set the appropriate variable data type based on the value from the xml file
     * @param sDataType
     */
    private void _setVarDataType(String sDataType)
    {
    	if (sDataType != null)
    	{
    		try
    		{
				// An unrecognised string leaves the data type unchanged, eString by default.
				if (sDataType.equalsIgnoreCase(STR_VARDATATYPE_STRING)) { m_eVarDataType = eTP_VarDataType.eString; }
				else if (sDataType.equalsIgnoreCase(STR_VARDATATYPE_INT)) { m_eVarDataType = eTP_VarDataType.eInt; }
				else if (sDataType.equalsIgnoreCase(STR_VARDATATYPE_DOUBLE)) { m_eVarDataType = eTP_VarDataType.eDouble; }
				else if (sDataType.equalsIgnoreCase(STR_VARDATATYPE_DATE)) { m_eVarDataType = eTP_VarDataType.eDate; }
    		}
    		catch(Exception ex)
    		{
    			Log.d(STR_LOG_TAG, "_setVarDataType: Exception: " + ex.getMessage());
    		}
    	}
    }
    
    /**
     * Parse and set the appropriate section when the variable should be reset
     * @param sReset
     */
    private void _setResetOn(String sReset)
    {
    	if (sReset != null)
    	{
    		try
    		{
				// An unrecognised string leaves the reset section unchanged, formatheader by
				// default.
				if (sReset.equalsIgnoreCase("formatheader")) { m_eResetOnState = PTS_ReportFormat.eTP_FormatState.eFormatState_FormatHeader; }
				else if (sReset.equalsIgnoreCase("pageheader")) { m_eResetOnState = PTS_ReportFormat.eTP_FormatState.eFormatState_PageHeader; }
				else if (sReset.equalsIgnoreCase("record")) { m_eResetOnState = PTS_ReportFormat.eTP_FormatState.eFormatState_Record; }
				else if (sReset.equalsIgnoreCase("pagefooter")) { m_eResetOnState = PTS_ReportFormat.eTP_FormatState.eFormatState_PageFooter; }
				else if (sReset.equalsIgnoreCase("formatfooter")) { m_eResetOnState = PTS_ReportFormat.eTP_FormatState.eFormatState_FormatFooter; }
    		}
    		catch(Exception ex)
    		{
    			Log.d(STR_LOG_TAG, "_setResetOn: Exception: " + ex.getMessage());
    		}
    	}
    }
    
    /**
     * Return the current value for this variable from the database cursor or the json field values
     * @return
     */
    private String _getCurrentValue()
    {
    	String sValue = "";
    	// The cursor takes precedence over the JSON values. With neither, the value is an empty
    	// string, which int and double variables fail to parse, so they keep their previous value.
    	if (m_pDatabaseCursor != null)
    	{
    		sValue = _getValueFromDB();
    	}
    	else if (m_jsonFieldValues != null)
    	{
    		sValue = _getValueFromJson();
    	}
    	return sValue;
    }
    
    /**
     * function to get the value from a legacy database connection based on the field name used
     * @return
     */
    private String _getValueFromDB()
    {
    	String sResult = "";
    	if (m_pDatabaseCursor == null)
    	{
    		return sResult;
    	}
		try
		{
			int nCol = m_pDatabaseCursor.getColumnIndex(m_sDatabaseSource);
			// getColumnIndex returns -1 for an unknown column, which this check skips, leaving an
			// empty string.
			if (nCol >= 0 && nCol < m_pDatabaseCursor.getColumnCount())
			{
				sResult = m_pDatabaseCursor.getString(nCol);
			}
		}
		catch(Exception ex)
		{
			Log.d(STR_LOG_TAG, "_getValueFromDB: Exception: " + ex.getMessage());
			ex.printStackTrace();
		}
		return sResult;
    }
    
    /**
     * function to get the value from a linked Json Array
     * @return
     */
    private String _getValueFromJson()
    {
    	String sResult = "";
    	if (m_jsonFieldValues == null)
    	{
    		return sResult;
    	}
		try
		{
			Integer nFieldCount = m_jsonFieldValues.length();
			for (int nField = 0; nField < nFieldCount; nField++)
			{
				JSONObject pTmp = m_jsonFieldValues.getJSONObject(nField);
				if (pTmp != null)
				{
					// pull the value for the {name: value} structure
					if ((pTmp.has("name")) && (pTmp.has("value")))
					{
						// Names are compared ignoring case and the first match wins. Entries
						// missing "name" or "value" are skipped. A non-object element throws,
						// ending the search with an empty string.
						if (pTmp.getString("name").equalsIgnoreCase(m_sDatabaseSource))
						{
							sResult = pTmp.getString("value");
							break;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			Log.d(STR_LOG_TAG, "_getValueFromJson: Exception: " + ex.getMessage());
		}
		return sResult;
    }
    
    /**
     * Set the value from a string to the used storage type based on the current data type
     */
    private void _setValueFromString(String sValue)
    {
    	try
    	{
			// Only the field for the current data type is written, and the other value fields keep
			// whatever they held. A parse failure, such as "12.5" for eInt, leaves the value
			// unchanged, and eDate writes nothing.
			switch (m_eVarDataType)
			{
				case eString: { _setValue(sValue); } break;
				case eInt: 
				{ 
					int nValue = Integer.parseInt(sValue);
					_setValue(nValue);
				} 
				break;
				case eDouble: 
				{ 
					Double dValue = Double.parseDouble(sValue);
					_setValue(dValue);
				} break;
			}
    	}
    	catch(Exception ex)
    	{
    		Log.d(STR_LOG_TAG, "_setValueFromString: Exception: " + ex.getMessage());
    	}
    }
  
    /**
     * set the current instance value to a string
     * @param sValue
     */
    private void _setValue(String sValue) { m_sValue = sValue; }
    
    /**
     * set the current instance value to an int
     * @param nValue
     */
    private void _setValue(int nValue) { m_nValue = nValue; }
    
    /**
     * set the current instance value to a Double
     * @param dValue
     */
    private void _setValue(Double dValue) { m_dValue = dValue; }
    
    /**
     * set the current instance value to a Date
     * @param dtValue
     */
    private void _setValue(java.util.Date dtValue) { m_dtValue = dtValue; }

    /**
     * calls the appropriate value refresh method for the current data type
     */
    private void _refreshVariableValue()
    {
		// eDate has no refresh method, so a date variable's values never change here.
		switch (m_eVarDataType)
		{
			case eString: { _refreshStringValue(); } break;
			case eInt: { _refreshIntValue(); } break;
			case eDouble: { _refreshDoubleValue(); } break;
		}
    }
    
    /**
     * refreshes the variable value based on its type cast into a string
     */
    private void _refreshStringValue()
    {
    	try
    	{
    		// based on the var type we need to pull the value
			switch (m_eVarType)
			{
				case eDB: 
				{ 
					String sDBValue = _getCurrentValue();
					// assign the correct value based on the current data type
					_setValueFromString(sDBValue);
				} 
        		break;
				// A calc variable with no loaded formula throws here, and the catch leaves the
				// value unchanged.
				case eCalc: 
				{ 
					// refresh the value from the internal formula
					m_sValue = m_pFormula.refreshFunction_String();  
				} 
        		break;
				// Const, param, fieldstate and binary variables keep their value across refreshes.
				default:
				{
					// all other variable value types should not change
				} 
				break;
			}
    	}
    	catch(Exception ex)
    	{
    		Log.d(STR_LOG_TAG, "_refreshStringValue: Exception: " + ex.getMessage());
    	}
    }
    
    /**
     * refreshes the variable value based on its type cast into an int
     */
    private void _refreshIntValue()
    {
    	try
    	{
    		// based on the var type we need to pull the value
			switch (m_eVarType)
	    	{	
            	case eDB: 
            	{ 
            		String sDBValue = _getCurrentValue();
            		// assign the correct value based on the current data type
					_setValueFromString(sDBValue);
            	} 
        		break;
            	// As with strings, a missing formula throws and the value is left unchanged.
            	case eCalc: { m_nValue = m_pFormula.refreshFunction_Int();  } break;
            	default:
            	{
            		// all other variable value types should not change
            	} 
				break;
	    	}
    	}
    	catch(Exception ex)
    	{
    		Log.d(STR_LOG_TAG, "_refreshIntValue: Exception: " + ex.getMessage());
    	}
    }
    
    /**
     * refreshes the variable value based on its type cast into a double
     */
    private void _refreshDoubleValue()
    {
    	try
    	{
    		// based on the var type we need to pull the value
			switch (m_eVarType)
	    	{	
        		case eDB: 
        		{ 
            		String sDBValue = _getCurrentValue();
            		// assign the correct value based on the current data type
					_setValueFromString(sDBValue);
        		} 
        		break;
        		// As with strings, a missing formula throws and the value is left unchanged.
        		case eCalc: { m_dValue = m_pFormula.refreshFunction_Double();  } break;
            	default:
            	{
            		// all other variable value types should not change
            	} 
				break;
	    	}
    	}
    	catch(Exception ex)
    	{
    		Log.d(STR_LOG_TAG, "_refreshDoubleValue: Exception: " + ex.getMessage());
    	}
    }
}
