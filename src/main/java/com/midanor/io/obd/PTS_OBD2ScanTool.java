package com.midanor.io.obd;

import android.util.Log;

import com.github.telrilor.obd.commands.control.DtcNumberCommand;
import com.github.pires.obd.commands.control.ModuleVoltageCommand;
import com.github.telrilor.obd.commands.control.TroubleCodesCommand;
import com.github.telrilor.obd.commands.control.VinCommand;
import com.github.pires.obd.commands.engine.RPMCommand;
import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import com.github.telrilor.obd.commands.protocol.Obd2CompatibleCommand;
import com.github.pires.obd.commands.protocol.ObdResetCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.enums.ObdProtocols;
import com.github.pires.obd.exceptions.ResponseException;
import com.midanor.io.PTS_BTClient;

import java.util.ArrayList;

/**
 *  This class handles communication to the OBD_ScanTool via PTS_BTClient.
 *  Just call the appropriate functions and query the status getters to get test results.
 *
 *  Typical usage is like this.
 *
 *   PTS_OBD2ScanTool my_ScanTool = new PTS_OBD2ScanTool();
 *   my_ScanTool.initializeScanTool(sPairName);
 *   my_ScanTool.getStats();
 *
 *   //This is how to get information about the status of
 *   the OBD port and or scan tool.
 *   Boolean bEngineRunning = my_ScanTool.getIsEngineRunning();
 */
public class PTS_OBD2ScanTool{

	static String STR_LOG_TAG = "PTS_OBD2ScanTool";

	
	/**
	 * Compared with a strict greater-than in getIsEngineRunning().
	 */
	static int INT_MIN_RPM_ENGINE_RUNNING=250;
	
	
	//Represents the physical connection to the OBD Scan Tool
	private PTS_BTClient m_pBTClient = null;
	
	//True if this class is successfully connected to the OBD Scan Tool
	//False otherwise
	public boolean m_bConnected = false;
	
	protected ArrayList<Integer> m_pBuffer = null;

    //True if the OBD2 Scan Tool is OBD2 compatible
    //False otherwise
    private boolean  m_bIsOBD2Compatible = false;

	//Volts= just that!
	//-1 means unknown (It hasn't been updated)
	//-2 means the BTClient is not connected to the OBD2 scan tool, time to run initializeScanTool()
	//-3 means Unknown Exception
	//0 means no data
	private double m_dVoltage=0.0;
	
	//RPMs from the OBD scan tool
	//-1 means unknown
	//-2 means the BTClient is not connected to the OBD scan tool, re-run initializeScanTool()
	//-3 means Unknown Exception
	//0 means no data
	private int m_nRPM=0;
	
	//Vehicle Identification Number (VIN)
	private String m_sVIN = "";
	
	//Stats for the Malfunction Indicator Lamp
	//Originally called the "Check Engine Lamp"
	//True means the MIL is on, False means its off
	private Boolean m_bMILStatus = false;
	
	//Number of Diagnostic Trouble Codes (DTCs)
	//Use getTroubleCodes() if you want the actual codes.
	private int m_nDTCCount = 0;
	
	//Stats for the OBD2 specific readiness codes
	//Default is N/A, next choice are N=NotReady, R=Ready
	private String m_sReadyString_MisFire = "N/A";
	private String m_sReadyString_Fuel = "N/A";
	private String m_sReadyString_Components = "N/A";
	private String m_sReadyString_Catalyst = "N/A";
	private String m_sReadyString_HeatCat = "N/A";
	private String m_sReadyString_Evap = "N/A";
	private String m_sReadyString_Air = "N/A";
	private String m_sReadyString_ACRefrig = "N/A";
	private String m_sReadyString_O2Sense = "N/A";
	private String m_sReadyString_O2Heater = "N/A";
	private String m_sReadyString_EGR = "N/A";
	
	//Trouble Codes as formatted by the scan tool, or nothingness if none.
	private String m_sTroubleCodes = "";
	
