/*
 * Extends the base database field with a TracerPlus field type, a TracerPlus data type and a
 * submit flag. The nested enums translate between strings, integer codes and enum values, and
 * their decoders fall back to text or general on unknown input instead of throwing. initFromJson
 * passes each optional JSON key through those decoders.
 */
package com.renvovia.pts.tracerplus.data;

import android.util.Log;

import com.renvovia.pts.data.PTS_DBField;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is just like a PTS_DBField, but it also holds onto the TracerPlus specific
 * FieldType (dropdown, checkbox, etc.). 
 */

public class PTS_TPDBField extends PTS_DBField
{
	static final String STR_LOG_TAG = "PTS_TPDBField";
	
	public static enum eTPDBFieldType
	{
		ftText,
		ftDropDown,
		ftCheckbox,
		ftVariable,
		ftSignature,
		ftCalculated,
		ftImage,
		;
		
		
		/**
		 * Matches case-insensitively, so 'checkbox' gives ftCheckbox. An unknown string gives
		 * ftText, and a null argument throws inside equalsIgnoreCase, which the catch also turns
		 * into ftText.
		 */
		public static eTPDBFieldType fromString(String sValue)
		{
			eTPDBFieldType eResult = ftText; 
			try
			{
				// Get the type...
				if (sValue.equalsIgnoreCase("Text"))
				{
					eResult = ftText; 
				}
				else if (sValue.equalsIgnoreCase("DropDown"))
				{
					eResult = ftDropDown; 
				}
				else if (sValue.equalsIgnoreCase("CheckBox"))
				{
					eResult = ftCheckbox; 
				}
				else if (sValue.equalsIgnoreCase("Variable"))
				{
					eResult = ftVariable; 
				}
				else if (sValue.equalsIgnoreCase("Signature"))
				{
					eResult = ftSignature; 
				}
				else if (sValue.equalsIgnoreCase("Calculated"))
				{
					eResult = ftCalculated; 
				}
				else if (sValue.equalsIgnoreCase("Image"))
				{
					eResult = ftImage; 
				}
				else
				{
					eResult = ftText; 
				}
			}
			catch(Exception exx)
			{
				eResult = ftText; 
			}	
			return eResult; 
		}
		
		/**
		 * Calculated is coded 7 and image 8, but 5 and 6 are accepted for them too, so 5 and 7
		 * both yield ftCalculated. Any other unlisted value, such as 9, yields ftText. The case
		 * labels need these constants to stay compile-time constants.
		 */
		public static eTPDBFieldType fromInt(int nValue)
		{
			switch(nValue)
			{
				case TP_FIELDTYPE_TEXT: 
					return eTPDBFieldType.ftText;	
				case TP_FIELDTYPE_DROPDOWN: 
					return eTPDBFieldType.ftDropDown; 
				case TP_FIELDTYPE_CHECKBOX: 
					return eTPDBFieldType.ftCheckbox; 
				case TP_FIELDTYPE_VARIABLE: 
					return eTPDBFieldType.ftVariable; 
				case TP_FIELDTYPE_SIGNATURE: 
					return eTPDBFieldType.ftSignature; 
				case 5:
				case TP_FIELDTYPE_CALCULATED:
					return eTPDBFieldType.ftCalculated;
				case 6:
				case TP_FIELDTYPE_IMAGE:
					return eTPDBFieldType.ftImage;
					
			}
			return eTPDBFieldType.ftText; 
		}
		
