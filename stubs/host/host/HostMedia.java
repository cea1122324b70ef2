/*
 * Host part, not the app's: Robolectric's MediaExtractor knows only the tracks that someone
 * registers. When the app opens a file, this registers the tracks that the file truly holds, read
 * by Debian's ffprobe, with each track's real packets (ffmpeg -c copy) as its sample data. For
 * each audio track it also registers a decoder whose output is the file's real PCM (ffmpeg
 * s16le), so that the app's MP3 encoding runs on real sound. Robolectric's own MediaMuxer writes
 * the samples it is given.
 */
package host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaExtractor.class)
public class HostMedia extends ShadowMediaExtractor {
    private static final String PATH = "host-path";

    @Override
    @Implementation
    protected void setDataSource(String path) {
        DataSource ds = DataSource.toDataSource(path);
        try {
            // Only an existing file has tracks registered here, whereas a real MediaExtractor
            // parses the source it is given by itself.
            if (new File(path).isFile()) register(ds, path);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.setDataSource(path);
    }

    private static final List<String> SEEN = new ArrayList<>();

    private static synchronized void register(DataSource ds, String path) throws IOException {
        String key = path + "@" + new File(path).lastModified() + "/" + new File(path).length();
        if (SEEN.contains(key)) return;
        SEEN.add(key);
        int index = 0;
        for (Map<String, String> s : probe(path)) {
            String codec = s.get("codec_name");
            MediaFormat f;
            if ("video".equals(s.get("codec_type"))) {
                f = MediaFormat.createVideoFormat("h264".equals(codec) ? "video/avc" : "video/" + codec,
                        Integer.parseInt(s.get("width")), Integer.parseInt(s.get("height")));
            } else if ("audio".equals(s.get("codec_type"))) {
                String mime = "aac".equals(codec) ? "audio/mp4a-latm" : "audio/" + codec;
                f = MediaFormat.createAudioFormat(mime, Integer.parseInt(s.get("sample_rate")),
                        Integer.parseInt(s.get("channels")));
                f.setString(PATH, path + "#" + s.get("index"));
                ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(512, 64 * 1024, new Decoder()));
            } else {
                continue;
            }
            String d = s.get("duration");
            if (d != null && d.matches("[0-9.]+")) f.setLong(MediaFormat.KEY_DURATION, (long) (Double.parseDouble(d) * 1e6));
            ShadowMediaExtractor.addTrack(ds, f, run("ffmpeg", "-v", "error", "-i", path, "-map", "0:" + s.get("index"),
                    "-c", "copy", "-f", "data", "-"));
            index++;
        }
    }

    /** Gives out the file's real PCM, as much as each output buffer holds, until it is all out. */
    static class Decoder implements ShadowMediaCodec.CodecConfig.Codec {
        private byte[] pcm = new byte[0];
        private int at;

        @Override
        public void onConfigured(MediaFormat format, android.view.Surface s, android.media.MediaCrypto c, int flags) {
            String[] p = format.getString(PATH).split("#");
            try {
                pcm = run("ffmpeg", "-v", "error", "-i", p[0], "-map", "0:" + p[1], "-f", "s16le", "-acodec", "pcm_s16le",
                        "-ar", String.valueOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE)),
                        "-ac", String.valueOf(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)), "-");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            at = 0;
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            int n = Math.min(out.remaining(), pcm.length - at);
            out.put(pcm, at, n);
            at += n;
        }
    }

    private static List<Map<String, String>> probe(String path) throws IOException {
        String text = new String(run("ffprobe", "-v", "error", "-show_entries",
                "stream=index,codec_type,codec_name,sample_rate,channels,width,height,duration", "-of", "default=nw=0", path), "UTF-8");
        List<Map<String, String>> out = new ArrayList<>();
        Map<String, String> cur = null;
        for (String line : text.split("\n")) {
            if (line.equals("[STREAM]")) out.add(cur = new HashMap<>());
            int eq = line.indexOf('=');
            if (cur != null && eq > 0) cur.put(line.substring(0, eq), line.substring(eq + 1).trim());
        }
        return out;
    }

    static byte[] run(String... cmd) throws IOException {
        Process p = new ProcessBuilder(Arrays.asList(cmd)).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        }
        try {
            p.waitFor();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return bo.toByteArray();
    }
}
