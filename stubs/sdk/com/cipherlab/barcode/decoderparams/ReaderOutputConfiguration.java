/*
 * Stand-in for the CipherLab barcode SDK (a vendor jar that no registry serves): only the members
 * that the app calls.
 */
package com.cipherlab.barcode.decoderparams;

import com.cipherlab.barcode.decoder.Enable_State;
import com.cipherlab.barcode.decoder.KeyboardEmulationType;
import com.cipherlab.barcode.decoder.OutputEnterChar;
import com.cipherlab.barcode.decoder.OutputEnterWay;

public class ReaderOutputConfiguration
{
	public KeyboardEmulationType enableKeyboardEmulation;
	public OutputEnterWay autoEnterWay;
	public OutputEnterChar autoEnterChar;
	public Enable_State showCodeLen;
	public Enable_State showCodeType;
	public String szPrefixCode = "";
	public String szSuffixCode = "";
	public char useDelim = ':';
}
