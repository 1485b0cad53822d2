/*
 * Shows a modal status dialog, built from the statusdlg layout, with a single Cancel button while
 * a background worker runs. Every dialog operation is posted to the activity's UI thread with
 * runOnUiThread, so the dialog is created in the constructor, and later show, setTitle, setMessage
 * and dismiss calls run there in the order they were posted. The Cancel button does not close the
 * dialog; it only raises a volatile flag that the worker polls through getIsCancelled. The worker
 * ends the dialog with dismiss or dismiss_delayed.
 */
package com.midanor.lib.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.midanor.tracerplus.pluginlib.R;

import org.apache.cordova.CordovaInterface;

public class PTS_Dialog
{
	//========= Variables ========//
	private static String STR_LOG_TAG = "PTS_Dialog";
	
	//========= Variables ========//
	private AlertDialog m_pDialog = null;
	private Activity m_pActivity = null;
	/**
	 * Delay in milliseconds that dismiss_delayed sleeps before closing; 5000 is five seconds.
	 */
	private int m_nAutoCloseTime = 5000;
	/**
	 * Volatile because the UI thread writes it in the Cancel click handler while another thread
	 * reads it through getIsCancelled; once set it is never cleared.
	 */
	private volatile boolean m_bCancelled = false;

	//========= Routines =========//
	/**
	 * Dialog Constructor
	 * Create an AlertDialog with the status layout and a Cancel button
	 */
	public PTS_Dialog(CordovaInterface pContext)
	{
		try
		{
			m_pActivity = pContext.getActivity();
			if(m_pActivity != null)
			{

				// The dialog is built on the UI thread, so when the constructor runs on another
				// thread m_pDialog stays null until this runnable executes; every later runnable
				// checks it for null for this reason.
				m_pActivity.runOnUiThread(new Runnable()
				{
				    @Override
				    public void run()
				    {
				    	AlertDialog.Builder builder = new AlertDialog.Builder(m_pActivity);
				    	LayoutInflater inflater = m_pActivity.getLayoutInflater();
				    			
						builder.setView(inflater.inflate(R.layout.statusdlg_layout, null));
						builder.setPositiveButton("Cancel", null);
						
						// Create Dialog
						m_pDialog = builder.create();
						m_pDialog.setCanceledOnTouchOutside(false);
						// With both flags false, back presses and outside touches cannot close the
						// dialog, so only dismiss or dismiss_delayed ends it.
						m_pDialog.setCancelable(false);

						m_pDialog.setOnShowListener(new DialogInterface.OnShowListener()
						{
							@Override
							public void onShow(DialogInterface dialog)
							{
		
							  // The button exists only once the dialog is shown, so its listener
							  // is replaced here. Replacing it bypasses AlertDialog's automatic
							  // dismiss on a button click, which leaves the dialog open after
							  // Cancel.
							  Button b = m_pDialog.getButton(AlertDialog.BUTTON_POSITIVE);
							  b.setOnClickListener(
									  new View.OnClickListener()
									  {
										  @Override
										  public void onClick(View view)
										  {
											// Clicked Cancel Button: mark the dialog as cancelled
											  m_bCancelled = true;
										  }
									  });
							}
						});
 
				    }
				});
				
			}
		}
		catch(Exception ex)
		{
            // Dialog not shown
			Log.d(STR_LOG_TAG, "PTS_Dialog constructor exception: " + ex.getMessage());
		}
	}

	public Activity getContext()
	{
		return m_pActivity;
	}
	
	public void setAutoCloseTime( int nValue )
	{
		m_nAutoCloseTime = nValue;
	}

	public boolean getIsCancelled()
	{
		return m_bCancelled;
	}
	
	public void setTitle( final String sMessage )
	{
		try
		{
			// Set Title: might be hidden if text field is empty
			if(m_pActivity != null )
			{
				m_pActivity.runOnUiThread(new Runnable()
				{
				    @Override
				    public void run()
				    {
						if(m_pDialog != null)
						{
							m_pDialog.setTitle(sMessage);
						}

				    }
				});
			}
			else
			{
				Log.d(STR_LOG_TAG,"Something went wrong. Check that the dialog's context is not null.");
			}
		}
		catch(Exception ex)
		{
			Log.d(STR_LOG_TAG, "PTS_Dialog setTitle() exception: " + ex.getMessage());
		}
	}

	public void setMessage( final String sMessage )
	{
		try
		{
			// Set Message on the UI thread
			if(m_pActivity != null )
			{
				m_pActivity.runOnUiThread(new Runnable()
				{
				    @Override
				    public void run()
				    {
						if(m_pDialog != null)
						{
							m_pDialog.setMessage(sMessage);
						}
				    }
				});
			}
			else
			{
				Log.d(STR_LOG_TAG,"Something went wrong. Check that the dialog's context is not null.");
			}
		}
		catch(Exception ex)
		{
			Log.d(STR_LOG_TAG, "PTS_Dialog setMessage() exception: " + ex.getMessage());
		}
	}

	public void show()
	{
		try
		{
			if(m_pActivity != null)
			{
				m_pActivity.runOnUiThread(new Runnable()
				{
				    @Override
				    public void run()
				    {
						if(m_pDialog != null)
						{
							m_pDialog.show();
						}
				    }
				});
			}
		}
		catch(Exception ex)
		{
			Log.d(STR_LOG_TAG, "PTS_Dialog show() exception: " + ex.getMessage());
		}
	}

	public void dismiss()
	{
		try
		{
			if(m_pActivity != null)
			{
				m_pActivity.runOnUiThread(new Runnable()
				{
				    @Override
				    public void run()
				    {
						if(m_pDialog != null)
						{
							m_pDialog.dismiss();
						}
				    }
				});
			}
		}
		catch(Exception ex)
		{
			Log.d(STR_LOG_TAG, "PTS_Dialog dismiss() exception: " + ex.getMessage());
		}
	}

	public void dismiss_delayed()
	{
		try
		{
			if(m_pActivity != null)
			{

				// Blocks the calling thread for the whole delay before posting the dismiss, so
				// this must not be called on the UI thread. A negative delay makes sleep throw,
				// which is caught and logged and leaves the dialog open.
				Thread.sleep(m_nAutoCloseTime);
				
				m_pActivity.runOnUiThread(new Runnable()
				{
				    @Override
				    public void run()
				    {
						if(m_pDialog != null)
						{
							m_pDialog.dismiss();
						}
				    }
				});
			}
		}
		catch(Exception ex)
		{
			Log.d(STR_LOG_TAG, "PTS_Dialog dismiss_delayed() exception: " + ex.getMessage());
		}
		finally
		{
			if(m_pDialog != null)
			{
				m_pDialog.setCancelable(true);
			}
		}
	}
}
