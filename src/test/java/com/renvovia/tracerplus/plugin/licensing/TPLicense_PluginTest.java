/*
 * Calls the licensing plugin through a fresh app runner per test for a device that holds no
 * licence. The tests check licence state, a refused code, the operating mode that is kept between
 * calls, and unregistering.
 */
package com.renvovia.tracerplus.plugin.licensing;

import static org.junit.Assert.assertEquals;

import com.midanor.tracerplus.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TPLicense_PluginTest
{
	/**
	 * Device id, operating mode and registration code, with the last two filled in per call.
	 */
	private static final String ARGS = "[[{\"DeviceId\":\"DEV-0001\"},{\"OpMode\":\"%s\"},{\"RegCode\":\"%s\"}]]";
	private AppRunner app;

	@Before
	public void setUp() throws Exception
	{
		app = new AppRunner().start();
	}

	private AppRunner.Result call(String sAction, String sMode, String sCode) throws Exception
	{
		return app.first("TPLicense_Plugin", sAction, String.format(ARGS, sMode, sCode));
	}

	@Test
	public void unregisteredDeviceAndRefusedCode() throws Exception
	{
		assertEquals("false", call("IsLicensed", "1", "").message);
		// The status reports the unregistered state together with the mode that was passed in.
		assertEquals("{\"registered\":false,\"mode\":1}", call("GetRegStatus", "1", "").message);
		AppRunner.Result r = call("ApplyLicense", "1", "123456789");
		assertEquals("ERROR", r.status);
		// A refused code answers ERROR and an error message, and leaves the device unlicensed.
		assertEquals("\"Invalid Registration Code.\"", r.message);
		assertEquals("false", call("IsLicensed", "1", "123456789").message);
	}

	@Test
	public void operatingModeIsKept() throws Exception
	{
		assertEquals("OK", call("SetOpMode", "0", "").status);
		// A mode set by SetOpMode is answered back by GetOpMode.
		assertEquals("0", call("GetOpMode", "0", "").message);
		assertEquals("{\"registered\":false,\"mode\":0}", call("GetRegStatus", "0", "").message);
	}

	@Test
	public void unregisterAnswersOk() throws Exception
	{
		AppRunner.Result r = call("Unregister", "1", "");
		assertEquals("OK", r.status);
		// Unregistering a device that was never registered still answers OK, with the message
		// true.
		assertEquals("true", r.message);
	}

	@Test
	public void setOpModeWithoutArgumentsAnswersError() throws Exception
	{
		assertEquals("ERROR", app.first("TPLicense_Plugin", "SetOpMode", "[]").status);
	}
}
