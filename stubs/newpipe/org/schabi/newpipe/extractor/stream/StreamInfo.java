/*
 * Stand-in for NewPipeExtractor, which no registry serves: only the members Nazzel calls.
 * getInfo fetches the watch page through the downloader that NewPipe.init registered, takes the
 * player response JSON that the page embeds (ytInitialPlayerResponse), refuses a video whose
 * playability status is not OK with the site's own reason, and lists the formats that carry a
 * plain URL. The system property newpipe.youtube.base, when set, replaces the site's address in
 * the page URL, so that a run reaches a local stand-in of the site.
 */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.localization.Localization;

public class StreamInfo {
    private static final String MARKER = "ytInitialPlayerResponse";

    private String name;
    private Locale languageInfo;
    private final List<AudioStream> audioStreams = new ArrayList<>();
    private final List<VideoStream> videoStreams = new ArrayList<>();
    private final List<VideoStream> videoOnlyStreams = new ArrayList<>();

    public static StreamInfo getInfo(StreamingService service, String url)
            throws IOException, ExtractionException {
        Downloader d = NewPipe.getDownloader();
        if (d == null) throw new ExtractionException("NewPipe.init was not called");
        String base = System.getProperty("newpipe.youtube.base");
        // NewPipeExtractor reads no such property and fetches from the site itself; this stub
        // redirects the page to newpipe.youtube.base when it is set.
        if (base != null) url = url.replaceFirst("^https?://(www\\.|m\\.)?youtube\\.com", base);
        Map<String, List<String>> headers = new HashMap<>();
        Localization l = NewPipe.getPreferredLocalization();
        if (l != null) headers.put("Accept-Language", Collections.singletonList(l.getLocalizationCode()));
        // This stub makes only this one page fetch, whereas NewPipeExtractor also queries
        // YouTube's player API.
        Response r = d.execute(new Request("GET", url, headers, null));
        if (r.responseCode() >= 400) {
            throw new ExtractionException("HTTP " + r.responseCode() + " " + r.responseMessage());
        }
        try {
            return parse(playerResponse(r.responseBody()));
        } catch (JSONException e) {
            throw new ExtractionException("Could not parse player response: " + e.getMessage(), e);
        }
    }

    /** Cuts the JSON object that follows the marker, counting braces outside strings. */
    static JSONObject playerResponse(String page) throws ExtractionException, JSONException {
        int at = page == null ? -1 : page.indexOf(MARKER);
        int start = at < 0 ? -1 : page.indexOf('{', at);
        if (start < 0) throw new ExtractionException("Could not find player response in page");
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < page.length(); i++) {
            char c = page.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return new JSONObject(page.substring(start, i + 1));
            }
        }
        throw new ExtractionException("Player response is cut off");
    }

    private static StreamInfo parse(JSONObject pr) throws ExtractionException, JSONException {
        JSONObject ps = pr.optJSONObject("playabilityStatus");
        String status = ps == null ? "OK" : ps.optString("status", "OK");
        if (!"OK".equals(status)) {
            String reason = ps.optString("reason", "");
            // Every refusal becomes a plain ExtractionException carrying "status: reason", whereas
            // NewPipeExtractor throws subclasses such as AgeRestrictedContentException or
            // GeographicRestrictionException.
            throw new ExtractionException(status + ": " + (reason.isEmpty() ? "This video is not available" : reason));
        }
        StreamInfo info = new StreamInfo();
        JSONObject details = pr.optJSONObject("videoDetails");
        info.name = details == null ? "" : details.optString("title", "");
        JSONObject sd = pr.optJSONObject("streamingData");
        if (sd == null) throw new ExtractionException("This video is not available: no streaming data");

        JSONArray formats = sd.optJSONArray("formats");
        for (int i = 0; formats != null && i < formats.length(); i++) {
            JSONObject f = formats.getJSONObject(i);
            info.videoStreams.add(new VideoStream(url(f), MediaFormat.fromMime(f.optString("mimeType")),
                    f.optString("qualityLabel", null), false));
        }
        JSONArray adaptive = sd.optJSONArray("adaptiveFormats");
        for (int i = 0; adaptive != null && i < adaptive.length(); i++) {
            JSONObject f = adaptive.getJSONObject(i);
            String mime = f.optString("mimeType");
            MediaFormat fmt = MediaFormat.fromMime(mime);
            if (mime.startsWith("video/")) {
                info.videoOnlyStreams.add(new VideoStream(url(f), fmt, f.optString("qualityLabel", null), true));
            } else if (mime.startsWith("audio/")) {
                JSONObject track = f.optJSONObject("audioTrack");
                String u = url(f);
                Locale loc = null;
                if (track != null) {
                    // id looks like "en.4": the language comes before the dot.
                    String id = track.optString("id", "");
                    if (!id.isEmpty()) loc = Locale.forLanguageTag(id.split("\\.")[0]);
                    if (track.optBoolean("audioIsDefault", false)) info.languageInfo = loc;
                }
                info.audioStreams.add(new AudioStream(u, f.optInt("itag"), fmt,
                        f.optInt("averageBitrate", f.optInt("bitrate")) / 1000,
                        AudioTrackType.fromAcont(query(u, "xtags", "acont")), loc));
            }
        }
        return info;
    }

    /**
     * A format without a plain url field, such as one carrying signatureCipher, gets a null URL
     * here, whereas NewPipeExtractor deciphers it into a usable address.
     */
    private static String url(JSONObject f) {
        String u = f.optString("url", "");
        return u.isEmpty() ? null : u;
    }

    /** Reads key=value from a colon-separated list inside one query parameter, e.g. xtags=acont=original:lang=en. */
    private static String query(String url, String param, String key) {
        if (url == null) return null;
        int q = url.indexOf('?');
        if (q < 0) return null;
        for (String p : url.substring(q + 1).split("&")) {
            if (!p.startsWith(param + "=")) continue;
            String v;
            try {
                v = java.net.URLDecoder.decode(p.substring(param.length() + 1), "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                return null;
            }
            for (String kv : v.split(":")) {
                if (kv.startsWith(key + "=")) return kv.substring(key.length() + 1);
            }
        }
        return null;
    }

    public String getName() { return name; }

    public Locale getLanguageInfo() { return languageInfo; }

    public List<AudioStream> getAudioStreams() { return audioStreams; }

    public List<VideoStream> getVideoStreams() { return videoStreams; }

    public List<VideoStream> getVideoOnlyStreams() { return videoOnlyStreams; }
}
