/*
 * Resolves a YouTube page URL into direct progressive download links using NewPipeExtractor.
 * resolve first calls init, which registers an HttpURLConnection-based downloader with an en-US
 * localization once per class load. It then fetches the stream info and picks the best-ranked
 * audio stream, the tallest muxed MPEG-4 stream up to 720p and the tallest video-only MPEG-4
 * stream up to 1080p. Results go into a Media holder; height parses resolution labels for both
 * video choices, and safe formats audio track details for diagnostics.
 */
package com.zalvarex.nazzel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.AudioTrackType;
import org.schabi.newpipe.extractor.stream.DeliveryMethod;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.VideoStream;

/**
 * Resolver يوتيوب داخلي تحت مظلة Nazzel.
 * بيستخدم مكتبة NewPipeExtractor لجلب مسارات الفيديوهات/الصوت المباشرة.
 */
public class YouTube {

    /**
     * Result holder filled by resolve. A null URL field means no matching stream was found, and at
     * most one of the two audio URLs is ever set.
     */
    public static class Media {
        public String title = "youtube";
        public String progressiveUrl;   // mp4 مدموج (فيديو+صوت) لو متاح
        public String videoOnlyUrl;     // فيديو بدون صوت
        public String audioM4aUrl;      // أفضل صوت لو كان M4A
        public String audioOpusUrl;     // أفضل صوت لو كان غير M4A (Opus/WebM)
        public String audioTrackInfo = ""; // معلومات أداة الصوت المختار (للتشخيص)
        /**
         * resolve always resets this to an empty string.
         */
        public String audioStreamsSeen = "";
    }

    /**
     * Guarded by the synchronized init, so NewPipe.init runs only once even with concurrent
     * callers.
     */
    private static boolean inited = false;

