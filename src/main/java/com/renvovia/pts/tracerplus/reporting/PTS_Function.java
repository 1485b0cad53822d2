package com.renvovia.pts.tracerplus.reporting;

import android.util.Log;

import java.util.Date;
import java.util.Vector;

import org.apache.cordova.CordovaInterface;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Functions sit inside variables. A function holds a list of variables and an 
 * operator to apply to them, starting from the value of the parent variable. 
 */

public class PTS_Function
{
	static final String STR_LOG_TAG = "PTS_Function";
	
	/**
	 * Functions can have "operators". Operators are like "+" or "-", (etc.) or they can
	 * be command specific like MIN, MAX. 
	 */
	static private String STR_OPTYPE_ADD = "+"; 
	static private String STR_OPTYPE_SUBTRACT = "-"; 
	static private String STR_OPTYPE_MULTIPLY = "*"; 
	static private String STR_OPTYPE_DIVIDE = "/"; 
	static private String STR_OPTYPE_MOD = "%"; 
	static private String STR_OPTYPE_MIN = "MIN"; 
	static private String STR_OPTYPE_MAX = "MAX"; 
	static private String STR_OPTYPE_LEFT = "LEFT"; 
	static private String STR_OPTYPE_RIGHT = "RIGHT"; 
	static private String STR_OPTYPE_MID = "MID"; 
	static private String STR_OPTYPE_MIDRIGHT = "MIDRIGHT"; 
		
	public static enum eTP_FunctionOperator
	{
		eAdd,
		eSubtract,
		eMultiply,
		eDivide,
		eModulus,		
		eMin,
		eMax,
		eLeft,
		eRight,
		eMid,
		eMidRight,				
		;		
	}
	
	
	private CordovaInterface m_pContext = null;
	private PTS_VariableMgr m_pVarMgr = null;
	/**
	 * Kept so a child node naming the parent can be added to the list without a lookup.
	 */
	private PTS_Variable m_pParentVar = null;

	/**
	 * The operator in the function. 
	 */
	private eTP_FunctionOperator m_eFunctionOperation = eTP_FunctionOperator.eAdd;
	
	/**
	 * The list of variables to use (if the operation is performed on a set of variables, like
	 * a +). 
	 */
	private Vector<PTS_Variable> m_aVarList = null; 
	
	
	
