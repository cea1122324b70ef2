/*
 * Callbacks a download uses to report log lines, progress, the finished path, or failure.
 */
package com.zalvarex.nazzel;

/** عقد الواجهة اللي التحميل بيبلغ بيه بتقدمه للشاشة. */
public interface Ui {
    void log(String message);
    void progress(int percent, String message);
    void done(String path);
    void fail(String message);
}
