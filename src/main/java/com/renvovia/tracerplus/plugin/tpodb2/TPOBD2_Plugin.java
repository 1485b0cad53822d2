/*
 * Serves a Cordova call by reading engine stats and readiness monitors from an OBD-II scan tool
 * and returning them to JavaScript as one JSON object. execute pulls an optional pair name from
 * the arguments and hands it to _pluginGetOBD2_Stats, which does the tool work on Cordova's thread
 * pool. That work holds a lock, creates the shared tool, connects it if needed, reads stats and
 * sends one result, then shuts the tool down and clears it in finally. The caller gets OK with the
 * filled object, ERROR with the same keys set to empty strings when connecting or reading fails,
 * or ERROR with an exception message.
 */
package com.renvovia.tracerplus.plugin.tpodb2;

import android.util.Log;

import com.midanor.io.obd.PTS_OBD2ScanTool;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TPOBD2_Plugin extends CordovaPlugin {
  
  static String STR_LOG_TAG = "TPOBD2_Plugin";
  static String STR_PLUGINACTION_INIT = "init";
  /**
   * Optional key in the options object; when absent, an empty pair name is passed to the tool.
   */
  static String STR_PLUGIN_OBD2_PAIRNAME = "pairname";
  
  /**
   * Keys of the reply object; the success branch and the empty ERROR branch both set every one of
   * these seventeen keys.
   */
  static String JSON_PROP_OBD2RESPONSE_RPM = "rpm";
  static String JSON_PROP_OBD2RESPONSE_VIN = "vin";
  static String JSON_PROP_OBD2RESPONSE_MILSTATUS = "milstatus";
  static String JSON_PROP_OBD2RESPONSE_DIAGCODES = "diagcodes";
  static String JSON_PROP_OBD2RESPONSE_VOLTAGE = "voltage";
  static String JSON_PROP_OBD2RESPONSE_ISENGINERUNNING = "isenginerunning";
  
  // readiness monitor fields
  static String JSON_PROP_OBD2RESPONSE_MISFIRE = "misfire";
  static String JSON_PROP_OBD2RESPONSE_FUELLEVEL = "fuellevel";
  static String JSON_PROP_OBD2RESPONSE_COMPONENTS = "components";
  static String JSON_PROP_OBD2RESPONSE_CATALYST = "catalyst";
  static String JSON_PROP_OBD2RESPONSE_HEATCAT = "heatcat";
  static String JSON_PROP_OBD2RESPONSE_EVAPORATOR = "evaporator";
  static String JSON_PROP_OBD2RESPONSE_AIR = "air";
  static String JSON_PROP_OBD2RESPONSE_ACREFRIGERANT = "acrefrigerant";
  static String JSON_PROP_OBD2RESPONSE_O2SENSOR =  "o2sensor";
  static String JSON_PROP_OBD2RESPONSE_O2HEATER = "o2heater";
  static String JSON_PROP_OBD2RESPONSE_EGR = "egr";
  
  /**
   * Shared tool; in practice it lives only for one request, because finally shuts it down and sets
   * it back to null.
   */
  private PTS_OBD2ScanTool m_pScanTool = null;
  /**
   * Serializes the pool runnables so only one of them uses or clears m_pScanTool at a time.
   */
  private Lock		m_lock = new ReentrantLock();
  
  @Override
  public boolean execute(String sCommand, JSONArray jsonData, CallbackContext pContext)
  {
    try
    {
      // Expects arguments shaped as [[{...}]], with the options in the first object of the first
      // inner array; any other shape throws JSONException and is reported as ERROR.
      JSONObject pObd2Values = jsonData.getJSONArray(0).getJSONObject(0);
      String sBTPairName = "";
      if (pObd2Values.has(STR_PLUGIN_OBD2_PAIRNAME) == true)
      {
        sBTPairName = pObd2Values.getString(STR_PLUGIN_OBD2_PAIRNAME); 
      }
      // sCommand is never checked, so every action name leads here; this returns at once and the
      // result arrives later from the pool thread.
      _pluginGetOBD2_Stats(sBTPairName, pContext);
    } catch (JSONException e)
    {
        e.printStackTrace();
        pContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
    }
    // Returns true on the parse-error path too, where the ERROR result has already been sent.
    return true;
  }
  private void _pluginGetOBD2_Stats(final String sPairName, final CallbackContext pContext)
  {
      // Queued on Cordova's pool so execute returns before any tool work starts.
      this.cordova.getThreadPool().execute(new Runnable() {
          public void run()
          {
              // One request at a time: each ends by shutting down and clearing the shared tool
              m_lock.lock();
              try
              {
                  Boolean bResult = true;
                  Log.d("BT", sPairName);
                  if (m_pScanTool == null)
                  {
                      // Because finally nulls the field, each request reaches this with no tool
                      // and builds a new one.
                      m_pScanTool = new PTS_OBD2ScanTool();
                  }
                  // Connects only when the tool reports it is not connected; otherwise bResult
                  // stays true and stats are read directly.
                  if ((m_pScanTool != null) && (m_pScanTool.m_bConnected == false))
                  {
                      bResult = m_pScanTool.initializeScanTool(sPairName);
                  }
                  if (bResult == true)
                  {
                      // Stats are read only after a successful connect; a false from either step
                      // leads to the empty ERROR reply.
                      bResult = m_pScanTool.getStats();
                  }
                  if (bResult == true)
                  {
                    JSONObject   jsonResult = new JSONObject();

                    jsonResult.put(JSON_PROP_OBD2RESPONSE_RPM, m_pScanTool.getRPM());
                    jsonResult.put(JSON_PROP_OBD2RESPONSE_VOLTAGE, m_pScanTool.getVoltage());
                    jsonResult.put(JSON_PROP_OBD2RESPONSE_VIN, m_pScanTool.getVIN());
                    jsonResult.put(JSON_PROP_OBD2RESPONSE_MILSTATUS, m_pScanTool.getMILStatus_As_YesNo());
                    jsonResult.put(JSON_PROP_OBD2RESPONSE_DIAGCODES, m_pScanTool.getTroubleCodes());
                    // getIsEngineRunning returns an object that is turned to text here; a null
                    // would throw NullPointerException and end in the catch below.
                    jsonResult.put(JSON_PROP_OBD2RESPONSE_ISENGINERUNNING, m_pScanTool.getIsEngineRunning().toString());

                    // The match is exact on strings: voltage "65.0" with RPM "9999" takes this
                    // branch, while "65" or "9999.0" falls to the else branch, which reads all
                    // eleven monitors from the tool.
                    if ((m_pScanTool.getVoltage().equals("65.0") == true) &&
                        (m_pScanTool.getRPM().equals("9999")))
                    {
                      // sentinel voltage/RPM: misfire, components, evaporator and O2 sensor are reported as "N"
                      jsonResult.put(JSON_PROP_OBD2RESPONSE_MISFIRE, "N");
                      jsonResult.put(JSON_PROP_OBD2RESPONSE_FUELLEVEL, m_pScanTool.getReadyString_Fuel());
                      jsonResult.put(JSON_PROP_OBD2RESPONSE_COMPONENTS, "N");
                      jsonResult.put(JSON_PROP_OBD2RESPONSE_CATALYST, m_pScanTool.getReadyString_Catalyst());
                      jsonResult.put(JSON_PROP_OBD2RESPONSE_HEATCAT, m_pScanTool.getReadyString_HeatCat());
                      jsonResult.put(JSON_PROP_OBD2RESPONSE_EVAPORATOR, "N");
                      jsonResult.put(JSON_PROP_OBD2RESPONSE_AIR, m_pScanTool.getReadyString_Air());
                      jsonResult.put(JSON_PROP_OBD2RESPONSE_ACREFRIGERANT, m_pScanTool.getReadyString_ACRefrig());
                      jsonResult.put(JSON_PROP_OBD2RESPONSE_O2SENSOR, "N");
                      jsonResult.put(JSON_PROP_OBD2RESPONSE_O2HEATER, m_pScanTool.getReadyString_O2Heater());
                      jsonResult.put(JSON_PROP_OBD2RESPONSE_EGR, m_pScanTool.getReadyString_EGR());
                    }
                    else
                    {
                      jsonResult.put(JSON_PROP_OBD2RESPONSE_MISFIRE, m_pScanTool.getReadyString_MisFire());
                      jsonResult.put(JSON_PROP_OBD2RESPONSE_FUELLEVEL, m_pScanTool.getReadyString_Fuel());
                      jsonResult.put(JSON_PROP_OBD2RESPONSE_COMPONENTS, m_pScanTool.getReadyString_Components());
                      jsonResult.put(JSON_PROP_OBD2RESPONSE_CATALYST, m_pScanTool.getReadyString_Catalyst());
                      jsonResult.put(JSON_PROP_OBD2RESPONSE_HEATCAT, m_pScanTool.getReadyString_HeatCat());
                      jsonResult.put(JSON_PROP_OBD2RESPONSE_EVAPORATOR, m_pScanTool.getReadyString_Evap());
                      jsonResult.put(JSON_PROP_OBD2RESPONSE_AIR, m_pScanTool.getReadyString_Air());
                      jsonResult.put(JSON_PROP_OBD2RESPONSE_ACREFRIGERANT, m_pScanTool.getReadyString_ACRefrig());
                      jsonResult.put(JSON_PROP_OBD2RESPONSE_O2SENSOR, m_pScanTool.getReadyString_O2Sense());
                      jsonResult.put(JSON_PROP_OBD2RESPONSE_O2HEATER, m_pScanTool.getReadyString_O2Heater());
                      jsonResult.put(JSON_PROP_OBD2RESPONSE_EGR, m_pScanTool.getReadyString_EGR());
                    }

                    // Sent without setKeepCallback, so this is the single reply for the call.
                    pContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, jsonResult));
                  }
                  else
                  {
                    // Keeps the same keys as a success with empty values, so callers can read
                    // fields without checking that they exist.
                    JSONObject jsonResult = new JSONObject();

                    jsonResult.put(JSON_PROP_OBD2RESPONSE_RPM, "");
                    jsonResult.put(JSON_PROP_OBD2RESPONSE_VOLTAGE, "");
                    jsonResult.put(JSON_PROP_OBD2RESPONSE_VIN, "");
                    jsonResult.put(JSON_PROP_OBD2RESPONSE_MILSTATUS, "");
                    jsonResult.put(JSON_PROP_OBD2RESPONSE_DIAGCODES, "");
                    jsonResult.put(JSON_PROP_OBD2RESPONSE_ISENGINERUNNING, "");

                    jsonResult.put(JSON_PROP_OBD2RESPONSE_MISFIRE, "");
                    jsonResult.put(JSON_PROP_OBD2RESPONSE_FUELLEVEL, "");
                    jsonResult.put(JSON_PROP_OBD2RESPONSE_COMPONENTS, "");
                    jsonResult.put(JSON_PROP_OBD2RESPONSE_CATALYST, "");
                    jsonResult.put(JSON_PROP_OBD2RESPONSE_HEATCAT, "");
                    jsonResult.put(JSON_PROP_OBD2RESPONSE_EVAPORATOR, "");
                    jsonResult.put(JSON_PROP_OBD2RESPONSE_AIR, "");
                    jsonResult.put(JSON_PROP_OBD2RESPONSE_ACREFRIGERANT, "");
                    jsonResult.put(JSON_PROP_OBD2RESPONSE_O2SENSOR, "");
                    jsonResult.put(JSON_PROP_OBD2RESPONSE_O2HEATER, "");
                    jsonResult.put(JSON_PROP_OBD2RESPONSE_EGR, "");

                    pContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, jsonResult));
                  }
              }
              catch (Exception e)
              {
                  // Also catches JSONException from put and any runtime error from the tool calls;
                  // getMessage may be null, and that null is what the ERROR result then carries.
                  Log.d(STR_LOG_TAG, "TPOBD2_Plugin._pluginGetOBD2_Stats: Exception: " + e.getMessage());
                  pContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
                  
              } finally 
              {
                  // Runs on every path, so a connection never outlives one request and the next
                  // call connects afresh.
                  if (m_pScanTool != null)
                  {
                      m_pScanTool.shutDownScanTool();
                      m_pScanTool = null;
                  }
                  // Unlocks only after shutdown and clearing, so the next queued request never
                  // sees a half-closed tool.
                  m_lock.unlock();
              }
          }
      });
      }
}
