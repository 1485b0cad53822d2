package com.github.telrilor.obd.commands.control;

/**
 * Mode 01 PID 01 (monitor status since DTCs cleared), with the readiness monitors of bytes B, C
 * and D as SAE J1979 lays them out. Byte B: bits 0-2 tell that the misfire, fuel system and
 * components tests are supported, bits 4-6 that they are incomplete. Bytes C and D (spark
 * ignition): each bit of C tells that a test is supported and the same bit of D that it is
 * incomplete: 0 catalyst, 1 heated catalyst, 2 evaporative system, 3 secondary air system,
 * 4 A/C refrigerant, 5 oxygen sensor, 6 oxygen sensor heater, 7 EGR system.
 */
public class DtcNumberCommand extends com.github.pires.obd.commands.control.DtcNumberCommand
{
	/** Byte n of the reply data (0 = A), after the 41 01 that echo the mode and PID. */
	private int _byte(int nIndex)
	{
		return buffer.size() > nIndex + 2 ? buffer.get(nIndex + 2) : 0;
	}

	private boolean _supported(int nByte, int nBit)
	{
		return (_byte(nByte) & (1 << nBit)) != 0;
	}

	private boolean _complete(int nByte, int nBit)
	{
		return (_byte(nByte) & (1 << nBit)) == 0;
	}

	public boolean isReadinessSupported_MisFire() { return _supported(1, 0); }
	public boolean isReadinessComplete_MisFire() { return _complete(1, 4); }
	public boolean isReadinessSupported_Fuel() { return _supported(1, 1); }
	public boolean isReadinessComplete_Fuel() { return _complete(1, 5); }
	public boolean isReadinessSupported_Components() { return _supported(1, 2); }
	public boolean isReadinessComplete_Components() { return _complete(1, 6); }
	public boolean isReadinessSupported_Catalyst() { return _supported(2, 0); }
	public boolean isReadinessComplete_Catalyst() { return _complete(3, 0); }
	public boolean isReadinessSupported_HeatCat() { return _supported(2, 1); }
	public boolean isReadinessComplete_HeatCat() { return _complete(3, 1); }
	public boolean isReadinessSupported_Evap() { return _supported(2, 2); }
	public boolean isReadinessComplete_Evap() { return _complete(3, 2); }
	public boolean isReadinessSupported_Air() { return _supported(2, 3); }
	public boolean isReadinessComplete_Air() { return _complete(3, 3); }
	public boolean isReadinessSupported_ACRefrig() { return _supported(2, 4); }
	public boolean isReadinessComplete_ACRefrig() { return _complete(3, 4); }
	public boolean isReadinessSupported_O2Sense() { return _supported(2, 5); }
	public boolean isReadinessComplete_O2Sense() { return _complete(3, 5); }
	public boolean isReadinessSupported_O2Heater() { return _supported(2, 6); }
	public boolean isReadinessComplete_O2Heater() { return _complete(3, 6); }
	public boolean isReadinessSupported_EGR() { return _supported(2, 7); }
	public boolean isReadinessComplete_EGR() { return _complete(3, 7); }
}