	/**
	 * This function will initialize the OBD Scan Tool
	 * @param sPairName Name of the OBD Scan Tool to establish communication with.
	 * @return
	 * True if successful, false if failure.
	 */
	public boolean initializeScanTool(String sPairName)
	{
		boolean bResult = false;
		try
		{
			// Reuses the existing client on repeated calls and only creates one the first time.
			if(m_pBTClient==null)
			{
				m_pBTClient = new PTS_BTClient();
			}
			bResult = m_pBTClient.initialize(sPairName);
			if(bResult==true)
			{
				bResult = m_pBTClient.connect(true);
			}
			// This records only whether the Bluetooth link came up. It can be true while this
			// method still returns false because a setup command failed.
			m_bConnected=bResult;
			if(bResult==true)
			{
				// Reset runs first and the others follow only if each earlier step succeeded, so
				// echo, line feed and protocol are set on a freshly reset tool. A helper also
				// returns false without throwing when either stream is null.
				bResult = _sendResetCommand();
				if(bResult==true)
				{
					bResult = _sendEchoOffCommand();
				}
				if(bResult==true)
				{
					bResult = _sendLineFeedOffCommand();
				}
				if(bResult==true)
				{
					bResult = _sendSelectProtocolCommand();
				}
			}
			// Replaced with a new empty list on every call that reaches here, whether or not setup
			// succeeded.
			m_pBuffer = new ArrayList<Integer>();
		}
		catch(final Exception ex_)
		{
            Log.d(STR_LOG_TAG,"::initializeScanTool: "+ ex_.getMessage());
			bResult = false;
		}
		return bResult;
	}//initializeScanTool()
	
	/**
	 * Shuts down disconnects from the OBD_ScanTool.
	 * If used, then call "initializeScanTool()" before reusing.
	 * @return
	 * True if communication was successful, false if not.
	 */
	public boolean shutDownScanTool()
	{
		boolean bResult = false;
		try
		{
			// The client is disconnected but kept, so a later initializeScanTool() reuses the same
			// instance. With no client this still returns true.
			if(m_pBTClient!=null)
			{
				m_pBTClient.disconnect();
				m_bConnected = false;
			}
			bResult = true;
		}
		catch(final Exception ex_)
		{
			Log.d(STR_LOG_TAG, "::shutDownScanTool: "+ ex_.getMessage());
			bResult = false;
		}
		return bResult;
	}	
	
	/**
	 * When this function returns TRUE
	 * you can query all of the status getters
	 * that are currently implemented.
	 * @return True if communication was successful, false if not.
	 */
	public Boolean getStats()
	{
		Boolean bResult = false;
		try
		{
			// Each query runs only if the one before it succeeded, so after a failure the later
			// fields keep their values from the previous call. If initializeScanTool() was never
			// called, the client is null and the first query fails with voltage set to -3.
			bResult = _queryVoltage();
			if(bResult==true)
			{
				bResult =  _queryRPM();
			}			
			if(bResult==true)
			{
				bResult =  _queryVIN();
			}			
			
			if(bResult==true)
			{
				bResult =  _queryReadyStats();
			}
			if(bResult==true)
			{
				bResult =  _queryTroubleCodes();
			}

			if(bResult==true)
			{
				bResult =  _queryOBD2Support();
			}
		}
		catch(Exception Ex_)
		{
			Log.d(STR_LOG_TAG,"PTS_OBD2ScanTool::getStats-Exception: "+Ex_.getMessage());
		}
		return bResult;
	}

	/**
	 * Call only from getStats().
	 * @return
	 */
	private Boolean _queryVoltage()
	{
		Boolean bResult = false;
		m_dVoltage=-1;
		try
		{
			if(m_pBTClient.getInputStream()!=null && m_pBTClient.getOutputStream()!=null)
			{
				ModuleVoltageCommand pCommand = new ModuleVoltageCommand();
				pCommand.run(m_pBTClient.getInputStream(), m_pBTClient.getOutputStream());
				m_dVoltage = pCommand.getVoltage();
				bResult = true;
			}
			else
			{
				m_dVoltage=-2;
			}

		}
		catch(final ResponseException e)
		{
			//No data from the scan tool is not treated as a failure
			Log.d(STR_LOG_TAG,"PTS_OBD2ScanTool::_queryVoltage- Response Exception(NODATA?): "+ e.getMessage());
			bResult = true;
			m_dVoltage=0;
		}
		catch(final Exception ex_)
		{
			Log.d(STR_LOG_TAG,"PTS_OBD2ScanTool::_queryVoltage-Exception: "+ ex_.getMessage());
			bResult = false;
			m_dVoltage=-3;
		}
		return bResult;
	}
	
