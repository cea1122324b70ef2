/*
 * Stand-in for NewPipeExtractor, which no registry serves: only the members Nazzel calls.
 */
package org.schabi.newpipe.extractor.stream;

public enum DeliveryMethod { PROGRESSIVE_HTTP, DASH, HLS }
