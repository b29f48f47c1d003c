/*
 * Drives the SignalStrength plugin's MeasureSignals action under Robolectric. start() builds the
 * activity and finds the plugin, then puts a shadowed TelephonyManager in a ready-SIM state. Each
 * test shapes the phone state (cell list, network type, SIM state or operator) and calls measure
 * or measureError, which go through execute. execute runs the plugin call on a separate looper
 * thread. It also sends one signal-strength update from a second thread once the plugin has
 * registered its listener, and stores what the plugin sends back in the shared result field. When
 * a registered cell list exists the answer is "v1", built from those cells; otherwise it is "v2",
 * built from the SIM operator and the update that was sent.
 */
package dz.arpce.jawdati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class SignalStrengthTest {
    /**
     * The tests expect these fixtures to report -83 dBm, asuLevel 15 and level 4 for GSM. The CDMA
     * object gives dBm -90 in a v1 cell but -80 on the v2 path, so the two paths read different
     * values from it.
     */
    static final CellSignalStrengthGsm GSM = CellSignalStrengthGsmBuilder.newBuilder().setRssi(-83).build();
    static final CellSignalStrengthCdma CDMA = new CellSignalStrengthCdma(-80, -60, -90, -60, 8);

    CordovaWebView appView;
    CordovaPlugin plugin;
    ShadowTelephonyManager phone;
    /**
     * execute resets this to null each time, so it stays null when the plugin sends nothing.
     */
    PluginResult result;

    @Before
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        appView = MainActivityTest.appView(activity);
        plugin = appView.getPluginManager().getPlugin("SignalStrength");
        phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        // v2FallsBackToTheSimOperatorAndSignal expects mcc 603 and mnc 2 from this string.
        // errorsComeBackAsErrors cuts it to "60" and expects a NumberFormatException.
        phone.setSimOperator("60302");
        phone.setSimOperatorName("Djezzy");
    }

    /**
     * Runs the action as Cordova does on a phone, on the WebView's JavaBridge looper thread, while
     * the modem reports the signal from its own thread through the listener's binder callback.
     */
    boolean execute(String action, CellSignalStrength signal) throws Exception {
        result = null;
        // A FutureTask carries the plugin's boolean return, or its exception, back to the test
        // thread through get(). The overridden sendPluginResult captures the result instead of
        // sending it to the WebView.
        FutureTask<Boolean> call = new FutureTask<>(() -> plugin.execute(action, new JSONArray(),
                new CallbackContext("SignalStrength1", appView) {
                    @Override
                    public void sendPluginResult(PluginResult pluginResult) {
                        result = pluginResult;
                    }
                }));
        Thread modem = new Thread(() -> {
            try {
                // This polls every 10 ms until the listen flags are exactly
                // LISTEN_SIGNAL_STRENGTHS. If the call ends first, as it does for an unhandled
                // action or an early error, the thread returns without sending anything.
                while (phone.getEventFlags() != PhoneStateListener.LISTEN_SIGNAL_STRENGTHS) {
                    if (call.isDone()) {
                        return;
                    }
                    Thread.sleep(10);
                }
                Thread.sleep(300);
                // The listener's callback is called directly on this thread, not through the main
                // looper, so the plugin has to handle an update that arrives off its own thread.
                phone.getListener().callback.onSignalStrengthsChanged(SignalStrengthBuilder.newBuilder()
                        .setCellSignalStrengths(Collections.singletonList(signal)).build());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A real looper thread apart from the main one, where the call runs as it would under
        // Cordova.
        HandlerThread bridge = new HandlerThread("JavaBridge");
        bridge.start();
        modem.start();
        new Handler(bridge.getLooper()).post(call);
        // Robolectric's main looper only runs its queued work when idled. So anything the plugin
        // posts to it while the call is waiting runs here; without this, such work would never
        // run.
        while (!call.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // This flushes anything posted to the main looper just before the call finished.
        // quitSafely lets the bridge finish pending messages, and join keeps a leftover modem
        // thread from overlapping the next execute.
        shadowOf(Looper.getMainLooper()).idle();
        bridge.quitSafely();
        modem.join();
        // get() rethrows a failure inside plugin.execute as an ExecutionException, which fails the
        // test.
        return call.get();
    }

    JSONObject measure(CellSignalStrength signal) throws Exception {
        assertTrue(execute("MeasureSignals", signal));
        // getStatus returns an int, hence the ordinal. The message is used as the assertion text,
        // so an unexpected error shows what it said.
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    String measureError() throws Exception {
        assertTrue(execute("MeasureSignals", GSM));
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return result.getStrMessage();
    }

    @Test
    public void v1ListsEachRegisteredCell() throws Exception {
        phone.setAllCellInfo(Arrays.asList(
                CellInfoLteBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("603").setMnc("01").build())
                        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build()).build(),
                CellInfoGsmBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("603").setMnc("02").build())
                        .setCellSignalStrength(GSM).build(),
                CellInfoGsmBuilder.newBuilder().setRegistered(false).build(),
                CellInfoWcdmaBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc("603").setMnc("03").build())
                        .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-90).build()).build(),
                new CellInfoCdma(CellInfo.CONNECTION_PRIMARY_SERVING, true, 0,
                        new CellIdentityCdma(7, 8, 9, 0, 0, null, null), CDMA)));

        // Five cells are set, but the unregistered GSM one is dropped, giving a cellCount of 4 in
        // the original order. The CDMA cell carries networkId 7 from its identity and has no mcc
        // or mnc.
        JSONObject answer = measure(GSM);
        assertEquals("v1", answer.getString("code"));
        assertEquals(4, answer.getInt("cellCount"));
        assertEquals("[{\"type\":\"LTE\",\"mcc\":603,\"mnc\":1,\"dBm\":-95,\"asuLevel\":45,\"level\":3},"
                + "{\"type\":\"GSM\",\"mcc\":603,\"mnc\":2,\"dBm\":-83,\"asuLevel\":15,\"level\":4},"
                + "{\"type\":\"W-CDMA\",\"mcc\":603,\"mnc\":3,\"dBm\":-90,\"asuLevel\":30,\"level\":0},"
                + "{\"networkId\":7,\"type\":\"CDMA\",\"dBm\":-90,\"asuLevel\":8,\"level\":2}]",
                answer.getJSONArray("cells").toString());
    }

    @Test
    public void v2FallsBackToTheSimOperatorAndSignal() throws Exception {
        // With no cell list the plugin falls back to v2. UMTS is still expected to report the type
        // "GSM".
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        JSONObject answer = measure(GSM);
        assertEquals("v2", answer.getString("code"));
        assertEquals(1, answer.getInt("cellCount"));
        assertEquals("[{\"carrierName\":\"Djezzy\",\"mcc\":603,\"mnc\":2,\"dBm\":-83,\"level\":4,\"type\":\"GSM\"}]",
                answer.getJSONArray("cells").toString());

        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("LTE", measure(GSM).getJSONArray("cells").getJSONObject(0).getString("type"));

        // With 1xRTT the v2 cell takes its dBm from the CDMA update that was sent, here -80.
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_1xRTT);
        JSONObject cell = measure(CDMA).getJSONArray("cells").getJSONObject(0);
        assertEquals("CDMA", cell.getString("type"));
        assertEquals(-80, cell.getInt("dBm"));
    }

    @Test
    public void eachMeasurementAnswersTheStateAtItsOwnCall() throws Exception {
        // The first call has no cell list and gives v2. After a list is set, the next call gives
        // v1, so each call reads the phone state afresh.
        assertEquals("v2", measure(GSM).getString("code"));
        phone.setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true).build()));
        assertEquals("v1", measure(GSM).getString("code"));
    }

    @Test
    public void errorsComeBackAsErrors() throws Exception {
        phone.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // The error message is the thrown exception's toString, with its class name in front.
        assertEquals("java.lang.Exception: There is no sim card.", measureError());

        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        phone.setSimOperator("60");
        assertTrue(measureError().startsWith("java.lang.NumberFormatException"));
    }

    @Test
    public void otherActionsAreLeftUnhandled() throws Exception {
        // An unknown action returns false and sends nothing. The modem thread then sees the call
        // done and exits.
        assertFalse(execute("Measure", GSM));
        assertEquals(null, result);
    }
}
