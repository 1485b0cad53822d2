/*
 * Imports user accounts from an XML file on external storage into the app's users database table,
 * and checks login credentials against that table. initialize builds the file path, then
 * _importUsersFile parses the file, wipes the existing users and inserts one row per user element.
 * Only a fully successful import deletes the file and asks the media scanner to rescan.
 * validateUser looks for a row matching both name and password and returns a JSON object with its
 * session mask. m_sXmlFileNameWithPath must be set by initialize before any import or removal,
 * while validation uses only the database.
 */
package com.midanor.tracerplus.security;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.renvovia.pts.data.PTS_DBField;
import com.renvovia.pts.data.PTS_DBFilterField;
import com.renvovia.pts.tracerplus.data.PTS_TPDB;
import com.midanor.lib.general.PTS_GenLib;
import com.midanor.lib.general.PTS_SingleMediaScanner;
import com.midanor.tracerplus.oem.TP_OEM;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.cordova.CordovaInterface;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TPUserMgr {
    private static String STR_LOG_TAG = "TPUserMgr";

    private static String STR_USERS_FILENAME = "users.tac";

    /**
     * Element and attribute names are compared case-insensitively by the parsing methods below.
     */
    private static String XML_NODE_USERS = "users";
    private static String XML_NODE_USER = "user";
    private static String XML_ATTRIB_NAME = "name";
    private static String XML_ATTRIB_PASSWORD = "password";
    private static String XML_ATTRIB_SESSIONMASK = "sessionmask";

    private CordovaInterface m_pContext = null;
    /**
     * Holds the last parse result and is overwritten on each import. It is null when no users file
     * exists.
     */
    private Document m_pXmlDocument = null;
    /**
     * Null until initializeUsers runs. _initXmlDocument and removeUsersFile both read it.
     */
    private String m_sXmlFileNameWithPath = null;

    /**
     * Stores the context only. No file or database work happens until initialize.
     */
    public TPUserMgr(CordovaInterface pContextToSet) {
        m_pContext = pContextToSet;
    }

    public boolean initialize() {
        return(initializeUsers());
    }

    /**
     * The path is the external storage root, then the OEM subdirectory, the app major version,
     * /systeminfo/system/ and the file name. The result is true whether or not a file was found or
     * imported; false comes only from an exception caught here.
     */
    @SuppressWarnings("deprecation")
    public boolean initializeUsers() {
        boolean bSuccess = false;

        try {
                m_sXmlFileNameWithPath = Environment.getExternalStorageDirectory() + TP_OEM.getAppSubDirectoryNoVersion(m_pContext) + PTS_GenLib.getAppMajorVersion(m_pContext) + "/systeminfo/system/" + STR_USERS_FILENAME;
                // A failed import leaves the file in place, so the next initialize retries it.
                if (_importUsersFile() == true)  {
                    removeUsersFile();
                }
                bSuccess = true;
        }
        catch (Exception e) {
            Log.d(STR_LOG_TAG,"initializeUsers: Exception: " + e.getMessage());
        }
        return(bSuccess);
    }

    // validates the username / password combo and returns a json users object with associated sessionmask, else returns null for a no-match
    public JSONObject validateUser(String sUserName, String sPassword) {
        // The JSON returned echoes the caller's password as well as the user name.
        return(_isValidUserAndPassword(sUserName, sPassword));
    }

    private boolean _importUsersFile() {
        boolean bSuccess = false;

        // The cached document is replaced here. When no file exists it becomes null, and the
        // database is not touched.
        m_pXmlDocument = _initXmlDocument();
        if (m_pXmlDocument != null) {
            try {
                Node pRootNode = m_pXmlDocument.getDocumentElement();
                // If the root is not a users element, the existing users are kept and the import
                // reports failure.
                if ((pRootNode != null) && (pRootNode.getNodeName().equalsIgnoreCase(XML_NODE_USERS))) {
                    // delete all existing users from our db
                    _deleteAllExistingUsers();

                    // Existing users were already deleted, so a failure here leaves the table
                    // holding only the users inserted before it. The delete result itself is not
                    // checked.
                    if (_processElement_Users(pRootNode)) {
                        bSuccess = true;
                    }
                    else {
                        bSuccess = false;
                    }
                }
                else {
                    bSuccess = false;
                }
            }
            catch (Exception e) {
                bSuccess = false;
                Log.d(STR_LOG_TAG,"_importUsersFile: Exception: " + e.getMessage());
            }
        }

        return(bSuccess);
    }

    private void removeUsersFile() {
        try {
            File fXmlFile = new File(m_sXmlFileNameWithPath);
            if (fXmlFile != null) {
                fXmlFile.delete();
                new PTS_SingleMediaScanner(m_pContext.getActivity().getApplicationContext(), fXmlFile);
                m_pContext.getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }
        }
        catch (Exception e) {
            Log.d(STR_LOG_TAG,"removeUsersFile: Exception: " + e.getMessage());
        }
    }

    private boolean _processElement_Users(Node pNode)
    {
        boolean bSuccess = false;

        if ((pNode != null) && (pNode.getNodeName().equalsIgnoreCase(XML_NODE_USERS))) {
            try {
                NodeList aList = pNode.getChildNodes();
                // An element with no children fails. For example, "<users/>" returns false, while
                // "<users> </users>" has one text child and returns true.
                if ((aList != null) && (aList.getLength() > 0)) {
                    // Children include whitespace text nodes between elements. Those fail
                    // _processElement_User but are skipped by the name test, so only a failing
                    // user element ends the loop early.
                    for (int i = 0; i < aList.getLength(); i++) {
                        Node pVarNode = aList.item(i);
                        // a user that can't be saved fails the import, so its file is kept
                        if (!_processElement_User(pVarNode) && pVarNode.getNodeName().equalsIgnoreCase(XML_NODE_USER)) {
                            return(false);
                        }
                    }
                    bSuccess = true;
                }
            }
            catch (Exception e) {
                bSuccess = false;
                Log.d(STR_LOG_TAG,"_processElement_Users: Exception: " + e.getMessage());
            }
        }
        return(bSuccess);
    }

    private boolean _processElement_User(Node pNode)
    {
        boolean bSuccess = false;

        // All three attributes must be present. If any one is missing, this user fails and so does
        // the whole import. Values are passed to the database as written, with no trimming.
        if ((pNode != null) && (pNode.getNodeName().equalsIgnoreCase(XML_NODE_USER))) {
            try {
                if ((pNode.getAttributes() != null) && (pNode.getAttributes().getLength() >= 0)) {
                    Node pAttrib_Name = pNode.getAttributes().getNamedItem(XML_ATTRIB_NAME);
                    Node pAttrib_Password = pNode.getAttributes().getNamedItem(XML_ATTRIB_PASSWORD);
                    Node pAttrib_SessionMask = pNode.getAttributes().getNamedItem(XML_ATTRIB_SESSIONMASK);
                    if ((pAttrib_Name != null) && (pAttrib_Password != null) && (pAttrib_SessionMask != null)) {
                        // now save this user to our database
                        bSuccess = _insertUser(pAttrib_Name.getNodeValue(),pAttrib_Password.getNodeValue(),pAttrib_SessionMask.getNodeValue());
                    }
                }
            }
            catch (Exception e) {
                bSuccess = false;
                Log.d(STR_LOG_TAG,"_processElement_User: Exception: " + e.getMessage());
            }
        }
        return(bSuccess);
    }

    protected Document _initXmlDocument()
    {
        File fXmlFile = null;

        try {
            fXmlFile = new File(m_sXmlFileNameWithPath);
            // A missing file is not an error and simply yields a null document.
            if (fXmlFile.exists() == false) {
                m_pXmlDocument = null;
                return(m_pXmlDocument);
            }

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // block DTDs / external entities where the parser supports it
            try {
                // The feature name is specific to the Apache Xerces parser. A parser that rejects
                // it throws ParserConfigurationException, which is ignored so parsing can go on.
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch (ParserConfigurationException pce) {
                // feature not supported by this parser
            }
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            m_pXmlDocument = dBuilder.parse(fXmlFile);
            // Normalizing merges adjacent text nodes, so each gap between user elements appears as
            // one child node.
            m_pXmlDocument.getDocumentElement().normalize();
        }
        catch (Exception ex) {
            Log.d(STR_LOG_TAG,"_initXmlDocument: Exception: " + ex.getMessage());
        }
        return(m_pXmlDocument);
    }

    /**
     * A new database helper is opened for every user. The table is created first if needed, then
     * one row is posted with the three name/value pairs.
     */
    private Boolean _insertUser(String sUsername, String sPassword, String sSessionMask) {
        Boolean bResult = false;

        try {
            PTS_TPDB pTPDB =  new PTS_TPDB(m_pContext);
            if (pTPDB != null) {
                // make sure the current users table is created
                if (pTPDB.createUsersTable() == false) {
                    pTPDB = null;
                    bResult = false;
                    return(bResult);
                }

                Vector<PTS_DBField> vFieldsData = new Vector<PTS_DBField>();
                PTS_DBField pField_UserName = new PTS_DBField();
                pField_UserName.setName(PTS_TPDB.STR_FIELDNAME_USERNAME); pField_UserName.setValue(sUsername);
                vFieldsData.add(pField_UserName);

                PTS_DBField pField_Password = new PTS_DBField();
                pField_Password.setName(PTS_TPDB.STR_FIELDNAME_PASSWORD); pField_Password.setValue(sPassword);
                vFieldsData.add(pField_Password);

                PTS_DBField pField_SessionMask = new PTS_DBField();
                pField_SessionMask.setName(PTS_TPDB.STR_FIELDNAME_SESSIONMASK); pField_SessionMask.setValue(sSessionMask);
                vFieldsData.add(pField_SessionMask);

                long lPostedId = pTPDB.postData(PTS_TPDB.STR_TABLENAME_USERS, vFieldsData);
                // Only an id of -1 counts as failure. Any other returned id, 0 included, means the
                // row was saved.
                bResult = (lPostedId != -1) ? true : false;
                if (bResult == false) {
                    Log.d(STR_LOG_TAG,"Error saving user to DB.");
                }
                else {
                    Log.d(STR_LOG_TAG,"User posted successfully");

                }
            }
        }
        catch (Exception e) {
            bResult = false;
            Log.d(STR_LOG_TAG,"_insertUser: Exception: " + e.getMessage());
        }

        return(bResult);
    }

    /**
     * Returns the result of deleteUserData, or false if it throws.
     */
    private boolean _deleteAllExistingUsers() {
        boolean bSuccess = false;
        Boolean bResult = false;

        try {
            PTS_TPDB pTPDB =  new PTS_TPDB(m_pContext);
            bResult = pTPDB.deleteUserData();
            Log.d(STR_LOG_TAG,"Users deleted");
        }
        catch (Exception e) {
            Log.d(STR_LOG_TAG,"_deleteAllExistingUsers: Exception: " + e.getMessage());
            return(bSuccess);
        }
        bSuccess = bResult;
        return(bSuccess);
    }

    /**
     * The credential check runs against the users table, not the XML file.
     */
    private JSONObject _isValidUserAndPassword(String sUserName, String sPassword) {
        return(_isValidUserAndPassword_FromFile(sUserName,sPassword));
    }

    /**
     * The table is created if it is missing, so validating before any import finds no rows and
     * returns null. When several rows match, only the first row's session mask is used.
     */
    private JSONObject _isValidUserAndPassword_FromFile(String sUserName, String sPassword) {

        int nResultSetPos = -1;
        Boolean bResult = false;
        PTS_TPDB pTPDB = null;
        JSONObject pLoggedInUser = null;

        try {
            pTPDB =  new PTS_TPDB(m_pContext);
            if (pTPDB != null) {
                // make sure the current users table is created
                if (pTPDB.createUsersTable() == false) {
                    pLoggedInUser = null;
                    return(pLoggedInUser);
                }

                String[] aSelectFields = new String[3]; int i=0;
                aSelectFields[i] = PTS_TPDB.STR_FIELDNAME_USERNAME; i++;
                aSelectFields[i] = PTS_TPDB.STR_FIELDNAME_PASSWORD; i++;
                aSelectFields[i] = PTS_TPDB.STR_FIELDNAME_SESSIONMASK; i++;

                Vector<PTS_DBFilterField> vWhereFields = new Vector<PTS_DBFilterField>();
                PTS_DBFilterField pFldUser = new PTS_DBFilterField();
                pFldUser.setName(PTS_TPDB.STR_FIELDNAME_USERNAME);
                pFldUser.setValue(sUserName);
                pFldUser.setFilterOperator(PTS_DBFilterField.eFilterOperator.efoEqual);
                vWhereFields.add(pFldUser);

                PTS_DBFilterField pFldPassword = new PTS_DBFilterField();
                pFldPassword.setName(PTS_TPDB.STR_FIELDNAME_PASSWORD);
                pFldPassword.setValue(sPassword);
                pFldPassword.setFilterOperator(PTS_DBFilterField.eFilterOperator.efoEqual);
                vWhereFields.add(pFldPassword);

                // The two filters are combined with AND, so both the user name and the password
                // must match exactly in the same row.
                nResultSetPos = pTPDB.selectData(PTS_TPDB.STR_TABLENAME_USERS
                        , aSelectFields
                        , vWhereFields
                        , PTS_DBFilterField.eFilterType.eftAnd);
                Cursor pDBResultSet = pTPDB.getResultSet(nResultSetPos);
                // moveToFirst returns false on an empty result, which leaves pLoggedInUser null to
                // signal no match.
                boolean bDone = pDBResultSet.moveToFirst();
                if (bDone) {
                    pLoggedInUser = new JSONObject();
                    // The user name and password stored in the JSON are the caller's inputs. Only
                    // the session mask is read from the row.
                    pLoggedInUser.put("username", sUserName);
                    pLoggedInUser.put("password", sPassword);
                    String sSessionmask =  pDBResultSet.getString(pDBResultSet.getColumnIndex(PTS_TPDB.STR_FIELDNAME_SESSIONMASK));
                    pLoggedInUser.put("sessionmask", sSessionmask);
                    bResult = true;
                    Log.d(STR_LOG_TAG,"User selected successfully");
                }
                else {
                    bResult = false;
                }
            }
        }
        catch (Exception e) {
            bResult = false;
            Log.d(STR_LOG_TAG,"_isValidUserAndPassword_FromFile: Exception: " + e.getMessage());
            // An exception yields null, the same as a failed match, so callers cannot tell the two
            // apart.
            return(null);
        }
        finally
        {
            // This runs on every path, including the early return. If no select ran, the position
            // passed is still -1.
            if (pTPDB != null) {
                pTPDB.releaseResultSet(nResultSetPos);
            }
        }

        return(pLoggedInUser);
    }

}
