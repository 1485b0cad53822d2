/*
 * Builds the request that starts a sync: an XML body giving the cradle state, profile ID and
 * process ID, then optional filter, row-limit and field-override sections. Callers fill the fields
 * through the setters and addSyncLimit, then call createMsg. createMsg opens the message-data
 * element and runs _addSyncFilters, _addSyncLimits and _addSyncOverrides in that order before
 * closing everything and storing the stream as the raw message. Each section helper writes nothing
 * when its list is null or empty.
 */
package com.midanor.tpconnect.messages;

import android.util.Log;

import com.renvovia.pts.data.PTS_DBFilterField;
import com.renvovia.pts.tracerplus.data.PTS_TPDBField;
import com.midanor.tpconnect.TPC_SyncFilter;
import com.midanor.tpconnect.TPC_SyncLimit;
import com.midanor.tpconnect.TPC_SyncOverrideField;

import java.util.Iterator;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

public class TPCMsg_SyncRequest extends TPCMsg_Base
{
	protected static String					STR_LOG_TAG							= "TPCMsg_SyncRequest";

	// Const strings
	private static String					TPC_XML_ELE_ISCRADLED				= "iscradled";
	private static String					TPC_XML_ELE_SYNCREQUESTPROFILEID	= "prof_id";
	private static String					TPC_XML_ELE_SYNCREQUESTPROCESSID	= "proc_id";
	private static String					TPC_XML_ELE_SYNCREQUESTLIMITS		= "lms";
	private static String					TPC_XML_ELE_SYNCREQUESTLIMIT		= "lm";

	// att elements
	private static String					TPC_XML_ATTRIB_SYNCREQUESTSTARTROW	= "sr";
	private static String					TPC_XML_ATTRIB_SYNCREQUESTROWCOUNT	= "rc";

	// sync override fields
	private static String					TPC_XML_ELE_SYNCFIELD_OVERRIDES		= "fld_ovrds";
	private static String					TPC_XML_ELE_SYNCFIELD_OVERRIDE		= "fld_ovrd";
	private static String					TPC_XML_ELE_SYNCFIELD_OVERRIDE_FIELD		= "fn";
	private static String					TPC_XML_ELE_SYNCFIELD_OVERRIDE_FIELDIDX		= "f_idx";

	private static String					TPC_XML_ELE_FILTERS					= "filters";
	private static String					TPC_XML_ELE_FILTER					= "filter";
	/**
	 * flt_type is written once, on the filters element. Filter, limit and override elements reuse
	 * the prof_id and proc_id element names as attribute names.
	 */
	private static String					TPC_XML_ATTRIB_FILTERTYPE			= "flt_type";
	private static String					TPC_XML_ATTRIB_FILTERID				= "flt_id";
	private static String					TPC_XML_ATTRIB_FILTER_FIELDINDEX	= "f_idx";					
	private static String					TPC_XML_ATTRIB_FILTER_FILTEROP		= "flt_op";

	// member vars.
	private Boolean							m_bIsCradled					= false;
	/**
	 * Both IDs start at -1 and are written unchanged if no setter is called.
	 */
	private int								m_nProfileID					= -1;
	private int								m_nProcessID					= -1;
	/**
	 * Sent as the enum ordinal, so reordering the eFilterType constants changes the number the
	 * server receives.
	 */
	private PTS_DBFilterField.eFilterType	m_eFilterType					= PTS_DBFilterField.eFilterType.eftAnd;
	private Vector<TPC_SyncFilter>			m_aSyncFilterList	= null;
	private Vector<TPC_SyncLimit>			m_aSyncLimits					= null;
	private Vector<TPC_SyncOverrideField>	m_aSyncOverrideFields			= null;

	public TPCMsg_SyncRequest()
	{
		super();
		this._setMsgType( eTPC_MsgType.eSystem );
		this._setMsgID( eTPC_MsgID.eBeginSyncRequest );
	}

	// getters and setters
	public void setProfileID( int nValue )
	{
		this.m_nProfileID = nValue;
	}

	public int getProfileID()
	{
		return this.m_nProfileID;
	}

	public void setProcessID( int nValue )
	{
		this.m_nProcessID = nValue;
	}

	public int getProcessID()
	{
		return this.m_nProcessID;
	}

