/*
 * A Robolectric test used as a command-line tool: it builds MainActivity and prints its title,
 * save folder, field hints, spinner choices, button and menu. System properties then drive one
 * download or one menu click through the same helpers the tests use. A download is followed until
 * it ends or a resolution dialog opens, which is answered with the item -Dpick names. A menu click
 * prints the intent it started; for the downloads screen, it builds that screen and prints each
 * file's name and size.
 */
package com.example.getup.megadownloadmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start: opens MainActivity as a device would and prints its screen. With -Dlink, -Dname,
 * -Dkind and -Dext it downloads (-Dpick picks a resolution); with -Dmenu it picks a menu item.
 * Run it as: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * How many toasts have been printed; ended() compares it with Robolectric's count so that only
     * new toasts are printed.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        System.out.println("== " + activity.getTitle() + ", saving into " + MainActivity.PATH);
        System.out.println("link (linkHere): " + ((EditText) activity.findViewById(R.id.linkHere)).getHint());
        System.out.println("name (nameHere): " + ((EditText) activity.findViewById(R.id.nameHere)).getHint());
        System.out.println("kind (file): " + choices(activity.findViewById(R.id.file)));
        System.out.println("extension (fileType): " + choices(activity.findViewById(R.id.fileType)));
        System.out.println("[" + activity.findViewById(R.id.downlBtn).getContentDescription() + "] (downlBtn)");
        // The popup only supplies an empty Menu for onCreateOptionsMenu to fill, so the items can
        // be listed without an action bar.
        PopupMenu menu = new PopupMenu(activity, activity.findViewById(R.id.downlBtn));
        activity.onCreateOptionsMenu(menu.getMenu());
        StringBuilder titles = new StringBuilder("menu:");
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            // The entry name, such as share or viewFolder, is the word -Dmenu takes.
            titles.append(" ").append(item.getTitle()).append(" (").append(activity.getResources().getResourceEntryName(item.getItemId())).append(")");
        }
        System.out.println(titles);

        String link = System.getProperty("link");
        if (link != null) {
            // Name and extension default to empty; an empty name makes the app answer with a toast
            // asking for a link and name.
            String name = System.getProperty("name", "");
            String ext = System.getProperty("ext", "");
            TestSupport.download(activity, link, name, System.getProperty("kind", "Image"), ext);
            // An mp4 video link stops at the resolution dialog instead of ending, so either
            // condition ends the wait.
            TestSupport.idleUntil(() -> ended() || resolutions() != null);
            AlertDialog dialog = resolutions();
            if (dialog != null) {
                System.out.println("dialog: " + shadowOf(dialog).getTitle());
                for (CharSequence item : shadowOf(dialog).getItems()) {
                    System.out.println("  " + item);
                }
                // Integer.getInteger reads the system property pick, giving 0 when it is unset or
                // not a number.
                int pick = Integer.getInteger("pick", 0);
                System.out.println("picked: " + shadowOf(dialog).getItems()[pick]);
                shadowOf(dialog).clickOnItem(pick);
                TestSupport.idleUntil(this::ended);
            }
            // The app saves under PATH followed by the typed name and extension, e.g. clip.mp4.
            File saved = new File(MainActivity.PATH + name + ext);
            System.out.println(saved.exists() ? "saved: " + saved + " (" + saved.length() + " bytes)" : "nothing saved as " + saved);
        }

        String menuItem = System.getProperty("menu");
        if (menuItem != null) {
            // getIdentifier turns the typed id name back into the resource id the menu item
            // carries.
            shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(menuItem, "id", activity.getPackageName()));
            Intent started = shadowOf(activity).getNextStartedActivity();
            System.out.println("started: " + started);
            System.out.println("main screen finishing: " + activity.isFinishing());
            if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) {
                Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("shares: " + inner.getType() + " " + inner.getStringExtra(Intent.EXTRA_TEXT));
            }
            if (started != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(ViewDownloadsActivity.class.getName())) {
                // Builds the downloads screen from the intent the menu started, as the device
                // would.
                ListView list = Robolectric.buildActivity(ViewDownloadsActivity.class, started).setup().get().findViewById(R.id.downloadList);
                System.out.println("== downloads: " + list.getAdapter().getCount() + " files");
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    View row = list.getAdapter().getView(i, null, list);
                    System.out.println("  " + ((TextView) row.findViewById(R.id.titledonwloadlist)).getText()
                            + "  " + ((TextView) row.findViewById(R.id.filesizedownloadlist)).getText().toString().trim());
                }
            }
        }
    }

    private static String choices(Spinner spinner) {
        // Gives the choices and the selected one, e.g. Video, Music, Image [Video].
        return String.join(", ", TestSupport.items(spinner)) + " [" + spinner.getSelectedItem() + "]";
    }

    private static AlertDialog resolutions() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The progress dialog is an AlertDialog too, so any other showing dialog is the resolution
        // choice.
        return dialog != MainActivity.mProgressDialog && dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Prints each new toast; a download has ended once a toast other than "Please wait" shows with no progress. */
    private boolean ended() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Checking the count first keeps startsWith off the latest toast text before any toast
        // exists; the Please wait toast marks only the start of a download.
        return toasts > 0 && !ShadowToast.getTextOfLatestToast().startsWith("Please wait")
                && !MainActivity.mProgressDialog.isShowing();
    }
}
