/*
 * Stand-in for NewPipeExtractor, which no registry serves: only the members Nazzel calls.
 */
package org.schabi.newpipe.extractor.stream;

import java.util.Locale;

import org.schabi.newpipe.extractor.MediaFormat;

/** One audio-only format of a video. */
public class AudioStream {
    private final String url;
    private final int itag;
    private final MediaFormat format;
    private final int averageBitrate;
    private final AudioTrackType trackType;
    private final Locale locale;

    AudioStream(String url, int itag, MediaFormat format, int averageBitrate,
                AudioTrackType trackType, Locale locale) {
        this.url = url;
        this.itag = itag;
        this.format = format;
        this.averageBitrate = averageBitrate;
        this.trackType = trackType;
        this.locale = locale;
    }

    /** True when the content is reached by a plain URL. */
    public boolean isUrl() { return url != null; }

    public DeliveryMethod getDeliveryMethod() { return DeliveryMethod.PROGRESSIVE_HTTP; }

    public String getUrl() { return url; }

    public int getItag() { return itag; }

    public MediaFormat getFormat() { return format; }

    /** In kbit/s. */
    public int getAverageBitrate() { return averageBitrate; }

    public AudioTrackType getAudioTrackType() { return trackType; }

    public Locale getAudioLocale() { return locale; }
}
