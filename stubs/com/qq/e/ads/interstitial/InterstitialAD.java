// Stand-in for the ad service's SDK (not rebuilt): an interstitial that never has an ad.
package com.qq.e.ads.interstitial;

import android.app.Activity;

public class InterstitialAD {
    private AbstractInterstitialADListener listener;

    public InterstitialAD(Activity activity, String appId, String posId) {
    }

    public void setADListener(AbstractInterstitialADListener listener) {
        this.listener = listener;
    }

    /** Answers that there is no ad. */
    public void loadAD() {
        if (listener != null) {
            listener.onNoAD(0);
        }
    }

    public void show() {
    }

    public void showAsPopupWindow() {
    }
}
