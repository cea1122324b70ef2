/*
 * Runs one media download job on a background thread and saves the result. run creates a fresh
 * cancel token and starts a worker. The worker's work method normalizes the link, prepares a "dl"
 * folder in the cache, and sends the job to a YouTube, TikTok, Instagram or generic route based on
 * the host. Each route downloads bytes into temporary files with ParallelDownload and checks them
 * with MediaProbe. It then merges tracks with Mux, extracts audio with Audio or encodes to MP3 as
 * needed, and passes the final file to Saver. All progress, log lines, completion and failure go
 * to the single Ui callback, which the worker calls directly from background work. The static
 * current token is shared, so starting a new job changes which job cancelCurrent reaches.
 */
package com.zalvarex.nazzel;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * نقطة الدخول لكل عملية تحميل:
 *  - تحليل الرابط + تحميل الملف في خيط خلفي (لا يُجمّد الواجهة).
 *  - تحديث شريط التقدّم والسجل عبر رد نداء واحد {@link Ui}.
 *  - حفظ الملف النهائي عبر {@link Saver}.
 *
 * البايتات تنزل في ملفات مؤقتة داخل مجلد الكاش عبر {@link ParallelDownload}.
 */
public class Engine {

    /** الأوضاع الثلاثة: فيديو / صوت (MP3) / صوت (M4A). */
    public static final int MODE_VIDEO = 0, MODE_MP3 = 1, MODE_M4A = 2;

    /** طلب الإلغاء الحالي؛ تتجدد القيمة مع كل وظيفة جديدة. */
    private static volatile Cancel current = new Cancel();

    /** طلب الإلغاء الخاص بالوظيفة الحالية. */
    public static Cancel currentJob() { return current; }

    /** يلغي الوظيفة الجارية. */
    public static void cancelCurrent() { current.cancel(); }

