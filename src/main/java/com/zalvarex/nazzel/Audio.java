/*
 * Copies the first audio track of a media file into a new file without re-encoding. MediaExtractor
 * reads the compressed samples and MediaMuxer writes them. The track's MIME type picks WebM for
 * Opus or Vorbis and MPEG-4 otherwise, which also sets the file extension and the returned MIME
 * string. The calls must run in order: select the track, addTrack, start, write each sample, then
 * stop and release.
 */
package com.zalvarex.nazzel;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/** صوت فقط بدون فيديو (remux بدون إعادة ترميز). */
public class Audio {

    /**
     * Result pairing the written file with the MIME type of the container that was chosen.
     */
    public static class Out {
        public File file;
        public String mime; // audio/mp4 أو audio/webm
    }

    /** يستخرج مسار الصوت من ملف فيديو/صوت إلى ملف جديد. */
    public static Out extract(File src, File dstNoExt) throws IOException {
        MediaExtractor ex = new MediaExtractor();
        try { ex.setDataSource(src.getPath()); } catch (IOException e) { ex.release(); throw e; }

        // Only the first track whose MIME starts with "audio/" is used, and any later audio tracks
        // are ignored.
        int trackIndex = -1;
        MediaFormat fmt = null;
        for (int i = 0; i < ex.getTrackCount(); i++) {
            MediaFormat f = ex.getTrackFormat(i);
            String m = f.getString(MediaFormat.KEY_MIME);
            if (m != null && m.startsWith("audio/")) { trackIndex = i; fmt = f; break; }
        }
        if (trackIndex < 0 || fmt == null) {
            // The extractor is released before throwing, so a file with no audio track does not
            // keep native resources.
            ex.release();
            throw new IOException("الملف ده مفيهوش مسار صوت.");
        }

        String mime = fmt.getString(MediaFormat.KEY_MIME);
        // For example, "audio/opus" contains "opus", which gives WebM and ".webm", while
        // "audio/mp4a-latm" falls through to MPEG-4 and ".m4a".
        int format = (mime != null && (mime.contains("opus") || mime.contains("vorbis")))
                ? MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM
                : MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
        String ext = (format == MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM) ? ".webm" : ".m4a";
        File outFile = new File(dstNoExt.getAbsolutePath() + ext);

        // Only this track is selected, so readSampleData returns samples from it alone.
        ex.selectTrack(trackIndex);
        MediaMuxer mux = new MediaMuxer(outFile.getPath(), format);
        int outTrack = mux.addTrack(fmt);
        mux.start();

        // Each sample must fit in this buffer, because readSampleData refills it from offset 0 on
        // every pass.
        ByteBuffer buf = ByteBuffer.allocate(1 << 20); // 1MB يكفي لعينة صوت
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int size = ex.readSampleData(buf, 0);
            // A negative size marks the end of the stream.
            if (size < 0) break;
            info.offset = 0;
            info.size = size;
            info.presentationTimeUs = ex.getSampleTime();
            info.flags = ex.getSampleFlags();
            mux.writeSampleData(outTrack, buf, info);
            ex.advance();
        }
        mux.stop();
        mux.release();
        ex.release();

        // An empty output counts as a failure even though the muxer stopped normally.
        if (outFile.length() == 0) {
            throw new IOException("فشل استخراج الصوت من الفيديو.");
        }
        Out o = new Out();
        o.file = outFile;
        o.mime = (format == MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM) ? "audio/webm" : "audio/mp4";
        return o;
    }
}
