/*
 * Drives MainActivity through Robolectric, where jobs are only started and cancelled, never run to
 * the end. The tests check which views show at start, how shared and pasted links fill the
 * preview, which taps are refused with a toast, and that a long press on the title toggles
 * diagnostics. Each test gets a freshly set-up activity and keeps its controller, so later share
 * intents can be delivered with newIntent.
 */
package com.zalvarex.nazzel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import host.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The screen's own rules: how a link comes in, which taps it refuses, cancel and diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void open() throws Exception {
        Start.host();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
    }

    private int shown(int id) {
        return a.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithPasteButtonAndVersion() {
        assertEquals("v1.0", text(R.id.version));
        assertEquals(View.VISIBLE, shown(R.id.pasteBig));
        assertEquals(View.GONE, shown(R.id.choices));
        assertEquals(View.GONE, shown(R.id.diag));
    }

    @Test
    public void shareShowsOnlyTheLink() {
        controller.newIntent(Start.share("شوف ده https://youtu.be/nazzelclip1 تحفة"));
        assertEquals("https://youtu.be/nazzelclip1", text(R.id.linkPreview));
        assertEquals(View.VISIBLE, shown(R.id.choices));
        assertEquals(View.GONE, shown(R.id.pasteBig));
        // A shared text with no URL is expected to leave the earlier link in the preview.
        controller.newIntent(Start.share("no link here"));
        assertEquals("https://youtu.be/nazzelclip1", text(R.id.linkPreview));
    }

    @Test
    public void pasteTakesClipboardAndRefusesEmpty() {
        // An empty clipboard must give a toast and keep the choices hidden. The later paste shows
        // that surrounding spaces are trimmed.
        Start.paste(a, "");
        assertEquals("الحافظة فاضية، انسخ اللينك الأول", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, shown(R.id.choices));
        Start.paste(a, "  http://example.com:8765/ ");
        assertEquals("http://example.com:8765/", text(R.id.linkPreview));
        assertEquals(View.VISIBLE, shown(R.id.choices));
    }

    @Test
    public void startRefusedWithoutLinkAndWhileBusy() throws Exception {
        a.findViewById(R.id.video).performClick();
        assertEquals("الصق لينك الأول", ShadowToast.getTextOfLatestToast());
        Start.paste(a, "http://www.tiktok.com:8765/@nazzel/video/7300000000000000002");
        a.findViewById(R.id.video).performClick();
        assertFalse(a.findViewById(R.id.audio).isEnabled());
        // View.performClick calls the listener even on a disabled view, so this tap reaches the
        // screen's busy check and its toast.
        a.findViewById(R.id.audio).performClick();
        assertEquals("استنى التحميل اللي شغال يخلص", ShadowToast.getTextOfLatestToast());
        // Tapping again cancels the job that is still running, as the next test shows, so the job
        // does not outlive this test.
        a.findViewById(R.id.again).performClick();
    }

    @Test
    public void againCancelsRunningJobAndResets() throws Exception {
        Start.paste(a, "http://www.tiktok.com:8765/@nazzel/video/7300000000000000002");
        a.findViewById(R.id.video).performClick();
        // Read right after the tap, while the job is still running.
        assertEquals("بنشتغل...", text(R.id.status));
        a.findViewById(R.id.again).performClick();
        // After again, the job is cancelled and the screen is back to its opening state.
        assertTrue(Engine.currentJob().isCancelled());
        assertTrue(a.findViewById(R.id.video).isEnabled());
        assertEquals(View.VISIBLE, shown(R.id.pasteBig));
        assertEquals(View.GONE, shown(R.id.choices));
        assertEquals(View.GONE, shown(R.id.again));
        assertEquals(View.GONE, shown(R.id.status));
    }

    @Test
    public void longPressOnTitleTogglesDiagnostics() {
        a.findViewById(R.id.title).performLongClick();
        assertEquals(View.VISIBLE, shown(R.id.diag));
        a.findViewById(R.id.title).performLongClick();
        assertEquals(View.GONE, shown(R.id.diag));
    }
}
