/*
 * Turns each telephony call-state change into a JSON result sent to the Cordova callback given at
 * construction, labelling the state and deriving an event from the previous state it remembers.
 * Service-state changes are ignored.
 */
package kwak.plugins;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class OutgoingPhoneStateListener extends PhoneStateListener {
	
	private CallbackContext callbackContext;
	// 99 marks a state that is not known yet
	private int previousCallState = 99;

	public OutgoingPhoneStateListener (CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		try {

			// Cleared for RINGING and for IDLE following OFFHOOK, so Cordova drops the callback
			// after that result.
			boolean keepCallback = true;
			CallStateResult result = new CallStateResult();

			result.Code = state;

			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					result.CodeText = "IDLE";
					if (previousCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
						result.EventText = "REJECT";
						keepCallback = false;
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					result.CodeText = "RINGING";
					result.EventText = "RINGING";
					keepCallback = false;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					result.CodeText = "OFFHOOK";

					// A first OFFHOOK seen straight after the unknown marker 99 gets no INIT, so
					// eventText stays empty.
					if (previousCallState == TelephonyManager.CALL_STATE_IDLE) {
						result.EventText = "INIT";
						// resultText carries the INIT time in epoch milliseconds.
						result.ResultText = Long.toString(System.currentTimeMillis());
					}

					break;
				default:
					result.CodeText = "### UNKNOWN ###";
					break;
			}

			// Read before the update, so the first event reports previousCode 99; e.g. IDLE (0)
			// then OFFHOOK (2) reports code 2 with previousCode 0.
			result.PreviousCode = previousCallState;
			previousCallState = state;

			JSONObject jsonResult = new JSONObject();

			jsonResult.put("code", Integer.toString(result.Code));
			jsonResult.put("previousCode", Long.toString(result.PreviousCode));
			jsonResult.put("codeText", result.CodeText);
			jsonResult.put("eventText", result.EventText);
			jsonResult.put("resultText", result.ResultText);

			PluginResult pr = new PluginResult (PluginResult.Status.OK, jsonResult);
			pr.setKeepCallback (keepCallback);
			callbackContext.sendPluginResult (pr);
		} catch (JSONException jsonExc) {
			// A failed put sends an error result instead of the OK one.
			callbackContext.error (jsonExc.getMessage());
		}
	}
	
	private class CallStateResult {
		public int Code;
		public int PreviousCode;
		public String CodeText;
		public String EventText;
		public String ResultText;
		
		/**
		 * Empty strings stand for fields the switch leaves unset, so the JSON always holds every
		 * key.
		 */
		public CallStateResult () {
			Code = 99;
			PreviousCode = 99;
			CodeText = "";
			EventText = "";
			ResultText = "";
		}
	}
}
