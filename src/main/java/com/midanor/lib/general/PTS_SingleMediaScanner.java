/*
 * Asks the platform media scanner to index one file so that it appears in media queries. The
 * constructor connects at once. Once the connection is up, the file's absolute path is scanned
 * with no MIME type, and the connection is closed when that scan completes.
 */
package com.midanor.lib.general;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class PTS_SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
{
    private MediaScannerConnection m_pMediaScanner = null;
    private File m_pFileToScan = null;
    public PTS_SingleMediaScanner(Context context, File pFile)
    {
        m_pFileToScan = pFile;
        m_pMediaScanner = new MediaScannerConnection(context, this);
        m_pMediaScanner.connect();
    }

    @Override
    public void onMediaScannerConnected()
    {
        m_pMediaScanner.scanFile(m_pFileToScan.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri)
    {
        m_pMediaScanner.disconnect();
    }

}
