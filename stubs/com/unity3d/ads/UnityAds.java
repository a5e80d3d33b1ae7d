// Stand-in for the video ad service, which is not rebuilt here: no ad is ever ready, and showing
// one does nothing.
package com.unity3d.ads;

import android.app.Activity;

public class UnityAds {
    /**
     * Fixed false here; real Unity Ads answers whether the placement has an ad loaded.
     */
    public static boolean isReady(String placementId) {
        return false;
    }

    public static void show(Activity activity, String placementId) {
    }
}