		/**
		 * Always encodes calculated and image as 7 and 8, so fromInt(toTPInt(e)) returns e for
		 * every value. A null argument matches no branch and encodes as TP_FIELDTYPE_TEXT.
		 */
		static public int toTPInt(PTS_TPDBField.eTPDBFieldType eType)
		{
			int nResult = TP_FIELDTYPE_TEXT;
			try
			{
				if (eType == ftText)
				{
					nResult = TP_FIELDTYPE_TEXT;
				}
				else if (eType == ftDropDown)
				{
					nResult = TP_FIELDTYPE_DROPDOWN;
				}
				else if (eType == ftCheckbox)
				{
					nResult = TP_FIELDTYPE_CHECKBOX;
				}
				else if (eType == ftVariable)
				{
					nResult = TP_FIELDTYPE_VARIABLE;
				}
				else if (eType == ftSignature)
				{
					nResult = TP_FIELDTYPE_SIGNATURE;
				}
				else if (eType == ftCalculated)
				{
					nResult = TP_FIELDTYPE_CALCULATED;
				}
				else if (eType == ftImage)
				{
					nResult = TP_FIELDTYPE_IMAGE;
				}
				else
				{
					nResult = TP_FIELDTYPE_TEXT;
				}
			}
			catch(Exception exx)
			{
			}	
			return nResult; 
		}
	}
	
	public static enum eTPDBDataType
	{
		dtGeneral,
		dtNumeric,
		dtDateTime,
		;
		
		
		/**
		 * Codes 0, 1 and 2 select general, numeric and date-time; any other code gives dtGeneral.
		 */
		public static eTPDBDataType fromInt(int nValue)
		{
			eTPDBDataType eResult = dtGeneral; 
			switch (nValue)
			{
				case 0:
				{
					eResult = dtGeneral; 
					break;
				}
				case 1:
				{
					eResult = dtNumeric; 
					break; 
				}
				case 2:
				{
					eResult = dtDateTime; 
					break;
				}
				default:
				{
					eResult = dtGeneral; 
					break; 
				}		
			}
			return eResult; 
		}
		
		/**
		 * Only 'General' and 'Number' are matched by name, ignoring case. Every other non-null
		 * string selects dtDateTime, and a null argument is caught and selects dtGeneral.
		 */
		public static eTPDBDataType fromString(String sValue)
		{
			eTPDBDataType eResult = dtGeneral;
			try
			{
				// Get the type...
				if (sValue.equalsIgnoreCase("General"))
				{
					eResult = dtGeneral; 
				}
				else if (sValue.equalsIgnoreCase("Number"))
				{
					eResult = dtNumeric; 
				}
				else
				{
					eResult = dtDateTime;
				}
			}
			catch(Exception exx)
			{
				eResult = dtGeneral; 
			}	
			return eResult; 
		}
		
	}

	/**
	 * These defaults hold until a constructor, setter or initFromJson changes them; m_eDataType is
	 * separate from the value passed to the inherited setDataType.
	 */
	private eTPDBFieldType m_eFieldType = eTPDBFieldType.ftText; 
	private eTPDBDataType m_eDataType = eTPDBDataType.dtGeneral; 
	private boolean m_bIncludeInSubmit = true; 
	
	
	/**
	 * Integer field-type codes; 5 and 6 are not defined here, though fromInt accepts them.
	 */
	static final int TP_FIELDTYPE_TEXT = 0; 
	static final int TP_FIELDTYPE_DROPDOWN = 1; 
	static final int TP_FIELDTYPE_CHECKBOX = 2; 
	static final int TP_FIELDTYPE_VARIABLE = 3; 
	static final int TP_FIELDTYPE_SIGNATURE = 4; 
	static final int TP_FIELDTYPE_CALCULATED = 7; 
	static final int TP_FIELDTYPE_IMAGE = 8;
	
	/**
	 * These are the keys read by initFromJson. They are public and not final, so reassigning one
	 * changes the key every later parse looks for.
	 */
	public static String STR_JSON_PROP_NAME = "name"; 
	public static String STR_JSON_PROP_INDEX = "index";
	public static String STR_JSON_PROP_DATATYPE = "datatype";
	public static String STR_JSON_PROP_FIELDTYPE = "fieldtype";
	
	
	
	public PTS_TPDBField()
	{
		super(); 
	}
	
	/**
	 * Sets the inherited data type to general; the TracerPlus data type and the submit flag keep
	 * their defaults.
	 */
	public PTS_TPDBField(String sName, eTPDBFieldType eFieldType, Boolean bPrimaryKey)
	{
		super(); 		
		setName(sName); 
		setTPFieldType(eFieldType); 
		setDataType(eDBDataType.dtGeneral); 
		setPrimaryKey(bPrimaryKey); 
	}
	
