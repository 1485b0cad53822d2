/*
 * Builds the outgoing XML for a live-sync post of record data. The constructor tags the message as
 * a data / post-data message flagged for live sync. Callers then set the profile and process ids,
 * an edit flag, a filter list with its combination type, and override fields. createMsg opens the
 * root through the inherited _initAndCreateXMLMsgRootNode and writes the ids, an optional edit
 * marker and an optional filter block inside the message-data element. It then appends sync fields
 * and records through inherited helpers, closes the document and stores the stream as the raw
 * message. The fields are read only when createMsg runs, so every setter must be called before it.
 */
package com.midanor.tpconnect.messages;

import android.util.Log;

import com.renvovia.pts.data.PTS_DBFilterField;
import com.midanor.tpconnect.TPC_SyncFilter;
import com.midanor.tpconnect.TPC_SyncOverrideField;

import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

public class TPCMsg_LivePostRecord extends TPCMsg_DataRecords {
	 protected static String STR_LOG_TAG = "TPCMsg_LivePostRecord";
	 
     /**
      * The two id names serve twice: as element names for the message's own ids and as attribute
      * names on each filter element, so renaming one changes both places.
      */
     private static String TPC_XML_ELE_SYNCREQUESTPROFILEID = "prof_id";
     private static String TPC_XML_ELE_SYNCREQUESTPROCESSID = "proc_id";
     private static String TPC_XML_ELE_RECORDEDIT = "re";
     
     private static String TPC_XML_ELE_FILTERS = "filters";
     private static String TPC_XML_ELE_FILTER = "filter";
     private static String TPC_XML_ATTRIB_FILTERTYPE = "flt_type";
     private static String TPC_XML_ATTRIB_FILTERID = "flt_id";
     private static String TPC_XML_ATTRIB_FILTER_FIELDINDEX = "f_idx";
     private static String TPC_XML_ATTRIB_FILTER_FILTEROP = "flt_op";
     
     private static String TPC_XML_ATTRIB_APPENDIFNOTFOUND = "apndnotfnd";

	 /**
	  * Stays -1 until set; createMsg writes whatever value is held, so an unset id is sent as
	  * "-1".
	  */
	 private int m_nProfileID = -1;
     private int m_nProcessID = -1;
     private boolean m_bIsEditRecord = false;
     /**
      * Default way the filters are combined; it is sent only as its ordinal, and only when at
      * least one filter exists.
      */
     private PTS_DBFilterField.eFilterType m_eFilterType = PTS_DBFilterField.eFilterType.eftAnd;
     
     /**
      * Both list setters keep the caller's vector by reference, so later changes the caller makes
      * to it still show up when createMsg runs.
      */
     private Vector<TPC_SyncFilter> m_aSyncFilterList = null;
     private Vector<TPC_SyncOverrideField> m_aSyncOverrideFields = null;
     
     public TPCMsg_LivePostRecord() {
         super();

         this._setMsgType(TPCMsg_Base.eTPC_MsgType.eData);
         this._setMsgID(TPCMsg_Base.eTPC_MsgID.ePostData);
         
         // Set once here so every instance carries the live-sync flag without the caller having to
         // remember it.
         this.setIsTPCLiveSync( true );
	 }
	 
	 public void setProfileID( int nValue ) {
	       this.m_nProfileID = nValue;
	 }
	 public int getProfileID( ) {
	       return this.m_nProfileID;
	 }
	 
	 public void setProcessID( int nValue ) {
	       this.m_nProcessID = nValue;
	 }
	 public int getProcessID( ) {
	       return this.m_nProcessID;
	 }
	 
	 public void setIsEditingRecord( boolean bValue ) {
		    this.m_bIsEditRecord = bValue;
	 }
	 
	 public boolean getIsEditingRecord( ) {
		 return this.m_bIsEditRecord;
	 }
	 
	 public PTS_DBFilterField.eFilterType getFilterType() {
		 return this.m_eFilterType;
	 }
	 public void setFilterType( PTS_DBFilterField.eFilterType eType ) {
		 this.m_eFilterType = eType;
	 }
	 
	 public void setSyncFilters( Vector<TPC_SyncFilter> aFilters ) {
		 this.m_aSyncFilterList = aFilters;
	 }
	 public Vector<TPC_SyncFilter> getSyncFilters( ) {
		 return this.m_aSyncFilterList;
	 }
	 
	 public Vector<TPC_SyncOverrideField> getSyncOverrideFields( ) {
		 return this.m_aSyncOverrideFields;
	 }
	 public void setSyncOverrideFields( Vector<TPC_SyncOverrideField> aValue ) {
		 this.m_aSyncOverrideFields = aValue;
	 }
	 
