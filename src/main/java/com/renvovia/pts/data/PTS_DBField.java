/*
 * Describes one database column: its name, display name, position in a select, storage type, data
 * type, key flags and a current value held as text. A field is built empty, from a name, type and
 * key flag, or from a JSON object carrying name, value and index. getSQLStringForTableCreate turns
 * the name, storage type and key flags into one column definition for a CREATE TABLE statement.
 */
package com.renvovia.pts.data;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PTS_DBField {	
	private String	m_sName 	= "";		// internal DB name
	private String  m_sDisplayName = "";	// column display name
	private int 	m_nFieldIndex = -1;		// index of this field in a select statement (-1 if unknown)
	/**
	 * The default ftString is written as TEXT in the create SQL.
	 */
	private eDBFieldType	m_eFieldType = eDBFieldType.ftString;
	private eDBDataType	m_eDataType = eDBDataType.dtGeneral;
	/**
	 * Both key flags are appended by getSQLStringForTableCreate.
	 */
	private Boolean m_bPrimaryKey = false;
	private Boolean m_bAutoIncrement = false;
	private String	m_sValue;		// value
	/**
	 * Only stored and returned; the create SQL does not use it.
	 */
	private int		m_nLength;		// length
	static final String STR_LOG_TAG = "PTS_DBField";
	public enum eDBFieldType {ftReal, ftString, ftInteger, ftText};

	public enum eDBDataType {dtGeneral, dtNumeric, dtDateTime;		
		/**
		 * Codes outside 0 to 2, for example 5 or -1, fall back to dtGeneral.
		 */
		public static eDBDataType fromInt(int nValue) {
			switch (nValue) {
	        	case 0: return dtGeneral;
	        	case 1: return dtNumeric;
	        	case 2: return dtDateTime;
	        	default: return dtGeneral;
			}
		}
		/**
		 * Case is ignored, but every string other than General or Number, such as "Date" or "xyz",
		 * gives dtDateTime; null throws inside the try and gives dtGeneral.
		 */
		public static eDBDataType fromString (String sValue) {
			eDBDataType eResult = dtGeneral;
			try {
    			if (sValue.equalsIgnoreCase("General")) {
    				eResult = dtGeneral;
    			} else if (sValue.equalsIgnoreCase("Number")) {
    				eResult = dtNumeric;
    			} else {
    				eResult = dtDateTime;
    			}
			} catch (Exception ee) {
    			eResult = dtGeneral;
			}	
			return eResult;
		}
      };

	  
	public PTS_DBField()
	{
		super();
	}

	/**
	 * The data type is forced to dtGeneral, while the display name and field index keep their
	 * defaults.
	 */
	public PTS_DBField(String sField, eDBFieldType eFieldType, Boolean bPrimaryKey)
	{
		super();
    	setName(sField);
    	setFieldType(eFieldType);
    	setDataType(eDBDataType.dtGeneral);
    	setPrimaryKey(bPrimaryKey);
	}

	public PTS_DBField(JSONObject pTmp)
	{
		super();
		if (pTmp != null) {
			try {
				// getString throws when "name" is missing, and the exception is only printed. A
				// missing value leaves the value null and the index is still read.
				setName(pTmp.getString("name"));
				setValue(pTmp.optString("value", null));
				// "field_index" wins when both keys exist; with neither key the index stays -1.
				if (pTmp.has("field_index")) {
					setFieldIndex(pTmp.getInt("field_index"));
				} else if (pTmp.has("f_idx")) {
					setFieldIndex(pTmp.getInt("f_idx"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setName(String sValue)
	{
		m_sName =sValue;
	}
	public String getName()
	{	
		return(m_sName);
	}
	
	public void setDisplayName(String sValue)
	{
		m_sDisplayName =sValue;
	}
	public String getDisplayName()
	{	
		return(m_sDisplayName);
	}
	
	public void setFieldIndex(int nValue)
	{
		m_nFieldIndex =nValue;
	}
	public int getFieldIndex()
	{	
		return(m_nFieldIndex);
	}
	
	public void setFieldType(eDBFieldType eValue)
	{
		m_eFieldType = eValue;
	}
	public eDBFieldType getFieldType()
	{	
		return(m_eFieldType);
	}

	public void setDataType(int nValue)
	{
		m_eDataType = eDBDataType.fromInt(nValue);
	}
	public void setDataType(String sValue)
	{
		m_eDataType = eDBDataType.fromString(sValue);
	}
	public void setDataType(eDBDataType eValue)
	{
		m_eDataType = eValue;
	}
	public eDBDataType getDataType()
	{	
		return(m_eDataType);
	}
	
	

	public void setLength(int nValue)
	{
		m_nLength = nValue;
	}
	public int getLength()
	{	
		return(m_nLength);
	}

	public void setValue(String sValue)
	{
		m_sValue = sValue;
	}
	/**
	 * The int and long overloads store the decimal text, so 42 becomes "42".
	 */
	public void setValue(int nValue)
	{
		m_sValue = "" + nValue;
	}
	public void setValue(long lValue)
	{
		m_sValue = "" + lValue;
	}
	public String getValue()
	{
		return(m_sValue);
	}
	
	
	public void setPrimaryKey(Boolean bValue)
	{
		m_bPrimaryKey = bValue;
	}
	public Boolean getPrimaryKey()
	{
		return(m_bPrimaryKey);
	}
	
	public void setAutoIncrement(Boolean bValue)
	{
		m_bAutoIncrement = bValue;
	}
	public Boolean getAutoIncrement()
	{
		return(m_bAutoIncrement);
	}
	
	
	
	/**
	 * For name "id", type ftInteger and both flags set, this yields "id INTEGER PRIMARY KEY
	 * AUTOINCREMENT"; the order matters because SQLite accepts AUTOINCREMENT only after PRIMARY
	 * KEY.
	 */
	public String getSQLStringForTableCreate()
	{
		String sSql = getName() + " " + _getDBFieldTypeAsString();
		if (m_bPrimaryKey) {
			sSql += " PRIMARY KEY";
		}
		if (m_bAutoIncrement) {
			sSql += " AUTOINCREMENT";
		}
		return(sSql);
	}	
	
	/**
	 * ftString and ftText both map to TEXT. A null field type makes the switch throw, which is
	 * caught, so the definition ends up as the name and a trailing space.
	 */
	private String _getDBFieldTypeAsString() {
		String sResult = "";
		try {
			switch (m_eFieldType) {
		        case ftReal: sResult = "REAL";
		        	break;
		        case ftString: sResult = "TEXT";
		        	break;
		        case ftInteger: sResult = "INTEGER";
		        	break;
		        case ftText: sResult = "TEXT";
		        	break;
		        default:
		        	break;
			}
		} catch (Exception ee) {
			Log.d(STR_LOG_TAG, "_getDBFieldTypeAsString: unknown exception");
			sResult = "";
		}

		return(sResult);
	}
	
	
	
}
