/*
 * Stand-in for NewPipeExtractor, which no registry serves: only the members Nazzel calls.
 */
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

/** The app hands in the HTTP client; extraction sends every request through execute. */
public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException;
}