     public Boolean createMsg( )  {
         Boolean bResult = false;

         try  { 
             // Starts the document and the root message element; every startTag below must be
             // matched by an endTag in the same nesting order before endDocument.
             XmlSerializer pSerializer = this._initAndCreateXMLMsgRootNode();
                 
                     // data start node
                 pSerializer.startTag(null, TPCMsg_Base.TPC_XML_ELE_MSGDATA);
                     
                             // profile id
                     pSerializer.startTag(null, TPCMsg_LivePostRecord.TPC_XML_ELE_SYNCREQUESTPROFILEID);
                     pSerializer.text(Integer.toString( this.getProfileID() ) ); 
                     pSerializer.endTag(null, TPCMsg_LivePostRecord.TPC_XML_ELE_SYNCREQUESTPROFILEID);

                             // process id
                     pSerializer.startTag(null, TPCMsg_LivePostRecord.TPC_XML_ELE_SYNCREQUESTPROCESSID);
                     pSerializer.text(Integer.toString( this.getProcessID() ) );
                     pSerializer.endTag(null, TPCMsg_LivePostRecord.TPC_XML_ELE_SYNCREQUESTPROCESSID);

                             // editing this record
                     if ( this.getIsEditingRecord() ){
	                     // Written only when the flag is true; a record that is not being edited
	                     // produces no element at all, not "False".
	                     pSerializer.startTag(null, TPCMsg_LivePostRecord.TPC_XML_ELE_RECORDEDIT);
	                     pSerializer.text("True");
	                     pSerializer.endTag(null, TPCMsg_LivePostRecord.TPC_XML_ELE_RECORDEDIT);
                     }
                     
                             // Record Filters
                     if ( ( null != this.m_aSyncFilterList ) && ( this.m_aSyncFilterList.size() > 0 ) ) {
                    	 	 // The whole filters block, including its type and append attributes,
                    	 	 // is skipped when the list is null or empty.
                    	 	 pSerializer.startTag(null, TPCMsg_LivePostRecord.TPC_XML_ELE_FILTERS);
                    	 	 // The ordinal depends on the declaration order of the eFilterType
                    	 	 // constants, so reordering that enum changes the number sent.
                    	 	 pSerializer.attribute(null, TPCMsg_LivePostRecord.TPC_XML_ATTRIB_FILTERTYPE, Integer.toString( this.m_eFilterType.ordinal() ) );
                    	 	 // The inherited Boolean is unboxed here and written as "true" or
                    	 	 // "false".
                    	 	 pSerializer.attribute(null, TPCMsg_LivePostRecord.TPC_XML_ATTRIB_APPENDIFNOTFOUND, Boolean.toString( this.getAppendIfNotFound().booleanValue() ) );
                    	 	 
                             for ( int i=0; i < this.m_aSyncFilterList.size(); i++ ) {
                            	 TPC_SyncFilter pFilter = this.m_aSyncFilterList.get( i );
                            	 // Null entries are skipped silently; a list [f1, null, f2] writes
                            	 // two filter elements.
                            	 if ( null != pFilter ) {
                            		 pSerializer.startTag(null, TPCMsg_LivePostRecord.TPC_XML_ELE_FILTER);
                            		 pSerializer.attribute(null, TPCMsg_LivePostRecord.TPC_XML_ELE_SYNCREQUESTPROFILEID, Integer.toString( pFilter.getProfileId() ) );
                            		 pSerializer.attribute(null, TPCMsg_LivePostRecord.TPC_XML_ELE_SYNCREQUESTPROCESSID, Integer.toString( pFilter.getProcessId() ) );
                            		 pSerializer.attribute(null, TPCMsg_LivePostRecord.TPC_XML_ATTRIB_FILTERID, Integer.toString( pFilter.getFilterId() ) );
                            		 pSerializer.attribute(null, TPCMsg_LivePostRecord.TPC_XML_ATTRIB_FILTER_FIELDINDEX, Integer.toString( pFilter.getFieldIndex() ) );
                            		 // The operator is sent as the integer from
                            		 // getOperatorAsHashCode, not as a name.
                            		 pSerializer.attribute(null, TPCMsg_LivePostRecord.TPC_XML_ATTRIB_FILTER_FILTEROP, Integer.toString( pFilter.getOperatorAsHashCode() ) );
                            		 
                            		 // The filter value becomes the element's text, which the
                            		 // serializer escapes for XML.
                            		 pSerializer.text( pFilter.getValue() );
                            		     
                            		 pSerializer.endTag(null, TPCMsg_LivePostRecord.TPC_XML_ELE_FILTER);
                            	 }
                             }
                             pSerializer.endTag(null, TPCMsg_LivePostRecord.TPC_XML_ELE_FILTERS);
                     }
                     
                         // sync fields
                     _addSyncFieldsToMsg( pSerializer, true );
                         
                         // record values
                    _addRecordsToMsg( pSerializer );

                 // data end node
                 pSerializer.endTag(null, TPCMsg_Base.TPC_XML_ELE_MSGDATA);
                 
                 // end msg
                 pSerializer.endTag(null, TPCMsg_Base.TPC_XML_ELE_MSG);
                 
                 // endDocument finishes the document, and flush pushes any buffered output into
                 // the stream before it is closed and stored.
                 pSerializer.endDocument();
                 pSerializer.flush();
                 
                 this._getXmlOutputStream().close();
                 
                 // Stored only after close, so the raw message holds the complete document.
                 this._setRawMsg( this._getXmlOutputStream() );
                 
         }
         catch(Exception ex) {
             // Any serializer or stream failure ends here and is only logged at debug level;
             // nothing is rethrown.
             Log.d(STR_LOG_TAG, "createMsg: Exception: " + ex.getMessage());
             bResult = false;
         }
         
         return bResult;
    }
}