	public PTS_Function(	CordovaInterface pContextToSet, 
							PTS_VariableMgr pMgr, 
							PTS_Variable pParentVar)
	{
		m_pContext = pContextToSet; 
		m_pVarMgr = pMgr; 
		m_pParentVar = pParentVar; 
	}
	
	
	/**
	 * Load this object from the given xml node. 
	 * @param pFuncNode
	 * @return
	 */
	public boolean loadFromXml(Node pFuncNode)
	{
		// True only when the node has at least one child node, even if no child names a variable.
		boolean bResult = false; 
		if (pFuncNode != null)
		{
			try
			{
				// Then, parse the attribute... 
				Node pAttrib_Operator = pFuncNode.getAttributes().getNamedItem("operator"); 
				if (pAttrib_Operator != null)
				{
					// Parse the operator...
					String sType = pAttrib_Operator.getNodeValue(); 
					_setOperatorType(sType); 	
				}
				
				// Get the list of variables and resolve each one. 
				NodeList aList = pFuncNode.getChildNodes(); 
				if (aList != null)
				{
					if (aList.getLength() > 0)
					{
						for (int i = 0; i < aList.getLength(); i++)
						{
							Node pVarNode = aList.item(i); 
							// Text and comment children return null attributes per DOM, so only
							// elements are considered.
							if (pVarNode.getAttributes() != null)
							{
								if (pVarNode.getAttributes().getLength() >= 0)
								{
									// Ok, try to get the name of it...
									Node pAttrib_Name = pVarNode.getAttributes().getNamedItem("name"); 
									if (pAttrib_Name != null)
									{
										String sName = pAttrib_Name.getNodeValue(); 
										// The parent name is compared ignoring case. A null parent
										// throws and is caught, so the result stays false.
										if (sName.equalsIgnoreCase(m_pParentVar.getName()) == true)
										{
											// This refers to the parent variable. 
											_getVariableList().add(m_pParentVar); 
										}
										else
										{
											// See if a variable with this name already exists. 
											PTS_Variable pVar = m_pVarMgr.getVariableByName(sName);
											if (pVar == null)
											{
												pVar = new PTS_Variable(m_pContext, m_pVarMgr); 
												pVar.loadFromXml(pVarNode); 
												m_pVarMgr.addVariableToList(pVar); 
											}
											// List order matters: the numeric refreshes use the
											// first entry as the starting value.
											_getVariableList().add(pVar); 	
										}
																		
									}
								}
							}
						}
						bResult = true; 
					}
				}
			}
			catch(Exception exx)
			{
				Log.d(STR_LOG_TAG, "loadFromXml: Exception: " + exx.getMessage()); 
			}
		}
		return bResult; 
	}
	
	
	/**
	 * Refresh function. Cycle through the defined function and cast all the types to a string. 
	 * Only the add operator is applied, as string concatenation. 
	 * @return
	 */
	public String refreshFunction_String()
	{
		// Start with the parent variable value...
		String sResult = m_pParentVar.getValue_AsString(false);

		// Then, with that, try to refresh...
		if (m_aVarList != null)
		{
			if (m_eFunctionOperation == eTP_FunctionOperator.eAdd)
			{
				// Add the variables in... 
				try
				{
					int nVarCount = m_aVarList.size(); 
					for (int i = 0; i < nVarCount; i++)
					{
						PTS_Variable pVar = m_aVarList.get(i); 
						if (pVar != null)
						{
							// Get the value of the variable. 
							String sVarValue = pVar.getValue_AsString(false);
							if (sVarValue != null)
							{
								sResult += sVarValue; 
							}
						}
					}
				}
				catch(Exception exx)
				{
					// Any failure during concatenation discards the partial text.
					sResult = ""; 
					Log.d(STR_LOG_TAG, "refreshFunction_String: Exception: " + exx.getMessage()); 
				}
			}
		}
		
		return sResult; 
	}
	
	
	/**
	 * Refresh function. Cycle through the defined function and cast all the types to an int. 
	 * @return
	 */
	public int refreshFunction_Int()
	{
		// Start with the parent variable value...
		int nResult = m_pParentVar.getValue_AsInt(false);

		// Then, with that, try to refresh...
		if (m_aVarList != null)
		{
			// Add the variables in... 
			try
			{
				int nVarCount = m_aVarList.size(); 
				for (int i = 0; i < nVarCount; i++)
				{
					PTS_Variable pVar = m_aVarList.get(i); 
					if (pVar != null)
					{
						// Get the value of the variable. 
						int nVarValue = pVar.getValue_AsInt(false); 
						
						// Example with operator "-" and values 10, 3, 2: 10 - 3 - 2 = 5.
						if (i == 0)
						{
							// The first variable is the starting value...
							nResult = nVarValue; 
						}
						else
						{
							// MIN, MAX, LEFT, RIGHT, MID and MIDRIGHT have no case and leave the
							// result unchanged.
							switch (m_eFunctionOperation)
							{
								case eAdd:
								{
									nResult += nVarValue; 
									break; 
								}
								case eSubtract:
								{
									nResult -= nVarValue; 
									break; 
								}
								case eMultiply:
								{
									nResult *= nVarValue; 
									break; 
								}
								case eDivide:
								{
									// Integer division by zero throws ArithmeticException, which
									// the catch turns into 0. Division truncates toward zero, so 7
									// / 2 gives 3.
									nResult /= nVarValue; 
									break; 
								}
								case eModulus:
								{
									nResult %= nVarValue; 
									break; 
								}
							}
						}
					}
				}
			}
			catch(Exception exx)
			{
				// Every exception resets the result to 0, including overflow-free cases such as a
				// zero divisor.
				nResult = 0; 
				Log.d(STR_LOG_TAG, "refreshFunction_Int: Exception: " + exx.getMessage()); 
			}
		}
		return nResult; 
	}
	
	
	/**
	 * Refresh function. Cycle through the defined function and cast all the types to a double. 
	 * @return
	 */
	public Double refreshFunction_Double()
	{
		// Start with the parent variable value...
		Double dResult = m_pParentVar.getValue_AsDouble(false);

		// Then, with that, try to refresh...
		if (m_aVarList != null)
		{
			// Add the variables in... 
			try
			{
				int nVarCount = m_aVarList.size(); 
				for (int i = 0; i < nVarCount; i++)
				{
					PTS_Variable pVar = m_aVarList.get(i); 
					if (pVar != null)
					{
						// Get the value of the variable. 
						Double dVarValue = pVar.getValue_AsDouble(false); 
						
						if (i == 0)
						{
							// The first variable is the starting value...
							dResult = dVarValue; 
						}
						else
						{
							switch (m_eFunctionOperation)
							{
								case eAdd:
								{
									dResult += dVarValue; 
									break; 
								}
								case eSubtract:
								{
									dResult -= dVarValue; 
									break; 
								}
								case eMultiply:
								{
									dResult *= dVarValue; 
									break; 
								}
								case eDivide:
								{
									// Double division by zero does not throw: it gives Infinity,
									// or NaN for 0 / 0. The modulus case gives NaN for a zero
									// divisor.
									dResult /= dVarValue; 
									break; 
								}
								case eModulus:
								{
									dResult %= dVarValue; 
									break; 
								}
							}
						}
					}
				}
			}
			catch(Exception exx)
			{
				// Any caught exception replaces the partial result with 0.0.
				dResult = 0.0; 
				Log.d(STR_LOG_TAG, "refreshFunction_Double: Exception: " + exx.getMessage()); 
			}
		}
		return dResult; 
	}
	
	
	/**
	 * Refresh function for dates. Always returns null. 
	 * @return
	 */
	public Date refreshFunction_Date()
	{
		Date dResult = null; 
		
		return dResult; 
	}
	
	
	/**
	 * _getVariableList: Get (creating if needed) the list of variables. This contains the 
	 * variables to include in the function operator. 
	 * @return
	 */
	private Vector<PTS_Variable> _getVariableList()
	{
		if (m_aVarList == null)
		{
			m_aVarList = new Vector<PTS_Variable>(); 
		}
		return m_aVarList; 
	}
	
	
	/**
	 * _setOperatorType: From the given string, determine the operator. 
	 * @param sType
	 */
	private void _setOperatorType(String sType)
	{
		if (sType != null)
		{
			if (sType.equalsIgnoreCase(STR_OPTYPE_ADD) == true)
			{
				_setOperatorType(eTP_FunctionOperator.eAdd); 
			}
			else if (sType.equalsIgnoreCase(STR_OPTYPE_SUBTRACT) == true)
			{
				_setOperatorType(eTP_FunctionOperator.eSubtract); 
			}
			else if (sType.equalsIgnoreCase(STR_OPTYPE_MULTIPLY) == true)
			{
				_setOperatorType(eTP_FunctionOperator.eMultiply); 
			}
			else if (sType.equalsIgnoreCase(STR_OPTYPE_DIVIDE) == true)
			{
				_setOperatorType(eTP_FunctionOperator.eDivide); 
			}
			else if (sType.equalsIgnoreCase(STR_OPTYPE_MOD) == true)
			{
				_setOperatorType(eTP_FunctionOperator.eModulus); 
			}
			else if (sType.equalsIgnoreCase(STR_OPTYPE_MIN) == true)
			{
				_setOperatorType(eTP_FunctionOperator.eMin); 
			}
			else if (sType.equalsIgnoreCase(STR_OPTYPE_MAX) == true)
			{
				_setOperatorType(eTP_FunctionOperator.eMax); 
			}
			else if (sType.equalsIgnoreCase(STR_OPTYPE_LEFT) == true)
			{
				_setOperatorType(eTP_FunctionOperator.eLeft); 
			}
			else if (sType.equalsIgnoreCase(STR_OPTYPE_RIGHT) == true)
			{
				_setOperatorType(eTP_FunctionOperator.eRight); 
			}
			else if (sType.equalsIgnoreCase(STR_OPTYPE_MID) == true)
			{
				_setOperatorType(eTP_FunctionOperator.eMid); 
			}
			else if (sType.equalsIgnoreCase(STR_OPTYPE_MIDRIGHT) == true)
			{
				_setOperatorType(eTP_FunctionOperator.eMidRight); 
			}
		}
	}
	
	/**
	 * _setOperatorType: Set the operator type. 
	 * @param eType
	 */
	private void _setOperatorType(eTP_FunctionOperator eType)
	{
		m_eFunctionOperation = eType; 
	}
	
	
}
