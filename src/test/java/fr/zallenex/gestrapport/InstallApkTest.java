/*
 * Tests installApk end to end against a local HTTP server. Each test sets whether the app may
 * request installs and what the package manager reads from the downloaded archive, then calls the
 * bridge and waits for the download thread. It then replays the main-thread tasks to collect the
 * progress states posted to the page. The outcome is checked through those states, the cached APK
 * file, the last toast and the activity started next.
 */
package fr.zallenex.gestrapport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** installApk appele par la page via AndroidBridge ; la mise a jour vient d'un serveur local. */
@RunWith(RobolectricTestRunner.class)
public class InstallApkTest {

    private static final String PKG = "fr.zallenex.gestrapport";
    /**
     * Signing certificate given to the installed package in setUp; an archive matches only when
     * archive() is given this same signature.
     */
    private static final Signature MINE = new Signature("0a0b0c0d");

    private HttpServer server;
    private MainActivity activity;
    private ShadowPackageManager pm;
    private File apk;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/maj.apk", ex -> {
            // A body of 120000 zero bytes with its length announced; the success test expects
            // exactly this size on disk and three downloading states for it.
            byte[] body = new byte[120000];
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        server.createContext("/absente.apk", ex -> {
            // A length of -1 means no body, and closing the exchange ends the 404 response.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.start();
        activity = Host.start();
        shadowOf(activity).clearNextStartedActivities();
        pm = shadowOf(activity.getPackageManager());
        // Without this the installed package has no signature to compare the archive against.
        pm.getInternalMutablePackageInfo(PKG).signingInfo = signing(MINE);
        // Path where the download is expected to land; tests check either its size or that it was
        // removed.
        apk = new File(activity.getCacheDir(), "updates/GestRapport-update.apk");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static SigningInfo signing(Signature s) {
        SigningInfo si = new SigningInfo();
        shadowOf(si).setSignatures(new Signature[] {s});
        return si;
    }

    /** Ce que le gestionnaire de paquets lit dans l'APK telecharge. */
    private void archive(String pkg, Signature s) {
        PackageInfo a = new PackageInfo();
        a.packageName = pkg;
        a.signingInfo = signing(s);
        pm.setPackageArchiveInfo(apk.getAbsolutePath(), a);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The download runs on a thread named apk-update, so every live thread of that name is joined,
     * up to 20 s each, before the main looper is drained; progress posted after the call returns
     * would otherwise be missed.
     */
    private List<String> install(String url) throws Exception {
        Host.bridge(activity).installApk(url);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("apk-update")) t.join(20000);
        }
        List<String> states = new ArrayList<>();
        // Each window._apkUpdateProgress(json) call seen by the page gives one state, in posting
        // order.
        for (JSONObject o : Host.dispatches(activity.getBridge().getWebView(), "_apkUpdateProgress")) {
            states.add(o.getString("state"));
        }
        return states;
    }

    @Test
    public void installApkTelechargeVerifieEtOuvreLInstalleur() throws Exception {
        pm.setCanRequestPackageInstalls(true);
        archive(PKG, MINE);
        List<String> states = install(url("/maj.apk"));
        // One start, three downloading updates for the 120000-byte body, ready once it is checked,
        // then installing when the installer is opened.
        assertEquals(List.of("start", "downloading", "downloading", "downloading", "ready", "installing"), states);
        assertEquals(120000, apk.length());

        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The installer receives a FileProvider content URI under the app's authority rather than
        // a file path, with read permission granted on it.
        assertEquals(Uri.parse("content://" + PKG + ".fileprovider/updates/GestRapport-update.apk"), i.getData());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void sansAutorisationOuvreLeReglageSansTelecharger() throws Exception {
        pm.setCanRequestPackageInstalls(false);
        // Without install permission the flow stops right after start, before any byte is fetched,
        // and sends the user to the unknown-sources setting for this package.
        assertEquals(List.of("start", "error"), install(url("/maj.apk")));
        assertFalse(apk.exists());
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        assertEquals(Uri.parse("package:" + PKG), i.getData());
    }

    @Test
    public void unApkDUnAutrePaquetOuDUneAutreSignatureEstRefuse() throws Exception {
        pm.setCanRequestPackageInstalls(true);
        archive(PKG, new Signature("0f0f0f0f"));
        // Index 4 is the step after start and the three downloading updates, where the package and
        // signature check fails; the rejected file is removed and a failure toast is shown.
        assertEquals("error", install(url("/maj.apk")).get(4));
        assertFalse(apk.exists());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Mise à jour échouée"));

        // The right signature with another package name must be refused the same way, with no
        // installer opened.
        archive("com.exemple.autre", MINE);
        assertEquals("error", install(url("/maj.apk")).get(4));
        assertFalse(apk.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unTelechargementEchoueFinitEnErreur() throws Exception {
        pm.setCanRequestPackageInstalls(true);
        assertEquals(List.of("start", "error"), install(url("/absente.apk")));
        // A 404, and then a refused connection once the server is stopped, both end straight after
        // start.
        server.stop(0);
        assertEquals(List.of("start", "error"), install(url("/maj.apk")));
    }
}
