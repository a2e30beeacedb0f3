/*
 * Drives the activity's relay endpoints as the WebView would call them, against a local HTTP
 * server whose replies come from the routes map. System properties point the playlist and version
 * fetches at that server before the activity is built. The tests cover playlist caching with its
 * fallbacks, the version manifest, manifest rewriting through /p, and segment passthrough. appels
 * counts upstream hits so a test can tell whether the cache answered.
 */
package com.selmedor.iptv;

import static com.selmedor.iptv.MainActivityTest.lire;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Le relais tel que la WebView l'appelle, face à un serveur HTTP local. */
@RunWith(RobolectricTestRunner.class)
public class RelaisTest {

    /**
     * One-entry playlist returned by the upstream server.
     */
    private static final String LISTE = "#EXTM3U\n#EXTINF:-1,En ligne\nhttp://flux.example/1.m3u8\n";
    /**
     * HLS manifest with a relative key URI, a relative segment and an absolute segment on another
     * host, to test how each is rewritten.
     */
    private static final String MANIFESTE = "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"cle.bin\"\n"
            + "seg1.ts\nhttp://autre.example/seg2.ts\n";

    // chemin -> {statut, type (ou Location si elle commence par /), corps}
    private final Map<String, String[]> routes = new HashMap<>();
    /**
     * Incremented on every request the local server receives, whatever the path.
     */
    private final AtomicInteger appels = new AtomicInteger();
    private HttpServer serveur;
    private String base;
    private MainActivity activite;
    private WebView web;
    private WebViewClient client;

    @Before
    public void demarrer() throws Exception {
        // Port 0 takes a free port, which is read back into base after start.
        serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveur.createContext("/", e -> {
            appels.incrementAndGet();
            String[] r = routes.getOrDefault(e.getRequestURI().getPath(),
                    new String[] {"404", "text/plain", "absent"});
            // A second field starting with "/" becomes a redirect Location instead of a
            // Content-Type.
            e.getResponseHeaders().set(r[1].startsWith("/") ? "Location" : "Content-Type", r[1]);
            byte[] corps = r[2].getBytes(UTF_8);
            // A length of -1 tells the server there is no body, as for the empty redirect.
            e.sendResponseHeaders(Integer.parseInt(r[0]), corps.length == 0 ? -1 : corps.length);
            e.getResponseBody().write(corps);
            e.close();
        });
        serveur.start();
        base = "http://127.0.0.1:" + serveur.getAddress().getPort();
        // The activity is built only after these are set, so the relay fetches from the local
        // server.
        System.setProperty("relais.playlist", base + "/liste.m3u8");
        System.setProperty("relais.version", base + "/version.json");
        activite = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = MainActivityTest.vueWeb(activite);
        client = shadowOf(web).getWebViewClient();
    }

    @After
    public void arreter() {
        serveur.stop(0);
        // Cleared so a later test does not reach this server after it has stopped.
        System.clearProperty("relais.playlist");
        System.clearProperty("relais.version");
    }

    private WebResourceResponse demander(String chemin) {
        return client.shouldInterceptRequest(web, new Requete(MainActivity.ORIGINE + chemin));
    }

    private static String viaRelais(String url) {
        // URLEncoder uses form encoding and turns spaces into "+"; those are replaced with "%20"
        // so the expected URLs match what the relay writes.
        return "/p?u=" + URLEncoder.encode(url, UTF_8).replace("+", "%20");
    }

    private static String provenance(WebResourceResponse r) {
        return r.getResponseHeaders().get("X-Provenance");
    }

    @Test
    public void playlistEnLigneMiseEnCachePuisServieDuCache() throws Exception {
        routes.put("/liste.m3u8", new String[] {"200", "audio/x-mpegurl", LISTE});
        WebResourceResponse r = demander("/api/playlist");
        // The X-Provenance value arrives URL-encoded.
        assertEquals("en%20ligne", provenance(r));
        assertEquals(LISTE, lire(r));
        File cache = new File(activite.getFilesDir(), "playlist.m3u8");
        assertEquals(LISTE, Files.readString(cache.toPath()));

        r = demander("/api/playlist");
        assertEquals("cache", provenance(r));
        assertEquals(LISTE, lire(r));
        // The second request is answered from the file written by the first, so the server is
        // called only once.
        assertEquals(1, appels.get());
    }

