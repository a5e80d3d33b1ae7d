/*
 * Collects a link and a file name, with file kind and extension picked from two spinners, and
 * hands downloads to ImageManager. For the Video kind the last 11 characters of the link go to the
 * YouTube extractor; a result leads either to a resolution dialog listing each stream's size or to
 * a direct download of the best stream, while a failed extraction downloads the typed link as it
 * is. Other kinds go straight to ImageManager. The static context, progress dialog and running
 * flag are shared with ImageManager, so onCreate must run before any download starts.
 */
package com.example.getup.megadownloadmanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.commit451.youtubeextractor.YouTubeExtractionResult;
import com.commit451.youtubeextractor.YouTubeExtractor;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    private String url;                 //url
    private String fileName;            //filename
    /**
     * Set on each Video click to the trailing 11 characters of the link before extraction starts.
     */
    private String YOUTUBE_ID;          // we will use this for substring url
    private EditText fileNameType;      //we will add in this line any name we want without spaces for our files
    private EditText urlType;           //we will add in this line an url where access our file
    /**
     * Ends with a slash because ImageManager appends the bare file name to it; onCreate creates
     * the same folder under external storage.
     */
    public final static String PATH = Environment.getExternalStorageDirectory().toString()+"/MegaDownloadManager/";
    /**
     * Set to this activity in onCreate; ImageManager reads it for the power service and toasts,
     * and casts it to Activity to show the ad, so it must hold an Activity.
     */
    static Context context;
    private Spinner fileSpinner;        //spinner with file(video music image)
    private Spinner fileTypeSpinner;    //file extensions for the selected file kind
    /**
     * Rebuilt on every kind selection from the extension array for that kind.
     */
    private ArrayAdapter<CharSequence> fileTypeAdapter;        //adapter for the file extension spinner
    private final YouTubeExtractor mExtractor = YouTubeExtractor.create();          //extractor for YouTube video links

    /**
     * Built once in onCreate and driven by ImageManager: shown in onPreExecute, switched to a 0 to
     * 100 bar on the first progress update and dismissed in onPostExecute.
     */
    static ProgressDialog mProgressDialog;

    /**
     * Read by ImageManager's copy loop on its background thread; each button click sets it true
     * and the dialog's Cancel button sets it false to stop a running download.
     */
    static boolean running = false;

    //retrofit for youtube
    private Callback<YouTubeExtractionResult> mExtractionCallback = new Callback<YouTubeExtractionResult>() {
        @Override
        public void onResponse(Call<YouTubeExtractionResult> call, Response<YouTubeExtractionResult> response) {
            // Any answer without a body, including error codes, is routed to onError like a
            // network failure.
            if (response.body() != null) {
                bindVideoResult(response.body());
            } else {                            // no result, such as a 204 answer: extraction failed
                onError(new IOException("Video info answered " + response.code()));
            }
        }

        @Override
        public void onFailure(Call<YouTubeExtractionResult> call, Throwable t) {
            // Failures also go to onError, which downloads the typed link directly instead.
            onError(t);
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);                 //The system executes this method when it first creates the Activity.
        setContentView(R.layout.activity_main);             //Set the activity content from a layout resource.  The resource will be inflated, adding all top-level views to the activity.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);             // keep the screen on

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();  //allows network calls on the main thread (avoids NetworkOnMainThreadException)
        StrictMode.setThreadPolicy(policy);
        // Must be set before any download, since ImageManager's onPreExecute and onPostExecute
        // read it.
        context = this;
        String deviceId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("OnSuccess", "a result with the best urlType: " + deviceId);

        //load the banner ad
        AdRequest adRequestBanner = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")                // Get from logcat
                .addTestDevice("DDE0D9960B64C1935A9E45A9588FA6E9").build();  // Get from logcat
        AdView adView = findViewById(R.id.adView);                                   //Add AdView,We are locating the identifier that is specified in the xml markup.
        adView.loadAd(adRequestBanner);                                                       //Load ads into an AdView.  This will only occur if the view is attached to a window.

        //download button
        ImageButton btn = findViewById(R.id.downlBtn);              //the identifier that is specified in the xml markup
        fileSpinner = findViewById(R.id.file);
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, //Creates a new ArrayAdapter from external resources. The content of the array is obtained through Resources. getTextArray (int).
                R.array.file, R.layout.spinner_layout);                  //receive the String array in the strings.xml
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   //set a string array in a spinner
        fileSpinner.setAdapter(adapter);
        fileTypeSpinner = findViewById(R.id.fileType);                           //the identifier that is specified in the xml markup

        // Also assigns fileNameType and urlType, which the click handler reads, so it has to run
        // before the button can be pressed.
        addKeyListener();                                                                // sets the key listeners of the text fields


        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get the url and title of the file
                url = urlType.getText().toString();
                // The extension from the second spinner is appended here, so fileName already
                // carries an extension such as .mp4 when it is checked and passed on.
                fileName = fileNameType.getText().toString() + fileTypeSpinner.getSelectedItem().toString();
                // Set on every click, undoing an earlier Cancel, so the next ImageManager loop
                // runs.
                running = true;
                // With a four-character extension such as .mp4, the length check passes only when
                // a name of at least one character was typed.
                if (!url.equals("") && fileName.length() > 4) {                      //valid the url and filename
                    // Video links go through extraction; every other kind is downloaded from the
                    // link as typed.
                    if (fileSpinner.getSelectedItem().equals("Video")) {
                        // A link longer than 12 characters guarantees the 11-character substring
                        // below exists; a shorter link is rejected here.
                        if (url.length()>12) {
                            Toast.makeText(MainActivity.this, "Please wait!", Toast.LENGTH_SHORT).show();
                            // Takes the trailing 11 characters as the video id, e.g. a link ending
                            // in ?v=abcdefghijk gives abcdefghijk.
                            YOUTUBE_ID = url.substring(url.length() - 11);
                            // The answer arrives later in mExtractionCallback, which reads url and
                            // fileName from the fields set above.
                            mExtractor.extract(YOUTUBE_ID)
                                    .enqueue(mExtractionCallback);}
                        else{Toast.makeText(MainActivity.this, "Invalid link!", Toast.LENGTH_LONG).show();}
                    } else {
                        new ImageManager().execute(url, fileName);
                    }
                } else {
                    Toast.makeText(MainActivity.this, "Please write a link and file name!", Toast.LENGTH_LONG).show();
                }
            }
        });
        fileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Position 0 loads video extensions, 1 music extensions and any other position
                // image extensions, so this mapping depends on the entry order of R.array.file.
                if (position == 0) {
                    fileTypeAdapter = ArrayAdapter.createFromResource(MainActivity.this, R.array.fileTypeVideo, R.layout.spinner_layout);//create an adapter
                    fileTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                }
                else if (position == 1){
                    fileTypeAdapter = ArrayAdapter.createFromResource(MainActivity.this, R.array.fileTypeMusic, R.layout.spinner_layout);//create an adapter
                    fileTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);}
                else {
                    fileTypeAdapter = ArrayAdapter.createFromResource(MainActivity.this, R.array.fileTypeImage, R.layout.spinner_layout);//create an adapter
                    fileTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);}

                // Spinner reports its first selection after layout, so the extension spinner is
                // filled before the download button reads it.
                fileTypeSpinner.setAdapter(fileTypeAdapter);
            }
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Please wait! Downloading...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back presses and outside taps cannot close it, so the Cancel button is the only way to
        // stop a download from the dialog.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing the flag ends ImageManager's read loop at its next check; the partial
                // file is then deleted and reported as an error.
                running = false;
                mProgressDialog.cancel();
            }
        });

        // Must name the same folder as PATH, which ImageManager writes into without creating it.
        String folder_main = "MegaDownloadManager"; //create a new folder for our videos, music and image
        File f = new File(Environment.getExternalStorageDirectory(), folder_main);   //check if this folder is not already created
        // mkdirs also creates any missing parent folders.
        if (!f.exists()) {
            f.mkdirs();
        }

    }
    /**
     * Used whenever extraction gives no result: the link as typed is downloaded under fileName, so
     * a non-YouTube link entered under Video still gets fetched.
     */
    private void onError(Throwable t) {
        t.printStackTrace();
        new ImageManager().execute(url, fileName);                                    // ImageManager function will be called
    }
    /**
     * Runs inside the Retrofit callback, which on Android is delivered on the main thread, so the
     * size lookups below depend on the permitAll thread policy set in onCreate.
     */
    private void bindVideoResult(final YouTubeExtractionResult result) {
        Log.d("OnSuccess", "Got a result with the best urlType: " + result.getBestAvailableQualityVideoUri());
        // The resolution dialog is offered only for the .mp4 extension; .mp3 takes the best stream
        // below and any other extension ends in the no-link toast.
        if (result.getBestAvailableQualityVideoUri() != null && fileTypeSpinner.getSelectedItem().toString().equals(".mp4")) {

            // Each size stays 0 when its stream is missing or its lookup throws, so the dialog
            // then shows 0.0 Mb for that entry.
            float size1 = 0;
            float size2 = 0;
            float size3 = 0;
            float size4 = 0;
            // get size of all video urls
            if (result.getSd240VideoUri() != null) {
                try {
                    size1 = getFileSize(result.getSd240VideoUri().toString(),fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (result.getSd360VideoUri() != null) {
                try {
                    size2 = getFileSize(result.getSd360VideoUri().toString(),fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (result.getHd720VideoUri() != null) {
                try {
                    size3 = getFileSize(result.getHd720VideoUri().toString(),fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (result.getHd1080VideoUri() != null) {
                try {
                    size4 = getFileSize(result.getHd1080VideoUri().toString(),fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Entry order 240p, 360p, 720p, 1080p must match the switch cases below, which map the
            // chosen index to a stream.
            final CharSequence[] items = {" 240p                   " + size1 + " Mb"," 360p                   " + size2 + " Mb"," 720p                   " + size3 + " Mb", " 1080p                 " + size4 + " Mb"};

            // Built fresh for each result; the list below starts with no entry selected (-1).
            AlertDialog.Builder builder = new AlertDialog.Builder(this); //create alert dialog
            builder.setTitle("Select The Download Resolution");             //set a title to this alert dialog

            //put all items into this dialog
            builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {


                    // Index 0 to 3 follows the items array; a missing stream shows a toast and
                    // keeps the dialog open for another choice, and the dialog closes only once a
                    // download starts.
                    switch (item) {
                        case 0:
                            if (result.getSd240VideoUri() != null) {
                                new ImageManager().execute(result.getSd240VideoUri().toString(),fileName);
                                dialog.dismiss();
                                break;
                            } else {
                                Toast.makeText(MainActivity.this, "The video doesn't support this resolution", Toast.LENGTH_SHORT).show();
                                break;
                            }
                        case 1:
                            if (result.getSd360VideoUri() != null) {
                                new ImageManager().execute(result.getSd360VideoUri().toString(),fileName);
                                dialog.dismiss();
                                break;
                            } else {
                                Toast.makeText(MainActivity.this, "The video doesn't support this resolution", Toast.LENGTH_SHORT).show();
                                break;
                            }
                        case 2:
                            if (result.getHd720VideoUri() != null) {
                                new ImageManager().execute(result.getHd720VideoUri().toString(),fileName);
                                dialog.dismiss();
                                break;
                            } else {
                                Toast.makeText(MainActivity.this, "The video doesn't support this resolution", Toast.LENGTH_SHORT).show();
                                break;
                            }
                        case 3:
                            if (result.getHd1080VideoUri() != null) {
                                new ImageManager().execute(result.getHd1080VideoUri().toString(),fileName);
                                dialog.dismiss();
                                break;
                            } else {
                                Toast.makeText(MainActivity.this, "The video doesn't support this resolution", Toast.LENGTH_SHORT).show();
                                break;
                            }
                    }
                }
            });
            //show this item until user not choice one
            AlertDialog levelDialog = builder.create();
            levelDialog.show();
        }
        else if (result.getBestAvailableQualityVideoUri() != null && fileTypeSpinner.getSelectedItem().toString().equals(".mp3")){
            // Downloads the best available stream under the typed name ending in .mp3; the bytes
            // are saved as received.
            new ImageManager().execute(result.getBestAvailableQualityVideoUri().toString(), fileName);
        }
        else {
            // Reached when the extractor gave no best URI or the extension is neither .mp4 nor
            // .mp3.
            Toast.makeText(this, "No download link for this video", Toast.LENGTH_SHORT).show();       }
    }
    public void addKeyListener() {    // consumes enter key presses in the text fields
        fileNameType = findViewById(R.id.nameHere);
        urlType = findViewById(R.id.linkHere);
        // Returning true consumes the key, so Enter never reaches the name field, for both press
        // and release.
        fileNameType.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                    return true;
                }
                return false;
            }
        });
        urlType.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // && binds tighter than ||, so only the press of Enter or of the 9 key is
                // consumed; releases and other keys pass to the field.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) ||
                        (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_9)) {
                    return true;
                }
                return false;
            }
        });
    }


    /**
     * Only params[0] is used: connects to it, reads the reported Content-Length and closes the
     * stream without reading the body, returning megabytes rounded to two decimals.
     */
    public float getFileSize(String ... params) throws IOException {
        URL url = new URL(params[0]);
        URLConnection ucon = url.openConnection();
        ucon.connect();
        int lenghtOfFile = ucon.getContentLength();         //size of file
        InputStream is = ucon.getInputStream();     //return inputStream that reads from this open connection
        // The first division is integer, so only whole kilobytes are kept: 5,000,000 bytes gives
        // 4882, then 4882/1024 is about 4.7676, rounded to 4.77 below; an unknown length of -1
        // becomes 0 and reports 0.0.
        float mb = (float)(lenghtOfFile/1024)/1024;
        is.close();

        BigDecimal bd = BigDecimal.valueOf(mb);
        bd = bd.setScale(2,BigDecimal.ROUND_HALF_UP);
        mb = bd.floatValue();
        return mb;
    }
    // menu for this apk
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the items handled in onOptionsItemSelected; returning true lets the menu show.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        return true;
    }
    public boolean onOptionsItemSelected (MenuItem item){
        // The package name builds the store links for the share and rate items.
        String appName = this.getPackageName();
        switch (item.getItemId()) {
            case R.id.back:{
                finish();
                break;
            }
            case R.id.share: {
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);

                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, "Mega Download Manager");
                    String sAux = "\nLet me recommend you this application\n\n";
                    sAux = sAux + "http://play.google.com/store/apps/details?id=" + appName  + " \n\n";
                    i.putExtra(Intent.EXTRA_TEXT, sAux);

                    startActivity(Intent.createChooser(i, "choose one"));
                } catch (Exception e) {
                }
                break;
            }
            case R.id.viewFolder: {
                Intent viewDownloads = new Intent(this, ViewDownloadsActivity.class);
                startActivity(viewDownloads);
                // This activity finishes after opening the downloads list, so it is not left on
                // the back stack.
                finish();
                break;
            }
            case R.id.rate: {
                try {
                    // Tries the market: scheme first; if no app handles it, the store's web page
                    // is opened instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                } catch (ActivityNotFoundException anfe) {
                    this.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
                }
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        // True marks each handled item as consumed; unknown ids go to the superclass.
        return true;
    }
    public void onBackPressed() {
        // Ends this activity on back, the same as the back menu item.
        finish();
    }
}
