/*
 * Checks the helpers the jobs rest on, mostly by calling them directly rather than through the
 * screen. Start.host runs before every test. The Engine tests give Engine.run a plain Activity and
 * a recording Ui. They then wait on a latch that done, fail or the cancel log line releases, so
 * each job's outcome is read only after it has ended.
 */
package com.zalvarex.nazzel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.schabi.newpipe.extractor.stream.AudioTrackType;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String MEDIA = "http://localhost:8765/media/";

    @Before
    public void host() throws Exception {
        Start.host();
    }

    @Test
    public void linksNormalizeHostAndYoutubeId() {
        assertEquals("https://x.com/a", Links.normalize("شوف \u200fhttps://x.com/a. تحفة"));
        assertEquals("https://www.tiktok.com/@a/video/1", Links.normalize(" www.tiktok.com/@a/video/1 "));
        assertEquals("www.youtube.com", Links.host("https://WWW.YouTube.com:443/watch?v=1"));
        // youtubeId is expected to find the id in a youtu.be path, in a v parameter that is not
        // the first one, and in a shorts path, ignoring ?t=3 and #t. A parameter that merely ends
        // in v, or a host other than YouTube, gives null.
        assertEquals("abcdefghijk", Links.youtubeId("https://youtu.be/abcdefghijk?t=3"));
        assertEquals("abcdefghijk", Links.youtubeId("https://www.youtube.com/watch?feature=x&v=abcdefghijk#t"));
        assertEquals("abcdefghijk", Links.youtubeId("https://youtube.com/shorts/abcdefghijk"));
        assertNull(Links.youtubeId("https://www.youtube.com/watch?xv=abcdefghijk"));
        assertNull(Links.youtubeId("https://example.com/watch?v=abcdefghijk"));
        assertEquals("123", Links.videoId("https://www.tiktok.com/@a/video/123?lang=ar"));
    }

    @Test
    public void screenCutsLinkAndMessage() throws Exception {
        // extractUrl and shortLine are reached by reflection, and invoke(null, ...) works only
        // because both are static.
        Method url = MainActivity.class.getDeclaredMethod("extractUrl", String.class);
        Method line = MainActivity.class.getDeclaredMethod("shortLine", String.class);
        url.setAccessible(true);
        line.setAccessible(true);
        assertEquals("http://a.b/c", url.invoke(null, "خد http://a.b/c ده"));
        assertEquals("Server said no", line.invoke(null, "Server said no. More detail"));
        assertEquals("No. it failed", line.invoke(null, "No. it failed"));
        // 100 'x' characters with no full stop are expected back as 93 characters ending in "...",
        // which is 90 kept plus the three dots. The lines above expect a cut at ". " in the first
        // message and no cut in "No. it failed".
        String s = (String) line.invoke(null, new String(new char[100]).replace('\0', 'x'));
        assertEquals(93, s.length());
        assertTrue(s.endsWith("..."));
    }

    @Test
    public void audioPickPrefersOriginalAndLanguage() {
        // Expected ranks: a dubbed track in the wanted language gives 0, an original English track
        // against US English gives 4, an unknown type in another language gives 2, and a secondary
        // track with no language gives 1. better lets the true flag win over a higher rank; when
        // both flags are false, the higher rank wins.
        assertEquals(0, AudioPick.rank(AudioTrackType.DUBBED, Locale.ENGLISH, Locale.ENGLISH));
        assertEquals(4, AudioPick.rank(AudioTrackType.ORIGINAL, Locale.ENGLISH, Locale.US));
        assertEquals(2, AudioPick.rank(null, Locale.FRENCH, Locale.ENGLISH));
        assertEquals(1, AudioPick.rank(AudioTrackType.SECONDARY, null, Locale.ENGLISH));
        assertTrue(AudioPick.better(true, 0, false, 4));
        assertTrue(AudioPick.better(false, 5, false, 4));
    }

    @Test
    public void tiktokPageReadOrBlocked() throws Exception {
        TikTok.Media m = TikTok.resolve("http://www.tiktok.com:8765/@nazzel/video/7300000000000000001");
        assertEquals(MEDIA + "clip.mp4", m.videoUrl);
        assertEquals("رقصة على النيل", m.title);
        try {
            TikTok.resolve("http://www.tiktok.com:8765/@nazzel/video/7300000000000000002");
            fail();
        } catch (TikTok.Blocked b) {
            // Page ...0002 is expected to raise Blocked with TikTok's status code and message. A
            // page that is not TikTok's (example.com) gives a plain IOException with the Arabic
            // retry message instead.
            assertEquals(10204, b.statusCode);
            assertEquals("item_not_found", b.statusMsg);
        }
        try {
            TikTok.resolve("http://example.com:8765/");
            fail();
        } catch (IOException e) {
            assertEquals("تيك توك ما رجّعش بيانات الفيديو. جرّب تاني بعد شوية.", e.getMessage());
        }
    }

    @Test
    public void captureKeepsEachUrlOnceAcrossThreads() throws Exception {
        final Capture cap = new Capture();
        final CountDownLatch go = new CountDownLatch(1);
        final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
        List<Thread> threads = new ArrayList<Thread>();
        // The latch releases eight threads together, and each records the same 300 URLs, 2400
        // calls in all. The test wants no exception and exactly 300 entries kept.
        for (int t = 0; t < 8; t++) {
            Thread request = new Thread(() -> {
                try {
                    go.await();
                    for (int i = 0; i < 300; i++) cap.record(MEDIA + i + ".mp4", null);
                } catch (Throwable e) {
                    errors.add(e);
                }
            });
            request.start();
            threads.add(request);
        }
        go.countDown();
        for (Thread request : threads) request.join();
        assertEquals(Collections.emptyList(), errors);
        assertEquals(300, cap.all().size());
    }

    @Test
    public void parallelDownloadInRangedParts() throws Exception {
        File out = File.createTempFile("part", ".mp4");
        final List<Long> seen = Collections.synchronizedList(new ArrayList<Long>());
        // With 6 parts, ParallelDownload.part reports progress at least once per part, so seen
        // gets at least 6 entries. Each entry carries the total from the one-byte probe, which
        // must equal the file's length. This needs clip.mp4 to be at least 6 bytes; with fewer,
        // the single-stream path runs instead.
        ParallelDownload.download(MEDIA + "clip.mp4", null, out, 6, (done, total) -> seen.add(total), null);
        byte[] want = Files.readAllBytes(new File("stubs/sites/localhost/media/clip.mp4").toPath());
        assertArrayEquals(want, Files.readAllBytes(out.toPath()));
        assertTrue(seen.size() >= 6 && seen.stream().allMatch(t -> t == want.length));
    }

    @Test
    public void parallelDownloadWithoutRangeInOneStream() throws Exception {
        final byte[] body = "no ranges here".getBytes("UTF-8");
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            // The server ignores Range and always answers 200, so rangedLength returns -1 and
            // download falls back to Http.download. For /missing, openRange already gets 404 on
            // the one-byte probe and throws the message checked below, with Http.shortHost
            // expected to give localhost.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/f") ? 200 : 404, body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
        s.start();
        try {
            String base = "http://localhost:" + s.getAddress().getPort();
            File out = File.createTempFile("one", ".bin");
            ParallelDownload.download(base + "/f", null, out, 6, null, null);
            assertArrayEquals(body, Files.readAllBytes(out.toPath()));
            try {
                ParallelDownload.download(base + "/missing", null, out, 6, null, null);
                fail();
            } catch (IOException e) {
                assertEquals("HTTP 404 أثناء التنزيل من localhost", e.getMessage());
            }
        } finally {
            s.stop(0);
        }
    }

    /** Records what Engine reports; cancels the job at the first log line that starts with cancelAt. */
    private static class Seen implements Ui {
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch end = new CountDownLatch(1);
        final String cancelAt;
        volatile String failed, done;

        Seen(String cancelAt) { this.cancelAt = cancelAt; }

        /**
         * A cancelAt of "" matches every line, since every string starts with the empty string, so
         * the job is cancelled at its first log line. A cancelled job calls neither done nor fail,
         * so the log line starting with "اتلغى" also releases end.
         */
        public void log(String m) {
            lines.add(m);
            if (cancelAt != null && m.startsWith(cancelAt)) Engine.cancelCurrent();
            if (m.startsWith("اتلغى")) end.countDown();
        }
        public void progress(int p, String m) { }
        public void done(String m) { done = m; end.countDown(); }
        public void fail(String m) { failed = m; end.countDown(); }
    }

    /**
     * The assert fails when none of done, fail or the cancel line arrives within 30 seconds.
     */
    private Seen engine(String link, int mode, String cancelAt) throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        Seen ui = new Seen(cancelAt);
        Engine.run(act, link, mode, ui);
        assertTrue(ui.end.await(30, TimeUnit.SECONDS));
        return ui;
    }

    @Test
    public void engineReasonsAndCancel() throws Exception {
        // The message for a bad link is expected to end with the exception's simple class name in
        // brackets.
        assertEquals("اللينك مش صحيح، انسخ اللينك كامل من التطبيق وجرّب تاني. [IOException]",
                engine("no link", Engine.MODE_VIDEO, null).failed);
        assertTrue(engine(MEDIA + "nothing.mp4", Engine.MODE_VIDEO, null).failed
                .startsWith("مفيش ملف صالح اتلقى من اللينك ده."));
        assertTrue(engine(MEDIA + "video-only.mp4", Engine.MODE_M4A, null).failed
                .startsWith("مفيش ملف صالح"));
        // A cancelled job must report neither done nor failed, and the cancel notice must be its
        // last log line.
        Seen cancelled = engine(MEDIA + "clip.mp4", Engine.MODE_VIDEO, "");
        assertNull(cancelled.failed);
        assertNull(cancelled.done);
        assertEquals("اتلغى بطلب من المستخدم", cancelled.lines.get(cancelled.lines.size() - 1));
        // cancelled while the link that the TikTok page names is downloading
        cancelled = engine("http://www.tiktok.com:8765/@nazzel/video/7300000000000000001", Engine.MODE_VIDEO, "بجرّب رابط");
        assertNull(cancelled.failed);
        assertNull(cancelled.done);
        assertEquals("اتلغى بطلب من المستخدم", cancelled.lines.get(cancelled.lines.size() - 1));
    }
}
