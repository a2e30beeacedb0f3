/*
 * Answers the three API paths that the WebView intercepts, returning each answer as a buffered or
 * streamed WebResourceResponse. playlist keeps a copy in the app's files directory and falls back
 * from network, to the stale copy, to the packaged asset. version fetches a JSON manifest. flux
 * fetches any http(s) URL and rewrites every address inside HLS manifests, so that later variant
 * and segment requests come back through /p. All network access goes through ouvrir, which follows
 * redirects itself, and failures become small text/plain answers built by erreur.
 */
package com.selmedor.iptv;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Relais local de la WebView :
 *  - playlist(): sert une copie en cache (appareil), rafraîchie toutes
 *    les 6 heures ;
 *  - version(): relaie le manifeste de version distant ;
 *  - flux(): relaie les flux et réécrit les URL des manifestes m3u8
 *    pour qu'elles repassent par le relais.
 */
class Relais {

    /**
     * Default playlist address; the system property relais.playlist overrides it at each call.
     */
    private static final String SOURCE_PLAYLIST =
        "https://raw.githubusercontent.com/Free-TV/IPTV/master/playlist.m3u8";

    // Manifeste de version.
    private static final String SOURCE_VERSION =
        "https://www.editeur.example/tele-gratuite/version.json";

    /**
     * Browser-like user agent sent with every outgoing request.
     */
    private static final String AGENT =
        "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 "
        + "(KHTML, like Gecko) Chrome/128.0 Mobile Safari/537.36";

    /**
     * 6 × 60 × 60 × 1000 = 21 600 000 ms.
     */
    private static final long MAJ_PLAYLIST = 6L * 60L * 60L * 1000L; // 6 h

    private final Context ctx;
    /**
     * The path is fixed at construction; the file itself may not exist yet.
     */
    private final File cache;

    Relais(Context contexte) {
        ctx = contexte;
        cache = new File(contexte.getFilesDir(), "playlist.m3u8");
    }

    // ---------------------------------------------------------------------
    // Playlist : cache local ; rafraîchie si de plus de 6 h ; repli sur
    // le cache puis sur la playlist packagée.
    // ---------------------------------------------------------------------
    synchronized WebResourceResponse playlist() {
        // The method is synchronized so concurrent playlist requests never write and read the
        // cache file at the same time. donnees stays null until a source yields bytes, and
        // provenance records which source did.
        byte[] donnees = null;
        String provenance = "";
        // A file written 5 h ago is fresh and served without network access; at 7 h, or if it is
        // missing, a download is tried.
        boolean fraiche = cache.exists()
            && System.currentTimeMillis() - cache.lastModified() < MAJ_PLAYLIST;
        if (fraiche) { donnees = lireFichier(cache); provenance = "cache"; }
        else {
            try {
                HttpURLConnection c = ouvrir(System.getProperty("relais.playlist", SOURCE_PLAYLIST));
                // An HTTP error status surfaces here as an IOException and is handled like a
                // network failure.
                donnees = toutLire(c.getInputStream());
                c.disconnect();
                // Decodes at most the first 64 bytes and trims them, so leading whitespace is
                // tolerated; a body not starting with #EXTM3U, such as an HTML error page, counts
                // as a failure and leaves the existing cache untouched.
                String entete = new String(donnees, 0, Math.min(donnees.length, 64),
                        StandardCharsets.UTF_8).trim();
                if (entete.startsWith("#EXTM3U")) {
                    // Un échec d'écriture du cache n'empêche pas de servir la playlist ;
                    // le fichier tronqué est supprimé.
                    try (FileOutputStream fo = new FileOutputStream(cache)) {
                        fo.write(donnees);
                    } catch (IOException ecriture) { cache.delete(); }
                    provenance = "en ligne";
                } else donnees = null;
            } catch (IOException aucun) { donnees = null; }
            // A stale copy is preferred over the packaged one.
            if (donnees == null && cache.exists()) {
                donnees = lireFichier(cache); provenance = "cache";
            } else if (donnees != null) provenance = "en ligne";
        }
        if (donnees == null) {
            try {
                // Last resort is the playlist shipped in the assets; only if that is also missing
                // does the page get a 500.
                donnees = toutLire(ctx.getAssets().open("www/playlist.m3u8"));
                provenance = "instantané";
            } catch (IOException aucun) {
                return erreur(500, "playlist absente");
            }
        }
        Map<String, String> h = new HashMap<>();
        // The header value is URL-encoded to stay ASCII: "instantané" becomes "instantan%C3%A9"
        // and "en ligne" becomes "en%20ligne".
        h.put("X-Provenance", encoder(provenance));
        // no-store makes the WebView ask again every time, so the freshness check runs on each
        // load.
        h.put("Cache-Control", "no-store");
        return new WebResourceResponse("application/vnd.apple.mpegurl", "utf-8",
                200, "OK", h, new ByteArrayInputStream(donnees));
    }

