/*
 * Serializes a begin-sync request into XML. Callers set the profile and process IDs, the filter
 * combination type and optional lists of filters, row limits and field overrides, then call
 * createMsg. createMsg writes the cradled flag and the two IDs, then writes each non-empty list as
 * its own block. Last, it closes the document and hands the finished stream to _setRawMsg. A list
 * left null or empty produces no block, and null entries in the filter and limit lists are
 * skipped.
 */
package com.midanor.tpconnect.messages;

import android.util.Log;

import com.renvovia.pts.data.PTS_DBFilterField;
import com.midanor.tpconnect.TPC_SyncFilter;
import com.midanor.tpconnect.TPC_SyncLimit;
import com.midanor.tpconnect.TPC_SyncOverrideField;

import java.util.Iterator;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

public class TPCMsg_BeginSyncRequest extends TPCMsg_Base 
{
	protected static String STR_LOG_TAG = "TPCMsg_BeginSyncRequest";

	private static String TPC_XML_ELE_ISCRADLED = "iscradled";

	private static String TPC_XML_ELE_SYNCREQUESTPROFILEID = "prof_id";
	private static String TPC_XML_ELE_SYNCREQUESTPROCESSID = "proc_id";
	private static String TPC_XML_ELE_SYNCREQUESTLIMITS    = "lms";
	private static String TPC_XML_ELE_SYNCREQUESTLIMIT     = "lm";
	private static String TPC_XML_ATTRIB_SYNCREQUESTSTARTROW = "sr";
	private static String TPC_XML_ATTRIB_SYNCREQUESTROWCOUNT = "rc";

	private static String TPC_XML_ELE_SYNCFIELD_OVERRIDES = "fld_ovrds";
	private static String TPC_XML_ELE_SYNCFIELD_OVERRIDE = "fld_ovrd";
	private static String TPC_XML_ELE_SYNCFIELD_OVERRIDE_FIELD = "fn";
	private static String TPC_XML_ELE_SYNCFIELD_OVERRIDE_FIELDIDX= "f_idx";

	private static String TPC_XML_ELE_FILTERS              = "filters";
	private static String TPC_XML_ELE_FILTER               = "filter";
	private static String TPC_XML_ATTRIB_FILTERTYPE        = "flt_type";
	private static String TPC_XML_ATTRIB_FILTERID          = "flt_id";
	private static String TPC_XML_ATTRIB_FILTER_FIELDINDEX = "f_idx";
	private static String TPC_XML_ATTRIB_FILTER_FILTEROP   = "flt_op";

	/**
	 * Nothing in this class assigns this flag, so createMsg always writes "false" for iscradled.
	 */
	private Boolean    m_bIsCradled = false;
	/**
	 * The profile and process IDs are written as -1 when they have never been set.
	 */
	private int        m_nProfileID = -1;
	private int        m_nProcessID = -1;
	/**
	 * Only this value's ordinal goes on the wire as flt_type, so reordering the enum constants
	 * changes what the receiver reads.
	 */
	private PTS_DBFilterField.eFilterType m_eFilterType = PTS_DBFilterField.eFilterType.eftAnd;
	private Vector<TPC_SyncFilter> m_aSyncFilterList = null;
	private Vector<TPC_SyncLimit>  m_aSyncLimits = null;
	private Vector<TPC_SyncOverrideField> m_aSyncOverrideFields = null;

	public TPCMsg_BeginSyncRequest()
	{
		_setMsgType(eTPC_MsgType.eSystem);
		_setMsgID(eTPC_MsgID.eBeginSyncRequest);
	}

	public void setProfileID(int nValue) { m_nProfileID = nValue; }
	public int  getProfileID() { return m_nProfileID; }

	public void setProcessID(int nValue) { m_nProcessID = nValue; }
	public int  getProcessID() { return m_nProcessID; }

	public Boolean getIsCradled() { return m_bIsCradled; }

	public PTS_DBFilterField.eFilterType getFilterType() { return m_eFilterType; }
	public void setFilterType(PTS_DBFilterField.eFilterType eType) { m_eFilterType = eType; }
	
	public void setSyncFilters(Vector<TPC_SyncFilter> aFilters) { m_aSyncFilterList = aFilters; }
	public Vector<TPC_SyncFilter> getSyncFilters() { return m_aSyncFilterList; }
	
