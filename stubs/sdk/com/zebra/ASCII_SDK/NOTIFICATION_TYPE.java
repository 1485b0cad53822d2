/*
 * Stand-in for the Zebra ASCII SDK (a vendor jar that no registry serves): only the members that
 * the app calls.
 */
package com.zebra.ASCII_SDK;

public enum NOTIFICATION_TYPE
{
	RADIOERROREVENTNOTIFY
}
