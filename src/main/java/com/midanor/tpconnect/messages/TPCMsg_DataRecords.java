/*
 * Builds and consumes the data-records message. On the sending side, createMsg serializes the
 * table options, a field list and a batch of rows read from a cursor into XML. On the receiving
 * side, processMsg pull-parses such XML and writes each record into the local session or drop-down
 * table. Both directions share the sync field list, the table type, the session and drop-down
 * indexes, and the sync session, which drops fields not included in submit and marks image and
 * signature fields whose data lives in a blob table. Each createMsg call advances the shared
 * cursor by the rows it wrote, so repeated calls page through the result set. When receiving,
 * update filters built from flagged field names decide whether a record updates rows, deletes rows
 * or is appended.
 */
package com.midanor.tpconnect.messages;

import android.database.Cursor;
import android.util.Log;

import com.renvovia.pts.data.PTS_DBField;
import com.renvovia.pts.data.PTS_DBFilterField;
import com.renvovia.pts.data.PTS_DBFilterField.eFilterType;
import com.renvovia.pts.tracerplus.data.PTS_TPDB;
import com.renvovia.pts.tracerplus.data.PTS_TPDBField;
import com.renvovia.pts.tracerplus.data.PTS_TPDBField.eTPDBFieldType;
import com.midanor.lib.general.PTS_Dialog;
import com.midanor.tpconnect.TPC_SyncSession;
import com.midanor.tpconnect.TPC_SyncSessionMgr;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class TPCMsg_DataRecords extends TPCMsg_Base {

	protected static String				STR_LOG_TAG = TPCMsg_DataRecords.class.getSimpleName();
	
	/**
	 * Maximum rows createMsg writes per message. At 0 or below the record loop still writes one
	 * row, because the limit is checked only after a row is written.
	 */
	private int							m_nRecordsPerMsg 		= 0;
	/**
	 * Stays -1 until a message is built or parsed. After that it holds the number of rows written,
	 * or the records-in-message attribute read (0 when that attribute does not parse).
	 */
	private int							m_nRecordsInMsg			= -1;
	/**
	 * Read from the received records element. When true, a record whose key lookup was made but
	 * did not end in an update or delete is posted as a new row.
	 */
	private Boolean						m_bAppendIfNotFound		= false;
	private eTPC_TPDataTableType		m_eTPDataTableType		= eTPC_TPDataTableType.edtSession;
	private int							m_nSessionIndex			= 0;
	/**
	 * Drop-down field index. It is -1 when not set or when the received value does not parse, and
	 * only drop-down tables use it.
	 */
	private int							m_nDDFieldIndex			= -1;
	private int							m_nTotalRecords;
	/**
	 * Shared by both directions: the columns to send, or the columns rebuilt from a received field
	 * list whose values are refilled for each record.
	 */
	private Vector<PTS_DBField>			m_aSyncFields;
	/**
	 * Consumed in place: createMsg reads from the cursor's current position and leaves it past the
	 * last row it wrote.
	 */
	private Cursor						m_dbResultSet			= null;
	private PTS_TPDB					m_pTPDatabase			= null;
	private eFilterType					m_eUpdateFilterType		= eFilterType.eftAnd;
	/**
	 * Key fields that select existing rows to update or delete. Created lazily and filled by
	 * processMsg from flagged field names.
	 */
	private Vector<PTS_DBFilterField>	m_aUpdateFilters		= null;
	/**
	 * Resolved lazily through getSyncSession. Supplies the per-field include-in-submit flags and
	 * field types used in both directions.
	 */
	protected TPC_SyncSession			m_pSyncSession			= null;
	private TPC_SyncSessionMgr			m_pSyncSessionMgr		= null;
	/**
	 * When true, processMsg skips the update-first lookup and passes the live flag and grid id to
	 * table names and posts.
	 */
	private Boolean						m_bIsTPCLiveSync		= false;
	private String						m_sTPCLiveGridID		= "";
	
	private PTS_Dialog					m_pDialog				= null;
	
	/**
	 * Sets the message type and id once; nothing in this class changes them afterwards.
	 */
	public TPCMsg_DataRecords()	{
		this._setMsgType(eTPC_MsgType.eData);
		this._setMsgID(eTPC_MsgID.eDataRecords);
	}

	public void setDialog(PTS_Dialog pDialog)
	{
		this.m_pDialog = pDialog;
	}
	
	/**
	 * Does nothing when no dialog is attached.
	 */
	public void setDialogMsg(String sMessage)
	{
		if(this.m_pDialog!=null)
			this.m_pDialog.setMessage(sMessage);
	}
	public void setRecordsPerMsg(int nValue) {
		this.m_nRecordsPerMsg = nValue;
	}	
	public int getRecordsPerMsg() { return this.m_nRecordsPerMsg; }
	public void setRecordsInMsg(int nValue) {
		this.m_nRecordsInMsg = nValue;
	}	
	public int getRecordsInMsg() { return this.m_nRecordsInMsg; }
	public void setSyncSessionMgr(TPC_SyncSessionMgr pSyncSessionMgr)	{
		m_pSyncSessionMgr = pSyncSessionMgr;
	}
	public void setSyncSession(TPC_SyncSession pSyncSession) { 	m_pSyncSession = pSyncSession; }
	/**
	 * Looks the session up once from the manager by the current session index and caches it. A
	 * later setSessionIndex does not replace a cached session. Returns null when neither a session
	 * nor a manager was set.
	 */
	public TPC_SyncSession getSyncSession() { 
		if (m_pSyncSession==null && m_pSyncSessionMgr!=null) // if sync session was not set, get session by sessionIndex using SyncSessionMgr
			m_pSyncSession = m_pSyncSessionMgr.getSessionByIndex(m_nSessionIndex);
		return this.m_pSyncSession;	
	}
	public void setAppendIfNotFound(Boolean bValue) {
		this.m_bAppendIfNotFound = bValue;
	}
	public Boolean getAppendIfNotFound() { return this.m_bAppendIfNotFound; }

	/**
	 * Maps a wire integer back to the enum. This is the counterpart of createMsg writing the
	 * ordinal.
	 */
	public void setTPDataTableType(int nValue) {
		this.m_eTPDataTableType = eTPC_TPDataTableType.fromInt(nValue);
	}
	public void setTPDataTableType(eTPC_TPDataTableType eValue) {
		this.m_eTPDataTableType = eValue;
	}
	public eTPC_TPDataTableType getTPDataTableType() { return this.m_eTPDataTableType; }	
	public void setSessionIndex(int nValue) {
		this.m_nSessionIndex = nValue;
	}
	public int getSessionIndex() { return this.m_nSessionIndex; }
	public void setDropDownIndex(int nValue) {
		this.m_nDDFieldIndex = nValue;
	}
	public int getDropDownIndex() { return this.m_nDDFieldIndex; }
	public void setTotalRecordsCount(int nValue) {
		this.m_nTotalRecords = nValue;
	}
	public int getTotalRecordsCount() { return this.m_nTotalRecords; }
	
	public void setSyncFields(Vector<PTS_DBField> aValue) {
		this.m_aSyncFields = aValue;
	}
	/**
	 * Never returns null: an empty list is created on first access and kept.
	 */
	public Vector<PTS_DBField> getSyncFields() {
		if(this.m_aSyncFields==null) 
			this.m_aSyncFields = new Vector<PTS_DBField>(); 
		return this.m_aSyncFields; 
	}
	public void setIsTPCLiveSync(Boolean bValue) { m_bIsTPCLiveSync = bValue; }
	public Boolean getIsTPCLiveSync() { return m_bIsTPCLiveSync; }
	public void setTPCLiveGridID(String sValue) { m_sTPCLiveGridID = sValue; }
	public String getTPCLiveGridID() { return m_sTPCLiveGridID; }
	
	/**
	 * Appends to the shared sync field list. Returns false instead of throwing if the add fails.
	 */
	private Boolean _addField(PTS_TPDBField pFieldToAdd) {
		Boolean bResult = false;
		try {
			bResult = this.getSyncFields().add(pFieldToAdd);
		} catch (Exception ex) {
			bResult = false;
		}
		return bResult;
	}

	/**
	 * Both the string and the integer overloads convert to the enum and store it through the enum
	 * setter.
	 */
	public void setUpdateFilterType(String sValue) {
		this.setUpdateFilterType(eFilterType.fromString(sValue));
	}	
	public void setUpdateFilterType(int nValue) {
		this.setUpdateFilterType(eFilterType.fromInt(nValue));
	}
	public void setUpdateFilterType(eFilterType eValue) {
		this.m_eUpdateFilterType = eValue;
	}
	public eFilterType getUpdateFilterType() { return this.m_eUpdateFilterType; }
	
	/**
	 * Created lazily so callers can add filters without a null check.
	 */
	public Vector<PTS_DBFilterField> getUpdateFilters() { 
		if (this.m_aUpdateFilters==null)
			this.m_aUpdateFilters = new Vector<PTS_DBFilterField>();
		return this.m_aUpdateFilters; 
	}	
	
	public void setTPDatabase(PTS_TPDB pValue) { this.m_pTPDatabase = pValue; }
	protected PTS_TPDB _getTPDatabase() { return this.m_pTPDatabase; }
	
	public void setDBResultSet(Cursor pValue) { this.m_dbResultSet = pValue; }
	protected Cursor _getDBResultSet() { return this.m_dbResultSet; }
	  //*******************************
	 // **** Overrides of Methods ****
	//*******************************
	@Override
	public Boolean createMsg() {
		// Writes an options element holding the table type, session index, drop-down index, field
		// list and records, all inside the data element. Returns false on any exception, and in
		// that case the raw message is not set.
		XmlSerializer pSerializer; 
		Boolean bResult = false;
		
		try {
			// The returned serializer must already have the message root element open, since that
			// element is closed below after the data element.
			pSerializer = _initAndCreateXMLMsgRootNode();
			pSerializer.startTag(null, TPC_XML_ELE_MSGDATA);
		    
			pSerializer.startTag(null,TPC_XML_ELE_OPTIONS);
		    pSerializer.startTag(null, TPC_XML_ELE_DATATABLETYPE);
			// The enum ordinal goes on the wire, so the receiver's fromInt must use the same enum
			// order.
			pSerializer.text(Integer.toString(getTPDataTableType().ordinal()));
			pSerializer.endTag(null, TPC_XML_ELE_DATATABLETYPE);
		    pSerializer.startTag(null, TPC_XML_ELE_SESSIONINDEX);
			pSerializer.text(Integer.toString(getSessionIndex()));
			pSerializer.endTag(null, TPC_XML_ELE_SESSIONINDEX);
		    pSerializer.startTag(null, TPC_XML_ELE_DDFIELDINDEX);
			pSerializer.text(Integer.toString(getDropDownIndex()));
			pSerializer.endTag(null, TPC_XML_ELE_DDFIELDINDEX);
			// Field names are sent without field index attributes.
			this._addSyncFieldsToMsg(pSerializer, false);
		    // Advances the shared cursor, so the next createMsg call continues where this one
		    // stopped.
		    this._addRecordsToMsg(pSerializer);
		    pSerializer.endTag(null, TPC_XML_ELE_OPTIONS);
	        
		    pSerializer.endTag(null, TPCMsg_Base.TPC_XML_ELE_MSGDATA);
		    pSerializer.endTag(null, TPCMsg_Base.TPC_XML_ELE_MSG);
		    pSerializer.endDocument();
		    pSerializer.flush();
		    // flush has pushed every serialized byte into the stream before it is closed and
		    // handed to _setRawMsg.
		    _getXmlOutputStream().close();					    
		    _setRawMsg(_getXmlOutputStream());
		    bResult = true;
		} catch (Exception ex) {
			Log.d(STR_LOG_TAG, "createMsg: Exception: " + ex.getMessage());
			bResult = false;
		}
		return bResult;		
	}

	/**
	 * Writes one name per sync field: the display name, or the plain name when the display name is
	 * null or empty. A field is left out when the sync session knows it and its include-in-submit
	 * flag is off. Fields the session does not know are still written, but without a data type
	 * attribute. Exceptions are logged and not rethrown.
	 */
	protected void _addSyncFieldsToMsg(XmlSerializer pSerializer, boolean bIncludeFieldIndex) {
		if (pSerializer!=null) {
			try {
				pSerializer.startTag(null, TPC_XML_ELE_FIELDS);
				PTS_DBField pTmpField;
				Iterator<PTS_DBField> itrFields = this.getSyncFields().iterator();
				while ( itrFields.hasNext() ) {
					pTmpField = itrFields.next();
					if (pTmpField!=null) {
						
						// The skip check runs before the start tag, so a skipped field leaves no
						// empty element.
						if (this.getSyncSession()!=null) {
							PTS_TPDBField pField = this.getSyncSession().getFieldByFieldIndex(pTmpField.getFieldIndex());
							if (pField!=null) {
								if (pField.getIncludeInSubmit()==false)
									continue;
							}
						}
						pSerializer.startTag(null, TPC_XML_ELE_FIELDNAME);
						String sFieldName = pTmpField.getDisplayName();
						if (sFieldName==null || sFieldName.isEmpty())
							sFieldName = pTmpField.getName();
						
						if (this.getSyncSession()!=null) {
							PTS_TPDBField pField = this.getSyncSession().getFieldByFieldIndex(pTmpField.getFieldIndex());
							if (pField!=null) {
								if (pField.getIncludeInSubmit()==false)
									continue;
								eTPDBFieldType eType = pField.getTPFieldType();
								// The field index attribute is added only when the caller asks for
								// it; createMsg passes false.
								if (bIncludeFieldIndex)
									pSerializer.attribute(null, TPC_XML_ATTRIB_FIELDINDEX, Integer.toString(pTmpField.getFieldIndex()));
								// The field type is sent as its wire integer from toTPInt.
								pSerializer.attribute(null, TPC_XML_ATTRIB_DATATYPE, Integer.toString(PTS_TPDBField.eTPDBFieldType.toTPInt(eType)));
							}
						}
						pSerializer.text(sFieldName);
						pSerializer.endTag(null, TPC_XML_ELE_FIELDNAME);
					}
				}
				pSerializer.endTag(null, TPC_XML_ELE_FIELDS);
			} catch (Exception ex) {
				Log.d(STR_LOG_TAG, "_addSyncFieldsToMsg: Exception: " + ex.getMessage());
			}		
		}
	}
	
	/**
	 * Writes rows from the cursor's current position until it passes the last row or reaches the
	 * per-message limit, then stores the count written. Each row follows the sync field order and
	 * uses the same include-in-submit filter as the field list, so the values line up with the
	 * names from _addSyncFieldsToMsg.
	 */
	protected void _addRecordsToMsg(XmlSerializer pSerializer) {
		if (pSerializer!=null) {
			try {
				PTS_DBField					pTmpField;
				Iterator<PTS_DBField> 		itrRecFields;
				pSerializer.startTag(null, TPC_XML_ELE_RECORDS);
				// The records that the loop below writes: those left, up to the limit (at least one)
				pSerializer.attribute(null, TPC_XML_ATTRIB_RECORDSINMSG, Integer.toString(Math.min(_getDBResultSet().getCount() - _getDBResultSet().getPosition(), Math.max(1, this.getRecordsPerMsg()))));
				// Worked example for the attribute above: with 25 rows, the cursor at 20 and a
				// limit of 10 it is min(5, 10) = 5. With a limit of 0 and 3 rows left it is min(3,
				// 1) = 1, which matches the single row the loop writes.
				int nRecordsInMsg = 0;
				while (!_getDBResultSet().isAfterLast()) {
					
					pSerializer.startTag(null, TPC_XML_ELE_RECORD);
					itrRecFields = this.getSyncFields().iterator();
					while ( itrRecFields.hasNext() ) {
						String sFieldValue="";
						boolean bCData = false;
						boolean bBlobDataExists = false;
						pTmpField = itrRecFields.next();
						if(pTmpField!=null) {
							if (this.getSyncSession()!=null) {
								PTS_TPDBField pTmpFld = this.getSyncSession().getFieldByFieldIndex(pTmpField.getFieldIndex());
								if (pTmpFld!=null) {
									if (pTmpFld.getIncludeInSubmit()==false)
										continue;
								}
							}
						
							try {
								// The column is looked up by the field's name. A missing column or
								// a read error is caught below, and the value is sent empty.
								int nColumnIndex = _getDBResultSet().getColumnIndex(pTmpField.getName());
								sFieldValue = _getDBResultSet().getString(nColumnIndex);
									// Uses the cached field directly; the getSyncSession call
									// above has already filled it whenever the manager could
									// resolve the session.
									if (m_pSyncSession!=null) {
										PTS_TPDBField pField = m_pSyncSession.getFieldByFieldIndex(pTmpField.getFieldIndex());
										if (pField!=null) {
											// Image and signature columns do not carry the payload
											// in the row. The value comes from the session's blob
											// table, keyed by this row's record id and the field
											// index.
											if ((pField.getTPFieldType()==eTPDBFieldType.ftImage) || (pField.getTPFieldType()==eTPDBFieldType.ftSignature)) {
												bCData = true;
												// get key value for this record
												String sRecId = _getDBResultSet().getString(_getDBResultSet().getColumnIndex(PTS_TPDB.STR_FIELDNAME_RECID));
												sFieldValue = _getTPDatabase().getBlobForKeyAndField(PTS_TPDB._getSessionBlobTableName(getSyncSession().getIndex(), getIsTPCLiveSync()), sRecId, pField.getFieldIndex());
												// Null, the literal text "null" and an empty string
												// all count as no blob.
												if (sFieldValue!=null && !sFieldValue.equals("null") && !sFieldValue.equals("") && sFieldValue.length()>0) {
													bBlobDataExists = true;
												}
												else
													sFieldValue = "";
											}
										}
									}
							} catch (Exception ex) {
								Log.d(STR_LOG_TAG, "_addRecordsToMsg: exception " + ex.getMessage());
								sFieldValue = "";
							}
							if (sFieldValue==null)
								sFieldValue = "";
							
							pSerializer.startTag(null, TPC_XML_ELE_FIELD);
							// Blob fields always get a data type attribute. The CDATA section is
							// written only when a blob was found, so an image or signature with no
							// blob gives an element with no content.
							if (bCData) {
								if (this.getSyncSession()!=null) {
									PTS_TPDBField pField = this.getSyncSession().getFieldByFieldIndex(pTmpField.getFieldIndex());
									if (pField!=null) {
										eTPDBFieldType eType = pField.getTPFieldType();
										pSerializer.attribute(null, TPC_XML_ATTRIB_DATATYPE, Integer.toString(PTS_TPDBField.eTPDBFieldType.toTPInt(eType)));		
									}
								}
								if(bBlobDataExists)
									pSerializer.cdsect(sFieldValue);
							}
							else 
								pSerializer.text(sFieldValue);
							pSerializer.endTag(null, TPC_XML_ELE_FIELD);
						}
					}
					pSerializer.endTag(null, TPC_XML_ELE_RECORD);
					nRecordsInMsg++;
					
					_getDBResultSet().moveToNext();
					// Checked after writing and advancing, so a limit of 0 or 1 both give one row
					// and the cursor always moves past what was sent.
					if (nRecordsInMsg>=this.getRecordsPerMsg())
						break;
				}
				this.setRecordsInMsg(nRecordsInMsg);				
				
				pSerializer.endTag(null, TPC_XML_ELE_RECORDS);									
			} catch (Exception ex) {
				Log.d(STR_LOG_TAG, "_addRecordsToMsg: Exception: " + ex.getMessage());
			}		
		}
	}
	
	
	/**
	 * Pull-parses the received message in one pass. It rebuilds the sync fields and update filters
	 * from the field names, collects each record's values, and writes the record when its closing
	 * tag arrives. Returns false when no database is set (at the first record end) or when an
	 * exception escapes. Failed posts are only logged and still return true.
	 */
	@Override
	public Boolean processMsg() {
		Boolean 				bResult			= true;
		PTS_TPDB				pTmpDB			= null;
		
		try	{
			XmlPullParser 			xmlParser				= this._getPullParserForMsg();
			PTS_DBField				pTmpField				= null;
			PTS_DBFilterField		pTmpUpdField			= null;
			Iterator<PTS_DBField> 	itrRecFields;
			Iterator<PTS_DBFilterField> 	itrUpdFields;
			pTmpDB = this._getTPDatabase();
			// Disabling close keeps one writer open across every record of the message. The
			// finally block restores the setting and closes the writer on every exit.
			if (pTmpDB!=null) {
				pTmpDB.getSQLDatabase().setDisableDBCloseWriter(true);
				pTmpDB.getSQLDatabase().getPTSDBWriter();
			}
				
			int eventType 						= xmlParser.getEventType();
			String sCurrentTag 					= "";
			int nCurrentFieldIndex 				= -1;
			Boolean bCurrentlyPosting 			= false;
			Boolean bGettingUpdateFieldValues 	= false;
			PTS_TPDBField pPendingNewField 		= null;
			PTS_DBFilterField	pPendingNewUpdateField		= null;
			boolean 						bUpdatingRow = false;
			boolean							bDeletingRow = false;
			Vector<Integer>					aKeyFields	 = new Vector<Integer>();
			Vector<PTS_DBField>				aBlobFields = null;
			
				
			// The sync fields are rebuilt from this message's field list.
			getSyncFields().clear();
			
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		        switch (eventType) {
		            case XmlPullParser.START_DOCUMENT:
		            	break;
		            case XmlPullParser.START_TAG:
		            	sCurrentTag = xmlParser.getName();
		            	// At a field-name start tag, the index and key flags are parsed now; the
		            	// name arrives with the TEXT event that follows.
		            	if(xmlParser.getName().equalsIgnoreCase(TPC_XML_ELE_FIELDNAME)) {
		            		pPendingNewField = new PTS_TPDBField();
		            		pPendingNewUpdateField = null;
		            		try {
		            			// When the index attribute is missing or not a number, parseInt
		            			// throws before anything is added, and the catch leaves the field
		            			// at index -1.
		            			pPendingNewField.setFieldIndex(Integer.parseInt(xmlParser.getAttributeValue(null, TPC_XML_ATTRIB_FIELDINDEX)));
		            			pPendingNewField.setFieldType(PTS_DBField.eDBFieldType.ftString);
		            			pPendingNewField.setDataType(PTS_DBField.eDBDataType.dtGeneral);
		            			if (this.getTPDataTableType()==eTPC_TPDataTableType.edtSession) {
		            				// Session columns are named by prefix plus a one-based index:
		            				// field index 0 gives the prefix followed by "1".
		            				pPendingNewField.setName(PTS_TPDB.STR_FIELDNAME_SESSIONDATAFIELDPREFIX + Integer.toString(pPendingNewField.getFieldIndex()+1));
		            				pPendingNewField.setDisplayName(xmlParser.getText());
		            				this._addField(pPendingNewField);
		            			}
		            			else
		            				pPendingNewField.setName("n/a");
		            			
		            			// Boolean.parseBoolean returns false for a missing attribute, so
		            			// unflagged fields become neither key nor delete fields.
		            			Boolean bKeyField = Boolean.parseBoolean(xmlParser.getAttributeValue(null, TPC_XML_ATTRIB_UPDATEFIELD));
		            			// Once any field carries one of these flags, it stays set for the
		            			// rest of the message.
		            			if (bKeyField)
		            				bUpdatingRow = true;
		            			Boolean bDeleteKeyField = Boolean.parseBoolean(xmlParser.getAttributeValue(null, TPC_XML_ATTRIB_DELETEFIELD));
		            			if (bDeleteKeyField)
		            				bDeletingRow = true;
		            			// A flagged field becomes a filter on the same index and column
		            			// name. Its value is filled later from the update fields section.
		            			if (bKeyField || bDeleteKeyField) {
		            				pPendingNewUpdateField = new PTS_DBFilterField();
		            				pPendingNewUpdateField.setFieldIndex(pPendingNewField.getFieldIndex());
		            				if (this.getTPDataTableType()==eTPC_TPDataTableType.edtSession) {
		            					pPendingNewUpdateField.setName(pPendingNewField.getName());
		            					this.getUpdateFilters().add(pPendingNewUpdateField);
		            				}
		            				else
		            					pPendingNewUpdateField.setName("n/a");
		            			}
		            		}
		            		catch(Exception ex) {
		            			pPendingNewField.setFieldIndex(-1);
		            		}
		            	}
		            	else if(xmlParser.getName().equalsIgnoreCase(TPC_XML_ELE_RECORDS)) {
		            		try {
			            		this.setRecordsInMsg(Integer.parseInt(xmlParser.getAttributeValue(null, TPC_XML_ATTRIB_RECORDSINMSG)));			            		
			            	}
			            	catch(Exception ex) {
			            		this.setRecordsInMsg(0);
			            		Log.d(STR_LOG_TAG, "processMsg: Error parsing RECORDS_IN_MSG attribute (setting to 0): " + ex.getMessage());
			            	}
		            		try {
		            			// parseBoolean does not throw on a missing attribute; it yields
		            			// false, so the catch is reached only by other failures.
		            			this.setAppendIfNotFound(Boolean.parseBoolean(xmlParser.getAttributeValue(null, TPC_XML_ATTRIB_APPENDIFNOTFOUND)));
		            		}
		            		catch(Exception ex) {
		            			this.setAppendIfNotFound(false);
		            			Log.d(STR_LOG_TAG, "processMsg: Error parsing APPEND_IF_NOT_FOUND attribute (setting to false): " + ex.getMessage());
		            		}
		            	}
		            	else if(xmlParser.getName().equalsIgnoreCase(TPC_XML_ELE_RECORD)) {
		            		// At the start of a record, every field and filter value is cleared so
		            		// nothing carries over from the previous record, and a fresh blob list
		            		// is started for this record.
		            		nCurrentFieldIndex = -1;
		            		bCurrentlyPosting = true;
			            	aBlobFields = new Vector<PTS_DBField>();
		            		itrRecFields = this.getSyncFields().iterator();
		            		while ( itrRecFields.hasNext() ) {
		            			pTmpField = itrRecFields.next();
		            			if (pTmpField!=null)
		            				pTmpField.setValue("");
		            		}
		            		itrUpdFields = this.getUpdateFilters().iterator();
		            		while ( itrUpdFields.hasNext() ) {
		            			pTmpUpdField = itrUpdFields.next();
		            			if (pTmpUpdField!=null)
		            				pTmpUpdField.setValue("");
		            		}
		            	}
		            	else if(xmlParser.getName().equalsIgnoreCase(TPC_XML_ELE_UPDATEFIELDS))	{
		            		// Until the matching end tag, field text goes to the update filters
		            		// instead of the record fields.
		            		bGettingUpdateFieldValues = true;
		            	}
		            	else if(xmlParser.getName().equalsIgnoreCase(TPC_XML_ELE_FIELD)) {
		            		try {
		            			// This index pairs the text that follows with the sync field or
		            			// filter that has the same index.
		            			nCurrentFieldIndex = Integer.parseInt(xmlParser.getAttributeValue(null, TPC_XML_ATTRIB_FIELDINDEX));			            		
		            		}
		            		catch(Exception ex) {
		            			nCurrentFieldIndex = -1;
		            			Log.d(STR_LOG_TAG, "processMsg: Error parsing record field index(setting to -1): " + ex.getMessage());
		            		}			            			
		            	}
		            	break;
		            case XmlPullParser.TEXT:
		            	// sCurrentTag is cleared at every end tag, so whitespace after a closing
		            	// tag is not taken as that element's text.
		            	if(sCurrentTag.equalsIgnoreCase(TPC_XML_ELE_DATATABLETYPE)) {
		            		try {
		            			this.setTPDataTableType(Integer.parseInt(xmlParser.getText()));
		            		} catch (Exception ex) {
		            			this.setTPDataTableType(eTPC_TPDataTableType.edtSession);
		            		}
		            	}
		            	else if(sCurrentTag.equalsIgnoreCase(TPC_XML_ELE_SESSIONINDEX)) {
		            		try {
		            			this.setSessionIndex(Integer.parseInt(xmlParser.getText()));
		            		} catch (Exception ex) {
		            			this.setSessionIndex(-1);
		            		}
		            	}
		            	else if(sCurrentTag.equalsIgnoreCase(TPC_XML_ELE_DDFIELDINDEX)) {
		            		try {
		            			this.setDropDownIndex(Integer.parseInt(xmlParser.getText()));
		            		} catch (Exception ex) {
		            			this.setDropDownIndex(-1);
		            		}
		            	}
		            	else if(sCurrentTag.equalsIgnoreCase(TPC_XML_ELE_FIELDNAME))  {
		            		try {
		            			// Drop-down fields are named by their element text and added only
		            			// now, together with their filter when the field was flagged.
		            			if (this.getTPDataTableType()==eTPC_TPDataTableType.edtDropDown) {
		            				if (pPendingNewField!=null) {
		            					pPendingNewField.setName(xmlParser.getText());
		            					pPendingNewField.setDisplayName(pPendingNewField.getName());
			            				this._addField(pPendingNewField);
		            					if (pPendingNewUpdateField!=null) {
			            					pPendingNewUpdateField.setName(pPendingNewField.getName());
			            					this.getUpdateFilters().add(pPendingNewUpdateField);
			            				}
		            				}
		            			}
		            			else if (pPendingNewField!=null) {
		            				// Other tables take the element text as the display name
		            				pPendingNewField.setDisplayName(xmlParser.getText());
		            			}
		            		} catch (Exception ex) {
		            			// a field name that cannot be applied is skipped
		            		}
		            	} else if(sCurrentTag.equalsIgnoreCase(TPC_XML_ELE_FIELD)) {
		            		// Key values: the first filter with this index takes the text and the
		            		// search stops.
		            		if(bGettingUpdateFieldValues) {
		            			itrUpdFields = this.getUpdateFilters().iterator();
			            		while ( itrUpdFields.hasNext() ) {
			            			pTmpField = itrUpdFields.next();
		            				if (pTmpField!=null && pTmpField.getFieldIndex()==nCurrentFieldIndex) {		
				            			pTmpField.setValue(xmlParser.getText());
				            			aKeyFields.add(nCurrentFieldIndex);
		            					break;
		            				}
			            		}
		            		}
		            		else if(bCurrentlyPosting) {
			            		itrRecFields = this.getSyncFields().iterator();
								while ( itrRecFields.hasNext() ) {
									pTmpField = itrRecFields.next();
									if (pTmpField!=null) {
										int nFieldIndex = pTmpField.getFieldIndex();
										if (nFieldIndex==nCurrentFieldIndex) {
											TPC_SyncSession pSession = this.getSyncSession();
											PTS_TPDBField pField = null;
											if (pSession!=null)
												pField = pSession.getFieldByFieldIndex(nFieldIndex);
		            						// Image and signature values are kept aside as blob
		            						// fields, and the column gets a display placeholder:
		            						// one text when data arrived, another when the text
		            						// was empty.
		            						if (pField!=null && (pField.getTPFieldType()==eTPDBFieldType.ftSignature || pField.getTPFieldType()==eTPDBFieldType.ftImage)) {
		            							String sBlobValue = xmlParser.getText();
		            							if (sBlobValue.length()>0) {
		            								//add dbfield with blob value to list to process after posting data record.
		            								PTS_DBField pNewBlobField = new PTS_DBField();
		            								pNewBlobField.setFieldIndex(nFieldIndex);
		            								pNewBlobField.setValue(sBlobValue);
		            								pNewBlobField.setName("blob");
		            								aBlobFields.add(pNewBlobField);
		            								PTS_DBField pFieldIndexField = new PTS_DBField();
		            								pFieldIndexField.setName(PTS_TPDB.STR_FIELDNAME_BLOBFIELDINDEX);
		            								pFieldIndexField.setValue(nFieldIndex);
		            							
		            								if (pField.getTPFieldType()==eTPDBFieldType.ftSignature)
		            									pTmpField.setValue("(Signature Exists)");
		            								else if (pField.getTPFieldType()==eTPDBFieldType.ftImage)
		            									pTmpField.setValue("[*BLOB*]");
		            							}
		            							else {
			            							if (pField.getTPFieldType()==eTPDBFieldType.ftSignature)
		            									pTmpField.setValue("(tap to sign)");
		            								else if (pField.getTPFieldType()==eTPDBFieldType.ftImage)
		            									pTmpField.setValue("[*blob*]");
		            							}
		            						}
		            						else
		            							pTmpField.setValue(xmlParser.getText());
											break;
										}
									}
								}
		            		}
		            	}
		            	break;

		            case XmlPullParser.END_TAG:
		            	sCurrentTag = "";
		            	if(xmlParser.getName().equalsIgnoreCase(TPC_XML_ELE_UPDATEFIELDS)) {
		            		bGettingUpdateFieldValues = false;
		            	}
		            	else if(xmlParser.getName().equalsIgnoreCase(TPC_XML_ELE_RECORD)) {
		            		// A missing database ends parsing with false at the first record; the
		            		// finally block still releases the writer.
		            		if (pTmpDB==null) {
		            			bResult = false;
		            			return bResult;
		            		}
		            		// The table create call runs before every record, using the indexes
		            		// and live settings read from the options.
		            		if (this.getTPDataTableType()==eTPC_TPDataTableType.edtSession)
		            			pTmpDB.createSessionTable(this.getSessionIndex(), this.getIsTPCLiveSync(), this.getTPCLiveGridID());
		            		else
		            			pTmpDB.createSessionDropDownTable(this.getSessionIndex(), this.getDropDownIndex(), this.getIsTPCLiveSync());
							
		            		// The key lookup runs only for non-live sync with at least one filter;
		            		// live sync always goes to the post step. Filters combine by the
		            		// update filter type, which defaults to And.
		            		Boolean bTryUpdateFirst	= (getIsTPCLiveSync()==false) && (this.getUpdateFilters()!=null && this.getUpdateFilters().size() > 0);
							Boolean bPostSuccess = false;
							Boolean bUpdateSuccess = false;
							long lPostedRecId = -1;
							
							if (bTryUpdateFirst) {
								int nExistingRecsCount=0;
								if (this.getTPDataTableType()==eTPC_TPDataTableType.edtSession)
									nExistingRecsCount = pTmpDB.getRecordCount(PTS_TPDB._getSessionTableName(this.getSessionIndex(), this.getIsTPCLiveSync(), this.getTPCLiveGridID()), this.getUpdateFilters(), this.getUpdateFilterType());
								else
									nExistingRecsCount = pTmpDB.getRecordCount(PTS_TPDB._getSessionDropDownTableName(this.getSessionIndex(), this.getDropDownIndex(), this.getIsTPCLiveSync()), this.getUpdateFilters(), this.getUpdateFilterType());
								
								// Example: filters are present, 2 rows match and a field is
								// flagged for update, so those rows are updated; with only a
								// delete flag they are deleted instead. With 0 matches nothing
								// happens here, and the append rule below decides.
								if (nExistingRecsCount>0) {
									// The update flag is checked first, so a message that flags
									// both update and delete performs an update.
									if (bUpdatingRow)	{ 
										if (this.getTPDataTableType()==eTPC_TPDataTableType.edtSession) {
											// For an update, each blob goes along as a row of
											// field index plus value; no record id is added here.
											Vector<Vector<PTS_DBField>> aBlobRows = new Vector<Vector<PTS_DBField>>();
											Vector<PTS_DBField> pBlobRowToInsert;
											int nBlobCount = aBlobFields.size();
											for (int m=0; m<nBlobCount; m++) {
												PTS_DBField pBlob = aBlobFields.get(m);
												if (pBlob != null) {
													pBlobRowToInsert = new Vector<PTS_DBField>();
		            								PTS_DBField pFieldIndexField = new PTS_DBField();
		            								pFieldIndexField.setName(PTS_TPDB.STR_FIELDNAME_BLOBFIELDINDEX);
		            								pFieldIndexField.setValue(pBlob.getFieldIndex());
		            								pBlobRowToInsert.add(pFieldIndexField);
		            								pBlobRowToInsert.add(pBlob);
		            								aBlobRows.add(pBlobRowToInsert);														
												}
											}
											bPostSuccess = pTmpDB.updateSessionData(this.getSessionIndex(), this.getSyncFields(), this.getUpdateFilters(), this.getUpdateFilterType(), false, -1, -1, null, aBlobRows, false, false);
										}
										else
											bPostSuccess = pTmpDB.updateDropDownData(getSessionIndex(), getDropDownIndex(), this.getSyncFields(), this.getUpdateFilters(), this.getUpdateFilterType(), getIsTPCLiveSync());										
										bUpdateSuccess = bPostSuccess;
									}
									else if (bDeletingRow) { 
										if (this.getTPDataTableType()==eTPC_TPDataTableType.edtSession) {
											pTmpDB.deleteSessionData(this.getSessionIndex(), this.getUpdateFilters(), this.getUpdateFilterType(), false, null);
										}
										else
											pTmpDB.deleteDropDownData(this.getSessionIndex(), this.getDropDownIndex(), this.getUpdateFilters(), this.getUpdateFilterType(), getIsTPCLiveSync());
										// A delete counts as success whatever the delete call
										// does, which also keeps the post step below from running.
										bPostSuccess = true;
									}
								}
							}
							
							// Posts a new row when nothing succeeded above and either no lookup
							// was made or appending is allowed. Example: non-live, filters
							// present, no match, append off means nothing is written and the error
							// below is logged; with append on, the record is added. A failed
							// update with append on is also posted as new.
							if (!bPostSuccess && (!bTryUpdateFirst || this.getAppendIfNotFound())) {
								if (this.getTPDataTableType()==eTPC_TPDataTableType.edtSession) {
									// For a keyed live-sync post, the key filters are stored as a
									// JSON array in an extra field. Each entry holds the name,
									// field index, value and an equals operator.
									if (this.getIsTPCLiveSync() && this.getUpdateFilters()!=null && this.getUpdateFilters().size() > 0) {
										Iterator<PTS_DBFilterField> iterFilterFields = this.getUpdateFilters().iterator();
										JSONArray jsonFullKeyData = new JSONArray();
										while (iterFilterFields.hasNext()) {
											PTS_DBFilterField pTmpFilterField = iterFilterFields.next();
											if (pTmpFilterField != null) {
												JSONObject jsonKeyField	= new JSONObject();
												jsonKeyField.put("name", pTmpFilterField.getName());
												jsonKeyField.put("f_idx", pTmpFilterField.getFieldIndex());
												jsonKeyField.put("value", pTmpFilterField.getValue());
												jsonKeyField.put("operator", "=");
												jsonFullKeyData.put(jsonKeyField);
											}
										}
										PTS_TPDBField pDataKeyField = new PTS_TPDBField();
										pDataKeyField.setName(PTS_TPDB.STR_FIELDNAME_LIVEROW_KEYDATA);
										pDataKeyField.setValue(jsonFullKeyData.toString());
										// Added to the shared sync field list, so the post below
										// writes it along with the record's columns.
										_addField(pDataKeyField);
									}
									lPostedRecId = pTmpDB.postSessionData(this.getSessionIndex(), this.getSyncFields(), this.getIsTPCLiveSync(), this.getTPCLiveGridID());
								} else {
									lPostedRecId = pTmpDB.postDropDownData(this.getSessionIndex(), this.getDropDownIndex(), this.getSyncFields(), this.getIsTPCLiveSync());
								}
								// Either post call returns -1 when the row was not written.
								bPostSuccess = lPostedRecId!=-1;
            				}
							
							// Blob rows are written here only when a record was posted, not updated or deleted.
							// After an update, the blobs were already passed to updateSessionData
							// as aBlobRows. Each blob row here holds the new record id as key, the
							// field index and the blob value.
							if (!bPostSuccess)
								Log.d(STR_LOG_TAG, "processMsg: Error posting data.");
							else if(!bUpdateSuccess && lPostedRecId != -1) {
								//if it is new record, process BLOB fields 
								int nBlobCount = aBlobFields.size();
								for (int i=0; i<nBlobCount; i++) {
									PTS_DBField pBlob = aBlobFields.get(i);
									if (pBlob != null) {
										Vector<PTS_DBField> pBlobRowToInsert = new Vector<PTS_DBField>();
										PTS_DBField pKeyField = new PTS_DBField();
										pKeyField.setName(PTS_TPDB.STR_FIELDNAME_BLOBKEY);
										pKeyField.setValue(lPostedRecId);
										pBlobRowToInsert.add(pKeyField);
	            								PTS_DBField pFieldIndexField = new PTS_DBField();
	            								pFieldIndexField.setName(PTS_TPDB.STR_FIELDNAME_BLOBFIELDINDEX);
	            								pFieldIndexField.setValue(pBlob.getFieldIndex());
												
	            								pBlobRowToInsert.add(pFieldIndexField);
	            								pBlobRowToInsert.add(pBlob);
	            								// A failed blob insert is only logged: the record
	            								// stays posted and the method's result is
	            								// unaffected.
	            								if (!pTmpDB.postBlobData(this.getSessionIndex(), pBlobRowToInsert, this.getIsTPCLiveSync()))
	            									Log.d(STR_LOG_TAG, "No Blob posted");
									}
								}
							}
		            	}
		                break;			            	
		        }
		    	// Moves to the next parser event; END_DOCUMENT ends the loop.
		    	eventType = xmlParser.next();
		    }
	        return bResult;
		} catch (Exception ex) {
			Log.d(STR_LOG_TAG, "processMsg: Exception: " + ex.getMessage());
			bResult = false;
			return bResult;
		} finally {
			// Runs on every exit, including the early return and exceptions, releasing the writer
			// held before parsing.
			if (pTmpDB!=null) {
				pTmpDB.getSQLDatabase().setDisableDBCloseWriter(false);
				pTmpDB.getSQLDatabase().closePTSDBWriter();
			}
		}
	}
	
}