    // ---------------------------------------------------------------------
    // Manifeste de version.
    // ---------------------------------------------------------------------
    WebResourceResponse version() {
        // The relais.version property overrides the default manifest address.
        String source = System.getProperty("relais.version", SOURCE_VERSION);
        if ((ctx.getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // En mode débogable, un fichier maj_url.txt peut pointer vers
            // un autre manifeste ; relu à chaque appel.
            File marque = new File(ctx.getExternalFilesDir(null), "maj_url.txt");
            // The trimmed contents of this file become the source, and it is reread on every call,
            // so an edit takes effect without a restart; an unreadable file gives null and keeps
            // the previous source.
            byte[] contenuMarque = marque.exists() ? lireFichier(marque) : null;
            if (contenuMarque != null)
                source = new String(contenuMarque, StandardCharsets.UTF_8).trim();
        }
        try {
            HttpURLConnection c = ouvrir(source);
            // Only an exact 200 is accepted; a 204, or a 3xx that ouvrir returned for lack of a
            // Location header, becomes a 502.
            if (c.getResponseCode() != 200) {
                c.disconnect();
                return erreur(502, "manifeste absent");
            }
            byte[] d = toutLire(c.getInputStream());
            c.disconnect();
            return new WebResourceResponse("application/json", "utf-8",
                    200, "OK", sansCache(), new ByteArrayInputStream(d));
        } catch (IOException | IllegalArgumentException e) {
            // Any fetch or read failure is reported to the page as offline.
            return erreur(502, "hors ligne");
        }
    }

    // ---------------------------------------------------------------------
    // Relais des flux. Avec brut, le contenu est renvoyé tel quel en
    // text/plain ; sinon les manifestes sont réécrits et les segments
    // relayés avec leur type MIME.
    // ---------------------------------------------------------------------
    WebResourceResponse flux(String url, boolean brut) {
        // Only absolute http(s) addresses are accepted; null, relative or other schemes get a 400
        // before any connection is made.
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://")))
            return erreur(400, "adresse refusée");
        try {
            HttpURLConnection c = ouvrir(url);
            int code = c.getResponseCode();
            // An upstream status of 400 or above is passed on unchanged, for example 404 stays 404
            // with body "flux refusé".
            if (code >= 400) {
                c.disconnect();
                return erreur(code, "flux refusé");
            }
            String ctMime = c.getContentType() == null
                ? "application/octet-stream" : c.getContentType();
            // This is the address reached after ouvrir followed redirects, and relative manifest
            // entries resolve against it.
            String urlFin = c.getURL().toString();
            // Peeks at most 16 bytes and pushes them back, so every later read still sees the full
            // body. A single read may return fewer bytes, or -1 on an empty body, in which case
            // entete is empty.
            PushbackInputStream clair =
                new PushbackInputStream(c.getInputStream(), 16);
            byte[] tete = new byte[16];
            int lu = clair.read(tete);
            if (lu > 0) clair.unread(tete, 0, lu);
            String entete = lu > 0
                ? new String(tete, 0, lu, StandardCharsets.UTF_8).trim() : "";

            // Raw mode skips detection and rewriting and buffers the whole body as text.
            if (brut) {
                byte[] d = toutLire(clair);
                c.disconnect();
                return new WebResourceResponse("text/plain", "utf-8", 200, "OK",
                        sansCache(), new ByteArrayInputStream(d));
            }

            // Any one test is enough: a type containing "mpegurl", a .m3u8 or .m3u path, or a body
            // starting with #EXTM3U, as with a manifest served as text/plain.
            String cheminU = c.getURL().getPath().toLowerCase(Locale.ROOT);
            boolean manifeste = ctMime.toLowerCase(Locale.ROOT).contains("mpegurl")
                || cheminU.endsWith(".m3u8") || cheminU.endsWith(".m3u")
                || entete.startsWith("#EXTM3U");
            if (manifeste) {
                String m3u8 = new String(toutLire(clair), StandardCharsets.UTF_8);
                c.disconnect();
                byte[] corps = reecrire(m3u8, urlFin).getBytes(StandardCharsets.UTF_8);
                return new WebResourceResponse("application/vnd.apple.mpegurl", "utf-8",
                        200, "OK", sansCache(), new ByteArrayInputStream(corps));
            }
            // Segment binaire : relais direct avec le bon type MIME.
            String mime = ctMime;
            // Parameters are stripped from the type, so "video/mp2t; charset=x" becomes
            // "video/mp2t"; the encoding is then left null for binary data.
            int pv = mime.indexOf(';');
            if (pv >= 0) mime = mime.substring(0, pv).trim();
            // Contenu distant servi sous l'origine locale : isolé en bac à sable.
            Map<String, String> h = sansCache();
            h.put("Content-Security-Policy", "sandbox");
            // The stream is passed through without buffering, so the WebView reads the segment as
            // it arrives.
            return new WebResourceResponse(mime, null, 200, "OK",
                    h, clair);
        } catch (IOException | IllegalArgumentException e) {
            // valueOf turns a null message into the text "null" instead of throwing.
            return erreur(502, String.valueOf(e.getMessage()));
        }
    }

    // ---------------------------------------------------------------------
    // Réécriture de manifestes
    //  - lignes d'URL -> /p?u=absolue
    //  - attributs URI="..." des étiquettes #EXT-X-...
    // ---------------------------------------------------------------------
    private static final Pattern URI_ATTR = Pattern.compile("URI=\"([^\"]+)\"");

    static String reecrire(String m3u8, String base) {
        StringBuilder sortie = new StringBuilder(m3u8.length() + 1024);
        for (String ligne : m3u8.split("\r?\n")) {
            String t = ligne.trim();
            // Blank lines are copied untouched, including their whitespace.
            if (t.isEmpty()) { sortie.append(ligne); }
            else if (t.startsWith("#")) {
                Matcher m = URI_ATTR.matcher(ligne);
                StringBuffer b = new StringBuffer();
                // quoteReplacement keeps any $ or \ in the new attribute literal.
                while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(
                        "URI=\"" + viaRelais(absolue(base, m.group(1))) + "\""));
                m.appendTail(b);
                sortie.append(b);
            } else {
                sortie.append(viaRelais(absolue(base, t)));
            }
            sortie.append('\n');
        }
        return sortie.toString();
    }

