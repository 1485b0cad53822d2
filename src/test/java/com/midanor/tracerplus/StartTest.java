/*
 * Starts the app once and checks the page it loads. It checks that each service name resolves to
 * the expected plugin class. It also checks that the www assets are present and that file URLs get
 * no universal access.
 */
package com.midanor.tracerplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void startLoadsStartPageAndHoldsEveryPlugin() throws Exception
	{
		AppRunner app = new AppRunner().start();
		assertEquals("file:///android_asset/www/index.html", app.webView.getUrl());
		String[][] aPlugins = {
			{"TP_OEM", "com.midanor.tracerplus.oem.TP_OEM"},
			{"TPHelpers_Plugin", "com.renvovia.tracerplus.plugin.helpers.TPHelpers_Plugin"},
			{"TPLicense_Plugin", "com.renvovia.tracerplus.plugin.licensing.TPLicense_Plugin"},
			{"TPDB_Plugin", "com.renvovia.tracerplus.plugin.database.TPDB_Plugin"},
			{"TPCSync_Plugin", "com.renvovia.tracerplus.plugin.tpcsync.TPCSync_Plugin"},
			{"TPReporter_Plugin", "com.renvovia.tracerplus.plugin.reporter.TPReporter_Plugin"},
			{"TPDevice_Plugin", "com.midanor.tracerplus.plugin.device.TPDevice_Plugin"},
			{"TPOBD2_Plugin", "com.renvovia.tracerplus.plugin.tpodb2.TPOBD2_Plugin"},
		};
		for (String[] p : aPlugins)
			assertEquals(p[1], app.pluginManager.getPlugin(p[0]).getClass().getName());
		// More than one entry, so the folder holds more than the start page alone.
		assertTrue(app.activity.getAssets().list("www").length > 1);
		// The web view's view is a platform WebView here, which the cast relies on.
		assertFalse(((android.webkit.WebView) app.webView.getView()).getSettings().getAllowUniversalAccessFromFileURLs());
	}
}
