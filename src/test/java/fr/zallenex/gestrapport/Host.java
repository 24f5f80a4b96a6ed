package fr.zallenex.gestrapport;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Part de l'hote (Robolectric) : le WebView de l'appareil, les permissions accordees,
 * puis MainActivity construite comme l'appli la lance.
 */
final class Host {
    private Host() {}

    static MainActivity start(String... granted) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** L'objet JavaScript AndroidBridge injecte par MainActivity. */
    static SignalBridge bridge(MainActivity activity) {
        return (SignalBridge) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("AndroidBridge");
    }

    /** Execute les taches du thread principal une a une et rend chaque appel window.fn(json) vu par la page. */
    static List<JSONObject> dispatches(WebView wv, String fn) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            String js = shadowOf(wv).getLastEvaluatedJavascript();
            if (js == null || !js.contains("window." + fn + "(")) continue;
            out.add(new JSONObject(js.substring(js.indexOf("window." + fn + "(") + fn.length() + 8,
                    js.lastIndexOf(");"))));
            wv.evaluateJavascript("", null);
        }
        return out;
    }
}
