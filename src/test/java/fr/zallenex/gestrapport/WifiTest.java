/*
 * Tests the Wi-Fi reports the bridge returns as JSON strings. scanWifi turns each scan result into
 * an object with band, channel, width, security, standard and details taken from its information
 * elements. getConnectedWifi describes the current connection and completes it from the scan
 * result with the same SSID and BSSID. Scan results and connection info are built with Robolectric
 * and set on the shadow WifiManager before the bridge method is called.
 */
package fr.zallenex.gestrapport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.WifiScanResultBuilder;

/** scanWifi et getConnectedWifi appeles par la page via AndroidBridge. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    /**
     * Shadow of the application's WifiManager; each test sets its scan results or connection info
     * on it.
     */
    private final ShadowWifiManager wm = shadowOf((WifiManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.WIFI_SERVICE));

    /**
     * Makes an information element from int values; the cast keeps the low 8 bits, so values above
     * 127, such as 0x82 or 0xff, become negative bytes.
     */
    private static ScanResult.InformationElement ie(int id, int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        return new ScanResult.InformationElement(id, 0, b);
    }

    /**
     * Every access point gets an RSSI of -60, and its SSID is wrapped in double quotes, while the
     * tests expect the SSID back without the quotes.
     */
    private static ScanResult ap(String ssid, String bssid, int freq, int width, String caps, int standard,
                                 ScanResult.InformationElement... ies) {
        ScanResult r = new WifiScanResultBuilder().setSsid("\"" + ssid + "\"").setBssid(bssid).setRssi(-60)
                .setFrequency(freq).setChannelWidth(width).setCapabilities(caps)
                .setInformationElements(Arrays.asList(ies)).build();
        // The Wi-Fi standard is set on the built result itself, after the builder chain.
        r.setWifiStandard(standard);
        return r;
    }

    /** Point d'acces 5 GHz WPA3 et ses elements d'information (802.11k/r/v, debits, HT/VHT 2x2). */
    private static ScanResult bureau() {
        // The test expects 5180 MHz to give channel 36 in the 5 GHz band, 80 MHz width, and the
        // RSN-SAE-CCMP capability string to give WPA3 with SAE and CCMP/AES.
        return ap("Bureau", "aa:bb:cc:00:00:01", 5180, ScanResult.CHANNEL_WIDTH_80MHZ,
                "[RSN-SAE-CCMP][ESS]", ScanResult.WIFI_STANDARD_11AX,
                ie(11, 5, 0, 128, 0, 0),
                ie(54, 1, 2, 0),
                ie(70, 0, 0, 0, 0, 0),
                ie(127, 0, 0, 0x08),
                ie(1, 0x82, 0x84, 0x0b, 0x16),
                ie(45, 0, 0, 0, 0xff, 0xff, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                ie(191, 0, 0, 0, 0, 0xfa, 0xff, 0, 0, 0xfa, 0xff, 0, 0));
    }

    private SignalBridge bridge() {
        return Host.bridge(Host.start());
    }

    @Test
    public void scanWifiDonneLesReseauxAPortee() throws Exception {
        wm.setScanResults(Arrays.asList(bureau(),
                ap("Invites", "aa:bb:cc:00:00:02", 2437, ScanResult.CHANNEL_WIDTH_20MHZ,
                        "[WPA2-PSK-TKIP][ESS]", ScanResult.WIFI_STANDARD_11N)));
        // Results are expected back in the order they were set, with bureau() first.
        JSONArray arr = new JSONArray(bridge().scanWifi());
        assertEquals(2, arr.length());

        JSONObject o = arr.getJSONObject(0);
        assertEquals("Bureau", o.getString("ssid"));
        assertEquals("aa:bb:cc:00:00:01", o.getString("bssid"));
        assertEquals(-60, o.getInt("rssi"));
        assertEquals(36, o.getInt("channel"));
        assertEquals("5 GHz", o.getString("band"));
        assertEquals("80 MHz", o.getString("width"));
        assertEquals("WPA3", o.getString("security"));
        assertEquals("WPA3 Personnel (SAE)", o.getString("auth"));
        assertEquals("CCMP/AES", o.getString("cipher"));
        assertEquals("Wi-Fi 6", o.getString("standard"));
        // The airtime, fast transition, radio measurement and BSS transition flags, rates and MIMO
        // values checked here are what the information elements of bureau() are expected to yield.
        assertEquals(50, o.getInt("airtime"));
        assertTrue(o.getBoolean("ft"));
        assertTrue(o.getBoolean("rrm"));
        assertTrue(o.getBoolean("btm"));
        assertEquals("1, 2, 5.5, 11", o.getString("rates"));
        assertEquals("1, 2", o.getString("basic_rates"));
        assertEquals("2x2", o.getString("mimo"));

        assertEquals("Invites", arr.getJSONObject(1).getString("ssid"));
    }

    @Test
    public void bandesCanauxEtSecuritesDesReseaux() throws Exception {
        wm.setScanResults(Arrays.asList(
                ap("Six", "aa:bb:cc:00:00:03", 5975, ScanResult.CHANNEL_WIDTH_160MHZ, "[RSN-OWE-GCMP-256][ESS]",
                        ScanResult.WIFI_STANDARD_11AX),
                ap("Japon", "aa:bb:cc:00:00:04", 2484, ScanResult.CHANNEL_WIDTH_40MHZ, "[WPA2-EAP/SHA1-CCMP][ESS]",
                        ScanResult.WIFI_STANDARD_LEGACY),
                ap("Invites", "aa:bb:cc:00:00:02", 2437, ScanResult.CHANNEL_WIDTH_20MHZ, "[WPA-PSK-TKIP][ESS]",
                        ScanResult.WIFI_STANDARD_11N),
                ap("Ancien", "aa:bb:cc:00:00:05", 2412, ScanResult.CHANNEL_WIDTH_20MHZ, "[WEP][ESS]",
                        ScanResult.WIFI_STANDARD_LEGACY),
                ap("Libre", "aa:bb:cc:00:00:06", 5825, ScanResult.CHANNEL_WIDTH_320MHZ, "[ESS]",
                        ScanResult.WIFI_STANDARD_11BE)));
        JSONArray arr = new JSONArray(bridge().scanWifi());
        // Channels follow the usual mapping: 2.4 GHz uses (f-2407)/5, so 2437 gives 6 and 2412
        // gives 1, with 2484 as channel 14; 5 GHz uses (f-5000)/5, so 5825 gives 165; 6 GHz uses
        // (f-5950)/5, so 5975 gives 5.
        String[][] expected = {
            // channel, band, width, security, auth, cipher, standard
            {"5", "6 GHz", "160 MHz", "WPA2", "OWE (Ouvert renforce)", "GCMP/AES", "Wi-Fi 6E"},
            {"14", "2.4 GHz", "40 MHz", "WPA2", "Enterprise (802.1X)", "CCMP/AES", "Wi-Fi a/b/g"},
            {"6", "2.4 GHz", "20 MHz", "WPA", "Cle partagee (PSK)", "TKIP", "Wi-Fi 4"},
            {"1", "2.4 GHz", "20 MHz", "WEP", "WEP", "WEP", "Wi-Fi a/b/g"},
            {"165", "5 GHz", "320 MHz", "Ouvert", "Ouvert", "-", "Wi-Fi 7"},
        };
        // OWE and EAP are expected as WPA2 with their own auth labels, WPA-PSK-TKIP as WPA, and a
        // bare [ESS] as open with cipher "-"; 11AX counts as Wi-Fi 6E only on 6 GHz.
        for (int i = 0; i < expected.length; i++) {
            JSONObject o = arr.getJSONObject(i);
            String[] got = {String.valueOf(o.getInt("channel")), o.getString("band"), o.getString("width"),
                o.getString("security"), o.getString("auth"), o.getString("cipher"), o.getString("standard")};
            assertArrayEquals(expected[i], got);
        }
    }

    @Test
    public void scanWifiSansResultatDonneUnTableauVide() {
        wm.setScanResults(Arrays.asList());
        // An empty scan gives an empty JSON array rather than null or an error.
        assertEquals("[]", bridge().scanWifi());
    }

    @Test
    public void getConnectedWifiCompleteParLeResultatDeScan() throws Exception {
        SignalBridge bridge = bridge();
        // With no connection info set yet, an empty JSON object is returned.
        assertEquals("{}", bridge.getConnectedWifi());

        WifiInfo wi = ShadowWifiInfo.newInstance();
        ShadowWifiInfo s = shadowOf(wi);
        s.setSSID("Bureau");
        s.setBSSID("aa:bb:cc:00:00:01");
        s.setRssi(-52);
        s.setFrequency(5180);
        s.setLinkSpeed(866);
        s.setNetworkId(3);
        wi.setWifiStandard(ScanResult.WIFI_STANDARD_11AX);
        wm.setConnectionInfo(wi);
        wm.setScanResults(List.of(bureau()));

        JSONObject o = new JSONObject(bridge.getConnectedWifi());
        assertEquals("Bureau", o.getString("ssid"));
        assertEquals("aa:bb:cc:00:00:01", o.getString("bssid"));
        // The RSSI of -52 and the link speed come from the WifiInfo, not from the -60 of the scan
        // result.
        assertEquals(-52, o.getInt("rssi"));
        assertEquals(36, o.getInt("channel"));
        assertEquals("5 GHz", o.getString("band"));
        assertEquals(866, o.getInt("linkspeed"));
        assertEquals("Wi-Fi 6", o.getString("standard"));
        assertTrue(o.getBoolean("connected"));
        // Width, security and MIMO are not set on the WifiInfo, so these values can only come from
        // the bureau() scan result matched to the connection.
        assertEquals("80 MHz", o.getString("width"));
        assertEquals("WPA3", o.getString("security"));
        assertEquals("2x2", o.getString("mimo"));
    }
}
