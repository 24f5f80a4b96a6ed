/*
 * Starts the Capacitor bridge activity and asks for phone-state, fine-location and camera
 * permissions if any of them is missing. It then exposes a SignalBridge object to the page's
 * JavaScript under the name AndroidBridge and reloads the WebView. If that injection throws, it
 * tries once more after 500 ms.
 */
package fr.zallenex.gestrapport;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

/**
 * Activité principale.
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Demander les permissions nécessaires si non accordées
        String[] perms = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA
        };
        // One missing permission is enough to request the whole array. The request is
        // asynchronous, so the code below runs without waiting for the user's answer.
        boolean needRequest = false;
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                needRequest = true;
                break;
            }
        }
        if (needRequest) {
            // 1001 is the request code passed back to any permission-result callback.
            ActivityCompat.requestPermissions(this, perms, 1001);
        }

        // Injecter le bridge JS dans le WebView
        try {
            WebView wv = getBridge().getWebView();
            if (wv != null) {
                wv.addJavascriptInterface(new SignalBridge(this, wv), "AndroidBridge");
                // Recharger la page pour que le bridge soit visible côté JS
                wv.post(new Runnable() {
                    @Override public void run() {
                        // Posting defers the reload until after onCreate returns. Errors are
                        // ignored so startup continues.
                        try { wv.reload(); } catch (Exception ignored) {}
                    }
                });
            }
        } catch (Exception e) {
            // Secours si l'injection a échoué : nouvel essai différé
            getBridge().getWebView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The WebView is fetched again when the retry runs. If this attempt
                        // throws, the exception is swallowed and no further retry is scheduled.
                        WebView wv = getBridge().getWebView();
                        wv.addJavascriptInterface(new SignalBridge(MainActivity.this, wv), "AndroidBridge");
                        wv.reload();
                    } catch (Exception ignored) {}
                }
            }, 500);
        }
    }
}
