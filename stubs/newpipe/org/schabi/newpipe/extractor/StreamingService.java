/*
 * Stand-in for NewPipeExtractor, which no registry serves: only the members Nazzel calls.
 */
package org.schabi.newpipe.extractor;

/** A site the extractor reads; only YouTube here. */
public class StreamingService {
    private final String name;

    public StreamingService(String name) { this.name = name; }

    public String getName() { return name; }
}
