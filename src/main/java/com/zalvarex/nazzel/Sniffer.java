/*
 * Loads a page in a hidden WebView on the main thread and gathers candidate media URLs that an
 * injected asset script reports back, while the calling thread blocks waiting. The WebView's
 * request hook passes every URL to the optional capture and answers images, fonts, data URIs and
 * listed tracker hosts with an empty body. Waiting ends when the capture's listener fires, when
 * the script reports any URL, on timeout or on cancel. The WebView is then posted for teardown and
 * the reported URLs are returned highest score first. Because the wait blocks while the WebView
 * work is posted to the main looper, callers must run off the main thread.
 */
package com.zalvarex.nazzel;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * يفتح الصفحة جوة WebView مع فلتر شبكة بيقطع الملفات التقيلة،
 * ويرجّع كل الروابط المرشّحة اللي الصفحة بلّغت عنها.
 */
public class Sniffer {

    /** مفيش إلغاء سريع — نخلّي الحد هو الزمن لو مفيش إلغاء. */
    public static List<String> sniff(Activity act, String url, long maxMillis, Ui ui) throws Exception {
        return sniff(act, url, maxMillis, ui, null);
    }

    /**
     * Same as the full form with no cancel, so only a find or the deadline stops the wait; capture
     * may be null here.
     */
    public static List<String> sniff(Activity act, String url, long maxMillis, Ui ui, Capture capture) throws Exception {
        return sniff(act, url, maxMillis, ui, capture, null);
    }

