/*
 * Robolectric tests of video links. YouTubeExtractor asks the info server named by the system
 * property youtubeextractor.url, set here to the local TestSupport server, which lists a 240p and
 * a 720p stream for the video abcdefghijk. The tests cover an mp4 through the resolution dialog,
 * an mp3 that takes the best stream at once, and links that give no stream or no info.
 */
package com.example.getup.megadownloadmanager;

import static com.example.getup.megadownloadmanager.TestSupport.download;
import static com.example.getup.megadownloadmanager.TestSupport.idle;
import static com.example.getup.megadownloadmanager.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloadTest {
    private static final String LINK = "https://video.example/watch?v=abcdefghijk";
    /**
     * 524288 bytes is 0.5 Mb, and the 240p body of 262144 bytes is 0.25 Mb; these are the sizes
     * the resolution dialog shows.
     */
    private final byte[] stream720 = new byte[524288];
    private TestSupport web;
    private MainActivity activity;

    @Before
    public void start() throws IOException {
        web = new TestSupport();
        new Random(2).nextBytes(stream720);
        web.bodies.put("/info/abcdefghijk", ("240p=" + web.url("/s240") + "\n720p=" + web.url("/s720")).getBytes());
        web.bodies.put("/s240", new byte[262144]);
        web.bodies.put("/s720", stream720);
        // Set before the activity is built, so the extractor asks this server.
        System.setProperty("youtubeextractor.url", web.url("/info/"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void stop() {
        web.server.stop(0);
    }

    private byte[] saved(String name) throws IOException {
        return Files.readAllBytes(new File(MainActivity.PATH + name).toPath());
    }

    @Test
    public void mp4ListsTheResolutionsAndSavesThePickedOne() throws Exception {
        download(activity, LINK, "clip", "Video", ".mp4");
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Select The Download Resolution", dialog.getTitle().toString());
        List<String> items = new ArrayList<>();
        for (CharSequence item : dialog.getItems()) {
            // Runs of spaces are collapsed and the ends trimmed, so only the words of each item
            // are compared.
            items.add(item.toString().trim().replaceAll(" +", " "));
        }
        // 360p and 1080p are not in the info answer, so they show 0.0 Mb.
        assertEquals(List.of("240p 0.25 Mb", "360p 0.0 Mb", "720p 0.5 Mb", "1080p 0.0 Mb"), items);

        dialog.clickOnItem(1);
        // A listed resolution with no stream only gives a toast.
        assertEquals("The video doesn't support this resolution", ShadowToast.getTextOfLatestToast());
        dialog.clickOnItem(2);
        idleUntil(() -> ShadowToast.showedToast("File downloaded"));
        assertArrayEquals(stream720, saved("clip.mp4"));
    }

    @Test
    public void mp3SavesTheBestStreamAtOnce() throws Exception {
        download(activity, LINK, "song", "Video", ".mp3");
        idleUntil(() -> ShadowToast.showedToast("File downloaded"));
        // The latest dialog is still the progress dialog, so no resolution choice was shown; with
        // no 1080p, the 720p stream is the best one.
        assertSame(MainActivity.mProgressDialog, ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(stream720, saved("song.mp3"));
    }

    @Test
    public void noStreamShortLinkAndUnknownVideo() throws Exception {
        // An empty info answer gives a result with no streams.
        web.bodies.put("/info/emptyAnswer", new byte[0]);
        download(activity, "https://video.example/watch?v=emptyAnswer", "none", "Video", ".mp4");
        idleUntil(() -> ShadowToast.showedToast("No download link for this video"));
        assertTrue(ShadowToast.showedToast("No download link for this video"));

        int asked = web.requests.get();
        download(activity, "http://a/b/c", "short", "Video", ".mp4");
        assertEquals("Invalid link!", ShadowToast.getTextOfLatestToast());
        // The link is rejected before the info server or any other server is asked.
        assertEquals(asked, web.requests.get());

        byte[] typed = "the typed link's own bytes".getBytes();
        web.bodies.put("/v/unknownVid1", typed);
        // No info is stored for unknownVid1, so the info server answers 404, and the typed link
        // itself is downloaded.
        download(activity, web.url("/v/unknownVid1"), "direct", "Video", ".mp4");
        idleUntil(() -> ShadowToast.showedToast("File downloaded"));
        assertArrayEquals(typed, saved("direct.mp4"));

        web.server.createContext("/info/noContent11", exchange -> {
            // Retrofit treats a 204 as a success with a null body, and the typed link is
            // downloaded in that case too.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        web.bodies.put("/v/noContent11", typed);
        download(activity, web.url("/v/noContent11"), "noResult", "Video", ".mp4");
        // showedToast searches all toasts, and File downloaded already showed above, so the wait
        // watches the file length instead.
        idleUntil(() -> new File(MainActivity.PATH + "noResult.mp4").length() == typed.length);
        assertArrayEquals(typed, saved("noResult.mp4"));
    }
}
