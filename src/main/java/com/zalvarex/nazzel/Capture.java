/*
 * Records HTTP URLs that look like audio or video, judged by path markers, query text or file
 * extension. For each new URL it stores the WebView cookie and any Referer header, then notifies
 * an optional listener. Entries stay in arrival order, and a URL already recorded is dropped.
 * Readers work on snapshot copies from all(), and audio() and video() return the first matching
 * entry.
 */
package com.zalvarex.nazzel;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Capture {

    public static class Entry {
        public final String url;
        public final boolean audio;
        public final boolean video;
        public final String cookie;
        public final String referer;
        /**
         * Wall-clock milliseconds taken when the entry is built.
         */
        public final long seenAt;

        Entry(String url, boolean audio, boolean video, String cookie, String referer) {
            this.url = url;
            this.audio = audio;
            this.video = video;
            this.cookie = cookie;
            this.referer = referer;
            this.seenAt = System.currentTimeMillis();
        }
    }

    public interface Listener {
        void onCaptured(Entry e);
    }

    /**
     * Synchronized list, and all() copies it while holding its lock.
     */
    private final List<Entry> entries = Collections.synchronizedList(new ArrayList<Entry>());
    private volatile Listener listener;

    /** هل الرابط ده صوت؟ (مسارات الصوت المعروفة) */
    public static boolean isAudio(String u) {
        if (u == null) return false;
        String s = u.toLowerCase();
        // Each check is a substring test on the lowercased URL, so a marker anywhere in the path
        // or query matches.
        if (s.contains("/media-audio/")) return true;
        if (s.contains("mime_type=audio")) return true;
        // امتداد الملف في آخر الرابط
        if (s.matches(".*\\.(m4a|mp3|aac|opus)(\\?.*)?$")) return true;
        return false;
    }

    /** هل الرابط ده فيديو؟ (mp4/مسارات الفيديو المعروفة) */
    public static boolean isVideo(String u) {
        if (u == null) return false;
        String s = u.toLowerCase();
        if (s.contains("/media-video/")) return true;
        if (s.contains("mime_type=video_mp4")) return true;
        if (s.contains("/video/tos/")) return true;
        // A URL can pass both isAudio and isVideo, for example "mime_type=audio" together with a
        // ".mp4" ending. Both flags are then stored.
        if (s.matches(".*\\.(mp4|webm|mov)(\\?.*)?$")) return true;
        return false;
    }

    public void setListener(Listener l) { this.listener = l; }

    /** Synchronized, so two request threads can't both pass the duplicate check for one URL. */
    public synchronized void record(String url, Map<String, String> headers) {
        if (url == null) return;
        // Blob and data URLs are skipped, and the "http" prefix lets both http and https through.
        if (url.startsWith("blob:") || url.startsWith("data:")) return;
        if (!url.startsWith("http")) return;
        boolean au = isAudio(url);
        boolean vi = isVideo(url);
        if (!au && !vi) return;
        // إلغاء التكرار
        for (Entry e : entries) if (e.url.equals(url)) return;
        String cookie = null;
        // If the cookie lookup fails, the cookie stays null and recording goes on.
        try { cookie = CookieManager.getInstance().getCookie(url); } catch (Throwable ignored) {}
        String ref = null;
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                // Header names match without regard to case, and if the header repeats the last
                // value wins.
                if (h.getKey() != null && h.getKey().equalsIgnoreCase("referer")) ref = h.getValue();
            }
        }
        Entry en = new Entry(url, au, vi, cookie, ref);
        entries.add(en);
        // The listener is read once into a local, so a concurrent setListener(null) cannot clear
        // it between the null check and the call.
        Listener l = this.listener;
        if (l != null) l.onCaptured(en);
    }

    public List<Entry> all() { synchronized (entries) { return new ArrayList<>(entries); } }

    public Entry audio() {
        // Entries flagged as both audio and video are skipped here, so only audio-only entries are
        // returned, or null if there are none.
        for (Entry e : all()) if (e.audio && !e.video) return e;
        return null;
    }

    public Entry video() {
        // Unlike audio(), this also accepts entries that are flagged as audio.
        for (Entry e : all()) if (e.video) return e;
        return null;
    }

    public String describe() {
        StringBuilder sb = new StringBuilder();
        for (Entry e : all()) {
            // For example, an entry that is both audio and video appends "AV:" plus its host and
            // two spaces.
            sb.append(e.audio ? "A" : "").append(e.video ? "V" : "")
              .append(":").append(Http.shortHost(e.url)).append("  ");
        }
        return sb.toString();
    }
}
