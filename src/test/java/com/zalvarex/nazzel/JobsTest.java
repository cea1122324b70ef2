/*
 * Runs whole jobs end to end through MainActivity. Each test hands a link in as a share intent,
 * taps the video or audio button, waits for the job, then checks the file left in the host's media
 * folder and the status line. Expected bytes are read from stubs/sites/localhost/media, the folder
 * matching the MEDIA URLs, so a byte-for-byte match shows the download was saved untouched. Tests
 * where the app builds the file itself (audio extraction, merging, MP3 encoding) check only its
 * name, size or header.
 */
package com.zalvarex.nazzel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import host.HostMediaStore;
import host.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each job as a user runs it: a shared link, a tap, and the file under Download/Nazzel. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private static final String MEDIA = "http://localhost:8765/media/";
    private MainActivity screen;

    @Before
    public void host() throws Exception {
        Start.host();
    }

    /**
     * Builds a fresh screen on each call, so a test that runs twice sees only the latest status.
     * Returns the first file in the media folder, or null when the folder is missing or empty,
     * which the refusal tests read as nothing saved.
     */
    private File run(String link, int button) throws Exception {
        screen = Robolectric.buildActivity(MainActivity.class, Start.share(link)).setup().get();
        screen.findViewById(button).performClick();
        Start.await(screen, 60000, false);
        File[] saved = HostMediaStore.folder().listFiles();
        return saved == null || saved.length == 0 ? null : saved[0];
    }

    private String status() {
        return ((TextView) screen.findViewById(R.id.status)).getText().toString();
    }

    private static byte[] served(String name) throws Exception {
        return Files.readAllBytes(new File("stubs/sites/localhost/media/" + name).toPath());
    }

    /**
     * name is a regex that must match the whole file name (String.matches), so the digits part
     * accepts any number. A null content skips the byte comparison, and String.valueOf(f) prints
     * "null" in the failure message when nothing was saved.
     */
    private static void assertSaved(File f, String name, byte[] content) throws Exception {
        assertTrue(String.valueOf(f), f != null && f.getName().matches(name));
        if (content != null) assertArrayEquals(content, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void directMediaSavedAsVideo() throws Exception {
        // The link has Arabic words on both sides, so a saved copy of clip.mp4 also shows that the
        // shared text was cut down to the URL.
        File f = run("خد ده " + MEDIA + "clip.mp4 بسرعة", R.id.video);
        assertSaved(f, "video_\\d+\\.mp4", served("clip.mp4"));
        assertTrue(status(), status().startsWith("تم حفظ الفيديو: Download/Nazzel/video_"));
    }

    @Test
    public void directMediaSavedAsM4aAudio() throws Exception {
        File f = run(MEDIA + "clip.mp4", R.id.audio);
        assertSaved(f, "video_\\d+\\.m4a", null);
        // Audio taken out of the mp4 has no served counterpart, so only its size is checked: it
        // must be non-empty and smaller than the whole clip.
        assertTrue(f.length() > 0 && f.length() < served("clip.mp4").length);
        assertTrue(status(), status().startsWith("تم حفظ الصوت"));
    }

    @Test
    public void pageWithVideoSaved() throws Exception {
        assertSaved(run("http://example.com:8765/", R.id.video), "video_\\d+\\.mp4", served("clip.mp4"));
    }

    @Test
    public void tiktokSavedUnderItsCaption() throws Exception {
        // The expected name is the caption that RulesTest reads from the same page through
        // TikTok.resolve, followed by digits.
        File f = run("http://www.tiktok.com:8765/@nazzel/video/7300000000000000001", R.id.video);
        assertSaved(f, "رقصة على النيل_\\d+\\.mp4", served("clip.mp4"));
    }

    @Test
    public void tiktokBlockedShowsReason() throws Exception {
        // A blocked video must save nothing, and the status line must carry the reason in Arabic.
        assertEquals(null, run("http://www.tiktok.com:8765/@nazzel/video/7300000000000000002", R.id.video));
        assertEquals("مش زبطت: تيك توك بيقول إن الفيديو ده مش موجود أو محذوف", status());
    }

    @Test
    public void instagramSavedFromEmbedPage() throws Exception {
        assertSaved(run("http://www.instagram.com:8765/p/NAZZEL1/", R.id.video), "instagram_\\d+\\.mp4",
                served("clip.mp4"));
    }

    @Test
    public void youtubeProgressiveVideo() throws Exception {
        assertSaved(run("https://youtu.be/nazzelclip1", R.id.video), "Nile sunset_\\d+\\.mp4", served("clip.mp4"));
    }

    @Test
    public void youtubeVideoOnlyMergedWithAudio() throws Exception {
        // The merged file is built by the app and not served, so only its name and a non-zero
        // length are checked.
        File f = run("https://www.youtube.com/watch?v=nazzelmerge&t=3", R.id.video);
        assertSaved(f, "Cairo streets_\\d+\\.mp4", null);
        assertTrue(f.length() > 0);
        assertTrue(status(), status().startsWith("تم حفظ الفيديو"));
    }

    @Test
    public void youtubeAudioM4aSavedAsServed() throws Exception {
        assertSaved(run("https://m.youtube.com/watch?v=nazzelclip1", R.id.audio), "Nile sunset_\\d+\\.m4a",
                served("audio.m4a"));
    }

    @Test
    public void youtubeOpusAudioEncodedToMp3() throws Exception {
        File f = run("https://youtu.be/nazzelopus1", R.id.audio);
        assertSaved(f, "Oud evening_\\d+\\.mp3", null);
        byte[] b = Files.readAllBytes(f.toPath());
        // an MPEG audio frame header: 11 sync bits
        assertTrue((b[0] & 0xff) == 0xff && (b[1] & 0xe0) == 0xe0);
        assertTrue(status(), status().startsWith("تم حفظ MP3"));
    }

    @Test
    public void youtubeRefusalsShownInArabic() throws Exception {
        // Both refusals must leave the folder empty. The second run replaces screen, so status()
        // then reads the second job's line.
        assertEquals(null, run("https://www.youtube.com/watch?v=nazzelgone1", R.id.video));
        assertEquals("مش زبطت: يوتيوب بيقول إن الفيديو ده مش متاح", status());
        assertEquals(null, run("https://youtube.com/shorts/nazzellogin", R.id.audio));
        assertEquals("مش زبطت: يوتيوب طلب تسجيل دخول لهذا الفيديو من الشبكة دي", status());
    }
}
