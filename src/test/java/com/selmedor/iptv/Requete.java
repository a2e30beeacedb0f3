/*
 * Minimal WebResourceRequest that carries only a parsed URL, so tests and the local launcher can
 * feed URLs straight to the WebView client as plain GET subresource requests, with no headers,
 * redirect or user gesture.
 */
package com.selmedor.iptv;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/** Requête GET telle que la WebView la passe à son client. */
class Requete implements WebResourceRequest {
    private final Uri url;

    Requete(String url) { this.url = Uri.parse(url); }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return false; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return false; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
}
