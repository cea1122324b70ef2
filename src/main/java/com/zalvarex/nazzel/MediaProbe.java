/*
 * Opens a file with MediaExtractor and counts its video and audio tracks by the MIME type prefix.
 * Any failure is recorded in error instead of being thrown. describe turns the result into one
 * line.
 */
package com.zalvarex.nazzel;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;

/** Reads track info from a downloaded file so we know what actually arrived. */
public class MediaProbe {

    public boolean hasVideo, hasAudio;
    public int videoTracks, audioTracks;
    public String error;

    public static MediaProbe of(File file) {
        MediaProbe p = new MediaProbe();
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(file.getPath());
            // Tracks whose MIME type starts with neither "video/" nor "audio/" are counted in
            // neither field.
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f == null ? null : f.getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;
                if (mime.startsWith("video/")) { p.hasVideo = true; p.videoTracks++; }
                else if (mime.startsWith("audio/")) { p.hasAudio = true; p.audioTracks++; }
            }
        } catch (Throwable t) {
            // If the failure happens partway through the loop, the counts found so far are kept,
            // but describe then reports only the error.
            p.error = t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
        } finally {
            // The extractor is released on every path, and errors during release are ignored.
            try { ex.release(); } catch (Throwable ignore) { }
        }
        return p;
    }

    /** One-line description in Egyptian Arabic. */
    public String describe() {
        if (error != null) return "الملف مقروءش (" + error + ")";
        return "فيديو=" + videoTracks + " صوت=" + audioTracks;
    }
}
