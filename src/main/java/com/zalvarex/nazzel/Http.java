/*
 * Small HTTP client built on HttpURLConnection. open() sets fixed timeouts, a desktop browser
 * User-Agent, English Accept-Language and the caller's headers. get() reads the body as UTF-8
 * text, and download() streams the body to a file with progress and cancellation checks, then
 * checks the file size. A process-wide CookieManager installed at class load sends cookies from
 * earlier responses on later requests. A status of 400 or above becomes an IOException naming the
 * host.
 */
package com.zalvarex.nazzel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** HTTP بسيط بـ HttpURLConnection + تمرير كوكيز/ريفرر + تحميل لملف + إلغاء. */
public class Http {

    /**
     * Sent on every request through open(). Caller headers are applied later, so they can replace
     * it.
     */
    public static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36";

    public interface Progress {
        /**
         * total comes from the Content-Length, and is -1 when the server gives none.
         */
        void onProgress(long done, long total); // total = -1 لو مش معروف
    }

    static {
        // حفظ الكوكيز بين الطلبات
        try { CookieHandler.setDefault(new CookieManager()); } catch (Throwable ignored) {}
    }

    public static String get(String url) throws IOException {
        return get(url, null);
    }

    /** بيرجع نص الجسم. headers ممكن تحتوي cookie/referer/origin. */
    public static String get(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection c = open(url, headers);
        int code = c.getResponseCode();
        // Error responses are read from the error stream, and the body is then dropped when the
        // exception is thrown below.
        InputStream in = (code >= 400) ? c.getErrorStream() : c.getInputStream();
        StringBuilder sb = new StringBuilder();
        if (in != null) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                char[] buf = new char[8192];
                int n;
                while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
            }
        }
        if (code >= 400) throw new IOException("HTTP " + code + " من " + shortHost(url));
        return sb.toString();
    }

    public static HttpURLConnection open(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // HttpURLConnection does not follow redirects that switch protocol, for example http to
        // https.
        c.setInstanceFollowRedirects(true);
        c.setConnectTimeout(25000);
        c.setReadTimeout(45000);
        c.setRequestProperty("User-Agent", UA);
        c.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                // Caller headers are set after the defaults, so a header with the same name
                // replaces the default value.
                c.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        return c;
    }

    /** تحميل لملف (تيار مباشر) بدون إلغاء. */
    public static void download(String url, Map<String, String> headers, File dst,
                                Progress progress) throws IOException {
        download(url, headers, dst, progress, null);
    }

    public static void download(String url, Map<String, String> headers, File dst,
                                Progress progress, Cancel cancel) throws IOException {
        HttpURLConnection c = open(url, headers);
        int code = c.getResponseCode();
        if (code >= 400) throw new IOException("HTTP " + code + " أثناء التنزيل من " + shortHost(url));
        // getContentLengthLong returns -1 when the length is unknown, which turns off the
        // completeness check below.
        long total = c.getContentLengthLong();
        try (InputStream in = c.getInputStream();
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[128 * 1024];
            long done = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                // Cancellation is checked after each read and before writing, so a cancelled
                // download leaves a partial file in dst.
                if (cancel != null && cancel.isCancelled()) throw new Cancel.CancelledException();
                out.write(buf, 0, n);
                done += n;
                if (progress != null) progress.onProgress(done, total);
            }
        }
        // تحقق: الملف مش فاضي + لو الحجم معروف، استلمنا كله (يكشف التنزيل المقطوع)
        long size = dst.length();
        if (size == 0) throw new IOException("الملف نزل فاضي، جرّب تاني.");
        // For example, a total of 1000000 with 600000 bytes written throws, while an unknown
        // length of -1 skips this check.
        if (total > 0 && size < total) {
            throw new IOException("التحميل ما اكتملش (" + size + " من " + total + " بايت)");
        }
    }

    /**
     * Returns the whole URL when it cannot be parsed or has no host.
     */
    static String shortHost(String url) {
        try {
            String h = new URL(url).getHost();
            return h != null ? h : url;
        } catch (Exception e) {
            return url;
        }
    }
}
