/*
 * Tests the radio readings the bridge sends to the page. Each test fills the Robolectric telephony
 * and subscription services, calls getLiveSignal (or startScan and stopScan), then replays
 * main-looper tasks to collect the JSON passed to window._signalDispatch. The tests cover how
 * registered and unregistered LTE and NR cells are assigned to the 4g, sim2, or and 5g keys, how
 * SA and NSA are told apart, and the errors for missing permissions or missing cells.
 */
package fr.zallenex.gestrapport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.NetworkRegistrationInfoTestBuilder;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** getLiveSignal et startScan/stopScan appeles par la page via AndroidBridge. */
@RunWith(RobolectricTestRunner.class)
public class SignalTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's TelephonyManager; the cells, network type, operator name and
     * service state set on it are what each reading is expected to reflect.
     */
    private final ShadowTelephonyManager tm =
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

    /**
     * Builds an LTE cell with a fixed EARFCN of 6300; only registration, identity and the three
     * signal values change between tests.
     */
    private static CellInfo lte(boolean registered, int ci, int pci, int rsrp, int rsrq, int rssnr) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(ci).setPci(pci).setEarfcn(6300).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder()
                        .setRsrp(rsrp).setRsrq(rsrq).setRssnr(rssnr).build())
                .build();
    }

    /**
     * Builds an NR cell the same way, with a fixed NR-ARFCN of 632628 and SS-RSRP, SS-RSRQ and
     * SS-SINR as its signal values.
     */
    private static CellInfo nr(boolean registered, long nci, int pci, int rsrp, int rsrq, int sinr) {
        return CellInfoNrBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setNci(nci).setPci(pci).setNrarfcn(632628).build())
                .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder()
                        .setSsRsrp(rsrp).setSsRsrq(rsrq).setSsSinr(sinr).build())
                .build();
    }

    private SignalBridge bridge;
    private WebView wv;

    /**
     * One getLiveSignal call must give exactly one dispatch; if none or several are posted, the
     * assertion fails the test.
     */
    private JSONObject reading() throws Exception {
        bridge.getLiveSignal();
        List<JSONObject> d = Host.dispatches(wv, "_signalDispatch");
        assertEquals(1, d.size());
        return d.get(0);
    }

    private void start(String... granted) {
        MainActivity activity = Host.start(granted);
        bridge = Host.bridge(activity);
        wv = activity.getBridge().getWebView();
    }

    /**
     * Phone state and fine location are granted but camera is not, which these readings don't
     * need.
     */
    private void startWithRadioPermissions() {
        start(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void getLiveSignalDonneOperateursCellulesEtVoisine5g() throws Exception {
        startWithRadioPermissions();
        // Two active subscriptions: the first carrier is expected as operator and the second as
        // sim2_operator.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setCarrierName("Orange").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setCarrierName("Free").buildSubscriptionInfo());
        // A registered LTE cell, a registered NR cell whose RSRQ is unavailable, and an
        // unregistered NR neighbour.
        tm.setAllCellInfo(Arrays.asList(
                lte(true, 0x1A2B3C, 123, -95, -10, 12),
                nr(true, 987654321L, 77, -105, CellInfo.UNAVAILABLE, 3),
                nr(false, 42L, 500, -100, -11, 15)));
        tm.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);

        JSONObject o = reading();
        assertEquals("Orange", o.getString("operator"));
        assertEquals("Free", o.getString("sim2_operator"));
        assertEquals(-95, o.getInt("4g_rsrp"));
        assertEquals(-10, o.getInt("4g_rsrq"));
        assertEquals(12, o.getInt("4g_snr"));
        // The LTE cell id splits into an eNB id and a local cell id: 0x1A2B3C gives 0x1A2B (ci >>
        // 8) and 0x3C (its low 8 bits).
        assertEquals(0x1A2B, o.getInt("4g_enb"));
        assertEquals(0x3C, o.getInt("4g_lcid"));
        assertEquals(123, o.getInt("4g_pci"));
        // The registered NR cell feeds both the sim2 and or_ keys; its unavailable RSRQ leaves
        // or_rsrq out rather than writing a sentinel value.
        assertEquals(-105, o.getInt("sim2_rsrp"));
        assertEquals(-105, o.getInt("or_rsrp"));
        assertFalse(o.has("or_rsrq"));
        assertEquals(987654321L, o.getLong("or_nci"));
        assertEquals(77, o.getInt("or_pci"));
        // The unregistered NR cell is reported under the 5g keys, with 5g_secondary set.
        assertEquals(-100, o.getInt("5g_rsrp"));
        assertEquals(15, o.getInt("5g_snr"));
        assertTrue(o.getBoolean("5g_secondary"));
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, o.getInt("network_type_int"));
        // With the data network type set to LTE, neither SA nor NSA 5G is reported.
        assertFalse(o.getBoolean("is_sa_5g"));
        assertFalse(o.getBoolean("is_nsa_5g"));
    }

    @Test
    public void cellule5gSeuleEnregistreeEstDuSaEtOperateurDeSecours() throws Exception {
        startWithRadioPermissions();
        // No subscriptions are set here, so operator is expected to fall back to the network
        // operator name.
        tm.setNetworkOperatorName("Bouygues");
        tm.setAllCellInfo(Arrays.asList(nr(true, 123456789L, 321, -88, -9, 20)));
        tm.setDataNetworkType(TelephonyManager.NETWORK_TYPE_NR);

        JSONObject o = reading();
        assertEquals("Bouygues", o.getString("operator"));
        assertEquals(-88, o.getInt("5g_rsrp"));
        assertEquals(20, o.getInt("5g_snr"));
        assertEquals(123456789L, o.getLong("5g_nci"));
        assertEquals(321, o.getInt("5g_pci"));
        // A lone registered NR cell on an NR data network counts as SA: it fills the 5g keys
        // directly, with no 5g_secondary and no 4g keys.
        assertFalse(o.has("5g_secondary"));
        assertFalse(o.has("4g_rsrp"));
        assertTrue(o.getBoolean("is_sa_5g"));
    }

    @Test
    public void enNsaLaCelluleLteAncreSertDe5g() throws Exception {
        startWithRadioPermissions();
        tm.setAllCellInfo(Arrays.asList(lte(true, 0x0A0B01, 5, -90, -8, 9)));
        NetworkRegistrationInfo nri = NetworkRegistrationInfoTestBuilder.newBuilder()
                .setAccessNetworkTechnology(TelephonyManager.NETWORK_TYPE_NR)
                .setRegistrationState(NetworkRegistrationInfo.REGISTRATION_STATE_HOME)
                .setDomain(NetworkRegistrationInfo.DOMAIN_PS)
                .build();
        // The only cell is LTE, but the service state carries a home packet-domain registration on
        // NR, which is what marks NSA.
        tm.setServiceState(ServiceStateBuilder.newBuilder().setNetworkRegistrationInfoList(Arrays.asList(nri)).build());

        JSONObject o = reading();
        assertTrue(o.getBoolean("is_nsa_5g"));
        // In NSA the LTE anchor's values (-90, -8, 9) are copied to the 5g keys, flagged by
        // 5g_anchor.
        assertTrue(o.getBoolean("5g_anchor"));
        assertEquals(-90, o.getInt("5g_rsrp"));
        assertEquals(-8, o.getInt("5g_rsrq"));
        assertEquals(9, o.getInt("5g_snr"));
    }

    @Test
    public void getLiveSignalSignaleLesPermissionsEtLAbsenceDeCellules() throws Exception {
        start();
        // Permissions are checked in order: phone state first, then location; once both are
        // granted, an empty cell list gives no_cells.
        assertEquals("permission_denied_phone", reading().getString("error"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("permission_denied_location", reading().getString("error"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tm.setAllCellInfo(Arrays.asList());
        assertEquals("no_cells", reading().getString("error"));
    }

    @Test
    public void startScanLitChaqueSecondeJusquAStopScan() throws Exception {
        startWithRadioPermissions();
        tm.setAllCellInfo(Arrays.asList(lte(true, 0x0A0B01, 5, -90, -8, 9)));
        bridge.startScan();
        // The second call must not start another reading loop, or the count below would be larger.
        bridge.startScan();  // deja en cours : ne lance rien
        Thread.sleep(1500);
        bridge.stopScan();
        Thread.sleep(300);
        List<JSONObject> d = Host.dispatches(wv, "_signalDispatch");
        // About 1.5 s passes before stopScan, and two readings are expected in that time; the
        // sleeps leave margin for thread timing.
        assertEquals(2, d.size());
        assertEquals(-90, d.get(1).getInt("4g_rsrp"));
        Thread.sleep(1200);
        // After stopScan no further reading may be posted, even after more than another second.
        assertTrue(Host.dispatches(wv, "_signalDispatch").isEmpty());
    }
}