	public Boolean getIsCradled()
	{
		return this.m_bIsCradled;
	}

	public PTS_DBFilterField.eFilterType getFilterType()
	{
		return m_eFilterType;
	}

	public void setFilterType( PTS_DBFilterField.eFilterType eType )
	{
		this.m_eFilterType = eType;
	}

	public void setSyncFilters( Vector<TPC_SyncFilter> aFilters )
	{
		this.m_aSyncFilterList = aFilters;
	}

	public Vector<TPC_SyncFilter> getSyncFilters()
	{
		return this.m_aSyncFilterList;
	}
	
	public void setSyncLimits( Vector<TPC_SyncLimit> aFilters )
	{
		this.m_aSyncLimits = aFilters;
	}

	/**
	 * Creates the list on first use, so addSyncLimit can append without a list being set first.
	 * After setSyncLimits(null), the next call here makes a new empty list.
	 */
	public Vector<TPC_SyncLimit> getSyncLimits()
	{
		if ( this.m_aSyncLimits == null )
		{
			this.m_aSyncLimits = new Vector<TPC_SyncLimit>();
		}
		return this.m_aSyncLimits;
	}
	
	public Vector<TPC_SyncOverrideField> getSyncOverrideFields()
	{
		return this.m_aSyncOverrideFields;
	}
	
	public void setSyncOverrideFields( Vector<TPC_SyncOverrideField> aValue )
	{
		this.m_aSyncOverrideFields = aValue;			
	}
	
	// other member funcs.
	public void addSyncLimit( int nProfileId, int nProcessId, int nStartRow, int nLimit )
	{
		// Each call appends one entry, and equal arguments on two calls give two entries, both
		// serialized. For example, addSyncLimit(3, 7, 100, 50) later becomes <lm prof_id="3"
		// proc_id="7" sr="100" rc="50"/>.
		try
		{
			TPC_SyncLimit pNewLimit = new TPC_SyncLimit();
			pNewLimit.setProfileId( nProfileId );
			pNewLimit.setProcessId( nProcessId );
			pNewLimit.setStartingRow( nStartRow );
			pNewLimit.setRowLimit( nLimit );

			this.getSyncLimits().add( pNewLimit );
		}
		catch ( Exception e )
		{
			Log.d( STR_LOG_TAG, "addSyncLimit: Exception: " + e.getMessage() );
		}
	}

	/**
	 * Body elements come in a fixed order: iscradled, prof_id, proc_id, then filters, limits and
	 * overrides. For profile 3 and process 7 the start is
	 * <iscradled>false</iscradled><prof_id>3</prof_id><proc_id>7</proc_id>.
	 */
	@Override
	public Boolean createMsg()
	{
		Boolean bResult = false;
		try
		{
			XmlSerializer pSerializer = this._initAndCreateXMLMsgRootNode();
			pSerializer.startTag( null, TPCMsg_Base.TPC_XML_ELE_MSGDATA );

			pSerializer.startTag( null, TPCMsg_SyncRequest.TPC_XML_ELE_ISCRADLED );
			pSerializer.text( Boolean.toString( this.getIsCradled() ) );
			pSerializer.endTag( null, TPCMsg_SyncRequest.TPC_XML_ELE_ISCRADLED );

			pSerializer.startTag( null, TPCMsg_SyncRequest.TPC_XML_ELE_SYNCREQUESTPROFILEID );
			pSerializer.text( Integer.toString( this.getProfileID() ) );
			pSerializer.endTag( null, TPCMsg_SyncRequest.TPC_XML_ELE_SYNCREQUESTPROFILEID );

			pSerializer.startTag( null, TPCMsg_SyncRequest.TPC_XML_ELE_SYNCREQUESTPROCESSID );
			pSerializer.text( Integer.toString( this.getProcessID() ) );
			pSerializer.endTag( null, TPCMsg_SyncRequest.TPC_XML_ELE_SYNCREQUESTPROCESSID );

			// The helpers write into the open message-data element, so they must run after it
			// starts and before its end tag.
			this._addSyncFilters( pSerializer );

			this._addSyncLimits( pSerializer );

			this._addSyncOverrides( pSerializer );

			// close the xml root node
			pSerializer.endTag( null, TPCMsg_Base.TPC_XML_ELE_MSGDATA );
			pSerializer.endTag( null, TPCMsg_Base.TPC_XML_ELE_MSG );
			pSerializer.endDocument();
			pSerializer.flush();

			// The serializer was flushed first, so the stream holds the whole document when it is
			// logged and stored.
			this._getXmlOutputStream().close();

			Log.d( STR_LOG_TAG, this._getXmlOutputStream().toString() );
			this._setRawMsg( this._getXmlOutputStream() );

			bResult = true;
		}
		catch ( Exception e )
		{
			Log.d( STR_LOG_TAG, "createMsg: Exception: " + e.getMessage() );
			bResult = false;
		}
		return bResult;
	}