    private static synchronized void init() {
        if (inited) return;
        // The anonymous Downloader performs every HTTP request the extractor makes.
        NewPipe.init(new Downloader() {
            @Override
            public Response execute(Request request) throws IOException {
                HttpURLConnection conn =
                        (HttpURLConnection) new URL(request.url()).openConnection();
                conn.setRequestMethod(request.httpMethod());
                conn.setConnectTimeout(25000);
                conn.setReadTimeout(45000);
                conn.setRequestProperty("User-Agent", Http.UA);
                // These headers are added after the default User-Agent, and addRequestProperty
                // appends rather than overwrites, so a User-Agent sent by the extractor is added
                // alongside it.
                Map<String, List<String>> headers = request.headers();
                for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                    for (String v : e.getValue()) {
                        conn.addRequestProperty(e.getKey(), v);
                    }
                }
                // A null payload means no request body; otherwise the body is written before
                // getResponseCode, which sends the request.
                byte[] data = request.dataToSend();
                if (data != null) {
                    conn.setDoOutput(true);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(data);
                    }
                }
                int code = conn.getResponseCode();
                // For status 400 and up the error stream is read, so the extractor still gets the
                // body. getErrorStream can return null, which leaves the body empty.
                InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                StringBuilder body = new StringBuilder();
                if (is != null) {
                    // The body is decoded as UTF-8 and rebuilt line by line with '\n' after each
                    // line, so "\r\n" becomes "\n" and a trailing newline is always added.
                    try (BufferedReader br =
                                 new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            body.append(line).append('\n');
                        }
                    }
                }
                Map<String, List<String>> respHeaders = new HashMap<>();
                // HttpURLConnection returns the status line under a null key, so those entries are
                // dropped.
                for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                    if (e.getKey() != null) respHeaders.put(e.getKey(), e.getValue());
                }
                // getURL gives the address after any redirects the connection followed.
                return new Response(code, conn.getResponseMessage(),
                        respHeaders, body.toString(), conn.getURL().toString());
            }
        }, new Localization("en", "US"));
        inited = true;
    }

    /** يرجّع أفضل روابط الفيديو/الصوت المباشرة لفيديو يوتيوب */
    public static Media resolve(String url) throws Exception {
        // init must run before getInfo so that the downloader is registered. Extraction failures
        // from getInfo propagate to the caller.
        init();
        StreamInfo info = StreamInfo.getInfo(ServiceList.YouTube, url);
        Media r = new Media();
        if (info.getName() != null && !info.getName().isEmpty()) r.title = info.getName();

        // لغة الفيديو الأصلية
        Locale origLang = null;
        try {
            // If the language lookup throws, origLang stays null and is passed as null to
            // AudioPick.rank.
            origLang = info.getLanguageInfo();
        } catch (Throwable ignore) {}

        // أفضل مسار صوت من بين كل مسارات الصوت حسب ترتيب AudioPick.rank
        AudioStream bestAudio = null;
        int bestRank = -1;
        for (AudioStream as : info.getAudioStreams()) {
            // Only direct progressive HTTP audio is considered; DASH and HLS entries are skipped.
            if (!as.isUrl()) continue;
            if (as.getDeliveryMethod() != DeliveryMethod.PROGRESSIVE_HTTP) continue;
            AudioTrackType t = null;
            Locale lang = null;
            try {
                t = as.getAudioTrackType();
                lang = as.getAudioLocale();
            } catch (Throwable ignored) { /* ignore */ }

            // A rank of zero or below excludes the stream, and a strictly higher rank wins
            // outright. Equal ranks are settled by AudioPick.better using format and average
            // bitrate. Because bestRank starts at -1, the first positive-ranked stream is always
            // taken. For example, ranks 3, 5, 5 keep the second stream unless better prefers the
            // third.
            int rank = AudioPick.rank(t, lang, origLang);
            if (rank <= 0) continue;     // مفيش صوت صالح — استبعد
            boolean take = false;
            if (rank > bestRank) take = true;
            else if (rank == bestRank && bestAudio != null) {
                boolean isM4A = as.getFormat() == MediaFormat.M4A;
                int br = as.getAverageBitrate();
                boolean bestIsM4A = bestAudio.getFormat() == MediaFormat.M4A;
                int bestBr = bestAudio.getAverageBitrate();
                take = AudioPick.better(isM4A, br, bestIsM4A, bestBr);
            }
            if (take) { bestAudio = as; bestRank = rank; }
        }
        if (bestAudio != null) {
            // لو M4A نمرّر كـ audioM4a، لو غير كده نمرّر كـ audioOpus
            if (bestAudio.getFormat() == MediaFormat.M4A) {
                r.audioM4aUrl = bestAudio.getUrl();
            } else {
                r.audioOpusUrl = bestAudio.getUrl();
            }
            // Builds a diagnostic string from the itag, safe's type and locale text, and the
            // average bitrate with a "k" suffix.
            r.audioTrackInfo = "itag=" + bestAudio.getItag()
                    + " type=" + safe(bestAudio)
                    + " br=" + bestAudio.getAverageBitrate() + "k";
        }
        r.audioStreamsSeen = "";

        // فيديو مدمج (فيديو+صوت) — أفضل دقة لحد 720p
        VideoStream bestMuxed = null, bestOnly = null;
        // Only streams that carry both video and audio qualify here.
        for (VideoStream vs : info.getVideoStreams()) {
            if (!vs.isUrl()) continue;
            if (vs.isVideoOnly()) continue;
            if (vs.getDeliveryMethod() != DeliveryMethod.PROGRESSIVE_HTTP)
                continue; // لا تختر DASH/HLS
            if (vs.getFormat() != MediaFormat.MPEG_4) continue;
            int h = height(vs.getResolution());
            // A height of 0 means the label had no usable number, so that stream is skipped.
            // Replacement needs a strictly greater height, so the first of equal heights stays.
            // For example, 360p, 720p and 720p60 keep the 720p stream, because "720p60" also
            // parses to 720.
            if (h <= 0 || h > 720) continue;
            if (bestMuxed == null || h > height(bestMuxed.getResolution())) bestMuxed = vs;
        }
        if (bestMuxed != null) r.progressiveUrl = bestMuxed.getUrl();

        // فيديو بدون صوت — فقط progressive لحد 1080p
        for (VideoStream vs : info.getVideoOnlyStreams()) {
            if (!vs.isUrl()) continue;
            if (vs.getDeliveryMethod() != DeliveryMethod.PROGRESSIVE_HTTP)
                continue;
            if (vs.getFormat() != MediaFormat.MPEG_4) continue;
            int h = height(vs.getResolution());
            if (h <= 0 || h > 1080) continue;
            if (bestOnly == null || h > height(bestOnly.getResolution())) bestOnly = vs;
        }
        if (bestOnly != null) r.videoOnlyUrl = bestOnly.getUrl();

        // Audio alone is not enough. At least one video URL is required, or an IOException is
        // thrown.
        if (r.progressiveUrl == null && r.videoOnlyUrl == null)
            throw new IOException("يوتيوب ما رجّعش مسار فيديو متاح للفيديو ده (يمكن محتاج تسجيل دخول أو مقيّد).");
        return r;
    }

    /**
     * Any exception while reading the track type or locale yields "unknown". A null type also
     * prints "unknown", and a null locale leaves out the slash part.
     */
    private static String safe(AudioStream as) {
        try {
            AudioTrackType t = as.getAudioTrackType();
            Locale lang = as.getAudioLocale();
            return (t == null ? "unknown" : t.toString())
                    + (lang == null ? "" : "/" + lang);
        } catch (Throwable ignored) { return "unknown"; }
    }

    // أول رقم متصل في نص الدقة (مثلاً "720p60" → 720)
    private static int height(String res) {
        // A null label, or one with no digits, gives 0, which callers treat as unusable.
        if (res == null) return 0;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < res.length(); i++) {
            char c = res.charAt(i);
            if (Character.isDigit(c)) sb.append(c);
            else if (sb.length() > 0) break;
        }
        if (sb.length() == 0) return 0;
        // A digit run too long for an int makes parseInt throw, which also returns 0.
        try { return Integer.parseInt(sb.toString()); } catch (Exception e) { return 0; }
    }
}
