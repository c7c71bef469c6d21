/*
 * Exposes phone functions to a Cordova web view: JavaScript calls execute with an action name,
 * which dispatches to a private method that answers through the stored callback context. Placing a
 * call first registers a call-state listener, kept in a static field, and then starts the call
 * through an intent or TelecomManager depending on API level. endCall and failed call attempts
 * detach and clear that listener, and startCall detaches any previous one before replacing it, so
 * at most one stays registered. Ending a call relies on reflection, and call-log actions read
 * outgoing entries from the CallLog provider, newest first, as JSON strings.
 */
package kwak.plugins;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Phone extends CordovaPlugin {

    private static final String TAG = "KWAK_PHONE";

    private static final String ACTION_ALLOW_SLEEP = "allowSleep";
    private static final String ACTION_KEEP_AWAKE = "keepAwake";
    private static final String ACTION_START_CALL = "startCall";
    private static final String ACTION_END_CALL = "endCall";
    private static final String ACTION_IS_CALL_ACTIVE = "isCallActive";
    private static final String ACTION_GET_CALL_LOG = "getCallLog";
    private static final String ACTION_GET_LAST_CALL_LOG = "getLastCallLog";
    private static final String ACTION_SHOW_PHONE_SETTINGS = "showPhoneSettings";

    private static final String ACTION_GET_TIMESTAMP = "getTimestamp";
    private static final String ACTION_SET_IN_FOREGROUND = "setInForeground";

    /**
     * Static, so it is shared by every plugin instance; startCall, endCall and the startCall error
     * paths are the only places that replace or clear it.
     */
    private static OutgoingPhoneStateListener outgoingPhoneStateListener;

    // Intent extra names used by various vendor dialers to select the SIM slot.
    private static final String[] simSlotName = {
        "extra_asus_dial_use_dualsim",
        "com.android.phone.extra.slot",
        "slot",
        "simslot",
        "sim_slot",
        "subscription",
        "Subscription",
        "phone",
        "com.android.phone.DialingMode",
        "simSlot",
        "slot_id",
        "simId",
        "simnum",
        "phone_type",
        "slotId",
        "slotIdx"
    };

    /**
     * Holds the context of the most recent execute call; all action methods except keepAwake and
     * allowSleep read it directly when they answer.
     */
    private CallbackContext callbackContext;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Always returns true, so Cordova never reports an unknown action itself; unknown names get
     * the error callback instead. Missing arguments make args.getString throw JSONException out of
     * execute before any action runs.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Every action reports through this field rather than a parameter, so each execute call
        // replaces the context used by later callbacks; keepAwake and allowSleep take a copy for
        // their UI-thread runnables.
        this.callbackContext = callbackContext;
        if (action.equals(ACTION_KEEP_AWAKE)) {
            this.keepAwake();
        } else if (action.equals(ACTION_ALLOW_SLEEP)) {
            this.allowSleep();
        } else if (action.equals(ACTION_START_CALL)) {
            // startCall expects two arguments: the number and the SIM slot as a decimal string,
            // where an empty string means no slot.
            String callNumber = args.getString(0);
            String callSim = args.getString(1);
            this.startCall(callNumber, callSim);
        } else if (action.equals(ACTION_END_CALL)) {
            this.endCall();
        } else if (action.equals(ACTION_IS_CALL_ACTIVE)) {
            this.isCallActive();
        } else if (action.equals(ACTION_GET_CALL_LOG)) {
            // The timestamp is passed through unchanged as a query argument compared against
            // CallLog DATE, which holds milliseconds since the epoch, matching what getTimestamp
            // returns.
            String callTimestamp = args.getString(0);
            this.getCallLog(callTimestamp);
        } else if (action.equals(ACTION_GET_LAST_CALL_LOG)) {
            this.getLastCallLog();
        } else if (action.equals(ACTION_SHOW_PHONE_SETTINGS)) {
            this.showPhoneSettings();
        } else if (action.equals(ACTION_GET_TIMESTAMP)) {
            this.getTimestamp();
        } else if (action.equals(ACTION_SET_IN_FOREGROUND)) {
            this.setInForeground();
        } else {
            this.callbackContext.error("No matching action found.");
        }
        return true;
    }

    /**
     * Window flags can only be changed on the UI thread, so the change and the success callback
     * both happen inside the posted runnable, not on the calling thread.
     */
    private void keepAwake() {
        final CallbackContext callbackContext = this.callbackContext;
        try {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    callbackContext.success(); // Thread-safe.
                }
            });
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Undoes keepAwake by clearing FLAG_KEEP_SCREEN_ON on the UI thread; clearing a flag that is
     * not set leaves the window unchanged and still reports success.
     */
    private void allowSleep() {
        final CallbackContext callbackContext = this.callbackContext;
        try {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    callbackContext.success(); // Thread-safe.
                }
            });
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void startCall(String callNumber, String callSim) {
        Log.d(TAG, "startCall() - " + callNumber);
        // A null or empty slot becomes -1, which skips both SIM-selection branches below. A
        // non-numeric slot such as "a" fails parseInt, and the outer catch reports the error
        // before any listener is registered.
        if ((callSim == null) || callSim.isEmpty()) {
            callSim = "-1";
        }
        try {
            Integer simSlot = Integer.parseInt(callSim);
            Context cordovaContext = this.cordova.getActivity();

            // Setup the outgoing call monitoring.
            TelephonyManager telephonyManager = (TelephonyManager)cordovaContext.getSystemService(Context.TELEPHONY_SERVICE);
            // The previous listener is stopped before the field is overwritten; otherwise it would
            // stay registered with the system and keep reporting to an older callback context.
            if (outgoingPhoneStateListener != null) {
                Log.d(TAG, "startCall() - outgoingPhoneStateListener set to LISTEN_NONE");
                telephonyManager.listen(outgoingPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            // The listener receives the callback context of this startCall, so call-state reports
            // go to the caller that placed the call.
            outgoingPhoneStateListener = new OutgoingPhoneStateListener(this.callbackContext);
            Log.d(TAG, "startCall() - OutgoingPhoneStateListener created");
            telephonyManager.listen(outgoingPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            Log.d(TAG, "startCall() - outgoingPhoneStateListener set to LISTEN_CALL_STATE");

            // Initiate the call.
            Uri uriNumber = Uri.parse(!callNumber.startsWith("tel:") ? String.format("tel:%s", callNumber) : callNumber);
            if (simSlot != -1) {
                // Below API 23 there is no phone account selection, so the slot is passed as
                // intent extras instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // Force Dialer app to use the specified SIM.
                    Intent intent = new Intent("android.intent.action.CALL");
                    intent.setData(uriNumber);
                    try {
                        Log.d(TAG, "startCall() - API level < 23 workaround");
                        intent.putExtra("com.android.phone.force.slot", true);
                        intent.putExtra("Cdma_Supp", true);
                        // Every name in simSlotName receives the same slot number, for example 1,
                        // so a dialer reading any one of these keys sees the requested slot.
                        for (String s: simSlotName)
                            intent.putExtra(s, simSlot);
                        Log.d(TAG, "startCall() - Activity starting");
                        cordovaContext.startActivity(intent);
                        Log.d(TAG, "startCall() - Activity started");
                    } catch (Exception e) {
                        Log.e(TAG, "startCall() - API level < 23 workaround error");
                        Log.e(TAG, e.getMessage());
                        // On failure the new listener is detached and cleared so that a later
                        // startCall or endCall does not find a listener for a call that never
                        // started.
                        telephonyManager.listen(outgoingPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                        outgoingPhoneStateListener = null;
                        this.callbackContext.error(e.getMessage());
                    }
                } else {
                    try {
                        Log.d(TAG, "startCall() - API level >= 23");
                        TelecomManager telecomManager = (TelecomManager) cordovaContext.getSystemService(Context.TELECOM_SERVICE);
                        Log.d(TAG, "startCall() - telecomManager created");
                        // The slot maps to a position in this list, so slot 0 picks the first
                        // call-capable account and slot 1 the second.
                        List<PhoneAccountHandle> phoneAccountHandleList = telecomManager.getCallCapablePhoneAccounts();
                        Log.d(TAG, "startCall() - accountHandles created");
                        Bundle extras = new Bundle();
                        // simSlot is used as an index into the call-capable accounts. An index out
                        // of range throws; the listener is then detached and the error reported.
                        extras.putParcelable("android.telecom.extra.PHONE_ACCOUNT_HANDLE", phoneAccountHandleList.get(simSlot));
                        Log.d(TAG, "startCall() - placeCallExtras created");
                        telecomManager.placeCall(uriNumber, extras);
                        Log.d(TAG, "startCall() - placeCall");
                    } catch (Exception e) {
                        Log.e(TAG, "startCall() - API level >= 23 workaround error");
                        Log.e(TAG, e.getMessage());
                        telephonyManager.listen(outgoingPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                        outgoingPhoneStateListener = null;
                        this.callbackContext.error(e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            this.callbackContext.error(e.getMessage());
        }
    }

    private void endCall() {
        try {
            Log.d(TAG, "endCall()");
            Context cordovaContext = this.cordova.getActivity();
            Boolean endCallSuccessful = false;

            // From API 28 the public TelecomManager.endCall is looked up by reflection; if the
            // lookup or invocation throws, the flag stays false and the TelephonyManager fallback
            // below runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                TelecomManager telecomManager = (TelecomManager)cordovaContext.getSystemService(Context.TELECOM_SERVICE);
                try {
                    Log.d(TAG, "TelecomManager.endCall()");
                    
                    Method endCallMethod = telecomManager.getClass().getMethod("endCall");
                    endCallMethod.invoke(telecomManager);

                    endCallSuccessful = true;
                    Log.d(TAG, "TelecomManager.endCall() successful");
                } catch (Exception e) {
                    Log.e(TAG, "TelecomManager.endCall() failed");
                    Log.e(TAG, "endCall() - " + e.getMessage());
                }
            }

            // Fallback through the hidden getITelephony method, which needs setAccessible because
            // it is not public. If this fails too, the caller gets an error.
            TelephonyManager telephonyManager = (TelephonyManager)cordovaContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (!endCallSuccessful) {
                try {
                    Log.d(TAG, "TelephonyManager.endCall()");
                    
                    Method getITelephonyMethod = telephonyManager.getClass().getDeclaredMethod("getITelephony");
                    getITelephonyMethod.setAccessible(true);
                    Object telephonyService = getITelephonyMethod.invoke(telephonyManager);
                    Method endCallMethod = telephonyService.getClass().getMethod("endCall");
                    endCallMethod.invoke(telephonyService);
                    
                    endCallSuccessful = true;
                    Log.d(TAG, "TelephonyManager.endCall() successful");
                } catch (Exception e) {
                    Log.e(TAG, "TelephonyManager.endCall() failed");
                    Log.e(TAG, "endCall() - " + e.getMessage());
                }
            }

            // Disconnect outgoingPhoneStateListener.
            if (outgoingPhoneStateListener != null) {
                telephonyManager.listen(outgoingPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            outgoingPhoneStateListener = null;

            // Notify the UI whether the call has been terminated.
            if (endCallSuccessful) {
                this.callbackContext.success("TERMINATED"); // Thread-safe.
            } else {
                this.callbackContext.error("Call could not be terminated.");
            }

        } catch (Exception e) {
            this.callbackContext.error(e.getMessage());
        }
    }

    private void isCallActive()
    {
        try {
            AudioManager audioManager = (AudioManager)this.cordova.getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

            // Only MODE_IN_CALL counts as active; every other audio mode, including
            // MODE_IN_COMMUNICATION and MODE_RINGTONE, reports INACTIVE.
            if (audioManager.getMode() == AudioManager.MODE_IN_CALL) {
                this.callbackContext.success("ACTIVE");
            }
            else {
                this.callbackContext.success("INACTIVE");
            }
        } catch (Exception e) {
            this.callbackContext.error(e.getMessage());
        }
    }

    private void getCallLog(String timestamp) {
        try {
            JSONArray callLog = new JSONArray();
            
            String[] projection = new String[] {
                CallLog.Calls.NUMBER,
                CallLog.Calls.TYPE,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION
            };
            // The timestamp is bound through the ? placeholder, while the outgoing type is written
            // directly into the selection as a number.
            String selection = CallLog.Calls.DATE + " > ?  AND " + CallLog.Calls.TYPE + " = " + CallLog.Calls.OUTGOING_TYPE + "";
            String[] args = { timestamp };    // calls after this time
            String sortOrder = CallLog.Calls.DATE + " DESC";
            
            // A null cursor is treated as no results, so the caller still receives an empty JSON
            // array rather than an error.
            Cursor cursor = this.cordova.getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, selection, args, sortOrder);
            if (cursor != null)
            {
                // Loop through all results.
                int number = cursor.getColumnIndex( CallLog.Calls.NUMBER );
                int date = cursor.getColumnIndex( CallLog.Calls.DATE);
                int duration = cursor.getColumnIndex( CallLog.Calls.DURATION );
                while (cursor.moveToNext())
                {
                    JSONObject callLogItem = new JSONObject();
                    callLogItem.put("calledNumber", cursor.getString(number));
                    // Numeric columns are sent as strings, so a 75-second call arrives as
                    // callDuration "75" and the date as its millisecond count in text form.
                    callLogItem.put("callTimestamp", Long.toString(cursor.getLong(date)));
                    callLogItem.put("callDuration", Integer.toString(cursor.getInt(duration)));
                    callLog.put(callLogItem);
                }   

                cursor.close();
            }
            // Rows arrive newest first because of the DATE DESC sort order, and the array keeps
            // that order.
            this.callbackContext.success(callLog); // Thread-safe.
        } catch (Exception e) {
            this.callbackContext.error(e.getMessage());
        }
    }

    private void getLastCallLog()
    {
        try {
            JSONObject callLogItem = new JSONObject();

            String[] projection = new String[] {
                CallLog.Calls.NUMBER,
                CallLog.Calls.TYPE,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION
            };
            // No placeholder is used here, so the selection arguments passed to query are null.
            String selection = CallLog.Calls.TYPE + " = " + CallLog.Calls.OUTGOING_TYPE;       // outgoing calls
            String sortOrder = CallLog.Calls.DATE + " DESC";
            // Sorting by DATE DESC puts the most recent outgoing call first, which is the only row
            // read.
            Cursor cursor = this.cordova.getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, selection, null, sortOrder);
            if (cursor != null)
            {
                // Take the most recent entry.
                int number = cursor.getColumnIndex( CallLog.Calls.NUMBER );
                int date = cursor.getColumnIndex( CallLog.Calls.DATE);
                int duration = cursor.getColumnIndex( CallLog.Calls.DURATION );

                // With no outgoing entries moveToFirst returns false, the cursor is closed, the
                // reads below throw, and the caller receives the error callback instead of an
                // empty object.
                if (!cursor.moveToFirst()) {
                    cursor.close();
                }
                // Values are read from the first row only and stored as strings, in the same
                // format getCallLog uses for each of its entries.
                callLogItem.put("calledNumber", cursor.getString(number));
                callLogItem.put("callTimestamp", Long.toString(cursor.getLong(date)));
                callLogItem.put("callDuration", Integer.toString(cursor.getInt(duration)));

                cursor.close();
            }
            // A null cursor leaves callLogItem empty, so the caller then receives an empty object
            // as success.
            this.callbackContext.success(callLogItem); // Thread-safe.
        } catch (Exception e) {
            this.callbackContext.error(e.getMessage());
        }
    }

    private void showPhoneSettings() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // Opens an explicit activity in the com.android.phone package; if the device has no
            // such component, startActivity throws and the catch reports the error.
            ComponentName cn = new ComponentName("com.android.phone","com.android.phone.GsmUmtsAdditionalCallOptions");
            intent.setComponent(cn);
            this.cordova.getActivity().startActivity(intent);
            // Success is sent as soon as the activity launch is requested, not when the settings
            // screen is closed.
            this.callbackContext.success(); // Thread-safe.
        } catch (Exception e) {
            this.callbackContext.error(e.getMessage());
        }
    }

    private void getTimestamp() {
        try {
            // Returns the current time in milliseconds as a string, usable as the getCallLog
            // argument to fetch only calls made after this moment.
            this.callbackContext.success(Long.toString(System.currentTimeMillis()));
        } catch(Exception e) {
            this.callbackContext.error(e.getMessage());
        }
    }

    private void setInForeground() {
        try {
            Context applicationContext = cordova.getActivity().getApplicationContext();
            // The intent targets the running activity's own class so that it is brought back to
            // the foreground.
            Intent intent = new Intent(applicationContext, this.cordova.getActivity().getClass());
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context rather than from an activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            applicationContext.startActivity(intent);
        } catch(Exception e) {
            this.callbackContext.error(e.getMessage());
        }
    }

}
