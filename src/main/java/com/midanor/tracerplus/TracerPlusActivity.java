/*
 * Starts the Cordova app at its configured launch page and keeps it running, then changes settings
 * on the WebView that Cordova created.
 */
package com.midanor.tracerplus;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;

public class TracerPlusActivity extends CordovaActivity 
{
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        super.init();
        loadUrl(launchUrl);

        keepRunning = true;
    	// The cast only works if Cordova's engine renders through an Android WebView.
    	WebView cdvWebView = (WebView)appView.getEngine().getView();
		WebSettings cdvWebSettings = cdvWebView.getSettings();
		// setAllowUniversalAccessFromFileURLs exists from API 16 on, so older devices skip the
		// call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			cdvWebSettings.setAllowUniversalAccessFromFileURLs(false);
		}
		cdvWebSettings.setBuiltInZoomControls(true);
		cdvWebSettings.setSupportZoom(true);
		cdvWebSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
    }
}
