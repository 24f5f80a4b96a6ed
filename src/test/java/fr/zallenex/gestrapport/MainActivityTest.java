package fr.zallenex.gestrapport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void demarrageInjecteAndroidBridgeEtDemandeLesPermissions() {
        MainActivity activity = Host.start();
        WebView wv = activity.getBridge().getWebView();
        assertEquals("https://localhost", shadowOf(wv).getLastLoadedUrl());
        assertTrue(Host.bridge(activity) instanceof SignalBridge);
        // Running the pending main-thread tasks is expected to trigger exactly one reload of the
        // page.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(wv).getReloadInvocations());

        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, req.requestCode);
        // Request code 1001, with phone state, fine location and camera permissions in that order.
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA},
                req.requestedPermissions);
    }

    @Test
    public void rienNEstDemandeQuandToutEstAccorde() {
        MainActivity activity = Host.start(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // With all three permissions granted no request is made, and the bridge is still injected.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNotNull(Host.bridge(activity));
    }
}
