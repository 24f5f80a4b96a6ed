/*
 * Exposes methods that JavaScript in a WebView can call, and answers either with a JSON string or
 * by posting a JavaScript call back to the page. readSignal builds each radio snapshot: it checks
 * permissions, reads carrier names, walks the cell list and merges LTE and NR values under
 * prefixed keys. getLiveSignal sends one snapshot, and startScan and stopScan run a background
 * loop that shares the scanning flag and the scanThread field. installApk downloads a package on
 * its own thread, checks it with isSignedLikeThisApp, then launches the system installer,
 * reporting each stage through dispatchProgress. scanWifi and getConnectedWifi build Wi-Fi JSON
 * with the frequency, capability and information-element helpers at the end.
 */
package fr.zallenex.gestrapport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge JS<->Java :
 * - getLiveSignal() : lecture instantanee
 * - startScan()/stopScan() : scan continu 1s (thread interne)
 * - installApk(url) : download + PackageInstaller (auto-update Android)
 * - setStatusBarStyle(dark) : controle l'icone clair/sombre status bar
 * - openUrl(url) : ouvre une URL dans le navigateur systeme
 * - getAppVersion() : retourne { version_name, version_code, package }
 */
public class SignalBridge {

    /**
     * Used for system services, permission checks, package info and starting activities;
     * setStatusBarStyle does nothing unless it is an Activity.
     */
    private final Context context;
    /**
     * Target of every callback to the page; work is posted to it so that evaluateJavascript runs
     * on its UI thread.
     */
    private final WebView webView;
    /**
     * Kept so stopScan can interrupt the loop; stopScan resets it to null.
     */
    private Thread scanThread;
    /**
     * Read by the scan loop on each pass and checked by startScan so that a second call does not
     * start a second thread.
     */
    private boolean scanning = false;

    public SignalBridge(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /**
     * Reads once on the calling thread and pushes the result to the page's _signalDispatch
     * handler, which is only called if the page has defined it. The JSON text is pasted in as a
     * JavaScript object literal, not as a string.
     */
    @JavascriptInterface
    public void getLiveSignal() {
        try {
            // readSignal reports missing permissions, missing telephony or an empty cell list as
            // an error key in a normal object, so those cases take this success path rather than
            // the catch.
            JSONObject data = readSignal();
            final String json = data.toString();
            webView.post(() -> webView.evaluateJavascript(
                    "if(window._signalDispatch) window._signalDispatch(" + json + ");", null));
        } catch (Exception e) {
            // The message is placed inside a single-quoted JavaScript literal, so single quotes
            // are backslash-escaped to keep the literal closed where intended.
            webView.post(() -> webView.evaluateJavascript(
                    "if(window._signalDispatch) window._signalDispatch({error:'" +
                            e.getMessage().replace("'", "\\'") + "'});", null));
        }
    }

    /**
     * The loop dispatches a snapshot, then sleeps one second. A failed read waits two seconds
     * before retrying, so errors slow the loop instead of ending it. An interrupt from stopScan
     * ends the loop either inside a sleep, via the InterruptedException break, or at the next
     * check of scanning.
     */
    @JavascriptInterface
    public void startScan() {
        if (scanning) return;
        scanning = true;
        scanThread = new Thread(() -> {
            while (scanning) {
                try {
                    JSONObject data = readSignal();
                    final String json = data.toString();
                    webView.post(() -> webView.evaluateJavascript(
                            "if(window._signalDispatch) window._signalDispatch(" + json + ");", null));
                    // The sleep comes after the dispatch, so the first reading goes out right
                    // after start: with a fast read, updates arrive at about 0 s, 1 s, 2 s and so
                    // on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    // An interrupt during this backoff sleep also ends the loop, so stopScan works
                    // even while reads keep failing.
                    try { Thread.sleep(2000); } catch (InterruptedException ie) { break; }
                }
            }
        });
        scanThread.start();
    }

    @JavascriptInterface
    public void stopScan() {
        // The flag is cleared before the interrupt, so a loop that is between sleeps still exits
        // at its next condition check.
        scanning = false;
        if (scanThread != null) {
            scanThread.interrupt();
            // After this, a new startScan call creates a fresh thread rather than reusing the old
            // one.
            scanThread = null;
        }
    }

    /**
     * Returns synchronously, so the JavaScript caller gets the JSON text as the call's return
     * value. version_code comes from getLongVersionCode on API 28 and up and from the int field
     * below that. On failure, double quotes in the message become single quotes so that the
     * hand-built object still parses as JSON.
     */
    @JavascriptInterface
    public String getAppVersion() {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            JSONObject o = new JSONObject();
            o.put("version_name", pi.versionName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                o.put("version_code", pi.getLongVersionCode());
            } else {
                o.put("version_code", pi.versionCode);
            }
            o.put("package", context.getPackageName());
            return o.toString();
        } catch (Exception e) {
            return "{\"error\":\"" + e.getMessage().replace("\"", "'") + "\"}";
        }
    }

