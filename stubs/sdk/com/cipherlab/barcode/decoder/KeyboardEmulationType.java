/*
 * Stand-in for the CipherLab barcode SDK (a vendor jar that no registry serves): only the members
 * that the app calls.
 */
package com.cipherlab.barcode.decoder;

public enum KeyboardEmulationType
{
	None
}
