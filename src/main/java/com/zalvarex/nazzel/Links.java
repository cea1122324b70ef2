/*
 * Static link helpers that share no state. normalize cuts pasted or shared text down to one link,
 * videoId and youtubeId pull an id out of a link by pattern, and host reduces a link to its
 * lowercase host name. Each method works alone and can be called in any order.
 */
package com.zalvarex.nazzel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Link tools: clean up a pasted link and pull a video id out of a link. */
public class Links {

    /**
     * Matches only digits that directly follow "/video/". Because videoId calls find once, the
     * first such run in the link is used.
     */
    private static final Pattern VIDEO_ID = Pattern.compile("/video/(\\d+)");

    /** Pull just the link out of whatever was shared or pasted. */
    public static String normalize(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        int h = s.indexOf("http");
        if (h >= 0) s = s.substring(h);
        // Removes right-to-left and left-to-right direction marks, which can cling to links pasted
        // from Arabic text.
        s = s.replace("\u200f", "").replace("\u200e", "").trim();
        int sp = s.indexOf(' ');
        if (sp > 0) s = s.substring(0, sp);
        while (s.endsWith(".") || s.endsWith(",") || s.endsWith("\"") || s.endsWith("'")) {
            s = s.substring(0, s.length() - 1);
        }
        if (!s.startsWith("http://") && !s.startsWith("https://")
                && s.contains(".") && !s.contains(" ")) {
            s = "https://" + s;
        }
        return s;
    }

    /** The numeric id after "/video/" in a link, or null if there is none. */
    public static String videoId(String url) {
        if (url == null) return null;
        Matcher m = VIDEO_ID.matcher(url);
        return m.find() ? m.group(1) : null;
    }

    /** The 11-character YouTube video id for any YouTube link shape, or null. */
    public static String youtubeId(String url) {
        if (url == null) return null;
        String s = url;
        // The fragment is cut only when '#' is not the first character.
        int hash = s.indexOf('#');
        if (hash > 0) s = s.substring(0, hash);
        int q = s.indexOf('?');
        String query = q >= 0 ? s.substring(q + 1) : "";
        String head = q >= 0 ? s.substring(0, q) : s;
        Matcher m = Pattern.compile(
                "(?:youtu\\.be/|/shorts/|/embed/|/live/|/v/)([A-Za-z0-9_-]{11})").matcher(head);
        if (m.find()) return m.group(1);
        if (head.contains("youtube.com")) {
            // "v=" must start the query or follow '&', so a parameter such as "xv=" is not taken.
            Matcher mv = Pattern.compile("(?:^|&)v=([A-Za-z0-9_-]{11})").matcher(query);
            if (mv.find()) return mv.group(1);
            Matcher mw = Pattern.compile("/watch/([A-Za-z0-9_-]{11})").matcher(head);
            if (mw.find()) return mw.group(1);
        }
        return null;
    }

    /** The host part of a link, lowercase, without any port, or "". */
    public static String host(String url) {
        try {
            String s = url;
            int i = s.indexOf("://");
            if (i > 0) s = s.substring(i + 3);
            int slash = s.indexOf('/');
            if (slash > 0) s = s.substring(0, slash);
            int colon = s.indexOf(':');
            if (colon > 0) s = s.substring(0, colon);
            return s.toLowerCase();
        } catch (Throwable t) {
            return "";
        }
    }
}