    @Test
    public void playlistReplieSurLAncienCachePuisSurLInstantane() throws Exception {
        File cache = new File(activite.getFilesDir(), "playlist.m3u8");
        Files.writeString(cache.toPath(), "#EXTM3U\nancienne\n");
        // Backdates the cache by 7 × 3,600,000 ms, seven hours; with no upstream route the relay
        // still serves the old file.
        cache.setLastModified(System.currentTimeMillis() - 7L * 3600_000L);
        WebResourceResponse r = demander("/api/playlist");
        assertEquals("cache", provenance(r));
        assertEquals("#EXTM3U\nancienne\n", lire(r));

        assertTrue(cache.delete());
        // An HTML reply in place of a playlist is rejected, and the bundled www/playlist.m3u8
        // asset is served instead.
        routes.put("/liste.m3u8", new String[] {"200", "text/html", "<html>panne</html>"});
        r = demander("/api/playlist");
        assertEquals("instantan%C3%A9", provenance(r));
        try (InputStream in = activite.getAssets().open("www/playlist.m3u8")) {
            assertEquals(new String(in.readAllBytes(), UTF_8), lire(r));
        }
        // The rejected reply is not written to the cache.
        assertFalse(cache.exists());
    }

    @Test
    public void versionRelayeeOuErreur502() throws Exception {
        String json = "{\"version\":\"2.0\",\"url\":\"https://editeur.example/\"}";
        routes.put("/version.json", new String[] {"200", "application/json", json});
        WebResourceResponse r = demander("/api/version");
        assertEquals("application/json", r.getMimeType());
        assertEquals(json, lire(r));

        routes.remove("/version.json");
        r = demander("/api/version");
        // A missing upstream manifest becomes a 502 with a text body.
        assertEquals(502, r.getStatusCode());
        assertEquals("manifeste absent", lire(r));
    }

    @Test
    public void versionDeboguableSuitMajUrl() throws Exception {
        routes.put("/autre.json", new String[] {"200", "application/json", "{\"version\":\"3.0\"}"});
        // A debuggable build reads maj_url.txt from the external files directory; its trimmed line
        // replaces the version URL.
        activite.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Files.writeString(new File(activite.getExternalFilesDir(null), "maj_url.txt").toPath(),
                base + "/autre.json\n");
        assertEquals("{\"version\":\"3.0\"}", lire(demander("/api/version")));
    }

    @Test
    public void fluxManifesteReecritApresRedirection() throws Exception {
        // After the 302, relative URIs are resolved against the final /chaine/ URL. Every URI,
        // including the quoted key URI and the absolute foreign segment, is sent back through /p.
        routes.put("/redirection", new String[] {"302", "/chaine/index.m3u8", ""});
        routes.put("/chaine/index.m3u8", new String[] {"200", "application/vnd.apple.mpegurl", MANIFESTE});
        routes.put("/direct", new String[] {"200", "text/plain", MANIFESTE});

        WebResourceResponse r = demander(viaRelais(base + "/redirection"));
        assertEquals("application/vnd.apple.mpegurl", r.getMimeType());
        assertEquals("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + viaRelais(base + "/chaine/cle.bin")
                + "\"\n" + viaRelais(base + "/chaine/seg1.ts") + "\n"
                + viaRelais("http://autre.example/seg2.ts") + "\n", lire(r));

        // With no redirect, seg1.ts resolves against the server root.
        assertTrue(lire(demander(viaRelais(base + "/direct"))).contains(viaRelais(base + "/seg1.ts")));

        // brut=1 returns the manifest unchanged as text/plain.
        r = demander(viaRelais(base + "/chaine/index.m3u8") + "&brut=1");
        assertEquals("text/plain", r.getMimeType());
        assertEquals(MANIFESTE, lire(r));
    }

    @Test
    public void fluxSegmentEtErreurs() throws Exception {
        // The charset parameter is removed from the segment's MIME type, and a sandbox CSP header
        // is added.
        routes.put("/segment.ts", new String[] {"200", "video/mp2t; charset=binary", "DONNEES"});
        WebResourceResponse r = demander(viaRelais(base + "/segment.ts"));
        assertEquals("video/mp2t", r.getMimeType());
        assertEquals("sandbox", r.getResponseHeaders().get("Content-Security-Policy"));
        assertEquals("DONNEES", lire(r));

        // A non-HTTP scheme is refused with 400 without contacting any server; an upstream 404
        // passes through.
        assertEquals(400, demander(viaRelais("ftp://flux.example/segment.ts")).getStatusCode());
        assertEquals(404, demander(viaRelais(base + "/absent.ts")).getStatusCode());
    }
}
