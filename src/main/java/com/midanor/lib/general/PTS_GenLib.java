package com.midanor.lib.general;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.midanor.tracerplus.oem.TP_OEM;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PTS_GenLib
{
	private static String STR_LOG_TAG = "PTS_GenLib";
	
	public static void printToFile( CordovaInterface context, String sToPrint, String sFullFilepath )
	{
		
		try
		{

			// The default is the storage root + OEM app subdirectory + major version + system-info
			// subdirectory + "output.txt". A non-null sFullFilepath replaces it.
			String sFilepath = Environment.getExternalStorageDirectory() + TP_OEM.getAppSubDirectoryNoVersion(context) + getAppMajorVersion(context) + TP_OEM.getAppSubDirectorySystemInfoSystem(context) + "output.txt";
			if(sFullFilepath != null )
			{
				sFilepath = sFullFilepath;
			}

			File pFile = new File( sFilepath );
			// if file doesnt exists, then create it
			if (!pFile.exists()) 
			{
				pFile.createNewFile();
			}
	 
			// FileWriter without append truncates, so each call replaces the file's previous
			// content. A missing parent directory makes createNewFile throw, and that is only
			// logged.
			FileWriter fw = new FileWriter(pFile.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			try
			{
				bw.write(sToPrint);
			}
			finally
			{
				// Closing bw flushes its buffer into fw and closes it, so the later fw.close() has
				// no further effect.
				bw.close();
				fw.close();
			}
	
		}
		catch (Exception e)
		{
			Log.d(STR_LOG_TAG, "Exception at PTS_GenLib.printToFile: " +e.getMessage());

		}
		
		
	}
	
	/**
	 * Case-insensitive "true", "1", "t" or ".t." give true, and any other text gives false.
	 * bDefault is returned only when an exception occurs, such as for a null sValue.
	 */
	public static Boolean stringToBool( String sValue, Boolean bDefault)
	{
		Boolean bResult = false;
		try
		{
			if( sValue.equalsIgnoreCase("true") )
			{
				bResult = true;
			}
			else if( sValue.equalsIgnoreCase("1") )
			{
				bResult = true;
			}
			else if( sValue.equalsIgnoreCase("t") )
			{
				bResult = true;
			}
			else if( sValue.equalsIgnoreCase(".t.") )
			{
				bResult = true;
			}
		}
		catch (Exception e)
		{
			Log.d(STR_LOG_TAG,  "Exception: " + e.getMessage());
			bResult = bDefault;
		}
		return bResult;		
	}
	
	/**
	 * Get path string from a full path file name
	 * @param sFull - full file name
	 * @return String path
	 */
	public static String getPathFromFileNameWithPath( String sFull )
	{
		// Relative names are resolved against the working directory. For example, "/a/b/c.txt"
		// gives "/a/b" and "/x" gives "". Unlike getPathFromFullFileName, exceptions are not
		// caught here.
		File file = new File( sFull );
 
		String absolutePath = file.getAbsolutePath();
		String filePath = absolutePath.substring(0,
			absolutePath.lastIndexOf(File.separator));
		
		return filePath;
		
	}

	/**
	 * Generate a Time Date string suffix for an archive filename
	 * @param sFull - full filename to add time/date stamp
	 * @return String name with time date stamp added
	 */
	public static String getArchiveFileNameDataTimeSuffix( String sFull )
	{
		String sResult = "";
		
		try
		{
			// With no dot, the stamp goes at the end. For example, "log.txt" becomes
			// "log_<yyyyMMddHHmmss>.txt" and "log" becomes "log_<yyyyMMddHHmmss>".
			int lastIndexOf = sFull.length();
			if(sFull.contains(".") == true )
			{
				lastIndexOf =  sFull.lastIndexOf('.');
			}
			
	        SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	        
	        sResult = sFull.substring(0, lastIndexOf) + "_" + localDateFormat.format(new Date()) + sFull.substring(lastIndexOf);
			sFull = sResult;
		}
		catch (Exception e)
		{
			Log.d(STR_LOG_TAG,  "Exception: " + e.getMessage());
		}

		// On failure, such as a null name, the input is returned unchanged.
		return sFull;		
	}

	/**
	 * Generate a "_old_" filename prefix for an existing file, which will be renamed to avoid naming collsion
	 * @param sFull - full filename to add "_old_" prefix
	 * @return String name with prefix added
	 */
	public static String getArchiveFileNameOLDPrefix( final String sFull )
	{
		String sResult = "";
		
		try
		{
			// Determine name and relative path
			int i = sFull.lastIndexOf('/');
	        String sFileName = sFull.substring(i+1, sFull.length());
	        
	        sResult = sFull.substring( 0, i+1);
	        sResult = sResult + "_old_" + sFileName;
		}
		catch (Exception e)
		{
			sResult = sFull;
			Log.d(STR_LOG_TAG,  "Exception: " + e.getMessage());
		}

		return sResult;
	}

	// Support Routines
	/**
	 * Get app's Major Version  Information
	 * @param cordova Cordova Context
	 * @return String App's Major Version (text before 1st ".")
	 */
	public static String getAppMajorVersion( CordovaInterface cordova )
	{
		String sResult = "";
		
		try
		{
			// Only display Version Info if it is allowed
			if(TP_OEM.getDisplayVersionInfo(cordova) )
			{
				PackageInfo pInfo = cordova.getActivity().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), 0);
				sResult = pInfo.versionName;

				// For example, "12.3.4" gives "12". A version with no dot, or one starting with a
				// dot, is kept whole. The result stays empty when version info is not allowed, and
				// printToFile then builds its path without a version.
				int nIndex = sResult.indexOf(".");
				if(nIndex >= 1)
				{
					sResult = sResult.substring(0,nIndex);
				}
			}

		} catch (Exception e) {
			// Leave result empty
			Log.d(STR_LOG_TAG, "Exception: getAppMajorVersion: " +e.getMessage());
		}

		return sResult;
	}
	
	
	/**
	 * Get file extension string (portion after last occurance of '.')
	 * @param File File object to determine extension of
	 * @return String containing file extension
	 */
	private static String getFileExtension( File file )
	{
		String fileName = file.getName();

		// For example, "photo.jpg" gives "jpg". Names with no dot, or a dot only at the start such
		// as ".nomedia", give "".
		return fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0? fileName.substring(fileName.lastIndexOf(".")+1) : "";
	}	
	
	/**
	 * Extract the file name from a full path
	 * @param sFileNameWithPath String of path w/ file name
	 * @return String file name
	 */
	public static String getFileNameFromFullPath( String sFileNameWithPath )
	{
		String sResult = "";
		
		try
		{
			int nFileNameIndex = sFileNameWithPath.lastIndexOf("/");
			// Requires a '/' after the first character. For example, "/d/a.txt" gives "a.txt",
			// while "a.txt" and "/a.txt" both give "".
			if( nFileNameIndex >= 1 )
			{
				sResult = sFileNameWithPath.substring( nFileNameIndex+1, sFileNameWithPath.length());
			}
		}
		catch (Exception e)
		{
			Log.d(STR_LOG_TAG, "Exception: getFileNameFromFullPath: " +e.getMessage());
		}
		
		return sResult;
		
	}

	/**
	 * Extract the path from a full path file name
	 * @param sFileNameWithPath String of path w/ file name
	 * @return String path
	 */
	public static String getPathFromFullFileName( String sFileNameWithPath )
	{
		String sResult = "";
		
		try
		{
			File file = new File( sFileNameWithPath );
			
			String absolutePath = file.getAbsolutePath();
			// On any failure the result stays "".
			sResult = absolutePath.substring(0,	absolutePath.lastIndexOf(File.separator));
		}
		catch (Exception e)
		{
			Log.d(STR_LOG_TAG, "Exception: getPathFromFullFileName: " +e.getMessage());
		}
		
		return sResult;
		
	}

    public static boolean streamBase64ToFile(String sBase64Value, String sFilePath, String sFileName)
    {
    	boolean bResult = false;
    	
        try
        {
            // Invalid Base64 throws, so the method returns false and writes nothing.
            byte[] ba = Base64.decode(sBase64Value, Base64.DEFAULT);
  
            if(ba != null)
            {
            	
            	File f = new File( sFilePath );
            	if ((!f.exists()) && (!f.mkdirs()) )
            	 {
                     Log.d(STR_LOG_TAG, "Failure creating dir: " + sFilePath);        		 
            	 }
            	 else
            	 {
            		// The path and name are joined with no separator, so sFilePath must end with
            		// one. For example, "/x/" + "a.png".
            		String sFileNameWithPath = sFilePath + sFileName;

            		// Build file and write it out
            		try (FileOutputStream fo = new FileOutputStream( sFileNameWithPath ))
            		{
                        fo.write(ba);
            		}
                    
                    bResult = true;
            	 }
            }
               
        }
        catch (Exception e)
        {
            Log.d(STR_LOG_TAG, "Exception: streamBase64ToFile: " +e.getMessage());
        }

        return bResult;
    }

    /*
     * Query the Conent Provider's Uri given a filepath
     * return Uri string, or null if not found
     */
    public static String queryContentUriFromFilePath( CordovaInterface cordova, final String filePath, boolean bIsImageType )
    {

    	// -1 means no row was found.
    	long lFileId = -1;
        ContentResolver contentResolver = cordova.getActivity().getContentResolver();
    	
        try
        {
	        String sFileUriStr = null;
	        // Files table
	        Uri externalUri = null;	
	        externalUri = MediaStore.Files.getContentUri("external");
	
	        Cursor cursor = null;
	        
	        if( bIsImageType )
	        {
		        // Columns to get
		        String[] projection = new String[]{MediaStore.Files.FileColumns._ID};
		        
		        // Request
		        cursor = contentResolver.query(externalUri, projection,
		                MediaStore.Files.FileColumns.DATA + " LIKE ?", new String[] { filePath }, null);
		        // When nothing matches, lFileId stays -1 and null reaches callers as "not found".
		        cursor.moveToFirst();
		
		        final int columnIndex = cursor.getColumnIndex(projection[0]);
		        lFileId = cursor.getCount() > 0 ? cursor.getLong(columnIndex) : -1;
	        	
	        }
	        else
	        {
	        	//****Use media store
		        // Columns to get
	            String[] projection = new String[]{ MediaStore.Files.FileColumns._ID };

	            // Request
	            cursor = contentResolver.query(externalUri, projection,
                    MediaStore.Files.FileColumns.DATA + " LIKE ?", new String[] { filePath }, null);
	            cursor.moveToFirst();
	        
	            final int columnIndex = cursor.getColumnIndex(projection[0]);
	            lFileId = cursor.getCount() > 0 ? cursor.getLong(columnIndex) : -1;
	        	
	        }
	        
	        // Close query
	        cursor.close();
	
	        if( lFileId != -1)
	        {
	            sFileUriStr = externalUri.toString() + "/" + lFileId;
	        }
	
	        return sFileUriStr;
	    
        }
        catch (Exception ex)
        {
        	// Fail
        	Log.d(STR_LOG_TAG, "Exception: getContentUriFromFilePath: " +ex.getMessage());
        	
        	return null;
        }
        
    }    
    
    /*
     * Query the file and if image file type then insert into image library auto generating a uri
     * return Uri
     */
    public static Uri getUriByInsert( CordovaInterface cordova, final String sFileNameWithPath, boolean bIsImageType ) throws Exception
    {
    	
    	Uri uriResult = null;
    	
    	if(sFileNameWithPath == null)
    	{
    		// Returns null for a null path without touching the content resolver.
    		return null;
    	}
    	
    	try
    	{
    	
	    	ContentValues values = null;
	    	String sPath = getPathFromFullFileName(sFileNameWithPath);
	    	String sFileName = getFileNameFromFullPath(sFileNameWithPath);
	    	
	    	if(bIsImageType)
	    	{
		        values = new ContentValues(7);
		        values.put(MediaStore.Images.Media.TITLE, sFileName);
		        values.put(MediaStore.Images.Media.DISPLAY_NAME, sFileName);
		        values.put(MediaStore.Images.Media.DATE_TAKEN, new Date().getTime());
		        values.put(MediaStore.Images.Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(new File(sFileName))));
		        // The bucket id is the hash of the directory path, so files in the same directory
		        // share one bucket.
		        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, sPath.hashCode());
		        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, new File(sPath).getName());
		        values.put("_data",  sPath + "/" + sFileName);
		        
		        // Use Image Library
		        ContentResolver contentResolver = cordova.getActivity().getContentResolver();
		        uriResult = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	    		
	    	}
	    	else
	    	{
	    		// No lists of content dir's for text files - just use media?
		        values = new ContentValues(4);
		        values.put(MediaStore.Images.Media.TITLE, sFileName);
		        values.put(MediaStore.Images.Media.DISPLAY_NAME, sFileName);
		        values.put(MediaStore.Images.Media.MIME_TYPE, "text/plain");
		        values.put("_data",  sPath + "/" + sFileName);

		        // Use the Files table
		        ContentResolver contentResolver = cordova.getActivity().getContentResolver();
		        uriResult = contentResolver.insert(MediaStore.Files.getContentUri("external"), values);
	    		
	    	}
	    	
    	}
    	catch (Exception ex)
    	{
    		// A failed insert is logged and gives null, so the declared exception is never thrown
    		// from here.
    		Log.d(STR_LOG_TAG, "getUriByInsert Exception: " +ex.getMessage());
    		ex.printStackTrace();

    		// Leave null
    		uriResult = null;
    	}
    	
    	return uriResult;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Route image files to appropriate media store so images will appear in the gellery window
     * 
     * @param cordova 
     * @param aFileList 
     * @return array of email attachment uri's
     */
    public static ArrayList<Uri> getUriListForImages( CordovaInterface cordova, final Vector<String> aFileList ) throws Exception
    {
    	
    	ArrayList<Uri> aResult = new ArrayList<Uri>();
    	String sUri = null;
    	Uri uri = null;
    	
    	if( aFileList == null )
    	{
    		return null;
    	}

    		// Each file has its own try, so one failing file is skipped and does not drop the
    		// rest. Missing files are skipped without a log entry.
    		final int nAttachmentCount = aFileList.size();
	    	for(int i = 0; i < nAttachmentCount; i++)
	    	{

		    	try
		    	{
			    	 File file = new File( aFileList.get(i) );
			    	 if(file.exists() )
			    	 {
			    		 // Unknown extensions are treated as non-image files
			    		 boolean bIsImageType = false;
				    	 String sMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(file));
				    	 if (sMimeType != null)
				    	 {
			    			 bIsImageType = sMimeType.startsWith("image");
				    	 } 	 
				    	 
				    	 // An existing media store entry is reused; an insert is tried only when
				    	 // the lookup finds nothing.
				    	 sUri = queryContentUriFromFilePath( cordova, aFileList.get(i), bIsImageType );
				    	 
				    	 if(sUri == null)
				    	 {
				    		 // Try inserting 
				    		 uri = getUriByInsert( cordova, aFileList.get(i), bIsImageType );
				    	 }
				    	 else
				    	 {
			    			 // Build in array
		    				 uri = Uri.parse(sUri);
				    	 }
				    	 
				    	 // Make sure it is valid
				    	 if(uri != null)
				    	 {
				    		 aResult.add(uri);
				    	 }
			    	 }
		    	}
		    	catch (Exception ex)
		    	{
		    		Log.d(STR_LOG_TAG, "getUriListForImages Exception: " +ex.getMessage());
		    		ex.printStackTrace();
		    	}

	    	}
    	
    	return aResult;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Send an Email message using the default phone email client using the parameters passed in
     * 
     * @param Cordova context
     * @param Recipeient's email address
     * @param Message Subject
     * @param Message Body
     * @param aAttachmentList Vector array of attachments
     * @param Cordova Plugin
     * @return Void
     */
    public static void sendEmail( CordovaInterface cordova, final String sRecipients, final String sSubject, final String sBody, final Vector<String> aAttachmentList, CordovaPlugin pObj )
    {
        try
        {

        	// SEND_MULTIPLE is used even without attachments. EXTRA_STREAM is added only when at
        	// least one URI remains.
        	Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("text/plain");
            // All recipients go as one array element holding the whole sRecipients string.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{sRecipients});
            intent.putExtra(Intent.EXTRA_SUBJECT, sSubject );
            intent.putExtra(Intent.EXTRA_TEXT, sBody);

            // Send any attachments
            if( aAttachmentList != null)
            {
            	// Get adjusted attachement list for images stored in the image gellery
            	ArrayList<Uri> uris = getUriListForImages( cordova, aAttachmentList );

            	uris = removeNullEntries( uris );
            	
            	if(uris.size() > 0)
            	{
            		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            	}
            }
                 
            // Request code 1; the result is delivered to pObj.
            cordova.startActivityForResult( pObj, intent, 1);

        }
        catch (Exception ex)
        {
        	Log.d(STR_LOG_TAG, "sendEmail Exception: " +ex.getMessage());

        }

    }    
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Remove all null entries from an array
     * 
     * @param Array list to scan and remove nulls]
     * @return array list on non-null entires
     */
    public static ArrayList<Uri> removeNullEntries( ArrayList<Uri> list )
    {
    	// Modifies the list in place and returns the same instance.
    	Iterator<Uri> it = list.iterator();
    	while( it.hasNext() )
    	{
    		if(it.next() == null)
    		{
    			it.remove();
    		}
    	}
    	
    	return list;
    }

    public static String PTS_PadString_Right( String value, int length, String with )
    {
        // For example, ("7", 3, "0") gives "700". A multi-character `with` can overshoot: ("7", 4,
        // "ab") gives "7abab". A value already at length or longer is returned unchanged. An empty
        // `with` never ends the loop.
        StringBuilder result = new StringBuilder( length );
        result.append(value);

        while (result.length() < length)
        {
            result.append(with);
        }

        return result.toString();
    }

    public static String PTS_PadString_Left( String value, int length, String with )
    {
        // For example, ("7", 3, "0") gives "007". Overshoot and empty `with` behave as in
        // PTS_PadString_Right.
        StringBuilder result = new StringBuilder( length );
        result.append(value);

        while (result.length() < length)
        {
            result.insert(0, with);
        }

        return result.toString();
    }

	/** 
	 * Conatenate JSON arrays
	 * 
	 * @param Arrays - variable arguments of JSONArray args
	 * @return concatentaed JSONArray
	 */
	public static JSONArray concatArray(JSONArray... arrs) throws JSONException 
	{
	    // Elements are appended in argument order. A null array argument throws.
	    JSONArray result = new JSONArray();
	    for (JSONArray arr : arrs) 
	    {
	        for (int i = 0; i < arr.length(); i++)
	        {
	            result.put(arr.get(i));
	        }
	    }
	    return result;
	}

}
