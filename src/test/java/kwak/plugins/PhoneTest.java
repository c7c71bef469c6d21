/*
 * Robolectric tests for the Phone Cordova plugin, run on the instance registered with a freshly
 * built MainActivity's web view. Each test calls execute directly through run and captures every
 * callback result with Recorder, which replaces sending to the page. Call-state tests drive the
 * plugin by changing the shadow TelephonyManager's state, which fires the listener that startCall
 * attaches. Other tests inspect shadow state instead: outgoing calls, started intents, window
 * flags, audio mode, or rows inserted into CallLogProvider.
 */
package kwak.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import calllog.CallLogProvider;
import com.dalrifen.accesstracker.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

    private MainActivity activity;
    /**
     * Recorder's constructor reads this field, so recorders can only be built after setUp has
     * assigned it.
     */
    private CordovaWebView webView;
    private Phone phone;
    private Recorder callback;

    /** A CallbackContext that records what is sent to it. */
    private class Recorder extends CallbackContext {
        final List<PluginResult> results = new ArrayList<>();

        Recorder() {
            super("Phone1", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        PluginResult last() {
            // Throws IndexOutOfBoundsException when nothing has been recorded yet.
            return results.get(results.size() - 1);
        }

        JSONObject lastJson() throws JSONException {
            // Only for results whose message is a JSON object, such as the call-state reports.
            return new JSONObject(last().getMessage());
        }
    }

    @Before
    public void setUp() {
        // Routes CallLog.Calls.CONTENT_URI queries and inserts, from both the plugin and logCall,
        // to CallLogProvider's in-memory table.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reads the activity's appView field by reflection to get the CordovaWebView whose plugin
        // manager holds the Phone instance.
        webView = ReflectionHelpers.getField(activity, "appView");
        phone = (Phone) webView.getPluginManager().getPlugin("Phone");
        callback = new Recorder();
    }

    private PluginResult run(String action, String args) throws JSONException {
        return run(action, args, callback);
    }

    private PluginResult run(String action, String args, Recorder recorder) throws JSONException {
        // Every action is expected to return true, even failing ones, so errors must arrive as
        // ERROR results through the callback. Returns null if nothing was sent.
        assertTrue(phone.execute(action, new JSONArray(args), recorder));
        return recorder.results.isEmpty() ? null : recorder.last();
    }

    private static void assertStatus(PluginResult.Status status, PluginResult result) {
        // PluginResult.getStatus returns an int, so the enum is compared by its ordinal.
        assertEquals(status.ordinal(), result.getStatus());
    }

    private ShadowTelephonyManager telephony() {
        // setCallState on this shadow notifies registered listeners, which is how the tests
        // trigger the plugin's call-state reports.
        return shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @Test
    public void startRegistersThePhonePluginFromConfigXml() {
        assertTrue(webView.getPluginManager().getPlugin("Phone") instanceof Phone);
    }

    @Test
    public void keepAwakeSetsAndAllowSleepClearsKeepScreenOn() throws JSONException {
        assertStatus(PluginResult.Status.OK, run("keepAwake", "[]"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        callback.results.clear();
        assertStatus(PluginResult.Status.OK, run("allowSleep", "[]"));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void startCallPlacesTheCallOnTheSlotsAccount() throws JSONException {
        TelecomManager telecomManager = (TelecomManager) activity.getSystemService(Context.TELECOM_SERVICE);
        List<PhoneAccountHandle> handles = new ArrayList<>();
        // Accounts are registered in order sim0, sim1, so each handle's index in handles equals
        // the slot number passed to startCall.
        for (String id : new String[] {"sim0", "sim1"}) {
            PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(activity, MainActivity.class), id);
            telecomManager.registerPhoneAccount(PhoneAccount.builder(handle, id)
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build());
            handles.add(handle);
        }
        // A bare number gets a tel: scheme, and slot "1" selects handles.get(1).
        run("startCall", "[\"0612345678\",\"1\"]");
        // A number that already starts with tel: is used as given, giving tel:0698765432 rather
        // than a doubled scheme.
        run("startCall", "[\"tel:0698765432\",\"0\"]");

        List<ShadowTelecomManager.OutgoingCallRecord> calls = shadowOf(telecomManager).getAllOutgoingCalls();
        assertEquals(2, calls.size());
        assertEquals(Uri.parse("tel:0612345678"), calls.get(0).address);
        assertEquals(handles.get(1), calls.get(0).extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        assertEquals(Uri.parse("tel:0698765432"), calls.get(1).address);
        assertEquals(handles.get(0), calls.get(1).extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }

    @Test
    public void startCallWithEmptySlotOnlyListensAndBadSlotFails() throws JSONException {
        TelecomManager telecomManager = (TelecomManager) activity.getSystemService(Context.TELECOM_SERVICE);
        // An empty slot places no call; the listener still sends an immediate report with code
        // "0".
        run("startCall", "[\"0612345678\",\"\"]");
        assertEquals("0", callback.lastJson().getString("code"));
        assertTrue(shadowOf(telecomManager).getAllOutgoingCalls().isEmpty());

        // A separate recorder keeps callback's last report from being overwritten by the error for
        // the non-numeric slot.
        PluginResult result = run("startCall", "[\"0612345678\",\"x\"]", new Recorder());
        assertStatus(PluginResult.Status.ERROR, result);

        Recorder noSuchSlot = new Recorder();
        // No accounts are registered in this test, so slot 5 matches none.
        assertStatus(PluginResult.Status.ERROR, run("startCall", "[\"0612345678\",\"5\"]", noSuchSlot));
        telephony().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // The count is taken after a state change, so it also fixes how many reports the failed
        // call's recorder gets: two in all, including the error.
        assertEquals(2, noSuchSlot.results.size());
    }

    @Test
    public void secondStartCallDetachesTheFirstListener() throws JSONException {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        run("startCall", "[\"0612345678\",\"\"]", first);
        run("startCall", "[\"0612345678\",\"\"]", second);
        telephony().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // The first recorder keeps only its initial report, because the second startCall replaced
        // its listener; the second gets its initial report plus the OFFHOOK one.
        assertEquals(1, first.results.size());
        assertEquals(2, second.results.size());
    }

    @Test
    public void startCallBelowApi23StartsACallIntentWithSlotExtras() throws JSONException {
        // Forcing API level 22 takes the intent path instead of TelecomManager.placeCall.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        run("startCall", "[\"0612345678\",\"1\"]");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals(Uri.parse("tel:0612345678"), intent.getData());
        // All three slot extras are set, each carrying the same slot index 1.
        assertTrue(intent.getBooleanExtra("com.android.phone.force.slot", false));
        assertEquals(1, intent.getIntExtra("com.android.phone.extra.slot", -1));
        assertEquals(1, intent.getIntExtra("simSlot", -1));
    }

    @Test
    public void callStateReports() throws JSONException {
        // The first report describes the current state: code 0 (IDLE), previousCode "99" because
        // no state has been seen yet, an empty eventText, and a kept callback.
        run("startCall", "[\"0612345678\",\"\"]");
        JSONObject report = callback.lastJson();
        assertEquals("0", report.getString("code"));
        assertEquals("99", report.getString("previousCode"));
        assertEquals("IDLE", report.getString("codeText"));
        assertEquals("", report.getString("eventText"));
        assertTrue(callback.last().getKeepCallback());

        // Bracketing the state change with clock reads checks that resultText is a millisecond
        // timestamp taken during the transition.
        long before = System.currentTimeMillis();
        telephony().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        long after = System.currentTimeMillis();
        report = callback.lastJson();
        assertEquals("2", report.getString("code"));
        assertEquals("0", report.getString("previousCode"));
        // IDLE to OFFHOOK (0 to 2) is reported as the INIT event.
        assertEquals("INIT", report.getString("eventText"));
        long time = Long.parseLong(report.getString("resultText"));
        assertTrue(before <= time && time <= after);
        assertTrue(callback.last().getKeepCallback());

        telephony().setCallState(TelephonyManager.CALL_STATE_IDLE);
        report = callback.lastJson();
        assertEquals("2", report.getString("previousCode"));
        // OFFHOOK back to IDLE is reported as REJECT, and keepCallback false ends the callback.
        assertEquals("REJECT", report.getString("eventText"));
        assertFalse(callback.last().getKeepCallback());

        Recorder ringing = new Recorder();
        run("startCall", "[\"0612345678\",\"\"]", ringing);
        // RINGING ends the callback at once, with RINGING as both codeText and eventText.
        telephony().setCallState(TelephonyManager.CALL_STATE_RINGING, "0611111111");
        assertEquals("RINGING", ringing.lastJson().getString("codeText"));
        assertEquals("RINGING", ringing.lastJson().getString("eventText"));
        assertFalse(ringing.last().getKeepCallback());

        Recorder offhookFirst = new Recorder();
        // The state is already OFFHOOK before listening starts, so the initial report still shows
        // previousCode "99" with no event: events come only from transitions seen by the listener.
        telephony().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        run("startCall", "[\"0612345678\",\"\"]", offhookFirst);
        assertEquals("99", offhookFirst.lastJson().getString("previousCode"));
        assertEquals("", offhookFirst.lastJson().getString("eventText"));
    }

    @Test
    public void endCallTerminatesAndDetachesTheListenerOrFails() throws JSONException {
        Recorder listening = new Recorder();
        run("startCall", "[\"0612345678\",\"\"]", listening);
        // endCall replies on the default callback while listening holds the earlier listener.
        PluginResult result = run("endCall", "[]");
        assertStatus(PluginResult.Status.OK, result);
        assertEquals("TERMINATED", result.getStrMessage());
        telephony().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // listening keeps only its initial report, because endCall detached its listener; callback
        // holds just the TERMINATED result.
        assertEquals(1, listening.results.size());
        assertEquals(1, callback.results.size());

        // Below API 28 only the hidden telephony hang-up is tried, and it fails here.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        assertStatus(PluginResult.Status.ERROR, run("endCall", "[]", new Recorder()));
    }

    @Test
    public void isCallActiveFollowsTheAudioMode() throws JSONException {
        // The audio mode is set on the application context's AudioManager, the same service the
        // plugin's check reads here.
        AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // MODE_IN_COMMUNICATION does not count as a call.
        assertEquals("INACTIVE", run("isCallActive", "[]").getStrMessage());
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        assertEquals("ACTIVE", run("isCallActive", "[]").getStrMessage());
    }

    private void logCall(String number, int type, long date, int duration) {
        // Inserts one row through the content resolver into the table registered in setUp; date is
        // in milliseconds.
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        activity.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    @Test
    public void getCallLogGivesOutgoingCallsAfterTheTimeNewestFirst() throws JSONException {
        // Rows are mixed by type and date so that the time filter, the type filter and the
        // ordering are each exercised.
        logCall("0611111111", CallLog.Calls.OUTGOING_TYPE, 1000, 5);
        logCall("0633333333", CallLog.Calls.OUTGOING_TYPE, 3000, 7);
        logCall("0644444444", CallLog.Calls.INCOMING_TYPE, 4000, 8);
        logCall("0655555555", CallLog.Calls.OUTGOING_TYPE, 5000, 9);

        // With the lower bound 2000, the row at 1000 is dropped, the incoming row at 4000 is
        // skipped, and 5000 then 3000 remain, newest first; the values come back as strings.
        JSONArray calls = new JSONArray(run("getCallLog", "[\"2000\"]").getMessage());
        assertEquals(2, calls.length());
        assertEquals("0655555555", calls.getJSONObject(0).get("calledNumber"));
        assertEquals("5000", calls.getJSONObject(0).get("callTimestamp"));
        assertEquals("9", calls.getJSONObject(0).get("callDuration"));
        assertEquals("0633333333", calls.getJSONObject(1).get("calledNumber"));
        assertEquals("3000", calls.getJSONObject(1).get("callTimestamp"));
    }

    @Test
    public void getLastCallLogGivesTheNewestOutgoingCallOrAnError() throws JSONException {
        logCall("0644444444", CallLog.Calls.INCOMING_TYPE, 4000, 8);
        // With only an incoming call in the log there is no outgoing call to return, so the action
        // fails.
        assertStatus(PluginResult.Status.ERROR, run("getLastCallLog", "[]"));

        logCall("0611111111", CallLog.Calls.OUTGOING_TYPE, 1000, 5);
        logCall("0633333333", CallLog.Calls.OUTGOING_TYPE, 3000, 7);
        // The outgoing call at 3000 wins over the one at 1000, and the newer incoming call at 4000
        // is ignored.
        JSONObject call = new JSONObject(run("getLastCallLog", "[]").getMessage());
        assertEquals("0633333333", call.get("calledNumber"));
        assertEquals("3000", call.get("callTimestamp"));
        assertEquals("7", call.get("callDuration"));
    }

    @Test
    public void showPhoneSettingsStartsTheCallOptions() throws JSONException {
        assertStatus(PluginResult.Status.OK, run("showPhoneSettings", "[]"));
        // The intent names an explicit component in the com.android.phone package.
        assertEquals(new ComponentName("com.android.phone", "com.android.phone.GsmUmtsAdditionalCallOptions"),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void getTimestampGivesTheTimeInMilliseconds() throws JSONException {
        // The clock reads bracket the call, so the reply must be the current time in milliseconds.
        long before = System.currentTimeMillis();
        long time = Long.parseLong(run("getTimestamp", "[]").getStrMessage());
        assertTrue(before <= time && time <= System.currentTimeMillis());
    }

    @Test
    public void setInForegroundStartsTheAppsActivityInANewTask() throws JSONException {
        run("setInForeground", "[]");
        // The start is recorded on the application's shadow, not the activity's.
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void unknownActionFails() throws JSONException {
        // An unknown action still returns true from execute, since run asserts it, and reports the
        // failure as an ERROR result.
        PluginResult result = run("dance", "[]");
        assertStatus(PluginResult.Status.ERROR, result);
        assertEquals("No matching action found.", result.getStrMessage());
    }
}