    private static String absolue(String base, String cible) {
        try { return new URL(new URL(base), cible).toString(); }
        catch (IOException e) { return cible; }
    }

    /**
     * The result is a path relative to the page, so the WebView sends it to the local origin,
     * where shouldInterceptRequest routes it back to flux.
     */
    private static String viaRelais(String url) {
        return "/p?u=" + encoder(url);
    }

    // ---------------------------------------------------------------------
    // Connexion HTTP commune : suivi manuel des redirections (6 au plus).
    // ---------------------------------------------------------------------
    private static HttpURLConnection ouvrir(String source) throws IOException {
        // At most six connections are made, and a sixth consecutive redirect ends in an
        // IOException. Each Location is resolved against the current URL, so relative redirects
        // work.
        String url = source;
        for (int essai = 0; essai < 6; essai++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", AGENT);
            c.setRequestProperty("Accept", "*/*");
            // getResponseCode opens the connection and sends the request.
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = c.getHeaderField("Location");
                // A 3xx without a Location header is returned as a normal response.
                if (loc == null) return c;
                url = new URL(new URL(url), loc).toString();
                c.disconnect();
            } else return c;
        }
        throw new IOException("trop de redirections");
    }

    /**
     * Returns a new mutable map on every call, so callers such as flux can add headers to it.
     */
    private static Map<String, String> sansCache() {
        Map<String, String> h = new HashMap<>();
        h.put("Cache-Control", "no-store");
        return h;
    }

    /**
     * The reason phrase is always "Erreur"; the message travels as the UTF-8 body.
     */
    private static WebResourceResponse erreur(int code, String message) {
        return new WebResourceResponse("text/plain", "utf-8", code, "Erreur",
                sansCache(), new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)));
    }

    private static String encoder(String s) {
        // URLEncoder writes a space as "+", so replacing "+" with %20 keeps spaces readable by any
        // decoder; a literal "+" in the input has already become %2B and is not touched.
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); }
        catch (IOException e) { return s; }
    }

    private static byte[] lireFichier(File f) {
        // Any read failure, including a missing file, gives null, which callers treat as no data.
        try { return toutLire(new FileInputStream(f)); }
        catch (IOException e) { return null; }
    }

    /**
     * Reads in 64 KiB chunks up to end of stream and closes the stream even when reading fails.
     */
    private static byte[] toutLire(InputStream in) throws IOException {
        ByteArrayOutputStream sortie = new ByteArrayOutputStream();
        byte[] tampon = new byte[65536];
        int n;
        try { while ((n = in.read(tampon)) > 0) sortie.write(tampon, 0, n); }
        finally { in.close(); }
        return sortie.toByteArray();
    }
}
