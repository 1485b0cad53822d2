/*
 * Parses an incoming data-request XML message into settings and two lists: the fields to
 * synchronize and the filters to apply. processMsg walks pull-parser events and remembers the open
 * tag, so that each text event goes to the setter for that element. Field and filter elements are
 * built from their attributes when their start tags are seen. When a session index is read, the
 * manager passed to setSyncSession is asked for that session, and field elements read after that
 * copy their terminal field and data types from it. Callers set the manager before processMsg,
 * then read the results through the getters.
 */
package com.midanor.tpconnect.messages;

import android.util.Log;

import com.renvovia.pts.data.PTS_DBField;
import com.renvovia.pts.data.PTS_DBFilterField;
import com.renvovia.pts.tracerplus.data.PTS_TPDB;
import com.renvovia.pts.tracerplus.data.PTS_TPDBField;
import com.midanor.lib.general.PTS_GenLib;
import com.midanor.tpconnect.TPC_SyncSession;
import com.midanor.tpconnect.TPC_SyncSessionMgr;

import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public class TPCMsg_DataRequest extends TPCMsg_Base
{    
	private static String STR_LOG_TAG = "TPCMsg_DataRequest";
	
	/**
	 * Set from the record-count-only element, and false when its text can't be read.
	 */
	private Boolean                    m_bRecordCountOnly;
	/**
	 * Manager used only to look up the current session when a session index is parsed; if it is
	 * not set before processMsg, no terminal types are copied onto fields.
	 */
	private TPC_SyncSessionMgr         m_pSyncSessionMgr;
	/**
	 * Stays 0 if the element never appears; becomes -1 if the element's text isn't an integer.
	 */
	private int					       m_nRecordsPerMsg;
	/**
	 * Stays 0 if the element never appears; becomes -1 if the element's text isn't an integer.
	 */
	private int					       m_nTotalRecords;
	private eTPC_SyncDirection         m_eSyncDirection;
	private eTPC_SyncUpdateType        m_eSyncUpdateType;
	private eTPC_TPDataTableType       m_eTPDataTableType;	
	/**
	 * Becomes -1 when the session-index text isn't an integer; a successful parse also resolves
	 * m_pCurrentSyncSession.
	 */
	private int 				       m_nSessionIndex;	
	/**
	 * Fields built from field-name elements, in the order they are added; the vector is created
	 * lazily by getSyncFields.
	 */
	private Vector<PTS_DBField>        m_aSyncFields;	
	/**
	 * Drop-down field index; -1 when its element text isn't an integer.
	 */
	private int 			           m_nDDFieldIndex;
	
	/**
	 * How the filters in m_aDataFilters are combined; replaced by the filter-type attribute of the
	 * filter-fields element.
	 */
	private PTS_DBFilterField.eFilterType      m_eDataFilterType;
		
	private Vector<PTS_DBFilterField>  m_aDataFilters; 
	
	/**
	 * Session resolved from the parsed session index. It stays null without a manager and keeps
	 * its previous value if the lookup throws.
	 */
	private TPC_SyncSession            m_pCurrentSyncSession;
	
	/**
	 * The direction, update-type, table-type and record-count defaults equal the fallbacks
	 * processMsg uses for unreadable text. The numeric values default to 0 here but become -1 on
	 * bad text.
	 */
	public TPCMsg_DataRequest()
	{
		super();
		
		m_bRecordCountOnly		 = false;
		m_pSyncSessionMgr        = null;
		m_nRecordsPerMsg	     = 0;
		m_nTotalRecords          = 0;  
		
		m_eSyncDirection		 = eTPC_SyncDirection.esdFromServer;
		m_eSyncUpdateType		 = eTPC_SyncUpdateType.eutAppendToExisting;
		m_eTPDataTableType	     = eTPC_TPDataTableType.edtSession;
		m_nSessionIndex          = 0;
		m_nDDFieldIndex          = 0;
		m_aSyncFields            = null;
		
		m_eDataFilterType = PTS_DBFilterField.eFilterType.eftAnd;
		
		m_aDataFilters = null; 
		
		m_pCurrentSyncSession = null;
		
		// Marks this message as a data request for the base class.
		_setMsgType(eTPC_MsgType.eData);
		_setMsgID(TPCMsg_Base.eTPC_MsgID.eRequestData);
	}				
		
	
	public void setRecordCountOnly(Boolean bValue) 
	{ 
		m_bRecordCountOnly = bValue;	
	}
	public Boolean getRecordCountOnly() 
	{ 
		return m_bRecordCountOnly;	
	}
	
	public void setSyncSession(TPC_SyncSessionMgr pSyncSession) 
	{ 
		m_pSyncSessionMgr = pSyncSession;
	}
	public TPC_SyncSessionMgr getSyncSession() 
	{ 
		return m_pSyncSessionMgr;
	}
	
	public void setRecordsPerMsg(int nValue) 
	{ 
		m_nRecordsPerMsg = nValue;
	}
	public int getRecordsPerMsg() 
	{ 
		return m_nRecordsPerMsg;
	}
	
	public void setTotalRecords(int nValue) 
	{ 
		m_nTotalRecords = nValue;
	}
	public int getTotalRecords() 
	{ 
		return m_nTotalRecords;
	}
	
	/**
	 * Converted through fromInt; processMsg calls this overload with the parsed element text.
	 */
	public void setSyncDirection(int nValue) 
	{ 
		m_eSyncDirection = TPCMsg_Base.eTPC_SyncDirection.fromInt(nValue);
	}
	public void setSyncDirection(TPCMsg_Base.eTPC_SyncDirection eValue) 
	{ 
		m_eSyncDirection = eValue;
	}
	public TPCMsg_Base.eTPC_SyncDirection getSyncDirection() 
	{ 
		return m_eSyncDirection;
	}
	
	public void setSyncUpdateType(int nValue) 
	{ 
		m_eSyncUpdateType = TPCMsg_Base.eTPC_SyncUpdateType.fromInt(nValue);
	}
	public void setSyncUpdateType(TPCMsg_Base.eTPC_SyncUpdateType eValue) 
	{ 
		m_eSyncUpdateType = eValue;
	}
	public TPCMsg_Base.eTPC_SyncUpdateType getSyncUpdateType() 
	{ 
		return m_eSyncUpdateType;
	}
	
	public void setTPDataTableType(int nValue) 
	{ 
		m_eTPDataTableType = TPCMsg_Base.eTPC_TPDataTableType.fromInt(nValue);
	}
	public void setTPDataTableType(TPCMsg_Base.eTPC_TPDataTableType eValue) 
	{ 
		m_eTPDataTableType = eValue;
	}
	public TPCMsg_Base.eTPC_TPDataTableType getTPDataTableType() 
	{ 
		return m_eTPDataTableType;
	}
	
	public void setSessionIndex(int nValue) 
	{ 
		m_nSessionIndex = nValue;
	}
	public int getSessionIndex() 
	{ 
		return m_nSessionIndex;
	}
	
	public void setDropDownIndex(int nValue) 
	{ 
		m_nDDFieldIndex = nValue;
	}
	public int getDropDownIndex() 
	{ 
		return m_nDDFieldIndex;
	}
	
	/**
	 * Never returns null: the vector is created on first use, and processMsg adds to the same
	 * instance the caller later reads.
	 */
	public Vector<PTS_DBField> getSyncFields() 
	{ 
		if (m_aSyncFields == null)
		{
			m_aSyncFields = new Vector<PTS_DBField>();
		}
		
		return m_aSyncFields;	
	}
	
	/**
	 * Called with the filter-fields element's attribute; the string is converted by
	 * eFilterType.fromString.
	 */
	public void setDataFilterType(String sValue)
	{
		setDataFilterType(PTS_DBFilterField.eFilterType.fromString(sValue));
	}
	
	public void setDataFilterType(int nValue)
	{
		setDataFilterType(PTS_DBFilterField.eFilterType.fromInt(nValue));
	}

	public void setDataFilterType(PTS_DBFilterField.eFilterType eValue)
	{
		m_eDataFilterType = eValue;
	}
	public PTS_DBFilterField.eFilterType getDataFilterType()
	{
		return m_eDataFilterType;
	}

	/**
	 * Never returns null; processMsg appends each filter read to this same instance.
	 */
	public Vector<PTS_DBFilterField> getDataFilters() 
	{ 
		if (m_aDataFilters == null)
		{
			m_aDataFilters = new Vector<PTS_DBFilterField>();
		}
		
		return m_aDataFilters;	
	}
	
	
	
	/**
	 * Returns true only if the whole document is read without an uncaught exception. Bad values in
	 * single elements are caught where they are read and replaced by defaults, so they don't fail
	 * the message. On failure, whatever was set before the exception stays in place.
	 */
	@Override
	public Boolean processMsg()
	{
		Boolean bResult = false;
		
		try
		{			
			XmlPullParser xmlParser = _getPullParserForMsg();				
			
			int eventType = xmlParser.getEventType();
			String sCurrentTag = "";
			// It is not cleared at end tags, so it keeps pointing at the last field created.
			PTS_TPDBField pPendingNewField = null; //fields that are in the process of being read in from XML message	
		
			while (eventType != XmlPullParser.END_DOCUMENT)
			{     
				
		         switch(eventType)
		         {
			         case XmlPullParser.START_TAG:
			         {
			        	// This keeps the last start tag's name until its end tag.
			        	sCurrentTag = xmlParser.getName();        		             
		                
			             if ((xmlParser.getName().equalsIgnoreCase(TPC_XML_ELE_MSG)) || (xmlParser.getName().equalsIgnoreCase(TPC_XML_ELE_MSGDATA)) || (xmlParser.getName().equalsIgnoreCase(TPC_XML_ELE_OPTIONS)) ||
			        		 (xmlParser.getName().equalsIgnoreCase(TPC_XML_ELE_FIELDS))
			        		 )
			             {
			            	 //container elements need no handling
			             }
			             else if(xmlParser.getName().equalsIgnoreCase(TPC_XML_ELE_FIELDNAME))
			             {			            	 	            	 		            	 
			            	 // Field type and data type start as string and general; terminal
			            	 // types are added below only when a session is known.
			            	 pPendingNewField = new PTS_TPDBField();
		        		         
			            	 try
			            	 {				            	
			            		 String sDisplayName = xmlParser.getText();						            		 
			            		 pPendingNewField.setDisplayName(sDisplayName);	
			            		 
				            	 String sFieldIndex = xmlParser.getAttributeValue(null, TPC_XML_ATTRIB_FIELDINDEX); //field index
				            	 // If the index attribute is missing or not an integer, parseInt
				            	 // throws here, so the field is neither named nor, for session
				            	 // tables, added.
				            	 pPendingNewField.setFieldIndex(Integer.parseInt(sFieldIndex));
				            	 
				            	 pPendingNewField.setFieldType(PTS_DBField.eDBFieldType.ftString); 				            			            	 		            		          				            
			        	         pPendingNewField.setDataType(PTS_DBField.eDBDataType.dtGeneral);
				            			        	         				            			        	         				            			       
			        	         // The session is known only if the session-index element came
			        	         // earlier in the document, so field elements before it get no
			        	         // terminal types.
			        	         if (m_pCurrentSyncSession != null)
			        	         {
			        	        	 //use the terminal field and data types from the sync session
		        	        		 PTS_TPDBField pSyncSessionField = m_pCurrentSyncSession.getFieldByFieldIndex(pPendingNewField.getFieldIndex());
		        	        		 			        	        		 
		        	        		 if (pSyncSessionField != null)
		        	        		 {
		        	        			 pPendingNewField.setTPFieldType(pSyncSessionField.getTPFieldType());
		        	        			 pPendingNewField.setTPDataType(pSyncSessionField.getTPDataType());  		        	        				 		        	        			     		        	        				 
			        	        	 }
			        	         }
			                     		                     
		                         // The table type is checked when this start tag is seen, so a
		                         // data-table-type element later in the document doesn't change
		                         // how this field is named. Session fields get a generated name:
		                         // field index 0 gives the prefix followed by 1. They are added
		                         // now, and the later text event sets the display name on the same
		                         // object already in the list.
		                         if (getTPDataTableType() == eTPC_TPDataTableType.edtSession)
		                         {
			                        pPendingNewField.setName(PTS_TPDB.STR_FIELDNAME_SESSIONDATAFIELDPREFIX + Integer.toString(pPendingNewField.getFieldIndex() + 1));
			                        _addField(pPendingNewField);
				            	 }
		                         else
		                         {		                        
			                         // Non-session fields are named "n/a" here. A drop-down field
			                         // gets its real name and is added when its text arrives;
			                         // fields of any other table type are not added.
			                         pPendingNewField.setName("n/a");			                        	                         
		                         }			            			                 		            		               		                         
			            	 }
			            	 catch(Exception e)
			            	 {
			            		 pPendingNewField.setFieldIndex(-1); //if we didn't get a field index, set it to an invalid value so we know it didn't read properly			            		 
			            	 }
			             }
			             else if (xmlParser.getName().equalsIgnoreCase(TPC_XML_ELE_FILTERFIELDS))
			             {			            	 
			            	 // Sets how all filters combine; if the attribute is absent,
			            	 // getAttributeValue returns null and that null goes to fromString.
			            	 String sFilterType = xmlParser.getAttributeValue(null, TPC_XML_ATTRIB_FILTERTYPE);
			            	 setDataFilterType(sFilterType);
			             }		            	 
			             else if (xmlParser.getName().equalsIgnoreCase(TPC_XML_ELE_FILTERFIELD))
			             {
			            	 // Each filter-field element becomes one filter. It is added only
			            	 // after all its attributes are read, so a filter whose index
			            	 // attribute isn't an integer is left out of the list.
			            	 PTS_DBFilterField pPendingNewFilterField = new PTS_DBFilterField();	 
			            	 
			            	 try
			            	 {
					            	String sFieldIndex = xmlParser.getAttributeValue(null, TPC_XML_ATTRIB_FILTERINDEX); //field index
					            	pPendingNewFilterField.setFieldIndex(Integer.parseInt(sFieldIndex));
					            	
					            	String sCompareOperator = xmlParser.getAttributeValue(null, TPC_XML_ATTRIB_COMPAREOPERATOR); //compare operator
					            	pPendingNewFilterField.setFilterOperator(sCompareOperator);
					            	
	                                String sValue = xmlParser.getAttributeValue(null, TPC_XML_ATTRIB_FILTERVALUE); //filter value
					            	pPendingNewFilterField.setValue(sValue);
					            	
				            	 	String sDataType = xmlParser.getAttributeValue(null, TPC_XML_ATTRIB_FILTERVALUETYPE);//value type
				            	 	pPendingNewFilterField.setDataType(sDataType);				            					        	         
	        	        					        	         				            					            			       
	                                // Session filters get the same generated name as session
	                                // fields, so index 2 gives the prefix followed by 3; other
	                                // table types take the name from the column-name attribute.
	                                if (getTPDataTableType() == eTPC_TPDataTableType.edtSession)
	                                {
		                                 pPendingNewFilterField.setName(PTS_TPDB.STR_FIELDNAME_SESSIONDATAFIELDPREFIX + Integer.toString(pPendingNewFilterField.getFieldIndex() + 1));
	                                }
	                                else
	                                {
	                                	String sColName = xmlParser.getAttributeValue(null, TPC_XML_ATTRIB_FILTERCOLNAME); //cn attribute value
	                                	pPendingNewFilterField.setName(sColName);
	                                }				
	                                
			            			getDataFilters().add(pPendingNewFilterField);			        	                     						                     
			            	 }
			            	 catch(Exception e)
			            	 {
			            		 pPendingNewFilterField.setFieldIndex(-1); //if we didn't get a field index, set it to an invalid value so we know it didn't read properly			            		 
			            	 }
			             }
			             			      
			             break;
			         }
                     
		             case XmlPullParser.END_TAG:
		             {
		            	 // Text after an end tag belongs to no element
		            	 sCurrentTag = "";
		            	 break;
		             }

		             case XmlPullParser.TEXT:
		             {
    	            	 // Each branch parses the text of the element that is open now; if parsing
    	            	 // fails, the value falls back to a default instead of failing the
    	            	 // message.
    	            	 if (sCurrentTag.equalsIgnoreCase(TPC_XML_ELE_SYNCDIRECTION))
    	            	 {      	 	 
    	            		 try
    	            		 {
    	            			 setSyncDirection(Integer.parseInt(xmlParser.getText()));
    	            		 }
    	            		 catch(Exception e)
    	            		 {
    	            			 // Same default as the constructor sets.
    	            			 setSyncDirection(eTPC_SyncDirection.esdFromServer);
    	            		 }
    	            	 }
    	            	 else if (sCurrentTag.equalsIgnoreCase(TPC_XML_ELE_SYNCUPDATETYPE))
    	            	 {      	 	 
    	            		 try
    	            		 {
    	            			 setSyncUpdateType(Integer.parseInt(xmlParser.getText()));
    	            		 }
    	            		 catch(Exception e)
    	            		 {
    	            			 setSyncUpdateType(eTPC_SyncUpdateType.eutAppendToExisting);
    	            		 }
    	            	 }
    	   	             else if (sCurrentTag.equalsIgnoreCase(TPC_XML_ELE_DATATABLETYPE))
    	            	 {      	 	 
    	            		 try
    	            		 {
    	            			 setTPDataTableType(Integer.parseInt(xmlParser.getText()));
    	            		 }
    	            		 catch(Exception e)
    	            		 {
    	            			 setTPDataTableType(eTPC_TPDataTableType.edtSession);
    	            		 }
    	            	 }
	      		             else if (sCurrentTag.equalsIgnoreCase(TPC_XML_ELE_SESSIONINDEX))
    	            	 {      	 	 
    	            		 try
    	            		 {
    	            			 setSessionIndex(Integer.parseInt(xmlParser.getText()));
    	            			 // Resolving the session here is what lets later field elements
    	            			 // pick up terminal types; it needs the manager to have been set.
    	            			 setCurrentSyncSessionBySessionIndex(getSessionIndex());
    	            		 }
    	            		 catch(Exception e)
    	            		 {
    	            			 // -1 marks an unreadable index; the current session is left as it
    	            			 // was.
    	            			 setSessionIndex(-1);
    	            		 }
    	            	 }
        	 		else if (sCurrentTag.equalsIgnoreCase(TPC_XML_ELE_DDFIELDINDEX))
    	            	 {      	 	 
    	            		 try
    	            		 {
    	            			 setDropDownIndex(Integer.parseInt(xmlParser.getText()));	        	            			
    	            		 }
    	            		 catch(Exception e)
    	            		 {
    	            			 setDropDownIndex(-1);
    	            		 }
    	            	 } 
                	 	else if (sCurrentTag.equalsIgnoreCase(TPC_XML_ELE_RECORDCOUNTONLY))
    	            	 {
    	            		 try
    	            		 {        	            			
    	            			 setRecordCountOnly(PTS_GenLib.stringToBool(xmlParser.getText(), false));       		
    	            		 }
    	            		 catch(Exception e)
    	            		 {
    	            			 // Any exception while reading the text leaves the flag false.
    	            			 setRecordCountOnly(false);
    	            		 } 
    	            	 } 
    	            	 else if (sCurrentTag.equalsIgnoreCase(TPC_XML_ELE_RECORDSPERMSG))
    	            	 {
    	            		 try
    	            		 {
    	            			 setRecordsPerMsg(Integer.parseInt(xmlParser.getText()));
    	            		 }
    	            		 catch(Exception e)
    	            		 {
    	            			 setRecordsPerMsg(-1);
    	            		 } 
    	            	 } 
    	            	 else if (sCurrentTag.equalsIgnoreCase(TPC_XML_ELE_TOTALRECORDS))
    	            	 {
    	            		 try
    	            		 {
    	            			 setTotalRecords(Integer.parseInt(xmlParser.getText()));
    	            		 }
    	            		 catch(Exception e)
    	            		 {
    	            			 setTotalRecords(-1);
    	            		 } 
    	            	 } 
    	            	 else if (sCurrentTag.equalsIgnoreCase(TPC_XML_ELE_FIELDNAME) && (pPendingNewField != null))
    	            	 {
    	            		 try
    	            		 {
    	    	            	 // Drop-down fields take their database name from the element text
    	    	            	 // and are added only here. For session tables, the text becomes
    	    	            	 // the display name of the field already in the list.
    	    	            	 if (getTPDataTableType() == eTPC_TPDataTableType.edtDropDown)
    	    	            	 {
    	    	            		 pPendingNewField.setName(xmlParser.getText()); //use db name instead of display name	 	            		 
    		                     	 _addField(pPendingNewField);
    	    	            	 } 
    	    	            	 else
    	    	            	 {
	    	        	            String sDisplayName = xmlParser.getText();
    		                        pPendingNewField.setDisplayName(sDisplayName);
    	    	            	 }
    	            		 }
    	            		 catch(Exception e)
    	            		 {        	            			
    	            		 } 
    	            	 }
                    		                                        	   
		                 break;
		             }
		         }			    
		     
		         // next() throws on malformed XML, which ends the loop through the outer catch.
		         eventType = xmlParser.next();
			}
			
			bResult = true;
		}		 
		catch (Exception e)
		{
			Log.d(STR_LOG_TAG, "processMsg: Exception: " + e.getMessage());
			bResult = false;
		}
						
		return bResult;
	}
	
	
	/**
	 * Appends to the lazily created sync-field list; returns the result of Vector.add, or false if
	 * the add throws.
	 */
	private Boolean _addField(PTS_DBField pFieldToAdd)
	{
		Boolean bResult = false;
				
		try
		{
			bResult = getSyncFields().add(pFieldToAdd);
		}
		catch (Exception e)
		{
			bResult = false;
		}
		
		return bResult;
	}
	
	/**
	 * Looks up the session for the parsed index. With no manager set it does nothing; if the
	 * lookup throws, the error is logged and the previous session is kept.
	 */
	private void setCurrentSyncSessionBySessionIndex(int nIndex)
	{				
		if (getSyncSession() != null)
		{
			try
			{				
				m_pCurrentSyncSession = getSyncSession().getSessionByIndex(nIndex);
			}
			catch(Exception e)
			{
				Log.d(STR_LOG_TAG, "setCurrentSyncSessionBySessionIndex: Exception: " + e.getMessage());				
			}
		}
	}
}
