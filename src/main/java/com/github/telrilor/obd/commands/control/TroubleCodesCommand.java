package com.github.telrilor.obd.commands.control;

/**
 * Mode 03: the stored trouble codes.
 */
public class TroubleCodesCommand extends com.github.pires.obd.commands.control.TroubleCodesCommand
{
	private boolean m_bErrorReadingCodes = false;

	@Override
	protected void performCalculations()
	{
		// A reply that cannot be decoded leaves the codes read so far, and marks the read as failed.
		try
		{
			m_bErrorReadingCodes = false;
			super.performCalculations();
		}
		catch (RuntimeException e)
		{
			m_bErrorReadingCodes = true;
		}
	}

	/** True when the codes could not be read. */
	public boolean isErrorReadingCodes()
	{
		return m_bErrorReadingCodes;
	}
}