	/**
	 * Call only from getStats().
	 * @return
	 */
	private Boolean _queryRPM()
	{
		Boolean bResult = false;
		m_nRPM = -1;
		try
		{
			if(m_pBTClient.getInputStream()!=null&& m_pBTClient.getOutputStream()!=null)
			{
				RPMCommand pCommand =new RPMCommand();
				pCommand.run(m_pBTClient.getInputStream(), m_pBTClient.getOutputStream());				
				m_nRPM = pCommand.getRPM();
				bResult = true;
			}
			else
			{
				//Streams not available
				m_nRPM=-2;
			}
		}
		catch(final ResponseException e)
		{
			// As with voltage, a no-data response counts as success with RPM 0, so getStats() goes
			// on to the next query.
			Log.d(STR_LOG_TAG,"PTS_OBD2ScanTool::_queryRPM- Response Exception(NODATA?): "+ e.getMessage());
			bResult = true;
			m_nRPM=0;
		}
		catch(final Exception ex_)
		{
			Log.d(STR_LOG_TAG,"PTS_OBD2ScanTool::_queryRPM-Exception: "+ ex_.getMessage());
			bResult = false;
			m_nRPM=-3;
		}
		return bResult;
	}	
	
	private Boolean _queryVIN()
	{
		Boolean bResult = false;
		try
		{
			// Cleared first, so on every failure path the VIN is empty rather than left over from
			// an earlier call.
			m_sVIN = "";
			if(m_pBTClient.getInputStream()!=null && m_pBTClient.getOutputStream()!=null)
			{
				VinCommand pCommand = new VinCommand();
				VinCommand.reset();
				pCommand.run(m_pBTClient.getInputStream(), m_pBTClient.getOutputStream());
				m_sVIN= pCommand.getVIN();
				bResult = true;
			}
			else
			{
				//Streams not available
				m_sVIN="";
				bResult=false;
			}
		}
		catch(final ResponseException e)
		{
			// A no-data response counts as success with an empty VIN, so an empty VIN does not by
			// itself mean the query failed.
			Log.d(STR_LOG_TAG,"PTS_OBD2ScanTool::_queryVIN- Response Exception(NODATA?): "+ e.getMessage());
			bResult = true;
			m_sVIN="";

		}
		catch(Exception ex_)
		{
			Log.d(STR_LOG_TAG,"PTS_OBD2ScanTool::_queryVIN- Unknown Exception: "+ ex_.getMessage());
			m_sVIN="";
			bResult = false;
		}
		return bResult;
	}	
	
