/*
 * Asks the vehicle which OBD standard it meets (request "01 1C") and reduces the reply to one
 * boolean saying whether that standard includes OBD-II. performCalculations reads the standard
 * code from the response buffer and stores the flag. getIsCompatible, getFormattedResult and
 * getCalculatedResult all report that flag, which stays false until a reply of at least three
 * bytes has been processed.
 */
package com.github.telrilor.obd.commands.protocol;

import android.util.Log;

import com.github.pires.obd.commands.PersistentCommand;

public class Obd2CompatibleCommand extends PersistentCommand 
{
	private boolean m_bCompatible = false;
	
	public Obd2CompatibleCommand()
	{
		super( "01 1C" ); 
	}
    /** 
     * <p>Copy ctor. 
     */
    public Obd2CompatibleCommand(Obd2CompatibleCommand other)
    {
        super(other); 
    }


	protected void performCalculations()
	{
		// Reset first so that a short reply after an earlier good one cannot leave a stale true.
		m_bCompatible = false;
		// The standard code sits at index 2, after the two header bytes, so shorter replies leave
		// the flag false.
		if ( buffer.size() >= 3 )
		{
			int nValue = buffer.get(2);
		    Log.d("Compat", "DEV: compat buffer="+nValue);
		    // Only the standards that include OBD-II count as compatible; any other value gives false.
		    m_bCompatible = ( nValue == 0x01 || nValue == 0x03 || nValue == 0x07 || nValue == 0x09 || nValue== 0x0B || nValue== 0x0D ) ; 
		}
	}

    /** 
     * <p>getIsCompatible.
     */
	public boolean getIsCompatible() 
   {
   	   return m_bCompatible;
   }
   
   /** 
    * <p>getFormattedResult.
    */
	@Override
	public String getFormattedResult() 
  {
  	   return String.valueOf( m_bCompatible );
  }

  /** 
   * <p>getName.
   */
   public String getName()
   {
       return "OBD2Compatible";
   }

  public String getCalculatedResult()
  {
      return String.valueOf( m_bCompatible );
  }
}
