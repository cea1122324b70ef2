/*
 * Converts an audio file to MP3. MediaCodec decodes the first audio track to 16-bit PCM, and
 * LameEncoder turns that PCM into MP3 bytes written to out. A single loop alternates between
 * feeding compressed samples to the decoder and taking PCM from it. LAME is created only when the
 * decoder reports its output format. feed carries partial PCM blocks over from one output buffer
 * to the next. Progress is the presentation time of each output buffer divided by the track
 * duration.
 */
package com.zalvarex.nazzel;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

/**
 * Turns an audio file into an MP3: Android decodes it and
 * {@link de.sciss.jump3r.lowlevel.LameEncoder} writes the MP3.
 *
 * Input and output buffers are handled one at a time in a single loop.
 */
public class Mp3Encoder {

    /**
     * Receives a percent from 0 to 100. It is called only when the track reports a duration.
     */
    public interface Progress { void onProgress(int percent); }

    /** Encode to MP3 at 192 kbps. Throws IOExceptions with an Arabic cause. */
    public static void encode(File in, File out, Progress progress) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        try { extractor.setDataSource(in.getPath()); } catch (IOException e) { extractor.release(); throw e; }
        int audio = -1;
        MediaFormat fmt = null;
        // Only the first audio track is used.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat f = extractor.getTrackFormat(i);
            String mime = f.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) { audio = i; fmt = f; break; }
        }
        if (audio < 0 || fmt == null) {
            extractor.release();
            throw new IOException("الملف ده مفيهوش مسار صوت.");
        }
        // A duration of 0 means unknown, and in that case no progress is reported.
        long durationUs = fmt.containsKey(MediaFormat.KEY_DURATION)
                ? fmt.getLong(MediaFormat.KEY_DURATION) : 0L;
        extractor.selectTrack(audio);

        MediaCodec decoder = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
        decoder.configure(fmt, null, null, 0);
        decoder.start();

        LameEncoder lame = null;
        byte[] mp3Buf = null;
        FileOutputStream os = new FileOutputStream(out);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Holds PCM bytes shorter than one LAME block until the next output buffer arrives.
        byte[] carry = new byte[0];
        boolean inputDone = false, outputDone = false;
        // Time of the last output buffer. It is reset each time one arrives and is used for the
        // stall check below.
        long guard = System.currentTimeMillis();

        try {
            while (!outputDone) {
                if (!inputDone) {
                    // Waits up to 10 ms, since the timeout is in microseconds.
                    int ib = decoder.dequeueInputBuffer(10000);
                    if (ib >= 0) {
                        ByteBuffer buf = decoder.getInputBuffer(ib);
                        // A null buffer or a negative sample size ends the input, and the
                        // end-of-stream flag is queued.
                        int n = buf == null ? -1 : extractor.readSampleData(buf, 0);
                        if (n < 0) {
                            decoder.queueInputBuffer(ib, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(ib, 0, n, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }

                int ob = decoder.dequeueOutputBuffer(info, 10000);
                // LAME is built from the decoder's real sample rate and channel count, not from
                // the container's values. Output buffers that arrive before this are released
                // without being encoded, because lame is still null.
                if (ob == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat of = decoder.getOutputFormat();
                    int rate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    int chans = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    // Signed 16-bit little-endian PCM, where one frame is chans * 2 bytes, for
                    // example 4 bytes for stereo.
                    AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, 16, chans,
                            chans * 2, rate, false);
                    // The channel mode value is chosen only by whether there is more than one
                    // channel. 192 is the bitrate in kbps.
                    int channelMode = chans > 1 ? LameEncoder.CHANNEL_MODE_STEREO : LameEncoder.CHANNEL_MODE_MONO;
                    lame = new LameEncoder(pcm, 192, channelMode, LameEncoder.QUALITY_HIGH, false);
                    // The output buffer is twice LAME's PCM block size plus 8192 bytes. It is
                    // reused for every encodeBuffer call, including the final flush.
                    mp3Buf = new byte[lame.getPCMBufferSize() * 2 + 8192];
                } else if (ob >= 0) {
                    guard = System.currentTimeMillis();
                    ByteBuffer outBuf = decoder.getOutputBuffer(ob);
                    if (outBuf != null && info.size > 0 && lame != null) {
                        byte[] chunk = new byte[info.size];
                        ((Buffer) outBuf).position(info.offset);
                        ((Buffer) outBuf).limit(info.offset + info.size);
                        outBuf.get(chunk);
                        carry = feed(lame, mp3Buf, carry, chunk, os);
                    }
                    long pts = info.presentationTimeUs;
                    decoder.releaseOutputBuffer(ob, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true;
                    if (progress != null && durationUs > 0) {
                        // Example: a pts of 30 s in a 120 s track gives 3,000,000 * 100 /
                        // 120,000,000 = 25.
                        progress.onProgress((int) Math.min(100, pts * 100 / durationUs));
                    }
                } else if (System.currentTimeMillis() - guard > 20000) {
                    throw new IOException("التحويل اتعلّق من غير تقدم لمدة 20 ثانية.");
                }
            }
            // flush whatever LAME is still holding
            if (lame != null) {
                // The PCM left in carry, shorter than one block, is encoded first; encodeFinish then
                // flushes the frames LAME is still holding.
                int c = lame.encodeBuffer(carry, 0, carry.length, mp3Buf);
                if (c > 0) os.write(mp3Buf, 0, c);
                int n = lame.encodeFinish(mp3Buf);
                if (n > 0) os.write(mp3Buf, 0, n);
                lame.close();
            }
        } finally {
            try { os.close(); } catch (Throwable ignore) { }
            try { decoder.stop(); decoder.release(); } catch (Throwable ignore) { }
            extractor.release();
        }

        // Checked after all resources are closed, so an empty file fails the call.
        if (out.length() == 0) {
            throw new IOException("طلع ملف MP3 فاضي، التحويل فشل.");
        }
    }

    /** Move the still-unread tail to the next call so no sample is lost. */
    private static byte[] feed(LameEncoder lame, byte[] mp3Buf, byte[] carry, byte[] chunk,
                               FileOutputStream os) throws IOException {
        // carry and chunk are joined and cut into whole blocks of getPCMBufferSize bytes, and the
        // remainder is returned as the new carry. Example: with a block of 4608, carry of 1000 and
        // chunk of 8192, all is 9192, one block is encoded, off becomes 4608 and the tail is 4584
        // bytes.
        byte[] all = new byte[carry.length + chunk.length];
        System.arraycopy(carry, 0, all, 0, carry.length);
        System.arraycopy(chunk, 0, all, carry.length, chunk.length);
        int block = lame.getPCMBufferSize();
        int off = 0;
        while (all.length - off >= block) {
            int n = lame.encodeBuffer(all, off, block, mp3Buf);
            if (n > 0) os.write(mp3Buf, 0, n);
            off += block;
        }
        byte[] tail = new byte[all.length - off];
        System.arraycopy(all, off, tail, 0, tail.length);
        return tail;
    }
}