	public void setSyncLimits(Vector<TPC_SyncLimit> aFilters) { m_aSyncLimits = aFilters; }
	/**
	 * Creating the vector on first access lets addSyncLimit append without a null check, so this
	 * getter never returns null, unlike the filter and override getters.
	 */
	public Vector<TPC_SyncLimit> getSyncLimits() { 
		if ( m_aSyncLimits == null ) 
			m_aSyncLimits = new Vector<TPC_SyncLimit>();
		return m_aSyncLimits; 
	}
	
	public Vector<TPC_SyncOverrideField> getSyncOverrideFields() { return m_aSyncOverrideFields; }
	public void setSyncOverrideFields(Vector<TPC_SyncOverrideField> aValue) { m_aSyncOverrideFields = aValue; }
	
	/**
	 * Any exception is logged and swallowed, so a failed add silently leaves the limit out of the
	 * request and the caller gets no signal.
	 */
	public void addSyncLimit(int nProfileId, int nProcessId, int nStartRow, int nLimit) {
		try {
			TPC_SyncLimit pNewLimit = new TPC_SyncLimit();
			pNewLimit.setProfileId(nProfileId);
			pNewLimit.setProcessId(nProcessId);
			pNewLimit.setStartingRow(nStartRow);
			pNewLimit.setRowLimit(nLimit);
			
			getSyncLimits().add(pNewLimit);
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "addSyncLimit: Exception: " + e.getMessage());
		}
	}	

	@Override
	public Boolean createMsg()
	{
		Boolean bResult = false;

		try
		{
			// The closing tags at the end of this method assume this call has started the document
			// and opened the message root element.
			XmlSerializer pSerializer = _initAndCreateXMLMsgRootNode();

			pSerializer.startTag(null, TPCMsg_Base.TPC_XML_ELE_MSGDATA);

			pSerializer.startTag(null, TPC_XML_ELE_ISCRADLED);
			pSerializer.text(Boolean.toString(getIsCradled()));
			pSerializer.endTag(null, TPC_XML_ELE_ISCRADLED);

			pSerializer.startTag(null, TPC_XML_ELE_SYNCREQUESTPROFILEID);
			pSerializer.text(Integer.toString(getProfileID()));
			pSerializer.endTag(null, TPC_XML_ELE_SYNCREQUESTPROFILEID);

			pSerializer.startTag(null, TPC_XML_ELE_SYNCREQUESTPROCESSID);
			pSerializer.text(Integer.toString(getProcessID()));
			pSerializer.endTag(null, TPC_XML_ELE_SYNCREQUESTPROCESSID);
			
			if ( ( m_aSyncFilterList != null ) && ( m_aSyncFilterList.size() > 0 ) ) {
				pSerializer.startTag(null, TPC_XML_ELE_FILTERS);
				// The combination type is written once on the container and applies to every
				// filter inside it.
				pSerializer.attribute(null, TPC_XML_ATTRIB_FILTERTYPE, Integer.toString(m_eFilterType.ordinal()));
				for( int i = 0; i < m_aSyncFilterList.size(); i++ ) {
					TPC_SyncFilter pFilter = m_aSyncFilterList.get(i);
					
					if ( pFilter != null ) {
						pSerializer.startTag(null, TPC_XML_ELE_FILTER);
						// The filter attributes reuse the prof_id and proc_id element names as
						// attribute names, so each filter carries its own profile and process
						// rather than the message's.
						pSerializer.attribute(null, TPC_XML_ELE_SYNCREQUESTPROFILEID, Integer.toString(pFilter.getProfileId()));
						pSerializer.attribute(null, TPC_XML_ELE_SYNCREQUESTPROCESSID, Integer.toString(pFilter.getProcessId()));
						pSerializer.attribute(null, TPC_XML_ATTRIB_FILTERID, Integer.toString(pFilter.getFilterId()));
						pSerializer.attribute(null, TPC_XML_ATTRIB_FILTER_FIELDINDEX, Integer.toString(pFilter.getFieldIndex()));
						// The operator is sent as its hash code, so the receiver has to map that
						// number back to an operator in the same way.
						pSerializer.attribute(null, TPC_XML_ATTRIB_FILTER_FILTEROP, Integer.toString(pFilter.getOperatorAsHashCode()));
						// The filter's comparison value is written as element text, not as an
						// attribute.
						pSerializer.text(pFilter.getValue());
						pSerializer.endTag(null, TPC_XML_ELE_FILTER);
					}
				}
				pSerializer.endTag(null, TPC_XML_ELE_FILTERS);
			}
			
			// Each limit becomes an attribute-only element. For example, addSyncLimit(3, 7, 0, 50)
			// yields an lm element with prof_id="3" proc_id="7" sr="0" rc="50" and no text inside
			// lms.
			if ( ( m_aSyncLimits != null ) && ( m_aSyncLimits.size() > 0 ) ) {
				pSerializer.startTag(null, TPC_XML_ELE_SYNCREQUESTLIMITS);
				for ( int i = 0; i < m_aSyncLimits.size(); i++ ) {
					TPC_SyncLimit pLimit = m_aSyncLimits.get(i);
					if ( pLimit != null ) {
						pSerializer.startTag(null, TPC_XML_ELE_SYNCREQUESTLIMIT);
						
						pSerializer.attribute(null, TPC_XML_ELE_SYNCREQUESTPROFILEID, Integer.toString(pLimit.getProfileId()));
						pSerializer.attribute(null, TPC_XML_ELE_SYNCREQUESTPROCESSID, Integer.toString(pLimit.getProcessId()));
						pSerializer.attribute(null, TPC_XML_ATTRIB_SYNCREQUESTSTARTROW, Integer.toString(pLimit.getStartingRow()));
						pSerializer.attribute(null, TPC_XML_ATTRIB_SYNCREQUESTROWCOUNT, Integer.toString(pLimit.getRowLimit()));	
						
						pSerializer.endTag(null, TPC_XML_ELE_SYNCREQUESTLIMIT);
					}
				}
				pSerializer.endTag(null, TPC_XML_ELE_SYNCREQUESTLIMITS);
			}
			
			if ( (getSyncOverrideFields() != null) && ( getSyncOverrideFields().size() > 0 ) ) {
				pSerializer.startTag(null, TPC_XML_ELE_SYNCFIELD_OVERRIDES);
				// A single fld_ovrd element wraps every override field, so the fields are not
				// split by profile or process.
				pSerializer.startTag(null, TPC_XML_ELE_SYNCFIELD_OVERRIDE);
				
				// all overrides are written under this message's single profile/process.
				pSerializer.attribute(null, TPC_XML_ELE_SYNCREQUESTPROFILEID, Integer.toString(getProfileID()));
				pSerializer.attribute(null, TPC_XML_ELE_SYNCREQUESTPROCESSID, Integer.toString(getProcessID()));

				Iterator<TPC_SyncOverrideField> iterFields = getSyncOverrideFields().iterator();
				while( iterFields.hasNext() ) {
					TPC_SyncOverrideField pOverField = iterFields.next();

					pSerializer.startTag(null, TPC_XML_ELE_SYNCFIELD_OVERRIDE_FIELD);
					// The field index attribute uses the same "f_idx" name as the filter field
					// index attribute.
					pSerializer.attribute(null, TPC_XML_ELE_SYNCFIELD_OVERRIDE_FIELDIDX, Integer.toString(pOverField.getFieldIndex()));
					pSerializer.text(pOverField.getFieldName());
					pSerializer.endTag(null, TPC_XML_ELE_SYNCFIELD_OVERRIDE_FIELD);					
				}
				
				pSerializer.endTag(null, TPC_XML_ELE_SYNCFIELD_OVERRIDE);
				pSerializer.endTag(null, TPC_XML_ELE_SYNCFIELD_OVERRIDES);
			}
			
			// The data element and then the root element must be closed in this order, innermost
			// first, to match how they were opened.
			pSerializer.endTag(null, TPCMsg_Base.TPC_XML_ELE_MSGDATA);

			pSerializer.endTag(null,TPCMsg_Base.TPC_XML_ELE_MSG);

			pSerializer.endDocument();

			// Flushing before close pushes any XML the serializer still buffers into the stream,
			// so the raw message is complete.
			pSerializer.flush();
			_getXmlOutputStream().close();

			_setRawMsg(_getXmlOutputStream());
			// The result is true only if every step above succeeded. Any exception leaves it false
			// and skips _setRawMsg.
			bResult = true;
		}
		catch(Exception e)
		{
			Log.d(STR_LOG_TAG,"createMsg: Exception: " + e.getMessage());
		}

		return bResult;
	}
}
