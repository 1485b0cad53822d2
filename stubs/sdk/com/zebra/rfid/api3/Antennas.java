/*
 * Stand-in for the Zebra RFID API3 SDK (a vendor jar that no registry serves): only the members
 * that the app calls, over a reader whose tags come from the run's settings.
 */
package com.zebra.rfid.api3;

import java.util.HashMap;
import java.util.Map;

public class Antennas
{
	private final Map<Integer, SingulationControl> m_pSingulation = new HashMap<Integer, SingulationControl>();
	private final Map<Integer, Config> m_pConfigs = new HashMap<Integer, Config>();

	public SingulationControl getSingulationControl(int nAntenna) throws InvalidUsageException, OperationFailureException
	{
		return m_pSingulation.computeIfAbsent(nAntenna, k -> new SingulationControl());
	}

	public void setSingulationControl(int nAntenna, SingulationControl pControl) throws InvalidUsageException, OperationFailureException
	{
		m_pSingulation.put(nAntenna, pControl);
	}

	public Config getAntennaConfig(int nAntenna) throws InvalidUsageException, OperationFailureException
	{
		return m_pConfigs.computeIfAbsent(nAntenna, k -> new Config());
	}

	public void setAntennaConfig(int nAntenna, Config pConfig) throws InvalidUsageException, OperationFailureException
	{
		m_pConfigs.put(nAntenna, pConfig);
	}

	/** The stand-in reader takes the session and state-aware settings and does not model them. */
	public static class SingulationControl
	{
		public StateAwareAction Action = new StateAwareAction();

		public void setSession(SESSION eSession)
		{
		}

		public static class StateAwareAction
		{
			public void setInventoryState(INVENTORY_STATE eState)
			{
			}

			public void setSLFlag(SL_FLAG eFlag)
			{
			}

			public void setPerformStateAwareSingulationAction(boolean bPerform)
			{
			}
		}
	}

	/** The stand-in reader takes the transmit power and does not model it. */
	public static class Config
	{
		public void setTransmitPowerIndex(short nIndex)
		{
		}
	}
}
