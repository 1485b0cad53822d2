/*
 * Stand-in for the Zebra ASCII SDK (a vendor jar that no registry serves): only the members that
 * the app calls.
 */
package com.zebra.ASCII_SDK;

public abstract class Notification
{
	public NOTIFICATION_TYPE getNotificationType()
	{
		return null;
	}
}
