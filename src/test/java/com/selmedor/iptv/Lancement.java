/*
 * Serves the app on this machine by standing in for the device's WebView: MainActivity is started
 * from its launch intent under Robolectric, then every request a browser makes to a local HTTP
 * server is rebuilt under MainActivity.ORIGINE and handed to the WebView client's
 * shouldInterceptRequest. The resulting WebResourceResponse is copied back as status, headers and
 * body. The method never returns, so the server runs until the process is stopped.
 */
package com.selmedor.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Démarrage sur cette machine : tient lieu de la WebView de l'appareil.
 * MainActivity est lancée sous Robolectric comme par le lanceur ; chaque requête
 * reçue sur http://127.0.0.1:8080 passe par le client de sa WebView, dont la
 * réponse revient au navigateur. Lancer : mvn -q test -Dtest=Lancement
 */
@RunWith(RobolectricTestRunner.class)
public class Lancement {

    @Test
    public void servir() throws Exception {
        // The launch intent is the one the launcher would use, so the activity starts exactly as
        // it does on a device.
        Intent lanceur = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.selmedor.iptv");
        MainActivity activite = Robolectric.buildActivity(MainActivity.class, lanceur).setup().get();
        WebView web = MainActivityTest.vueWeb(activite);
        WebViewClient client = shadowOf(web).getWebViewClient();
        System.out.println("WebView : " + shadowOf(web).getLastLoadedUrl());

        HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        // A cached pool gives each concurrent browser request its own thread, so slow relay calls
        // do not queue behind each other.
        serveur.setExecutor(Executors.newCachedThreadPool());
        serveur.createContext("/", e -> {
            WebResourceResponse r = client.shouldInterceptRequest(web,
                    new Requete(MainActivity.ORIGINE + e.getRequestURI()));
            if (r.getResponseHeaders() != null) r.getResponseHeaders().forEach(e.getResponseHeaders()::set);
            e.getResponseHeaders().set("Content-Type", r.getMimeType()
                    + (r.getEncoding() == null ? "" : "; charset=" + r.getEncoding()));
            // A status of 0 is sent as 200; a length of 0 makes the server use chunked transfer,
            // since the body size is unknown in advance.
            e.sendResponseHeaders(r.getStatusCode() == 0 ? 200 : r.getStatusCode(), 0);
            try (OutputStream out = e.getResponseBody(); InputStream in = r.getData()) {
                // A response with no data still sends its headers, with an empty body.
                if (in != null) in.transferTo(out);
            }
        });
        serveur.start();
        System.out.println("Appli : http://127.0.0.1:8080/");
        // Nothing ever counts this latch down, so the test thread blocks forever and keeps the
        // server alive.
        new CountDownLatch(1).await();
    }
}
