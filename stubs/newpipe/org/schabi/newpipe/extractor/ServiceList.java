/*
 * Stand-in for NewPipeExtractor, which no registry serves: only the members Nazzel calls.
 */
package org.schabi.newpipe.extractor;

public final class ServiceList {
    public static final StreamingService YouTube = new StreamingService("YouTube");

    private ServiceList() { }
}
