/*
 * Stand-in for the Zebra RFID API3 SDK (a vendor jar that no registry serves): only the members
 * that the app calls, over a reader whose tags come from the run's settings.
 */
package com.zebra.rfid.api3;

public class Config
{
	public Antennas Antennas = new Antennas();
	private BEEPER_VOLUME m_eBeeper = BEEPER_VOLUME.MEDIUM_BEEP;
	private TagStorageSettings m_pTagStorage = new TagStorageSettings();

	/** The stand-in reader takes the power optimisation state and does not model it. */
	public void setDPOState(DYNAMIC_POWER_OPTIMIZATION eState) throws InvalidUsageException, OperationFailureException
	{
	}

	public void setBeeperVolume(BEEPER_VOLUME eVolume) throws InvalidUsageException, OperationFailureException
	{
		m_eBeeper = eVolume;
	}

	public BEEPER_VOLUME getBeeperVolume() throws InvalidUsageException, OperationFailureException
	{
		return m_eBeeper;
	}

	public TagStorageSettings getTagStorageSettings() throws InvalidUsageException, OperationFailureException
	{
		return m_pTagStorage;
	}

	public void setTagStorageSettings(TagStorageSettings pSettings) throws InvalidUsageException, OperationFailureException
	{
		m_pTagStorage = pSettings;
	}
}
