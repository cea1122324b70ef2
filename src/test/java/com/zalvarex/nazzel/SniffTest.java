/*
 * Loads sniff.js into a page served by the JDK's HttpServer, opens that page in headless Chromium
 * and reads back what the script reported. found and note push entries into seen. After 500 ms the
 * page writes them, joined by '|', into the body's data-seen attribute, which --dump-dom prints.
 * Runs as plain JUnit without Robolectric and needs a chromium command on the path.
 */
package com.zalvarex.nazzel;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** sniff.js in a real browser (Debian's Chromium), the app's Nazzel bridge played by the page. */
public class SniffTest {

    @Test
    public void sniffScriptReportsPageMedia() throws Exception {
        String sniff = new String(Files.readAllBytes(Paths.get("src/main/assets/sniff.js")), UTF_8);
        final byte[] page = ("<html><head><script>var seen=[];window.Nazzel={"
                + "found:function(u,s){seen.push(s+' '+u)},note:function(m){seen.push('note '+m)}};</script>"
                + "<script>" + sniff + "</script></head><body><video src='/media/clip.mp4'></video><script>"
                + "fetch('/media/audio.m4a');var x=new XMLHttpRequest();x.open('GET','/media/audio.webm');x.send();"
                + "setTimeout(function(){var a=document.createElement('audio');a.src='/media/later.m4a';"
                + "document.body.appendChild(a)},50);"
                + "setTimeout(function(){document.body.setAttribute('data-seen',seen.join('|'))},500);"
                + "</script></body></html>").getBytes(UTF_8);
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            boolean root = ex.getRequestURI().getPath().equals("/");
            // Only / answers 200, and every media request gets 404 with no body. The expected
            // entries therefore show the URLs being reported even though none of them loads.
            ex.sendResponseHeaders(root ? 200 : 404, root ? page.length : -1);
            try (OutputStream o = ex.getResponseBody()) { if (root) o.write(page); }
        });
        s.start();
        String out;
        try {
            String base = "http://127.0.0.1:" + s.getAddress().getPort();
            File profile = Files.createTempDirectory("chromium").toFile();
            // --virtual-time-budget lets the 50 ms and 500 ms timers fire before the DOM is
            // dumped.
            Process p = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu",
                    "--user-data-dir=" + profile, "--virtual-time-budget=3000", "--dump-dom", base + "/")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // All of Chromium's output is read before waitFor, so Chromium does not stall on a
            // full output pipe while the test waits.
            try (InputStream in = p.getInputStream()) { out = new String(in.readAllBytes(), UTF_8); }
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            // Removing the base address makes the expected URLs independent of the random port.
            out = out.replace(base, "");
        } finally {
            s.stop(0);
        }
        int at = out.indexOf("data-seen=\"");
        assertTrue(out, at >= 0);
        // 11 is the length of data-seen=", and the substring keeps that prefix, which the contains
        // checks below do not mind. The number before each URL is the second argument passed to
        // found.
        String seen = out.substring(at, out.indexOf('"', at + 11));
        for (String want : new String[] {"note sniff.js ready", "10 /media/clip.mp4", "5 /media/audio.m4a",
                "5 /media/audio.webm", "8 /media/later.m4a"}) {
            assertTrue(want + " in " + seen, seen.contains(want));
        }
    }
}
