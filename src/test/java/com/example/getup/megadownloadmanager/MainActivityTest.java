/*
 * Robolectric tests of the main screen against a local web server from TestSupport. Each test
 * types a link and name, picks a kind and extension and presses Download, then reads the toasts,
 * the progress dialog and the folder MainActivity.PATH. A new server starts before each test and
 * stops after it, so bodies and paths one test adds never reach another. Waiting goes through
 * idleUntil, which runs the main looper while the download works on another thread.
 */
package com.example.getup.megadownloadmanager;

import static com.example.getup.megadownloadmanager.TestSupport.download;
import static com.example.getup.megadownloadmanager.TestSupport.idle;
import static com.example.getup.megadownloadmanager.TestSupport.idleUntil;
import static com.example.getup.megadownloadmanager.TestSupport.items;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TestSupport web;
    private MainActivity activity;

    @Before
    public void start() throws IOException {
        web = new TestSupport();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the layout and the spinner listeners so the extension list is filled before a test
        // reads it.
        idle();
    }

    @After
    public void stop() {
        web.server.stop(0);
    }

    private void downloadAndWait(String link, String name, String ext) throws InterruptedException {
        download(activity, link, name, "Image", ext);
        // The download is over once the shared progress dialog is hidden, whether it saved a file
        // or failed.
        idleUntil(() -> !MainActivity.mProgressDialog.isShowing());
    }

    @Test
    public void startShowsTheScreenAndEachKindItsExtensions() {
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "MegaDownloadManager").isDirectory());
        Spinner kinds = activity.findViewById(R.id.file);
        Spinner extensions = activity.findViewById(R.id.fileType);
        assertEquals(List.of("Video", "Music", "Image"), items(kinds));
        assertEquals(List.of(".mp4", ".mp3"), items(extensions));
        // Picking a kind refills the extension spinner, but only after idle lets its selection
        // listener run.
        kinds.setSelection(1);
        idle();
        assertEquals(List.of(".mp3", ".wav", ".ogg"), items(extensions));
        kinds.setSelection(2);
        idle();
        assertEquals(List.of(".jpg", ".png", ".gif"), items(extensions));

        // dispatchKeyEvent reports whether the key was handled: Enter in the name field and a
        // pressed digit in the link field are handled, but the digit's release is not.
        assertTrue(activity.findViewById(R.id.nameHere).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertTrue(activity.findViewById(R.id.linkHere).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9)));
        assertFalse(activity.findViewById(R.id.linkHere).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9)));
    }

    @Test
    public void directDownloadSavesAllTheLinksBytes() throws Exception {
        byte[] picture = new byte[20000];
        // A fixed seed gives the same 20000 bytes on every run.
        new Random(1).nextBytes(picture);
        web.bodies.put("/picture", picture);
        downloadAndWait(web.url("/picture"), "holiday", ".png");
        // showedToast searches every toast shown so far, while the next line checks only the
        // latest one.
        assertTrue(ShadowToast.showedToast("Please wait, downloading!"));
        assertEquals("File downloaded", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(picture, Files.readAllBytes(new File(MainActivity.PATH + "holiday.png").toPath()));
    }

    @Test
    public void smallBodiesMissingNamesAndErrorsAreReported() throws Exception {
        web.bodies.put("/tiny", "0123456789".getBytes());
        // A body of ten bytes counts as no file, and nothing is left in the folder.
        downloadAndWait(web.url("/tiny"), "tiny", ".png");
        assertEquals("No file for downloading", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(MainActivity.PATH + "tiny.png").exists());

        int asked = web.requests.get();
        download(activity, web.url("/tiny"), "", "Image", ".png");
        assertEquals("Please write a link and file name!", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.mProgressDialog.isShowing());
        // An unchanged request count proves the missing name is caught before any connection is
        // made.
        assertEquals(asked, web.requests.get());

        downloadAndWait(web.url("/missing"), "missing", ".png");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download error: "));

        web.server.createContext("/cut", exchange -> {
            // Announces 100000 bytes but sends 5000 and hangs up, so the download has to notice
            // the short count and remove the partial file.
            exchange.sendResponseHeaders(200, 100000);
            exchange.getResponseBody().write(new byte[5000]);
            exchange.close();
        });
        downloadAndWait(web.url("/cut"), "cut", ".png");
        assertEquals("Download error: received 5000 of 100000 bytes", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(MainActivity.PATH + "cut.png").exists());
    }

    @Test
    public void cancelStopsTheDownloadLoop() throws Exception {
        // firstPart tells the test that the download is reading; cancelled holds the server back
        // until Cancel has been pressed.
        CountDownLatch firstPart = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        web.server.createContext("/slow", exchange -> {
            exchange.sendResponseHeaders(200, 100000);
            OutputStream body = exchange.getResponseBody();
            try {
                body.write(new byte[5000]);
                body.flush();
                firstPart.countDown();
                cancelled.await(10, TimeUnit.SECONDS);
                body.write(new byte[5000]);
                body.flush();
                Thread.sleep(2000);
            } catch (InterruptedException | IOException ignored) {
            }
            exchange.close();
        });
        download(activity, web.url("/slow"), "slow", "Image", ".jpg");
        assertTrue(firstPart.await(10, TimeUnit.SECONDS));
        MainActivity.mProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        cancelled.countDown();
        // Only the prefix is checked, since how many bytes arrived before the cancel depends on
        // thread timing; the assertion repeats because idleUntil gives up silently at its time
        // limit.
        idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Download error: received "));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download error: received "));
        assertFalse(new File(MainActivity.PATH + "slow.jpg").exists());
    }
}
