/*
 * Checks MainActivity under Robolectric through the WebView it builds. The checks cover the
 * packaged page and its "ThorAndroid" bridge, which URLs the client serves from the package, and
 * which URLs it sends to other apps. They also cover the bridge's screen-keep-on switch and the
 * full-screen video view with the back key. Each test gets a fresh activity, WebView and client
 * from demarrer. The static helpers vueWeb and lire are also used by RelaisTest and Lancement.
 */
package com.selmedor.iptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activite;
    private WebView web;
    private WebViewClient client;

    @Before
    public void demarrer() {
        // setup() drives the activity to its resumed state, so the WebView, its clients and the
        // first loadUrl exist before any test runs.
        activite = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = vueWeb(activite);
        client = shadowOf(web).getWebViewClient();
    }

    /**
     * Finds the WebView as the first child of the first child of the content view; any other
     * layout makes the cast fail.
     */
    static WebView vueWeb(MainActivity a) {
        ViewGroup contenu = a.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) contenu.getChildAt(0)).getChildAt(0);
    }

    /**
     * Reads the whole body as UTF-8 and closes the stream, so each response can be read only once.
     */
    static String lire(WebResourceResponse r) throws Exception {
        try (InputStream in = r.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void chargeLaPagePackageeAvecLePont() {
        Intent lanceur = activite.getPackageManager().getLaunchIntentForPackage("com.selmedor.iptv");
        assertEquals(MainActivity.class.getName(), lanceur.getComponent().getClassName());
        assertEquals(MainActivity.ORIGINE + "/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertNotNull(shadowOf(web).getJavascriptInterface("ThorAndroid"));
    }

    @Test
    public void sertLesFichiersPackages() throws Exception {
        WebResourceResponse page = client.shouldInterceptRequest(web,
                new Requete(MainActivity.ORIGINE + "/index.html"));
        assertEquals("text/html", page.getMimeType());
        String html = lire(page);
        assertTrue(html.contains("ThorAndroid"));

        WebResourceResponse racine = client.shouldInterceptRequest(web,
                new Requete(MainActivity.ORIGINE + "/"));
        // A request for the bare root must return the same bytes as /index.html.
        assertEquals(html, lire(racine));

        WebResourceResponse liste = client.shouldInterceptRequest(web,
                new Requete(MainActivity.ORIGINE + "/playlist.m3u8"));
        assertEquals("application/vnd.apple.mpegurl", liste.getMimeType());

        WebResourceResponse absent = client.shouldInterceptRequest(web,
                new Requete(MainActivity.ORIGINE + "/absent.js"));
        assertEquals(404, absent.getStatusCode());

        // null means the client does not intercept, so a URL outside ORIGINE is left to the
        // WebView's own loading.
        assertNull(client.shouldInterceptRequest(web, new Requete("https://ailleurs.example/index.html")));
    }

    @Test
    public void ouvreLesLiensExternesHorsDeLaWebView() {
        ShadowActivity ombre = shadowOf(activite);
        // false keeps same-origin navigation inside the WebView, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, new Requete(MainActivity.ORIGINE + "/autre.html")));
        assertNull(ombre.getNextStartedActivity());

        // A foreign http(s) URL is consumed and opened with ACTION_VIEW in another app.
        assertTrue(client.shouldOverrideUrlLoading(web, new Requete("https://ailleurs.example/")));
        Intent vue = ombre.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vue.getAction());
        assertEquals("https://ailleurs.example/", vue.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, new Requete("tel:0123456789")));
        assertEquals(Intent.ACTION_DIAL, ombre.getNextStartedActivity().getAction());

        // An intent: URL is consumed but starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, new Requete("intent://x#Intent;end")));
        assertNull(ombre.getNextStartedActivity());
    }

    @Test
    public void veilleGardeLEcranAllume() throws Exception {
        Object pont = shadowOf(web).getJavascriptInterface("ThorAndroid");
        // The bridge's class is not named here, so veille is found by reflection and made
        // accessible whatever its visibility.
        Method veille = pont.getClass().getDeclaredMethod("veille", boolean.class);
        veille.setAccessible(true);
        int drapeau = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        // The argument is inverted: false sets FLAG_KEEP_SCREEN_ON and true clears it.
        veille.invoke(pont, false);
        assertEquals(drapeau, activite.getWindow().getAttributes().flags & drapeau);
        veille.invoke(pont, true);
        assertEquals(0, activite.getWindow().getAttributes().flags & drapeau);
    }

    @Test
    public void pleinEcranEtToucheRetour() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Index 0 counts hide calls for the first custom view and index 1 for the second.
        int[] masquee = new int[2];
        View video = new View(activite);
        chrome.onShowCustomView(video, () -> masquee[0]++);
        assertEquals(View.GONE, web.getVisibility());
        assertNotNull(video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activite.getRequestedOrientation());

        // A second show while one view is already up is refused at once by calling its own hide
        // callback; the first view stays.
        chrome.onShowCustomView(new View(activite), () -> masquee[1]++);
        assertEquals(1, masquee[1]);

        KeyEvent retour = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With a custom view showing, back hides it first: the WebView becomes visible again, the
        // video leaves its parent and the orientation is released.
        assertTrue(activite.onKeyDown(KeyEvent.KEYCODE_BACK, retour));
        assertEquals(1, masquee[0]);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertNull(video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activite.getRequestedOrientation());

        // Without a custom view, back goes to the WebView's history when it can go back, and the
        // key is still consumed.
        shadowOf(web).setCanGoBack(true);
        assertTrue(activite.onKeyDown(KeyEvent.KEYCODE_BACK, retour));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }
}
