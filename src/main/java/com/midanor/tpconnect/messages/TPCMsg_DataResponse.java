/*
 * Builds the XML data-response message. It has an options block with the table type, session
 * index, drop-down index and record counts, then one field-name element per sync field. createMsg
 * writes these values through the serializer set up by the base class and hands the finished
 * stream back to the base as the raw message. The sync session decides which fields are sent and
 * which type code each one carries. The session is either set directly or looked up from the
 * manager by session index.
 */
package com.midanor.tpconnect.messages;

import android.util.Log;

import com.renvovia.pts.data.PTS_DBField;
import com.renvovia.pts.tracerplus.data.PTS_TPDBField;
import com.midanor.tpconnect.TPC_SyncSession;
import com.midanor.tpconnect.TPC_SyncSessionMgr;

import java.util.Iterator;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

public class TPCMsg_DataResponse extends TPCMsg_Base
{    
	protected static String STR_LOG_TAG = "TPCMsg_DataResponse";		
		
	private Boolean                    m_bRecordCountOnly;	
	private int					       m_nRecordsPerMsg;	
	private eTPC_TPDataTableType       m_eTPDataTableType;
	private int 				       m_nSessionIndex;	
	private int                        m_nTotalRecords;  
	/**
	 * Fields to send; setSyncFields stores the caller's vector itself, and getSyncFields creates
	 * an empty one if none was set.
	 */
	private Vector<PTS_DBField>        m_aSyncFields;
	private int 			           m_nDDFieldIndex;
	
	/**
	 * Session checked by createMsg for each field's include flag and terminal type. createMsg
	 * reads this field directly, so a session that getSyncSession would look up from the manager
	 * is used there only if getSyncSession was called first.
	 */
	private TPC_SyncSession            m_pSyncSession;
	private TPC_SyncSessionMgr         m_pSyncSessionMgr;
	
	
	public TPCMsg_DataResponse()
	{
		super();
		
		m_bRecordCountOnly		 = false;		
		m_nRecordsPerMsg	     = 0;		
		
		m_eTPDataTableType	     = eTPC_TPDataTableType.edtSession;
		m_nSessionIndex          = 0;
		m_nDDFieldIndex          = -1;  //no drop down index set
		m_nTotalRecords          = 0;
		m_aSyncFields            = null;
		
		m_pSyncSession           = null;
		m_pSyncSessionMgr        = null;
		
		
		_setMsgType(eTPC_MsgType.eData);
		_setMsgID(TPCMsg_Base.eTPC_MsgID.eResponseData);
	}				
		
	public void setRecordCountOnly(Boolean bValue) 
	{ 
		m_bRecordCountOnly = bValue;	
	}
	public Boolean getRecordCountOnly() 
	{ 
		return m_bRecordCountOnly;	
	}
		
	public void setSyncSessionMgr(TPC_SyncSessionMgr pSyncSessionMgr) 
	{ 
		m_pSyncSessionMgr = pSyncSessionMgr;
	}
	
	public void setSyncSession(TPC_SyncSession pSyncSession) 
	{ 
		m_pSyncSession = pSyncSession;
	}
	/**
	 * The lookup uses whatever session index is set at the time of the first call, and the result
	 * is kept. Set the session index before calling this.
	 */
	public TPC_SyncSession getSyncSession() 
	{ 
		if (m_pSyncSession == null && m_pSyncSessionMgr != null)
		{
			//if session manager was set we can try to set from session index
			m_pSyncSession = m_pSyncSessionMgr.getSessionByIndex(m_nSessionIndex);			
		}
		
		return m_pSyncSession;
	}
	
