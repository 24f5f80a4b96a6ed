package fr.zallenex.gestrapport;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Lancement de l'appli sur l'hote Robolectric (pas un test) : mvn -q test -Dtest=Start
 * Construit MainActivity comme au lancement, puis affiche la page chargee et ce que rend AndroidBridge.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Host.start();
        System.out.println("GestRapport : page " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        System.out.println("AndroidBridge.getAppVersion() = " + Host.bridge(activity).getAppVersion());
    }
}
