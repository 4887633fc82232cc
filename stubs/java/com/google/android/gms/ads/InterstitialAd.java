// Stand-in for Google Mobile Ads' InterstitialAd (stubs/, see README): a load never completes, so
// isLoaded stays false and show is never reached.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.i("AdsStub", "interstitial " + adUnitId + ": no ads here");
    }

    /**
     * Always false here, unlike the library, which reports a load that is running.
     */
    public boolean isLoading() {
        return false;
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