	/**
	 * Writes one filters element carrying the filter mode, then a filter element for each non-null
	 * entry. Each filter element has its IDs, field index and operator as attributes and the
	 * comparison value as text. Null entries are skipped, so fewer elements than size() can be
	 * written.
	 */
	protected void _addSyncFilters( XmlSerializer pSerializer )
	{
		try
		{
			if ( this.m_aSyncFilterList != null && this.m_aSyncFilterList.size() > 0 )
			{
				TPC_SyncFilter pFilter;
				pSerializer.startTag( null, TPCMsg_SyncRequest.TPC_XML_ELE_FILTERS );				
				pSerializer.attribute( null, TPCMsg_SyncRequest.TPC_XML_ATTRIB_FILTERTYPE, Integer.toString( this.m_eFilterType.ordinal() ) );
								
				for ( int i = 0; i < this.m_aSyncFilterList.size(); i++ )
				{
					pFilter = this.m_aSyncFilterList.get( i );
					if ( pFilter != null )
					{
						pSerializer.startTag( null, TPCMsg_SyncRequest.TPC_XML_ELE_FILTER );
						pSerializer.attribute( 
								null, 
								TPCMsg_SyncRequest.TPC_XML_ELE_SYNCREQUESTPROFILEID, 
								Integer.toString( pFilter.getProfileId() ) );
						pSerializer.attribute( 
								null, 
								TPCMsg_SyncRequest.TPC_XML_ELE_SYNCREQUESTPROCESSID, 
								Integer.toString( pFilter.getProcessId() ) );
						pSerializer.attribute( 
								null, 
								TPCMsg_SyncRequest.TPC_XML_ATTRIB_FILTERID, 
								Integer.toString( pFilter.getFilterId() ) );
						pSerializer.attribute( 
								null, 
								TPCMsg_SyncRequest.TPC_XML_ATTRIB_FILTER_FIELDINDEX, 
								Integer.toString( pFilter.getFieldIndex() ) );
						// The operator is sent as the number from getOperatorAsHashCode, not as a
						// name.
						pSerializer.attribute( 
								null, 
								TPCMsg_SyncRequest.TPC_XML_ATTRIB_FILTER_FILTEROP, 
								Integer.toString( pFilter.getOperatorAsHashCode() ) );
						pSerializer.text( pFilter.getValue() );
						pSerializer.endTag( null, TPCMsg_SyncRequest.TPC_XML_ELE_FILTER  );	
					}
				}
				pSerializer.endTag( null, TPCMsg_SyncRequest.TPC_XML_ELE_FILTERS  );
			}
		}
		catch ( Exception e )
		{
			// An exception ends the section early and is only logged. createMsg then still writes
			// the closing tags and returns true; the other helpers behave the same way.
			Log.d( STR_LOG_TAG, "_addSyncFilters: Exception: " + e.getMessage() );
		}
	}

