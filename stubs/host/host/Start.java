/*
 * The start, a host part, not the app's: runs MainActivity under Robolectric, the app's host on
 * this machine, and drives it as a user does, printing what the screen shows after each step.
 * Steps: share TEXT | paste TEXT | audio | video | again | longpress | wait. After the last step it
 * waits while a job runs. It starts the site stand-ins and points the links at them.
 *   ./run share "look http://www.tiktok.com:8765/@nazzel/video/7300000000000000001" video
 */
package host;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvarex.nazzel.MainActivity;
import com.zalvarex.nazzel.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class Start {
    /** The steps go through a property: Robolectric loads this class again in its sandbox. */
    private static final String STEPS = "nazzel.steps";

    public static void main(String[] args) {
        System.setProperty(STEPS, String.join("\u001f", args));
        Result r = JUnitCore.runClasses(Drive.class);
        r.getFailures().forEach(f -> System.out.println("host failure: " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Starts the site stand-ins and Android's media provider; call inside Robolectric. */
    public static void host() throws Exception {
        Sites.start();
        System.setProperty("newpipe.youtube.base", "http://www.youtube.com:" + Sites.PORT);
        Robolectric.setupContentProvider(HostMediaStore.class, "media");
    }

    /** The share a user makes from another app. */
    public static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setClassName("com.zalvarex.nazzel", MainActivity.class.getName());
    }

    public static void paste(MainActivity a, String text) {
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        if (text.isEmpty()) cm.clearPrimaryClip();
        else cm.setPrimaryClip(ClipData.newPlainText("link", text));
        a.findViewById(R.id.pasteBig).performClick();
    }

    /** Runs the main looper until the job's buttons come back (done, fail or cancel) or the limit. */
    public static void await(MainActivity a, long millis, boolean print) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        String last = "";
        while (!a.findViewById(R.id.video).isEnabled() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            String now = text(a, R.id.pct) + " " + text(a, R.id.status);
            if (print && !now.equals(last)) System.out.println("  .. " + (last = now));
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Drive {
        @Test
        public void run() throws Exception {
            host();
            String[] steps = System.getProperty(STEPS, "").isEmpty() ? new String[0]
                    : System.getProperty(STEPS).split("\u001f", -1);
            ActivityController<MainActivity> c;
            int i = 0;
            if (steps.length > 1 && steps[0].equals("share")) {
                c = Robolectric.buildActivity(MainActivity.class, share(steps[1])).setup();
                i = 2;
            } else {
                c = Robolectric.buildActivity(MainActivity.class).setup();
            }
            MainActivity a = c.get();
            show(a, "open" + (i > 0 ? " with share" : ""));
            for (; i < steps.length; i++) {
                String s = steps[i];
                switch (s) {
                    case "share": c.newIntent(share(steps[++i])); break;
                    case "paste": paste(a, steps[++i]); break;
                    case "audio": a.findViewById(R.id.audio).performClick(); break;
                    case "video": a.findViewById(R.id.video).performClick(); break;
                    case "again": a.findViewById(R.id.again).performClick(); break;
                    case "longpress": a.findViewById(R.id.title).performLongClick(); break;
                    case "wait": await(a, 120000, true); break;
                    default: throw new IllegalArgumentException("unknown step " + s);
                }
                ShadowLooper.idleMainLooper();
                show(a, s);
            }
            if (!a.findViewById(R.id.video).isEnabled()) {
                await(a, 120000, true);
                show(a, "end");
            }
            File[] saved = HostMediaStore.folder().listFiles();
            if (saved != null) for (File f : saved) System.out.println("saved: " + f + " (" + f.length() + " bytes)");
        }
    }

    private static String text(MainActivity a, int id) {
        View v = a.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }

    private static void show(MainActivity a, String step) {
        System.out.println("== " + step);
        for (int id : new int[] {R.id.title, R.id.version, R.id.linkPreview, R.id.status, R.id.pct, R.id.diag}) {
            View v = a.findViewById(id);
            if (v.getVisibility() == View.VISIBLE) {
                System.out.println("  " + a.getResources().getResourceEntryName(id) + ": " + ((TextView) v).getText().toString().trim());
            }
        }
        StringBuilder b = new StringBuilder("  buttons:");
        for (int id : new int[] {R.id.pasteBig, R.id.audio, R.id.video, R.id.again}) {
            Button v = a.findViewById(id);
            if (v.isShown()) b.append(' ').append(a.getResources().getResourceEntryName(id)).append(v.isEnabled() ? "" : "(off)");
        }
        System.out.println(b);
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
    }
}