	/**
	 * Construct fromJSON. For now, this is just using the name and value. 
	 * @param pTmp
	 */
	public PTS_TPDBField(JSONObject pTmp)
	{
		// getString throws on a missing key, so without 'name' nothing is set and without 'value'
		// only the name is set. The stack trace is printed and construction still completes.
		if (pTmp != null)
		{
			try 
			{			
			    setName(pTmp.getString("name")); 
			    setValue(pTmp.getString("value")); 
			} 
			catch (JSONException e) 
			{
			    e.printStackTrace();
			}
		}
	}
	
	public void setTPFieldType(eTPDBFieldType eValue)
	{
		m_eFieldType = eValue; 
	}
	public void setTPFieldTypeByString(String sValue)
	{
		setTPFieldType(eTPDBFieldType.fromString(sValue)); 
	}
	public eTPDBFieldType getTPFieldType()
	{
		return m_eFieldType; 
	}
	
	
	public void setTPDataType(int nValue)
	{
		m_eDataType = eTPDBDataType.fromInt(nValue); 
	}
	public void setTPDataType(String sValue)
	{
		m_eDataType = eTPDBDataType.fromString(sValue); 
	}	
	public void setTPDataType(eTPDBDataType eValue)
	{
		m_eDataType = eValue; 
	}
	public eTPDBDataType getTPDataType()
	{
		return m_eDataType; 
	}
	
	public void setIncludeInSubmit(boolean bValue)
	{
		m_bIncludeInSubmit = bValue; 
	}
	public boolean getIncludeInSubmit()
	{
		return m_bIncludeInSubmit; 
	}
	
	
	/**
	 * An absent key leaves its property unchanged. Keys are applied in the order name, index, data
	 * type, field type. A wrong-typed value, such as a non-numeric index, throws, is logged, and
	 * stops the later keys from being applied. A null object does nothing.
	 */
	public void initFromJson(JSONObject joField)
	{
		if (joField != null)
		{
			try
			{
				if (joField.has(STR_JSON_PROP_NAME) == true)
				{
					setName(joField.getString(STR_JSON_PROP_NAME)); 
				}
				if (joField.has(STR_JSON_PROP_INDEX) == true)
				{
					setFieldIndex(joField.getInt(STR_JSON_PROP_INDEX)); 
				}
				if (joField.has(STR_JSON_PROP_DATATYPE) == true)
				{
					setTPDataType(joField.getString(STR_JSON_PROP_DATATYPE)); 	
				}
				if (joField.has(STR_JSON_PROP_FIELDTYPE) == true)
				{
					setTPFieldTypeByString(joField.getString(STR_JSON_PROP_FIELDTYPE)); 
				}
			}
			catch(Exception exx)
			{
				Log.d(STR_LOG_TAG, "initFromJson: Exception: " + exx.getMessage()); 
			}
		}
	}
	
	private String _getTPDBFieldTypeAsString()
	{
		String sResult = ""; 
		try
		{
			// A null field type, possible through setTPFieldType(null), throws here and the catch
			// returns an empty string. ftVariable has no case and also yields an empty string.
			switch (m_eFieldType)
			{
				case ftText:
				{
					sResult = "Text"; 
					break;
				}
				case ftDropDown:
				{
					sResult = "DropDown"; 
					break; 
				}
				case ftCheckbox:
				{
					sResult = "Checkbox"; 
					break;
				}
				case ftSignature:
				{
					sResult = "Signature"; 
					break; 
				}
				case ftCalculated:
				{
					sResult = "Calculated"; 
					break; 	
				}
				case ftImage:
				{
					sResult = "Image"; 
					break;
				}
			}		
		}
		catch(Exception exx)
		{
			Log.d(STR_LOG_TAG, "_getTPDBFieldTypeAsString: Exception: " + exx.getMessage()); 
			sResult = ""; 
		}

		
		return sResult; 
	}
}
