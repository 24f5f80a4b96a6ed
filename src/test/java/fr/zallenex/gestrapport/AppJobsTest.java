/*
 * Robolectric tests that start MainActivity through Host, take the object injected as
 * AndroidBridge and call three of its page-facing methods directly. They check the version JSON,
 * the status bar look and the browser intent that each call produces.
 */
package fr.zallenex.gestrapport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Window;

import androidx.core.view.WindowCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** getAppVersion, setStatusBarStyle, openUrl appeles par la page via AndroidBridge. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    @Test
    public void getAppVersionDonneLaVersionDuManifeste() throws Exception {
        // getAppVersion returns a JSON string, so it is parsed before its fields are read; the
        // expected values are those of the test manifest.
        JSONObject v = new JSONObject(Host.bridge(Host.start()).getAppVersion());
        assertEquals("1.0", v.getString("version_name"));
        assertEquals(1, v.getLong("version_code"));
        assertEquals("fr.zallenex.gestrapport", v.getString("package"));
    }

    @Test
    public void setStatusBarStyleChoisitLaCouleurDesIcones() {
        MainActivity activity = Host.start();
        Window w = activity.getWindow();
        Host.bridge(activity).setStatusBarStyle(false);
        // false is expected to leave a transparent bar (color 0) with the light appearance, which
        // means dark icons; true below turns the light appearance off.
        assertEquals(0, w.getStatusBarColor());
        assertTrue(WindowCompat.getInsetsController(w, w.getDecorView()).isAppearanceLightStatusBars());
        Host.bridge(activity).setStatusBarStyle(true);
        assertFalse(WindowCompat.getInsetsController(w, w.getDecorView()).isAppearanceLightStatusBars());
    }

    @Test
    public void openUrlOuvreLeNavigateurSaufUrlVide() {
        MainActivity activity = Host.start();
        shadowOf(activity).clearNextStartedActivities();
        Host.bridge(activity).openUrl("");
        Host.bridge(activity).openUrl(null);
        // Neither the empty string nor null may start anything; the queue was cleared first so
        // that launches made during startup don't count.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Host.bridge(activity).openUrl("https://example.org/rapport");
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("https://example.org/rapport"), i.getData());
        // Masking keeps the check true whatever other flags the intent carries, as long as
        // NEW_TASK is set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