	private Boolean _queryReadyStats()
	{
		Boolean bResult = false;
		try
		{
			if(m_pBTClient.getInputStream()!=null && m_pBTClient.getOutputStream()!=null)
			{
				DtcNumberCommand pCommand = new DtcNumberCommand();
				pCommand.run(m_pBTClient.getInputStream(), m_pBTClient.getOutputStream());
				m_bMILStatus = pCommand.getMilOn();
				m_nDTCCount = pCommand.getTotalAvailableCodes();

				// Each monitor is set back to "N/A" before it is checked, so a monitor that is no
				// longer supported does not keep "R" or "N" from an earlier read.
				m_sReadyString_MisFire = "N/A";
				if(pCommand.isReadinessSupported_MisFire()==true)
				{
					if(pCommand.isReadinessComplete_MisFire()==true)
					{
						m_sReadyString_MisFire = "R";
					}
					else
					{
						m_sReadyString_MisFire = "N";
					}
				}
				
				m_sReadyString_Fuel = "N/A";
				if(pCommand.isReadinessSupported_Fuel()==true)
				{
					if(pCommand.isReadinessComplete_Fuel()==true)
					{
						m_sReadyString_Fuel = "R";
					}
					else
					{
						m_sReadyString_Fuel = "N";
					}						
				}					
				
				m_sReadyString_Components="N/A";
				if(pCommand.isReadinessSupported_Components()==true)
				{
					if(pCommand.isReadinessComplete_Components()==true)
					{
						m_sReadyString_Components= "R";
					}
					else
					{
						m_sReadyString_Components = "N";
					}						
				}					
				
				m_sReadyString_Catalyst="N/A";
				if(pCommand.isReadinessSupported_Catalyst()==true)
				{
					if(pCommand.isReadinessComplete_Catalyst()==true)
					{
						m_sReadyString_Catalyst="R";
					}
					else
					{
						m_sReadyString_Catalyst="N";
					}						
				}

				m_sReadyString_HeatCat="N/A";
				if(pCommand.isReadinessSupported_HeatCat()==true)
				{
					if(pCommand.isReadinessComplete_HeatCat()==true)
					{
						m_sReadyString_HeatCat="R";
					}
					else
					{
						m_sReadyString_HeatCat="N";
					}						
				}

				m_sReadyString_Evap="N/A";
				if(pCommand.isReadinessSupported_Evap()==true)
				{
					if(pCommand.isReadinessComplete_Evap()==true)
					{
						m_sReadyString_Evap="R";
					}
					else
					{
						m_sReadyString_Evap="N";
					}						
				}					

				m_sReadyString_Air="N/A";
				if(pCommand.isReadinessSupported_Air()==true)
				{
					if(pCommand.isReadinessComplete_Air()==true)
					{
						m_sReadyString_Air="R";
					}
					else
					{
						m_sReadyString_Air="N";
					}						
				}	
				
				m_sReadyString_ACRefrig="N/A";
				if(pCommand.isReadinessSupported_ACRefrig()==true)
				{
					if(pCommand.isReadinessComplete_ACRefrig()==true)
					{
						m_sReadyString_ACRefrig="R";
					}
					else
					{
						m_sReadyString_ACRefrig="N";
					}						
				}					
				
				m_sReadyString_O2Sense="N/A";
				if(pCommand.isReadinessSupported_O2Sense()==true)
				{
					if(pCommand.isReadinessComplete_O2Sense()==true)
					{
						m_sReadyString_O2Sense="R";
					}
					else
					{
						m_sReadyString_O2Sense="N";
					}						
				}	
				
				m_sReadyString_O2Heater="N/A";
				if(pCommand.isReadinessSupported_O2Heater()==true)
				{
					if(pCommand.isReadinessComplete_O2Heater()==true)
					{
						m_sReadyString_O2Heater="R";
					}
					else
					{
						m_sReadyString_O2Heater="N";
					}						
				}					

				m_sReadyString_EGR="N/A";
				if(pCommand.isReadinessSupported_EGR()==true)
				{
					if(pCommand.isReadinessComplete_EGR()==true)
					{
						m_sReadyString_EGR="R";
					}
					else
					{
						m_sReadyString_EGR="N";
					}						
				}					
			}
			//Reported as success even when the streams are not available
			bResult = true;
		}
		catch(Exception ex_)
		{
			Log.d(STR_LOG_TAG,"PTS_OBD2ScanTool::_queryReadyStats-Exception: "+ ex_.getMessage());
			bResult = false;
		}
		return bResult;
	}
	
