package com.example.getup.megadownloadmanager;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.Toast;

import com.unity3d.ads.UnityAds;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads one URL to a file under MainActivity.PATH. Relies on MainActivity.context and
 * MainActivity.mProgressDialog being set in onCreate before execute is called.
 */
class ImageManager extends AsyncTask<String, Integer, String> {

    /**
     * Content length reported by the server, -1 when the header is absent. onPostExecute reads it
     * again to pick its message.
     */
    int lenghtOfFile;
    // wake lock
    private PowerManager.WakeLock mWakeLock;            //keeps the CPU running while downloading

    //Downloads params[0] into the file named params[1] under MainActivity.PATH,
    // calling publishProgress to update the progress dialog.
    @Override
    protected String doInBackground(String... params) {
        try {
            URL url = new URL(params[0]);
            File file = new File( params[1]);
            URLConnection ucon = url.openConnection();
            ucon.connect();
            lenghtOfFile = ucon.getContentLength();         //size of file

            // Responses of ten bytes or fewer, and unknown lengths, skip the download and end with
            // "No file for downloading".
            if (lenghtOfFile > 10) {
                InputStream is = ucon.getInputStream();     //return inputStream that reads from this open connection
                BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);           //we use this for fast reading the instream

                FileOutputStream outStream = new FileOutputStream(MainActivity.PATH + file);    //stream to where data will write

                byte[] buff = new byte[1024 * 5];
                long total = 0;
                int len;

                // Cancel in the progress dialog clears running and ends this loop; a file cut short
                // by Cancel or a dropped connection is deleted below and reported as an error.
                while (MainActivity.running) {
                    len = inStream.read(buff);         //reads data into buff
                    if (len == -1) {
                        break;
                    }
                    total += len;
                    if (lenghtOfFile > 0) {
                        // total is a long, so total * 100 does not overflow; 2,500,000 of
                        // 10,000,000 bytes gives 25.
                        publishProgress((int) (total * 100 / lenghtOfFile));
                    }
                    outStream.write(buff, 0, len);
                }
                outStream.flush();
                outStream.close();
                inStream.close();
                if (total < lenghtOfFile) {
                    new File(MainActivity.PATH + file).delete();
                    return "received " + total + " of " + lenghtOfFile + " bytes";
                }
                return null;
            }
        } catch (IOException e) {
            return e.toString();
        }
        return null;
    }
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) MainActivity.context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());        // screen and keyboard may turn off, CPU stays on
        // Acquired here and released in onPostExecute, so the lock is held for the task's run.
        mWakeLock.acquire();
        MainActivity.mProgressDialog.show();
        Toast.makeText(MainActivity.context, "Please wait, downloading!", Toast.LENGTH_LONG).show();

            File f = new File(MainActivity.PATH);            //show an ad if the download folder is not empty
            File file[] = f.listFiles();
            // An ad is shown only when the folder already holds at least one file.
            if ((UnityAds.isReady("video") ) && (file != null) && (file.length!=0)){        //Checks if a video is ready to be shown.
            UnityAds.show((Activity) MainActivity.context, "video");        //Show the default video ad placement.
        }}

        protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);                           //Receives progress updates from doInBackground.
        // The first update turns the dialog from indeterminate into a 0 to 100 bar.
        MainActivity.mProgressDialog.setIndeterminate(false);       //switch to a determinate progress bar
        MainActivity.mProgressDialog.setMax(100);                   //max percentage numbers
        MainActivity.mProgressDialog.setProgress(progress[0]);      //writing the percentage numbers
    }

    protected void onPostExecute(String result) {
        mWakeLock.release();
        MainActivity.mProgressDialog.dismiss();
        if (result != null) {
            Toast.makeText(MainActivity.context, "Download error: "+result, Toast.LENGTH_LONG).show();
        } else if(lenghtOfFile>10){                 //writing a message that file downloaded
            Toast.makeText(MainActivity.context, "File downloaded", Toast.LENGTH_SHORT).show();
        }
        else { Toast.makeText(MainActivity.context, "No file for downloading", Toast.LENGTH_SHORT).show();
        }
    }
}
