package com.github.telrilor.obd.commands.control;

/**
 * Mode 09 PID 02: the vehicle identification number.
 */
public class VinCommand extends com.github.pires.obd.commands.control.VinCommand
{
	/** The VIN that the command read. */
	public String getVIN()
	{
		return getCalculatedResult();
	}
}