    /**
     * Controle l'apparence (couleur) des icones de la barre de statut Android
     * et rend la barre transparente (edge-to-edge).
     * @param isDark true = theme sombre de l'app (icones claires), false = theme clair (icones sombres)
     */
    @JavascriptInterface
    public void setStatusBarStyle(boolean isDark) {
        // Only an Activity has a window to change; for any other Context the call is a no-op.
        if (!(context instanceof Activity)) return;
        final Activity act = (Activity) context;
        // JavaScript interface methods are not called on the UI thread, so the window changes are
        // handed to it here.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Window w = act.getWindow();
                    // Rendre la status bar transparente (edge-to-edge)
                    w.setStatusBarColor(Color.TRANSPARENT);
                    WindowInsetsControllerCompat controller =
                            WindowCompat.getInsetsController(w, w.getDecorView());
                    // If no controller is returned, the bar is still made transparent, but the
                    // icon contrast is left as it was.
                    if (controller != null) {
                        // isDark=true (theme sombre) -> icones claires donc setAppearanceLightStatusBars(false)
                        // isDark=false (theme clair) -> icones sombres donc setAppearanceLightStatusBars(true)
                        controller.setAppearanceLightStatusBars(!isDark);
                    }
                } catch (Exception e) {
                    // Failures are only logged; the page gets no result either way.
                    Log.w("SignalBridge", "setStatusBarStyle: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Ouvre une URL dans le navigateur du systeme (Chrome, Firefox, etc.).
     */
    @JavascriptInterface
    public void openUrl(String url) {
        // A null or empty URL is ignored without any error being sent back.
        if (url == null || url.length() == 0) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is set because the context may not be an Activity. If no app can handle the
            // URI, the failure is only logged.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w("SignalBridge", "openUrl: " + e.getMessage());
        }
    }

    /**
     * Telecharge un APK depuis l'URL et ouvre PackageInstaller.
     * Sur Android 8+, si l'installation d'applis inconnues n'est pas autorisee,
     * ouvre l'ecran de reglage correspondant et s'arrete.
     */
    @JavascriptInterface
    public void installApk(final String url) {
        // Runs on a thread named apk-update, so the method returns at once and the network and
        // file work stay off the caller's thread. The page learns the outcome only through
        // _apkUpdateProgress, in the order start, downloading (repeated), ready and installing, or
        // an error at any step.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // start is sent before the permission check, so a missing install permission shows
                // up on the page as start followed by error.
                dispatchProgress("start", 0, 0, 0, null);
                // 0) Android 8+ : commencer par forcer l'activation "Installer des applis inconnues"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        // On API 26 and up, if the app may not request installs, it reports an
                        // error, opens the per-package settings screen and returns without
                        // downloading; the page must call again once access is granted. If the
                        // check itself throws, that is swallowed and the download goes ahead.
                        if (!context.getPackageManager().canRequestPackageInstalls()) {
                            dispatchProgress("error", 0, 0, 0,
                                "Autorise « Installer des applis inconnues » pour GestRapport (l'écran s'ouvre), puis relance la mise à jour.");
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + context.getPackageName()));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            return;
                        }
                    } catch (Throwable ignore) {}
                }
                try {
                    // 1) Download
                    File updatesDir = new File(context.getCacheDir(), "updates");
                    // The package is always written to one fixed path in the cache directory, so
                    // each run replaces the earlier download and at most one copy is kept.
                    if (!updatesDir.exists()) updatesDir.mkdirs();
                    File apkFile = new File(updatesDir, "GestRapport-update.apk");
                    if (apkFile.exists()) apkFile.delete();

                    // Connection attempts time out after 15 s, and each read after 120 s.
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(120000);
                    conn.setInstanceFollowRedirects(true);
                    conn.connect();
                    // getContentLength gives -1 when the server sends no length; pct then stays 0
                    // and -1 is reported as total.
                    int total = conn.getContentLength();
                    long read = 0, lastDisp = 0;
                    try (InputStream is = conn.getInputStream();
                         FileOutputStream fos = new FileOutputStream(apkFile)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = is.read(buf)) > 0) {
                            fos.write(buf, 0, n);
                            read += n;
                            // Progress is throttled to once more than 50,000 bytes have arrived
                            // since the last report, plus the final byte when the length is known.
                            // With full 8192-byte reads that is every 7 reads (57,344 bytes); for
                            // a total of 3,000,000 bytes, the first report gives pct
                            // 57,344*100/3,000,000 = 1 after integer division.
                            if (read - lastDisp > 50000 || (total > 0 && read == total)) {
                                lastDisp = read;
                                int pct = total > 0 ? (int)(read * 100L / total) : 0;
                                dispatchProgress("downloading", pct, read, total, null);
                            }
                        }
                        fos.flush();
                    } finally {
                        // try-with-resources closes both streams before this finally block runs,
                        // so the disconnect happens after the file is complete.
                        conn.disconnect();
                    }

                    // Verifier que l'APK est bien une version de cette appli (meme paquet, meme signature)
                    if (!isSignedLikeThisApp(apkFile)) {
                        // A package with another name or other signers is deleted before the
                        // throw, and the catch below reports it as an error with a toast.
                        apkFile.delete();
                        throw new Exception("APK invalide : paquet ou signature différents de l'application installée");
                    }

                    dispatchProgress("ready", 100, read, total, null);

                    // 2) Ouvrir PackageInstaller via intent ACTION_VIEW + FileProvider
                    Uri apkUri = FileProvider.getUriForFile(context,
                            context.getPackageName() + ".fileprovider", apkFile);
                    // The content URI built above uses the authority package name +
                    // ".fileprovider"; FileProvider.getUriForFile throws if no provider with that
                    // authority covers the file, which lands in the error path.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    // Read permission on the content URI is granted so the installer can open the
                    // file; NEW_TASK is set because the context may not be an Activity.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    // installing only means the installer screen was launched; the result of the
                    // installation itself is never reported.
                    dispatchProgress("installing", 100, read, total, null);
                } catch (final Exception e) {
                    // The toast is posted through the WebView's handler because it must be shown
                    // from a thread with a Looper, which the download thread lacks.
                    dispatchProgress("error", 0, 0, 0, e.getMessage());
                    webView.post(new Runnable() {
                        @Override public void run() {
                            try {
                                android.widget.Toast.makeText(context,
                                        "Mise à jour échouée : " + e.getMessage(),
                                        android.widget.Toast.LENGTH_LONG).show();
                            } catch (Exception ig) {}
                        }
                    });
                }
            }
        }, "apk-update").start();
    }

    /**
     * Returns true only if the archive declares this app's package name and its signer list
     * contains every signer of the installed app; any missing data or exception gives false. On
     * API 28 and up the archive's full signing history is used unless it has several signers, so
     * an installed signer [A] matches an archive history [A, B], while an archive signed only by
     * [B] fails. Older releases compare the legacy signatures arrays.
     */
    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            String pkg = context.getPackageName();
            Signature[] mine;
            Signature[] theirs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                if (archive == null || archive.signingInfo == null || !pkg.equals(archive.packageName)) return false;
                PackageInfo self = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                if (self.signingInfo == null) return false;
                mine = self.signingInfo.getApkContentsSigners();
                theirs = archive.signingInfo.hasMultipleSigners()
                        ? archive.signingInfo.getApkContentsSigners()
                        : archive.signingInfo.getSigningCertificateHistory();
            } else {
                PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                        PackageManager.GET_SIGNATURES);
                if (archive == null || !pkg.equals(archive.packageName)) return false;
                mine = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
                theirs = archive.signatures;
            }
            // An empty signer array on either side is rejected here, because containsAll would
            // accept an empty list of own signers.
            if (mine == null || mine.length == 0 || theirs == null || theirs.length == 0) return false;
            return Arrays.asList(theirs).containsAll(Arrays.asList(mine));
        } catch (Exception e) {
            Log.w("SignalBridge", "isSignedLikeThisApp: " + e.getMessage());
            return false;
        }
    }

    /**
     * Builds an object with state, pct, downloaded and total, adding error only when one is given,
     * and posts it to the UI thread so it can be called from the download thread. The error text
     * goes through JSONObject quoting instead of manual escaping. The page handler is only called
     * if it exists.
     */
    private void dispatchProgress(String state, int pct, long read, long total, String err) {
        try {
            JSONObject o = new JSONObject();
            o.put("state", state);
            o.put("pct", pct);
            o.put("downloaded", read);
            o.put("total", total);
            if (err != null) o.put("error", err);
            final String js = "if(window._apkUpdateProgress) window._apkUpdateProgress(" + o.toString() + ");";
            webView.post(new Runnable() {
                @Override public void run() { webView.evaluateJavascript(js, null); }
            });
        } catch (Exception e) {
            Log.w("SignalBridge", "dispatchProgress: " + e.getMessage());
        }
    }

    /**
     * Builds one snapshot as a flat JSON object. The early returns are checked in this order:
     * phone permission, fine location, telephony service, then cell list. Each one yields a single
     * error code without _source or _ts. The no_cells case still carries the operator keys,
     * because those are written before the cell list is read.
     */
    private JSONObject readSignal() throws Exception {
        JSONObject out = new JSONObject();

        boolean hasPhonePerm = ActivityCompat.checkSelfPermission(context,
                android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        boolean hasFinePerm = ActivityCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Phone permission is checked first, so when both permissions are missing only
        // permission_denied_phone is reported.
        if (!hasPhonePerm) {
            out.put("error", "permission_denied_phone");
            out.put("error_detail", "READ_PHONE_STATE refused");
            return out;
        }
        // Sur Android 10+ (API 29), la localisation est requise pour getAllCellInfo
        if (!hasFinePerm) {
            out.put("error", "permission_denied_location");
            out.put("error_detail", "ACCESS_FINE_LOCATION required for cell info on Android 10+");
            return out;
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            out.put("error", "no_telephony");
            return out;
        }

        // === Operateur reseau ===
        // CarrierName de chaque slot SIM actif via SubscriptionManager.getActiveSubscriptionInfoList ;
        // fallback getNetworkOperatorName() si SIM1 reste vide.
        String opSim1 = "";
        // Subscriptions map by list position: index 0 fills SIM1, index 1 fills SIM2, and any
        // further entries are ignored. The network operator name is used only when SIM1's carrier
        // is still empty, which includes the case where the subscription lookup threw.
        String opSim2 = "";
        try {
            SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (sm != null) {
                List<SubscriptionInfo> subs = sm.getActiveSubscriptionInfoList();
                if (subs != null) {
                    for (int i = 0; i < subs.size(); i++) {
                        SubscriptionInfo si = subs.get(i);
                        String carrier = si.getCarrierName() != null ? si.getCarrierName().toString() : "";
                        if (i == 0) opSim1 = carrier;
                        else if (i == 1) opSim2 = carrier;
                    }
                }
            }
        } catch (Exception e) { /* ignore */ }
        if (opSim1.isEmpty()) {
            try { opSim1 = tm.getNetworkOperatorName(); } catch (Exception e) {}
        }
        // operator and sim1_operator hold the same value, as do sim2_operator and or_operator.
        out.put("operator", opSim1);
        out.put("sim1_operator", opSim1);
        out.put("sim2_operator", opSim2);
        // compat: or_* = SIM secondaire
        out.put("or_operator", opSim2);

        // === Cellules ===
        // On parcourt toutes les cellules : les registered (serving) fournissent les
        // parametres de chaque SIM, les 5G non-registered servent de valeurs 5G de secours.
        List<CellInfo> cells = tm.getAllCellInfo();
        // A null or empty cell list ends the snapshot with error no_cells.
        if (cells == null || cells.isEmpty()) {
            out.put("error", "no_cells");
            return out;
        }

        // Counts registered LTE and NR cells already handled. The first one gets the primary
        // prefix (4g_ for LTE, 5g_ for NR) and every later one gets sim2_, whose keys each later
        // cell overwrites. For cells [LTE registered, LTE registered, NR unregistered], the result
        // is 4g_*, then sim2_*, then 5g_* with 5g_secondary. Registered cells of other types match
        // neither branch and do not advance the count.
        int servingCount = 0;  // 0 = SIM1 (primaire), >0 = SIM2
        for (CellInfo ci : cells) {
            // Si non registered, on tente quand meme les neighbours 5G
            if (!ci.isRegistered()) {
                // Only the first usable unregistered NR cell is kept, because later ones see
                // 5g_rsrp already set. It is stored only if RSRP is negative, RSRQ is kept only
                // when negative, and SINR is kept only strictly between -50 and 60.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ci instanceof CellInfoNr) {
                    // Cellule 5G non-registered : on remonte quand meme les valeurs radio
                    if (!out.has("5g_rsrp")) {
                        try {
                            CellInfoNr nr = (CellInfoNr) ci;
                            CellSignalStrengthNr ss = (CellSignalStrengthNr) nr.getCellSignalStrength();
                            int rsrp = ss.getSsRsrp();
                            int rsrq = ss.getSsRsrq();
                            int sinr = ss.getSsSinr();
                            if (rsrp != CellInfo.UNAVAILABLE && rsrp < 0) {
                                out.put("5g_rsrp", rsrp);
                                if (rsrq != CellInfo.UNAVAILABLE && rsrq < 0) out.put("5g_rsrq", rsrq);
                                if (sinr != CellInfo.UNAVAILABLE && sinr > -50 && sinr < 60) out.put("5g_snr", sinr);
                                out.put("5g_secondary", true);  // flag : 5G neighbour, pas serving
                            }
                        } catch (Throwable t) { /* ignore */ }
                    }
                }
                continue;
            }

            // Cellule registered = serving cell ou secondary cell (CA)

            // 4G LTE
            if (ci instanceof CellInfoLte) {
                // The prefix is decided before any value is written, so a first registered NR cell
                // pushes every LTE cell that follows into sim2_ keys.
                CellInfoLte lte = (CellInfoLte) ci;
                CellSignalStrengthLte s = lte.getCellSignalStrength();
                String p = (servingCount == 0) ? "4g_" : "sim2_";

                out.put(p + "rsrp", s.getRsrp());
                out.put(p + "rsrq", s.getRsrq());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    out.put(p + "rssnr", s.getRssnr());
                }
                // Alias pour compat ancien format JS (snr = rssnr pour 4G)
                out.put(p + "snr", s.getRssnr());

                // Identite cellule, uniquement si dispo
                CellIdentityLte ident = lte.getCellIdentity();
                // Identity keys are written only when the identity object exists and each value
                // passes its sentinel check, so they can be absent while the signal keys are
                // present.
                if (ident != null) {
                    int ci_val = ident.getCi();
                    if (ci_val != Integer.MAX_VALUE && ci_val != CellInfo.UNAVAILABLE) {
                        // The cell identity is split into the value divided by 256 and the
                        // remainder. For example 20,971,778 gives enb 81,921 (81,921*256 =
                        // 20,971,776) and lcid 2; cellid keeps the full number and celid repeats
                        // lcid.
                        int enb = ci_val / 256;
                        int lcid = ci_val % 256;
                        out.put(p + "enb", enb);
                        out.put(p + "lcid", lcid);
                        // alias compat
                        out.put(p + "celid", lcid);
                        out.put(p + "cellid", ci_val);
                    }
                    int pci = ident.getPci();
                    if (pci != Integer.MAX_VALUE && pci != CellInfo.UNAVAILABLE) out.put(p + "pci", pci);
                    // The key named band receives the EARFCN channel number as returned by the
                    // platform.
                    out.put(p + "band", ident.getEarfcn());
                }

                // Aliases pour compatibilite ancien format JS (4G serving = SIM1 par defaut)
                if (servingCount == 0) {
                    // Only the first registered cell, and only when it is LTE, fills these
                    // unprefixed keys; a snapshot whose first registered cell is NR has none of
                    // them.
                    out.put("rsrp", s.getRsrp());
                    out.put("rsrq", s.getRsrq());
                    out.put("snr", s.getRssnr());
                    if (ident != null) {
                        int ci_val = ident.getCi();
                        if (ci_val != Integer.MAX_VALUE && ci_val != CellInfo.UNAVAILABLE) {
                            out.put("enb_id", ci_val / 256);
                            out.put("cell_id", ci_val % 256);
                            out.put("cell_id_long", ci_val);
                        }
                    }
                }
                servingCount++;
            }
            // 5G NR (Android 10+) — CellInfoNr serving = SIM2 (OR) ou SA en SIM1
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ci instanceof CellInfoNr) {
                // This branch exists only on API 29 and up, where CellInfoNr can be matched.
                CellInfoNr nr = (CellInfoNr) ci;
                CellSignalStrengthNr nrsig = (CellSignalStrengthNr) nr.getCellSignalStrength();
                // 5G registered : si une cellule serving a deja ete vue, c'est le 5G de SIM2 (OR)
                String p;
                // With no registered cell yet, the NR cell takes the 5g_ prefix; otherwise it
                // writes sim2_ keys alongside or over any LTE values there.
                if (servingCount == 0) {
                    // Pas de serving avant -> SA (5G seule)
                    p = "5g_";
                } else {
                    // Serving deja present -> 5G secondaire = SIM2 (OR)
                    p = "sim2_";
                }

                int rsrp = nrsig.getSsRsrp();
                int rsrq = nrsig.getSsRsrq();
                int sinr = nrsig.getSsSinr();
                // Unlike the unregistered path, these values are kept whenever they are not
                // UNAVAILABLE, with no sign or range check.
                if (rsrp != CellInfo.UNAVAILABLE) out.put(p + "rsrp", rsrp);
                if (rsrq != CellInfo.UNAVAILABLE) out.put(p + "rsrq", rsrq);
                if (sinr != CellInfo.UNAVAILABLE) out.put(p + "snr", sinr);

                try {
                    // NR identity keys are filled only on API 30 and up; any error while reading
                    // them is swallowed, so the signal values already stored remain.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            && nr.getCellIdentity() instanceof CellIdentityNr) {
                        CellIdentityNr id = (CellIdentityNr) nr.getCellIdentity();
                        long nci = id.getNci();
                        if (nci != Long.MAX_VALUE && nci != CellInfo.UNAVAILABLE_LONG) {
                            out.put(p + "nci", nci);
                            if (p.equals("5g_")) out.put("5g_nci", nci);
                        }
                        int pci = id.getPci();
                        if (pci != Integer.MAX_VALUE && pci != CellInfo.UNAVAILABLE) {
                            out.put(p + "pci", pci);
                            if (p.equals("5g_")) out.put("5g_pci", pci);
                        }
                        int nrarfcn = id.getNrarfcn();
                        if (nrarfcn != Integer.MAX_VALUE && nrarfcn != CellInfo.UNAVAILABLE) {
                            out.put(p + "nrarfcn", nrarfcn);
                        }
                    }
                } catch (Throwable e) { /* ignore */ }

                // Aliases SA (5G seul, pas de serving LTE)
                if (p.equals("5g_")) {
                    if (rsrp != CellInfo.UNAVAILABLE) out.put("5g_rsrp", rsrp);
                    if (rsrq != CellInfo.UNAVAILABLE) out.put("5g_rsrq", rsrq);
                    if (sinr != CellInfo.UNAVAILABLE) out.put("5g_snr", sinr);
                }
                servingCount++;
            }
        }

        // Aliases compatibilite (format legacy or_*)
        if (out.has("sim2_rsrp")) {
            // or_rsrq and or_snr use opt, so a missing sim2 value becomes null, and org.json
            // removes the key on a null put instead of storing null.
            out.put("or_rsrp", out.get("sim2_rsrp"));
            out.put("or_rsrq", out.opt("sim2_rsrq"));
            out.put("or_snr",  out.opt("sim2_snr"));
        }
        // Each identity key present under sim2_ is mirrored under or_, e.g. sim2_pci 123 also
        // gives or_pci 123; absent keys are skipped.
        String[] sim2Aliases = new String[]{"enb","lcid","celid","cellid","band","nci","pci","nrarfcn"};
        for (String k : sim2Aliases) {
            String src = "sim2_" + k;
            if (out.has(src)) out.put("or_" + k, out.get(src));
        }

        // === Detection NSA / SA + type reseau brut ===
        // networkType : type effectivement attache aux donnees (differe du signaling en NSA)
        // -1 si getDataNetworkType() echoue
        int networkType = -1;
        // networkType stays -1 if getDataNetworkType throws, and that value is still written as
        // network_type_int.
        try {
            networkType = tm.getDataNetworkType();
        } catch (Throwable e) { /* ignore */ }

        // NSA detection : ServiceState > NetworkRegistrationInfo (Android 11+, API 30) OU
        // fallback via ServiceState.toString() parsing "nrState="
        boolean isNsa = false;
        // SA is taken to mean the data network type is NR. NSA is set separately below, and
        // nothing prevents both flags from being true together.
        boolean isSa = (networkType == TelephonyManager.NETWORK_TYPE_NR);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ServiceState ss = tm.getServiceState();
                if (ss != null) {
                    try {
                        // Any registration entry whose access technology is NR and which reports
                        // itself registered sets the NSA flag.
                        List<NetworkRegistrationInfo> nris = ss.getNetworkRegistrationInfoList();
                        if (nris != null) {
                            for (NetworkRegistrationInfo nri : nris) {
                                if (nri.getAccessNetworkTechnology() == TelephonyManager.NETWORK_TYPE_NR
                                        && nri.isRegistered()) {
                                    isNsa = true;
                                }
                            }
                        }
                    } catch (Throwable e) { /* ignore */ }
                    // Fallback : nrState=CONNECTED dans le toString() ServiceState
                    // (presence de "nrState=CONNECTED" indique NSA active)
                    try {
                        // This text search runs even when the list check already succeeded; it can
                        // only turn the flag on, never off.
                        String s = ss.toString();
                        if (s != null && s.contains("nrState=CONNECTED")) isNsa = true;
                    } catch (Throwable e) { /* ignore */ }
                }
            } catch (Throwable e) { /* ignore */ }
        }

        out.put("network_type_int", networkType);
        out.put("is_nsa_5g", isNsa);
        out.put("is_sa_5g", isSa);

        // Si NSA detecte mais pas de 5G NR dedie dans getAllCellInfo(),
        // on copie les params 4G LTE comme aproximation du canal 5G NSA.
        if (isNsa && out.has("4g_rsrp") && !out.has("5g_rsrp")) {
            // En NSA, les parametres RSRP/RSRQ refletent le canal LTE ancre
            out.put("5g_rsrp", out.get("4g_rsrp"));
            // Runs only when NSA was detected, a 4g_rsrp exists and no NR value was stored by
            // either cell path; 5g_rsrq and 5g_snr are copied only if their 4G keys exist, so
            // 5g_snr carries the LTE RSSNR.
            if (out.has("4g_rsrq")) out.put("5g_rsrq", out.get("4g_rsrq"));
            if (out.has("4g_snr")) out.put("5g_snr", out.get("4g_snr"));
            out.put("5g_anchor", true);  // flag : valeurs LTE utilisees comme proxy 5G NSA
        }

        // _source and _ts are added only to full snapshots, never to the early error returns.
        out.put("_source", "android_bridge");
        out.put("_ts", System.currentTimeMillis());
        return out;
    }

    /**
     * Scan WiFi : retourne un tableau JSON des reseaux a portee.
     * Format JSON :
     *   [{"ssid":"...","bssid":"aa:bb...","rssi":-65,"freq":2412,"channel":1,
     *     "band":"2.4 GHz","security":"WPA2","width":"20 MHz","standard":"Wi-Fi 5"}, ...]
     */
    @JavascriptInterface
    public String scanWifi() {
        // Returns a JSON array string synchronously. The startScan request's result is ignored and
        // getScanResults gives the list the platform currently holds, so entries may come from an
        // earlier scan. A failure while processing one access point skips just that entry, while
        // any other failure returns "[]".
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return "[]";
            try { wm.startScan(); } catch (Exception e) { /* ignore */ }
            List<ScanResult> results = wm.getScanResults();
            JSONArray arr = new JSONArray();
            if (results == null) return arr.toString();
            for (ScanResult r : results) {
                try {
                    JSONObject o = new JSONObject();
                    String ssid = (r.SSID != null) ? r.SSID : "";
                    // Android 13+ : SSID via getWifiSsid()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && r.getWifiSsid() != null) {
                        // On API 33 and up the string form of getWifiSsid is used with all double
                        // quotes removed; older releases keep the raw SSID field, or "" if it is
                        // null.
                        ssid = r.getWifiSsid().toString().replace("\"", "");
                    }
                    o.put("ssid", ssid);
                    o.put("bssid", r.BSSID);
                    o.put("rssi", r.level);
                    o.put("freq", r.frequency);
                    o.put("channel", wifiFreqToChannel(r.frequency));
                    o.put("band", wifiBand(r.frequency));
                    o.put("width", channelWidthLabel(r.channelWidth));
                    // Capabilities genere un tableau "[WPA2-PSK-CCMP][ESS]" -> simplifie
                    o.put("secver", simplifyCaps(r.capabilities));
                    // secver and security always receive the same simplified label.
                    o.put("security", simplifyCaps(r.capabilities));
                    // Type d'authentification (PSK, SAE, 802.1X, OWE, Open)
                    o.put("auth", authType(r.capabilities));
                    // Chiffrement (TKIP, CCMP/AES, GCMP)
                    o.put("cipher", cipherAlgo(r.capabilities));
                    // standard is present only on API 30 and up, so pages must handle its absence.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        o.put("standard", wifiStandardLabel(r.getWifiStandard(), r.frequency));
                    }
                    // Information Elements (HT/VHT capabilities, rates, etc.) : API 30+
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try { parseInformationElements(r, o); } catch (Exception ignore) {}
                    }
                    arr.put(o);
                } catch (Exception e) { /* skip un AP */ }
            }
            return arr.toString();
        } catch (Exception e) {
            return "[]";
        }
    }

    /**
     * Retourne l'info du Wi-Fi actuellement connecte (ou {} si aucun).
     * Format JSON : {"ssid":"...","bssid":"...","rssi":-65,"freq":5240,
     *                "channel":48,"band":"5 GHz","linkspeed":866,
     *                "standard":"Wi-Fi 5","connected":true}
     */
    @JavascriptInterface
    public String getConnectedWifi() {
        // Returns "{}" when the Wi-Fi service is missing, when there is no connection info, or
        // when the network id is -1; otherwise connected is always true. Width, security, auth,
        // cipher and information-element keys are added only if a scan entry with the same BSSID
        // is found, and the first match wins.
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return "{}";
            WifiInfo wi = wm.getConnectionInfo();
            if (wi == null || wi.getNetworkId() == -1) return "{}";
            JSONObject o = new JSONObject();
            String ssid = wi.getSSID();
            if (ssid != null) ssid = ssid.replace("\"", "");
            // Quotes are removed first, so the platform's placeholder text is compared unquoted
            // and replaced by "".
            if (ssid == null || ssid.equals("<unknown ssid>")) ssid = "";
            o.put("ssid", ssid);
            String bssid = wi.getBSSID();
            // This placeholder BSSID is reported as "", but the local bssid still holds it for the
            // scan match below.
            if (bssid != null && !bssid.equals("02:00:00:00:00:00")) o.put("bssid", bssid);
            else o.put("bssid", "");
            o.put("rssi", wi.getRssi());
            int freq = 0;
            // If getFrequency throws, freq stays 0, which yields channel 0 and an empty band.
            try { freq = wi.getFrequency(); } catch (Exception ignore) {}
            o.put("freq", freq);
            o.put("channel", wifiFreqToChannel(freq));
            o.put("band", wifiBand(freq));
            o.put("linkspeed", wi.getLinkSpeed());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                o.put("standard", wifiStandardLabel(wi.getWifiStandard(), freq));
            }
            o.put("connected", true);
            // Si on a le scan-result correspondant, recuperer capabilities, channel width, IE
            try {
                List<ScanResult> scans = wm.getScanResults();
                // BSSIDs are compared ignoring case, since the scan list and the connection info
                // may differ in letter case.
                if (scans != null && bssid != null) {
                    for (ScanResult r : scans) {
                        if (bssid.equalsIgnoreCase(r.BSSID)) {
                            o.put("width", channelWidthLabel(r.channelWidth));
                            o.put("secver", simplifyCaps(r.capabilities));
                            o.put("security", simplifyCaps(r.capabilities));
                            o.put("auth", authType(r.capabilities));
                            o.put("cipher", cipherAlgo(r.capabilities));
                            // IE (HT capabilities, rates, etc.) — API 30+ uniquement
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                parseInformationElements(r, o);
                            }
                            break;
                        }
                    }
                }
            } catch (Exception ignore) {}
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Converts a center frequency in MHz to a channel number, or 0 outside the known ranges.
     * Examples: 2412 gives 1, 2437 gives 6, 2484 gives the special channel 14, 5180 gives 36, 5240
     * gives 48, 5955 gives 1 and 6415 gives 93. Frequencies between 5896 and 5954 match no range
     * and give 0.
     */
    private int wifiFreqToChannel(int f) {
        if (f == 2484) return 14;
        if (f >= 2412 && f <= 2472) return (f - 2407) / 5;
        if (f >= 5170 && f <= 5895) return (f - 5000) / 5;
        // 6 GHz Wi-Fi : freq 5950+ ; channel = (freq - 5950) / 5 (1..233)
        if (f >= 5955 && f <= 7115) return (f - 5950) / 5;
        // Zero tells the page no channel could be derived, as with a freq of 0 from
        // getConnectedWifi.
        return 0;
    }

    /**
     * The 5 GHz band ends at 5924, and 6 GHz starts at 5925 as in the 11ax split in
     * wifiStandardLabel; anything outside 2400 to 7125 gives "".
     */
    private String wifiBand(int f) {
        if (f >= 2400 && f < 2500) return "2.4 GHz";
        if (f >= 5000 && f < 5925) return "5 GHz";
        if (f >= 5925 && f <= 7125) return "6 GHz";
        return "";
    }

    private String channelWidthLabel(int w) {
        switch (w) {
            case ScanResult.CHANNEL_WIDTH_20MHZ: return "20 MHz";
            case ScanResult.CHANNEL_WIDTH_40MHZ: return "40 MHz";
            case ScanResult.CHANNEL_WIDTH_80MHZ: return "80 MHz";
            case ScanResult.CHANNEL_WIDTH_160MHZ: return "160 MHz";
            case ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ: return "80+80 MHz";
            // Unknown width codes fall back to "20 MHz", the same label as an explicit 20 MHz, and
            // 320 MHz is recognised only on API 33 and up.
            default:
                // 320 MHz (Wi-Fi 7, API 33+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && w == ScanResult.CHANNEL_WIDTH_320MHZ) return "320 MHz";
                return "20 MHz";
        }
    }

    /**
     * Checks run from strongest to weakest, and the first match wins; this matters because "WPA"
     * is a substring of "WPA2" and "WPA3". A mixed string such as "[WPA2-PSK-CCMP][RSN-SAE-CCMP]"
     * gives WPA3, "RSN" alone counts as WPA2, and "[ESS]" gives "Ouvert".
     */
    private String simplifyCaps(String caps) {
        if (caps == null) return "";
        if (caps.contains("WPA3") || caps.contains("SAE")) return "WPA3";
        if (caps.contains("WPA2") || caps.contains("RSN")) return "WPA2";
        if (caps.contains("WPA")) return "WPA";
        if (caps.contains("WEP")) return "WEP";
        return "Ouvert";
    }

    private String authType(String caps) {
        if (caps == null) return "";
        // Enterprise = authentification 802.1X (RADIUS)
        if (caps.contains("EAP") || caps.contains("802.1X")) return "Enterprise (802.1X)";
        // SAE = Simultaneous Authentication of Equals (WPA3-Personnel)
        if (caps.contains("SAE")) return "WPA3 Personnel (SAE)";
        // OWE = Opportunistic Wireless Encryption (Enhanced Open)
        if (caps.contains("OWE")) return "OWE (Ouvert renforce)";
        // EAP and SAE are tested before PSK, so an enterprise network or a WPA2/WPA3 transition
        // network is not labelled as a plain shared key; "[WPA2-PSK-CCMP][ESS]" gives the PSK
        // label.
        if (caps.contains("PSK")) return "Cle partagee (PSK)";
        if (caps.contains("WEP")) return "WEP";
        return "Ouvert";
    }

    private String cipherAlgo(String caps) {
        if (caps == null) return "";
        // The first match wins, so a mixed "TKIP+CCMP" entry reports CCMP/AES; "-" means none of
        // the listed ciphers appears.
        if (caps.contains("GCMP")) return "GCMP/AES";
        if (caps.contains("CCMP")) return "CCMP/AES";
        if (caps.contains("TKIP")) return "TKIP";
        if (caps.contains("WEP")) return "WEP";
        return "-";
    }

    private String wifiStandardLabel(int std, int freq) {
        switch (std) {
            case ScanResult.WIFI_STANDARD_LEGACY: return "Wi-Fi a/b/g";
            case ScanResult.WIFI_STANDARD_11N: return "Wi-Fi 4";
            case ScanResult.WIFI_STANDARD_11AC: return "Wi-Fi 5";
            case ScanResult.WIFI_STANDARD_11BE: return "Wi-Fi 7";
            case ScanResult.WIFI_STANDARD_11AD: return "WiGig (11ad)";
            // The 5925 MHz limit matches wifiBand's 6 GHz lower bound, so 5955 MHz gives "Wi-Fi
            // 6E" and 5180 MHz gives "Wi-Fi 6". Unknown standards give "".
            case ScanResult.WIFI_STANDARD_11AX:
                // 802.11ax peut etre 2,4/5 GHz (Wi-Fi 6) ou 6 GHz (Wi-Fi 6E)
                return (freq >= 5925) ? "Wi-Fi 6E" : "Wi-Fi 6";
            default: return "";
        }
    }

    /**
     * Parse les Information Elements pour extraire informations avancees :
     *  - mimo : nombre de streams MIMO supportes
     *  - airtime : utilisation canal 802.11k (% airtime occupe)
     *  - ft : support 802.11r Fast Transition
     *  - rrm : support 802.11k Radio Resource Measurement
     *  - btm : support 802.11v BSS Transition Management (steering)
     *  - rates : debits supportes
     *  - basic_rates : debits obligatoires
     */
    private void parseInformationElements(ScanResult r, JSONObject o) throws Exception {
        // Callers only use this on API 30 and up. Each element's bytes are copied into an array
        // and matched on the tag id; keys are written only when their element is found, so any of
        // them may be absent. Rates and stream counts are collected across all elements and
        // written once at the end.
        List<ScanResult.InformationElement> ies = r.getInformationElements();
        if (ies == null) return;
        List<String> rates = new java.util.ArrayList<>();
        List<String> basic = new java.util.ArrayList<>();
        int htStreams = 0;
        int vhtStreams = 0;
        for (ScanResult.InformationElement ie : ies) {
            int tag = ie.getId();
            java.nio.ByteBuffer bb = ie.getBytes();
            if (bb == null) continue;
            byte[] b = new byte[bb.remaining()];
            bb.get(b);
            int len = b.length;

            // Tag 11 : BSS Load (802.11k)
            // Structure : 2 octets station count + 1 octet channel util + 2 octets available capacity
            if (tag == 11 && len >= 3) {
                // The utilization byte is a fraction of 255 converted to a percentage: 128 gives
                // round(50.2) = 50, and 255 gives 100.
                int channelUtil = b[2] & 0xFF;
                o.put("airtime", (int) Math.round(channelUtil * 100.0 / 255.0));
                continue;
            }
            // Tag 54 : Mobility Domain (802.11r Fast Transition)
            if (tag == 54) {
                o.put("ft", true);
                continue;
            }
            // Tag 70 : RM Enabled Capabilities (802.11k)
            if (tag == 70) {
                o.put("rrm", true);
                continue;
            }
            // Tag 127 : Extended Capabilities (802.11v BTM = bit 19)
            // Bit 19 = bit 3 de l'octet index 2
            if (tag == 127 && len >= 3) {
                // 0x08 in octet index 2 is bit 2*8+3 = 19 counted across the whole field.
                int octet2 = b[2] & 0xFF;
                if ((octet2 & 0x08) != 0) o.put("btm", true);
                continue;
            }
            // Rates : tag 1 (Supported) + tag 50 (Extended)
            if (tag == 1 || tag == 50) {
                // Rates from tags 1 and 50 are appended in element order, and duplicates are not
                // removed.
                for (int i = 0; i < len; i++) {
                    // The low seven bits count 500 kbit/s units and the high bit marks a basic
                    // rate. 0x82 gives 2*0.5 = 1 Mbit/s as "1" and also as basic; 0x0B gives
                    // "5.5"; 0x6C gives "54". A zero value is skipped.
                    int raw = b[i] & 0xFF;
                    double rate = (raw & 0x7F) * 0.5;
                    if (rate <= 0) continue;
                    String mbps = (rate == Math.floor(rate))
                        ? String.valueOf((int)rate) : String.valueOf(rate);
                    rates.add(mbps);
                    if ((raw & 0x80) != 0) basic.add(mbps);
                }
                continue;
            }
            // HT Capabilities (tag 45 = 0x2D) : octets 3-6 de la MCS map (1 octet par stream)
            if (tag == 45 && len >= 7) {
                // Bytes 3 to 6 are the per-stream receive MCS bytes, so the last non-zero one sets
                // the count to its index minus 2; bytes 3 and 4 set to 0xFF with 5 and 6 at zero
                // gives 2.
                for (int i = 3; i <= 6; i++) {
                    if ((b[i] & 0xFF) != 0) htStreams = i - 2;
                }
                continue;
            }
            // VHT Capabilities (tag 191 = 0xBF) : 4 octets capabilities + 8 octets Rx/Tx MCS map
            if (tag == 191 && len >= 6) {
                // RX MCS Map : octets 4-5 (2 octets, 2 bits par stream)
                int rxMcsMap = (b[4] & 0xFF) | ((b[5] & 0xFF) << 8);
                // Each stream has a 2-bit field in which 3 means unsupported, and the highest
                // supported stream sets the count. A map of 0xFFFA has fields 2, 2, then 3 for
                // streams 3 to 8, giving 2.
                for (int s = 0; s < 8; s++) {
                    if (((rxMcsMap >> (s * 2)) & 0x03) != 0x03) vhtStreams = s + 1;
                }
            }
        }
        // The larger of the HT and VHT counts is used for both sides of the label, so HT 2 with
        // VHT 4 gives "4x4"; with neither found, mimo is left out.
        int finalStreams = Math.max(htStreams, vhtStreams);
        if (finalStreams > 0) {
            o.put("mimo", finalStreams + "x" + finalStreams);
        }
        if (!rates.isEmpty()) {
            // Rates are joined with ", " in the order they were collected, for example "1, 2, 5.5,
            // 11".
            o.put("rates", android.text.TextUtils.join(", ", rates));
        }
        if (!basic.isEmpty()) {
            o.put("basic_rates", android.text.TextUtils.join(", ", basic));
        }
    }
}
