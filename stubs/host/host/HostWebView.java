/*
 * Host part, not the app's: Robolectric's WebView loads nothing. This one does a browser's
 * network part for a page: it fetches the page, then hands the page and each address that the
 * page's elements load (src="...") to the app's WebViewClient.shouldInterceptRequest, as a
 * browser does, and calls onPageFinished on the main thread. It runs no JavaScript.
 */
package host;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    private static final Pattern SRC = Pattern.compile("\\ssrc=\"([^\"]+)\"");
    @RealObject private WebView real;

    @Override
    @Implementation
    protected void loadUrl(final String url) {
        super.loadUrl(url);
        final WebViewClient client = getWebViewClient();
        if (client == null) return;
        new Thread(() -> {
            try {
                client.shouldInterceptRequest(real, request(url, url, true));
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) {
                    byte[] b = new byte[8192];
                    int n;
                    while (in != null && (n = in.read(b)) > 0) bo.write(b, 0, n);
                }
                Matcher m = SRC.matcher(bo.toString("UTF-8"));
                while (m.find()) {
                    client.shouldInterceptRequest(real, request(new URL(new URL(url), m.group(1)).toString(), url, false));
                }
            } catch (Exception ignored) {
                // a page that can't be had loads nothing, as in a browser
            }
            new Handler(Looper.getMainLooper()).post(() -> client.onPageFinished(real, url));
        }, "host-webview").start();
    }

    private static WebResourceRequest request(final String url, final String page, final boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() {
                return main ? Collections.<String, String>emptyMap() : Collections.singletonMap("Referer", page);
            }
        };
    }
}
