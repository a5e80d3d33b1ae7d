/*
 * Robolectric tests of MainActivity's options menu and of the downloads list. The menu tests click
 * items through the activity's shadow and read the intent each item started, or whether the screen
 * is finishing. The list test fills MainActivity.PATH with two known files and builds
 * ViewDownloadsActivity over them.
 */
package com.example.getup.megadownloadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MenuAndDownloadsTest {
    /**
     * The store path shared by the share text, the market link and its web fallback.
     */
    private static final String STORE = "details?id=com.example.getup.megadownloadmanager";
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly created and resumed
     * screen.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowActivity screen = shadowOf(activity);

    @Test
    public void viewFolderOpensTheListAndClosesTheScreen() {
        screen.clickMenuItem(R.id.viewFolder);
        assertEquals(ViewDownloadsActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareRateAndBack() {
        screen.clickMenuItem(R.id.share);
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/" + STORE));

        screen.clickMenuItem(R.id.rate);
        assertEquals(Uri.parse("market://" + STORE), screen.getNextStartedActivity().getData());

        // with no store app the market link finds no activity, and the web page opens instead
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + STORE));
        // Registers a browser for the web link only, and checkActivities makes intents that
        // nothing resolves fail; the market link then finds no activity, and the click falls back
        // to the web page.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        screen.clickMenuItem(R.id.rate);
        assertEquals(web.getData(), screen.getNextStartedActivity().getData());

        screen.clickMenuItem(R.id.back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadsListShowsEachFileWithSizeAndIcon() throws Exception {
        // Empties the folder so the list holds exactly the two files written below; MainActivity
        // creates the folder at start.
        for (File old : new File(MainActivity.PATH).listFiles()) {
            old.delete();
        }
        // A real PNG from the app's resources, so BitmapFactory decodes it into a thumbnail; the
        // path is relative to the module folder the tests run in.
        Files.copy(Paths.get("src/main/res/drawable/download_button_normal.png"), Paths.get(MainActivity.PATH, "button.png"));
        // 1572864 bytes is 1.5 Mb, expected below as 1.50 Mb.
        Files.write(Paths.get(MainActivity.PATH, "notes.txt"), new byte[1572864]);
        ViewDownloadsActivity downloads = Robolectric.buildActivity(ViewDownloadsActivity.class).setup().get();
        ListView list = downloads.findViewById(R.id.downloadList);
        assertEquals(2, list.getAdapter().getCount());
        View button = list.getAdapter().getView(0, null, list);
        View notes = list.getAdapter().getView(1, null, list);
        // listFiles gives no fixed order, so the rows are swapped when the first one is not the
        // picture.
        if (!((TextView) button.findViewById(R.id.titledonwloadlist)).getText().equals("button.png")) {
            View swap = button;
            button = notes;
            notes = swap;
        }
        assertEquals("notes.txt", ((TextView) notes.findViewById(R.id.titledonwloadlist)).getText());
        assertEquals("1.50 Mb", ((TextView) notes.findViewById(R.id.filesizedownloadlist)).getText().toString().trim());
        Bitmap thumbnail = icon(button);
        // The picture row shows a 48-pixel thumbnail, and the text file a different bitmap, the
        // shared file icon.
        assertEquals(48, thumbnail.getWidth());
        assertNotSame(icon(notes), thumbnail);

        downloads.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(downloads).getNextStartedActivity().getComponent().getClassName());
        assertTrue(downloads.isFinishing());
    }

    /**
     * Takes the bitmap behind a row's icon view, which holds a BitmapDrawable.
     */
    private static Bitmap icon(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icondownloadlist)).getDrawable()).getBitmap();
    }
}
