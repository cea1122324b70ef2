/*
 * Screen that takes a link from a share intent or from the clipboard and shows audio and video
 * buttons. The audio button starts Engine.run in MODE_M4A and the video button in MODE_VIDEO. The
 * activity itself is the Ui, so Engine reports back through log, progress, done and fail, and each
 * of these posts its view changes to the main thread. The busy flag lets only one run go at a
 * time. start sets it, and done, fail or reset clear it. reset and onDestroy both cancel the
 * current Engine job.
 */
package com.zalvarex.nazzel;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The screen. The work itself is done by {@link Engine}; this class only
 * shows what it is doing, in Egyptian Arabic, and keeps buttons from
 * stepping on each other.
 */
public class MainActivity extends AppCompatActivity implements Ui {

    // views
    private TextView statusView, pctView, linkPreview, diagView;
    private ProgressBar bar;
    private Button pasteBig, audioBtn, videoBtn, againBtn;
    private View choices;

    // state
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * True from start until done, fail or reset. While it is set, start refuses a second run.
     */
    private volatile boolean busy = false;
    /**
     * The link the buttons will act on. Empty means nothing has been chosen yet, and start rejects
     * that.
     */
    private String link = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        linkPreview = findViewById(R.id.linkPreview);
        statusView = findViewById(R.id.status);
        pctView = findViewById(R.id.pct);
        diagView = findViewById(R.id.diag);
        bar = findViewById(R.id.bar);
        pasteBig = findViewById(R.id.pasteBig);
        audioBtn = findViewById(R.id.audio);
        videoBtn = findViewById(R.id.video);
        againBtn = findViewById(R.id.again);
        choices = findViewById(R.id.choices);