	private Boolean _queryTroubleCodes()
	{
		Boolean bResult = false;
		try
		{
			// Cleared first so a failed read never leaves codes from an earlier call.
			m_sTroubleCodes = "";
			
			if(m_pBTClient.getInputStream()!=null && m_pBTClient.getOutputStream()!=null)
			{
				TroubleCodesCommand pCommand = new TroubleCodesCommand();
				pCommand.run(m_pBTClient.getInputStream(), m_pBTClient.getOutputStream());
				m_sTroubleCodes = pCommand.getFormattedResult();
				// The formatted codes are stored even when the tool reports an error reading them;
				// only the return value shows the failure.
				if(pCommand.isErrorReadingCodes()==false)
				{
					bResult = true;
				}
			}
			else
			{
				//Streams not available
				m_sTroubleCodes="";
				bResult=false;
			}
		}
		catch(final Exception ex_)
		{
			// Any exception, including a no-data response, fails the query and clears the codes.
			Log.d(STR_LOG_TAG,"PTS_OBD2ScanTool::_queryTroubleCodes-Exception: "+ ex_.getMessage());
			m_sTroubleCodes="";
			bResult = false;
		}
		return bResult;
	}
	
	private Boolean _queryOBD2Support()
	{
		Boolean bResult = false;
		try{
			if(m_pBTClient.getInputStream()!=null && m_pBTClient.getOutputStream()!=null)
			{
				final Obd2CompatibleCommand pCommand = new Obd2CompatibleCommand();
				pCommand.run(m_pBTClient.getInputStream(), m_pBTClient.getOutputStream());
				// Only this query sets the compatibility flag, and it runs last in getStats(), so
				// any earlier failure leaves the flag from the previous call.
				m_bIsOBD2Compatible = pCommand.getIsCompatible();
                bResult = true;
			}
			else
			{
				//Streams not available
				m_bIsOBD2Compatible=false;
				bResult=false;
			}
		}
		catch(final Exception ex_)
		{
			Log.d(STR_LOG_TAG,"PTS_OBD2ScanTool::_queryOBD2Support-Exception: "+ ex_.getMessage());
			m_bIsOBD2Compatible=false;
			bResult = false;
		}
		return bResult;
	}
	
	public String getOBD2Compatible()
	{
        // Gives "true" or "false"; the value is false until a getStats() call reaches the last
        // query.
		return Boolean.toString(m_bIsOBD2Compatible);
	}
	
	/**
	 * Returns the voltage as a string. 
	 * @return
	 */
	public String getVoltage()
	{
		// The sentinels come out as text too: -2 gives "-2.0", and a reading of 12.6 gives "12.6".
		return Double.toString(this.m_dVoltage);
	}

	/**
	 * Returns RPMs as a string.
	 * @return
	 */
	public String getRPM()
	{
		// Sentinels come out as text too, for example "-3".
		return Integer.toString(this.m_nRPM);
	}
	
	/**
	 * Returns true if the engine is considered to be running.
	 * 250 RPMs is considered a low idle.
	 * If RPMs are greater than the low idle number of 250, then the engine is considered to be running.
	 * Otherwise, the engine is considered to be not running (stopped)
	 * @return
	 * True if the engine is running, False otherwise.
	 */
	public Boolean getIsEngineRunning()
	{
		Boolean bIsRunning = Boolean.valueOf(false);
		// Strictly greater than 250, so exactly 250 counts as stopped and 251 as running. The
		// sentinel values -1, -2 and -3 and the no-data value 0 all report not running.
		if(this.m_nRPM>INT_MIN_RPM_ENGINE_RUNNING)
		{
			bIsRunning = Boolean.valueOf(true);
		}
		return bIsRunning;
	}
	
	public String getVIN()
	{
		return this.m_sVIN;
	}
	
	public Boolean getMILStatus()
	{
		return this.m_bMILStatus;
	}
	
	/**
	 * Converts the Boolean based MIL status into a String Yes/No
	 * @return
	 * "Yes" if the MILStatus=True
	 * "No" if the MILStatus=False
	 */
	public String getMILStatus_As_YesNo()
	{
		String sResult = "No";
		// Any value other than a true MIL status, including the initial false, gives "No".
		if(m_bMILStatus==true)
		{
			sResult = "Yes";
		}
		return sResult;
	}
	
	public String getDTCCount()
	{
		// Stays "0" until _queryReadyStats() reads a count.
		return Integer.toString(this.m_nDTCCount);
	}
	
	public String getReadyString_MisFire()
	{
		return this.m_sReadyString_MisFire;
	}

	public String getReadyString_Fuel()
	{
		return this.m_sReadyString_Fuel;
	}
	