	public void setRecordsPerMsg(int nValue) 
	{ 
		m_nRecordsPerMsg = nValue;
	}
	public int getRecordsPerMsg() 
	{ 
		return m_nRecordsPerMsg;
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
		
	public void setTotalRecordsCount(int nValue) 
	{ 
		m_nTotalRecords = nValue;
	}
	public int getTotalRecordsCount() 
	{ 
		return m_nTotalRecords;
	}
	
	public void setSyncFields(Vector<PTS_DBField> aValue) 
	{ 
		m_aSyncFields = aValue;
	}
	
	public Vector<PTS_DBField> getSyncFields() 
	{ 
		if (m_aSyncFields == null)
		{
			m_aSyncFields = new Vector<PTS_DBField>();
		}
		return m_aSyncFields;	
	}	
	
	/**
	 * Returns true when the message was written and stored; any exception is logged and gives
	 * false.
	 */
	@Override
	public Boolean createMsg()
	{
		Boolean bResult = false;
				
		try
		{		
			XmlSerializer pSerializer = _initAndCreateXMLMsgRootNode();
			pSerializer.startTag(null, TPC_XML_ELE_MSGDATA);
			pSerializer.startTag(null, TPC_XML_ELE_OPTIONS);
			pSerializer.startTag(null, TPC_XML_ELE_DATATABLETYPE);
			// The table type is written as its enum ordinal, and the record-count flag as
			// Boolean.toString's "true" or "false".
			pSerializer.text(Integer.toString(getTPDataTableType().ordinal()));
			pSerializer.endTag(null, TPC_XML_ELE_DATATABLETYPE); 
			
			pSerializer.startTag(null, TPC_XML_ELE_SESSIONINDEX);
			pSerializer.text(Integer.toString(getSessionIndex()));
			pSerializer.endTag(null, TPC_XML_ELE_SESSIONINDEX);
			
			pSerializer.startTag(null, TPC_XML_ELE_DDFIELDINDEX);
			pSerializer.text(Integer.toString(getDropDownIndex()));
			pSerializer.endTag(null, TPC_XML_ELE_DDFIELDINDEX);
						
			pSerializer.startTag(null, TPC_XML_ELE_RECORDCOUNTONLY);
			pSerializer.text(Boolean.toString(getRecordCountOnly()));
			pSerializer.endTag(null, TPC_XML_ELE_RECORDCOUNTONLY);
			pSerializer.startTag(null, TPC_XML_ELE_TOTALRECORDS);
			pSerializer.text(Integer.toString(getTotalRecordsCount()));
			pSerializer.endTag(null, TPC_XML_ELE_TOTALRECORDS);
			pSerializer.startTag(null, TPC_XML_ELE_RECORDSPERMSG);
			pSerializer.text(Integer.toString(getRecordsPerMsg()));
			pSerializer.endTag(null, TPC_XML_ELE_RECORDSPERMSG);
			pSerializer.startTag(null, TPC_XML_ELE_TOTALRECORDS);
			pSerializer.text(Integer.toString(getTotalRecordsCount()));
			pSerializer.endTag(null, TPC_XML_ELE_TOTALRECORDS);								
				        
			//add the synchronized fields to message
			pSerializer.startTag(null, TPC_XML_ELE_FIELDS);

			Iterator<PTS_DBField> itrFields = getSyncFields().iterator();
	
			// Null entries are skipped. A field whose session counterpart has its
			// include-in-submit flag off is skipped too, but fields with no counterpart in the
			// session are still sent.
			while (itrFields.hasNext())
			{
				PTS_DBField pTmpField = itrFields.next();
				
				if (pTmpField != null)
				{		
					if (m_pSyncSession != null)
					{
						PTS_TPDBField pField = m_pSyncSession.getFieldByFieldIndex(pTmpField.getFieldIndex());
						
						if (pField != null)
						{				
							if (pField.getIncludeInSubmit() == false)
							{
								continue; //field should NOT be sent up, so skip it								
							}
						}
					}
					
					// With a session, the data-type attribute comes from the session field's
					// terminal type. If the session has no field with that index, the element is
					// written without a data-type attribute.
					pSerializer.startTag(null, TPC_XML_ELE_FIELDNAME);	
					
					//send terminal type, NOT phone type!
					if (m_pSyncSession != null)
					{				
						PTS_TPDBField pField = m_pSyncSession.getFieldByFieldIndex(pTmpField.getFieldIndex());
						
						if (pField != null)
						{					
							//use the TouchPoint type NOT the phone type
							PTS_TPDBField.eTPDBFieldType eType = pField.getTPFieldType();
							pSerializer.attribute(null, TPC_XML_ATTRIB_DATATYPE, Integer.toString(PTS_TPDBField.eTPDBFieldType.toTPInt(eType))); //toTPInt converts the field type to its TouchPoint value
						}
					}
					else
					{							
						//no session to relate fields to, so use the device data type
						pSerializer.attribute(null, TPC_XML_ATTRIB_DATATYPE, Integer.toString(pTmpField.getDataType().ordinal()));
					}
	
      	            // The display name is preferred; the database name is used only when no
      	            // display name is set.
      	            String sFieldName = pTmpField.getDisplayName();
	            	
	            	if (sFieldName == null)
	            	{
	            		sFieldName = pTmpField.getName();
	            	}		              	            	            	            	          			 	            	
	        		
	                // Attributes must come before the element's text, because an XmlSerializer
	                // accepts attributes only right after startTag.
	                pSerializer.attribute(null, TPC_XML_ATTRIB_FIELDINDEX, Integer.toString(pTmpField.getFieldIndex()));
	                pSerializer.text(sFieldName);	           
	                pSerializer.endTag(null, TPC_XML_ELE_FIELDNAME);                 	                			
				}
			}
			
			//end fields node
			pSerializer.endTag(null, TPC_XML_ELE_FIELDS);
			
			//end options node
			pSerializer.endTag(null, TPC_XML_ELE_OPTIONS);			
			//end data node
			pSerializer.endTag(null, TPC_XML_ELE_MSGDATA);			
			//end root node
			pSerializer.endTag(null, TPC_XML_ELE_MSG);
							
			// endDocument and flush push the serializer's buffered output into the stream before
			// it is closed and passed to _setRawMsg.
			pSerializer.endDocument();
						
			pSerializer.flush();
			
			//done with stream, free the resources
	        _getXmlOutputStream().close();		
	        
			_setRawMsg(_getXmlOutputStream()); 
			
			bResult = true;
		}
		catch (Exception e)
		{
			Log.d(STR_LOG_TAG, "createMsg: Exception: " + e.getMessage());
			bResult = false;
		}
		
		return bResult;
	}
}