	/**
	 * Writes one lms element holding an lm element for each non-null limit. Each lm element has
	 * only attributes and no text; see addSyncLimit for an example.
	 */
	protected void _addSyncLimits( XmlSerializer pSerializer )
	{
		try
		{
			if ( this.m_aSyncLimits != null && this.m_aSyncLimits.size() > 0 )
			{
				TPC_SyncLimit pLimit;
				pSerializer.startTag( null, TPCMsg_SyncRequest.TPC_XML_ELE_SYNCREQUESTLIMITS );
				for ( int i = 0; i < this.m_aSyncLimits.size(); i++ )
				{
					pLimit = this.m_aSyncLimits.get( i );
					if ( pLimit != null )
					{
						pSerializer.startTag( null, TPCMsg_SyncRequest.TPC_XML_ELE_SYNCREQUESTLIMIT );
						pSerializer.attribute( 
								null, 
								TPCMsg_SyncRequest.TPC_XML_ELE_SYNCREQUESTPROFILEID, 
								Integer.toString( pLimit.getProfileId() ) );
						pSerializer.attribute( 
								null, 
								TPCMsg_SyncRequest.TPC_XML_ELE_SYNCREQUESTPROCESSID, 
								Integer.toString( pLimit.getProcessId() ) );
						pSerializer.attribute( 
								null, 
								TPCMsg_SyncRequest.TPC_XML_ATTRIB_SYNCREQUESTSTARTROW, 
								Integer.toString( pLimit.getStartingRow() ) );
						pSerializer.attribute( 
								null, 
								TPCMsg_SyncRequest.TPC_XML_ATTRIB_SYNCREQUESTROWCOUNT, 
								Integer.toString( pLimit.getRowLimit() ) );
						pSerializer.endTag( null, TPCMsg_SyncRequest.TPC_XML_ELE_SYNCREQUESTLIMIT );
					}
				}

				pSerializer.endTag( null, TPCMsg_SyncRequest.TPC_XML_ELE_SYNCREQUESTLIMITS );
			}

		}
		catch ( Exception e )
		{
			Log.d( STR_LOG_TAG, "_addSyncLimits: Exception: " + e.getMessage() );
		}
	}

	/**
	 * Writes a single fld_ovrd element tagged with this request's own profile and process IDs. It
	 * wraps one fn element for each override field, with the field index in f_idx and the field
	 * name as text.
	 */
	protected void _addSyncOverrides( XmlSerializer pSerializer )
	{
		try 
		{
			if ( this.getSyncOverrideFields() != null && 
				 this.getSyncOverrideFields().size() > 0)
			{
				// build tree per proc
				pSerializer.startTag( null, TPCMsg_SyncRequest.TPC_XML_ELE_SYNCFIELD_OVERRIDES );
				pSerializer.startTag( null, TPCMsg_SyncRequest.TPC_XML_ELE_SYNCFIELD_OVERRIDE );
				pSerializer.attribute( null, TPCMsg_SyncRequest.TPC_XML_ELE_SYNCREQUESTPROFILEID, Integer.toString( this.getProfileID() ) );
				pSerializer.attribute( null, TPCMsg_SyncRequest.TPC_XML_ELE_SYNCREQUESTPROCESSID, Integer.toString( this.getProcessID() ) );
				
				Iterator<TPC_SyncOverrideField> iterFields = this.getSyncOverrideFields().iterator();
				while ( iterFields.hasNext() )
				{
					TPC_SyncOverrideField pOverField = iterFields.next();
					pSerializer.startTag( null, TPCMsg_SyncRequest.TPC_XML_ELE_SYNCFIELD_OVERRIDE_FIELD  );
					pSerializer.attribute( 
							null, 
							TPCMsg_SyncRequest.TPC_XML_ELE_SYNCFIELD_OVERRIDE_FIELDIDX, 
							Integer.toString( pOverField.getFieldIndex() ) );
					
					// Only image and signature fields get the extra data-type attribute, encoded
					// through toTPInt. Other field types send only the index and the name.
					if (pOverField.getFieldType() == PTS_TPDBField.eTPDBFieldType.ftImage ||
						pOverField.getFieldType() == PTS_TPDBField.eTPDBFieldType.ftSignature )
					{
						pSerializer.attribute( null, TPC_XML_ATTRIB_DATATYPE, Integer.toString( PTS_TPDBField.eTPDBFieldType.toTPInt( pOverField.getFieldType() ) ) );
					}
					
					pSerializer.text( pOverField.getFieldName() );
					pSerializer.endTag( null, TPCMsg_SyncRequest.TPC_XML_ELE_SYNCFIELD_OVERRIDE_FIELD );
				}
		
				pSerializer.endTag( null, TPCMsg_SyncRequest.TPC_XML_ELE_SYNCFIELD_OVERRIDE );
				pSerializer.endTag( null, TPCMsg_SyncRequest.TPC_XML_ELE_SYNCFIELD_OVERRIDES );
			}
		}
		catch ( Exception e )
		{
			Log.d( STR_LOG_TAG, "_addSyncOverrides: Exception: " + e.getMessage() );
		}
	}

}
