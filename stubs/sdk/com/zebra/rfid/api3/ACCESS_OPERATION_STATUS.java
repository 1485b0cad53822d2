/*
 * Stand-in for the Zebra RFID API3 SDK (a vendor jar that no registry serves): only the members
 * that the app calls, over a reader whose tags come from the run's settings.
 */
package com.zebra.rfid.api3;

public enum ACCESS_OPERATION_STATUS
{
	ACCESS_SUCCESS
}
