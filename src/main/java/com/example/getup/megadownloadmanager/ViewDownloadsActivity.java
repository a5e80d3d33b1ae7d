/*
 * Builds the downloads screen from the folder MainActivity.PATH: one pass over its files fills
 * three parallel lists (name, size and picture) at matching indexes, which CustomList turns into
 * rows. Pictures get a 48 by 48 thumbnail, and all other files share one icon.
 */
package com.example.getup.megadownloadmanager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the files in MainActivity.PATH: name, size in Mb and an icon, a thumbnail for pictures.
 */
public class ViewDownloadsActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_downloads);

        ArrayList<String> title = new ArrayList<>();        //file names
        ArrayList<String> fileSize = new ArrayList<>();     //sizes in Mb, CustomList appends the unit
        ArrayList<Bitmap> image = new ArrayList<>();        //thumbnails or the file icon
        Bitmap fileIcon = BitmapFactory.decodeResource(getResources(), R.drawable.file_icon);
        // listFiles gives null when the folder is missing or cannot be read; the lists then stay
        // empty and the screen shows no rows.
        File[] files = new File(MainActivity.PATH).listFiles();
        if (files != null) {
            for (File file : files) {
                title.add(file.getName());
                // Bytes to Mb with two decimals, e.g. 1572864 / 1024 / 1024 = 1.5, shown as 1.50;
                // Locale.US keeps the dot whatever the device language.
                fileSize.add(String.format(Locale.US, "%.2f", file.length() / 1024f / 1024f));
                Bitmap picture = BitmapFactory.decodeFile(file.getPath());      //null when the file is no picture
                image.add(picture != null ? ThumbnailUtils.extractThumbnail(picture, 48, 48) : fileIcon);
            }
        }
        ListView list = findViewById(R.id.downloadList);
        list.setAdapter(new CustomList(this, title, image, fileSize));
    }

    // MainActivity closed itself when it opened this list, so back opens it again
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
