/*
 * Stand-in for NewPipeExtractor, which no registry serves: only the members Nazzel calls.
 */
package org.schabi.newpipe.extractor;

/** Container formats, picked from a stream's mime type. */
public enum MediaFormat {
    MPEG_4, WEBM, M4A, WEBMA, OPUS, v3GPP;

    public static MediaFormat fromMime(String mime) {
        String m = mime == null ? "" : mime.toLowerCase();
        if (m.startsWith("video/mp4")) return MPEG_4;
        if (m.startsWith("video/webm")) return WEBM;
        if (m.startsWith("video/3gpp")) return v3GPP;
        if (m.startsWith("audio/mp4")) return M4A;
        if (m.startsWith("audio/webm")) return WEBMA;
        return null;
    }
}
