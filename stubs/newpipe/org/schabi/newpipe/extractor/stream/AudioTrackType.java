/*
 * Stand-in for NewPipeExtractor, which no registry serves: only the members Nazzel calls.
 */
package org.schabi.newpipe.extractor.stream;

/** Kind of an audio track, read from the acont value of the stream's xtags. */
public enum AudioTrackType {
    ORIGINAL, DUBBED, DESCRIPTIVE, SECONDARY;

    public static AudioTrackType fromAcont(String acont) {
        if (acont == null) return null;
        switch (acont) {
            case "original": return ORIGINAL;
            case "dubbed": case "dubbed-auto": return DUBBED;
            case "descriptive": return DESCRIPTIVE;
            case "secondary": return SECONDARY;
            default: return null;
        }
    }
}