	public String getReadyString_Components()
	{
		return this.m_sReadyString_Components;
	}
	
	public String getReadyString_Catalyst()
	{
		return this.m_sReadyString_Catalyst;
	}
	
	public String getReadyString_HeatCat()
	{
		return this.m_sReadyString_HeatCat;
	}
	
	public String getReadyString_Evap()
	{
		return this.m_sReadyString_Evap;
	}
	
	public String getReadyString_Air()
	{
		return this.m_sReadyString_Air;
	}
	
	public String getReadyString_ACRefrig()
	{
		return this.m_sReadyString_ACRefrig;
	}
	
	public String getReadyString_O2Sense()
	{
		return this.m_sReadyString_O2Sense;
	}
	
	public String getReadyString_O2Heater()
	{
		return this.m_sReadyString_O2Heater;
	}
	
	public String getReadyString_EGR()
	{
		return this.m_sReadyString_EGR;
	}
	
	public String getTroubleCodes()
	{
		return this.m_sTroubleCodes;
	}

    /**
     * Resets OBD_ScanTool
     * @return
     */
	private Boolean _sendResetCommand()
	{
		Boolean bResult = false;
		try	{
			if(m_pBTClient.getInputStream()!=null&& m_pBTClient.getOutputStream()!=null)
			{
				final ObdResetCommand pCommand = new ObdResetCommand();
				pCommand.run(m_pBTClient.getInputStream(), m_pBTClient.getOutputStream());
				bResult=true;
			}
		}
		catch(final Exception ex_)
		{
			Log.d(STR_LOG_TAG, "PTS_OBD2ScanTool::_sendResetCommand-Exception: "+ ex_.getMessage());
			bResult = false;
		}
		return bResult;
	}

    /**
     * Turn off Echo on OBD_Scantool
     * This makes sure that we are not echoing ourselves :)
     * @return
     */
    private Boolean _sendEchoOffCommand()
    {
        Boolean bResult = false;
        try	{
            if(m_pBTClient.getInputStream()!=null&& m_pBTClient.getOutputStream()!=null)
            {
                final EchoOffCommand pCommand = new EchoOffCommand();
                pCommand.run(m_pBTClient.getInputStream(), m_pBTClient.getOutputStream());
                bResult=true;
            }
        }
        catch(final Exception ex_)
        {
            Log.d(STR_LOG_TAG, "PTS_OBD2ScanTool::_sendEchoOffCommand-Exception: "+ ex_.getMessage());
            bResult = false;
        }
        return bResult;
    }

    /**
     * Turn off LineFeed on OBD_Scantool
     * @return
     */
    private Boolean _sendLineFeedOffCommand()
    {
        Boolean bResult = false;
        try	{
            if(m_pBTClient.getInputStream()!=null&& m_pBTClient.getOutputStream()!=null)
            {
                final LineFeedOffCommand pCommand = new LineFeedOffCommand();
                pCommand.run(m_pBTClient.getInputStream(), m_pBTClient.getOutputStream());
                bResult=true;
            }
        }
        catch(final Exception ex_)
        {
            Log.d(STR_LOG_TAG, "PTS_OBD2ScanTool::_sendLineFeedOffCommand-Exception: "+ ex_.getMessage());
            bResult = false;
        }
        return bResult;
    }

    /**
     * Selects the OBD protocol automatically.
     * @return
     */
    private Boolean _sendSelectProtocolCommand()
    {
        Boolean bResult = false;
        try{
            if(m_pBTClient.getInputStream()!=null&& m_pBTClient.getOutputStream()!=null)
            {
                final SelectProtocolCommand pCommand = new SelectProtocolCommand(ObdProtocols.AUTO);
                pCommand.run(m_pBTClient.getInputStream(), m_pBTClient.getOutputStream());
                bResult=true;
            }
        }
        catch(final Exception ex_)
        {
            Log.d(STR_LOG_TAG, "PTS_OBD2ScanTool::_sendSelectProtocolCommand-Exception: "+ ex_.getMessage());
            bResult = false;
        }
        return bResult;
    }

}
