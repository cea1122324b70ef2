/*
 * Stand-in for NewPipeExtractor, which no registry serves: only the members Nazzel calls.
 */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/** One video format, either with its sound (muxed) or without (video only). */
public class VideoStream {
    private final String url;
    private final MediaFormat format;
    private final String resolution;
    private final boolean videoOnly;

    VideoStream(String url, MediaFormat format, String resolution, boolean videoOnly) {
        this.url = url;
        this.format = format;
        this.resolution = resolution;
        this.videoOnly = videoOnly;
    }

    public boolean isUrl() { return url != null; }

    public boolean isVideoOnly() { return videoOnly; }

    public DeliveryMethod getDeliveryMethod() { return DeliveryMethod.PROGRESSIVE_HTTP; }

    public MediaFormat getFormat() { return format; }

    /** For example "720p" or "1080p60". */
    public String getResolution() { return resolution; }

    public String getUrl() { return url; }
}
