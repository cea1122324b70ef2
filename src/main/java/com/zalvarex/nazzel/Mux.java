/*
 * Builds one MP4 from the first video track of one file and the first audio track of another,
 * using MediaMuxer without decoding anything. merge opens both extractors, registers both tracks
 * and starts the muxer. copy then writes every sample of the video track, followed by every sample
 * of the audio track. All three objects are released even on failure.
 */
package com.zalvarex.nazzel;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Put a video track and a separately-downloaded audio track into one file,
 * using the phone's own MediaMuxer. No re-encoding of the picture.
 */
public class Mux {

    public static void merge(File video, File audio, File out) throws IOException {
        MediaExtractor ve = new MediaExtractor();
        MediaExtractor ae = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            ve.setDataSource(video.getPath());
            ae.setDataSource(audio.getPath());

            int v = -1, a = -1;
            for (int i = 0; i < ve.getTrackCount(); i++) {
                String mime = ve.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) { v = i; break; }
            }
            for (int i = 0; i < ae.getTrackCount(); i++) {
                String mime = ae.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { a = i; break; }
            }
            // Both tracks are required. If either is missing, the call fails before any output is
            // created.
            if (v < 0 || a < 0) throw new IOException("مش لاقي مسار فيديو أو صوت للدمج.");

            ve.selectTrack(v);
            ae.selectTrack(a);

            // Both tracks must be added before start, because the track indexes vt and at come
            // from addTrack.
            muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int vt = muxer.addTrack(ve.getTrackFormat(v));
            int at = muxer.addTrack(ae.getTrackFormat(a));
            muxer.start();

            // The tracks are copied one after the other: all video samples first, then all audio
            // samples.
            copy(ve, muxer, vt);
            copy(ae, muxer, at);

            muxer.stop();
        } finally {
            if (muxer != null) muxer.release();
            ve.release();
            ae.release();
        }
        // Checked after release, so an empty output turns into an IOException.
        if (out.length() == 0) throw new IOException("فشل دمج الصوت مع الفيديو.");
    }

    private static void copy(MediaExtractor ex, MediaMuxer muxer, int track) {
        // One 1 MiB buffer is reused for every sample, because readSampleData writes from offset 0
        // each time.
        ByteBuffer buf = ByteBuffer.allocate(1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int n = ex.readSampleData(buf, 0);
            // A negative size means the selected track has no more samples.
            if (n < 0) break;
            info.offset = 0;
            info.size = n;
            info.presentationTimeUs = ex.getSampleTime();
            // The extractor's sample flags, such as the sync-frame mark, are passed on to the
            // muxer along with the sample's time.
            info.flags = ex.getSampleFlags();
            muxer.writeSampleData(track, buf, info);
            ex.advance();
        }
    }
}
