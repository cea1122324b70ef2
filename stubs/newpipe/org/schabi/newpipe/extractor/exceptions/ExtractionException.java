/*
 * Stand-in for NewPipeExtractor, which no registry serves: only the members Nazzel calls.
 */
package org.schabi.newpipe.extractor.exceptions;

/** The page could not be read, or the site refused the video; the message carries its reason. */
public class ExtractionException extends Exception {
    public ExtractionException(String message) { super(message); }

    public ExtractionException(String message, Throwable cause) { super(message, cause); }
}
