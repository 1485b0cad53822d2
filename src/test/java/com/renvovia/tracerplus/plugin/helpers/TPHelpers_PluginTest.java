/*
 * Calls the helpers plugin through a fresh app runner per test and checks its answers along with
 * their effects on the device: toasts shown, storage folders created, and the buffered sound being
 * played.
 */
package com.renvovia.tracerplus.plugin.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.Toast;

import com.midanor.tracerplus.AppRunner;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TPHelpers_PluginTest
{
	private AppRunner app;

	@Before
	public void setUp() throws Exception
	{
		app = new AppRunner().start();
	}

	@Test
	public void versionNameCarriesTheBuildNumber() throws Exception
	{
		// The version name comes back as a quoted JSON string, while the build number comes back
		// bare.
		assertEquals("\"1.0.1\"", app.first("TPHelpers_Plugin", "GetVersionName", "[]").message);
		assertEquals("1", app.first("TPHelpers_Plugin", "GetBuildNum", "[]").message);
	}

	@Test
	public void toastsShowTheirText() throws Exception
	{
		assertEquals("OK", app.first("TPHelpers_Plugin", "shorttoast", "[[{\"toast\":{\"text\":\"Saved\"}}]]").status);
		// The toast shows up only after a short wait, so the check waits 50 ms first.
		app.waitFor(50);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		app.first("TPHelpers_Plugin", "longtoast", "[[{\"toast\":{\"text\":\"Sent\"}}]]");
		app.waitFor(50);
		assertEquals("Sent", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void storageDirectoryAndSystemDirectories() throws Exception
	{
		File pRoot = Environment.getExternalStorageDirectory();
		// The answer is the storage path as a JSON string, with each slash escaped.
		assertEquals("\"" + pRoot.getAbsolutePath().replace("/", "\\/") + "\"", app.first("TPHelpers_Plugin", "GetStorageDirectory", "[]").message);
		File pSys = new File(pRoot, "fielddata1/systeminfo/system");
		File pImport = new File(pRoot, "fielddata1/data/for_import");
		// Deleting the folders beforehand makes the call create them, so the checks below test
		// that creation.
		pSys.delete();
		pImport.delete();
		assertEquals("OK", app.first("TPHelpers_Plugin", "CreateSystemDirectory", "[]").status);
		assertTrue(pSys.isDirectory());
		assertTrue(pImport.isDirectory());
		// A file where the directory's parent should be: mkdirs fails and the script hears of it
		pImport.getParentFile().renameTo(new File(pRoot, "fielddata1/data.old"));
		// A plain file now stands at the data path, so the import folder cannot be made beneath
		// it.
		pImport.getParentFile().createNewFile();
		assertEquals("ERROR", app.first("TPHelpers_Plugin", "CreateSystemDirectory", "[]").status);
	}

	@Test
	public void hideKeyboardAndPlaySound() throws Exception
	{
		assertEquals("OK", app.first("TPHelpers_Plugin", "HideKeyboard", "[]").status);
		// exec returns without waiting, so the check waits 50 ms for the sound to start.
		app.exec("TPHelpers_Plugin", "PlayBufferedSound", "[]");
		app.waitFor(50);
		TPHelpers_Plugin pPlugin = (TPHelpers_Plugin) app.pluginManager.getPlugin("TPHelpers_Plugin");
		// After one play the first buffered sound is playing and the index has moved on to the
		// next one.
		assertTrue(pPlugin.m_pBufferedNotificationSounds[0].isPlaying());
		assertEquals(1, pPlugin.m_nCurrentSoundIndex);
	}

	@Test
	public void toastWithoutArgumentsAnswersError() throws Exception
	{
		// An empty argument array answers ERROR instead of showing a toast.
		assertEquals("ERROR", app.first("TPHelpers_Plugin", "shorttoast", "[]").status);
	}
}
