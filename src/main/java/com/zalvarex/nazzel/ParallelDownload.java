/*
 * Downloads one URL into a file in several ranged parts at once. A one-byte Range request finds
 * the total size: when the server answers 206 with a total in Content-Range, the file is split
 * into equal parts and each part runs on its own thread, writing at its own offset. Otherwise the
 * whole file comes in one stream through Http.download. Progress is the sum over all parts. Any
 * part's failure or a cancel stops the others, and the first error is thrown.
 */
package com.zalvarex.nazzel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** تحميل متوازي بأجزاء (Range) لو السيرفر بيسمح، وإلا تيار واحد. */
public class ParallelDownload {

    public interface Progress {
        void onProgress(long done, long total);
    }

    public static void download(final String url, final Map<String, String> headers, final File out,
            int parts, final Progress progress, final Cancel cancel) throws IOException {
        if (cancel != null) cancel.check();
        long total = rangedLength(url, headers);
        if (parts <= 1 || total < parts) {
            // السيرفر مش بيدعم Range أو الحجم مش معروف: تيار واحد.
            Http.download(url, headers, out, progress == null ? null : new Http.Progress() {
                public void onProgress(long done, long t) { progress.onProgress(done, t); }
            }, cancel);
            return;
        }

        try (RandomAccessFile raf = new RandomAccessFile(out, "rw")) {
            raf.setLength(total);
        }
        final AtomicLong done = new AtomicLong();
        final AtomicReference<IOException> error = new AtomicReference<IOException>();
        final long size = total;
        long chunk = total / parts;
        Thread[] threads = new Thread[parts];
        for (int i = 0; i < parts; i++) {
            final long from = i * chunk;
            final long to = i == parts - 1 ? total - 1 : from + chunk - 1;
            threads[i] = new Thread(new Runnable() {
                public void run() {
                    try {
                        part(url, headers, out, from, to, done, size, progress, cancel, error);
                    } catch (IOException e) {
                        error.compareAndSet(null, e);
                    } catch (Throwable t) {
                        error.compareAndSet(null, new IOException(t.getMessage(), t));
                    }
                }
            }, "nazzel-part-" + i);
            threads[i].start();
        }
        for (Thread t : threads) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("التحميل اتقطع.");
            }
        }
        if (error.get() != null) throw error.get();
        if (out.length() < total || done.get() < total) {
            throw new IOException("التحميل ما اكتملش (" + done.get() + " من " + total + " بايت)");
        }
    }

    /** الحجم الكلي لو السيرفر رد بـ 206 على Range، وإلا -1. */
    private static long rangedLength(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection c = openRange(url, headers, "bytes=0-0");
        try {
            if (c.getResponseCode() != 206) return -1;
            // Content-Range: bytes 0-0/12345
            String cr = c.getHeaderField("Content-Range");
            int slash = cr == null ? -1 : cr.lastIndexOf('/');
            if (slash < 0) return -1;
            try {
                return Long.parseLong(cr.substring(slash + 1).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        } finally {
            c.disconnect();
        }
    }

    /** طلب بـ Range فوق الهيدرز الأصلية؛ أي خطأ HTTP بيرمي IOException. */
    private static HttpURLConnection openRange(String url, Map<String, String> headers, String range)
            throws IOException {
        Map<String, String> h = headers == null ? new HashMap<String, String>()
                : new HashMap<String, String>(headers);
        h.put("Range", range);
        HttpURLConnection c = Http.open(url, h);
        int code = c.getResponseCode();
        if (code >= 400) {
            c.disconnect();
            throw new IOException("HTTP " + code + " أثناء التنزيل من " + Http.shortHost(url));
        }
        return c;
    }

    private static void part(String url, Map<String, String> headers, File out, long from, long to,
            AtomicLong done, long total, Progress progress, Cancel cancel,
            AtomicReference<IOException> error) throws IOException {
        HttpURLConnection c = openRange(url, headers, "bytes=" + from + "-" + to);
        int code = c.getResponseCode();
        if (code != 206) {
            c.disconnect();
            throw new IOException("السيرفر ما رجّعش الجزء المطلوب (HTTP " + code + ")");
        }
        try (InputStream in = c.getInputStream();
             RandomAccessFile raf = new RandomAccessFile(out, "rw")) {
            raf.seek(from);
            byte[] buf = new byte[64 * 1024];
            long want = to - from + 1;
            long got = 0;
            int n;
            while (got < want && (n = in.read(buf, 0, (int) Math.min(buf.length, want - got))) > 0) {
                if (cancel != null && cancel.isCancelled()) throw new Cancel.CancelledException();
                // جزء تاني فشل: نوقف.
                if (error.get() != null) return;
                raf.write(buf, 0, n);
                got += n;
                long d = done.addAndGet(n);
                if (progress != null) progress.onProgress(d, total);
            }
            if (got < want) {
                throw new IOException("التحميل ما اكتملش (" + got + " من " + want + " بايت)");
            }
        } finally {
            c.disconnect();
        }
    }
}
