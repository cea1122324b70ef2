/*
 * A per-job cancel token. The user's cancel sets the flag from the main thread, and the worker
 * reads it between reads and steps. check throws CancelledException once the flag is set; that
 * exception is an IOException so that download code declaring only IOException can throw it.
 */
package com.zalvarex.nazzel;

import java.io.IOException;

/** طلب إلغاء لوظيفة واحدة. */
public class Cancel {

    /** بيترمي لما المستخدم يلغي. */
    public static class CancelledException extends IOException {
        public CancelledException() { super("cancelled"); }
    }

    private volatile boolean cancelled = false;

    public void cancel() { cancelled = true; }

    public boolean isCancelled() { return cancelled; }

    /** يرمي CancelledException لو الوظيفة اتلغت. */
    public void check() throws CancelledException {
        if (cancelled) throw new CancelledException();
    }
}
