/*
 * Extends the column description with a comparison operator, so that a field and its value can
 * serve as one condition in a query filter. The operator comes from the JSON key "operator", an
 * integer code or a string. eFilterOperator.toSQLString renders it with spaces around it, ready to
 * sit between a column name and a value. eFilterType parses AND and OR joins, but no field in this
 * class stores one.
 */
package com.renvovia.pts.data;

import android.util.Log;

import org.json.JSONObject;

public class PTS_DBFilterField extends PTS_DBField {
	public static enum eFilterType {eftAnd, eftOr;
		/**
		 * 0 gives AND, 1 gives OR, and any other code gives AND.
		 */
		public static eFilterType fromInt(int nValue) {
			switch (nValue) {
	        	case 0: return eftAnd;
	        	case 1: return eftOr;
	        	default: return eftAnd;
			}
		}
		/**
		 * Matching ignores case; an unknown string and a null string (whose exception is caught)
		 * both give eftAnd.
		 */
		public static eFilterType fromString (String sValue) {
			eFilterType eResult = eftAnd;
			try {
    			if (sValue.equalsIgnoreCase("AND")) {
    				eResult = eftAnd;
    			} else if (sValue.equalsIgnoreCase("OR")) {
    				eResult = eftOr;
    			} else {
    				eResult = eftAnd;
    			}
			} catch (Exception ee) {
    			eResult = eftAnd;
			}	
			return eResult;
		}
      };
      
	public PTS_DBFilterField() {
		super();
	}
      			
	public enum eFilterOperator {efoEqual, efoNotEqual, efoLIKE, efoGreaterThan, efoGreaterThanOrEqual, efoLessThan, efoLessThanOrEqual;
		/**
		 * The codes 0 to 6 follow declaration order; any other code, for example 9, gives
		 * efoEqual.
		 */
		public static eFilterOperator fromInt(int nValue) {
			switch (nValue) {
	        	case 0: return efoEqual;
	        	case 1: return efoNotEqual;
	        	case 2: return efoLIKE;
	        	case 3: return efoGreaterThan;
	        	case 4: return efoGreaterThanOrEqual;
	        	case 5: return efoLessThan;
	        	case 6: return efoLessThanOrEqual;
	        	default: return efoEqual;
			}
		}
		/**
		 * Accepts only word names, ignoring case; anything unmatched, or null, keeps efoEqual.
		 */
		public static eFilterOperator fromString (String sValue) {
			eFilterOperator eResult = efoEqual;
			try {
    			if (sValue.equalsIgnoreCase("Equal")) {
    				eResult = efoEqual;
    			} else if (sValue.equalsIgnoreCase("Not_Equal")) {
    				eResult = efoNotEqual;
    			} else if (sValue.equalsIgnoreCase("LIKE")) {
    				eResult = efoLIKE;
    			} else if (sValue.equalsIgnoreCase("Greater_Than")) {
    				eResult = efoGreaterThan;
    			} else if (sValue.equalsIgnoreCase("Greater_Than_Equal")) {
    				eResult = efoGreaterThanOrEqual;
    			} else if (sValue.equalsIgnoreCase("Less_Than")) {
    				eResult = efoLessThan;
    			} else if (sValue.equalsIgnoreCase("Less_Than_Equal")) {
    				eResult = efoLessThanOrEqual;
    			}
			} catch (Exception ee) {
    			eResult = efoEqual;
			}	
			return eResult;
		}

		/**
		 * Accepts both symbols and word names, for example "!=" or "<>" gives efoNotEqual. Only
		 * LIKE ignores case, so "less_than" matches nothing and leaves efoEqual. Null throws and
		 * is caught, which also gives efoEqual.
		 */
		public static eFilterOperator fromSQLString (String sValue) {
			eFilterOperator eResult = efoEqual;
			try {
				if (sValue.equals("=") || (sValue.equals("Equal"))) {
	    				eResult = efoEqual;
	    		} else {
    		 				if (sValue.equals("<>") || (sValue.equals("Not_Equal")) || (sValue.equals("!="))) {
    		 					eResult = efoNotEqual;
    		 				} else {
    		 					if (sValue.equalsIgnoreCase("LIKE")) {
			 			    			eResult = efoLIKE;
		 			    		} else {
				    					if (sValue.equals(">") || (sValue.equals("Greater_Than"))) {
				    			 			eResult = efoGreaterThan;
				    					} else {
				    						if (sValue.equals(">=") || (sValue.equals("Greater_Than_Equal"))) {
				    				 			eResult = efoGreaterThanOrEqual;
				    						} else {
				    							if (sValue.equals("<") || (sValue.equals("Less_Than"))) {
				    					 			eResult = efoLessThan;
				    							} else {
				    								if (sValue.equals("<=") || (sValue.equals("Less_Than_Equal"))) {
				    						 			eResult = efoLessThanOrEqual;
				    								}
				    							}
				    						}
				    					}
		 			    			}
    		 				}
    			}
			} catch (Exception ee) {
    			eResult = efoEqual;
			}	
			return eResult;
		}
		/**
		 * The padding lets callers concatenate directly: "age" + " >= " + "21" gives "age >= 21".
		 * A null argument throws in the switch and is swallowed, which returns "=" without spaces.
		 */
		public static String toSQLString(eFilterOperator eFO) {
			String sResult = "=";
			try {
				switch (eFO) {
		        	case efoEqual: sResult = " = ";
		        		break;
		        	case efoNotEqual: sResult = " <> "; 
		        		break;
		        	case efoLIKE: sResult = " LIKE "; 
		        		break;
		        	case efoGreaterThan: sResult = " > ";
		        		break;
		        	case efoGreaterThanOrEqual: sResult = " >= ";
		        		break;
		        	case efoLessThan: sResult = " < ";
		        		break;
		        	case efoLessThanOrEqual: sResult = " <= ";
		        		break;
		        	default: sResult = " = ";
		        		break;
				}
			} catch (Exception ee) {
				
			}
			return sResult;
		} 

	}
	
	static final String STR_LOG_TAG = "PTS_DBFilterField";

	/**
	 * Equality stays in force when the JSON carries no operator.
	 */
	private eFilterOperator		m_eOperator = eFilterOperator.efoEqual;
	
	/**
	 * With a null object the parent constructor does nothing, and has() throws here; the exception
	 * is logged, so every field keeps its default.
	 */
	public PTS_DBFilterField(JSONObject pTmp) {
		super(pTmp);

		try {
			if (pTmp.has("operator")) {
				// Goes through fromSQLString, so the JSON may hold either "<=" or
				// "Less_Than_Equal".
				setFilterOperator(pTmp.getString("operator"));
			}
		} catch (Exception ee) {
			Log.d(STR_LOG_TAG, "PTS_DBFilterField: Exception: " + ee.getMessage());
		}
	}

	
	public void setFilterOperator(String sValue)
	{
		// Uses fromSQLString, not fromString, so symbols work here but word names must match case
		// exactly.
		m_eOperator = eFilterOperator.fromSQLString(sValue);
	}
	public void setFilterOperator(int nValue)
	{
		m_eOperator = eFilterOperator.fromInt(nValue);
	}

	
	public void setFilterOperator(eFilterOperator eValue)
	{
		m_eOperator = eValue;
	}
	public eFilterOperator getFilterOperator()
	{	
		return(m_eOperator);
	}

	
}
