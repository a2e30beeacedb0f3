/*
 * Runs the whole app in one WebView that loads its pages from the packaged www assets under a
 * made-up https origin, so requests for that origin never reach the network. ClientLocal
 * intercepts every request for the origin: three API paths go to Relais, and every other path is
 * read from assets. Links to other origins leave the app through Pont. ClientChrome swaps the
 * WebView for the player's fullscreen view, and quitterPleinEcran undoes that swap, also when the
 * back key is pressed. vuePleinEcran and rappelPleinEcran are the shared state, and both are
 * non-null only while fullscreen is shown.
 */
package com.selmedor.iptv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;

/**
 * La WebView charge les ressources packagées (assets/www) sous une origine
 * fictive. Les appels /api/playlist, /api/version et /p sont déroutés vers
 * le relais java (classe Relais).
 */
public class MainActivity extends Activity {

    // Origine fictive des ressources locales.
    static final String ORIGINE = "https://iptv.appli.example";
    /**
     * Asset folder prefix: a request for "/css/a.css" is read from "www/css/a.css".
     */
    private static final String RACINE_ASSETS = "www";

    private WebView web;
    private Relais relais;
    private FrameLayout cadre;
    /**
     * The view handed over by the player for fullscreen, and the callback that must be told when
     * that view goes away; both stay null outside fullscreen.
     */
    private android.view.View vuePleinEcran;
    private WebChromeClient.CustomViewCallback rappelPleinEcran;

    @Override
    protected void onCreate(Bundle etat) {
        super.onCreate(etat);
        // Barre d'état aux couleurs de l'application (bleu du thème).
        getWindow().setStatusBarColor(Color.parseColor("#0B3D91"));

        // Remote inspection of the WebView is enabled only for debuggable builds.
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        relais = new Relais(this);
        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#0d1117"));

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);                           // localStorage
        // Lets a stream start from script without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        // File and content URLs are disabled; all local content arrives through asset interception
        // instead.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        web.setWebViewClient(new ClientLocal());
        web.setWebChromeClient(new ClientChrome());
        // Page script reaches Pont under this name; its methods run on a WebView background
        // thread, not the UI thread.
        web.addJavascriptInterface(new Pont(), "ThorAndroid");

        cadre = new FrameLayout(this);
        cadre.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(cadre);

        // On first start this loads the home page; after recreation, such as a rotation, it
        // restores the history saved in onSaveInstanceState.
        if (etat == null) web.loadUrl(ORIGINE + "/index.html");
        else web.restoreState(etat);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        web.saveState(out);
    }

    @Override protected void onPause() { super.onPause(); web.onPause(); }
    @Override protected void onResume() { super.onResume(); web.onResume(); }

    @Override
    public boolean onKeyDown(int code, KeyEvent ev) {
        // Back is handled in order: leave fullscreen, then go back in page history, otherwise fall
        // through to the default behaviour, which closes the activity.
        if (code == KeyEvent.KEYCODE_BACK) {
            if (vuePleinEcran != null) { quitterPleinEcran(); return true; }
            if (web.canGoBack()) { web.goBack(); return true; }
        }
        return super.onKeyDown(code, ev);
    }

    /**
     * Reverses onShowCustomView step by step and tells the player last; the null guard makes a
     * second call harmless when both the back key and onHideCustomView arrive.
     */
    private void quitterPleinEcran() {
        if (vuePleinEcran == null) return;
        cadre.removeView(vuePleinEcran);
        vuePleinEcran = null;
        web.setVisibility(android.view.View.VISIBLE);
        getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_VISIBLE);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (rappelPleinEcran != null) rappelPleinEcran.onCustomViewHidden();
        rappelPleinEcran = null;
    }

    /** Injecté comme ThorAndroid : pont JS ↔ natif. */
    private class Pont {
        // Ouvre les liens tel: dans le composeur, http(s) dans le navigateur.
        @JavascriptInterface public void ouvrirExterne(String url) {
            // Only tel:, http: and https: URLs are opened, and anything else is dropped; a failure
            // to start an activity is swallowed so the script call never throws.
            if (url == null) return;
            if (url.startsWith("tel:")) {
                try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url))); }
                catch (Exception ignoree) {}
                return;
            }
            if (!url.startsWith("https://") && !url.startsWith("http://")) return;
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Exception ignoree) {}
        }
        // Veille permise : l'écran peut s'éteindre ; sinon il reste allumé.
        @JavascriptInterface public void veille(final boolean permise) {
            // Window flags must change on the UI thread, while interface calls arrive on another
            // thread.
            runOnUiThread(new Runnable() { @Override public void run() {
                if (permise) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }});
        }
    }

    private class ClientLocal extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            String url = req.getUrl().toString();
            // Returning false keeps origin pages in the WebView, where shouldInterceptRequest then
            // serves them.
            if (url.startsWith(ORIGINE)) return false;
            // Liens externes : navigateur du système.
            new Pont().ouvrirExterne(url);
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            Uri uri = req.getUrl();
            // Returning null lets the WebView fetch other hosts itself.
            if (!uri.toString().startsWith(ORIGINE)) return null;
            String chemin = uri.getPath();
            if ("/api/playlist".equals(chemin)) return relais.playlist();
            if ("/api/version".equals(chemin)) return relais.version();
            // The mere presence of brut, with any value or none, selects raw mode; a missing u
            // reaches Relais as null and is refused there with a 400.
            if ("/p".equals(chemin)) {
                String u = uri.getQueryParameter("u");
                boolean brut = uri.getQueryParameter("brut") != null;
                return relais.flux(u, brut);
            }
            // Ressources de l'application packagée.
            if (chemin == null || chemin.equals("/")) chemin = "/index.html";
            // Example: "/" becomes "/index.html", then "index.html", and is opened as asset
            // "www/index.html".
            if (chemin.startsWith("/")) chemin = chemin.substring(1);
            try {
                InputStream in = getAssets().open(RACINE_ASSETS + "/" + chemin);
                return new WebResourceResponse(typeMime(chemin), "utf-8", in);
            } catch (IOException aucun) {
                // A missing asset gives a 404 with no headers and no body.
                return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                        null, null);
            }
        }
    }

    private class ClientChrome extends WebChromeClient {
        @Override
        public void onShowCustomView(android.view.View vue, CustomViewCallback rappel) {
            // Only one fullscreen view is allowed at a time; a second one is dismissed at once
            // through its own callback.
            if (vuePleinEcran != null) { rappel.onCustomViewHidden(); return; }
            vuePleinEcran = vue;
            rappelPleinEcran = rappel;
            vue.setBackgroundColor(Color.BLACK);
            cadre.addView(vue, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            web.setVisibility(android.view.View.GONE);
            getWindow().getDecorView().setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        @Override
        public void onHideCustomView() { quitterPleinEcran(); }
    }

    /**
     * The type is chosen from the extension alone, first match wins: "a.min.js" gives
     * text/javascript, and ".json" falls to application/octet-stream.
     */
    static String typeMime(String p) {
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".js")) return "text/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        return "application/octet-stream";
    }
}
