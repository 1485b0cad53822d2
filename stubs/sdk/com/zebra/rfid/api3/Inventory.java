/*
 * Stand-in for the Zebra RFID API3 SDK (a vendor jar that no registry serves): only the members
 * that the app calls, over a reader whose tags come from the run's settings.
 */
package com.zebra.rfid.api3;

public class Inventory
{
	private final Actions m_pActions;

	Inventory(Actions pActions)
	{
		m_pActions = pActions;
	}

	/** Starts an inventory: each tag in the field that the prefilters let through is read. */
	public void perform() throws InvalidUsageException, OperationFailureException
	{
		m_pActions.inventory(null);
	}

	public void stop() throws InvalidUsageException, OperationFailureException
	{
		m_pActions.m_bRunning = false;
	}
}