    /**
     * بنفتح الصفحة جوة WebView وبنمسك أول طلب ميديا بيطلع على الشبكة.
     * بنوقف أول ما ييجي طلب ميديا، مش أول ما الصفحة تخلص.
     */
    public static List<String> sniff(final Activity act, String url, long maxMillis,
                                     final Ui ui, final Capture capture, Cancel cancel) throws Exception {
        // foundLatch بيتأشر مع أول رابط مرشّح من الصفحة.
        final CountDownLatch foundLatch = new CountDownLatch(1);
        // Released by the capture's listener on its first captured entry; when capture is null it
        // never opens, so only foundLatch, the deadline or cancel end the wait.
        final CountDownLatch captureLatch = new CountDownLatch(1);
        if (capture != null) {
            capture.setListener(new Capture.Listener() {
                @Override public void onCaptured(Capture.Entry e) {
                    captureLatch.countDown();
                }
            });
        }
        // Maps each reported URL to its best score. It is synchronized because the script bridge
        // calls in on a WebView background thread while this thread later copies it. It is linked
        // so that equal scores keep first-report order through the stable sort below.
        final Map<String, Integer> found = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
        // One-slot array lets the setup runnable hand the WebView to the later teardown runnable.
        final WebView[] holder = new WebView[1];
        final Handler handler = new Handler(Looper.getMainLooper());
        // Read once before anything is posted; a missing or unreadable asset throws out of sniff
        // before any WebView is made.
        final String js = readAsset(act);

        handler.post(new Runnable() {
            @Override public void run() {
                try {
                    WebView wv = new WebView(act);
                    holder[0] = wv;
                    WebSettings s = wv.getSettings();
                    s.setJavaScriptEnabled(true);
                    s.setDomStorageEnabled(true);
                    s.setDatabaseEnabled(true);
                    s.setMediaPlaybackRequiresUserGesture(false);
                    // ما يشتغلش أي صوت جانبي.
                    wv.setSoundEffectsEnabled(false);
                    // Fixed desktop browser user-agent, so the page is served its desktop variant
                    // rather than the WebView default.
                    s.setUserAgentString(Http.UA);
                    CookieManager.getInstance().setAcceptCookie(true);
                    CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);

                    wv.addJavascriptInterface(new Object() {
                        // Called from the page script; a repeated URL keeps its higher score, e.g.
                        // found(a,3) then found(a,7) leaves a=7. Any non-empty report opens
                        // foundLatch, even one whose score is lower than before.
                        @JavascriptInterface public void found(String rawUrl, int score) {
                            if (rawUrl == null || rawUrl.length() == 0) return;
                            Integer prev = found.get(rawUrl);
                            if (prev == null || prev < score) {
                                found.put(rawUrl, score);
                            }
                            foundLatch.countDown();
                        }
                        @JavascriptInterface public void note(String msg) {
                            if (ui != null) ui.log("الصفحة: " + msg);
                        }
                    }, "Nazzel");

                    // Where supported, the script runs before page scripts on every origin;
                    // onPageFinished below runs it again after each load either way.
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                        WebViewCompat.addDocumentStartJavaScript(wv, js, Collections.singleton("*"));
                    }

                    wv.setWebViewClient(new WebViewClient() {
                        // Runs off the main thread for each request; returning null lets WebView
                        // fetch normally, while the empty text response stops the fetch. Every URL
                        // reaches capture before the filter, so cut requests are still recorded.
                        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                            try {
                                if (request != null && request.getUrl() != null) {
                                    String u = request.getUrl().toString();
                                    if (capture != null) {
                                        capture.record(u, request.getRequestHeaders());
                                    }
                                    if (isHeavyOrUseless(u)) {
                                        return new WebResourceResponse("text/plain", "utf-8",
                                                new ByteArrayInputStream(new byte[0]));
                                    }
                                }
                            } catch (Throwable ignored) {
                                // أي مشكلة تسيب الطلب يكمل عادي.
                            }
                            return null;
                        }

                        @Override public void onPageFinished(WebView view, String u) {
                            try { view.evaluateJavascript(js, null); } catch (Throwable ignored) {}
                        }
                    });

                    wv.loadUrl(url);
                } catch (Throwable t) {
                    if (ui != null) ui.log("فشل فتح المتصفح الداخلي: " + t);
                    // Opening foundLatch on failure makes the wait below stop at its next check
                    // instead of running to the deadline, and sniff then returns an empty list.
                    foundLatch.countDown();
                }
            }
        });

        // بنستنى أول حاجة تطلع: رابط الميديا (capture) ولا أول رابط مرشّح عابر (fallback) — لحد ما نلاقي ولا الزمن يخلص ولا تتلغي.
        long start = System.currentTimeMillis();
        long deadline = start + maxMillis;
        // The deadline is checked only here, and each pass can wait 500 ms plus 1000 ms, so the
        // loop may overrun maxMillis by up to 1.5 s. With maxMillis 20000 and nothing arriving, it
        // runs about 14 passes.
        while (System.currentTimeMillis() < deadline && (cancel == null || !cancel.isCancelled())) {
            // The capture latch is tested first, so a media request wins when both signals land in
            // the same pass.
            if (captureLatch.await(500, TimeUnit.MILLISECONDS)) {
                if (ui != null)
                    ui.log("المتصفح طلب ملف ميديا بعد " + (System.currentTimeMillis() - start) / 1000 + " ثانية");
                break;
            }
            if (foundLatch.await(1000, TimeUnit.MILLISECONDS)) {
                if (ui != null)
                    ui.log("لقيت رابط من الصفحة بعد " + (System.currentTimeMillis() - start) / 1000 + " ثانية");
                break;
            }
            // Progress stays fixed at 8 percent; only the elapsed seconds in the message change.
            if (ui != null) ui.progress(8, "بستنى الصفحة تفتح... " + (System.currentTimeMillis() - start) / 1000 + " ثانية");
        }

        // Teardown is posted because WebView calls belong on the thread that created it. It runs
        // asynchronously, so the results below are read without waiting for it.
        handler.post(new Runnable() {
            @Override public void run() {
                WebView wv = holder[0];
                if (wv != null) {
                    try {
                        wv.stopLoading();
                        wv.destroy();
                    } catch (Throwable ignored) {}
                }
            }
        });

        // بنرتّب: الأعلى سكور في الأول.
        ArrayList<String> out = new ArrayList<String>();
        List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(found.entrySet());
        // Descending by score; Collections.sort is stable, so a=5, b=7, c=5 gives b, a, c.
        Collections.sort(entries, new Comparator<Map.Entry<String, Integer>>() {
            @Override public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                return Integer.compare(b.getValue(), a.getValue());
            }
        });
        for (Map.Entry<String, Integer> e : entries) out.add(e.getKey());
        if (ui != null && !out.isEmpty()) ui.log("عدد الروابط المرشّحة: " + out.size());
        return out;
    }

    /**
     * بيشوف لو الـ URL دي ملف تقيل/مش بتاع ميديا (صور، فونت، تراكينج) عشان نقطعها في الشبكة.
     */
    static boolean isHeavyOrUseless(String u) {
        if (u == null) return false;
        String l = u.toLowerCase();
        if (l.startsWith("data:")) return true;
        if (l.matches(".*\\.(png|jpe?g|gif|webp|svg|ico|woff2?|ttf|otf|eot)(\\?.*)?$")) return true;
        String[] blocked = {
                "doubleclick.net", "googletagmanager.com", "google-analytics.com", "googleadservices.com",
                "app-measurement.com", "adsystem.com", "applovin.com", "criteo.", "taboola.com",
                "scorecardresearch.com", "hotjar.com", "segment.io", "mixpanel.com",
                "branch.io", "adjust.com", "appsflyer.com", "mon.tiktokv.com",
                "mcs.tiktokw", "mssdk-ttp", "analytics.tiktok.com", "ads.tiktok.com"
        };
        // Plain substring test on the whole lowercased URL, so a listed host appearing anywhere,
        // even inside a query string, also cuts the request.
        for (String b : blocked) {
            if (l.contains(b)) return true;
        }
        return false;
    }

    private static String readAsset(Activity act) throws Exception {
        // Reads the whole asset as UTF-8 in 8 KB chunks; the finally block closes the stream even
        // if reading throws.
        InputStream in = act.getAssets().open("sniff.js");
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            return bo.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