        // Shows the version name. Any failure while reading package info or the view just leaves
        // the label unset.
        try {
            ((TextView) findViewById(R.id.version)).setText("v"
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Throwable ignore) { }

        pasteBig.setOnClickListener(v -> pasteAndAsk());
        audioBtn.setOnClickListener(v -> start(Engine.MODE_M4A));
        videoBtn.setOnClickListener(v -> start(Engine.MODE_VIDEO));
        againBtn.setOnClickListener(v -> reset());

        // long-press the title to see (or hide) the diagnostic panel
        findViewById(R.id.title).setOnLongClickListener(v -> {
            diagView.setVisibility(diagView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        });

        // storage write permission is only requested on Android 9 and lower
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
        }

        // Handles the intent that launched the activity. Later shares arrive through onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /** A shared link lands here; show the choice, ask nothing else. */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        // Only ACTION_SEND text that contains "http" is taken. Anything else leaves the screen as
        // it is.
        if (!Intent.ACTION_SEND.equals(intent.getAction())) return;
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text == null || text.indexOf("http") < 0) return;
        link = extractUrl(text);
        showChoices();
    }

    /** Cut whatever came with the link and keep just the link itself. */
    private static String extractUrl(String text) {
        int h = text.indexOf("http");
        if (h < 0) return text.trim();
        String s = text.substring(h);
        int sp = s.indexOf(' ');
        if (sp > 0) s = s.substring(0, sp);
        return s.trim();
    }

    /** One tap: read the clipboard and take whatever is there as the link. */
    private void pasteAndAsk() {
        String clip = readClipboard();
        // readClipboard returns null both for an empty clipboard and on any error, so both cases
        // show this same toast.
        if (clip == null || clip.isEmpty()) {
            toast("الحافظة فاضية، انسخ اللينك الأول");
            return;
        }
        link = extractUrl(clip);
        showChoices();
    }

    private String readClipboard() {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null || !cm.hasPrimaryClip()) return null;
            ClipData cd = cm.getPrimaryClip();
            if (cd == null || cd.getItemCount() == 0) return null;
            // Only the first clip item is read. coerceToText also turns URI or intent items into
            // text.
            CharSequence cs = cd.getItemAt(0).coerceToText(this);
            return cs == null ? null : cs.toString().trim();
        } catch (Throwable t) {
            return null;
        }
    }

    private void showChoices() {
        linkPreview.setText(link);
        linkPreview.setVisibility(View.VISIBLE);
        choices.setVisibility(View.VISIBLE);
        pasteBig.setVisibility(View.GONE);
        againBtn.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.GONE);
        bar.setVisibility(View.GONE);
    }

    /**
     * Cancelling while busy clears busy and re-enables the buttons right away, without waiting for
     * done or fail.
     */
    private void reset() {
        if (busy) {
            Engine.cancelCurrent();
            busy = false;
            enableButtons();
        }
        link = "";
        linkPreview.setVisibility(View.GONE);
        choices.setVisibility(View.GONE);
        againBtn.setVisibility(View.GONE);
        statusView.setVisibility(View.GONE);
        pctView.setVisibility(View.GONE);
        bar.setVisibility(View.GONE);
        pasteBig.setVisibility(View.VISIBLE);
    }

    /**
     * mode comes from the buttons: MODE_M4A for audio and MODE_VIDEO for video. busy is set and
     * the two buttons are disabled before Engine.run, so a second tap is refused. againBtn stays
     * enabled so the user can cancel.
     */
    private void start(final int mode) {
        if (busy) {
            toast("استنى التحميل اللي شغال يخلص");
            return;
        }
        if (link == null || link.isEmpty()) {
            toast("الصق لينك الأول");
            return;
        }
        busy = true;
        audioBtn.setEnabled(false);
        videoBtn.setEnabled(false);
        bar.setVisibility(View.VISIBLE);
        bar.setProgress(0);
        diagView.setText("");
        statusView.setVisibility(View.VISIBLE);
        statusView.setText("بنشتغل...");
        pctView.setVisibility(View.VISIBLE);
        pctView.setText("0%");

        // The activity is passed twice, once as the Context and once as the Ui that receives
        // callbacks.
        Engine.run(this, link, mode, this);
    }

    // ---------- Ui (posted to the main thread) ----------

    @Override
    public void log(final String line) {
        // Ui callbacks may come from a worker thread. Each one posts to the main looper, so views
        // are touched only on the main thread, in the order the posts were made.
        ui.post(() -> diagView.append(line + "\n"));
    }

    @Override
    public void progress(final int pct, final String msg) {
        ui.post(() -> {
            bar.setVisibility(View.VISIBLE);
            // Only the bar is clamped to 0..100. The text shows the raw value, so 120 gives a full
            // bar and the text "120%".
            bar.setProgress(Math.max(0, Math.min(100, pct)));
            pctView.setVisibility(View.VISIBLE);
            pctView.setText(pct + "%");
            if (msg != null && !msg.isEmpty()) statusView.setText(msg);
        });
    }

    @Override
    public void done(final String msg) {
        ui.post(() -> {
            // done and fail both clear busy and re-enable the buttons inside the posted runnable,
            // so a new start is allowed only after the result is on screen.
            busy = false;
            enableButtons();
            bar.setProgress(100);
            pctView.setText("100%");
            statusView.setText(shortLine(msg));
            toast(shortLine(msg));
        });
    }

    @Override
    public void fail(final String msg) {
        ui.post(() -> {
            busy = false;
            enableButtons();
            bar.setVisibility(View.GONE);
            pctView.setVisibility(View.GONE);
            String s = shortLine(msg);
            statusView.setText("مش زبطت: " + s);
            toast("مش زبطت: " + s);
        });
    }

    private void enableButtons() {
        audioBtn.setEnabled(true);
        videoBtn.setEnabled(true);
        againBtn.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running job so it does not outlive the screen.
        Engine.cancelCurrent();
        super.onDestroy();
    }

    // ---------- helpers ----------

    /** Take a clear first sentence, not the whole diagnostic block. */
    private static String shortLine(String s) {
        // Example: for "Server said no. More detail", the dot is at index 14, which is between 12
        // and 90, so "Server said no" is kept. A dot at index 12 or lower, or 90 or higher, is
        // ignored. After that, text longer than 90 characters is cut to 90 and "..." is added.
        if (s == null) return "";
        s = s.replace('\n', ' ').trim();
        // cut at the first period when it ends a reasonably sized first sentence
        int dot = s.indexOf('.');
        if (dot > 12 && dot < 90) s = s.substring(0, dot);
        return s.length() > 90 ? s.substring(0, 90).trim() + "..." : s;
    }

    /**
     * Must be called on the main thread. Here it is called from click handlers and from posted
     * runnables.
     */
    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }
}