    /** يبدأ التحميل في خيط خلفي. كل التحديثات إلى الواجهة عبر ui. */
    public static void run(final Activity act, final String link, final int mode, final Ui ui) {
        // Replacing the shared token first means cancelCurrent targets this job from now on. A
        // previous job still running keeps its own token and is not cancelled by starting this
        // one.
        current = new Cancel();
        // The worker holds its own reference. If a later run call replaces current, this job still
        // checks the token it started with.
        final Cancel cancel = current;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // A cancel request ends the job with CancelledException, and that case is only
                    // logged. ui.fail is not called for it. Every other throwable, including
                    // errors, is reported as a failure below.
                    work(act, link, mode, ui, cancel);
                } catch (Cancel.CancelledException ce) {
                    ui.log("\u0627\u062a\u0644\u063a\u0649 \u0628\u0637\u0644\u0628 \u0645\u0646 \u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645");
                } catch (Throwable t) {
                    String m = t.getMessage();
                    // Builds a readable reason from the throwable. A null or blank message falls
                    // back to the class name, so a bare NullPointerException gives
                    // "NullPointerException". A message such as "timeout" from
                    // SocketTimeoutException gives "timeout [SocketTimeoutException]".
                    if (m == null || m.trim().isEmpty()) m = t.getClass().getSimpleName();
                    else m = m + " [" + t.getClass().getSimpleName() + "]";
                    ui.log("\u0641\u0634\u0644: " + m);
                    // fail receives the bare reason, while the log line above carries a prefix.
                    ui.fail(m);
                }
            }
        }, "nazzel-work").start();
    }

    /* ---------- المسار: تحليل ← تحميل ← حفظ ---------- */

    private static void work(Activity act, String raw, int mode, Ui ui, Cancel cancel) throws Exception {
        // Checking before any work means a job cancelled right after starting never touches the
        // network or the cache folder.
        cancel.check();
        String url = Links.normalize(raw);
        // Only absolute http or https URLs pass after normalization. Anything else stops the job
        // with an IOException, which run reports through ui.fail.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new IOException("\u0627\u0644\u0644\u064a\u0646\u0643 \u0645\u0634 \u0635\u062d\u064a\u062d\u060c \u0627\u0646\u0633\u062e \u0627\u0644\u0644\u064a\u0646\u0643 \u0643\u0627\u0645\u0644 \u0645\u0646 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0648\u062c\u0631\u0651\u0628 \u062a\u0627\u0646\u064a.");
        }

        final String host = Links.host(url);

        // مجلد مؤقت داخل الكاش
        File dir = new File(act.getCacheDir(), "dl");
        // The folder is created only when missing and is reused across jobs. Temporary files
        // inside it carry millisecond timestamps in their names so that separate downloads do not
        // collide.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("\u062a\u0639\u0630\u0631 \u062a\u062c\u0647\u064a\u0632 \u0645\u062c\u0644\u062f \u0645\u0624\u0642\u062a.");
        }

        ui.log("\u0627\u0644\u0631\u0627\u0628\u0637: " + url);

        // كل منصة لها مسار خاص، والباقي يمر على المسار العام.
        if (host.contains("youtu")) {
            youtube(act, url, mode, dir, ui, cancel);
        } else if (host.contains("tiktok")) {
            tiktok(act, url, mode, dir, ui, cancel);
        } else if (host.contains("instagram") || host.contains("instagr.am")) {
            instagram(act, url, mode, dir, ui, cancel);
        } else {
            generic(act, url, mode, dir, ui, cancel);
        }
    }

    /**
     * مسار تيكتوك.
     *
     * يجرب: (1) الملفات اللي التقطها المتصفح أثناء فتح الصفحة، (2) الروابط
     * المرشحة من نفس الفتح، (3) قراءة صفحة تيكتوك مباشرة عبر {@link TikTok}.
     * كل بايت يتنزل عبر {@link ParallelDownload}.
     */
    private static void tiktok(final Activity act, final String raw, int mode,
            final File dir, final Ui ui, final Cancel cancel) throws Exception {
        ui.progress(5, "\u0628\u062c\u064a\u0628 \u0627\u0644\u0641\u064a\u062f\u064a\u0648 \u0645\u0646 \u062a\u064a\u0643 \u062a\u0648\u0643...");
        Capture cap = new Capture();
        // Opens the page through Sniffer, which fills cap with captured media requests and
        // returns candidate URLs. Both results feed the three stages below.
        List<String> sniffed = Sniffer.sniff(act, raw, 20000, ui, cap, cancel);
        List<Capture.Entry> captured = cap.all();
        ui.log("\u0637\u0644\u0628\u0627\u062a \u0645\u064a\u062f\u064a\u0627 \u0645\u0646 \u0627\u0644\u0645\u062a\u0635\u0641\u062d: " + captured.size()
                + " " + cap.describe());

        // الملفات الملتقطة من المتصفح لها الأولوية.
        if (tryCaptured(act, cap, "tiktok", mode, dir, ui, cancel, "https://www.tiktok.com/")) return;

        // بعدها الروابط المرشحة من نفس الفتح.
        final List<String> urls = new ArrayList<String>(sniffed);
        // The same tried set is shared by both tryCandidates calls. URLs attempted in the second
        // stage are therefore skipped in the third, and each call still makes at most three new
        // attempts.
        final Set<String> tried = new HashSet<String>();
        if (!urls.isEmpty() && tryCandidates(act, urls, "tiktok", mode, dir, ui,
                "https://www.tiktok.com/", tried, false, cancel)) return;

        // وأخيراً قراءة الصفحة مباشرة؛ الروابط المجرّبة قبل كده مش بتتعاد.
        try {
            TikTok.Media tm = TikTok.resolve(raw);
            // The resolved URL moves to the front of the list, so this stage tries it first unless
            // the second stage already did; its other attempts go to sniffed URLs not yet tried.
            if (tm.videoUrl != null) { urls.remove(tm.videoUrl); urls.add(0, tm.videoUrl); }
            ui.log("\u0627\u0644\u0637\u0631\u064a\u0642\u0629: \u0642\u0631\u0627\u0621\u0629 \u0635\u0641\u062d\u0629 \u062a\u064a\u0643 \u062a\u0648\u0643 \u0645\u0628\u0627\u0634\u0631\u0629");
            // This stage names the file after the page title, while the earlier stages use the
            // fixed title "tiktok".
            if (tryCandidates(act, urls, tm.title, mode, dir, ui,
                    "https://www.tiktok.com/", tried, false, cancel)) return;
        } catch (TikTok.Blocked b) {
            // الصفحة رفضت؛ لو مفيش أي روابط أو طلبات ملتقطة نرجّع سبب الرفض.
            ui.log("\u062a\u064a\u0643 \u062a\u0648\u0643 \u0631\u0641\u0636: " + b.statusMsg + " (" + b.statusCode + ")");
            // The blocked reason becomes the final error only when no candidate URL and no
            // captured request exist. Otherwise execution falls through to the general messages
            // below.
            if (urls.isEmpty() && captured.isEmpty()) throw new IOException(b.getMessage());
        } catch (Cancel.CancelledException ce) {
            // A cancel from the candidates above ends the job as a cancel.
            throw ce;
        } catch (Throwable t) {
            // Any other failure of the direct read is only logged. Control then reaches the final
            // errors below.
            ui.log("\u0627\u0644\u0642\u0631\u0627\u0621\u0629 \u0627\u0644\u0645\u0628\u0627\u0634\u0631\u0629 \u0641\u0634\u0644\u062a (" + t.getMessage() + ")");
        }
        // Separates the case where the page requested no media at all from the case where media
        // was found but none carried the track the mode needs.
        if (captured.isEmpty() && urls.isEmpty()) {
            throw new IOException("\u0627\u0644\u0635\u0641\u062d\u0629 \u0645\u0627 \u0637\u0644\u0628\u062a\u0634 \u0623\u064a \u0645\u0644\u0641 \u0641\u064a\u062f\u064a\u0648 \u0623\u0648 \u0635\u0648\u062a. \u062c\u0631\u0651\u0628 \u0644\u064a\u0646\u0643 \u062a\u0627\u0646\u064a.");
        }
        throw new IOException(mode == MODE_VIDEO
                ? "\u0644\u0642\u064a\u062a \u0645\u0644\u0641\u0627\u062a \u0628\u0633 \u0645\u0641\u064a\u0634 \u0641\u064a\u062f\u064a\u0648 \u0635\u0627\u0644\u062d \u0641\u064a\u0647\u0627."
                : "\u0627\u0644\u0641\u064a\u062f\u064a\u0648 \u062f\u0647 \u0645\u0627\u0644\u0648\u0634 \u0645\u0633\u0627\u0631 \u0635\u0648\u062a \u0641\u064a \u0627\u0644\u0644\u064a \u0627\u0644\u0635\u0641\u062d\u0629 \u0628\u062a\u0628\u0639\u062a\u0647.");
    }

    /** ينزل الملفات اللي التقطها المتصفح الداخلي ويحفظها لو فيها المسار المطلوب. */
    private static boolean tryCaptured(Activity act, Capture cap, String title, int mode,
            File dir, Ui ui, Cancel cancel, String referer) throws Exception {

        // Either entry may be null when the page requested no file of that kind. Each branch below
        // checks for null before downloading.
        Capture.Entry audio = cap.audio();
        Capture.Entry vid = cap.video();

        // For the audio modes, a separate audio capture is preferred. Without one, the video file
        // is tried because it may contain an audio track. The extension follows that choice.
        if (mode != MODE_VIDEO) {
            // لو مفيش صوت منفصل نجرّب ملف الفيديو.
            Capture.Entry src = audio != null ? audio : vid;
            if (src != null) {
                File af = new File(dir, "cap_a_" + System.currentTimeMillis()
                        + (audio != null ? ".m4a" : ".mp4"));
                ui.progress(20, "\u0628\u0646\u0632\u0651\u0644 \u0627\u0644\u0635\u0648\u062a...");
                downloadStream(src, af, ui, 20, 60, cancel);
                MediaProbe p = MediaProbe.of(af);
                ui.log("\u0645\u0644\u0641 \u0627\u0644\u0635\u0648\u062a: " + p.describe() + "\u060c " + (af.length() / 1024) + " KB");
                // MediaProbe decides suitability. A file without audio is deleted, and because the
                // video branch only runs in video mode, an audio request then returns false.
                if (p.hasAudio) {
                    saveAudioFile(act, af, title, mode, dir, ui);
                    return true;
                } else {
                    af.delete();
                }
            }
        }

        // Video mode downloads the captured video and keeps it only if the probe finds a video
        // track. Otherwise the file is deleted and the method returns false.
        if (mode == MODE_VIDEO && vid != null) {
            File vf = new File(dir, "cap_v_" + System.currentTimeMillis() + ".mp4");
            ui.progress(20, "\u0628\u0646\u0632\u0651\u0644 \u0627\u0644\u0641\u064a\u062f\u064a\u0648...");
            downloadStream(vid, vf, ui, 20, 25, cancel);
            MediaProbe vp = MediaProbe.of(vf);
            ui.log("\u0645\u0644\u0641 \u0627\u0644\u0641\u064a\u062f\u064a\u0648: " + vp.describe() + "\u060c " + (vf.length() / 1024) + " KB");
            if (vp.hasVideo) {
                // الفيديو من غير صوت: ننزل الصوت الملتقط وندمجهم.
                if (!vp.hasAudio && audio != null) {
                    File af = new File(dir, "cap_a_" + System.currentTimeMillis() + ".m4a");
                    ui.progress(60, "\u0628\u0646\u0632\u0651\u0644 \u0627\u0644\u0635\u0648\u062a...");
                    downloadStream(audio, af, ui, 60, 25, cancel);
                    if (MediaProbe.of(af).hasAudio) {
                        ui.progress(85, "\u0628\u0646\u062f\u0645\u062c \u0627\u0644\u0635\u0648\u062a \u0645\u0639 \u0627\u0644\u0641\u064a\u062f\u064a\u0648...");
                        File merged = new File(dir, "cap_m_" + System.currentTimeMillis() + ".mp4");
                        try {
                            Mux.merge(vf, af, merged);
                            String saved = Saver.save(act, merged, safeName(title) + ".mp4", "video/mp4");
                            ui.progress(100, "\u062a\u0645");
                            ui.done("\u062a\u0645 \u062d\u0641\u0638 \u0627\u0644\u0641\u064a\u062f\u064a\u0648: " + saved);
                            return true;
                        } catch (Throwable mx) {
                            ui.log("\u0627\u0644\u062f\u0645\u062c \u0641\u0634\u0644: " + mx.getMessage());
                        }
                    }
                }
                // This save is reached in four cases: the video already has audio, no audio was
                // captured, the captured audio had no track, or the merge failed.
                String saved = Saver.save(act, vf, safeName(title) + ".mp4", "video/mp4");
                ui.progress(100, "\u062a\u0645");
                ui.done("\u062a\u0645 \u062d\u0641\u0638 \u0627\u0644\u0641\u064a\u062f\u064a\u0648: " + saved);
                return true;
            } else {
                vf.delete();
            }
        }
        return false;
    }

    private static void downloadStream(Capture.Entry e, File out, final Ui ui,
            final int base, final int span, final Cancel cancel) throws IOException {
        Map<String, String> h = new HashMap<String, String>();
        // An entry without its own referer is sent with the TikTok home page as Referer. A cookie
        // header is added only when the capture recorded a non-empty one.
        h.put("Referer", e.referer != null ? e.referer : "https://www.tiktok.com/");
        if (e.cookie != null && !e.cookie.isEmpty()) h.put("Cookie", e.cookie);
        ParallelDownload.download(e.url, h, out, 6,
                new ParallelDownload.Progress() {
                    public void onProgress(long done, long total) {
                        // Maps byte progress into the caller's band. With base 20 and span 60,
                        // half the bytes gives 20 + 30 = 50.
                        ui.progress(base + span(done, total, span), "\u0628\u0646\u0632\u0651\u0644...");
                    }
                }, cancel);
    }

    /** يحفظ ملف صوت ملتقط: MP3 بالتحويل، وM4A بإعادة التغليف. */
    private static void saveAudioFile(Activity act, File af, String title, int mode,
            File dir, Ui ui) throws Exception {
        // The .m4a name is used only when repackaging fails, because a repackaged file takes its
        // extension from its mime as in finishMedia, and MP3 builds its own name in encodeToMp3.
        String outName = safeName(title) + ".m4a";
        if (mode == MODE_MP3) {
            encodeToMp3(act, af, title, ui);
            return;
        }
        // M4A: لو نجحت إعادة التغليف نستخدم الناتج، ولو فشلت نحفظ الملف زي ما هو.
        ui.progress(86, "\u0628\u0646\u062d\u0641\u0638 \u0627\u0644\u0635\u0648\u062a...");
        try {
            // Repackaging into a fresh aud_ file is tried first. Any failure falls back to saving
            // the captured file unchanged as audio/mp4.
            Audio.Out a = Audio.extract(af, new File(dir, "aud_" + System.currentTimeMillis()));
            String name = safeName(title) + (a.mime.contains("webm") ? ".webm" : ".m4a");
            String saved = Saver.save(act, a.file, name, a.mime);
            ui.progress(100, "\u062a\u0645");
            ui.done("\u062a\u0645 \u062d\u0641\u0638 \u0627\u0644\u0635\u0648\u062a: " + saved);
        } catch (Throwable ex) {
            ui.log("\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u062a\u063a\u0644\u064a\u0641 \u0641\u0634\u0644\u062a (" + ex.getMessage() + ")، بنحفظ الملف زي ما هو");
            String saved = Saver.save(act, af, outName, "audio/mp4");
            ui.progress(100, "\u062a\u0645");
            ui.done("\u062a\u0645 \u062d\u0641\u0638 \u0627\u0644\u0635\u0648\u062a: " + saved);
        }
    }
    /**
     * مسار إنستجرام.
     * نجرّب بالترتيب: صفحة التضمين أولاً، ولو ما جابتش حاجة نلتقط من الصفحة
     * الأصلية. بعدها الملفات الملتقطة، ثم الروابط المرشحة، وكلها تمر على فحص
     * المسار المطلوب قبل الحفظ.
     */
    private static void instagram(Activity act, String raw, int mode, File dir,
            Ui ui, Cancel cancel) throws Exception {
        ui.progress(5, "\u0628\u0641\u062a\u062d \u0644\u064a\u0646\u0643 \u0625\u0646\u0633\u062a\u062c\u0631\u0627\u0645...");
        Capture cap = new Capture();
        List<String> urls = new ArrayList<String>();

        // embedUrl turns the post link into its ".../embed/captioned/" page, which is sniffed
        // first.
        String em = embedUrl(raw);
        if (em != null) {
            ui.log("\u0628\u062d\u0627\u0648\u0644 \u0635\u0641\u062d\u0629 \u0627\u0644\u062a\u0636\u0645\u064a\u0646: " + em);
            for (String u : Sniffer.sniff(act, em, 20000, ui, cap, cancel)) {
                if (!urls.contains(u)) urls.add(u);
            }
        }
        // The original page is sniffed only when the embed page produced neither captures nor
        // URLs. Both passes fill the same Capture, and URLs are added without duplicates.
        if (cap.all().isEmpty() && urls.isEmpty()) {
            ui.log("\u0635\u0641\u062d\u0629 \u0627\u0644\u062a\u0636\u0645\u064a\u0646 \u0645\u0627 \u062c\u0627\u0628\u062a\u0634 \u062d\u0627\u062c\u0629\u060c \u0628\u062d\u0627\u0648\u0644 \u0627\u0644\u0635\u0641\u062d\u0629 \u0627\u0644\u0639\u0627\u062f\u064a\u0629...");
            for (String u : Sniffer.sniff(act, raw, 20000, ui, cap, cancel)) {
                if (!urls.contains(u)) urls.add(u);
            }
        }
        ui.log("\u0637\u0644\u0628\u0627\u062a \u0645\u064a\u062f\u064a\u0627 \u0645\u0646 \u0627\u0644\u0645\u062a\u0635\u0641\u062d: " + cap.all().size());

        if (tryCaptured(act, cap, "instagram", mode, dir, ui, cancel,
                "https://www.instagram.com/")) {
            return;
        }
        if (urls.isEmpty()) {
            throw new IOException("\u0625\u0646\u0633\u062a\u062c\u0631\u0627\u0645 \u0645\u0627 \u0631\u062c\u0651\u0639\u0634 \u0623\u064a \u0645\u0644\u0641 \u0645\u0646 \u063a\u064a\u0631 "
                    + "\u062a\u0633\u062c\u064a\u0644 \u062f\u062e\u0648\u0644. \u0644\u0648 \u0627\u0644\u0628\u0648\u0633\u062a \u0639\u0627\u0645 \u0648\u0627\u0644\u0645\u0634\u0643\u0644\u0629 "
                    + "\u0645\u0633\u062a\u0645\u0631\u0629\u060c \u0627\u0628\u0639\u062a\u0644\u064a \u0635\u0648\u0631\u0629 \u0627\u0644\u0644\u0648\u062c.");
        }
        // Candidates get a fresh tried set and the cancel token, so they can be cancelled between
        // attempts. Failing all of them ends in the error below.
        if (!tryCandidates(act, urls, "instagram", mode, dir, ui,
                "https://www.instagram.com/", new HashSet<String>(), false, cancel)) {
            throw new IOException("\u0643\u0644 \u0631\u0648\u0627\u0628\u0637 \u0625\u0646\u0633\u062a\u062c\u0631\u0627\u0645 \u0627\u0644\u0644\u064a \u0644\u0642\u064a\u062a\u0647\u0627 "
                    + "\u0645\u0641\u064a\u0647\u0627\u0634 \u0627\u0644\u0645\u0633\u0627\u0631 \u0627\u0644\u0645\u0637\u0644\u0648\u0628.");
        }
    }

    private static void youtube(Activity act, String raw, int mode, File dir, Ui ui, Cancel cancel)
            throws Exception {
        ui.progress(4, "\u0628\u0642\u0631\u0623 \u0628\u064a\u0627\u0646\u0627\u062a \u064a\u0648\u062a\u064a\u0648\u0628...");
        // youtubeId returns an id or null. With an id, the link is rebuilt as a plain watch URL,
        // so extra parameters of the pasted link are dropped.
        String videoId = Links.youtubeId(raw);
        String target = videoId != null ? ("https://www.youtube.com/watch?v=" + videoId) : raw;
        if (!target.equals(raw)) ui.log("\u0627\u0644\u0631\u0627\u0628\u0637 \u0628\u0639\u062f \u0627\u0644\u062a\u0646\u0638\u064a\u0641: " + target);
        YouTube.Media m;
        try {
            m = YouTube.resolve(target);
        } catch (Throwable t) {
            // String.valueOf turns a null message into "null", so the contains checks below never
            // see null.
            String msg = String.valueOf(t.getMessage());
            if (msg.contains("Sign in to confirm") || msg.contains("LOGIN_REQUIRED")) {
                throw new IOException("\u064a\u0648\u062a\u064a\u0648\u0628 \u0637\u0644\u0628 \u062a\u0633\u062c\u064a\u0644 \u062f\u062e\u0648\u0644 \u0644\u0647\u0630\u0627 \u0627\u0644\u0641\u064a\u062f\u064a\u0648 \u0645\u0646 \u0627\u0644\u0634\u0628\u0643\u0629 \u062f\u064a.");
            }
            if (msg.contains("unavailable") || msg.contains("not available")) {
                throw new IOException("\u064a\u0648\u062a\u064a\u0648\u0628 \u0628\u064a\u0642\u0648\u0644 \u0625\u0646 \u0627\u0644\u0641\u064a\u062f\u064a\u0648 \u062f\u0647 \u0645\u0634 \u0645\u062a\u0627\u062d.");
            }
            // Errors that match neither pattern are rethrown unchanged, and run reports them with
            // their class name.
            throw t;
        }

        ui.log("\u0627\u0644\u0639\u0646\u0648\u0627\u0646: " + shorten(m.title));
        ui.log("\u0627\u0644\u0635\u0648\u062a \u0627\u0644\u0645\u062e\u062a\u0627\u0631: " + m.audioTrackInfo);
        ui.log("\u0643\u0644 \u0627\u0644\u0645\u0633\u0627\u0631\u0627\u062a \u0627\u0644\u0635\u0648\u062a\u064a\u0629: " + m.audioStreamsSeen);
        if (mode != MODE_VIDEO) {
            // M4A audio is preferred, with Opus as the only fallback. The temp file extension
            // records which one was chosen.
            String au = m.audioM4aUrl != null ? m.audioM4aUrl : m.audioOpusUrl;
            if (au == null) throw new IOException("\u0645\u0641\u064a\u0634 \u0645\u0633\u0627\u0631 \u0635\u0648\u062a \u0645\u062a\u0627\u062d \u0644\u0644\u0641\u064a\u062f\u064a\u0648 \u062f\u0647 \u0639\u0644\u0649 \u064a\u0648\u062a\u064a\u0648\u0628.");
            boolean usesM4a = m.audioM4aUrl != null;
            File a = new File(dir, "yta_" + System.currentTimeMillis() + (usesM4a ? ".m4a" : ".webm"));
            ui.progress(8, "\u0628\u0646\u0632\u0651\u0644 \u0627\u0644\u0635\u0648\u062a...");
            ParallelDownload.download(au, null, a, 6,
                    new ParallelDownload.Progress() {
                        public void onProgress(long done, long total) {
                            // The download fills the band from 8 to 63, for example 8 + 55 = 63
                            // when complete.
                            ui.progress(8 + span(done, total, 55),
                                    label("\u0628\u0646\u0632\u0651\u0644 \u0627\u0644\u0635\u0648\u062a...", done, total));
                        }
                    }, cancel);
            // Only M4A mode with an M4A source is saved as downloaded. Every other audio case,
            // including M4A mode when only Opus exists, is encoded to MP3.
            if (mode == MODE_M4A && usesM4a) {
                String name = safeName(m.title) + ".m4a";
                ui.progress(88, "\u0628\u0646\u062d\u0641\u0638 \u0627\u0644\u0635\u0648\u062a...");
                String saved = Saver.save(act, a, name, "audio/mp4");
                ui.progress(100, "\u062a\u0645");
                ui.done("\u062a\u0645 \u062d\u0641\u0638 \u0627\u0644\u0635\u0648\u062a: " + saved + " (\u0645\u062c\u0644\u062f Download/Nazzel)");
                return;
            }
            encodeToMp3(act, a, m.title, ui);
            return;
        }
        // The progressive stream already holds both tracks, so it is saved without any merge.
        if (m.progressiveUrl != null) {
            File v = new File(dir, "yt_" + System.currentTimeMillis() + ".mp4");
            ui.progress(10, "\u0628\u0646\u0632\u0651\u0644 \u0627\u0644\u0641\u064a\u062f\u064a\u0648...");
            ParallelDownload.download(m.progressiveUrl, null, v, 6,
                    new ParallelDownload.Progress() {
                        public void onProgress(long done, long total) {
                            ui.progress(10 + span(done, total, 78),
                                    label("\u0628\u0646\u0632\u0651\u0644 \u0627\u0644\u0641\u064a\u062f\u064a\u0648...", done, total));
                        }
                    }, cancel);
            String name = safeName(m.title) + ".mp4";
            ui.progress(92, "\u0628\u0646\u062d\u0641\u0638 \u0627\u0644\u0641\u064a\u062f\u064a\u0648...");
            String saved = Saver.save(act, v, name, "video/mp4");
            ui.progress(100, "\u062a\u0645");
            ui.done("\u062a\u0645 \u062d\u0641\u0638 \u0627\u0644\u0641\u064a\u062f\u064a\u0648: " + saved + " (\u0645\u062c\u0644\u062f Download/Nazzel)");
            return;
        }
        if (m.videoOnlyUrl == null) throw new IOException("\u064a\u0648\u062a\u064a\u0648\u0628 \u0645\u0627 \u0631\u062c\u0651\u0639\u0634 \u0645\u0633\u0627\u0631 \u0641\u064a\u062f\u064a\u0648 \u0646\u0646\u0632\u0651\u0644\u0647.");
        // Merging accepts only the M4A (AAC) audio URL. A video that offers only Opus audio fails
        // here in video mode.
        if (m.audioM4aUrl == null) throw new IOException("\u064a\u0648\u062a\u064a\u0648\u0628 \u0645\u0627 \u0631\u062c\u0651\u0639\u0634 \u0635\u0648\u062a AAC \u0646\u062f\u0645\u062c\u0647 \u0645\u0639 \u0627\u0644\u0641\u064a\u062f\u064a\u0648\u060c \u062c\u0631\u0651\u0628 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0635\u0648\u062a \u0644\u0648\u062d\u062f\u0647.");

        // Both names use the current time, but their distinct prefixes keep them apart even within
        // the same millisecond.
        File vFile = new File(dir, "ytv_" + System.currentTimeMillis() + ".mp4");
        File aFile = new File(dir, "yta_" + System.currentTimeMillis() + ".m4a");
        ui.progress(8, "\u0628\u0646\u0632\u0651\u0644 \u0627\u0644\u0641\u064a\u062f\u064a\u0648...");
        ParallelDownload.download(m.videoOnlyUrl, null, vFile, 6,
                new ParallelDownload.Progress() {
                    public void onProgress(long done, long total) {
                        // Bands for this path are: video 8–50, audio 52–82, merge at 84, save at
                        // 94.
                        ui.progress(8 + span(done, total, 42),
                                label("\u0628\u0646\u0632\u0651\u0644 \u0627\u0644\u0641\u064a\u062f\u064a\u0648...", done, total));
                    }
                }, cancel);
        ui.progress(52, "\u0628\u0646\u0632\u0651\u0644 \u0627\u0644\u0635\u0648\u062a...");
        ParallelDownload.download(m.audioM4aUrl, null, aFile, 6,
                new ParallelDownload.Progress() {
                    public void onProgress(long done, long total) {
                        ui.progress(52 + span(done, total, 30),
                                label("\u0628\u0646\u0632\u0651\u0644 \u0627\u0644\u0635\u0648\u062a...", done, total));
                    }
                }, cancel);
        ui.progress(84, "\u0628\u0646\u062f\u0645\u062c \u0627\u0644\u0635\u0648\u062a \u0645\u0639 \u0627\u0644\u0641\u064a\u062f\u064a\u0648...");
        File merged = new File(dir, "ytm_" + System.currentTimeMillis() + ".mp4");
        // Unlike the captured-file path, a merge failure here is not caught. It ends the job
        // through run's failure handling.
        Mux.merge(vFile, aFile, merged);

        String outName = safeName(m.title) + ".mp4";
        ui.progress(94, "\u0628\u0646\u062d\u0641\u0638 \u0627\u0644\u0641\u064a\u062f\u064a\u0648...");
        String saved = Saver.save(act, merged, outName, "video/mp4");
        ui.progress(100, "\u062a\u0645");
        ui.done("\u062a\u0645 \u062d\u0641\u0638 \u0627\u0644\u0641\u064a\u062f\u064a\u0648: " + saved + " (\u0645\u062c\u0644\u062f Download/Nazzel)");
    }

    /**
     * المسار العام: الرابط المباشر لملف ميديا يتجرب كما هو، وغير كده
     * نفتح الصفحة ونلتقط طلبات الميديا منها.
     */
    private static void generic(Activity act, String raw, int mode, File dir, Ui ui, Cancel cancel) throws Exception {
        String outName = "video";
        boolean direct = raw.matches("(?i).*\\.(mp4|m4a|mp3|webm|mov|m4v)(\\?.*)?$");
        Capture cap = new Capture();
        List<String> candidates = new ArrayList<String>();
        if (!direct) {
            ui.progress(5, "\u0628\u062d\u0627\u0648\u0644 \u0623\u0637\u0644\u0639 \u0627\u0644\u0641\u064a\u062f\u064a\u0648 \u0645\u0646 \u0627\u0644\u0644\u064a\u0646\u0643...");
            candidates.addAll(Sniffer.sniff(act, raw, 25000, ui, cap, cancel));
            // Captured files are tried first with the fixed title "video". Direct links skip
            // sniffing entirely.
            if (tryCaptured(act, cap, outName, mode, dir, ui, cancel, null)) return;
        }
        // A direct link becomes the only candidate. A non-direct page relies solely on what the
        // sniff returned.
        if (candidates.isEmpty() && direct) candidates.add(raw);
        if (candidates.isEmpty()) {
            throw new IOException("\u0627\u0644\u0645\u0648\u0642\u0639 \u062f\u0647 \u0645\u0634 \u0645\u062f\u0639\u0648\u0645 \u0644\u062d\u062f \u0627\u0644\u0622\u0646. "
                    + "\u0645\u062f\u0639\u0648\u0645: \u062a\u064a\u0643 \u062a\u0648\u0643\u060c \u0625\u0646\u0633\u062a\u062c\u0631\u0627\u0645\u060c \u064a\u0648\u062a\u064a\u0648\u0628.");
        }
        if (!tryCandidates(act, candidates, outName, mode, dir, ui, null,
                new HashSet<String>(), false, cancel)) {
            throw new IOException("\u0645\u0641\u064a\u0634 \u0645\u0644\u0641 \u0635\u0627\u0644\u062d \u0627\u062a\u0644\u0642\u0649 \u0645\u0646 \u0627\u0644\u0644\u064a\u0646\u0643 \u062f\u0647.");
        }
    }

    /** يجرب حتى 3 روابط مرشحة جديدة حتى يخرج واحد بالمسار المطلوب. */
    private static boolean tryCandidates(Activity act, List<String> candidates,
            String outName, int mode, File dir, Ui ui, String referer,
            Set<String> tried, boolean silent, Cancel cancel) throws Exception {
        int attempts = 0;
        for (String candidate : candidates) {
            // attempts counts only URLs not seen before, because tried.add returns false for
            // repeats. For example, with [A, B, A, C, D] and an empty set, A, B and C are tried,
            // and D never is.
            if (attempts >= 3) break;
            if (cancel != null) cancel.check();
            if (!tried.add(candidate)) continue;
            attempts++;
            // Every candidate is stored with an .mp4 name regardless of content. The probe below
            // decides what it actually holds.
            File f = new File(dir, "cand_" + System.currentTimeMillis() + ".mp4");
            try {
                ui.log("\u0628\u062c\u0631\u0651\u0628 \u0631\u0627\u0628\u0637 " + attempts + ": " + Http.shortHost(candidate));
                Map<String, String> h = new HashMap<String, String>();
                if (referer != null) h.put("Referer", referer);
                ui.progress(12, "\u0628\u0646\u0632\u0651\u0644... " + attempts);
                ParallelDownload.download(candidate, h, f, 6,
                        new ParallelDownload.Progress() {
                            public void onProgress(long done, long total) {
                                ui.progress(12 + span(done, total, 45), "\u0628\u0646\u0632\u0651\u0644...");
                            }
                        }, cancel);
                MediaProbe p = MediaProbe.of(f);
                ui.log("\u0627\u0644\u0645\u0631\u0634\u062d " + attempts + ": " + p.describe() + "\u060c "
                        + "\u0627\u0644\u062d\u062c\u0645 " + (f.length() / 1024) + " KB");
                boolean suitable = mode == MODE_VIDEO ? p.hasVideo : p.hasAudio;
                if (suitable) {
                    // finishMedia runs inside the try block. If saving or conversion throws, the
                    // file is deleted, the failure is logged, and the next candidate is tried.
                    finishMedia(act, f, outName, mode, dir, ui);
                    return true;
                }
                ui.log("\u0627\u0644\u0645\u0631\u0634\u062d " + attempts + " \u0646\u0627\u0642\u0635 \u0627\u0644\u0645\u0633\u0627\u0631 \u0627\u0644\u0645\u0637\u0644\u0648\u0628");
                f.delete();
            } catch (Cancel.CancelledException ce) {
                // A cancel ends the job as a cancel, not as this candidate's failure.
                f.delete();
                throw ce;
            } catch (Throwable t) {
                ui.log("\u0627\u0644\u0645\u0631\u0634\u062d " + attempts + " \u0641\u0634\u0644: " + t.getMessage());
                f.delete();
                // With silent set, the first failed candidate ends the search. Every call shown
                // passes false, so the loop continues.
                if (silent) return false;
            }
        }
        return false;
    }

    private static void finishMedia(Activity act, File f, String outName, int mode,
            File dir, Ui ui) throws Exception {
        if (mode == MODE_VIDEO) {
            String name = safeName(outName) + ".mp4";
            ui.progress(80, "\u0628\u0646\u062d\u0641\u0638 \u0627\u0644\u0641\u064a\u062f\u064a\u0648...");
            String saved = Saver.save(act, f, name, "video/mp4");
            ui.progress(100, "\u062a\u0645");
            ui.done("\u062a\u0645 \u062d\u0641\u0638 \u0627\u0644\u0641\u064a\u062f\u064a\u0648: " + saved + " (\u0645\u062c\u0644\u062f Download/Nazzel)");
        } else if (mode == MODE_M4A) {
            ui.progress(78, "\u0628\u0646\u0633\u062a\u062e\u0631\u062c \u0627\u0644\u0635\u0648\u062a...");
            Audio.Out a = Audio.extract(f, new File(dir, "aud_" + System.currentTimeMillis()));
            // The extension follows the mime type reported by Audio.extract: .webm when it
            // contains "webm", otherwise .m4a.
            String name = safeName(outName) + (a.mime.contains("webm") ? ".webm" : ".m4a");
            ui.progress(90, "\u0628\u0646\u062d\u0641\u0638 \u0627\u0644\u0635\u0648\u062a...");
            String saved = Saver.save(act, a.file, name, a.mime);
            ui.progress(100, "\u062a\u0645");
            ui.done("\u062a\u0645 \u062d\u0641\u0638 \u0627\u0644\u0635\u0648\u062a: " + saved + " (\u0645\u062c\u0644\u062f Download/Nazzel)");
        } else {
            encodeToMp3(act, f, outName, ui);
        }
    }

    private static void encodeToMp3(Activity act, File source, String title, final Ui ui) throws Exception {
        ui.progress(72, "\u0628\u0646\u062d\u0648\u0651\u0644 \u0627\u0644\u0635\u0648\u062a \u0644\u0640 MP3...");
        // The MP3 is written beside the source file, in the same temporary folder.
        File mp3 = new File(source.getParentFile(), "mp3_" + System.currentTimeMillis() + ".mp3");
        long encodeStarted = System.currentTimeMillis();
        Mp3Encoder.encode(source, mp3, new Mp3Encoder.Progress() {
            public void onProgress(int percent) {
                // Encoder percent 0–100 maps onto 72–92. For example, 50% gives 72 + 10 = 82.
                ui.progress(72 + (percent * 20 / 100),
                        "\u0628\u0646\u062d\u0648\u0651\u0644 \u0627\u0644\u0635\u0648\u062a \u0644\u0640 MP3... " + percent + "%");
            }
        });
        ui.log("\u0627\u0644\u062a\u062d\u0648\u064a\u0644 \u0644\u0640 MP3 \u062e\u0644\u0635 \u0641\u064a "
                + Math.max(1, (System.currentTimeMillis() - encodeStarted) / 1000) + " \u062b\u0627\u0646\u064a\u0629\u060c "
                + "\u0627\u0644\u062d\u062c\u0645 " + (mp3.length() / 1024) + " KB");

        String outName = safeName(title) + ".mp3";
        ui.progress(94, "\u0628\u0646\u062d\u0641\u0638 \u0627\u0644\u0645\u0644\u0641...");
        String saved = Saver.save(act, mp3, outName, "audio/mpeg");
        ui.progress(100, "\u062a\u0645");
        ui.done("\u062a\u0645 \u062d\u0641\u0638 MP3: " + saved + " (\u0645\u062c\u0644\u062f Download/Nazzel)");
    }

    static String embedUrl(String u) {
        try {
            int q = u.indexOf('?');
            if (q > 0) u = u.substring(0, q);
            if (!u.endsWith("/")) u = u + "/";
            return u + "embed/captioned/";
        } catch (Throwable t) { return null; }
    }

    /* ---------- أدوات ---------- */

    static String label(String base, long done, long total) {
        // With an unknown total (0 or less), only the downloaded amount is shown.
        if (total > 0) {
            return base + " " + mb(done) + " من " + mb(total) + " ميجا";
        }
        return base + " " + mb(done) + " ميجا";
    }

    static String mb(long bytes) {
        // Locale.US keeps a dot as the decimal separator. For example, 1572864 bytes gives "1.5",
        // and zero or negative values give "0".
        if (bytes <= 0) return "0";
        return String.format(Locale.US, "%.1f", bytes / (1024.0 * 1024.0));
    }

    private static int span(long done, long total, int weight) {
        // An unknown total returns 0, so the bar stays at the band's base. The integer result is
        // clamped to 0..weight. For example, 3 MB of 12 MB with weight 45 gives 11.
        if (total <= 0) return 0;
        long v = done * weight / total;
        if (v < 0) v = 0;
        if (v > weight) v = weight;
        return (int) v;
    }

    /**
     * Shortens a title for the log: newlines become spaces, and text over 70 characters is cut to
     * 70 plus "...".
     */
    private static String shorten(String s) {
        if (s == null) return "";
        s = s.replace('\n', ' ').trim();
        return s.length() > 70 ? s.substring(0, 70) + "..." : s;
    }

    /** يحوّل العنوان لاسم ملف صالح. */
    private static String safeName(String title) {
        if (title == null) title = "";
        // نترك العربي/اللاتيني والأرقام، ونستبدل الرموز الممنوعة فقط.
        String s = title.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", " ").trim();
        if (s.length() > 50) s = s.substring(0, 50).trim();
        if (s.isEmpty()) s = "nazzel";
        // The timestamp suffix keeps names distinct across saves of the same title. For example,
        // "a/b" becomes "a b_" followed by the current milliseconds.
        return s + "_" + System.currentTimeMillis();
    }
}
