/*
 * Measures the phone's cell signal and returns it as JSON when the web layer calls the
 * MeasureSignals action. execute registers a listener on the main thread, then polls a shared
 * result field while the listener's callback fills it. The callback reads the registered cells or,
 * if none are registered, the SIM operator and the callback's own SignalStrength. After the wait,
 * execute unregisters the listener and answers with the result, or with the error text left in the
 * shared error field.
 */
package org.apache.cordova.plugin;

import android.content.Context;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignalStrength extends CordovaPlugin {
	/**
	 * Created and registered on the UI thread; the unregister runnable reuses this same instance,
	 * so registration must have run first.
	 */
	SignalStrengthStateListener ssListener;
	/**
	 * Shared between execute and the listener callback: a non-null mainResult ends the wait, and
	 * mainError is sent only when mainResult is still null at the end.
	 */
	String mainError = null;
	JSONObject mainResult = null;
	
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		boolean responseStatus = false;
		if (action.equals("MeasureSignals")) {
			//Clear the last measurement so that this one waits for its own; the error stands if no update comes
			mainError = "No signal strength update arrived in time.";
			mainResult = null;
			//Register for signal strength updates on the main thread: a listener's callbacks come on
			//the looper of the thread that made it, and this thread sleeps below
			final TelephonyManager tm = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					ssListener = new SignalStrengthStateListener();
					// From here updates can arrive; any callback that finishes building a result
					// sets mainResult and lets the polling loop below stop early.
					tm.listen(ssListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
				}
			});
        	//Wait in 200ms steps for a result; give up after six tries.
			int counter = 0;
			// counter is tested before it is incremented, so the loop breaks after the sixth
			// sleep, when counter was 5: at most about 6 × 200 = 1200 ms, less if mainResult is
			// set sooner.
			while(mainResult == null){
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					// An interrupt is only logged; the loop keeps counting, so the wait still ends
					// after six passes.
					e.printStackTrace();
				}
				if (counter++ >= 5){
					break;
				}
			}
			//Unregister for signal strength updates, after the registration above
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// LISTEN_NONE stops callbacks to this listener once this runnable runs on the
					// UI thread.
					tm.listen(ssListener, PhoneStateListener.LISTEN_NONE);
				}
			});
			
			//Sending data to client
			if (mainResult != null){
				//Send success
				callbackContext.success(mainResult);
			}
			else{
				//Send fault
				callbackContext.error(mainError);
			}
			
			//Change return status
			responseStatus = true;
		}
		
		// Stays false for any action other than MeasureSignals, which Cordova treats as an unknown
		// action.
		return responseStatus;
	}
	
	/**
	 * Receives signal strength updates on the UI thread and rebuilds the shared result from the
	 * phone's current cell list on each update.
	 */
	class SignalStrengthStateListener extends PhoneStateListener {
		@Override
		public void onSignalStrengthsChanged(android.telephony.SignalStrength signalStrength) {
	      super.onSignalStrengthsChanged(signalStrength);
	   
	      // Both fields are cleared at the start of every callback, so nothing from an earlier
	      // reading survives; each path below either sets mainResult or throws into the catch.
	      mainError = null;
	      mainResult = null;
	      
	      try {
	    	  //Get all cell infos
	    	  TelephonyManager telephonyManager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
	    	  
	    	  int registeredCellCount = 0;
	    	  JSONArray ssArrayResult = new JSONArray();
	    	  
	    	  // getAllCellInfo may return null, in which case no cell is counted and the SIM-based
	    	  // fallback below runs.
	    	  List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
		      if (cellInfos != null) {
		         for (int i = 0; i < cellInfos.size(); ++i) {
		            CellInfo cellInfo = cellInfos.get(i);
		            // Only cells the device is registered with are reported; all other entries in
		            // the list are skipped.
		            if (cellInfo.isRegistered()) {
		            	JSONObject ssResult = new JSONObject();
		            	registeredCellCount++;
			            // Each radio type fills its own keys; CDMA reports networkId instead of
			            // mcc and mnc.
			            if (cellInfo instanceof CellInfoGsm) {
			            	CellInfoGsm cellInfoGsm = (CellInfoGsm)cellInfo;
			                CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();
			                CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
			                //add to array - GSM
			                ssResult.put("type", "GSM");
			                ssResult.put("mcc",cellIdentityGsm.getMcc());
			                ssResult.put("mnc",cellIdentityGsm.getMnc());
			                
			                ssResult.put("dBm",cellSignalStrengthGsm.getDbm());
			                ssResult.put("asuLevel",cellSignalStrengthGsm.getAsuLevel());
			                ssResult.put("level",cellSignalStrengthGsm.getLevel());
			            }
			            else if (cellInfo instanceof CellInfoCdma) {
				        	CellInfoCdma cellInfoCdma = (CellInfoCdma)cellInfo;
				            CellSignalStrengthCdma cellSignalStrengthCdma = cellInfoCdma.getCellSignalStrength();
				            CellIdentityCdma cellIdentityCdma = cellInfoCdma.getCellIdentity();
				            //add to array - CDMA
				            ssResult.put("networkId",cellIdentityCdma.getNetworkId());
				            ssResult.put("type", "CDMA");
				            
				            ssResult.put("dBm",cellSignalStrengthCdma.getDbm());
				            ssResult.put("asuLevel",cellSignalStrengthCdma.getAsuLevel());
				            ssResult.put("level",cellSignalStrengthCdma.getLevel());
				        }
			            else if (cellInfo instanceof CellInfoWcdma) {
			            	CellInfoWcdma cellInfoWcdma = (CellInfoWcdma)cellInfo;
			                CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
			                CellIdentityWcdma cellIdentityWcdma = cellInfoWcdma.getCellIdentity();			                
			                //add to array - W-CDMA
			                ssResult.put("type", "W-CDMA");
			                ssResult.put("mcc",cellIdentityWcdma.getMcc());
			                ssResult.put("mnc",cellIdentityWcdma.getMnc());
			                
			                ssResult.put("dBm",cellSignalStrengthWcdma.getDbm());
			                ssResult.put("asuLevel",cellSignalStrengthWcdma.getAsuLevel());
			                ssResult.put("level",cellSignalStrengthWcdma.getLevel());
			            }
			            else if (cellInfo instanceof CellInfoLte) {
			            	CellInfoLte cellInfoLte = (CellInfoLte)cellInfo;
			                CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
			                CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
			                //add to array - LTE
			                ssResult.put("type", "LTE");
			                ssResult.put("mcc",cellIdentityLte.getMcc());
			                ssResult.put("mnc",cellIdentityLte.getMnc());
			                
			                ssResult.put("dBm",cellSignalStrengthLte.getDbm());
			                ssResult.put("asuLevel",cellSignalStrengthLte.getAsuLevel());
			                ssResult.put("level",cellSignalStrengthLte.getLevel());
			                
			            }
			            // A registered cell of a type not matched above still adds an empty object
			            // and counts toward cellCount.
			            ssArrayResult.put(ssResult);
		            }
		         }
		      }
		      // v1 carries one entry per registered cell, e.g. two registered cells give cellCount
		      // 2 and a two-element cells array.
		      if (registeredCellCount > 0){
		    	  //Send as array - V1
		    	  mainResult = new JSONObject();
		    	  mainResult.put("cellCount", registeredCellCount);
		    	  mainResult.put("code","v1");
		    	  mainResult.put("cells", ssArrayResult);
		      }
		      else if (registeredCellCount == 0){
		    	  //Old method used - V2
		    	  if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
			    	//There is no sim card.
			    	throw new Exception("There is no sim card.");
			      }
			      else {
					//There is sim card. Network provider check.
			    	String simOperator = telephonyManager.getSimOperator();
			    	String simOperatorName = telephonyManager.getSimOperatorName();
				      
			    	int networkType = telephonyManager.getNetworkType();  
				      
			    	String mcc = "";
			    	String mnc = "";
				      
			    	// The first three digits of the operator code are the MCC and the rest the
			    	// MNC, e.g. "12345" gives mcc 123 and mnc 45; a shorter code leaves both
			    	// empty, so parseInt below throws and the catch reports that exception.
			    	if (simOperator.length() >= 3){
				         mcc = simOperator.substring(0,3);
				         mnc = simOperator.substring(3);    
			    	}		    
			    	
			    	JSONObject ssResult = new JSONObject();
			    	ssResult.put("carrierName", simOperatorName);
			    	ssResult.put("mcc",Integer.parseInt(mcc));
			    	ssResult.put("mnc",Integer.parseInt(mnc));		    	
		    	
			    	String networkTypeName = "";

			    	int dBm = 0;
			        // Only LTE gets a name from the network type; any other type leaves the name
			        // empty for the GSM/CDMA choice below.
			        switch (networkType) {
			            case TelephonyManager.NETWORK_TYPE_LTE:
			            	networkTypeName = "LTE";
			            	break;
			        }
		
				    if (signalStrength.isGsm()) {
				    		
				    	// getGsmSignalStrength gives an ASU value, with 99 meaning unknown; a
				    	// known value maps by dBm = 2 × ASU − 113, e.g. 20 gives −73, while 99
				    	// passes through unchanged.
				    	if (signalStrength.getGsmSignalStrength() != 99) {
				              dBm = signalStrength.getGsmSignalStrength() * 2 - 113;
				    	} else {
				              dBm = signalStrength.getGsmSignalStrength();
				    	}
				    	
				    	networkTypeName = (networkTypeName == "") ? "GSM" : networkTypeName;
				    	
				    } else {
				    	
				    	// On non-GSM phones the CDMA reading is already in dBm.
				    	dBm = signalStrength.getCdmaDbm();
				    	
				    	networkTypeName = (networkTypeName == "") ? "CDMA" : networkTypeName;
				    	
				    }
			    	
			    	ssResult.put("dBm",dBm);		    	
			    	// level comes from the callback's SignalStrength, not from any single cell.
			    	ssResult.put("level",signalStrength.getLevel());
			    	ssResult.put("type",networkTypeName);
	
			    	ssArrayResult.put(ssResult);
			    	
			    	mainResult = new JSONObject();
			    	// The fallback always reports exactly one cell entry.
			    	mainResult.put("cellCount", 1);
			    	mainResult.put("code","v2");
			    	mainResult.put("cells", ssArrayResult);
			      }
		          
		      }

	      } catch (Exception e) {
	    	  mainResult = null;
			  // toString prefixes the exception class, e.g. the missing-SIM case sends
			  // "java.lang.Exception: There is no sim card." to the error callback.
			  mainError = e.toString();
	          e.printStackTrace();
	      }
	   }
	};
}
